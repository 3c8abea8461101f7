/*
 * A dialog preference that reads its value when the dialog is bound and writes it only on OK,
 * going through PreferenceUtils rather than the Preference persist methods. The stored form is a
 * zero-padded "HH:mm" string, and the checked disabled box corresponds to an absent key.
 */
package jp.quadevex.tamanegisoul.sa.action;

import android.content.Context;
import android.preference.DialogPreference;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TimePicker;

import jp.quadevex.tamanegisoul.sa.R;
import jp.quadevex.tamanegisoul.sa.util.PreferenceUtils;

/**
 * Stores an "HH:mm" time. Switched off, it removes its key so that no alarm comes from it.
 */
public class TimePreference extends DialogPreference {
	/**
	 * Both views are assigned in onBindDialogView, which runs before the dialog can be closed.
	 */
	private TimePicker mTimePicker;
	private CheckBox mDisabledToggle;

	public TimePreference(Context context) {
		super(context, null);
		setDialogLayoutResource(R.layout.time_preference);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		mTimePicker = (TimePicker) view.findViewById(R.id.time);
		mDisabledToggle = (CheckBox) view.findViewById(R.id.toggle_disabled);

		String time = PreferenceUtils.getString(getContext(), getKey());
		mTimePicker.setIs24HourView(true);
		// With no stored time the box starts checked and the picker keeps its own default time.
		mDisabledToggle.setChecked(time == null);
		if (time != null) {
			// The fixed positions rely on the zero-padded form written below: "07:30" gives hour 7
			// from characters 0 and 1, and minute 30 from character 3 onward.
			mTimePicker.setCurrentHour(Integer.valueOf(time.substring(0, 2)));
			mTimePicker.setCurrentMinute(Integer.valueOf(time.substring(3)));
		}
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			// Cancel writes nothing; with the box checked, setString receives null, which removes
			// the key.
			PreferenceUtils.setString(getContext(), getKey(), mDisabledToggle.isChecked() ? null
					: String.format("%02d:%02d", mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute()));
		}
	}
}
