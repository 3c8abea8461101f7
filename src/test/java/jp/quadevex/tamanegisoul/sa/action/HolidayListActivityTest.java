/*
 * Tests the holiday list and its editor, and how holidays change the alarm. The list controller is
 * built per test and set up only after the preferences are stored. list pauses and resumes the
 * controller so its cursor is reread, and editor builds HolidayActivity from the intent the list
 * started last. National holidays come from calendar events and are imported by a button.
 */
package jp.quadevex.tamanegisoul.sa.action;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.widget.DatePicker;
import android.widget.EditText;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import jp.quadevex.tamanegisoul.sa.AppTestCase;
import jp.quadevex.tamanegisoul.sa.R;
import jp.quadevex.tamanegisoul.sa.util.PreferenceUtils;

public class HolidayListActivityTest extends AppTestCase {
	/**
	 * Built but not yet created, so each test calls setup once its data is ready.
	 */
	private ActivityController<HolidayListActivity> mController = Robolectric.buildActivity(HolidayListActivity.class);

	private HolidayListActivity list() {
		mController.pause().resume();
		return mController.get();
	}

	private String row(int position) {
		Cursor cursor = (Cursor) list().getListAdapter().getItem(position);
		// Reads the date and name columns by name from the adapter's cursor and joins them with a
		// space.
		return cursor.getString(cursor.getColumnIndex("date")) + " " + cursor.getString(cursor.getColumnIndex("name"));
	}

	/** Opens the editor that the list started. */
	private HolidayActivity editor() {
		return Robolectric.buildActivity(HolidayActivity.class, shadowOf(mController.get()).getNextStartedActivity()).setup().get();
	}

	@Test
	public void addsEditsAndDeletesHolidays() {
		PreferenceUtils.setString(context, "weekday_time", "00:00");
		PreferenceUtils.setString(context, "holiday_time", "13:00");
		mController.setup();
		// b is added first, on the second day, and a second, on the first day, so a appearing in
		// row 0 shows the list is ordered by date, not by insertion.
		for (String name : new String[]{"b", "a"}) {
			list().findViewById(R.id.add_holiday_button).performClick();
			HolidayActivity editor = editor();
			Calendar date = day(name.equals("a") ? 1 : 2, 0, 0);
			((DatePicker) editor.findViewById(R.id.datePicker)).updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE));
			((EditText) editor.findViewById(R.id.name)).setText(name);
			editor.findViewById(R.id.setButton).performClick();
		}
		assertEquals(2, list().getListAdapter().getCount());
		// %tF formats the calendar as year-month-day, the form stored in the date column.
		assertEquals(String.format("%tF a", day(1, 0, 0)), row(0));
		// The first day is now a holiday, so its alarm uses the 13:00 holiday time instead of the
		// weekday midnight.
		assertEquals(day(1, 13, 0).getTimeInMillis(), alarmTime());

		// Clicking position 1 opens the editor for b with its saved name, and set updates that row
		// in place.
		list().getListView().performItemClick(null, 1, list().getListAdapter().getItemId(1));
		HolidayActivity editor = editor();
		assertEquals("b", ((EditText) editor.findViewById(R.id.name)).getText().toString());
		((EditText) editor.findViewById(R.id.name)).setText("c");
		editor.findViewById(R.id.setButton).performClick();
		assertEquals(String.format("%tF c", day(2, 0, 0)), row(1));

		list().getListView().performItemClick(null, 0, list().getListAdapter().getItemId(0));
		// Deleting a, once confirmed, makes the first day a weekday again, so the alarm returns to
		// midnight.
		editor().findViewById(R.id.removeButton).performClick();
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, list().getListAdapter().getCount());
		assertEquals(day(1, 0, 0).getTimeInMillis(), alarmTime());
	}

	@Test
	public void importsNationalHolidaysOnceAndRemovesAll() {
		// Only events in calendar 2 are imported, and the calendar 1 event stays out of the list.
		// Pressing the button twice still leaves two rows, so an import does not duplicate
		// existing holidays.
		addEvent(2, "元日", allDay(new GregorianCalendar(2027, Calendar.JANUARY, 1)));
		addEvent(2, "成人の日", allDay(new GregorianCalendar(2027, Calendar.JANUARY, 11)));
		addEvent(1, "Gym -alarm", allDay(new GregorianCalendar(2027, Calendar.JANUARY, 2)));
		mController.setup();
		list().findViewById(R.id.get_national_holiday_button).performClick();
		list().findViewById(R.id.get_national_holiday_button).performClick();
		assertEquals(2, list().getListAdapter().getCount());
		assertEquals("2027-01-01 元日", row(0));
		assertEquals("2027-01-11 成人の日", row(1));

		// Remove all empties the list only after the confirmation dialog.
		list().findViewById(R.id.remove_all_button).performClick();
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, list().getListAdapter().getCount());
	}
}
