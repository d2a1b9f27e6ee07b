/*
 * Carries the state of one exchange with the band from step to step: the target it reported, which
 * kind of exchange runs, the latest current data, the last requested record of each kind and the
 * records gathered so far.
 */
package com.belmetor.pedometer.core.ble;

import com.belmetor.pedometer.core.model.PEDPedometerData;
import com.belmetor.pedometer.core.model.PEDSleepData;
import com.belmetor.pedometer.core.model.PEDTarget;

import java.util.HashMap;

// What one exchange has received so far. The record maps are keyed by the record number as text.
public class BleExchangeDataContainer {
	public PEDTarget target;
	public ExchangeDataType exchageType;
	public PEDPedometerData currentData;
	// -1 until the first record of the kind is requested.
	public int pedoDataIndex = -1;
	public int sleepDataIndex = -1;
	public HashMap<String, PEDPedometerData> pedoData = new HashMap<String, PEDPedometerData>();
	public HashMap<String, PEDSleepData> sleepData = new HashMap<String, PEDSleepData>();
	public boolean isConnectingEnd = false;
}
