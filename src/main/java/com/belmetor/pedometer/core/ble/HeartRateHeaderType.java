/*
 * Gives the integer code of the one first-byte value named here, 1.
 */
package com.belmetor.pedometer.core.ble;

// The first byte of a heart-rate notification.
public enum HeartRateHeaderType {
	HeartRateStatusEnable(1);

	private final int value;

	HeartRateHeaderType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
