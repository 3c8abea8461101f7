package jp.quadevex.tamanegisoul.sa.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.quadevex.tamanegisoul.sa.AppTestCase;
import jp.quadevex.tamanegisoul.sa.R;
import jp.quadevex.tamanegisoul.sa.action.DashboardActivity;

public class ErrorReporterTest extends AppTestCase {

	@Test
	public void crashIsHandedOnAndReportedAtTheNextStart() {
		final Throwable[] handedOn = new Throwable[1];
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				handedOn[0] = ex;
			}
		});
		try {
			startDashboard();
			RuntimeException crash = new RuntimeException("crash for the report");
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
			assertEquals(crash, handedOn[0]);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}

		DashboardActivity activity = startDashboard().get();
		assertNull(activity.findViewById(R.id.next_alarm_text));
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("crash for the report"));
		assertTrue(activity.isFinishing());

		ShadowAlertDialog.reset();
		assertNotNull(startDashboard().get().findViewById(R.id.next_alarm_text));
	}
}
