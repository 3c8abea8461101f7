/*
 * Checks what the dashboard shows and what its buttons start. Each test prepares preferences, the
 * holiday table and calendar events before starting the activity, because the dashboard reads them
 * when it starts. Results are read from its views, the latest AlertDialog and the intents it
 * started. The last test forces the platform level in Build.VERSION so that the code written for
 * that level runs.
 */
package jp.quadevex.tamanegisoul.sa.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Build;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import jp.quadevex.tamanegisoul.sa.AppTestCase;
import jp.quadevex.tamanegisoul.sa.R;
import jp.quadevex.tamanegisoul.sa.util.AppAlarmManager;
import jp.quadevex.tamanegisoul.sa.util.DBHelper;
import jp.quadevex.tamanegisoul.sa.util.FormatUtils;
import jp.quadevex.tamanegisoul.sa.util.PreferenceUtils;

public class DashboardActivityTest extends AppTestCase {

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	@Test
	public void showsAlarmHolidayEventsAndSyncTime() {
		PreferenceUtils.setString(context, "weekday_time", "00:00");
		PreferenceUtils.setString(context, "vibrator", "0,500,500");
		PreferenceUtils.setString(context, "latest_sync_time", "2026-12-01 08:15");
		ContentValues holiday = new ContentValues();
		// The holiday row is dated today, and today's day notation ends with that holiday's name
		// and a fixed suffix.
		holiday.put("date", FormatUtils.formatDate(new Date()));
		holiday.put("name", "創立記念日");
		new DBHelper(context).getWritableDatabase().insert("holiday", null, holiday);
		// Four events are added, but Lunch carries no alarm mark, so only the three marked events
		// are listed.
		addEvent(1, "Gym -alarm", allDay(day(1, 0, 0)));
		addEvent(1, "Run +alarm", day(1, 5, 0).getTimeInMillis());
		addEvent(1, "Lunch", day(2, 12, 0).getTimeInMillis());
		addEvent(1, "Trip #alarm", day(3, 7, 0).getTimeInMillis());
		// refreshAlarm runs before the activity starts. The alarm shown is the added 05:00 on the
		// first day, not midnight, because the -alarm event removes that day's regular time.
		AppAlarmManager.getInstance(context).refreshAlarm();

		DashboardActivity activity = startDashboard().get();
		assertEquals(FormatUtils.formatDateTimeDisplay(day(1, 5, 0)), text(activity.findViewById(R.id.next_alarm_text)));
		assertTrue(text(activity.findViewById(R.id.day_notation)).endsWith("創立記念日です"));
		// The stored sync time is shown reformatted for display, not as the stored string.
		assertEquals(FormatUtils.formatDateTimeDisplay(FormatUtils.parseDateTime("2026-12-01 08:15")), text(activity.findViewById(R.id.schedule_sync_time)));
		ListView list = (ListView) activity.findViewById(R.id.schedule_list);
		assertEquals(3, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Gym -alarm", text(row.findViewById(android.R.id.text1)));
		// Each row shows the title and, for the all-day Gym event, its date formatted for display.
		assertEquals(FormatUtils.formatDateDisplay(day(1, 0, 0).getTime()), text(row.findViewById(android.R.id.text2)));
		// With a weekday time set, no dialog asks for an alarm time.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void asksForAnAlarmTime() {
		DashboardActivity activity = startDashboard().get();
		// With no alarm time stored, the dashboard shows the not-set text and a dialog whose
		// positive button opens the preference screen.
		assertEquals("アラーム未設定", text(activity.findViewById(R.id.next_alarm_text)));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("アラーム時刻を設定してください", shadowOf(dialog).getMessage().toString());
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(AppPreferenceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void syncRequestsTheAccountsCalendar() {
		Account account = new Account(ACCOUNT, "com.google");
		DashboardActivity activity = startDashboard().get();
		activity.findViewById(R.id.sync_button).performClick();
		// Exactly one sync request is counted for the calendar authority on the stored account.
		assertEquals(1, ShadowContentResolver.getStatus(account, "com.android.calendar").syncRequests);

		PreferenceUtils.remove(context, "account");
		// A fresh dashboard started without a stored account has its sync button disabled.
		activity = startDashboard().get();
		assertFalse(activity.findViewById(R.id.sync_button).isEnabled());
	}

	@Test
	public void calendarButtonOpensGoogleCalendar() {
		DashboardActivity activity = startDashboard().get();
		activity.findViewById(R.id.calendar_button).performClick();
		// The button starts an intent whose data is the calendar's web address.
		assertEquals("https://www.google.com/calendar", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void helpShowsTheVersionAndOpensTheSupportPage() {
		DashboardActivity activity = startDashboard().get();
		activity.findViewById(R.id.help_button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The help message begins with the installed version line, and its positive button opens
		// the support page.
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Installed ver.1.0\n"));
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals("http://support.example/wiki/FrontPage", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void cancelSnoozeEndsTheSnooze() {
		// The snooze flag alone makes the cancel button visible, and pressing the button both
		// hides it and clears the flag.
		PreferenceUtils.setProgressSnooze(context, true);
		DashboardActivity activity = startDashboard().get();
		View button = activity.findViewById(R.id.cancel_snooze_button);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		assertEquals(View.GONE, button.getVisibility());
		assertFalse(PreferenceUtils.isProgressSnooze(context));
	}

	@Test
	public void platformLevel14ListsTheAccountsEvents() {
		// SDK_INT is a static final field changed here by reflection, so the app takes its branch
		// for platform level 14, and the event must still be listed.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.ICE_CREAM_SANDWICH);
		addEvent(1, "Run +alarm", day(1, 5, 0).getTimeInMillis());
		ListView list = (ListView) startDashboard().get().findViewById(R.id.schedule_list);
		assertEquals(1, list.getAdapter().getCount());
	}
}
