/*
 * Thin static wrappers that pass delete, insert, update, query and change notification to one
 * ContentResolver, always with no selection, projection or sort order, so the uri alone chooses
 * the rows. The resolver is fetched once, when the class is first loaded.
 */
package com.torrira.ucdroid.ucapp.provider;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import androidx.loader.content.CursorLoader;

import com.torrira.ucdroid.AppCommon;

public class ContentHelper {
	/**
	 * Shared by every method below; it is taken from the application instance when the class is
	 * initialised, not on each call.
	 */
	private static ContentResolver contentResolver = AppCommon.getInstance()
			.getContentResolver();

	// cursor loader over all rows of the given uri
	public static CursorLoader createLoader(Activity activity, Uri uri) {
		return new CursorLoader(activity, uri, null, null, null, null);
	}

	public static int delete(Uri uri) {
		return contentResolver.delete(uri, null, null);
	}

	public static Uri insert(Uri uri, ContentValues values) {
		return contentResolver.insert(uri, values);
	}

	public static void notifyChange(Uri uri) {
		contentResolver.notifyChange(uri, null);
	}

	public static Cursor query(Uri uri) {
		return contentResolver.query(uri, null, null, null, null);
	}

	public static int update(Uri uri, ContentValues values) {
		return contentResolver.update(uri, values, null, null);
	}

}
