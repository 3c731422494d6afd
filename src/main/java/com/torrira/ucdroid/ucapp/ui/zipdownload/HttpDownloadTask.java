/*
 * Downloads one URL to targetPath as an AsyncTask and uses a stored ETag so an unchanged resource
 * is not fetched again. ETags are kept in the default SharedPreferences under a key built from the
 * URL's hashCode; clearEtag removes one and clearEtags removes all. doInBackground treats any
 * non-200 reply as "already current" and keeps the existing file. Otherwise it streams the body to
 * disk, counting bytes so getProgress can report a percentage while it runs. A cancelled or failed
 * download deletes the target file, and complete is set only when the result is true.
 */
package com.torrira.ucdroid.ucapp.ui.zipdownload;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Downloads file from http server.<br/>
 */

public class HttpDownloadTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Timeouts in milliseconds: 5 s to wait for data and 30 s to connect.
     */
    private final int READ_TIMEOUT = 5000;
    private final int CONNECT_TIMEOUT = 30000;
    private final int BUFFER_SIZE = 1024;

    private FileOutputStream output;
    private BufferedInputStream input;
    private String url;
    private String targetPath;
    private Context context;

    /**
     * getContentLength gives -1 when the server sends no length, and getProgress then reports 0.
     */
    private int contentLength = 0;
    private int bytesRead = 0;
    private boolean complete = false;

    public HttpDownloadTask(Context context, String url, String targetPath) {
        this.context = context;
        this.url = url;
        this.targetPath = targetPath;
    }

    private HttpURLConnection openConnection() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

        String etag = loadEtag();
        if (etag != null) {
            connection.setRequestProperty("If-None-Match", etag);
        }

        connection.setUseCaches(false);
        connection.setDefaultUseCaches(false);
        connection.setAllowUserInteraction(false);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setConnectTimeout(CONNECT_TIMEOUT);

        // getInputStream sends the request, so the If-None-Match header and the timeouts must be
        // set before this line.
        input = new BufferedInputStream(connection.getInputStream(), BUFFER_SIZE);

        contentLength = connection.getContentLength();
        // Resets the counter so progress restarts at 0 for a new connection.
        bytesRead = 0;
        return connection;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        try {
            HttpURLConnection connection = openConnection();
            // Any status other than 200 that gets here, such as 304, is treated as up to date: the
            // existing file only gets a new modification time and the task reports success.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                input.close();
                File file = new File(targetPath);
                if (file.exists()) {
                    file.setLastModified(System.currentTimeMillis());
                }
                complete = true;
                return true;
            }
            // An ETag is stored only after a 200 reply; a reply without the header stores null,
            // just as clearEtag does.
            saveEtag(connection.getHeaderField("ETag"));
            // The target is opened only now, so a 304 keeps the cached archive.
            output = new FileOutputStream(new File(targetPath));
        } catch (IOException e) {
            Log.d("AsyncDownload", "ConnectError:" + e.toString());
            // A connection error cancels the task, so the isCancelled check below returns false
            // before output is used.
            cancel(true);
        }
        if (isCancelled()) {
            return false;
        }
        try {
            byte buffer[] = new byte[BUFFER_SIZE];
            int count = 0;
            do {
                // The loop ends at end of stream or when the task is cancelled between reads.
                if ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                    bytesRead += count;
                } else {
                    break;
                }
            } while (!isCancelled());
        } catch (IOException e) {
            Log.d("AsyncDownload", "DownloadError:" + e.toString());
            cancel(true);
        }
        try {
            closeStreams();
        } catch (IOException e) {
            Log.d("AsyncDownload", "CloseError:" + e.toString());
        }
        if (isCancelled()) {
            // A cancelled or failed download removes the partly written file rather than leaving
            // it in place of a complete one.
            File file = new File(targetPath);
            if (file.exists()) {
                file.delete();
            }
            return false;
        }

        complete = true;
        return true;
    }

    private void closeStreams() throws IOException {
        output.flush();
        output.close();
        input.close();
    }

    private String loadEtag() {
        // Each URL has its own key; saveEtag builds the same key.
        String key = "preference_key_etag_" + String.valueOf(url.hashCode());
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
    }

    private void saveEtag(String etag) {
        String key = "preference_key_etag_" + String.valueOf(url.hashCode());
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(key, etag);
        editor.apply();
    }

    public void clearEtag() {
        saveEtag(null);
    }

    public static void clearEtags(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        Map<String, ?> keys = preferences.getAll();
        for (Map.Entry<String, ?> entry : keys.entrySet()) {
            String key = entry.getKey();
            // The prefix matches every per-URL key built by loadEtag and saveEtag.
            if (key.startsWith("preference_key_etag")) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    public int getProgress() {
        // Uses double so the division does not truncate to 0; 512 of 2048 bytes gives 25.
        return contentLength <= 0 ? 0 : (int) ((double) bytesRead / contentLength * 100);
    }

    public boolean isComplete() {
        return complete;
    }
}
