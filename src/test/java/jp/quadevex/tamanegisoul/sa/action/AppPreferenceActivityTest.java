/*
 * Drives the preference screen the way a user would, then reads each setting back through
 * PreferenceUtils to check that the stored value is the one the alarm code reads. List entries are
 * chosen by index. The time setting goes through its dialog, where a checkbox switches the time
 * off. The ringtone goes through the system picker, and the test feeds the picker's result back
 * with Robolectric.
 */
package jp.quadevex.tamanegisoul.sa.action;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.ListPreference;
import android.widget.CheckBox;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.quadevex.tamanegisoul.sa.AppTestCase;
import jp.quadevex.tamanegisoul.sa.R;
import jp.quadevex.tamanegisoul.sa.util.PreferenceUtils;

public class AppPreferenceActivityTest extends AppTestCase {

	private AppPreferenceActivity mActivity;

	/**
	 * Setting the value index stores the entry value at that position, so index 0 stores the first
	 * entry value declared for the key.
	 */
	private void chooseFromList(String key, int index) {
		((ListPreference) mActivity.findPreference(key)).setValueIndex(index);
	}

	private AlertDialog openDialog(String key) {
		// ShadowAlertDialog records the latest dialog shown, so this returns the dialog the click
		// opened, as long as nothing else shows a dialog in between.
		mActivity.findPreference(key).performClick(mActivity.getPreferenceScreen());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void setTime(AlertDialog dialog, boolean disabled, int hour, int minute) {
		((CheckBox) dialog.findViewById(R.id.toggle_disabled)).setChecked(disabled);
		((TimePicker) dialog.findViewById(R.id.time)).setCurrentHour(hour);
		((TimePicker) dialog.findViewById(R.id.time)).setCurrentMinute(minute);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void storesWhatTheAlarmReads() {
		// The account is removed first, so the check below passes only if choosing the first entry
		// stores it again.
		PreferenceUtils.remove(context, "account");
		mActivity = Robolectric.setupActivity(AppPreferenceActivity.class);
		chooseFromList("account", 0);
		assertEquals(ACCOUNT, PreferenceUtils.getString(context, "account"));
		// Midnight has already passed today, so enabling 00:00 schedules the alarm for the next
		// day's midnight.
		setTime(openDialog("weekday_time"), false, 0, 0);
		assertEquals("00:00", PreferenceUtils.getString(context, "weekday_time"));
		assertEquals(day(1, 0, 0).getTimeInMillis(), alarmTime());
		chooseFromList("holiday_of_week", 0);
		assertEquals("17", PreferenceUtils.getString(context, "holiday_of_week"));
		// The second vibrator entry gives the pattern 0, 500, 500, while the first entry gives a
		// null pattern.
		chooseFromList("vibrator", 1);
		assertArrayEquals(new long[]{0, 500, 500}, PreferenceUtils.getVibratorPattern(context));
		chooseFromList("vibrator", 0);
		assertNull(PreferenceUtils.getVibratorPattern(context));
		chooseFromList("snooze", 0);
		assertEquals(Integer.valueOf(5), PreferenceUtils.getInteger(context, "snooze"));
		chooseFromList("max_alarm_time", 0);
		// The first max_alarm_time entry is stored as 1, which DoAlarmActivityTest shows means 60
		// seconds of ringing before a snooze.
		assertEquals(Integer.valueOf(1), PreferenceUtils.getInteger(context, "max_alarm_time"));

		mActivity.findPreference("ringtone").performClick(mActivity.getPreferenceScreen());
		Intent picker = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		Uri ringtone = Uri.parse("content://media/internal/audio/media/7");
		// The picker's result is delivered as RESULT_OK carrying a picked URI, and that URI
		// becomes the stored ringtone.
		shadowOf(mActivity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, ringtone));
		assertEquals(ringtone, PreferenceUtils.getRingtone(context));
	}

	@Test
	public void timeCanBeSwitchedOffAndOn() {
		// A stored 06:45 makes the dialog open with the box unchecked and the picker at 45
		// minutes.
		PreferenceUtils.setString(context, "holiday_time", "06:45");
		mActivity = Robolectric.setupActivity(AppPreferenceActivity.class);
		AlertDialog dialog = openDialog("holiday_time");
		assertFalse(((CheckBox) dialog.findViewById(R.id.toggle_disabled)).isChecked());
		assertEquals(Integer.valueOf(45), ((TimePicker) dialog.findViewById(R.id.time)).getCurrentMinute());
		// Checking the box turns the holiday time off even though a time is entered, so getTime
		// gives null, and reopening the dialog shows the box still checked.
		setTime(dialog, true, 6, 45);
		assertNull(PreferenceUtils.getTime(context, "holiday_time"));

		dialog = openDialog("holiday_time");
		assertTrue(((CheckBox) dialog.findViewById(R.id.toggle_disabled)).isChecked());
		setTime(dialog, false, 7, 5);
		// Hours and minutes are stored zero-padded, so 7 and 5 become 07:05.
		assertEquals("07:05", PreferenceUtils.getString(context, "holiday_time"));
	}
}
