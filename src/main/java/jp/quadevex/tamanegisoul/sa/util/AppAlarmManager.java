/*
 * Computes the next wake-up time from weekday and holiday preferences plus tagged calendar events.
 * It schedules that time with the system AlarmManager and stores it in preferences, so a later
 * refresh can tell whether anything changed. refreshAlarm drives the flow: calculateNextAlarmTime
 * reads the coming week's events into cancel and add sets, then its recursive overload walks
 * forward one day at a time, using isHoliday and createDate, until a day yields a time. Listeners
 * are told only when the result changes. Snooze uses a separate broadcast, so it does not replace
 * the regular alarm.
 */
package jp.quadevex.tamanegisoul.sa.util;

import android.accounts.Account;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import jp.quadevex.tamanegisoul.sa.action.AlarmReceiver;

public final class AppAlarmManager {

	private static AppAlarmManager sSingleton;

	private Context mContext;

	/**
	 * Held in a HashSet, so registering the same listener twice keeps one entry, and notification
	 * order is unspecified.
	 */
	private Set<AppAlarmListener> mListeners;

	/**
	 * The Context from the first call is kept for the process; later calls return the same
	 * instance and ignore their argument.
	 */
	public synchronized static AppAlarmManager getInstance(Context context) {
		if (sSingleton == null) {
			sSingleton = new AppAlarmManager(context);
		}
		return sSingleton;
	}

	private AppAlarmManager(Context context) {
		mContext = context;
		mListeners = new HashSet<AppAlarmListener>();
	}

	public void registerAppAlarmListener(AppAlarmListener listener) {
		mListeners.add(listener);
	}

	public void unregisterAppAlarmListener(AppAlarmListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Returns the alarm last stored by refreshAlarm, parsed at minute precision, or null when none
	 * is stored.
	 */
	public Date getAlarmTime() {
		String alarmTime = PreferenceUtils.getString(mContext, "alarm_time");
		return alarmTime == null ? null : FormatUtils.parseDateTime(alarmTime);
	}

	public void clearAlarmTime() {
		PreferenceUtils.remove(mContext, "alarm_time");
	}

	public void refreshAlarm() {
		Date nextAlarm = calculateNextAlarmTime();
		Date currentAlarm = getAlarmTime();
		// Changed when exactly one of the two is null or both differ; both have zero seconds, so
		// equals compares like values. When nothing changed, there is no system call, toast or
		// listener callback.
		boolean changed = nextAlarm == null ?
				currentAlarm != null : nextAlarm.equals(currentAlarm) == false;
		if (changed == false) {
			return;
		}

		Intent intent = new Intent(mContext, AlarmReceiver.class);
		// The data URI is part of the PendingIntent identity, so this intent and the snooze intent
		// stay distinct despite sharing request code 0; each refresh gets the same PendingIntent
		// back, so set replaces the earlier alarm.
		intent.setData(Uri.parse("http://quadevex.jp/projects/schedulealarm/alarm"));
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
		if (nextAlarm == null) {
			// no next alarm: cancel the scheduled one
			alarmManager.cancel(pendingIntent);
			Toast.makeText(mContext, "\u30a2\u30e9\u30fc\u30e0\u3092\u89e3\u9664\u3057\u307e\u3057\u305f", Toast.LENGTH_LONG).show();
			PreferenceUtils.setString(mContext, "alarm_time", null);
		} else {
			// RTC_WAKEUP takes wall-clock milliseconds and wakes the device when the time arrives.
			alarmManager.set(AlarmManager.RTC_WAKEUP, nextAlarm.getTime(), pendingIntent);
			Toast.makeText(mContext,
					String.format("\u30a2\u30e9\u30fc\u30e0\u3092%tF %tR\u306b\u8a2d\u5b9a\u3057\u307e\u3057\u305f", nextAlarm, nextAlarm),
					Toast.LENGTH_LONG).show();
			PreferenceUtils.setString(mContext, "alarm_time",
					FormatUtils.formatDateTime(nextAlarm));
		}

		// Listeners receive the new time, or null after a cancel.
		for (AppAlarmListener listener : mListeners) {
			listener.alarmSet(nextAlarm);
		}
	}

	public void setSnooze() {
		// Snooze length in minutes; without this preference nothing is scheduled and the progress
		// flag is left untouched.
		Integer minute = PreferenceUtils.getInteger(mContext, "snooze");
		if (minute == null) {
			return;
		}
		Calendar calendar = Calendar.getInstance();
		// Example: a preference of 5 at 07:00:20 schedules the broadcast for 07:05:20; seconds are
		// kept here, unlike regular alarms.
		calendar.add(Calendar.MINUTE, minute);

		Intent intent = new Intent(mContext, AlarmReceiver.class);
		intent.setData(Uri.parse("http://quadevex.jp/projects/schedulealarm/alarm/snooze"));
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

		// Marks a snooze as pending; cancelSnooze clears it.
		PreferenceUtils.setProgressSnooze(mContext, true);
	}

	public void cancelSnooze() {
		// Rebuilds the same snooze intent so that cancel matches the PendingIntent setSnooze
		// scheduled.
		Intent intent = new Intent(mContext, AlarmReceiver.class);
		intent.setData(Uri.parse("http://quadevex.jp/projects/schedulealarm/alarm/snooze"));
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);

		PreferenceUtils.setProgressSnooze(mContext, false);
	}

