/*
 * Writes every message to Android's log under the tag Pedometer: info level for text, error level
 * with the stack trace for exceptions; error(ex) uses the exception's own text as the message.
 */
package com.belmetor.pedometer.core.util;

import android.util.Log;

public class LogUtil {
	private static final String TAG = "Pedometer";

	public static void info(String message) {
		Log.i(TAG, message);
	}

	public static void infoFormat(String format, Object... args) {
		Log.i(TAG, String.format(format, args));
	}

	public static void error(Exception ex) {
		Log.e(TAG, String.valueOf(ex), ex);
	}

	public static void error(Exception ex, String message) {
		Log.e(TAG, message, ex);
	}
}
