/*
 * Creates and opens the app's SQLite file and shares one helper for it. The business objects reach
 * the database only through getInstance, and the four tables are created together the first time
 * the file is opened.
 */
package com.belmetor.pedometer.core.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belmetor.pedometer.core.ui.MainApplicationBase;

/**
 * The pedometer database: the user, the band's target, day records and sleep records. Record
 * dates (optDate) are kept as yyyy-MM-dd text, other dates as milliseconds.
 */
public class PEDDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Created lazily by getInstance and kept for the life of the process.
	 */
	static PEDDatabaseHelper mDatabaseHelper = null;

	public static final String TABLE_USER = "ped_user_info";
	public static final String TABLE_TARGET = "ped_target";
	public static final String TABLE_PEDOMETER_DATA = "ped_pedometer_data";
	public static final String TABLE_SLEEP_DATA = "ped_sleep_data";

	/**
	 * Record rows point to their target by targetId and targets to their user by userId; these
	 * links are plain columns with no foreign-key constraints, and every table has a text primary
	 * key.
	 */
	private static final String[] SCHEMA = {
			"CREATE TABLE " + TABLE_USER + " (userId TEXT PRIMARY KEY, age INTEGER, gender INTEGER,"
					+ " height REAL, weight REAL, stride REAL, measureFormat INTEGER,"
					+ " targetStep INTEGER, watchUuid TEXT, watchName TEXT)",
			"CREATE TABLE " + TABLE_TARGET + " (targetId TEXT PRIMARY KEY, userId TEXT,"
					+ " targetStep INTEGER, targetDistance REAL, targetCalorie INTEGER,"
					+ " remainStep INTEGER, remainDistance REAL, remainCalorie INTEGER,"
					+ " pedoDataCount INTEGER, sleepDataCount INTEGER, alertFlag INTEGER,"
					+ " relatedDeviceName TEXT, relatedDeviceUUID TEXT, updateDate INTEGER)",
			"CREATE TABLE " + TABLE_PEDOMETER_DATA + " (dataId TEXT PRIMARY KEY, targetId TEXT,"
					+ " optDate TEXT, step INTEGER, distance REAL, calorie INTEGER,"
					+ " activeTime INTEGER, updateDate INTEGER)",
			"CREATE TABLE " + TABLE_SLEEP_DATA + " (dataId TEXT PRIMARY KEY, targetId TEXT,"
					+ " optDate TEXT, timeToBed REAL, timeToFallSleep REAL, timeToWakeup REAL,"
					+ " inBedTime REAL, actualSleepTime REAL, awakenTime INTEGER,"
					+ " updateDate INTEGER)" };

	PEDDatabaseHelper(Context context) {
		// Package-private, so other code goes through getInstance; the file name and version 1
		// decide when onCreate runs.
		super(context, "pedometer.db", null, 1);
	}

	/**
	 * Synchronized so two threads cannot each build a helper; the file itself opens only when a
	 * readable or writable database is first requested.
	 */
	public static synchronized PEDDatabaseHelper getInstance() {
		if (mDatabaseHelper == null) {
			mDatabaseHelper = new PEDDatabaseHelper(MainApplicationBase.getContext());
		}
		return mDatabaseHelper;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String sql : SCHEMA) {
			db.execSQL(sql);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
