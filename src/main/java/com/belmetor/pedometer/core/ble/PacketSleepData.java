/*
 * Reads one sleep record sent by the band into unsigned fields; nothing is converted from BCD
 * here.
 */
package com.belmetor.pedometer.core.ble;

// One night's record: its date and times in BCD, 0xFF 0xFF for a time not recorded.
public class PacketSleepData extends BlePacket {
	public int year, month, day;
	public int timeToBedHour, timeToBedMin, timeToFallSleepHour, timeToFallSleepMin;
	public int timeToWakeupHour, timeToWakeupMin, inBedTimeHour, inBedTimeMin;
	public int actualSleepTimeHour, actualSleepTimeMin, awakenTime;

	@Override
	public void fromPacket(byte[] vals) {
		super.fromPacket(vals);
		// All fourteen values after the header are read in one run, so the packet needs at least
		// 15 bytes; a time not recorded reads as 255 and 255.
		int[] v = unsignedBytes(vals, 1, 14);
		year = v[0];
		month = v[1];
		day = v[2];
		timeToBedHour = v[3];
		timeToBedMin = v[4];
		timeToFallSleepHour = v[5];
		timeToFallSleepMin = v[6];
		timeToWakeupHour = v[7];
		timeToWakeupMin = v[8];
		inBedTimeHour = v[9];
		inBedTimeMin = v[10];
		actualSleepTimeHour = v[11];
		actualSleepTimeMin = v[12];
		// The last byte, a single value with no minute part.
		awakenTime = v[13];
	}
}
