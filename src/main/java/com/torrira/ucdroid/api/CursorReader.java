package com.torrira.ucdroid.api;

import android.database.Cursor;

/**
 * データベースカーソルからデータを読み込むクラスです。
 */
public class CursorReader {

	/**
	 * double値を読み込みます。
	 *
	 * @param c データソース。
	 * @param columnName カラム名。
	 * @return double値
	 */
	public static final double getDouble(Cursor c, String columnName){
		// getColumnIndexOrThrow throws IllegalArgumentException when the column is absent. The
		// cursor must already be positioned on a row.
		return c.getDouble(c.getColumnIndexOrThrow(columnName));
	}

	/**
	 * int値を読み込みます。
	 *
	 * @param c データソース。
	 * @param columnName カラム名。
	 * @return int値
	 */
	public static final int getInt(Cursor c, String columnName){
		return c.getInt(c.getColumnIndexOrThrow(columnName));
	}

	/**
	 * long値を読み込みます。
	 *
	 * @param c データソース。
	 * @param columnName カラム名。
	 * @return long値
	 */
	public static final long getLong(Cursor c, String columnName){
		return c.getLong(c.getColumnIndexOrThrow(columnName));
	}

	/**
	 * 文字列を読み込みます。
	 *
	 * @param c データソース。
	 * @param columnName カラム名。
	 * @return 文字列
	 */
	public static final String getString(Cursor c, String columnName){
		return c.getString(c.getColumnIndexOrThrow(columnName));
	}

	/**
	 * 囲み文字付きの文字列を読み込みます。
	 *
	 * @param c データソース。
	 * @param columnName カラム名。
	 * @return 囲み文字をトリミングした文字列
	 */
	public static final String getQuotedString(Cursor c, String columnName){
		// Values are expected to have one enclosing character on each side, e.g. 'abc' gives abc.
		String val = c.getString(c.getColumnIndexOrThrow(columnName));
		// Null and the empty quoted value '' both give an empty string, never null.
		if(val==null|| val.equals("''")) return ""; //$NON-NLS-1$
		// Any other non-null value must be at least two characters long, or substring throws.
		// The stored value is SQL-escaped, so inner quotes come back doubled: undo that too.
		return val.substring(1, val.length()-1).replace("''", "'"); //$NON-NLS-1$ //$NON-NLS-2$
	}

}
