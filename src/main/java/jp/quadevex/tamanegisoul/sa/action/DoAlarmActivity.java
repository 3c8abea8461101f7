/*
 * Starts sound, vibration and an optional timeout in onCreate, shows over the lock screen, turns
 * the screen on, and asks AppAlarmManager to refresh straight away. Two paths end the ringing: the
 * Stop button, which cancels the snooze, and mTimeout, which sets one. Both first call stopAlarm,
 * which undoes everything startAlarm created.
 */
package jp.quadevex.tamanegisoul.sa.action;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;

import java.io.IOException;

import jp.quadevex.tamanegisoul.sa.R;
import jp.quadevex.tamanegisoul.sa.util.AppAlarmManager;
import jp.quadevex.tamanegisoul.sa.util.LogUtil;
import jp.quadevex.tamanegisoul.sa.util.PreferenceUtils;

/**
 * Rings with the chosen ringtone and vibration until Stop is pressed. Left ringing for the
 * longest ringing time, it stops by itself and sets a snooze.
 */
public class DoAlarmActivity extends Activity {
	private MediaPlayer mMediaPlayer;
	private Vibrator mVibrator;
	/**
	 * Created along with the activity on the main thread, so mTimeout runs on the same thread as
	 * the Stop handler.
	 */
	private Handler mHandler = new Handler();

	private Runnable mTimeout = new Runnable() {
		@Override
		public void run() {
			stopAlarm();
			AppAlarmManager.getInstance(DoAlarmActivity.this).setSnooze();
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets the alarm appear over a locked device and wakes the display.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		setContentView(R.layout.do_alarm);

		findViewById(R.id.stop_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopAlarm();
				AppAlarmManager.getInstance(DoAlarmActivity.this).cancelSnooze();
				finish();
			}
		});

		startAlarm();
		// The alarm that fired is in the past now, so this schedules the next one.
		AppAlarmManager.getInstance(this).refreshAlarm();
	}

	private void startAlarm() {
		Uri ringtone = PreferenceUtils.getRingtone(this);
		if (ringtone != null) {
			// The player is assigned before prepare, so stopAlarm still releases it even when
			// setup throws.
			mMediaPlayer = new MediaPlayer();
			try {
				mMediaPlayer.setDataSource(this, ringtone);
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
				// Looping keeps the ringtone going until stopAlarm releases the player.
				mMediaPlayer.setLooping(true);
				mMediaPlayer.prepare();
				mMediaPlayer.start();
			} catch (IOException e) {
				LogUtil.e("DoAlarmActivity.startAlarm()", e);
			}
		}

		long[] pattern = PreferenceUtils.getVibratorPattern(this);
		if (pattern != null) {
			mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			// Repeats from the start of the pattern until cancelled.
			mVibrator.vibrate(pattern, 0);
		}

		// max_alarm_time is stored in minutes: a value of 5 posts mTimeout after 300,000 ms. With
		// no value set, the alarm rings until Stop is pressed.
		Integer minute = PreferenceUtils.getInteger(this, "max_alarm_time");
		if (minute != null) {
			mHandler.postDelayed(mTimeout, minute * 60 * 1000L);
		}
	}

	private void stopAlarm() {
		// Removing the pending timeout first means a Stop press cannot be followed by a late
		// setSnooze.
		mHandler.removeCallbacks(mTimeout);
		if (mMediaPlayer != null) {
			// Each field is nulled after release, so a second stopAlarm call does nothing.
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		if (mVibrator != null) {
			mVibrator.cancel();
			mVibrator = null;
		}
	}
}
