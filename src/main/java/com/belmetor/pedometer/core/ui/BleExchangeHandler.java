/*
 * BleExchangeActivity implements it by setting its status text from each report; the fail reason
 * is formatted into SyncFailed.
 */
package com.belmetor.pedometer.core.ui;

// What BleExchangeManager reports of an exchange, on its ui handler's thread.
public interface BleExchangeHandler {
	void pedBleWillBeginExchangeData();

	void pedBleSuccessToExchangeData(String message);

	void pedBleFailToExchangeData(String reason);

	void pedBleHeartRateReady();
}
