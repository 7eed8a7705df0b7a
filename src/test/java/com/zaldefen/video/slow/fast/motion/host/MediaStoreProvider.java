/*
 * Answers media Uris from one SQLite database made in onCreate, which must run before any other
 * call. Each call turns the Uri into a table name with table() and, when the last segment is a
 * number, limits the caller's selection to that _id with where(); query, update and delete share
 * both steps, while insert needs only the table. Delete reads the matching _data paths through
 * query() first, so files go before their rows.
 */
package com.zaldefen.video.slow.fast.motion.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

/**
 * Stand-in for Android's media provider (authority "media"): one in-memory SQLite table per kind,
 * from content://media/VOLUME/KIND[/media][/ID] (KIND video, audio, images or file; the internal
 * volume has tables of its own). Installed by {@link MediaHost#install()}.
 */
public class MediaStoreProvider extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// create(null) makes an in-memory database, so rows last only as long as this provider.
		db = SQLiteDatabase.create(null);
		// Two volume prefixes times four kinds give eight tables, all with the same columns.
		for (String volume : new String[] { "", "internal_" })
			for (String kind : new String[] { "video", "audio", "images", "file" })
				db.execSQL("CREATE TABLE " + volume + kind + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
						+ " _display_name TEXT, title TEXT, _size INTEGER, mime_type TEXT, date_added INTEGER,"
						+ " date_modified INTEGER, datetaken INTEGER, duration INTEGER, width INTEGER, height INTEGER,"
						+ " bucket_id INTEGER, bucket_display_name TEXT, artist TEXT, album TEXT,"
						+ " is_ringtone INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0,"
						+ " is_alarm INTEGER DEFAULT 0, is_music INTEGER DEFAULT 0)");
		return true;
	}

	private static String table(Uri uri) {
		List<String> s = uri.getPathSegments();
		// Example: /external/video/media/5 gives video and /internal/audio/media gives
		// internal_audio; a path of fewer than two segments throws.
		return ("internal".equals(s.get(0)) ? "internal_" : "") + s.get(1);
	}

	private static String where(Uri uri, String selection) {
		if (!TextUtils.isDigitsOnly(uri.getLastPathSegment()))
			return selection;
		String id = "_id = " + ContentUris.parseId(uri);
		// Example: .../media/5 with title = ? becomes _id = 5 AND (title = ?); the brackets keep
		// an OR in the selection inside the id limit.
		return selection == null ? id : id + " AND (" + selection + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		return db.query(table(uri), projection, where(uri, selection), args, null, null, sort);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insert(table(uri), null, values);
		// SQLiteDatabase.insert returns -1 on failure, which gives null here.
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	/** As Android's provider, deleting rows deletes their files too, unless the Uri says deletedata=false. */
	@Override
	public int delete(Uri uri, String selection, String[] args) {
		// Only the exact value false keeps files; a missing parameter deletes them.
		if (!"false".equals(uri.getQueryParameter("deletedata")))
			try (Cursor c = query(uri, new String[] { "_data" }, selection, args, null)) {
				while (c.moveToNext())
					if (c.getString(0) != null)
						new java.io.File(c.getString(0)).delete();
			}
		return db.delete(table(uri), where(uri, selection), args);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return db.update(table(uri), values, where(uri, selection), args);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
