/*
 * Fires the scheduled alarm the way the system would and checks the ringing screen. Setup stores a
 * midnight weekday time, a ringtone, a vibration pattern and a snooze, registers the ringtone with
 * ShadowMediaPlayer and captures the player the activity creates. ring then sends the alarm's
 * PendingIntent, idles the main looper and builds DoAlarmActivity from the intent that was
 * started. Stopping ends playback and vibration and leaves one alarm scheduled, while reaching the
 * longest ringing time snoozes instead.
 */
package jp.quadevex.tamanegisoul.sa.action;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;

import java.time.Duration;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import jp.quadevex.tamanegisoul.sa.AppTestCase;
import jp.quadevex.tamanegisoul.sa.R;
import jp.quadevex.tamanegisoul.sa.util.AppAlarmManager;
import jp.quadevex.tamanegisoul.sa.util.FormatUtils;
import jp.quadevex.tamanegisoul.sa.util.PreferenceUtils;

public class DoAlarmActivityTest extends AppTestCase {
	private static final Uri RINGTONE = Uri.parse("content://media/internal/audio/media/7");
	/**
	 * Holds the player the activity creates, set by the create listener, so tests can check its
	 * state.
	 */
	private final MediaPlayer[] mPlayer = new MediaPlayer[1];

	@Before
	public void setUpAlarm() {
		PreferenceUtils.setString(context, "weekday_time", "00:00");
		PreferenceUtils.setString(context, "ringtone", RINGTONE.toString());
		PreferenceUtils.setString(context, "vibrator", "0,500,500");
		PreferenceUtils.setString(context, "snooze", "5");
		// Registers a 600000 ms track with no preparation delay for the ringtone's data source, so
		// the shadow player can prepare and play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, RINGTONE), new ShadowMediaPlayer.MediaInfo(600000, 0));
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				mPlayer[0] = player;
			}
		});
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
	}

	/** Fires the alarm that refreshAlarm set, at the time it was set for. */
	private DoAlarmActivity ring() throws Exception {
		AppAlarmManager.getInstance(context).refreshAlarm();
		// Stores the current moment as alarm_time before the alarm fires.
		PreferenceUtils.setString(context, "alarm_time", FormatUtils.formatDateTime(new Date()));
		// Sending the earliest scheduled PendingIntent does what the system would do at that time.
		// The idle below delivers it, and the activity it starts is then built with that intent.
		alarms().peekNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(context).getNextStartedActivity();
		return Robolectric.buildActivity(DoAlarmActivity.class, started).setup().get();
	}

	private boolean vibrating() {
		return shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
	}

	@Test
	public void ringsUntilStopped() throws Exception {
		DoAlarmActivity activity = ring();
		assertTrue(mPlayer[0].isPlaying());
		assertTrue(mPlayer[0].isLooping());
		assertTrue(vibrating());
		assertArrayEquals(new long[]{0, 500, 500}, shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
		// While the alarm rings, the regular alarm has already moved on to the next midnight.
		assertEquals(day(1, 0, 0).getTimeInMillis(), alarmTime());

		activity.findViewById(R.id.stop_button).performClick();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mPlayer[0]).getState());
		assertFalse(vibrating());
		assertFalse(PreferenceUtils.isProgressSnooze(context));
		// Stopping leaves only the regular alarm scheduled, with no snooze.
		assertEquals(1, alarms().getScheduledAlarms().size());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void snoozesAfterTheLongestRingingTime() throws Exception {
		PreferenceUtils.setString(context, "max_alarm_time", "1");
		DoAlarmActivity activity = ring();
		// A max_alarm_time of 1 means 60 seconds: at 59 seconds the alarm is still going, and one
		// more second stops it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertTrue(vibrating());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(vibrating());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mPlayer[0]).getState());
		// Timing out sets the snooze flag, ends playback and vibration and finishes the activity,
		// whereas the stop button leaves no snooze.
		assertTrue(PreferenceUtils.isProgressSnooze(context));
		// The snooze beside the next regular alarm.
		assertEquals(2, alarms().getScheduledAlarms().size());
		assertTrue(activity.isFinishing());
	}
}
