/*
 * The app's main screen shows the next alarm time, today's date with any holiday name stored for
 * it, a snooze-cancel button, the last sync time, and the calendar events of the coming seven days
 * whose titles end in +alarm, -alarm or #alarm. validateView redraws all of this. It runs on
 * resume and whenever one of three sources set up in onCreate fires: a change notice from the
 * bound CalendarObserverService, the AppAlarmManager alarm-set listener, or a change to the
 * "account" preference. Changes to "alarm_time" or "is_progress_snooze" refresh the home-screen
 * widget instead. onDestroy closes the list cursor, unbinds the service and unregisters the
 * preference listener.
 */
package jp.quadevex.tamanegisoul.sa.action;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import jp.quadevex.tamanegisoul.sa.BuildConfig;
import jp.quadevex.tamanegisoul.sa.R;
import jp.quadevex.tamanegisoul.sa.util.AppAccountManager;
import jp.quadevex.tamanegisoul.sa.util.AppAlarmListener;
import jp.quadevex.tamanegisoul.sa.util.AppAlarmManager;
import jp.quadevex.tamanegisoul.sa.util.AppUncaughtExceptionHandler;
import jp.quadevex.tamanegisoul.sa.util.DBHelper;
import jp.quadevex.tamanegisoul.sa.util.ErrorReporter;
import jp.quadevex.tamanegisoul.sa.util.FormatUtils;
import jp.quadevex.tamanegisoul.sa.util.LogUtil;
import jp.quadevex.tamanegisoul.sa.util.PreferenceUtils;

