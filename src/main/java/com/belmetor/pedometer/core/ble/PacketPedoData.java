/*
 * Reads one day record sent by the band into unsigned fields; nothing is converted from BCD here.
 */
package com.belmetor.pedometer.core.ble;

// One day's record: its date and active time in BCD, the counters three bytes each.
public class PacketPedoData extends BlePacket {
	public int year, month, day;
	public int[] step, distance, calorie;
	public int activityTimeHour, activityTimeMin;

	@Override
	public void fromPacket(byte[] vals) {
		super.fromPacket(vals);
		// Bytes 1 to 3 are the date, 4 to 12 the step, distance and calorie counters and 13 to 14
		// the active time, so the packet needs at least 15 bytes.
		int[] date = unsignedBytes(vals, 1, 3);
		year = date[0];
		month = date[1];
		day = date[2];
		// Each counter stays as its three separate bytes for the caller to assemble.
		step = unsignedBytes(vals, 4, 3);
		distance = unsignedBytes(vals, 7, 3);
		calorie = unsignedBytes(vals, 10, 3);
		int[] time = unsignedBytes(vals, 13, 2);
		activityTimeHour = time[0];
		activityTimeMin = time[1];
	}
}
