/*
 * Keeps calendars and events in an in-memory SQLite database made in onCreate, so no row outlasts
 * the provider, and checks no calendar permissions, whereas the platform provider stores its data
 * on disk and enforces its read and write permissions.
 */
package calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for Android's Calendar provider (authority com.android.calendar), which Robolectric
 * lacks. It keeps the calendars and events tables in an in-memory SQLite database, shows events
 * through a view that joins each with its calendar's account_name and ownerAccount as the real
 * provider does, and notifies observers of each write. content://com.android.calendar/events/5
 * addresses one row.
 */
public class CalendarProvider extends ContentProvider {
	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("create table calendars (_id integer primary key, account_name text, account_type text, ownerAccount text)");
		mDb.execSQL("create table events (_id integer primary key, calendar_id integer, title text,"
				+ " dtstart integer, dtend integer, allDay integer, eventTimezone text)");
		mDb.execSQL("create view view_events as select events.*, account_name, ownerAccount"
				+ " from events join calendars on calendar_id = calendars._id");
		return true;
	}

	private static String table(Uri uri) {
		return uri.getPathSegments().get(0);
	}

	/** The selection of a one-row URI, or the one given. */
	private static String where(Uri uri, String selection) {
		return uri.getPathSegments().size() > 1 ? "_id=?" : selection;
	}

	private static String[] whereArgs(Uri uri, String[] selectionArgs) {
		return uri.getPathSegments().size() > 1 ? new String[]{uri.getLastPathSegment()} : selectionArgs;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = table(uri).equals("events") ? "view_events" : table(uri);
		return mDb.query(table, projection, where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mDb.insert(table(uri), null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = mDb.update(table(uri), values, where(uri, selection), whereArgs(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mDb.delete(table(uri), where(uri, selection), whereArgs(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
