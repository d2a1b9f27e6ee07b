/*
 * Stores and finds sleep records in the sleep data table through the shared BO_Base save and
 * query.
 */
package com.belmetor.pedometer.core.database.bussinessObject;

import android.content.ContentValues;
import android.database.Cursor;

import com.belmetor.pedometer.core.database.PEDDatabaseHelper;
import com.belmetor.pedometer.core.model.PEDSleepData;

import java.util.Date;

public class BO_PEDSleepData extends BO_Base<PEDSleepData> {
	/**
	 * Created with the class and shared; it holds no state of its own.
	 */
	static BO_PEDSleepData mInstance = new BO_PEDSleepData();

	public static BO_PEDSleepData getInstance() {
		return mInstance;
	}

	// The target's record of the given night, or null.
	public PEDSleepData getWithTarget(String targetId, Date date) {
		// Lookup goes by the day text of optDate, the same form toValues writes; since dataId is
		// the primary key, two rows for one target and day can both exist, and then either may
		// come back.
		return queryObject("targetId = ? AND optDate = ?", targetId, day(date));
	}

	@Override
	protected String tableName() {
		return PEDDatabaseHelper.TABLE_SLEEP_DATA;
	}

	@Override
	protected ContentValues toValues(PEDSleepData data) {
		ContentValues values = new ContentValues();
		values.put("dataId", data.dataId);
		values.put("targetId", data.targetId);
		values.put("optDate", day(data.optDate));
		// The five times are REAL columns and come back as doubles; awakenTime is an INTEGER.
		values.put("timeToBed", data.timeToBed);
		values.put("timeToFallSleep", data.timeToFallSleep);
		values.put("timeToWakeup", data.timeToWakeup);
		values.put("inBedTime", data.inBedTime);
		values.put("actualSleepTime", data.actualSleepTime);
		values.put("awakenTime", data.awakenTime);
		values.put("updateDate", millis(data.updateDate));
		return values;
	}

	@Override
	protected PEDSleepData fromCursor(Cursor cursor) {
		PEDSleepData data = new PEDSleepData();
		data.dataId = getString(cursor, "dataId");
		data.targetId = getString(cursor, "targetId");
		// Unparseable day text reads back as a null date.
		data.optDate = getDay(cursor, "optDate");
		data.timeToBed = getDouble(cursor, "timeToBed");
		data.timeToFallSleep = getDouble(cursor, "timeToFallSleep");
		data.timeToWakeup = getDouble(cursor, "timeToWakeup");
		data.inBedTime = getDouble(cursor, "inBedTime");
		data.actualSleepTime = getDouble(cursor, "actualSleepTime");
		data.awakenTime = getInt(cursor, "awakenTime");
		data.updateDate = getDate(cursor, "updateDate");
		return data;
	}
}
