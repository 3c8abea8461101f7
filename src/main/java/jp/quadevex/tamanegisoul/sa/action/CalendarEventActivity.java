/*
 * Shows a date picker, a 24-hour time picker, a name field and a three-way kind choice for one
 * event in the Calendar provider. With an _id extra it loads that event's title and start into the
 * controls and enables Remove; without one it starts from the current time with +alarm. Saving
 * rebuilds the title, start, end and all-day flag from the controls, then either inserts into the
 * account's own calendar or updates the loaded row, and finally refreshes the alarm. Removing
 * deletes the row after confirmation and refreshes as well. mEventId is the single switch between
 * the create and edit paths.
 */
package jp.quadevex.tamanegisoul.sa.action;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.TimeZone;

import jp.quadevex.tamanegisoul.sa.R;
import jp.quadevex.tamanegisoul.sa.util.AppAccountManager;
import jp.quadevex.tamanegisoul.sa.util.AppAlarmManager;
import jp.quadevex.tamanegisoul.sa.util.DBHelper;
import jp.quadevex.tamanegisoul.sa.util.FormatUtils;

/**
 * Edits one alarm-tagged event of the chosen account's calendar, or creates one when no _id is
 * passed. The title is the name, a space and the kind: +alarm, -alarm or #alarm.
 */
