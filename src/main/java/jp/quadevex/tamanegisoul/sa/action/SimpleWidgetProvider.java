/*
 * Builds one RemoteViews holding the next-alarm text and pushes it to every instance of this
 * widget at once, both from the system's onUpdate and whenever other code calls validateView
 * directly.
 */
package jp.quadevex.tamanegisoul.sa.action;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

import jp.quadevex.tamanegisoul.sa.R;
import jp.quadevex.tamanegisoul.sa.util.AppAlarmManager;
import jp.quadevex.tamanegisoul.sa.util.FormatUtils;
import jp.quadevex.tamanegisoul.sa.util.PreferenceUtils;

/**
 * Home-screen widget showing the next alarm and whether a snooze is running.
 */
public class SimpleWidgetProvider extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		validateView(context);
	}

	/**
	 * Redraws every widget of this provider.
	 */
	public static void validateView(Context context) {
		// A null from formatDateTimeDisplay is replaced on the next line by the not-set message;
		// the snooze text is then appended on a second line.
		String text = FormatUtils.formatDateTimeDisplay(AppAlarmManager.getInstance(context).getAlarmTime());
		text = text == null ? "アラーム未設定" : text;
		if (PreferenceUtils.isProgressSnooze(context)) {
			text += "\nスヌーズ中";
		}

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
		views.setTextViewText(R.id.next_time_text, text);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		// The ids are looked up here rather than taken from onUpdate, so the static call needs no
		// ids and still updates every instance.
		manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(context, SimpleWidgetProvider.class)), views);
	}
}
