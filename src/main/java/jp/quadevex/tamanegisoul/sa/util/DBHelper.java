/*
 * Creates the holiday table the first time the database file is opened, at schema version 1, and
 * holds the Calendar provider's root and events URIs for the activities and tests.
 */
package jp.quadevex.tamanegisoul.sa.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Opens the app's own database, whose holiday table holds one row per holiday date
 * ("yyyy-MM-dd"), and names the Calendar provider's URIs.
 */
public class DBHelper extends SQLiteOpenHelper {

	public static final Uri URI_CALENDAR = Uri.parse("content://com.android.calendar");

	public static final Uri URI_CALENDAR_EVENTS = Uri.withAppendedPath(URI_CALENDAR, "events");

	public DBHelper(Context context) {
		// Version 1; raising it makes SQLiteOpenHelper call onUpgrade on databases that already
		// exist.
		super(context, "schedulealarm.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// date carries no unique constraint; HolidayListActivity checks for an existing date
		// before it inserts.
		db.execSQL("create table holiday (_id integer primary key autoincrement, date text not null, name text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		;
	}
}
