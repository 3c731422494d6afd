/*
 * Read helpers that each query one table with a SQLiteQueryBuilder, using a WHERE clause built
 * from a quoted string literal. The ucode lookups read only the first matching row, which is the
 * only possible one because ucode is unique, and close their cursor in a finally block.
 * queryBookmarksBySite instead returns an open cursor that the caller must close. A missing row
 * gives null for the String and ContentValues lookups and 0 for the timestamp lookups.
 */
package com.torrira.ucdroid.ucapp.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.torrira.ucdroid.api.CursorReader;

public class ProviderQueries {

	protected static Cursor queryBookmarksBySite(SQLiteDatabase db, String site) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("bookmark");
		// String.valueOf turns a null site into the text "null", so such a call matches rows whose
		// site holds that text rather than failing.
		builder.appendWhere("site=" + DatabaseUtils.sqlEscapeString(String.valueOf(site)));
		return builder.query(db, null, null, null, null, null, null);
	}

	/**
	 * Returns the site of the bookmark with this ucode, or null when no bookmark has it.
	 */
	protected static String findBookmarkSite(SQLiteDatabase db, String ucode) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("bookmark");
		builder.appendWhere("ucode=" + DatabaseUtils.sqlEscapeString(String.valueOf(ucode)));
		Cursor c = builder.query(db, null, null, null, null, null, null);
		try {
			if (c.moveToFirst()) {
				return CursorReader.getString(c, "site");
			}
			return null;
		} finally {
			c.close();
		}
	}

	protected static String findHistorySite(SQLiteDatabase db, String ucode) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("history");
		builder.appendWhere("ucode=" + DatabaseUtils.sqlEscapeString(String.valueOf(ucode)));
		Cursor c = builder.query(db, null, null, null, null, null, null);
		try {
			if (c.moveToFirst()) {
				return CursorReader.getString(c, "site");
			}
			return null;
		} finally {
			c.close();
		}
	}

	/**
	 * Returns the full history row only when its unread flag equals 1. A row that exists but is
	 * already read gives null, the same as a missing row.
	 */
	protected static ContentValues findUnreadHistory(SQLiteDatabase db,
			String ucode) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("history");
		builder.appendWhere("ucode=" + DatabaseUtils.sqlEscapeString(String.valueOf(ucode)));
		Cursor c = builder.query(db, null, null, null, null, null, null);
		try {
			if (c.moveToFirst()) {
				if (CursorReader.getInt(c, "unread") == 1) {
					return ProviderContract.HistoryTable.fromCursor(c);
				}
			}
			return null;
		} finally {
			c.close();
		}
	}

	protected static long getContentUpdatedAt(SQLiteDatabase db, String ucode) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("content");
		builder.appendWhere("ucode=" + DatabaseUtils.sqlEscapeString(String.valueOf(ucode)));
		Cursor c = builder.query(db, null, null, null, null, null, null);
		try {
			if (c.moveToFirst()) {
				return CursorReader.getLong(c, "updated_at");
			} else {
				// 0 means no stored row, so a row whose updated_at is itself 0 gives the same
				// result.
				return 0;
			}
		} finally {
			c.close();
		}
	}

	/**
	 * With ascend true it returns the oldest updated_at, and with false the newest, because LIMIT
	 * 1 keeps only the first sorted row. Example: stored values 100, 250 and 180 give 100
	 * ascending and 250 descending; no matching rows give 0.
	 */
	protected static long getLatestContentUpdate(SQLiteDatabase db,
			String site, String kind, boolean ascend) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("content");
		builder.appendWhere("site=" + DatabaseUtils.sqlEscapeString(String.valueOf(site)));
		if (kind != null) {
			// appendWhere joins raw text, so the literal " AND " is needed between the site and
			// kind conditions. Without a kind, only the site filters the rows.
			builder.appendWhere(" AND ");
			builder.appendWhere("kind=" + DatabaseUtils.sqlEscapeString(kind));
		}
		Cursor c = builder.query(db, null, null, null, null, null,
				"updated_at" + (ascend ? " ASC" : " DESC"), "1");
		try {
			if (c.moveToFirst()) {
				return CursorReader.getLong(c, "updated_at");
			} else {
				return 0;
			}
		} finally {
			c.close();
		}
	}

	/**
	 * Same lookup as getContentUpdatedAt, but against the spot table.
	 */
	protected static long getSpotUpdatedAt(SQLiteDatabase db, String ucode) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("spot");
		builder.appendWhere("ucode=" + DatabaseUtils.sqlEscapeString(String.valueOf(ucode)));
		Cursor c = builder.query(db, null, null, null, null, null, null);
		try {
			if (c.moveToFirst()) {
				return CursorReader.getLong(c, "updated_at");
			} else {
				return 0;
			}
		} finally {
			c.close();
		}
	}
}
