/*
 * On boot, starts the calendar observer service and then rebuilds the alarm through
 * AppAlarmManager, clearing the stored alarm time before asking it to refresh.
 */
package jp.quadevex.tamanegisoul.sa.action;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.quadevex.tamanegisoul.sa.util.AppAlarmManager;

public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context.getApplicationContext(), CalendarObserverService.class));
		
		AppAlarmManager.getInstance(context).clearAlarmTime();
		AppAlarmManager.getInstance(context).refreshAlarm();
	}
}
