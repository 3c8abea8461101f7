/*
 * Base class for Robolectric tests. Before each test it clears the cached singletons, registers
 * CalendarProvider under the app's calendar authority, adds one Google account with two calendars
 * and selects that account in the preferences. Helpers build local and all-day times relative to
 * today, insert events, read the scheduled alarm from the shadow AlarmManager, answer dialogs and
 * start the dashboard with its service bound.
 */
package jp.quadevex.tamanegisoul.sa;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import calendar.CalendarProvider;
import jp.quadevex.tamanegisoul.sa.action.CalendarObserverService;
import jp.quadevex.tamanegisoul.sa.action.DashboardActivity;
import jp.quadevex.tamanegisoul.sa.util.AppAccountManager;
import jp.quadevex.tamanegisoul.sa.util.AppAlarmManager;
import jp.quadevex.tamanegisoul.sa.util.DBHelper;
import jp.quadevex.tamanegisoul.sa.util.PreferenceUtils;

/**
 * A Google account with its own calendar (_id 1) and the national holiday calendar (_id 2) in the
 * Calendar provider stand-in, chosen in the preferences.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected static final String ACCOUNT = "user@example.com";
	protected static final String HOLIDAY_CALENDAR = "ja.japanese#holiday@group.v.calendar.google.com";
	protected Application context;

	@Before
	public void setUpApp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// The singletons keep the context of an earlier test.
		for (Class<?> singleton : new Class<?>[]{AppAlarmManager.class, AppAccountManager.class}) {
			// Reflection sets the private static field to null, so the next getInstance builds a
			// fresh instance with this test's application.
			java.lang.reflect.Field field = singleton.getDeclaredField("sSingleton");
			field.setAccessible(true);
			field.set(null, null);
		}
		Robolectric.setupContentProvider(CalendarProvider.class, DBHelper.URI_CALENDAR.getAuthority());
		shadowOf(AccountManager.get(context)).addAccount(new Account(ACCOUNT, "com.google"));
		// Insertion order fixes which calendar gets which _id; both rows carry the account name,
		// so the app's account_name selections find them.
		for (String owner : new String[]{ACCOUNT, HOLIDAY_CALENDAR}) {
			ContentValues values = new ContentValues();
			values.put("account_name", ACCOUNT);
			values.put("ownerAccount", owner);
			context.getContentResolver().insert(Uri.withAppendedPath(DBHelper.URI_CALENDAR, "calendars"), values);
		}
		// Matches the added account's name, so AppAccountManager.getAccount returns it.
		PreferenceUtils.setString(context, "account", ACCOUNT);
	}

	/** Today plus days, at the given local time. */
	protected static Calendar day(int days, int hour, int minute) {
		// add(DATE) rolls over months and years, so day(1, 7, 0) on the last day of a month gives
		// the first of the next month at 07:00.
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, days);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		// Zeroing seconds and milliseconds lets results compare exactly with times built from
		// hours and minutes alone.
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	/** Midnight UTC of the given day's date, where an all-day event starts. */
	protected static long allDay(Calendar day) {
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// clear() removes the current time so only the date remains, matching the all-day start
		// that saveEvent computes.
		utc.clear();
		utc.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
		return utc.getTimeInMillis();
	}

	protected long addEvent(long calendarId, String title, long dtstart) {
		ContentValues values = new ContentValues();
		values.put("calendar_id", calendarId);
		values.put("title", title);
		values.put("dtstart", dtstart);
		// The returned URI ends in the new event's _id, which is parsed and handed back for tests
		// that open or edit the event.
		return Long.parseLong(context.getContentResolver().insert(DBHelper.URI_CALENDAR_EVENTS, values).getLastPathSegment());
	}

	protected long alarmTime() {
		// Reads the trigger time of the next alarm the shadow AlarmManager holds.
		return shadowOf((AlarmManager) context.getSystemService(Application.ALARM_SERVICE)).peekNextScheduledAlarm().triggerAtTime;
	}

	/** Answers the dialog shown last. */
	protected static void clickDialog(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		// Draining the main looper lets work posted by the click, such as dismissing the dialog or
		// finishing, complete before the test checks results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the dashboard as Android does, with the observer service bound. */
	protected ActivityController<DashboardActivity> startDashboard() {
		// setupService runs onCreate, so the observer is registered before the activity binds.
		CalendarObserverService service = Robolectric.setupService(CalendarObserverService.class);
		// Binding to this component then yields the service's LocalBinder, so the activity gets
		// this same instance.
		shadowOf(context).setComponentNameAndServiceForBindService(
				new ComponentName(context, CalendarObserverService.class), service.onBind(null));
		// setup() drives the activity through create, start and resume.
		return Robolectric.buildActivity(DashboardActivity.class).setup();
	}
}
