/*
 * Names the two alert states with their integer codes, 0 for no alert and 1 for an alert.
 */
package com.belmetor.pedometer.core.ble;

public enum BleAlertFlag {
	BleAlertFlagNoAlert(0), BleAlertFlagWithAlert(1);

	private final int value;

	BleAlertFlag(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
