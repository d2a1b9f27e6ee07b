/*
 * Reads the band's answer to the setting packet into unsigned fields.
 */
package com.belmetor.pedometer.core.ble;

// The band's answer to the setting packet: its goal, what remains and how many records it holds.
public class PacketTargetData extends BlePacket {
	public int[] targetStep, remainStep, remainDistance, remainCalorie;
	public int pedoMemoryNo, pedoSleepMemNo, alertData;

	@Override
	public void fromPacket(byte[] vals) {
		super.fromPacket(vals);
		// Each three-byte amount stays as its separate bytes for the caller to assemble.
		targetStep = unsignedBytes(vals, 1, 3);
		remainStep = unsignedBytes(vals, 4, 3);
		remainDistance = unsignedBytes(vals, 7, 3);
		remainCalorie = unsignedBytes(vals, 10, 3);
		// Bytes 13 to 15 are the day-record count, the sleep-record count and the alert byte, so
		// the packet needs at least 16 bytes.
		int[] rest = unsignedBytes(vals, 13, 3);
		pedoMemoryNo = rest[0];
		pedoSleepMemNo = rest[1];
		alertData = rest[2];
	}
}
