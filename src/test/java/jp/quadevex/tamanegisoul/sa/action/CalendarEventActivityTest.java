/*
 * Tests the event editor that the dashboard opens, and how its three alarm choices become calendar
 * event titles that move the alarm. Events are saved through CalendarEventActivity. They are read
 * back through the dashboard's list, which must be paused and resumed to reload, and through the
 * scheduled alarm time.
 */
package jp.quadevex.tamanegisoul.sa.action;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TimePicker;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import jp.quadevex.tamanegisoul.sa.AppTestCase;
import jp.quadevex.tamanegisoul.sa.R;
import jp.quadevex.tamanegisoul.sa.util.PreferenceUtils;

public class CalendarEventActivityTest extends AppTestCase {

	private static CalendarEventActivity open(Intent intent) {
		return Robolectric.buildActivity(CalendarEventActivity.class, intent).setup().get();
	}

	/**
	 * Fills every field before pressing set, so each save fully describes one event: the date and
	 * time from the calendar, the alarm choice as a radio button id, and the bare name without any
	 * alarm mark.
	 */
	private static void save(Intent intent, int kind, String name, Calendar date) {
		CalendarEventActivity activity = open(intent);
		((DatePicker) activity.findViewById(R.id.datePicker)).updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE));
		((TimePicker) activity.findViewById(R.id.timePicker)).setCurrentHour(date.get(Calendar.HOUR_OF_DAY));
		((TimePicker) activity.findViewById(R.id.timePicker)).setCurrentMinute(date.get(Calendar.MINUTE));
		((RadioGroup) activity.findViewById(R.id.alarm_add_or_remove)).check(kind);
		((EditText) activity.findViewById(R.id.name)).setText(name);
		activity.findViewById(R.id.setButton).performClick();
	}

	private static String title(ActivityController<DashboardActivity> dashboard, int position) {
		// Pausing and resuming makes the dashboard reload its list before the row is read, and
		// column 1 of the row's cursor holds the title. A position past the end gives null, which
		// is how an emptied list is checked.
		ListView list = (ListView) dashboard.pause().resume().get().findViewById(R.id.schedule_list);
		return position < list.getAdapter().getCount() ? ((Cursor) list.getAdapter().getItem(position)).getString(1) : null;
	}

	@Test
	public void addedEventsAreListedAndMoveTheAlarm() {
		PreferenceUtils.setString(context, "weekday_time", "00:00");
		ActivityController<DashboardActivity> dashboard = startDashboard();
		dashboard.get().findViewById(R.id.add_event_button).performClick();
		Intent add = shadowOf(dashboard.get()).getNextStartedActivity();
		// Each save builds a new editor from the same add intent, so the three calls create three
		// events. The remove choice on the first day drops that day's 00:00 alarm, so the next
		// alarm becomes the second day's midnight.
		save(add, R.id.alarm_remove, "Gym", day(1, 0, 0));
		assertEquals(day(2, 0, 0).getTimeInMillis(), alarmTime());
		save(add, R.id.alarm_add, "Run", day(1, 5, 0));
		// The added 05:00 alarm on the first day is now the earliest alarm.
		assertEquals(day(1, 5, 0).getTimeInMillis(), alarmTime());
		save(add, R.id.alarm_replace, "Trip", day(2, 4, 0));
		// The chosen kind is written into the title as a mark after the name: remove gives -alarm,
		// add gives +alarm and replace gives #alarm.
		assertEquals("Gym -alarm", title(dashboard, 0));
		assertEquals("Run +alarm", title(dashboard, 1));
		assertEquals("Trip #alarm", title(dashboard, 2));
	}

	@Test
	public void tappedEventIsEditedAndRemoved() {
		addEvent(1, "Run +alarm", day(1, 5, 0).getTimeInMillis());
		ActivityController<DashboardActivity> dashboard = startDashboard();
		ListView list = (ListView) dashboard.get().findViewById(R.id.schedule_list);
		// Clicking the row passes its id, and the dashboard then starts the editor for that event.
		list.performItemClick(null, 0, list.getAdapter().getItemId(0));
		Intent edit = shadowOf(dashboard.get()).getNextStartedActivity();

		CalendarEventActivity activity = open(edit);
		// The editor splits the stored title back into the bare name and the add choice, and fills
		// the date and time from the event's start.
		assertEquals("Run", ((EditText) activity.findViewById(R.id.name)).getText().toString());
		assertEquals(R.id.alarm_add, ((RadioGroup) activity.findViewById(R.id.alarm_add_or_remove)).getCheckedRadioButtonId());
		assertEquals(day(1, 0, 0).get(Calendar.DATE), ((DatePicker) activity.findViewById(R.id.datePicker)).getDayOfMonth());
		assertEquals(Integer.valueOf(5), ((TimePicker) activity.findViewById(R.id.timePicker)).getCurrentHour());

		save(edit, R.id.alarm_replace, "Walk", day(2, 6, 30));
		// Saving through the edit intent changes the existing event rather than adding one, so row
		// 0 holds the new title. No weekday time is set in this test, so the only alarm is the
		// replaced one at 06:30 on the second day.
		assertEquals("Walk #alarm", title(dashboard, 0));
		assertEquals(day(2, 6, 30).getTimeInMillis(), alarmTime());

		open(edit).findViewById(R.id.removeButton).performClick();
		// The event is removed only after the confirmation dialog's positive button is pressed.
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(null, title(dashboard, 0));
	}
}
