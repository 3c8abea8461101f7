/*
 * Checks the paths that run outside a single screen: the calendar observer service, the boot
 * receiver, the home-screen widget and the crash handler. Each test triggers the background path
 * and idles the main looper so queued work runs. It then reads the result from preferences, the
 * scheduled alarm or the views. The crash test replaces the default uncaught-exception handler and
 * restores it in finally, because that handler is process-wide state that later tests share.
 */
package jp.quadevex.tamanegisoul.sa.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

import jp.quadevex.tamanegisoul.sa.AppTestCase;
import jp.quadevex.tamanegisoul.sa.R;
import jp.quadevex.tamanegisoul.sa.util.AppAlarmManager;
import jp.quadevex.tamanegisoul.sa.util.FormatUtils;
import jp.quadevex.tamanegisoul.sa.util.PreferenceUtils;

public class BackgroundJobsTest extends AppTestCase {

	@Test
	public void calendarChangeReachesTheRunningService() {
		DashboardActivity activity = startDashboard().get();
		ListView list = (ListView) activity.findViewById(R.id.schedule_list);
		assertEquals(0, list.getAdapter().getCount());

		addEvent(1, "Run +alarm", day(1, 5, 0).getTimeInMillis());
		// Idling the main looper lets the work queued by the provider's change notification run
		// before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(PreferenceUtils.getDateTime(context, "latest_sync_time"));
		assertEquals(day(1, 5, 0).getTimeInMillis(), alarmTime());
		// The same list object now has one row without the activity being paused and resumed, so
		// the dashboard refreshes its list on a calendar change by itself.
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void bootStartsTheObserverAndSchedulesTheAlarm() {
		PreferenceUtils.setString(context, "weekday_time", "00:00");
		// The idle below is what delivers this broadcast, after which the observer service has
		// been started and the alarm set for the next midnight.
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CalendarObserverService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
		assertEquals(day(1, 0, 0).getTimeInMillis(), alarmTime());
	}

	@Test
	public void widgetShowsTheNextAlarmAndSnooze() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
		// The widget is created before any alarm exists, so its first text is the not-set message.
		int id = widgets.createWidget(SimpleWidgetProvider.class, R.layout.widget);
		TextView text = (TextView) widgets.getViewFor(id);
		assertEquals("アラーム未設定", text.getText().toString());

		startDashboard();
		PreferenceUtils.setString(context, "weekday_time", "00:00");
		PreferenceUtils.setString(context, "snooze", "5");
		AppAlarmManager.getInstance(context).refreshAlarm();
		String alarm = FormatUtils.formatDateTimeDisplay(day(1, 0, 0));
		// The text is read from the same view after each call, so refreshAlarm, setSnooze and
		// cancelSnooze each update the widget themselves. The snooze state adds a second line
		// under the alarm time.
		assertEquals(alarm, text.getText().toString());
		AppAlarmManager.getInstance(context).setSnooze();
		assertEquals(alarm + "\nスヌーズ中", text.getText().toString());
		AppAlarmManager.getInstance(context).cancelSnooze();
		assertEquals(alarm, text.getText().toString());
	}

	@Test
	public void crashIsHandedOnAndReportedAtTheNextStart() {
		final Throwable[] handedOn = new Throwable[1];
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				handedOn[0] = ex;
			}
		});
		try {
			startDashboard();
			RuntimeException crash = new RuntimeException("crash for the report");
			// Calling the handler that is installed after the dashboard started shows that the
			// app's handler passes the crash on to the handler that was in place before it.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
			assertEquals(crash, handedOn[0]);
		} finally {
			// Restoring the previous handler keeps the recording handler from catching errors in
			// later tests.
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}

		DashboardActivity activity = startDashboard().get();
		// The next start finds the saved crash and shows the report dialog instead of the
		// dashboard layout, so the alarm text view does not exist.
		assertNull(activity.findViewById(R.id.next_alarm_text));
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The report sent with ACTION_SEND carries the crash message, and the activity finishes
		// after sending it.
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("crash for the report"));
		assertTrue(activity.isFinishing());

		ShadowAlertDialog.reset();
		// After the dialog record is cleared, a further start shows the normal layout again, so a
		// crash is reported only once.
		assertNotNull(startDashboard().get().findViewById(R.id.next_alarm_text));
	}
}
