/*
 * Holds the link constants the BLE service shares: timeouts in seconds and the UUIDs of the
 * services, characteristics and configuration descriptor it looks up.
 */
package com.belmetor.pedometer.core.ble;

public class BleDefinition {
	// Timeouts in seconds.
	public static final double BLE_CONNECTION_TIMEOUT = 10;
	public static final double BLE_DATA_TRANSFER_TIMEOUT = 5;
	public static final double BLE_HEART_BEAT_TIMEOUT = 10;
	/**
	 * startScan multiplies this by 1000, so a scan gives up after 10000 ms.
	 */
	public static final double BLE_SCAN_PERIOD = 10;

	public static final String SERIAL_PERIPHERAL_SERVICE_PEDOMETER_UUID = "0000fff0-0000-1000-8000-00805f9b34fb";
	// The phone writes its packets here.
	public static final String SERIAL_PERIPHERAL_CHARACTERISTIC_PEDOMETER_SETTING_UUID = "0000fff1-0000-1000-8000-00805f9b34fb";
	// The band notifies its packets here.
	public static final String SERIAL_PERIPHERAL_CHARACTERISTIC_PEDOMETER_NOTIFY_UUID = "0000fff2-0000-1000-8000-00805f9b34fb";
	/**
	 * This pair and the battery pair are looked up apart from the pedometer service; a band
	 * without them leaves the matching characteristic null.
	 */
	public static final String HEART_RATE_SERVICE_UUID = "0000180d-0000-1000-8000-00805f9b34fb";
	public static final String HEART_RATE_CHARACTERISTIC_UUID = "00002a37-0000-1000-8000-00805f9b34fb";
	public static final String BATTERY_SERVICE_UUID = "0000180f-0000-1000-8000-00805f9b34fb";
	public static final String BATTERY_LEVEL_CHARACTERISTIC_UUID = "00002a19-0000-1000-8000-00805f9b34fb";
	/**
	 * The descriptor that setCharacteristicNotification writes to switch a notification on or off.
	 */
	public static final String CLIENT_CHARACTERISTIC_CONFIG_UUID = "00002902-0000-1000-8000-00805f9b34fb";
}
