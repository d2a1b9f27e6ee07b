/*
 * Stores and finds the band's target rows, which hold the goal, what remains of it, the record
 * counts and the linked device, through the shared BO_Base save and query.
 */
package com.belmetor.pedometer.core.database.bussinessObject;

import android.content.ContentValues;
import android.database.Cursor;

import com.belmetor.pedometer.core.database.PEDDatabaseHelper;
import com.belmetor.pedometer.core.model.PEDTarget;

public class BO_PEDTarget extends BO_Base<PEDTarget> {
	/**
	 * Created with the class and shared; it holds no state of its own.
	 */
	static BO_PEDTarget mInstance = new BO_PEDTarget();

	public static BO_PEDTarget getInstance() {
		return mInstance;
	}

	/**
	 * userId is not the key, so a user can have several target rows; this returns one of them with
	 * no ordering, or null when there is none.
	 */
	public PEDTarget queryTargetByUserId(String userId) {
		return queryObject("userId = ?", userId);
	}

	@Override
	protected String tableName() {
		return PEDDatabaseHelper.TABLE_TARGET;
	}

	@Override
	protected ContentValues toValues(PEDTarget target) {
		ContentValues values = new ContentValues();
		values.put("targetId", target.targetId);
		values.put("userId", target.userId);
		values.put("targetStep", target.targetStep);
		values.put("targetDistance", target.targetDistance);
		values.put("targetCalorie", target.targetCalorie);
		values.put("remainStep", target.remainStep);
		values.put("remainDistance", target.remainDistance);
		values.put("remainCalorie", target.remainCalorie);
		// The record counts are stored as given, with no check against what the band holds.
		values.put("pedoDataCount", target.pedoDataCount);
		values.put("sleepDataCount", target.sleepDataCount);
		values.put("alertFlag", target.alertFlag);
		values.put("relatedDeviceName", target.relatedDeviceName);
		values.put("relatedDeviceUUID", target.relatedDeviceUUID);
		// Milliseconds, or NULL when no update date is set; getDate turns NULL back into null.
		values.put("updateDate", millis(target.updateDate));
		return values;
	}

	@Override
	protected PEDTarget fromCursor(Cursor cursor) {
		PEDTarget target = new PEDTarget();
		target.targetId = getString(cursor, "targetId");
		target.userId = getString(cursor, "userId");
		target.targetStep = getInt(cursor, "targetStep");
		target.targetDistance = getDouble(cursor, "targetDistance");
		target.targetCalorie = getInt(cursor, "targetCalorie");
		target.remainStep = getInt(cursor, "remainStep");
		target.remainDistance = getDouble(cursor, "remainDistance");
		target.remainCalorie = getInt(cursor, "remainCalorie");
		target.pedoDataCount = getInt(cursor, "pedoDataCount");
		target.sleepDataCount = getInt(cursor, "sleepDataCount");
		target.alertFlag = getInt(cursor, "alertFlag");
		target.relatedDeviceName = getString(cursor, "relatedDeviceName");
		// Device name and UUID are text and come back null when they were saved as null.
		target.relatedDeviceUUID = getString(cursor, "relatedDeviceUUID");
		target.updateDate = getDate(cursor, "updateDate");
		return target;
	}
}
