/*
 * Outcome of BluetoothLeService.initialize, whose checks run in this order and stop at the first
 * that fails.
 */
package com.belmetor.pedometer.core.ble;

public enum BluetoothAvailStatus {
	BluetoothManagerNotAvail, BluetoothAdapterNotAvail, BluetoothAdapterIsOff, Avail
}
