/*
 * Shows the holiday table as a two-line list of date and name, ordered by date, through a
 * SimpleCursorAdapter whose cursor is swapped on each reload. One DBHelper, opened in onCreate and
 * closed in onDestroy, serves both reads and writes. Every change made here, whether removing all
 * rows or importing, goes through holidaysChanged, which refreshes the alarm and reloads the list.
 * Rows added or edited in HolidayActivity are picked up by the reload in onResume.
 */
package jp.quadevex.tamanegisoul.sa.action;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import jp.quadevex.tamanegisoul.sa.R;
import jp.quadevex.tamanegisoul.sa.util.AppAccountManager;
import jp.quadevex.tamanegisoul.sa.util.AppAlarmManager;
import jp.quadevex.tamanegisoul.sa.util.DBHelper;

/**
 * Lists the holiday table by date. Holidays are added and edited in HolidayActivity, imported
 * from the account's Japanese national holiday calendar, or removed all at once.
 */
public class HolidayListActivity extends ListActivity {
	private DBHelper mDbHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.holiday_list);

		mDbHelper = new DBHelper(this);
		// The adapter starts without a cursor; refreshList supplies the first one in onResume,
		// which always follows onCreate.
		setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
				new String[]{"date", "name"}, new int[]{android.R.id.text1, android.R.id.text2}));

		findViewById(R.id.add_holiday_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(HolidayListActivity.this, HolidayActivity.class));
			}
		});
		findViewById(R.id.get_national_holiday_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				importNationalHolidays();
			}
		});
		findViewById(R.id.remove_all_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(HolidayListActivity.this)
						.setMessage(R.string.confirm_delete)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// With no selection every row is deleted; nothing is removed
								// unless OK is pressed.
								mDbHelper.getWritableDatabase().delete("holiday", null, null);
								holidaysChanged();
							}
						})
						.setNegativeButton(android.R.string.cancel, null)
						.show();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// HolidayActivity writes through its own connection, so the list is reloaded on return.
		refreshList();
	}

	private void refreshList() {
		((CursorAdapter) getListAdapter()).changeCursor(
				mDbHelper.getReadableDatabase().query("holiday", null, null, null, null, null, "date"));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((CursorAdapter) getListAdapter()).changeCursor(null);
		mDbHelper.close();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The list id is the row's _id, which the adapter takes from the _id column of the cursor.
		Intent intent = new Intent(this, HolidayActivity.class);
		// HolidayActivity reads the _id as an int.
		intent.putExtra("_id", (int) id);
		startActivity(intent);
	}

	/**
	 * Copies the events of the account's Japanese national holiday calendar into the holiday
	 * table, skipping dates that are already there.
	 */
	private void importNationalHolidays() {
		Account account = AppAccountManager.getInstance(this).getAccount();
		// With no matching account the import does nothing, and neither the alarm nor the list is
		// refreshed.
		if (account == null) {
			return;
		}

		// Selects events listed under the chosen account whose calendar owner is the holiday
		// calendar; column 0 is the name and column 1 the start.
		Cursor cursor = getContentResolver().query(DBHelper.URI_CALENDAR_EVENTS,
				new String[]{"title", "dtstart"},
				"account_name=? and ownerAccount=?",
				new String[]{account.name, "ja.japanese#holiday@group.v.calendar.google.com"},
				null);
		// An all-day event starts at midnight UTC of its date.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		// Formatting in UTC keeps the event's own date; in a zone behind UTC, midnight UTC would
		// format as the previous day.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		while (cursor.moveToNext()) {
			String date = format.format(new Date(cursor.getLong(1)));
			// A date that is already present keeps its existing name, so a repeated import adds
			// only new dates and never duplicates one.
			Cursor holiday = db.query("holiday", null, "date=?", new String[]{date}, null, null, null);
			if (holiday.moveToFirst() == false) {
				ContentValues values = new ContentValues();
				values.put("date", date);
				values.put("name", cursor.getString(0));
				db.insert("holiday", null, values);
			}
			// Closed on both branches, so each lookup releases its cursor.
			holiday.close();
		}
		cursor.close();

		holidaysChanged();
	}

	private void holidaysChanged() {
		AppAlarmManager.getInstance(this).refreshAlarm();
		refreshList();
	}
}
