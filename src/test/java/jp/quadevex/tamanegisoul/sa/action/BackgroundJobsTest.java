package jp.quadevex.tamanegisoul.sa.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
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
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(PreferenceUtils.getDateTime(context, "latest_sync_time"));
		assertEquals(day(1, 5, 0).getTimeInMillis(), alarmTime());
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void bootStartsTheObserverAndSchedulesTheAlarm() {
		PreferenceUtils.setString(context, "weekday_time", "00:00");
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CalendarObserverService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
		assertEquals(day(1, 0, 0).getTimeInMillis(), alarmTime());
	}

	@Test
	public void widgetShowsTheNextAlarmAndSnooze() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
		int id = widgets.createWidget(SimpleWidgetProvider.class, R.layout.widget);
		TextView text = (TextView) widgets.getViewFor(id);
		assertEquals("アラーム未設定", text.getText().toString());

		startDashboard();
		PreferenceUtils.setString(context, "weekday_time", "00:00");
		PreferenceUtils.setString(context, "snooze", "5");
		AppAlarmManager.getInstance(context).refreshAlarm();
		String alarm = FormatUtils.formatDateTimeDisplay(day(1, 0, 0));
		assertEquals(alarm, text.getText().toString());
		AppAlarmManager.getInstance(context).setSnooze();
		assertEquals(alarm + "\nスヌーズ中", text.getText().toString());
		AppAlarmManager.getInstance(context).cancelSnooze();
		assertEquals(alarm, text.getText().toString());
	}
}
