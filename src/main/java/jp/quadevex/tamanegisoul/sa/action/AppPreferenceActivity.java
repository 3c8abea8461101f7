/*
 * Builds the settings screen in code from a single PreferenceScreen, adding each entry through
 * addPreference so that its key and title are set before it joins the screen. Every entry saves
 * into the default shared preferences under its key, the same store that PreferenceUtils reads.
 * While the activity is in the foreground it listens to that store. A change to the account,
 * either alarm time or the weekly holiday asks AppAlarmManager to refresh the alarm, while changes
 * to sound, vibration, snooze or ringing time do not.
 */
package jp.quadevex.tamanegisoul.sa.action;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;

import java.util.Arrays;

import jp.quadevex.tamanegisoul.sa.R;
import jp.quadevex.tamanegisoul.sa.util.AppAlarmManager;

/**
 * The app's settings. The screen is built in code; a change of a setting that the next alarm
 * depends on reschedules it.
 */
public class AppPreferenceActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The screen must be set before any addPreference call, because addPreference reaches it
		// through getPreferenceScreen().
		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
		setPreferenceScreen(screen);

		// Labels and stored values are both the account names, so the account key holds the name
		// that AppAccountManager.getAccount later matches; with no Google account the list is
		// empty.
		Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
		String[] names = new String[accounts.length];
		for (int i = 0; i < accounts.length; i++) {
			names[i] = accounts[i].name;
		}
		addListPreference("account", "アカウント", names, names);

		addPreference(new TimePreference(this), "weekday_time", "平日のアラーム時刻");
		addPreference(new TimePreference(this), "holiday_time", "休日のアラーム時刻");
		addListPreference("holiday_of_week", "毎週の休日", getResources().getStringArray(R.array.array_holiday_of_week),
				getResources().getStringArray(R.array.array_holiday_of_week_value));

		// TYPE_ALARM limits the picker to alarm sounds; the chosen URI is stored as a string that
		// PreferenceUtils.getRingtone parses back.
		RingtonePreference ringtone = new RingtonePreference(this);
		ringtone.setRingtoneType(RingtoneManager.TYPE_ALARM);
		addPreference(ringtone, "ringtone", "アラーム音");

		addListPreference("vibrator", "バイブレーション", getResources().getStringArray(R.array.array_vibrator),
				getResources().getStringArray(R.array.array_vibrator_value));
		addListPreference("snooze", "スヌーズ間隔", getResources().getStringArray(R.array.array_snooze),
				getResources().getStringArray(R.array.array_snooze_value));
		addListPreference("max_alarm_time", "最長鳴動時間", getResources().getStringArray(R.array.array_max_alarm_time),
				getResources().getStringArray(R.array.array_max_alarm_time_value));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered in onResume and removed in onPause, so the listener is only active while the
		// screen is in the foreground and is never left registered after a pause.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// The account decides which calendar events count.
		if (Arrays.asList("account", "weekday_time", "holiday_time", "holiday_of_week").contains(key)) {
			AppAlarmManager.getInstance(this).refreshAlarm();
		}
	}

	/**
	 * Entries are the labels shown and values are the strings stored, matched by index, so both
	 * arrays need the same length.
	 */
	private void addListPreference(String key, String title, String[] entries, String[] values) {
		ListPreference preference = new ListPreference(this);
		preference.setEntries(entries);
		preference.setEntryValues(values);
		addPreference(preference, key, title);
	}

	private void addPreference(Preference preference, String key, String title) {
		preference.setKey(key);
		preference.setTitle(title);
		getPreferenceScreen().addPreference(preference);
	}
}
