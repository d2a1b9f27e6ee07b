/*
 * Stores and finds day records in the pedometer data table, one object per row, through the shared
 * BO_Base save and query.
 */
package com.belmetor.pedometer.core.database.bussinessObject;

import android.content.ContentValues;
import android.database.Cursor;

import com.belmetor.pedometer.core.database.PEDDatabaseHelper;
import com.belmetor.pedometer.core.model.PEDPedometerData;

import java.util.Date;

public class BO_PEDPedometerData extends BO_Base<PEDPedometerData> {
	/**
	 * Created with the class and shared; it holds no state of its own.
	 */
	static BO_PEDPedometerData mInstance = new BO_PEDPedometerData();

	public static BO_PEDPedometerData getInstance() {
		return mInstance;
	}

	// The target's record of the given day, or null.
	public PEDPedometerData getWithTarget(String targetId, Date date) {
		// The date is cut to its day text, the same form toValues writes, so the record saved for
		// that day is found whatever time the argument carries.
		return queryObject("targetId = ? AND optDate = ?", targetId, day(date));
	}

	@Override
	protected String tableName() {
		return PEDDatabaseHelper.TABLE_PEDOMETER_DATA;
	}

	@Override
	protected ContentValues toValues(PEDPedometerData data) {
		ContentValues values = new ContentValues();
		values.put("dataId", data.dataId);
		values.put("targetId", data.targetId);
		values.put("optDate", day(data.optDate));
		values.put("step", data.step);
		values.put("distance", data.distance);
		values.put("calorie", data.calorie);
		values.put("activeTime", data.activeTime);
		// Milliseconds, or NULL when no update date is set.
		values.put("updateDate", millis(data.updateDate));
		return values;
	}

	@Override
	protected PEDPedometerData fromCursor(Cursor cursor) {
		PEDPedometerData data = new PEDPedometerData();
		data.dataId = getString(cursor, "dataId");
		data.targetId = getString(cursor, "targetId");
		// Text that does not parse as yyyy-MM-dd comes back as a null date.
		data.optDate = getDay(cursor, "optDate");
		data.step = getInt(cursor, "step");
		data.distance = getDouble(cursor, "distance");
		data.calorie = getInt(cursor, "calorie");
		data.activeTime = getInt(cursor, "activeTime");
		data.updateDate = getDate(cursor, "updateDate");
		return data;
	}
}
