/*
 * Drives the download and extraction of one zip or a list of zips through a ZipDownloadController,
 * shows the matching dialogs and can open the result. handleIntent runs on both creation and new
 * intents: it either offers to delete all downloaded contents or reads the extras and starts the
 * first download. In list mode the URLs are processed in order through currentIndex and
 * downloadNext, under one counting dialog, with unzipOnly forced on. In single mode, separate
 * download and unzip progress dialogs offer a cancel button. The controller's state picks each
 * first step, and onTaskFinished moves things on. After the last list item, the activity finishes
 * and broadcasts DOWNLOAD_FINISH.
 */
package com.torrira.ucdroid.ucapp.ui.zipdownload;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.torrira.ucdroid.R;
import com.torrira.ucdroid.map.AppDialogFragment;
import com.torrira.ucdroid.map.OfflineAwareActivity;
import com.torrira.ucdroid.feedback.UrlUtils;
import com.torrira.ucdroid.ucapp.controller.LocationTracker;
import com.torrira.ucdroid.ucapp.controller.SiteManager;
import com.torrira.ucdroid.ucapp.ui.others.BrowserActivity;
import com.torrira.ucdroid.ucapp.ui.others.ExtServiceActivity;
import com.torrira.ucdroid.ucapp.ui.evvivo.EvvivoActivity;

import java.io.File;
import java.util.List;

/**
 * Handles zip download and unzipping and opens the downloaded content.<br/>
 * Extras:<br/>
 * ZIP_URL : url of zip to download<br/>
 * ZIP_TYPE : type of zip<br/>
 * UNZIP_ONLY : if true zip is downloaded and unzipped, views are not opened<br/>
 * ZIP_URL_LIST : list url of zip to download<br/>
 * DELETE_DOWNLOAD_CONTENTS : if true all downloaded contents are removed
 */

public class ZipDownloadActivity extends OfflineAwareActivity {

    /**
     * A single static reference shared by every instance.
     */
    private static final SiteManager siteManager = SiteManager.getInstance();

    private List<String> urlList;
    /**
     * Position in urlList; readArguments sets it to 0, and downloadNext increments it before each
     * use.
     */
    private int currentIndex;
    private boolean unzipOnly;
    private ZipDownloadController downloadManager;
    private AppDialogFragment progressDialog;
    /**
     * True only between onResume and onPause; onTaskFinished reads it to decide whether to show a
     * dialog.
     */
    private boolean resumed = false;

    private void downloadNext() {
        if (urlList != null) {
            // For a list of 3, finishing index 2 makes the index 3, which is at least 3, so the
            // dialog closes, the activity finishes and the finish broadcast goes out.
            if (++currentIndex >= urlList.size()) {
                dismissDialog(true);
                sendBroadcast(new Intent("com.torrira.ucdroid.ucapp.action.DOWNLOAD_FINISH"));
            } else {
                String url = urlList.get(currentIndex);
                startDownload(UrlUtils.getUrlType(url), url);
            }
        } else {
            // Single-URL mode has nothing more to process, so the activity simply finishes.
            dismissDialog(true);
        }
    }

    private void startDownload(int type, String url) {
        // A new controller is created for every URL, and its initial state decides the first step.
        downloadManager = new ZipDownloadController(this, type, url, siteManager.isOfflineMode(this));

        // State 0 starts a download with the ETag reset, 1 starts one keeping it, 2 goes straight
        // to extraction, 3 opens the content unless unzipOnly and moves on, and any other state
        // skips to the next URL.
        switch (downloadManager.getState()) {
            case 0:
                showDownloadDialog(true);
                break;
            case 1:
                showDownloadDialog(false);
                break;
            case 2:
                showUnzipDialog(false);
                break;
            case 3:
                if (!unzipOnly) {
                    openContent();
                }
                downloadNext();
                break;
            default:
                downloadNext();
                break;
        }
    }

    /**
     * With retry false, every state just moves to the next URL. With retry true, state 1 starts
     * extraction and returns without advancing, state 2 opens the content unless unzipOnly and
     * then advances, and other states advance.
     */
    void onTaskFinished(int state, boolean retry) {
        if (retry) {
            switch (state) {
                case 1:
                    // A dialog is only shown while the activity is in the foreground; otherwise
                    // scheduleExtract(true) is called directly.
                    if (resumed) {
                        showUnzipDialog(true);
                    } else {
                        downloadManager.scheduleExtract(true);
                    }
                    return;
                case 2:
                    if (!unzipOnly) {
                        openContent();
                    }
                    // Leaves the switch and falls through to downloadNext.
                    break;
            }
        }

        downloadNext();
    }

