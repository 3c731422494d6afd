/*
 * Gathers the zip URLs of one site and hands them to ZipDownloadActivity as its ZIP_URL_LIST
 * extra. The site's offline contents list is used first; if that is empty, a JSON array is fetched
 * from the offline-contents endpoint. The constructor registers a receiver for the DOWNLOAD_FINISH
 * broadcast. When that broadcast arrives, the receiver runs the callback and unregisters itself.
 * If no URLs are found, launchFromSources sends the broadcast itself, so the callback still runs.
 * start moves the work off the main thread, because loadUrlList does network I/O.
 */
package com.torrira.ucdroid.ucapp.ui.zipdownload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.torrira.ucdroid.network.ApiUrls;
import com.torrira.ucdroid.model.SiteInfo;
import com.torrira.ucdroid.api.HttpClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Wrapper class that launches ZipDownloadActivity.<br/>
 */

public class DownloadLauncher {

    public interface DownloadFinishListener {
        void onDownloadFinished();
    }

    private SiteInfo dataSource;
    private Context context;
    private DownloadFinishListener callback;
    private boolean mainThread;

    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.torrira.ucdroid.ucapp.action.DOWNLOAD_FINISH")) {
                callback.onDownloadFinished();
                // Unregistering here makes each launcher report completion once; later broadcasts
                // no longer reach it.
                DownloadLauncher.this.context.unregisterReceiver(finishReceiver);
            }
        }
    };

    public DownloadLauncher(Context context, SiteInfo dataSource, DownloadFinishListener callback) {
        this.context = context;
        this.dataSource = dataSource;
        this.callback = callback;
        context.registerReceiver(finishReceiver, new IntentFilter("com.torrira.ucdroid.ucapp.action.DOWNLOAD_FINISH"));
    }

    public void start() {
        // Records whether start was called on the main looper's thread. In that case the work runs
        // on a new thread and launchDownloadActivity adds no NEW_TASK flag.
        mainThread = Thread.currentThread().equals(context.getMainLooper().getThread());

        if (mainThread) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    launchFromSources();
                }
            };
            thread.start();
        } else {
            launchFromSources();
        }
    }

    private void launchFromSources() {
        List<String> urlList = dataSource.getOfflineContents();
        // A null or empty offline list falls through to the network lookup.
        if (urlList != null && urlList.size() > 0) {
            launchDownloadActivity(urlList);
        } else {
            urlList = loadUrlList();
            if (urlList != null && urlList.size() > 0) {
                launchDownloadActivity(urlList);
            } else {
                // With no URLs from either source, the finish broadcast is still sent so the
                // registered receiver runs the callback and unregisters.
                context.sendBroadcast(new Intent("com.torrira.ucdroid.ucapp.action.DOWNLOAD_FINISH"));
            }
        }
    }

    private List<String> loadUrlList() {
        // The endpoint template is filled with the site label first and the language second.
        String url = String.format(ApiUrls.OFFLINE_CONTENTS_URL, dataSource.getSiteLabel(), dataSource.getLang());
        // An unreachable URL, a null body and malformed JSON all return null, which
        // launchFromSources treats the same as an empty list.
        if (!HttpClient.isReachable(url)) {
            return null;
        }
        String body = HttpClient.fetchText(url).getTextBody();
        if (body == null) {
            return null;
        }
        try {
            JSONArray jsonArray = new JSONArray(body);
            return SiteInfo.toStringList(jsonArray);
        } catch (JSONException e) {
            return null;
        }
    }

    private void launchDownloadActivity(List<String> urlList) {
        Intent intent = new Intent(context, ZipDownloadActivity.class);
        // ZipDownloadActivity reads this list back under ZIP_URL_LIST and processes the entries
        // one by one.
        intent.putStringArrayListExtra("ZIP_URL_LIST", (ArrayList) urlList);
        if (!mainThread) {
            // NEW_TASK is added only when start was called off the main thread.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
