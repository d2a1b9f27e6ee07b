/*
 * Plain data holder with public fields set one by one; initWithDefault only sets dataId from
 * UuidHelper and stamps updateDate with now, returning this for chaining, so every sleep value
 * stays 0 until set.
 */
package com.belmetor.pedometer.core.model;

import com.belmetor.getTogether.utility.UuidHelper;

import java.util.Date;

// One night's sleep: times of day and durations in seconds, -1 for a time not recorded.
public class PEDSleepData {
	public String dataId;
	public String targetId;
	public Date optDate;
	public double timeToBed;
	public double timeToFallSleep;
	public double timeToWakeup;
	public double inBedTime;
	public double actualSleepTime;
	public int awakenTime;
	public Date updateDate;

	public PEDSleepData initWithDefault() {
		dataId = UuidHelper.stringWithUUID();
		updateDate = new Date();
		return this;
	}
}
