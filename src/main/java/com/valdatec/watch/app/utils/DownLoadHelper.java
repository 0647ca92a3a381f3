package com.valdatec.watch.app.utils;

import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 文件下载: fetches one URL over HTTP into dirPath/fileName on its own worker thread and reports
 * the progress in percent.
 * <p>
 * Every callback runs on that worker thread, which has no Looper. Callers that touch views or
 * show toasts post to the UI thread themselves.
 */
public class DownLoadHelper {

    private static final String TAG = DownLoadHelper.class.getSimpleName();

    /**
     * The read timeout limits each wait for data, not the whole download.
     */
    private static final int CONNECT_TIMEOUT = 10 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;
    private static final int BUFFER_SIZE = 8 * 1024;

    /**
     * Error codes for onError. Any other code is the HTTP status the server answered with.
     */
    public static final int ERROR_URL = 1;
    /**
     * 1 and 2 lie below every HTTP status, so onError codes never collide.
     */
    public static final int ERROR_IO = 2;

    public interface DownloadListener {
        /**
         * Progress in percent (0-100); called only when the value changes, and only when the
         * server sends the file length.
         */
        void onScheduleChanged(int schedule);

        /**
         * The whole file is stored under dirPath/fileName.
         */
        void onComplete();

        /**
         * Nothing usable was stored; a partly written file has been deleted.
         */
        void onError(int errorCode);
    }

    /**
     * Starts the download and returns at once. An existing file with the same name is
     * overwritten.
     *
     * @param url      address of the file
     * @param fileName name of the stored file
     * @param dirPath  folder for the file, created when missing
     * @param listener receives progress, completion or the error code
     */
    public static void downloadFile(final String url, final String fileName, final String dirPath,
                                    final DownloadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Every listener callback runs on this thread.
                download(url, fileName, dirPath, listener);
            }
        }, TAG).start();
    }

    private static void download(String url, String fileName, String dirPath, DownloadListener listener) {
        Logger.i(TAG, "download " + url + " -> " + dirPath + File.separator + fileName);
        // Empty arguments are reported as ERROR_URL before any folder or file is touched.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(fileName) || TextUtils.isEmpty(dirPath)) {
            listener.onError(ERROR_URL);
            return;
        }
        File dir = new File(dirPath);
        // mkdirs also creates missing parent folders.
        if (!dir.exists() && !dir.mkdirs()) {
            Logger.e(TAG, "cannot create " + dirPath);
            listener.onError(ERROR_IO);
            return;
        }
        File file = new File(dir, fileName);
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        // 0 means success and is the only value that leads to onComplete.
        int errorCode = 0;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod("GET");
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Logger.e(TAG, "HTTP " + responseCode + " for " + url);
                // Any status other than 200 fails; the cleanup below then deletes an older file
                // with the same name as well.
                errorCode = responseCode;
            } else {
                // -1 when the server sends no length; then no progress is reported.
                long total = connection.getContentLength();
                in = connection.getInputStream();
                out = new FileOutputStream(file);
                byte[] buffer = new byte[BUFFER_SIZE];
                long done = 0;
                int lastPercent = -1;
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    done += len;
                    if (total > 0) {
                        // done * 100 is a long, so large files do not overflow; 4096 of 8192 bytes
                        // gives 50.
                        int percent = (int) (done * 100 / total);
                        // Only changes are reported, so a file read in thousands of chunks gives
                        // at most 101 calls.
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            listener.onScheduleChanged(percent);
                        }
                    }
                }
                // Closed here so a failed final write becomes an IOException before onComplete;
                // nulled so finally does not close it again.
                out.close();
                out = null;
                Logger.i(TAG, "downloaded " + done + " bytes to " + file.getAbsolutePath());
            }
        } catch (MalformedURLException | ClassCastException e) {
            // not a URL, or not an http(s) one
            Logger.e(TAG, "bad url " + url + ": " + e);
            // The same code as empty arguments, so callers treat both alike.
            errorCode = ERROR_URL;
        } catch (IOException e) {
            Logger.e(TAG, "download failed: " + e);
            errorCode = ERROR_IO;
        } finally {
            // Errors while closing are ignored; the result is already decided.
            close(in);
            close(out);
            if (connection != null) {
                connection.disconnect();
            }
        }
        // The listener is called after the finally block, when streams and connection are closed.
        if (errorCode == 0) {
            listener.onComplete();
        } else {
            if (file.exists()) {
                // The result of delete is not checked.
                file.delete();
            }
            listener.onError(errorCode);
        }
    }

    private static void close(Closeable closeable) {
        // Accepts null, as the streams stay null when the request fails before opening them.
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
