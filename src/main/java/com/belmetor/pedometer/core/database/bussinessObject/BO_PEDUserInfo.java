/*
 * Stores and reads the user profile in the user table through the shared BO_Base save and query.
 */
package com.belmetor.pedometer.core.database.bussinessObject;

import android.content.ContentValues;
import android.database.Cursor;

import com.belmetor.pedometer.core.database.PEDDatabaseHelper;
import com.belmetor.pedometer.core.model.PEDUserInfo;

public class BO_PEDUserInfo extends BO_Base<PEDUserInfo> {
	/**
	 * Created with the class and shared; it holds no state of its own.
	 */
	static BO_PEDUserInfo mInstance = new BO_PEDUserInfo();

	public static BO_PEDUserInfo getInstance() {
		return mInstance;
	}

	// The stored user, or null when no profile has been saved.
	public PEDUserInfo queryUser() {
		// A null selection matches every row, so with more than one stored user any one may come
		// back.
		return queryObject(null);
	}

	@Override
	protected String tableName() {
		return PEDDatabaseHelper.TABLE_USER;
	}

	@Override
	protected ContentValues toValues(PEDUserInfo user) {
		ContentValues values = new ContentValues();
		// userId is the primary key, so saving the same user again replaces its row instead of
		// adding one.
		values.put("userId", user.userId);
		values.put("age", user.age);
		values.put("gender", user.gender);
		values.put("height", user.height);
		values.put("weight", user.weight);
		values.put("stride", user.stride);
		values.put("measureFormat", user.measureFormat);
		values.put("targetStep", user.targetStep);
		values.put("watchUuid", user.watchUuid);
		values.put("watchName", user.watchName);
		return values;
	}

	@Override
	protected PEDUserInfo fromCursor(Cursor cursor) {
		PEDUserInfo user = new PEDUserInfo();
		user.userId = getString(cursor, "userId");
		user.age = getInt(cursor, "age");
		user.gender = getInt(cursor, "gender");
		// Height, weight and stride are REAL columns read back as doubles; the other fields are
		// integers or text.
		user.height = getDouble(cursor, "height");
		user.weight = getDouble(cursor, "weight");
		user.stride = getDouble(cursor, "stride");
		user.measureFormat = getInt(cursor, "measureFormat");
		user.targetStep = getInt(cursor, "targetStep");
		user.watchUuid = getString(cursor, "watchUuid");
		user.watchName = getString(cursor, "watchName");
		return user;
	}
}