    private void dismissDialog(boolean finish) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Cleared so the next show method builds a fresh dialog instead of updating the
            // dismissed one.
            progressDialog = null;
        }
        if (finish) {
            finish();
        }
    }

    private void handleIntent(Intent intent) {
        dismissDialog(false);
        Bundle args = intent.getExtras();
        // Deletion takes precedence over any download extras in the same intent; no download
        // starts.
        if (args.getBoolean("DELETE_DOWNLOAD_CONTENTS", false)) {
            showDeleteDialog();
        } else {
            readArguments(args);
        }
    }

    private void showDeleteDialog() {
        progressDialog = AppDialogFragment.newInstance();
        progressDialog.setIconResId(R.drawable.ic_launcher);
        progressDialog.setTitleResId(R.string.delete_download_contents);
        progressDialog.setMessageResId(R.string.delete_download_contents_message);
        progressDialog.setPositiveButtonResId(R.string.ok);
        progressDialog.setNegativeButtonResId(R.string.cancel);
        progressDialog.setCancelable(true);
        progressDialog.setActionListener(new AppDialogFragment.DialogActionListener() {
            @Override
            public void onNegativeClick() {
                dismissDialog(true);
            }

            @Override
            public void onPositiveClick() {
                // Removes the download folder in the app's external files directory, then clears
                // every ETag and unzip flag. Later runs then download and extract again instead of
                // trusting flags for files that no longer exist.
                UrlUtils.deleteRecursively(new File(getExternalFilesDir(null).getAbsolutePath() + "/download"));
                HttpDownloadTask.clearEtags(ZipDownloadActivity.this);
                ZipExtractTask.clearUnzipFlags(ZipDownloadActivity.this);
                dismissDialog(true);
            }
        });
        progressDialog.show(getSupportFragmentManager(), "dialog");
    }

    private void showDownloadDialog(boolean resetEtag) {
        if (urlList != null) {
            // List mode reuses one counting dialog that has no cancel button.
            updateProgressDialog();
        } else {
            progressDialog = AppDialogFragment.newInstance();
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitleText("Downloading...");
            progressDialog.setNegativeButtonResId(R.string.cancel);
            progressDialog.setCancelable(false);
            progressDialog.setActionListener(new AppDialogFragment.DialogActionListener() {
                @Override
                public void onNegativeClick() {
                    // Cancelling stops the transfer and finishes the whole activity; in single
                    // mode there is nothing further to process.
                    downloadManager.cancelDownload();
                    dismissDialog(true);
                }

                @Override
                public void onPositiveClick() {
                    // no-op
                }
            });
            progressDialog.show(getSupportFragmentManager(), "dialog");
        }
        // The download is scheduled in both modes once the dialog is in place.
        downloadManager.scheduleDownload(resetEtag);
    }

    private void showUnzipDialog(boolean afterDownload) {
        if (urlList != null) {
            updateProgressDialog();
        } else {
            // With afterDownload true, the download dialog is replaced by the unzip dialog.
            if (afterDownload) {
                dismissDialog(false);
            }
            progressDialog = AppDialogFragment.newInstance();
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitleText("Unzipping...");
            progressDialog.setNegativeButtonResId(R.string.cancel);
            progressDialog.setCancelable(false);
            progressDialog.setActionListener(new AppDialogFragment.DialogActionListener() {
                @Override
                public void onNegativeClick() {
                    downloadManager.cancelExtract();
                    dismissDialog(true);
                }

                @Override
                public void onPositiveClick() {
                    // no-op
                }
            });

            progressDialog.show(getSupportFragmentManager(), "dialog");
        }
        // afterDownload is passed on to the controller unchanged.
        downloadManager.scheduleExtract(afterDownload);
    }

    private void updateProgressDialog() {
        // The counter is zero-based, so the first of 3 items shows "(0/3)" and the second "(1/3)".
        String title = String.format("Downloading... (%d/%d)", currentIndex, urlList.size());
        if (progressDialog == null) {
            String msg = String.format(getString(R.string.kokosil_offline_contents_downloading), siteManager.getCurrentSite().getTitle());
            progressDialog = AppDialogFragment.newInstance();
            progressDialog.setTitleText(title);
            progressDialog.setMessageText(msg);
            progressDialog.setCancelable(false);
            progressDialog.show(getSupportFragmentManager(), "dialog");
        } else {
            // An existing dialog only has its title changed; the message stays as first set.
            AlertDialog dialog = (AlertDialog) progressDialog.getDialog();
            dialog.setTitle(title);
        }
    }

    private void openContent() {
        Intent intent = null;
        // Types 28 and 29 open BrowserActivity with the local URL as data, 30 and 31 open
        // EvvivoActivity with it as the ARCHITECT_WORLD_PATH extra, and 32 and 33 open
        // ExtServiceActivity; any other type opens nothing.
        switch (downloadManager.getZipType()) {
            case 28:
            case 29:
                intent = new Intent(this, BrowserActivity.class);
                intent.setData(Uri.parse(downloadManager.getLocalUrl()));
                break;
            case 30:
            case 31:
                intent = new Intent(this, EvvivoActivity.class);
                intent.putExtra("ARCHITECT_WORLD_PATH", downloadManager.getLocalUrl());
                break;
            case 32:
            case 33:
                intent = new Intent(this, ExtServiceActivity.class);
                intent.setData(Uri.parse(downloadManager.getLocalUrl()));
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    private void readArguments(Bundle args) {
        String url;
        int type;
        // List mode expects at least one entry, and DownloadLauncher only launches with a
        // non-empty list. It takes the type from the URL itself and forces unzipOnly, so no
        // content is opened.
        urlList = args.getStringArrayList("ZIP_URL_LIST");
        if (urlList != null) {
            currentIndex = 0;
            unzipOnly = true;
            url = urlList.get(0);
            type = UrlUtils.getUrlType(url);
        } else {
            // Single mode reads all three extras; a missing ZIP_TYPE reads as 0.
            unzipOnly = args.getBoolean("UNZIP_ONLY", false);
            url = args.getString("ZIP_URL");
            type = args.getInt("ZIP_TYPE");
        }
        startDownload(type, url);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scanning is paused while this activity is in the foreground and resumed when it leaves.
        LocationTracker.getInstance().resumeScanning();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        LocationTracker.getInstance().pauseScanning();
        resumed = true;
    }

    ProgressDialog getProgressDialog() {
        // Only single mode returns a dialog here; list mode returns null.
        return urlList == null ? (ProgressDialog) progressDialog.getDialog() : null;
    }

    @Override
    protected String getPageName() {
        return "ZipDownloadActivity";
    }
}
