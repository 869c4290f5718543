/*
 * Compares the installed version name with the first line of version.txt on the update server, and
 * downloads an installer while moving a progress dialog. The server folder comes from a system
 * property with a built-in default, so the version file and names appended to getServer share one
 * base. The network calls block and throw NetworkOnMainThreadException on the main thread.
 */
package com.lorlenix.yijingjing.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class UpdateApp {

    /**
     * 更新服务器目录（安装包 app.apk 与版本文件 version.txt 所在处），可由系统属性 yjj.update.server 改设
     */
    static String getServer() {
        // File names are appended directly, so the base, default or overridden, has to end with a
        // slash.
        return System.getProperty("yjj.update.server", "https://app.example/down/");
    }

    /**
     * 已安装的版本号
     */
    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty string stands for an unknown installed version.
            return "";
        }
    }

    /**
     * 服务器上的最新版本号，读取失败时为 ""
     */
    public String getSVersion() {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(getServer() + "version.txt").openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                // Only the first line counts, and trim drops surrounding whitespace, so a body of
                // "2.0\n" gives 2.0; an empty body gives "".
                String line = reader.readLine();
                return line == null ? "" : line.trim();
            }
        } catch (Exception e) {
            // Connection, timeout and read failures all end as "", the same as a non-200 status.
            return "";
        }
    }

    /**
     * 下载安装包到 path，进度显示在 pd 上
     */
    public static File getFileFromServer(String url, ProgressDialog pd, String path) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(5000);
        // The bar's maximum is the Content-Length in bytes, and progress below is counted in bytes
        // too, so a 5000-byte file ends at 5000 of 5000.
        pd.setMax(conn.getContentLength());
        File file = new File(path);
        // Creates any missing folders above the target file before it is opened for writing.
        file.getParentFile().mkdirs();
        try (InputStream is = conn.getInputStream(); FileOutputStream fos = new FileOutputStream(file)) {
            byte[] buffer = new byte[1024];
            int len;
            int total = 0;
            while ((len = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
                total += len;
                // total is cumulative, so each update sets the absolute byte count, not the chunk
                // size.
                pd.setProgress(total);
            }
        }
        return file;
    }
}
