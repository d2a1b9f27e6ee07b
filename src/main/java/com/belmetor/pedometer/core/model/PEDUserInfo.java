/*
 * Profile holder with public fields; validate names the first value still at 0 or below, and
 * cloneUser builds a unit-converted copy without changing this object.
 */
package com.belmetor.pedometer.core.model;

import com.belmetor.pedometer.core.misc.Enums;

import java.util.Date;

/**
 * The user's profile. Height and stride are kept in centimetres and weight in kilograms;
 * measureFormat is the unit the user reads them in.
 */
public class PEDUserInfo {
	/**
	 * Exact definitions of the inch and the pound, so cloneUser turns 175 cm into 68.9 inches and
	 * 70 kg into 154.32 pounds.
	 */
	static final double CM_PER_INCH = 2.54;
	static final double KG_PER_POUND = 0.45359237;

	public String userId;
	public int age;
	public int gender;
	public double height;
	public double weight;
	public double stride;
	public int measureFormat;
	public int targetStep;
	public String watchUuid;
	public String watchName;
	public Date pedoLastShowDate;
	public Date sleepLastShowDate;

	public int getTargetStep() {
		return targetStep;
	}

	public int getMeasureFormat() {
		return measureFormat;
	}

	public void setWatchUuid(String watchUuid) {
		this.watchUuid = watchUuid;
	}

	public void setWatchName(String watchName) {
		this.watchName = watchName;
	}

	// "" for a complete profile, else a message naming the first missing value.
	public String validate() {
		// Checked in this order, so a profile missing both age and stride is told about age; any
		// value of 0 or below counts as unset.
		String missing = age <= 0 ? "age" : height <= 0 ? "height" : weight <= 0 ? "weight"
				: stride <= 0 ? "stride" : targetStep <= 0 ? "target step" : null;
		return missing == null ? "" : String.format("Please set your %s in the profile.", missing);
	}

	// A copy with height, weight and stride in the given unit: inches and pounds for imperial.
	public PEDUserInfo cloneUser(Enums.MeasureUnit unit) {
		PEDUserInfo user = new PEDUserInfo();
		user.userId = userId;
		user.age = age;
		user.gender = gender;
		// measureFormat is copied as it is, whatever unit is asked for, and the two last-show
		// dates are not copied, so they stay null in the copy.
		user.measureFormat = measureFormat;
		user.targetStep = targetStep;
		user.watchUuid = watchUuid;
		user.watchName = watchName;
		boolean imperial = unit == Enums.MeasureUnit.MEASURE_UNIT_IMPERIAL;
		user.height = imperial ? height / CM_PER_INCH : height;
		user.weight = imperial ? weight / KG_PER_POUND : weight;
		user.stride = imperial ? stride / CM_PER_INCH : stride;
		return user;
	}

	@Override
	public String toString() {
		return String.format("userId:%s,age:%d,gender:%d,height:%.1f,weight:%.1f,stride:%.1f,"
				+ "measureFormat:%d,targetStep:%d,watch:%s", userId, age, gender, height, weight,
				stride, measureFormat, targetStep, watchUuid);
	}
}
