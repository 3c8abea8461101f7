/*
 * Checks the rules refreshAlarm uses to pick the next alarm, changing one input at a time and
 * undoing each change before the next so that only one rule applies.
 */
package jp.quadevex.tamanegisoul.sa.util;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.os.Build;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import jp.quadevex.tamanegisoul.sa.AppTestCase;

public class AppAlarmManagerTest extends AppTestCase {

	private void assertAlarm(Calendar expected) {
		AppAlarmManager.getInstance(context).refreshAlarm();
		// Comparing Dates rather than millis makes a failure show both times in readable form.
		assertEquals(expected.getTime(), new java.util.Date(alarmTime()));
	}

	@Test
	public void refreshAlarmFollowsTheRules() {
		// 00:00 has passed today, so the alarm moves on to tomorrow.
		PreferenceUtils.setString(context, "weekday_time", "00:00");
		PreferenceUtils.setString(context, "holiday_time", "13:00");
		assertAlarm(day(1, 0, 0));

		// Making the first day's weekday a holiday of the week switches that day to the 13:00
		// holiday time.
		PreferenceUtils.setString(context, "holiday_of_week", String.valueOf(day(1, 0, 0).get(Calendar.DAY_OF_WEEK)));
		assertAlarm(day(1, 13, 0));
		PreferenceUtils.remove(context, "holiday_of_week");
		assertAlarm(day(1, 0, 0));

		ContentValues holiday = new ContentValues();
		holiday.put("date", FormatUtils.formatDate(day(1, 0, 0)));
		// A holiday row with only a date is enough for the holiday time to apply.
		new DBHelper(context).getWritableDatabase().insert("holiday", null, holiday);
		assertAlarm(day(1, 13, 0));
		new DBHelper(context).getWritableDatabase().delete("holiday", null, null);

		addEvent(1, "Gym -alarm", allDay(day(1, 0, 0)));
		assertAlarm(day(2, 0, 0));
		addEvent(1, "Run +alarm", day(1, 5, 0).getTimeInMillis());
		// With midnight removed by -alarm, the added 05:00 comes before the next day's midnight.
		assertAlarm(day(1, 5, 0));

		context.getContentResolver().delete(DBHelper.URI_CALENDAR_EVENTS, null, null);
		addEvent(1, "Trip #alarm", day(1, 5, 30).getTimeInMillis());
		// After the events are cleared, #alarm at 05:30 wins over the regular midnight, which is
		// earlier, so the mark replaces the day's time rather than adding to it.
		assertAlarm(day(1, 5, 30));
	}

	@Test
	public void platformLevel14ReadsTheAccountName() {
		// Forcing SDK_INT to level 14 runs the app's branch for that level, which must still find
		// the event's alarm.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.ICE_CREAM_SANDWICH);
		addEvent(1, "Run +alarm", day(1, 5, 0).getTimeInMillis());
		assertAlarm(day(1, 5, 0));
	}
}
