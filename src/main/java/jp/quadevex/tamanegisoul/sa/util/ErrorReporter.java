/*
 * Static helpers around one preference key: isErrorOccured reports whether a trace is stored, and
 * showConfirmDialog asks whether to send it. Both read through sContext, so an
 * AppUncaughtExceptionHandler must have been constructed earlier in the process.
 */
package jp.quadevex.tamanegisoul.sa.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * Offers to send the stack trace that AppUncaughtExceptionHandler recorded in the private
 * preferences.
 */
public final class ErrorReporter {

	/**
	 * Package-private so that AppUncaughtExceptionHandler, which writes this key, shares it.
	 */
	static final String KEY_ERROR_REPORT = "error_report";

	/**
	 * Set by AppUncaughtExceptionHandler, which the dashboard installs before asking here.
	 */
	static Context sContext;

	public static boolean isErrorOccured() {
		return PreferenceUtils.getString(sContext, KEY_ERROR_REPORT) != null;
	}

	/**
	 * Either answer deletes the record and finishes the activity, so the next start opens normally.
	 */
	public static void showConfirmDialog(final Activity activity) {
		AlertDialog dialog = new AlertDialog.Builder(activity).create();
		dialog.setMessage("エラーが発生しました。エラーレポートを送信しますか？");
		// Not cancelable, so the dialog can only be left through one of the two buttons, each of
		// which clears the key.
		dialog.setCancelable(false);
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, "送信する", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// ACTION_SEND with text/plain lets the user pick any app that accepts shared text,
				// with the trace as the body.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, "ScheduleAlarm error report");
				intent.putExtra(Intent.EXTRA_TEXT, PreferenceUtils.getString(sContext, KEY_ERROR_REPORT));
				activity.startActivity(intent);
				// Removed after the intent is built, so the extra already holds the text.
				PreferenceUtils.remove(sContext, KEY_ERROR_REPORT);
				activity.finish();
			}
		});
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "送信しない", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				PreferenceUtils.remove(sContext, KEY_ERROR_REPORT);
				activity.finish();
			}
		});
		dialog.show();
	}
}
