package com.torrira.ucdroid.ucapp.ui.zipdownload;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.torrira.ucdroid.feedback.UrlUtils;
import com.torrira.ucdroid.ucapp.controller.SiteManager;

import java.io.File;

public class ZipDownloadController {
    /**
     * Both tasks stay null when the constructor stops early on a folder it cannot create, which
     * leaves state at -1.
     */
    private ZipExtractTask extractTask;
    private HttpDownloadTask downloadTask;
    private ZipDownloadActivity activity;
    /**
     * resolveMode accepts only 28 to 33: even codes give mode 1 and odd codes give mode 2.
     */
    private int zipType;
    /**
     * Four slots set by splitUrlParts: base path, file name, query and fragment. The last two may
     * be null.
     */
    private String[] urlParts;
    /**
     * Starts at 1 and stays there for a stale file, or for a missing one with noCache set. It is
     * -1 when a folder cannot be made and 0 when the file is missing without noCache. It is 2 when
     * the file is fresh or noCache is set and extractTask reports it not unzipped, and 3 when
     * extractTask reports it unzipped.
     */
    private int state;
    /**
     * Binds to the looper of the thread that builds the controller and delays each poller's start
     * by 200 ms.
     */
    private Handler handler;

    public ZipDownloadController(ZipDownloadActivity activity, int zipType, String url, boolean noCache) {
        this.urlParts = new String[4];
        this.state = 1;
        this.handler = new Handler();
        this.activity = activity;
        this.zipType = zipType;

        Uri uri = Uri.parse(url);

        String siteUrl = uri.getScheme() + "://" + uri.getAuthority() + uri.getPath();
        String baseDir = activity.getExternalFilesDir(null).getAbsolutePath() + "/download";
        String outputDir = baseDir + "/" + siteUrl.hashCode();
        String outputFile = outputDir + "/" + uri.getLastPathSegment();

        // This runs before any folder is made, so an unknown zipType throws from resolveMode here
        // and the constructor creates no folders.
        this.splitUrlParts(outputFile, uri.getQuery(), uri.getFragment());

        File cacheDir = new File(baseDir);
        // mkdir makes a single level, so the base folder has to exist before the hash folder under
        // it can be made.
        if(!cacheDir.exists() && !cacheDir.mkdir()) {
            this.state = -1;
            return;
        }

        File zipDir = new File(outputDir);
        if(!zipDir.exists() && !zipDir.mkdir()) {
            this.state = -1;
            return;
        }

        // The task downloads siteUrl, not the full url, so query and fragment are kept only for
        // getLocalUrl.
        this.downloadTask = new HttpDownloadTask(activity, siteUrl, outputFile);
        this.extractTask = new ZipExtractTask(activity, outputFile, outputDir);

        SiteManager.getInstance().getCurrentSite().setMapMarkersPath(outputFile);

        File target = new File(outputFile);
        // With a file on disk, noCache or an age under 12 hours makes it usable; otherwise state
        // stays 1. Without a file, noCache leaves state at 1 and the default sets 0.
        if(target.exists()) {
            // 43200000ms = 12 * 3600 * 1000ms = 12h
            if(noCache || (System.currentTimeMillis() - target.lastModified()) < 43200000) {
                // Choosing 3 over 2 depends on extractTask's own record of a finished unzip.
                if(this.extractTask.isUnzipped()) {
                    this.state = 3;
                } else {
                    this.state = 2;
                }
            }
        } else if(!noCache) {
            this.state = 0;
        }
    }

    /**
     * Decides how the zip path is split. Mode 1 treats the zip as a folder that holds index.html,
     * and mode 2 uses the zip's own name as the file to look for. Any other code throws
     * IllegalArgumentException.
     */
    private int resolveMode() {
        switch(this.zipType) {
            case 28:
            case 30:
            case 32:
                return 1;

            case 29:
            case 31:
            case 33:
                return 2;

            default:
                throw new IllegalArgumentException("Illegal mZipType: " + this.zipType);
        }
    }

    private void splitUrlParts(String outputFile, String query, String fragment) {
        // replace removes every ".zip" in the path, not only the suffix. Example:
        // /x/files/download/77/site.zip becomes /x/files/download/77/site.
        String val = outputFile.replace(".zip", "");

        // For that example, mode 1 gives /x/files/download/77/site and index.html. Mode 2 splits
        // at the last slash into /x/files/download/77 and site.
        if(this.resolveMode() == 1) {
            this.urlParts[0] = val;
            this.urlParts[1] = "index.html";
        } else {
            int idx = val.lastIndexOf("/");

            this.urlParts[0] = val.substring(0, idx);
            this.urlParts[1] = val.substring(idx + 1);
        }

        this.urlParts[2] = query == null ? null : query;
        this.urlParts[3] = fragment == null ? null : fragment;
    }

    public void cancelDownload() {
        // Passing true lets AsyncTask interrupt the thread that runs the download.
        this.downloadTask.cancel(true);
    }

