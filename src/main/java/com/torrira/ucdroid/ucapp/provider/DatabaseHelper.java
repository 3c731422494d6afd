/*
 * Creates the SQLite schema of five tables (content, spot, bookmark, history and site) and
 * migrates it when SQLiteOpenHelper finds an older stored version. onCreate builds each CREATE
 * TABLE statement in one reused StringBuilder and runs it. onUpgrade either applies additive ALTER
 * TABLE steps or drops every table and calls onCreate again. Every table keys rows by an
 * autoincrement _id and has one UNIQUE NOT NULL identifying column: ucode, or site for the site
 * table.
 */
package com.torrira.ucdroid.ucapp.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, so every column
	 * added to onCreate also needs a matching step there for old installs to reach the same
	 * schema.
	 */
	private static final int DATABASE_VERSION = 7;

	public DatabaseHelper(Context context) {
		super(context, "kokosil_model.db", null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuilder builder = new StringBuilder();
		builder.setLength(0);
		builder.append("CREATE TABLE content (");
		builder.append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
		builder.append("site TEXT, ");
		// UNIQUE NOT NULL makes SQLite reject a second row with the same ucode, or a row without
		// one, with a constraint violation instead of storing a duplicate.
		builder.append("ucode TEXT UNIQUE NOT NULL, ");
		builder.append("status TEXT, ");
		builder.append("title TEXT, ");
		builder.append("content_url TEXT, ");
		builder.append("thumbnail_url TEXT, ");
		builder.append("summary TEXT, ");
		builder.append("updated_at INTEGER, ");
		builder.append("kind TEXT, ");
		builder.append("created_at INTEGER, ");
		builder.append("spot_ucodes TEXT, ");
		builder.append("author_nickname TEXT, ");
		builder.append("review_rate INTEGER)");
		db.execSQL(builder.toString());

		// Cleared before each table so that the previous statement's text is not sent again in
		// front of the next one.
		builder.setLength(0);
		builder.append("CREATE TABLE spot (");
		builder.append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
		builder.append("site TEXT, ");
		builder.append("ucode TEXT UNIQUE NOT NULL, ");
		builder.append("status TEXT, ");
		builder.append("title TEXT, ");
		builder.append("content_url TEXT, ");
		builder.append("thumbnail_url TEXT, ");
		builder.append("summary TEXT, ");
		builder.append("updated_at INTEGER, ");
		builder.append("parent_ucode TEXT, ");
		builder.append("num_contents TEXT, ");
		builder.append("lat REAL, ");
		builder.append("lon REAL, ");
		builder.append("floor INTEGER, ");
		builder.append("area TEXT, ");
		builder.append("categories TEXT, ");
		builder.append("attributes TEXT)");
		db.execSQL(builder.toString());

		builder.setLength(0);
		builder.append("CREATE TABLE bookmark (");
		builder.append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
		builder.append("site TEXT, ");
		builder.append("ucode TEXT UNIQUE NOT NULL, ");
		builder.append("type TEXT, ");
		// Unlike the other columns here, bookmark_id must be present on every insert.
		builder.append("bookmark_id INTEGER NOT NULL, ");
		builder.append("registered_at INTEGER)");
		db.execSQL(builder.toString());

		builder.setLength(0);
		builder.append("CREATE TABLE history (");
		builder.append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
		builder.append("site TEXT, ");
		builder.append("ucode TEXT UNIQUE NOT NULL, ");
		builder.append("type TEXT, ");
		builder.append("bookmark_id INTEGER NOT NULL, ");
		builder.append("registered_at INTEGER, ");
		// history matches bookmark except for this flag; the lookup code treats the value 1 as
		// unread.
		builder.append("unread INTEGER)");
		db.execSQL(builder.toString());

		builder.setLength(0);
		builder.append("CREATE TABLE site (");
		builder.append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
		// The site table is keyed by its label, so each site has at most one row holding its
		// settings and user data.
		builder.append("site TEXT UNIQUE NOT NULL, ");
		builder.append("service TEXT, ");
		builder.append("content_classes TEXT, ");
		builder.append("menus TEXT, ");
		builder.append("device_id TEXT, ");
		builder.append("oauth_token TEXT, ");
		builder.append("user_nickname TEXT, ");
		builder.append("user_email TEXT, ");
		builder.append("user_ucode TEXT)");
		db.execSQL(builder.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// older versions fall through to apply each later migration step
		switch (oldVersion) {
		// Cases fall through because there is no break until case 6. A version 4 database runs all
		// four ALTER statements in order, while a version 6 database adds only the two spot
		// columns.
		case 4:
			db.execSQL("ALTER TABLE site ADD user_email TEXT");
		case 5:
			db.execSQL("ALTER TABLE content ADD review_rate INTEGER");
		case 6:
			db.execSQL("ALTER TABLE spot ADD categories TEXT");
			db.execSQL("ALTER TABLE spot ADD attributes TEXT");
			break;
		// Any other old version, such as 3, has no migration path, so all five tables are dropped
		// and recreated and their stored rows are lost.
		default:
			db.execSQL("DROP TABLE IF EXISTS content");
			db.execSQL("DROP TABLE IF EXISTS spot");
			db.execSQL("DROP TABLE IF EXISTS bookmark");
			db.execSQL("DROP TABLE IF EXISTS history");
			db.execSQL("DROP TABLE IF EXISTS site");
			onCreate(db);
			break;
		}
	}
}
