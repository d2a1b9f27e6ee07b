/*
 * Public-field holder for a band's target; initWithDefault takes userId and the target step from
 * the profile and stamps updateDate, leaving targetId, the remains, the counts and the device
 * fields at 0 or null, and setAlertFlag stores a BleAlertFlag as its int value.
 */
package com.belmetor.pedometer.core.model;

import com.belmetor.pedometer.core.ble.BleAlertFlag;

import java.util.Date;

// The band's goal and what remains of it, as of the last sync.
public class PEDTarget {
	public String targetId;
	public String userId;
	public int targetStep;
	public double targetDistance;
	public long targetCalorie;
	public int remainStep;
	public double remainDistance;
	public int remainCalorie;
	public int pedoDataCount;
	public int sleepDataCount;
	public int alertFlag;
	public String relatedDeviceName;
	public String relatedDeviceUUID;
	public Date updateDate;

	public PEDTarget initWithDefault(PEDUserInfo user) {
		userId = user.userId;
		targetStep = user.getTargetStep();
		updateDate = new Date();
		return this;
	}

	public void setAlertFlag(BleAlertFlag flag) {
		alertFlag = flag.getValue();
	}
}