public class DashboardActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Account the schedule list was last queried for; refreshScheduleListAdapter runs a new query
	 * only when AppAccountManager returns an object that is not this one.
	 */
	private Account mCurrentAccount;
	/**
	 * Stays null until an account exists; it is created once, and later queries swap their cursor
	 * into it.
	 */
	private CursorAdapter mScheduleListAdapter;
	/**
	 * Kept so onDestroy can unbind; it stays null when onCreate returns early after a recorded
	 * error.
	 */
	private ServiceConnection mServiceConnection;

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if (BuildConfig.DEBUG) {
			LogUtil.d("DashboardActivity.onSharedPreferenceChanged(key->%s)", key);
		}
		
		// An account change reruns validateView, which rebuilds the event list for the new
		// account; other keys besides the three checked here are ignored.
		if (key.equals("account")) {
			validateView();
		} else if (key.equals("alarm_time") || key.equals("is_progress_snooze")) {
			SimpleWidgetProvider.validateView(getApplicationContext());
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Installed before anything else, so an uncaught exception on any thread of the app
		// reaches AppUncaughtExceptionHandler.
		Thread.setDefaultUncaughtExceptionHandler(new AppUncaughtExceptionHandler(getApplicationContext()));
		
		// After a recorded error, the layout and listeners are skipped; onResume then shows the
		// error dialog and does not call validateView, which needs the layout.
		if (ErrorReporter.isErrorOccured()) {
			return;
		}
		
		setContentView(R.layout.dashboard);
		
		final Intent intent = new Intent(getApplicationContext(), CalendarObserverService.class);

		// The service is started as well as bound, so it keeps running after onDestroy unbinds it.
		startService(intent);
		bindService(intent, mServiceConnection = new ServiceConnection() {
			
			@Override
			public void onServiceDisconnected(ComponentName name) {
				;
			}
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				if (BuildConfig.DEBUG) {
					LogUtil.d("DashboardActivity.ServiceConnection.onServiceConnected()");
				}
				((CalendarObserverService.LocalBinder) service).getService().addOnCalendarChangeListener(new CalendarObserverService.OnCalendarChangeListener(){

					@Override
					public void onChange() {
						if (BuildConfig.DEBUG) {
							LogUtil.d("DashboardActivity.CalendarObserverService.OnCalendarChangeListener.onChange()");
						}
						validateView();
					}
				});
			}
		}, Context.BIND_AUTO_CREATE);
		
		// Redraws whenever AppAlarmManager reports a newly set alarm.
		AppAlarmManager.getInstance(this).registerAppAlarmListener(new AppAlarmListener(){
			@Override
			public void alarmSet(Date date) {
				if (BuildConfig.DEBUG) {
					LogUtil.d("DashboardActivity.AppAlarmListener.onChange(%s)", date);
				}
				validateView();				
			}
		});
		
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).registerOnSharedPreferenceChangeListener(this);
		
		findViewById(R.id.sync_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Account account = AppAccountManager.getInstance(DashboardActivity.this).getAccount();
				// With no account, the click does nothing; validateView also disables this button
				// when the "account" preference is unset.
				if (account != null) {
					Toast toast = Toast.makeText(DashboardActivity.this, "しばらくすると同期が完了します", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
					toast.show();
					
					// Asks the platform to sync the account for the calendar authority taken from
					// DBHelper.URI_CALENDAR, with no extras; the toast above says the result
					// arrives later.
					ContentResolver.requestSync(account, DBHelper.URI_CALENDAR.getAuthority(), new Bundle());					
				}
			}
		});
		findViewById(R.id.calendar_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DashboardActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/calendar")));				
			}
		});
		
		findViewById(R.id.cancel_snooze_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hidden at once; validateView later sets the same visibility from
				// isProgressSnooze.
				findViewById(R.id.cancel_snooze_button).setVisibility(View.GONE);
				// The snooze is dropped first, then refreshAlarm runs so the alarm is scheduled
				// again without it.
				AppAlarmManager.getInstance(DashboardActivity.this).cancelSnooze();
				AppAlarmManager.getInstance(DashboardActivity.this).refreshAlarm();
			}
		});
		
		((ListView) findViewById(R.id.schedule_list)).setEmptyView(findViewById(R.id.schedule_list_is_empty));
		((ListView) findViewById(R.id.schedule_list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent calendarIntent = new Intent(parent.getContext(), CalendarEventActivity.class);
				// Passes the row's _id from the cursor as the "_id" extra; the add button below
				// starts the same activity without that extra.
				calendarIntent.putExtra("_id", parent.getAdapter().getItemId(position));
				DashboardActivity.this.startActivity(calendarIntent);
				
			}
		});
		findViewById(R.id.add_event_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DashboardActivity.this.startActivity(new Intent(DashboardActivity.this, CalendarEventActivity.class));
			}
		});
		findViewById(R.id.preference_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DashboardActivity.this.startActivity(new Intent(DashboardActivity.this, AppPreferenceActivity.class));
			}
		});
		findViewById(R.id.holiday_list_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DashboardActivity.this.startActivity(new Intent(DashboardActivity.this, HolidayListActivity.class));
			}
		});
		findViewById(R.id.help_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createHelpDialog().show();
			}
		});
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Only one warning dialog is shown: a missing weekday and holiday time is checked before a
		// missing ringtone and vibration. validateView still runs behind the dialog.
		if (ErrorReporter.isErrorOccured()) {
			ErrorReporter.showConfirmDialog(this);
		} else {
			if (PreferenceUtils.getString(this, "weekday_time") == null
					&&  PreferenceUtils.getString(this, "holiday_time") == null) {
				showPreferenceNotSetDialog("アラーム時刻を設定してください");
			} else 	if (PreferenceUtils.getRingtone(this) == null
					&&  PreferenceUtils.getVibratorPattern(this) == null) {
				showPreferenceNotSetDialog("音またはバイブレーターを設定してください");
			}
			
			validateView();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The adapter is null when no account was ever found, so there is no cursor to close.
		if (mScheduleListAdapter != null) {
			mScheduleListAdapter.getCursor().close();
		}
		if (mServiceConnection != null) {
			unbindService(mServiceConnection);
		}

		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
	}

	private void validateView() {
		// Both buttons need an account, so they are enabled only when the "account" preference
		// holds a value.
		findViewById(R.id.sync_button).setEnabled(PreferenceUtils.getString(this, "account") != null);
		findViewById(R.id.add_event_button).setEnabled(PreferenceUtils.getString(this, "account") != null);
		
		String date = FormatUtils.formatDateTimeDisplay(AppAlarmManager.getInstance(this).getAlarmTime());
		// A null result from formatting is shown as the not-set message.
		date = date == null ? "アラーム未設定" : date;
		((TextView) findViewById(R.id.next_alarm_text)).setText(date);
		((TextView) findViewById(R.id.day_notation)).setText(getTodayDescription());
		findViewById(R.id.cancel_snooze_button).setVisibility(PreferenceUtils.isProgressSnooze(this) ? View.VISIBLE : View.GONE);
		
		// The adapter gets a new cursor only when the account changes; requery reloads the current
		// cursor so calendar edits for the same account appear.
		refreshScheduleListAdapter();
		if (mScheduleListAdapter != null) {
			mScheduleListAdapter.getCursor().requery();
		}
		
		((TextView) findViewById(R.id.schedule_sync_time)).setText(FormatUtils.formatDateTimeDisplay(PreferenceUtils.getDateTime(this, "latest_sync_time")));
	}
	
	/**
	 * Looks up today's row in the local holiday table by its formatted date and appends its name
	 * after the displayed date. With no row, the description is empty and only the date is shown.
	 * The database is opened for each call and closed in finally.
	 */
	private String getTodayDescription() {
		Date today = new Date();
		String description = "";
		
		SQLiteDatabase db = null;
		
		try {
			db = new DBHelper(this).getReadableDatabase();
			Cursor cursor = db.query("holiday", null, "date=?", new String[]{FormatUtils.formatDate(today)}, null, null, null);
			// If several rows share the date, only the first is used.
			if (cursor.moveToFirst()) {
				description = cursor.getString(cursor.getColumnIndex("name"));
			}
			cursor.close();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		
		return String.format("今日は%s%sです", FormatUtils.formatDateDisplay(today), description);
	}
	
	/**
	 * Has a single button that opens the preferences screen; no cancel button is set.
	 */
	private void showPreferenceNotSetDialog(String message) {
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setMessage(message);
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, "設定する", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DashboardActivity.this.startActivity(new Intent(DashboardActivity.this, AppPreferenceActivity.class));
			}
		});
		dialog.show();
	}

	private AlertDialog createHelpDialog() {
		String version = "不明";
		// If the package lookup fails, the version stays the fallback text set above.
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			;
		}
		
		
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setMessage(String.format("Installed ver.%s\nサポートページに移動しますか？", version));
		// OK opens the support page in a browser, and Cancel only dismisses the dialog.
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://support.example/wiki/FrontPage")));
			}
		});
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return dialog;
	}
	
	/**
	 * Does nothing without an account, so the list keeps its previous adapter or has none. The
	 * three queries below differ only in the account column. Each keeps events from the start of
	 * the current day, computed by SQLite from 'now', up to seven days later, whose titles end in
	 * +alarm, -alarm or #alarm, ordered by start time.
	 */
	private void refreshScheduleListAdapter() {
		final Account account = AppAccountManager.getInstance(this).getAccount();
		if (account != null && mCurrentAccount != account) {
			mCurrentAccount = account;
			
			Cursor cursor = null;
			
			// The account column differs by platform level: account_name from 14 on,
			// Calendars._sync_account below 8, and _sync_account for 8 through 13.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				// strftime('%s', …) gives seconds, and appending '000' scales them to the
				// milliseconds stored in dtstart; for example, 1700000000 seconds becomes the
				// bound 1700000000000.
				cursor = getContentResolver().query(
						DBHelper.URI_CALENDAR_EVENTS,
						new String[]{"_id","title","dtstart","allDay"},
						"account_name=?" +
						" and dtstart>=strftime('%s', datetime('now','start of day')) || '000'" +
						" and dtstart<=strftime('%s', datetime(datetime('now','start of day')),'7 days') || '000'" +
						" and (title like '%+alarm' or title like '%-alarm' or title like '%#alarm')",
						new String[]{account.name},
						"dtstart");
			} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) { 
				cursor = getContentResolver().query(
						DBHelper.URI_CALENDAR_EVENTS,
						new String[]{"_id","title","dtstart","allDay"},
						"Calendars._sync_account=?" +
						" and dtstart>=strftime('%s', datetime('now','start of day')) || '000'" +
						" and dtstart<=strftime('%s', datetime(datetime('now','start of day')),'7 days') || '000'" +
						" and (title like '%+alarm' or title like '%-alarm' or title like '%#alarm')",
						new String[]{account.name},
						"dtstart");
			} else {
				cursor = getContentResolver().query(
						DBHelper.URI_CALENDAR_EVENTS,
						new String[]{"_id","title","dtstart","allDay"},
						"_sync_account=?" +
						" and dtstart>=strftime('%s', datetime('now','start of day')) || '000'" +
						" and dtstart<=strftime('%s', datetime(datetime('now','start of day')),'7 days') || '000'" +
						" and (title like '%+alarm' or title like '%-alarm' or title like '%#alarm')",
						new String[]{account.name},
						"dtstart");
			}
			
			// On the first call, the adapter is created and attached to the ListView; on later
			// calls, changeCursor swaps the new cursor in and closes the old one.
			if (mScheduleListAdapter == null) {
				mScheduleListAdapter = new SimpleCursorAdapter(this,
						android.R.layout.simple_list_item_2,
						cursor,
						new String[]{"title", "dtstart"},
						new int[]{android.R.id.text1, android.R.id.text2});
				((SimpleCursorAdapter) mScheduleListAdapter).setViewBinder(new SimpleCursorAdapter.ViewBinder(){
					@Override
					public boolean setViewValue(View view, Cursor cursor,
							int columnIndex) {
						// Columns are read by position in the projection, with 1 as title and 2 as
						// dtstart; the text stays null for any other view. Returning true means
						// the adapter does no binding of its own.
						String text = null;
						if (view.getId() == android.R.id.text1) {
							text = cursor.getString(1);
						} else if (view.getId() == android.R.id.text2) {
							// dtstart is in milliseconds, which is the unit Date(long) takes.
							Date date = new Date(cursor.getLong(2));
							if (cursor.getString(1).contains("-alarm")) {
								// -alarmの予定は日付のみ
								text = FormatUtils.formatDateDisplay(date);
							} else {
								text = FormatUtils.formatDateTimeDisplay(date);
							}
						}
						
						((TextView) view).setText(text);
						
						return true;
					}
				});
				((ListView) findViewById(R.id.schedule_list)).setAdapter(mScheduleListAdapter);
			} else {
				mScheduleListAdapter.changeCursor(cursor);
			}
		}
		
	}
}
