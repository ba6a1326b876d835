package org.cocos2dx.cpp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import crashserver.CrashUploadServer;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File received;
    private CrashUploadServer server;
    private String url;

    @Before
    public void startServer() throws IOException {
        received = tmp.newFolder("received");
        server = new CrashUploadServer(0, received);
        url = "http://localhost:" + server.port() + "/upload";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private File write(String path, String text) throws IOException {
        File file = new File(tmp.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(UTF_8));
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), UTF_8);
    }

    private static Set<String> names(List<File> files) {
        Set<String> names = new HashSet<>();
        for (File file : files) {
            names.add(file.getName());
        }
        return names;
    }

    private static Map<String, String> entries(String zipPath) throws IOException {
        Map<String, String> entries = new HashMap<>();
        try (ZipFile zip = new ZipFile(zipPath)) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                entries.put(entry.getName(), new String(zip.getInputStream(entry).readAllBytes(), UTF_8));
            }
        }
        return entries;
    }

    private static void waitUntilGone(File file) throws InterruptedException {
        for (int i = 0; i < 200 && file.exists(); i++) {
            Thread.sleep(50);
        }
        assertFalse(file + " still there", file.exists());
    }

    @Test
    public void copyFileMakesParentsAndFailsForMissingSource() throws IOException {
        File src = write("src.txt", "bytes");
        File dest = new File(tmp.getRoot(), "a/b/dest.txt");
        assertTrue(Utils.copyFile(src, dest));
        assertEquals("bytes", read(dest));
        assertFalse(Utils.copyFile(new File(tmp.getRoot(), "missing"), new File(tmp.getRoot(), "x")));
    }

    @Test
    public void doPostFileUploadsTheBytesAndJoinsReplyLines() throws IOException {
        File file = write("t.zip", "zip\u0000bytes\r\n");
        assertEquals("sucess\r\n", Utils.doPostFile(url, file.getPath()));
        File[] stored = received.listFiles();
        assertEquals(1, stored.length);
        assertEquals("zip\u0000bytes\r\n", read(stored[0]));
    }

    @Test
    public void doPostFileErrors() throws IOException {
        assertTrue(Utils.doPostFile(url, new File(tmp.getRoot(), "missing").getPath()).startsWith("error:"));
        assertNull(Utils.doPostFile(url.replace("/upload", "/other"), write("f", "x").getPath()));
    }

    @Test
    public void getDirectoryAllFilesWalksAndFilters() throws IOException {
        write("d/x.log", "");
        write("d/sub/y.log.bak", "");
        write("d/sub/z.txt", "");
        String dir = new File(tmp.getRoot(), "d").getPath();
        assertEquals(new HashSet<>(Arrays.asList("x.log", "y.log.bak", "z.txt")), names(Utils.getDirectoryAllFiles(dir, null)));
        assertEquals(new HashSet<>(Arrays.asList("x.log", "y.log.bak")), names(Utils.getDirectoryAllFiles(dir, ".log")));
        assertTrue(Utils.getDirectoryAllFiles(dir + "/missing", null).isEmpty());
    }

    @Test
    public void makeSureDirExistMakesNestedFolders() {
        File dir = new File(tmp.getRoot(), "a/b/c");
        Utils.makeSureDirExist(dir.getPath());
        assertTrue(dir.isDirectory());
    }

    @Test
    public void readFileByLineKeepsOrderAndGivesEmptyForMissing() throws IOException {
        File file = write("lines.txt", "one\ntwo\r\nthree");
        assertEquals(Arrays.asList("one", "two", "three"), Utils.readFileByLine(file.getPath()));
        assertTrue(Utils.readFileByLine(file.getPath() + ".missing").isEmpty());
    }

    @Test
    public void printXCrashLogLogsPathThenLines() throws IOException {
        File tombstone = write("ext/tombstones/t1", "a\nb");
        Utils.printXCrashLog(new File(tmp.getRoot(), "ext"));
        assertEquals(tombstone.getAbsolutePath(), ShadowLog.getLogsForTag("XCrashFile").get(0).msg);
        List<ShadowLog.LogItem> lines = ShadowLog.getLogsForTag("XCrashLog");
        assertEquals(2, lines.size());
        assertEquals("a", lines.get(0).msg);
        assertEquals("b", lines.get(1).msg);
    }

    @Test
    public void zipCompressWithAndWithoutRootName() throws IOException {
        write("logs/a.txt", "A");
        write("logs/sub/b.txt", "B");
        String src = new File(tmp.getRoot(), "logs").getPath();
        String zip = new File(tmp.getRoot(), "out.zip").getPath();
        Utils.zipCompress(src, zip);
        Map<String, String> expected = new HashMap<>();
        expected.put("a.txt", "A");
        expected.put("sub/", "");
        expected.put("sub/b.txt", "B");
        assertEquals(expected, entries(zip));
        Utils.zipCompress(src, zip, true);
        Map<String, String> rooted = new HashMap<>();
        for (Map.Entry<String, String> entry : expected.entrySet()) {
            rooted.put("logs/" + entry.getKey(), entry.getValue());
        }
        rooted.put("logs/", "");
        assertEquals(rooted, entries(zip));
    }

    private File keptCopies() {
        return new File(Environment.getExternalStorageDirectory(), "龙界争霸/XCrash");
    }

    @Test
    public void uploadSendsEachTombstoneZippedAndSkipsKeptOnes() throws Exception {
        File ext = new File(tmp.getRoot(), "ext");
        File tombstone = write("ext/tombstones/t1", "crash");
        File kept = write("ext/tombstones/t2", "old");
        keptCopies().mkdirs();
        Files.write(new File(keptCopies(), "t2").toPath(), "copy".getBytes(UTF_8));
        Utils.uploadXCrashLogOrCopyToExternalStorage(ext, url);
        waitUntilGone(tombstone);
        waitUntilGone(new File(tombstone.getPath() + ".zip"));
        File[] stored = received.listFiles();
        assertEquals(1, stored.length);
        assertEquals(Map.of("t1", "crash"), entries(stored[0].getPath()));
        assertFalse(new File(keptCopies(), "t1").exists());
        assertTrue(kept.exists());
    }

    @Test
    public void failedUploadKeepsACopyOrElseTheTombstone() throws Exception {
        File ext = new File(tmp.getRoot(), "ext");
        String badUrl = url.replace("/upload", "/other");
        File tombstone = write("ext/tombstones/t3", "crash");
        Utils.uploadXCrashLogOrCopyToExternalStorage(ext, badUrl);
        waitUntilGone(tombstone);
        waitUntilGone(new File(tombstone.getPath() + ".zip"));
        assertEquals("crash", read(new File(keptCopies(), "t3")));

        // No copy can be made where a file stands in for the folder, so the tombstone stays.
        new File(keptCopies(), "t3").delete();
        keptCopies().delete();
        Files.write(keptCopies().toPath(), new byte[0]);
        File uncopied = write("ext/tombstones/t4", "crash");
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Utils.uploadXCrashLogOrCopyToExternalStorage(ext, badUrl);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                thread.join(10000);
            }
        }
        assertEquals("crash", read(uncopied));
        assertFalse(new File(uncopied.getPath() + ".zip").exists());
    }
}
