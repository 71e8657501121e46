/*
 * Keeps a table of recently played songs in an SQLite file, one row per music_id. The constructor
 * opens one writable connection, and query, update and insert all share it until closeDB closes
 * it.
 */
package com.ws.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// 最近播放歌曲的数据库
public class DBHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "music.db";
	private static final String TABLE_LATEST = "latest_music";

	private SQLiteDatabase db;

	public DBHelper(Context context) {
		super(context, DB_NAME, null, 1);
		db = getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// music_id has no unique constraint, so a song keeps a single row only if callers query
		// first and then choose between update and insert.
		db.execSQL("create table " + TABLE_LATEST + " (_id integer primary key autoincrement,"
				+ " music_id integer, latest text, album_id integer, title text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	// 查询一首歌曲的记录
	public Cursor query(int music_id) {
		return db.query(TABLE_LATEST, null, "music_id=?", new String[] { "" + music_id }, null, null, null);
	}

	public void update(ContentValues values, int music_id) {
		db.update(TABLE_LATEST, values, "music_id=?", new String[] { "" + music_id });
	}

	public void insert(ContentValues values) {
		db.insert(TABLE_LATEST, null, values);
	}

	public void closeDB() {
		db.close();
	}
}
