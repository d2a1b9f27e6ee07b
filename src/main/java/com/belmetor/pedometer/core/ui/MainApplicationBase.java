/*
 * Static holders with no locking; setContext keeps only the application context, and getString
 * throws NullPointerException until setContext has run.
 */
package com.belmetor.pedometer.core.ui;

import android.content.Context;

/**
 * Holds the application context, for strings and the database, and the flag that one Bluetooth
 * exchange is running.
 */
public class MainApplicationBase {
	private static Context mContext;
	/**
	 * Volatile, so a flag set on one thread is seen by the next check on another.
	 */
	private static volatile boolean mBleWorking = false;

	public static void setContext(Context context) {
		mContext = context.getApplicationContext();
	}

	public static Context getContext() {
		return mContext;
	}

	public static String getString(int resId) {
		return mContext.getString(resId);
	}

	public static boolean isBleWorking() {
		return mBleWorking;
	}

	public static void setBleWorking(boolean working) {
		mBleWorking = working;
	}
}
