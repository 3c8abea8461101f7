/*
 * Captures whichever handler was the default at construction time and passes the exception on to
 * it after storing the full stack trace under ErrorReporter's key. The constructor also gives
 * ErrorReporter its context, which ErrorReporter needs before it can read that key.
 */
package jp.quadevex.tamanegisoul.sa.util;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Records an uncaught exception's stack trace for ErrorReporter, then hands the exception on to
 * the handler that was the default before this one.
 */
public class AppUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	private Context mContext;

	private Thread.UncaughtExceptionHandler mDefaultHandler;

	public AppUncaughtExceptionHandler(Context context) {
		mContext = context;
		// Read at construction, so the object has to be created before it is installed as the
		// default, or it would hold itself.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		ErrorReporter.sContext = context;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter trace = new StringWriter();
		ex.printStackTrace(new PrintWriter(trace));
		// setString commits synchronously, so the trace is stored before the earlier handler ends
		// the process.
		PreferenceUtils.setString(mContext, ErrorReporter.KEY_ERROR_REPORT, trace.toString());

		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
