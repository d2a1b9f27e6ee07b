/*
 * Plain data holder with public fields; initWithDefault sets dataId from
 * UuidHelper.stringWithUUID, stamps updateDate with the current time and returns this, so it
 * chains after new.
 */
package com.belmetor.pedometer.core.model;

import com.belmetor.getTogether.utility.UuidHelper;

import java.util.Date;

// One day's activity: distance as the band counts it, active time in seconds.
public class PEDPedometerData {
	public String dataId;
	public String targetId;
	public Date optDate;
	public int step;
	public double distance;
	public int calorie;
	public int activeTime;
	public Date updateDate;

	public PEDPedometerData initWithDefault() {
		dataId = UuidHelper.stringWithUUID();
		updateDate = new Date();
		return this;
	}
}
