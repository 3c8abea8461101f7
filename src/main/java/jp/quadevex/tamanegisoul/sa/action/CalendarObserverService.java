/*
 * A bound service that registers one ContentObserver on the whole Calendar provider authority for
 * as long as the service exists. Each notification writes the current time to latest_sync_time,
 * refreshes the alarm and then calls every added listener, in that order. Clients reach the
 * instance through LocalBinder and add themselves with addOnCalendarChangeListener.
 */
package jp.quadevex.tamanegisoul.sa.action;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import jp.quadevex.tamanegisoul.sa.BuildConfig;
import jp.quadevex.tamanegisoul.sa.util.AppAlarmManager;
import jp.quadevex.tamanegisoul.sa.util.DBHelper;
import jp.quadevex.tamanegisoul.sa.util.FormatUtils;
import jp.quadevex.tamanegisoul.sa.util.LogUtil;
import jp.quadevex.tamanegisoul.sa.util.PreferenceUtils;

/**
 * Observes the Calendar provider while it lives. A change, such as a finished sync, records the
 * sync time, reschedules the alarm and tells the listeners.
 */
public class CalendarObserverService extends Service {

	public interface OnCalendarChangeListener {
		void onChange();
	}

	public class LocalBinder extends Binder {
		public CalendarObserverService getService() {
			return CalendarObserverService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	/**
	 * A set, so adding the same listener twice still calls it once per change.
	 */
	private final Set<OnCalendarChangeListener> mListeners = new HashSet<OnCalendarChangeListener>();

	private ContentObserver mObserver;

	@Override
	public void onCreate() {
		super.onCreate();
		// The Handler takes the looper of the thread running onCreate, so onChange is delivered on
		// that thread.
		mObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				if (BuildConfig.DEBUG) {
					LogUtil.d("CalendarObserverService.onChange()");
				}
				PreferenceUtils.setString(CalendarObserverService.this, "latest_sync_time", FormatUtils.formatDateTime(new Date()));
				AppAlarmManager.getInstance(CalendarObserverService.this).refreshAlarm();
				for (OnCalendarChangeListener listener : mListeners) {
					listener.onChange();
				}
			}
		};
		// true also reports changes to descendant URIs such as events and calendars.
		getContentResolver().registerContentObserver(DBHelper.URI_CALENDAR, true, mObserver);
	}

	@Override
	public void onDestroy() {
		// Unregistered before super.onDestroy, so no further notification reaches the destroyed
		// service.
		getContentResolver().unregisterContentObserver(mObserver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public void addOnCalendarChangeListener(OnCalendarChangeListener listener) {
		mListeners.add(listener);
	}
}
