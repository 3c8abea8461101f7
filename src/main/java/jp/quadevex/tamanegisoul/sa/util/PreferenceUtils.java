/*
 * Static access to the default shared preferences used by the settings screen, with every write
 * committed synchronously. Absent keys come back as null rather than as defaults. The typed
 * getters convert the stored strings: integers directly, times and date-times through FormatUtils,
 * the ringtone as a Uri and the vibration as a long array.
 */
package jp.quadevex.tamanegisoul.sa.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.Date;

/**
 * Reads and writes the default shared preferences, which the preference screen also stores into.
 * List preferences store their values as strings, so numbers are parsed here.
 */
public final class PreferenceUtils {

	private static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static String getString(Context context, String key) {
		// A null default lets callers tell an unset key from an empty string.
		return getPreferences(context).getString(key, null);
	}

	/**
	 * A null value removes the key.
	 */
	public static void setString(Context context, String key, String value) {
		// commit rather than apply, so the value is written when the call returns, which
		// AppUncaughtExceptionHandler depends on before the process ends.
		getPreferences(context).edit().putString(key, value).commit();
	}

	public static void remove(Context context, String key) {
		getPreferences(context).edit().remove(key).commit();
	}

	public static Integer getInteger(Context context, String key) {
		String value = getString(context, key);
		// A non-numeric stored string makes Integer.valueOf throw NumberFormatException.
		return value == null ? null : Integer.valueOf(value);
	}

	/**
	 * An "HH:mm" value, on the epoch day as FormatUtils.parseTime gives it.
	 */
	public static Date getTime(Context context, String key) {
		return FormatUtils.parseTime(getString(context, key));
	}

	public static Date getDateTime(Context context, String key) {
		return FormatUtils.parseDateTime(getString(context, key));
	}

	/**
	 * The ringtone preference stores an empty string for silence, which is returned as null.
	 */
	public static Uri getRingtone(Context context) {
		String value = getString(context, "ringtone");
		return value == null || value.length() == 0 ? null : Uri.parse(value);
	}

	/**
	 * The vibrator preference holds comma-separated milliseconds; its empty "off" value gives null.
	 */
	public static long[] getVibratorPattern(Context context) {
		String value = getString(context, "vibrator");
		if (value == null || value.length() == 0) {
			return null;
		}
		// Example: "0,500,500" gives {0, 500, 500}, which Vibrator reads as wait, vibrate, pause;
		// a space around a number makes parseLong throw.
		String[] values = value.split(",");
		long[] pattern = new long[values.length];
		for (int i = 0; i < values.length; i++) {
			pattern[i] = Long.parseLong(values[i]);
		}
		return pattern;
	}

	public static boolean isProgressSnooze(Context context) {
		// false when the flag was never written.
		return getPreferences(context).getBoolean("is_progress_snooze", false);
	}

	public static void setProgressSnooze(Context context, boolean progress) {
		getPreferences(context).edit().putBoolean("is_progress_snooze", progress).commit();
	}
}