	/**
	 * Calculates the next alarm time from the calendar events and the preferences.
	 *
	 * @return the next alarm time, or null if there is none
	 */
	private Date calculateNextAlarmTime() {
		SQLiteDatabase db = new DBHelper(mContext).getReadableDatabase();
		try {
			// dates whose regular alarm is cancelled, and extra alarms as {date, time}
			Set<String> cancelDates = new HashSet<String>();
			Set<String[]> addDates = new HashSet<String[]>();
			// Without an account no events are read, so only the weekday and holiday times apply.
			Account account = AppAccountManager.getInstance(mContext).getAccount();
			if (account != null) {
				Cursor c;
				// The three branches differ only in how the account column is named for the
				// platform's calendar schema. Each selects events from the start of today to seven
				// days later whose title contains alarm, ordered by start, and appending '000'
				// turns SQLite epoch seconds into milliseconds to match dtstart.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					c = mContext.getContentResolver().query(DBHelper.URI_CALENDAR_EVENTS,
							new String[] { "_id", "title", "dtstart", "allDay" },
							"account_name=? and dtstart>=strftime('%s', datetime('now','start of day')) || '000' and dtstart<=strftime('%s', datetime(datetime('now','start of day')),'7 days') || '000' and title like '%alarm%'",
							new String[] { account.name }, "dtstart");
				} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
					c = mContext.getContentResolver().query(DBHelper.URI_CALENDAR_EVENTS,
							new String[] { "_id", "title", "dtstart", "allDay" },
							"Calendars._sync_account=? and dtstart>=strftime('%s', datetime('now','start of day')) || '000' and dtstart<=strftime('%s', datetime(datetime('now','start of day')),'7 days') || '000' and title like '%alarm%'",
							new String[] { account.name }, "dtstart");
				} else {
					c = mContext.getContentResolver().query(DBHelper.URI_CALENDAR_EVENTS,
							new String[] { "_id", "title", "dtstart", "allDay" },
							"_sync_account=? and dtstart>=strftime('%s', datetime('now','start of day')) || '000' and dtstart<=strftime('%s', datetime(datetime('now','start of day')),'7 days') || '000' and title like '%alarm%'",
							new String[] { account.name }, "dtstart");
				}
				if (c != null && c.moveToFirst()) {
					do {
						// Column 2 is dtstart in epoch milliseconds; its date and HH:mm key the
						// sets below.
						Date d = new Date(c.getLong(2));
						// The title suffix picks the effect: -alarm drops that day's regular
						// alarm, +alarm adds one at the event time, and #alarm does both,
						// replacing the regular time with the event's. A title with alarm but none
						// of these suffixes is ignored.
						if (c.getString(1).endsWith("-alarm")) {
							// -alarm
							cancelDates.add(FormatUtils.formatDate(d));
						} else if (c.getString(1).endsWith("+alarm")) {
							// +alarm
							addDates.add(new String[] {
									FormatUtils.formatDate(d), FormatUtils.formatTime(d) });
						} else if (c.getString(1).endsWith("#alarm")) {
							// #alarm
							cancelDates.add(FormatUtils.formatDate(d));
							// Arrays compare by identity, so repeated events keep separate pairs;
							// the sorted set of times later merges equal values.
							addDates.add(new String[] {
									FormatUtils.formatDate(d), FormatUtils.formatTime(d) });
						}
					} while (c.moveToNext());
				}
				if (c != null) {
					c.close();
				}
			}

			// Starts the day-by-day search from the current moment.
			return calculateNextAlarmTime(Calendar.getInstance(), cancelDates, addDates);
		} finally {
			db.close();
		}
	}

	private Date calculateNextAlarmTime(Calendar date, Set<String> cancelDates,
			Set<String[]> addDates) {
		LogUtil.d("calculateNextAlarm date->%tF %tR", date, date);
		// give up when more than 30 days ahead
		boolean cancelAlarm = false;
		// Whole days between the candidate day and now, truncated; once this passes 30 the search
		// returns null, which ends the recursion when no day has any alarm.
		int pastDays = (int)((date.getTimeInMillis() - new Date().getTime())
				/ 1000 / 60 / 60 / 24);
		if (pastDays > 30) {
			cancelAlarm = true;
		}

		// collect the alarm times of this date
		SortedSet<String> alarmTimes = new TreeSet<String>();
		// Runs at most once: it either breaks with times found or returns the result for the next
		// day.
		while (cancelAlarm == false) {
			// regular alarm of the day
			if (cancelDates.contains(FormatUtils.formatDate(date)) == false) {
				// A cancelled day skips the regular alarm entirely and never consults the holiday
				// check.
				String timeKey = isHoliday(date) ? "holiday_time" : "weekday_time";
				String time = FormatUtils.formatTime(PreferenceUtils.getTime(mContext, timeKey));
				// formatTime returns null for null input, so an unset time preference adds
				// nothing.
				if (time != null) {
					alarmTimes.add(time);
				}
			}
			// +alarm
			String day = FormatUtils.formatDate(date);
			for (String[] addDate : addDates) {
				if (addDate[0].equals(day)) {
					alarmTimes.add(addDate[1]);
				}
			}

			// no alarm on this date: try the next day
			if (alarmTimes.size() != 0) {
				break;
			}
			// Advancing keeps the current time of day; createDate later uses only year, month and
			// day.
			date.add(Calendar.DATE, 1);
			return calculateNextAlarmTime(date, cancelDates, addDates);
		}
		if (cancelAlarm) {
			return null;
		}

		// yyyy-MM-dd strings sort in date order, so a greater string means a later day.
		if (FormatUtils.formatDate(date).compareTo(FormatUtils.formatDate(new Date())) > 0) {
			// a future date: its earliest alarm
			return createDate(date, alarmTimes.first());
		} else {
			// today: the first alarm after now
			String nowTimeStr = FormatUtils.formatTime(new Date());
			// Adding the current HH:mm lets tailSet start at now, and only a strictly later time
			// qualifies. Example: with times 07:00 and 12:30 at 09:15, the tail is 09:15, 12:30
			// and 12:30 is returned; at 13:00 the tail holds only 13:00, so the search moves to
			// tomorrow.
			alarmTimes.add(nowTimeStr);
			SortedSet<String> tail = alarmTimes.tailSet(nowTimeStr);
			for (String time : tail) {
				if (time.compareTo(nowTimeStr) > 0) {
					return createDate(date, time);
				}
			}
			date.add(Calendar.DATE, 1);
			return calculateNextAlarmTime(date, cancelDates, addDates);
		}
	}

	private boolean isHoliday(Calendar calendar) {
		SQLiteDatabase db = null;
		try {
			// weekly holidays from the preferences
			int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
			String holiday = PreferenceUtils.getString(mContext, "holiday_of_week");
			if (holiday != null && holiday.contains(String.valueOf(dayOfWeek))) {
				return true;
			}

			// Otherwise any row in the holiday table for this yyyy-MM-dd date makes it a holiday.
			// The database is opened only on this path, hence the null check in finally.
			db = new DBHelper(mContext).getReadableDatabase();
			Cursor c = db.query("holiday", null,
					"date=?", new String[] { FormatUtils.formatDate(calendar.getTime()) },
					null, null, null);
			boolean found = c.moveToFirst();
			c.close();
			return found;
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	private Date createDate(Calendar date, String time) {
		Calendar value = Calendar.getInstance();
		// parseTime yields only hour and minute, with zero seconds and milliseconds; the day
		// fields are then copied from date, so 06:45 on the candidate day becomes that day at
		// 06:45:00.000.
		value.setTime(FormatUtils.parseTime(time));
		for (int i : new int[] { Calendar.YEAR, Calendar.MONTH, Calendar.DATE }) {
			value.set(i, date.get(i));
		}
		return value.getTime();
	}
}
