/*
 * Builds Volley GET requests for one SyncJob's bookmarks, content page or headline page and adds
 * them to the request queue obtained from ImageCache. A successful JSON response is passed,
 * together with the same job, to the SyncThread's queue; a failed request is dropped and nothing
 * is written for it. Content and headline pages ask for 40 items starting at job.pageOffset, the
 * same size SyncThread checks before fetching the next page.
 */
package com.torrira.ucdroid.ucapp.provider;

import android.net.Uri;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import com.torrira.ucdroid.feedback.ImageCache;
import com.torrira.ucdroid.network.ApiUrls;
import com.torrira.ucdroid.network.JsonApiRequest;

import org.json.JSONObject;

public class SyncRequest {
    /**
     * Callback when a request has been fulfilled.
     */
    private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            // enqueueResult stores the response on the job so that the SyncThread processes it off
            // Volley's delivery path.
            syncThread.enqueueResult(job, response); 
        }
    };

    /**
     * Callback when a request has resulted in error.
     */
    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Errors are ignored.
        }
    };

    private SyncThread syncThread = null;
    private SyncThread.SyncJob job = null;

    protected SyncRequest(SyncThread syncThread, SyncThread.SyncJob job) {
        this.syncThread = syncThread;
        this.job = job;
    }

    protected void fetchBookmarks() {
        // Bookmarks go through JsonApiRequest, which also receives the job's site group, while the
        // page fetches use a plain JsonObjectRequest.
        Uri uri = ApiUrls.Bookmarks.getBookmarksUri(job.group.getUcodeLowerCase());

        JsonApiRequest request = new JsonApiRequest(job.group,
                                                     Method.GET,
                                                     uri.toString(),
                                                     null,
                                                     responseListener,
                                                     errorListener);

        ImageCache.getInstance().getRequestQueue().add(request);
    }

    protected void fetchContentPage() {
        // since and before bound the time window; the -1 and -2 sentinels were already resolved
        // when the SyncJob was built.
        Uri uri = ApiUrls.Contents.getContentsUri(job.group, job.kind, job.since, job.before, job.pageOffset, 40);
        JsonObjectRequest request = new JsonObjectRequest(Method.GET,
    	                uri.toString(),
    	    	        null,
                              responseListener,
                              errorListener);

        ImageCache.getInstance().getRequestQueue().add(request);
    }

    protected void fetchHeadlinePage() {
        Uri uri = ApiUrls.Headlines.getHeadlinesUri(job.group, job.since, job.before, job.pageOffset, 40);
        JsonObjectRequest request = new JsonObjectRequest(Method.GET,
    	                uri.toString(),
    	    	        null,
                              responseListener,
                              errorListener);

        ImageCache.getInstance().getRequestQueue().add(request);
    }
}
