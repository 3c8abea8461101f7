/*
 * Converts between Date or Calendar and the app's strings: minute-precision storage forms used for
 * preferences and database keys, and locale-dependent display forms. Each formatter is a shared
 * static SimpleDateFormat, which is not thread-safe, so every method locks on the one it uses. All
 * methods map null input to null, and the Calendar overloads delegate through getTime().
 */
package jp.quadevex.tamanegisoul.sa.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class FormatUtils {

	/**
	 * Storage patterns are zero-padded and run from the largest field down, so their strings
	 * compare lexicographically in time order, which AppAlarmManager relies on. All formatters
	 * take the default locale and time zone when the class loads.
	 */
	private static final SimpleDateFormat FORMAT_DATE = new SimpleDateFormat("yyyy-MM-dd");

	private static final SimpleDateFormat FORMAT_DATETIME =
			new SimpleDateFormat("yyyy-MM-dd HH:mm");

	/**
	 * Display patterns name the day in the default locale and are never parsed back.
	 */
	private static final SimpleDateFormat FORMAT_DATE_DISPLAY =
			new SimpleDateFormat("yyyy/M/d (E)");

	private static final SimpleDateFormat FORMAT_TIME_DISPLAY = new SimpleDateFormat("HH:mm");

	private static final SimpleDateFormat FORMAT_DATETIME_DISPLAY =
			new SimpleDateFormat("yyyy/M/d (E) HH:mm");

	/**
	 * Same pattern as FORMAT_TIME_DISPLAY, but a separate instance and lock, used for time keys
	 * and parsing.
	 */
	private static final SimpleDateFormat FORMAT_TIME = new SimpleDateFormat("HH:mm");

	/**
	 * Short day name followed by a fixed suffix character.
	 */
	private static final SimpleDateFormat FORMAT_DAY_OF_WEEK = new SimpleDateFormat("E\u66dc");

	public final static String formatDate(Calendar date) {
		return date == null ? null : formatDate(date.getTime());
	}

	public final static String formatDate(Date date) {
		if (date == null) {
			return null;
		}

		synchronized (FORMAT_DATE) {
			return FORMAT_DATE.format(date);
		}
	}

	public final static Date parseDate(String date) {
		if (date == null) {
			return null;
		}

		synchronized (FORMAT_DATE) {
			try {
				// On unparsable input the stack trace is printed, the assertion fails only when
				// assertions are enabled, and null is returned.
				return FORMAT_DATE.parse(date);
			} catch (ParseException e) {
				e.printStackTrace();
				assert false; // Don't reach here.
			}
		}
		return null;
	}

	public final static String formatDateTime(Calendar date) {
		return date == null ? null : formatDateTime(date.getTime());
	}

	public final static String formatDateTime(Date date) {
		if (date == null) {
			return null;
		}

		synchronized (FORMAT_DATETIME) {
			return FORMAT_DATETIME.format(date);
		}
	}

	public final static Date parseDateTime(String date) {
		if (date == null) {
			return null;
		}

		synchronized (FORMAT_DATETIME) {
			try {
				return FORMAT_DATETIME.parse(date);
			} catch (ParseException e) {
				e.printStackTrace();
				assert false; // Don't reach here.
			}
		}
		return null;
	}

	public final static String formatDateTimeDisplay(Calendar date) {
		return date == null ? null : formatDateTimeDisplay(date.getTime());
	}

	public final static String formatDateTimeDisplay(Date date) {
		if (date == null) {
			return null;
		}

		synchronized (FORMAT_DATETIME_DISPLAY) {
			return FORMAT_DATETIME_DISPLAY.format(date);
		}
	}

	public final static String formatDateDisplay(Date date) {
		if (date == null) {
			return null;
		}

		synchronized (FORMAT_DATE_DISPLAY) {
			return FORMAT_DATE_DISPLAY.format(date);
		}
	}

	public final static String formatTimeDisplay(Date date) {
		if (date == null) {
			return null;
		}

		synchronized (FORMAT_TIME_DISPLAY) {
			return FORMAT_TIME_DISPLAY.format(date);
		}
	}

	public final static String formatTime(Calendar date) {
		return date == null ? null : formatTime(date.getTime());
	}

	public final static String formatTime(Date date) {
		if (date == null) {
			return null;
		}

		synchronized (FORMAT_TIME) {
			return FORMAT_TIME.format(date);
		}
	}

	public final static Date parseTime(String date) {
		if (date == null) {
			return null;
		}

		synchronized (FORMAT_TIME) {
			try {
				// The result carries only hour and minute; date fields keep the formatter's
				// defaults, which is why createDate copies the day in.
				return FORMAT_TIME.parse(date);
			} catch (ParseException e) {
				e.printStackTrace();
				assert false; // Don't reach here.
			}
		}
		return null;
	}


	public final static String formatDayOfWeek(Date date) {
		if (date == null) {
			return null;
		}

		synchronized (FORMAT_DAY_OF_WEEK) {
			return FORMAT_DAY_OF_WEEK.format(date);
		}
	}
}