public class CalendarEventActivity extends Activity {
	private DatePicker mDatePicker;
	private TimePicker mTimePicker;
	private EditText mNameText;
	private RadioGroup mKindGroup;
	/**
	 * Null means a new event; getEventUri may only be called when this is set, since a null would
	 * fail to unbox.
	 */
	private Long mEventId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar_event);

		mDatePicker = (DatePicker) findViewById(R.id.datePicker);
		mTimePicker = (TimePicker) findViewById(R.id.timePicker);
		mNameText = (EditText) findViewById(R.id.name);
		mKindGroup = (RadioGroup) findViewById(R.id.alarm_add_or_remove);
		// The default 0 is never used because hasExtra is checked first; null keeps an absent
		// extra apart from an _id of 0.
		mEventId = getIntent().hasExtra("_id") ? getIntent().getLongExtra("_id", 0) : null;

		Calendar calendar = Calendar.getInstance();
		String suffix = "+alarm";
		if (mEventId != null) {
			// The URI already names the row, so no selection is needed; column 0 is title and
			// column 1 is dtstart.
			Cursor cursor = getContentResolver().query(getEventUri(), new String[]{"title", "dtstart"}, null, null, null);
			cursor.moveToFirst();
			String title = cursor.getString(0);
			calendar.setTimeInMillis(cursor.getLong(1));
			cursor.close();
			// Every tag is six characters long.
			suffix = title.substring(title.length() - 6);
			// Example: "Morning run +alarm" keeps +alarm as the suffix and puts "Morning run" in
			// the name field, with trim removing the space that saveEvent inserts.
			mNameText.setText(title.substring(0, title.length() - 6).trim());
		}

		// DatePicker months are zero-based like Calendar.MONTH, so the value passes straight
		// through; the listener updates the weekday label on every date change.
		mDatePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE),
				new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				validateDayOfWeek();
			}
		});
		// Fills the weekday label for the initial date as well as for later changes.
		validateDayOfWeek();
		mTimePicker.setIs24HourView(true);
		mTimePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		mTimePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

		// Set before the check() call below, so that the programmatic check reaches it as well as
		// the user's later choices.
		mKindGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				((TextView) findViewById(R.id.event_name_suffix)).setText(getSuffix());
			}
		});
		// Any tail other than -alarm or #alarm selects +alarm.
		mKindGroup.check(suffix.equals("-alarm") ? R.id.alarm_remove : suffix.equals("#alarm") ? R.id.alarm_replace : R.id.alarm_add);

		findViewById(R.id.setButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// saveEvent runs to completion, including the alarm refresh, before finish closes
				// the screen.
				saveEvent();
				finish();
			}
		});
		// A new event has no row to delete, and getEventUri needs mEventId.
		findViewById(R.id.removeButton).setEnabled(mEventId != null);
		findViewById(R.id.removeButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new AlertDialog.Builder(CalendarEventActivity.this)
						.setMessage(R.string.confirm_delete)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								getContentResolver().delete(getEventUri(), null, null);
								AppAlarmManager.getInstance(CalendarEventActivity.this).refreshAlarm();
								finish();
							}
						})
						.setNegativeButton(android.R.string.cancel, null)
						.show();
			}
		});
	}

	private Uri getEventUri() {
		return ContentUris.withAppendedId(DBHelper.URI_CALENDAR_EVENTS, mEventId);
	}

	/**
	 * Inverse of the mapping in onCreate; any selection other than remove or replace counts as
	 * +alarm.
	 */
	private String getSuffix() {
		int checked = mKindGroup.getCheckedRadioButtonId();
		return checked == R.id.alarm_remove ? "-alarm" : checked == R.id.alarm_replace ? "#alarm" : "+alarm";
	}

	/**
	 * Calendar.getInstance starts from the current time, so only year, month and day are replaced;
	 * the leftover time of day does not change the weekday.
	 */
	private void validateDayOfWeek() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
		((TextView) findViewById(R.id.day_of_week)).setText(FormatUtils.formatDayOfWeek(calendar.getTime()));
	}

	private void saveEvent() {
		String suffix = getSuffix();
		ContentValues values = new ContentValues();
		// The name keeps any spaces the user typed; onCreate trims them when it reads the title
		// back.
		values.put("title", mNameText.getText().toString() + " " + suffix);

		Calendar calendar;
		if (suffix.equals("-alarm")) {
			// -alarm drops the whole day, so it is an all-day event, which starts at midnight UTC.
			calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			// clear() drops the current time fields, so the start is exactly midnight UTC of the
			// picked date.
			calendar.clear();
			calendar.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
			values.put("allDay", 1);
			// dtend is the next midnight: a picked date starting at S ms gives dtend S +
			// 86,400,000, exactly one day later.
			values.put("dtend", calendar.getTimeInMillis() + 24 * 60 * 60 * 1000L);
		} else {
			// Timed events use the device time zone, with seconds and milliseconds zeroed by
			// clear(); start and end are equal, so the event has no length.
			calendar = Calendar.getInstance();
			calendar.clear();
			calendar.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth(),
					mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());
			values.put("allDay", 0);
			values.put("dtend", calendar.getTimeInMillis());
		}
		values.put("dtstart", calendar.getTimeInMillis());
		// The recorded zone is the one the start was computed in: UTC for -alarm, the device zone
		// otherwise.
		values.put("eventTimezone", calendar.getTimeZone().getID());

		if (mEventId == null) {
			// Only inserts set calendar_id; an update leaves the event in whichever calendar it
			// already belongs to.
			values.put("calendar_id", getCalendarId());
			getContentResolver().insert(DBHelper.URI_CALENDAR_EVENTS, values);
		} else {
			getContentResolver().update(getEventUri(), values, null, null);
		}

		AppAlarmManager.getInstance(this).refreshAlarm();
	}

	/**
	 * @return the _id of the account's own calendar, whose owner is the account itself
	 */
	private long getCalendarId() {
		String name = AppAccountManager.getInstance(this).getAccount().name;
		// Both columns are matched against the same name, selecting the calendar the account owns
		// rather than other calendars listed under it, such as the holiday calendar.
		Cursor cursor = getContentResolver().query(Uri.withAppendedPath(DBHelper.URI_CALENDAR, "calendars"),
				new String[]{"_id"}, "account_name=? and ownerAccount=?", new String[]{name, name}, null);
		cursor.moveToFirst();
		long id = cursor.getLong(0);
		cursor.close();
		return id;
	}
}
