/*
 * Reads calendar fields out of a Date and converts dates to and from text. Every field read goes
 * through one private lookup that builds a fresh Calendar in the device's default time zone, so
 * the results follow that zone. Formatting and parsing build a new US-locale SimpleDateFormat on
 * each call, so no formatter is shared between calls or threads.
 */
package com.belmetor.getTogether.utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateHelper {
	public enum DateFormatType {
		yyyyMMddd("yyyy-MM-dd");

		private final String pattern;

		DateFormatType(String pattern) {
			this.pattern = pattern;
		}
	}

	private static int get(Date date, int field) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar.get(field);
	}

	public static int getSeconds(Date date) {
		return get(date, Calendar.SECOND);
	}

	public static int getMinutes(Date date) {
		return get(date, Calendar.MINUTE);
	}

	public static int getHours(Date date) {
		return get(date, Calendar.HOUR_OF_DAY);
	}

	// Day of the month, 1 to 31.
	public static int getDay(Date date) {
		return get(date, Calendar.DAY_OF_MONTH);
	}

	// Zero-based month, 0 for January.
	public static int getMonth(Date date) {
		return get(date, Calendar.MONTH);
	}

	public static int getYear(Date date) {
		return get(date, Calendar.YEAR);
	}

	public static String formatTime(Date date) {
		return new SimpleDateFormat("HH:mm:ss", Locale.US).format(date);
	}

	public static String format(Date date, DateFormatType type) {
		return new SimpleDateFormat(type.pattern, Locale.US).format(date);
	}

	// Returns null when the text does not match the format.
	public static Date parse(String text, DateFormatType type) {
		SimpleDateFormat format = new SimpleDateFormat(type.pattern, Locale.US);
		// Strict parsing: text such as a month of 13 fails and yields null instead of rolling over
		// into the next year.
		format.setLenient(false);
		try {
			return format.parse(text);
		} catch (ParseException ex) {
			return null;
		}
	}
}
