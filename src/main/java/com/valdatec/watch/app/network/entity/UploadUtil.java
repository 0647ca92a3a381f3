/*
 * Posts one file to a URL as a single multipart/form-data part named "file", writing the body by
 * hand. The call blocks until the server answers and logs the response code. An IOException goes
 * only to the log, so callers get neither a result nor an exception.
 */
package com.valdatec.watch.app.network.entity;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * Uploads a file as multipart/form-data (field "file") with a blocking POST; call it off the main thread.
 */
public class UploadUtil {

    private static final String TAG = UploadUtil.class.getSimpleName();

    public static void uploadFile(File file, String requestUrl) {
        // A random UUID makes it unlikely that the boundary appears in the file bytes, which would
        // cut the part short.
        String boundary = UUID.randomUUID().toString();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(requestUrl).openConnection();
            // Ten seconds each for connecting and for reading the reply.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            out.writeBytes("--" + boundary + "\r\n");
            out.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n");
            out.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
            InputStream in = new FileInputStream(file);
            byte[] buffer = new byte[4096];
            int len;
            // The file is copied in 4096-byte chunks, so it is never held whole in memory; only
            // len bytes of the last, partial read are written.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            in.close();
            // The closing delimiter ends in "--", which tells the server that no more parts
            // follow.
            out.writeBytes("\r\n--" + boundary + "--\r\n");
            out.flush();
            out.close();
            // getResponseCode sends the request and waits for the status line.
            Log.i(TAG, "upload " + file.getName() + " code=" + conn.getResponseCode());
        } catch (IOException e) {
            Log.e(TAG, "upload " + file.getName() + " failed: " + e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
