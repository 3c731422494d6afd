/*
 * Loads one image through a caller-supplied Volley queue and hands it to a BitmapCallback together
 * with its URL, so one callback can serve several requests; success passes the decoded bitmap and
 * any failure passes null.
 */
package com.torrira.ucdroid.ucapp.controller;

import android.graphics.Bitmap;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

public class BitmapRequest {

    private final Response.Listener<Bitmap> bitmapListener = new Response.Listener<Bitmap>() {

        @Override
        public void onResponse(Bitmap bitmap) {
            callback.onBitmapLoaded(url, bitmap);
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            // The error itself is not forwarded, so a null bitmap is the only failure signal the
            // callback gets.
            callback.onBitmapLoaded(url, null);
        }
    };

    protected interface BitmapCallback {
        void onBitmapLoaded(String url, Bitmap bitmap);
    }

    private RequestQueue requestQueue;
    private String url;
    private BitmapCallback callback;

    protected BitmapRequest(RequestQueue requestQueue, String url, BitmapCallback callback) {
        this.requestQueue = requestQueue;
        this.url = url;
        this.callback = callback;
    }

    protected void execute() {
        // Zero max width and height ask Volley to decode the image at full size without scaling.
        ImageRequest request = new ImageRequest(url, bitmapListener, 0, 0, Bitmap.Config.ARGB_8888, errorListener);
        requestQueue.add(request);
    }

}
