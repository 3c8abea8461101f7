/*
 * Callback receiving the alarm time AppAlarmManager has just set or cleared.
 */
package jp.quadevex.tamanegisoul.sa.util;

import java.util.Date;

public interface AppAlarmListener {

	void alarmSet(Date date);
}
