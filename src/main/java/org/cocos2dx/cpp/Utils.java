/*
 * Collects crash tombstone files from an app folder, zips each one and posts it to a server, and
 * copies it to external storage when the upload fails. uploadXCrashLogOrCopyToExternalStorage
 * drives this flow. getDirectoryAllFiles lists the tombstones, and one thread per file then calls
 * zipCompress, which walks the tree through compress. doPostFile sends the zip as multipart form
 * data, and copyFile keeps a fallback copy. readFileByLine and printXCrashLog write the same
 * tombstones to the log instead. Every method is static and keeps no state between calls, and most
 * failures come back as return values or are swallowed.
 */
package org.cocos2dx.cpp;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Utils {
    /**
     * Writes file into zos under the entry name RootPath and recurses into directories. An empty
     * RootPath puts entries at the top of the zip and gives the starting directory no entry of its
     * own. Example: directory d holding x, started with "d", yields "d/" and "d/x"; started with
     * "", it yields only "x".
     */
    private static void compress(ZipOutputStream zos, File file, String RootPath) throws Exception{
        if (file.isDirectory()) {
            // 如果是目录，递归压缩
            if(!RootPath.equals("")) {
                // The trailing slash is what marks the entry as a directory in the zip format.
                zos.putNextEntry(new ZipEntry(RootPath + "/"));
            }
            File[] files = file.listFiles();
            if(files.length>0){
                for(int i = 0; i <files.length; i++) {
                    String p = files[i].getName();
                    if(!RootPath.equals("")) {
                        p = RootPath + "/" + p;
                    }
                    compress(zos, files[i], p);
                }
            }
        } else {
            // The next putNextEntry or the final close on zos ends this entry, so no closeEntry is
            // needed.
            zos.putNextEntry(new ZipEntry(RootPath));
            InputStream is = new FileInputStream(file);
            BufferedInputStream bis = new BufferedInputStream(is);
            try {
                int len = 0;
                byte data[] = new byte[1024];
                while((len = bis.read(data, 0, data.length)) != -1){
                    zos.write(data, 0, len);
                }
            } finally {
                bis.close();
                is.close();
            }
        }
    }

    /**
     * Returns false when src is missing, when the parent of dest cannot be created, or when any
     * read or write throws. An existing dest is overwritten, and a failed copy can leave part of
     * dest behind.
     */
    public static boolean copyFile(File src, File dest) {
        if (!src.exists())
            return false;
        if (!dest.getParentFile().isDirectory()) {
            if(!dest.getParentFile().mkdirs()){
                return false;
            }
        }
        BufferedInputStream in = null;
        BufferedOutputStream out = null;

        try {
            in = new BufferedInputStream(new FileInputStream(src));
            out = new BufferedOutputStream(new FileOutputStream(dest));

            byte[] b = new byte[4096];

            int len = -1;//临时变量
            while ((len = in.read(b, 0, b.length)) != -1) {
                if(len > 0) {
                    out.write(b, 0, len);
                }
            }
            // Flushing inside the try means a write error still buffered is caught above and turns
            // into false, rather than only being printed by close in the finally.
            out.flush();
        } catch (Exception err) {
            Log.e("copyFile", "exception:", err);
            return false;
        } finally { //关闭流
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Sends the file as one multipart part named file and returns the response body, with each
     * line ending in \r\n, only on HTTP 200. Returns "error:" plus the exception when the file
     * cannot be opened and "error2" when its bytes cannot be read. Returns null on a bad URL, on
     * an I/O error or on any other status.
     */
    public static String doPostFile(String actionUrl, String fileName) {
        HttpURLConnection conn = null;
        URL url = null;
        OutputStream out = null;
        String line = null;
        BufferedReader reader = null;
        StringBuffer sb = null;
        InputStream is = null;
        String result = null;

        try {
            url = new URL(actionUrl);
            conn = (HttpURLConnection) url.openConnection();
            //以post方式发送数据
            conn.setRequestMethod("POST");
            // Connect timeout is 15 seconds and read timeout is 60 seconds, both in milliseconds.
            conn.setConnectTimeout(15 * 1000);
            //一定要设置Post允许写入数据
            conn.setReadTimeout(60 * 1000);
            conn.setDoOutput(true);
            //post数据可以通过以下步骤获取
            conn.setDoInput(true);

            //随机产生一个截取字符串，用来标识文本域和文件数据的边界，形式为多个-加一个随机字符串
            String BOUNDARY = "----WebKitFormBoundaryemV" + new Random().nextInt() + "XMFMgFS";

            //我们告诉服务器，我现在发送数据，而且数据是以MultiPart进行拼接
            //这个属于post内容里面设置
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

            // Getting the output stream opens the connection and fixes the headers, so the
            // Content-Type above has to be set before this line.
            out = conn.getOutputStream();

            //这里boundary的内容得和之前设置的随机字符串一致
            StringBuilder sb1 = new StringBuilder();
            sb1.append("--");
            sb1.append(BOUNDARY);
            sb1.append("\r\n");

            //表示接下来传递的是一个文件
            sb1.append("Content-Disposition: form-data; name=\"file\"; filename=\"test.zip\"; \r\n");
            //告知服务器，传递过去的文件是什么类型
            sb1.append("Content-Type: text/xml");
            sb1.append("\r\n");
            sb1.append("\r\n");

            // The part header is the opening boundary line, a disposition whose filename is always
            // test.zip whatever the local name, a content type, and a blank line that separates
            // the headers from the file bytes; it is encoded with the platform default charset.
            byte[] textdata = sb1.toString().getBytes();
            //文本域结束时，得有一个结束标识符，用来标识该文本域已经结束了
            byte[] endData = ("\r\n--" + BOUNDARY + "--\r\n").getBytes();

            //设置文件长度
            byte[] filedata = null;
            FileInputStream in = null;
            try {
                in = new FileInputStream(fileName);
                // The whole file is held in memory in one array sized from available().
                filedata = new byte[in.available()];
                in.read(filedata);
            } catch (Exception e) {
                if (filedata == null) {
                    line = "error:" + e.toString();
                    return line;
                }
                // 缓冲区已分配后读取失败时不上传，返回 "error2"
                filedata = null;
            }
            finally {
                if (in != null) {
                    in.close();
                }
            }
            if (filedata == null) {
                return "error2";
            }
            // The body order is header, raw file bytes, then endData, whose trailing "--" marks
            // the last boundary. getResponseCode below is what sends this body and waits for the
            // reply.
            out.write(textdata);
            out.write(filedata);
            out.write(endData);

            //读取服务器返回值
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
                // The reply is decoded as UTF-8 whatever charset the server declares.
                reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

                sb = new StringBuffer();
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                    sb.append("\r\n");
                }
                result = sb.toString();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    /**
     * Recursively collects plain files under path; directories themselves are never added. extName
     * matches anywhere in the name, not only at the end, so ".log" also matches "a.log.bak", and
     * null accepts every file. A missing or unreadable directory gives an empty list.
     */
    public static List<File> getDirectoryAllFiles(final String path, final String extName) {
        File directory = new File(path);
        List<File> retList = new ArrayList<File>();
        if (false == directory.exists()) {
            return retList;
        }

        File[] files = directory.listFiles();// 读取
        // listFiles returns null when the path is not a directory or cannot be read.
        if (files == null) {
            return retList;
        }
        for (File fileItem : files) {
            if (fileItem.isDirectory()) {
                List<File> ret = getDirectoryAllFiles(fileItem.getAbsolutePath(), extName);
                retList.addAll(ret);
            } else {
                if ((extName == null) || fileItem.getName().contains(extName)) {
                    retList.add(fileItem);
                }
            }
        }
        return retList;
    }

    /**
     * The result of mkdirs is ignored, so callers cannot tell whether the directory was created.
     */
    public static void makeSureDirExist(final String path) {
        File directory = new File(path);
        if (directory.exists()) {
            return;
        }
        directory.mkdirs();
    }

    /**
     * For each file under tombstones, logs its path under the tag XCrashFile and then each of its
     * lines under XCrashLog.
     */
    public static void printXCrashLog(final File externalFilesDir) {
        List<File> files = Utils.getDirectoryAllFiles(externalFilesDir.getAbsolutePath() + "/tombstones", null);
        for (File file : files) {
            Log.d("XCrashFile", file.getAbsolutePath());
            List<String> logLines = Utils.readFileByLine(file.getAbsolutePath());
            for (String logLineItem : logLines) {
                Log.d("XCrashLog", logLineItem);
            }
        }
    }


    /**
     * Reads the file as UTF-8 lines. Any exception is swallowed and the lines read so far are
     * returned, giving an empty list when the file cannot be opened.
     */
    public static List<String> readFileByLine(final String filePath) {
        List<String> retLines = new ArrayList<>();
        InputStream instream = null;
        BufferedReader buffreader = null;
        try {
            instream = new FileInputStream(filePath);
            buffreader = new BufferedReader(new InputStreamReader(instream, "UTF-8"));
            String line = "";
            while ((line = buffreader.readLine()) != null) {
                retLines.add(line);
            }
        } catch (Exception e) {
        } finally {
            if (instream != null) {
                try {
                    instream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (buffreader != null) {
                try {
                    buffreader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return retLines;
    }

    /**
     * Starts one background thread per tombstone and returns at once without waiting for the
     * uploads; every exception is swallowed. Nothing happens when the tombstones folder is empty
     * or missing.
     */
    public static void uploadXCrashLogOrCopyToExternalStorage(final File externalFilesDir, final String uploadUrl) {
        try {
            List<File> files = Utils.getDirectoryAllFiles(externalFilesDir.getAbsolutePath() + "/tombstones", null);
            if (files.size() == 0) {
                return;
            }

            // This is the fallback folder for copies, under the root of external storage.
            final String externalStorageDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/龙界争霸/XCrash";
            Utils.makeSureDirExist(externalStorageDir);
            for (final File fileItem : files) {
                try {
                    final String externalStorageFile = externalStorageDir + "/" + fileItem.getName();
                    final File externalStorageFileItem = new File(externalStorageFile);
                    // When a copy with the same name is already in external storage, this
                    // tombstone is skipped and left in place.
                    if (externalStorageFileItem.exists()) {
                        continue;
                    }

                    Thread uploadThread = new Thread(() -> {
                        try {
                            String absolutePath = fileItem.getAbsolutePath();
                            String zipPath = absolutePath + ".zip";
                            // Passing true makes the entry name the tombstone's own file name
                            // instead of an empty name.
                            zipCompress(absolutePath, zipPath, true);
                            File zipFile = new File(zipPath);
                            // zipCompress reports no errors and removes the zip when compressing
                            // fails, so the presence of the zip is the only signal checked before
                            // uploading.
                            if (!zipFile.exists()) {
                                return;
                            }

                            boolean uploadResult = false;
                            String retString = Utils.doPostFile(uploadUrl, zipPath);
                            // Success is judged only by the reply containing the text "sucess",
                            // spelled as here. A null reply or an error string counts as a
                            // failure.
                            if (retString != null && retString.contains("sucess")) {
                                uploadResult = true;
                            }

                            if (!uploadResult) {
                                // A failed upload leaves a copy in external storage. A copy with
                                // the same name makes later calls skip that file. When no copy can
                                // be made, the tombstone stays for a later call.
                                if (!Utils.copyFile(fileItem, externalStorageFileItem)) {
                                    zipFile.delete();
                                    return;
                                }
                            }

                            //删除原文件
                            // Once uploaded or copied, both the tombstone and its zip are
                            // deleted, so each tombstone is only handled once.
                            fileItem.delete();
                            zipFile.delete();
                        } catch (Exception ex) {
                        }
                    });
                    uploadThread.start();
                } catch (Exception ex) {
                }

            }

            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Zips without a root name, so the contents of a directory sit at the top level of the zip.
     */
    public static void zipCompress(String sourceFilePath, String zipFilePath) {
        zipCompress(sourceFilePath, zipFilePath, false);
    }

    /**
     * Creates or overwrites zipFilePath. withRootPathName chooses whether the source's own name
     * prefixes every entry, as traced in compress.
     */
    public static void zipCompress(String sourceFilePath, String zipFilePath, boolean withRootPathName) {
        ZipOutputStream zos = null;
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(zipFilePath);
            CheckedOutputStream cos = new CheckedOutputStream(os,new CRC32());
            zos = new ZipOutputStream(cos);

            File file = new File(sourceFilePath);
            compress(zos, file, withRootPathName ? file.getName() : "");
        } catch (Exception e) {
            // A zip left half-written would pass for a whole one.
            new File(zipFilePath).delete();
        }finally{
            // Closing zos writes the zip's central directory and closes the streams beneath it. os
            // is closed on its own as well, which covers the case where zos was never created.
            if (zos != null) {
                try {
                    zos.close();
                } catch (Exception ex) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (Exception ex) {
                }
            }
        }
    }
}
