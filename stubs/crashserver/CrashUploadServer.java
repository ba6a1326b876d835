// Stand-in for the game's crash server, which is not rebuilt: it receives the multipart upload
// that Utils.doPostFile sends and keeps the part named "file" in a folder, one file per upload.
// Start it with: java stubs/crashserver/CrashUploadServer.java PORT FOLDER
package crashserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Pattern;

public class CrashUploadServer {
    private static final Pattern FILE_PART = Pattern.compile("[;\\s]name=\"file\"");

    private final HttpServer server;
    private final File folder;

    public CrashUploadServer(int port, File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/upload", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] file = filePart(body, String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        int status = 400;
        String reply = "no file part";
        if ("POST".equals(exchange.getRequestMethod()) && file != null) {
            Files.write(File.createTempFile("upload-", ".zip", folder).toPath(), file);
            status = 200;
            reply = "sucess";
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    // The bytes of the part named "file", or null when the body has none.
    private static byte[] filePart(byte[] body, String contentType) {
        int at = contentType.indexOf("boundary=");
        if (!contentType.startsWith("multipart/form-data") || at < 0) {
            return null;
        }
        String delimiter = "--" + contentType.substring(at + 9).trim();
        // ISO-8859-1 maps each byte to one char, so indexes in text are indexes in body.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf(delimiter);
        while (start >= 0) {
            int head = start + delimiter.length();
            int end = text.indexOf("\r\n" + delimiter, head);
            int split = text.indexOf("\r\n\r\n", head);
            if (end < 0 || split < 0) {
                return null;
            }
            if (split < end && FILE_PART.matcher(text.substring(head, split)).find()) {
                return Arrays.copyOfRange(body, split + 4, end);
            }
            start = end + 2;
        }
        return null;
    }

    public static void main(String[] args) throws IOException {
        CrashUploadServer server = new CrashUploadServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("crash server stand-in on http://localhost:" + server.port() + "/upload, saving to " + args[1]);
    }
}
