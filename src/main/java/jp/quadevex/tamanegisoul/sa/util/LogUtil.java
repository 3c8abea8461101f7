/*
 * Thin wrappers over android.util.Log that tag every message with one fixed tag; the debug
 * variants accept a null message or a String.format pattern.
 */
package jp.quadevex.tamanegisoul.sa.util;

import android.util.Log;

public final class LogUtil {

    private static final String TAG = "ScheduleAlarm";

    public static void d(String msg) {
		Log.d(TAG, msg == null ? "null" : msg);
	}

	public static void d(String format, Object... args) {
		Log.d(TAG, String.format(format, args));
	}

	public static void w(String msg) {
		Log.w(TAG, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void e(String msg, Throwable tr) {
		Log.e(TAG, msg, tr);
	}
}
