/*
 * Lazily creates one Volley RequestQueue on the application context, plus an ImageLoader that
 * shares that queue. The ImageLoader's in-memory bitmap cache is bounded by bitmap byte size
 * rather than entry count. Callers get both objects through getInstance.
 */
package com.torrira.ucdroid.feedback;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import com.torrira.ucdroid.AppCommon;

/**
 * A singleton to persist our ImageLoader & RequestQueue for the lifetime of
 * the app.
 */
public class ImageCache {

	private static ImageCache instance;

	private ImageLoader imageLoader;
	private RequestQueue requestQueue;

	private ImageCache() {
		this.requestQueue = Volley.newRequestQueue(AppCommon
				.getInstance().getApplicationContext());
		// The cap is 8 * 1024 * 1024 = 8,388,608 bytes, because sizeOf measures entries in bytes.
		this.imageLoader = new ImageLoader(requestQueue, new LruBitmapCache(8 * 1024 * 1024));
	}

	public static ImageCache getInstance() {
		// The instance and its queue are built on the first call.
		if (instance == null) {
			instance = new ImageCache();
		}

		return instance;
	}

	public ImageLoader getImageLoader() {
		return this.imageLoader;
	}

	public RequestQueue getRequestQueue() {
		return this.requestQueue;
	}

	private static class LruBitmapCache implements ImageLoader.ImageCache {

		private LruCache<String, Bitmap> cache;

		public LruBitmapCache(int maxSize) {
			this.cache = new LruCache<String, Bitmap>(maxSize) {
				@Override
				protected void entryRemoved(boolean evicted, String key,
						Bitmap oldValue, Bitmap newValue) {
					// Adds nothing to the default removal handling.
					super.entryRemoved(evicted, key, oldValue, newValue);
				}

				// size of an entry in bytes
				@Override
				protected int sizeOf(String key, Bitmap value) {
					// Example: a 100×50 ARGB_8888 bitmap has 400 row bytes, so it counts as 400 ×
					// 50 = 20,000 bytes toward the cap.
					return value.getRowBytes() * value.getHeight();
				}
			};
		}

		// looks up a cached bitmap
		@Override
		public Bitmap getBitmap(String url) {
			// LruCache returns null on a miss, which makes ImageLoader fetch the image through the
			// queue.
			return this.cache.get(url);
		}

		// stores a bitmap in the cache
		@Override
		public void putBitmap(String url, Bitmap bitmap) {
			this.cache.put(url, bitmap);
		}
	}

}
