/*
 * Tags which source a broadcast came from; categoryOf picks heart rate or power by characteristic
 * UUID, and pedometer for any other.
 */
package com.belmetor.pedometer.core.ble;

// The SERVICE_CATEGORY extra of the service's broadcasts. 0 is left for a broadcast without one.
public enum BleSvcType {
	BleSvcDataPedometer(1), BleSvcDataHeartRate(2), BleSvcDataPower(3);

	private final int value;

	BleSvcType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
