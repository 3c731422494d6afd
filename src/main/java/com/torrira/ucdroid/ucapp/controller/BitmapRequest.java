package com.torrira.ucdroid.ucapp.controller;

import android.graphics.Bitmap;

import c.a.a.n;
import c.a.a.o;
import c.a.a.t;
import c.a.a.v.i;

public class BitmapRequest {

    private final o.b_2<Bitmap> bitmapListener = new o.b_2<Bitmap>() {

        @Override
        public void a(Bitmap bitmap) {
            callback.onBitmapLoaded(url, bitmap);
        }
    };

    private final o.a_2 errorListener = new o.a_2() {

        @Override
        public void a(t error) {
            callback.onBitmapLoaded(url, null);
        }
    };

    protected interface BitmapCallback {
        void onBitmapLoaded(String url, Bitmap bitmap);
    }

    private n requestQueue;
    private String url;
    private BitmapCallback callback;

    protected BitmapRequest(n requestQueue, String url, BitmapCallback callback) {
        this.requestQueue = requestQueue;
        this.url = url;
        this.callback = callback;
    }

    protected void execute() {
        i request = new i(url, bitmapListener, 0, 0, Bitmap.Config.ARGB_8888, errorListener);
        requestQueue.a(request);
    }

}
