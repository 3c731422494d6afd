package com.torrira.ucdroid.feedback;

import android.graphics.Bitmap;

import b.c.e_2;

import c.a.a.v.h;
import c.a.a.v.n;

import com.torrira.ucdroid.AppCommon;

/**
 * A singleton to persist our ImageLoader & RequestQueue for the lifetime of
 * the app.
 */
public class ImageCache {

	private static ImageCache instance;

	private h imageLoader;
	private c.a.a.n requestQueue;

	/**
	 * Built from the application context, so the queue and loader are not tied to any activity.
	 */
	private ImageCache() {
		this.requestQueue = n.b(AppCommon
				.getInstance().getApplicationContext());
		// 8 * 1024 * 1024 = 8,388,608.
		this.imageLoader = new h(requestQueue, new LruBitmapCache(8 * 1024 * 1024));
	}

	/**
	 * The first call creates the instance and later calls return the same one.
	 */
	public static ImageCache getInstance() {
		if (instance == null) {
			instance = new ImageCache();
		}

		return instance;
	}

	public h getImageLoader() {
		return this.imageLoader;
	}

	public c.a.a.n getRequestQueue() {
		return this.requestQueue;
	}

	private static class LruBitmapCache implements h.f_2 {

		private e_2<String, Bitmap> cache;

		public LruBitmapCache(int maxSize) {
			this.cache = new e_2<String, Bitmap>(maxSize) {
				@Override
				protected void b(boolean evicted, String key,
						Bitmap oldValue, Bitmap newValue) {
					super.b(evicted, key, oldValue, newValue);
				}

				// size of an entry in bytes
				@Override
				protected int f(String key, Bitmap value) {
					// A 100 x 100 ARGB_8888 bitmap has 400 row bytes, so it counts as 40,000.
					return value.getRowBytes() * value.getHeight();
				}
			};
		}

		// looks up a cached bitmap
		@Override
		public Bitmap a(String url) {
			return this.cache.c(url);
		}

		// stores a bitmap in the cache
		@Override
		public void b(String url, Bitmap bitmap) {
			this.cache.d(url, bitmap);
		}
	}

}