    public void cancelExtract() {
        this.extractTask.cancel(true);
    }

    public String getLocalUrl() {
        StringBuilder url = new StringBuilder("http://127.0.0.1:8080");
        int lenOffset = this.activity.getExternalFilesDir(null).getAbsolutePath().length();

        if(this.resolveMode() == 1) {
            url.append(this.urlParts[0].substring(lenOffset));
            url.append("/");
            url.append(this.urlParts[1]);
        } else {
            // A non-null result from findFileUnder is treated as a full path and cut at the same
            // offset. A null result falls back to folder plus file name.
            String filePath = UrlUtils.findFileUnder(this.urlParts[0], this.urlParts[1]);

            if(filePath != null) {
                url.append(filePath.substring(lenOffset));
            } else {
                url.append(this.urlParts[0].substring(lenOffset));
                url.append("/");
                url.append(this.urlParts[1]);
            }
        }

        // Query and fragment from the original url are added in URL order, the ? part before the #
        // part.
        if(this.urlParts[2] != null) {
            url.append("?");
            url.append(this.urlParts[2]);
        }

        if(this.urlParts[3] != null) {
            url.append("#");
            url.append(this.urlParts[3]);
        }

        return url.toString();
    }

    public int getState() {
        return this.state;
    }

    public int getZipType() {
        return this.zipType;
    }

    /**
     * resetTask calls clearEtag before the download starts. An AsyncTask can execute only once, so
     * each task can be scheduled only once per controller.
     */
    public void scheduleDownload(boolean resetTask) {
        if(resetTask) {
            this.downloadTask.clearEtag();
        }

        // A new poller is made on each call, and its run starts on this controller's handler after
        // 200 ms.
        this.handler.postDelayed(new DownloadPoller(), 200L);
    }

    /**
     * resetTask calls resetUnzipped before extraction starts. The single execute of an AsyncTask
     * limits this to one run as well.
     */
    public void scheduleExtract(boolean resetTask) {
        if(resetTask) {
            this.extractTask.resetUnzipped();
        }

        this.handler.postDelayed(new ZipTaskPoller(), 200L);
    }

    /**
     * Its Handler binds to the looper of the thread that calls scheduleDownload. It polls every 100 ms
     * to update the dialog, then reports onTaskFinished(1, ...).
     */
    private class DownloadPoller extends Handler implements Runnable {
        private ProgressDialog dialog;

        private DownloadPoller() {
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Cancellation is checked before FINISHED because a cancelled AsyncTask also ends as
            // FINISHED. A cancelled download reports false without asking isComplete.
            if(ZipDownloadController.this.downloadTask.isCancelled()) {
                ZipDownloadController.this.activity.onTaskFinished(1, false);
            } else if(ZipDownloadController.this.downloadTask.getStatus() == AsyncTask.Status.FINISHED) {
                ZipDownloadController.this.activity.onTaskFinished(1, ZipDownloadController.this.downloadTask.isComplete());
            } else {
                if(this.dialog != null) {
                    this.dialog.setProgress(ZipDownloadController.this.downloadTask.getProgress());
                }

                // The poller re-posts to itself, so it keeps polling every 100 ms until the task
                // is cancelled or finished.
                this.sendEmptyMessageDelayed(0, 100L);
            }
        }

        public void run() {
            this.dialog = ZipDownloadController.this.activity.getProgressDialog();
            if(this.dialog != null) {
                this.dialog.setProgress(0);
            }

            // sendEmptyMessage only queues the first poll, and the task is started right after it.
            this.sendEmptyMessage(0);
            ZipDownloadController.this.downloadTask.execute(new String[0]);
        }
    }

    /**
     * Runs the same loop as DownloadPoller for extractTask and reports code 2 to onTaskFinished.
     */
    private class ZipTaskPoller extends Handler implements Runnable {
        private ProgressDialog dialog;

        private ZipTaskPoller() {
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Same order as the download poller: a cancelled extract reports false even though its
            // status also ends as FINISHED.
            if(ZipDownloadController.this.extractTask.isCancelled()) {
                ZipDownloadController.this.activity.onTaskFinished(2, false);
            } else if(ZipDownloadController.this.extractTask.getStatus() == AsyncTask.Status.FINISHED) {
                ZipDownloadController.this.activity.onTaskFinished(2, ZipDownloadController.this.extractTask.isComplete());
            } else {
                if(this.dialog != null) {
                    this.dialog.setProgress(ZipDownloadController.this.extractTask.getProgress());
                }

                this.sendEmptyMessageDelayed(0, 100L);
            }
        }

        public void run() {
            this.dialog = ZipDownloadController.this.activity.getProgressDialog();
            if(this.dialog != null) {
                this.dialog.setProgress(0);
            }

            this.sendEmptyMessage(0);
            ZipDownloadController.this.extractTask.execute(new String[0]);
        }
    }
}
