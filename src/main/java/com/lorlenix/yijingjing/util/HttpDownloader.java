/*
 * Fetches a URL with HttpURLConnection and streams the body into a file, reporting 0 or -1 instead
 * of throwing.
 */
package com.lorlenix.yijingjing.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpDownloader {

    /**
     * 下载文件到 path + fileName，目录不存在时创建，已有的文件被替换
     *
     * @return 0 成功，-1 失败
     */
    public int downloadFiles(String urlStr, String path, String fileName) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            // A status other than 200 fails before the folder or file is touched, so a missing
            // remote file leaves no empty local file.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return -1;
            }
            File dir = new File(path);
            // The result of mkdirs is ignored; if the folder still cannot exist, FileOutputStream
            // throws and the catch returns -1.
            dir.mkdirs();
            try (InputStream in = conn.getInputStream();
                 OutputStream out = new FileOutputStream(new File(dir, fileName))) {
                byte[] buffer = new byte[4096];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (conn != null) {
                // Runs on every return path, the early -1 included.
                conn.disconnect();
            }
        }
    }
}
