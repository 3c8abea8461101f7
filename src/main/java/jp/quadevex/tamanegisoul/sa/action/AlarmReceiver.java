/*
 * Turns any broadcast it receives into a launch of the alarm screen, DoAlarmActivity.
 */
package jp.quadevex.tamanegisoul.sa.action;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent alarmIntent = new Intent(context, DoAlarmActivity.class);
		// The context here is not an activity, so starting an activity from it requires
		// FLAG_ACTIVITY_NEW_TASK.
		alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(alarmIntent);
	}
}
