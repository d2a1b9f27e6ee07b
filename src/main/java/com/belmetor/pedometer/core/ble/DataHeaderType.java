/*
 * Lists the header byte values the phone and band use to tell their packets apart.
 */
package com.belmetor.pedometer.core.ble;

/**
 * The first byte of each packet: RQ from the phone, RS from the band. Record N (0 to 6) of a kind
 * goes with its _1_ header plus N.
 */
public enum DataHeaderType {
	/**
	 * The band answers a setting request with the target response.
	 */
	DATA_HEADER_PEDO_SETTING_RQ(0x01),
	DATA_HEADER_PEDO_SETTING_TARGET_RS(0x02),
	DATA_HEADER_PEDO_CURRENT_DATA_RQ(0x03),
	DATA_HEADER_PEDO_CURRENT_DATA_RS(0x04),
	DATA_HEADER_END_CONNECT_RQ(0x05),
	/**
	 * Day record 3 is requested with 0x13 and answered with 0x23; sleep record 2 uses 0x32 and
	 * 0x42.
	 */
	DATA_HEADER_PEDO_DATA_1_RQ(0x10),
	DATA_HEADER_PEDO_DATA_1_RS(0x20),
	DATA_HEADER_SLEEP_DATA_1_RQ(0x30),
	DATA_HEADER_SLEEP_DATA_1_RS(0x40);

	private final int value;

	DataHeaderType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
