/*
 * Maps rows of one table to objects for the concrete business objects, which supply the table name
 * and both conversions. Saving and single-row queries go through the shared database helper, and
 * the static helpers convert dates: record days as yyyy-MM-dd text, timestamps as milliseconds,
 * with null kept as SQL NULL.
 */
package com.belmetor.pedometer.core.database.bussinessObject;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belmetor.getTogether.utility.DateHelper;
import com.belmetor.pedometer.core.database.PEDDatabaseHelper;

import java.util.Date;

// One table's rows as objects. A row is saved under its key, so saving it again updates it.
public abstract class BO_Base<T> {
	protected abstract String tableName();

	protected abstract ContentValues toValues(T obj);

	protected abstract T fromCursor(Cursor cursor);

	public void saveObject(T obj) {
		// Replace deletes the old row with the same key and inserts the new one, so any column the
		// values leave out becomes NULL.
		PEDDatabaseHelper.getInstance().getWritableDatabase().insertWithOnConflict(tableName(),
				null, toValues(obj), SQLiteDatabase.CONFLICT_REPLACE);
	}

	// The first row that matches, or null.
	protected T queryObject(String selection, String... args) {
		// There is no ordering, so when several rows match, which one comes back is up to SQLite.
		Cursor cursor = PEDDatabaseHelper.getInstance().getReadableDatabase().query(tableName(),
				null, selection, args, null, null, null, "1");
		try {
			return cursor.moveToFirst() ? fromCursor(cursor) : null;
		} finally {
			// Closed in finally, so a fromCursor that throws still releases the cursor.
			cursor.close();
		}
	}

	protected static String day(Date date) {
		// A date at any time of day gives the same text, which is what lets a day lookup match it.
		return date == null ? null : DateHelper.format(date, DateHelper.DateFormatType.yyyyMMddd);
	}

	protected static Long millis(Date date) {
		return date == null ? null : date.getTime();
	}

	protected static String getString(Cursor cursor, String column) {
		return cursor.getString(cursor.getColumnIndexOrThrow(column));
	}

	protected static int getInt(Cursor cursor, String column) {
		return cursor.getInt(cursor.getColumnIndexOrThrow(column));
	}

	protected static double getDouble(Cursor cursor, String column) {
		return cursor.getDouble(cursor.getColumnIndexOrThrow(column));
	}

	protected static Date getDay(Cursor cursor, String column) {
		String text = getString(cursor, column);
		// Text that does not parse also gives null.
		return text == null ? null : DateHelper.parse(text, DateHelper.DateFormatType.yyyyMMddd);
	}

	protected static Date getDate(Cursor cursor, String column) {
		int index = cursor.getColumnIndexOrThrow(column);
		// Checked first so a NULL is not read as 0, which would be the epoch.
		return cursor.isNull(index) ? null : new Date(cursor.getLong(index));
	}
}
