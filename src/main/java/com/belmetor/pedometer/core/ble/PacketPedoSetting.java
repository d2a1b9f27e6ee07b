/*
 * Builds the 16-byte packet the phone writes to start an exchange.
 */
package com.belmetor.pedometer.core.ble;

// The profile, the clock and the target step, sent to begin an exchange.
public class PacketPedoSetting extends BlePacket {
	public byte year, month, day, hour, minute, second;
	public byte gender, age, height, weight, stride, format;
	/**
	 * Three bytes, the shape BlePacket.unsignedToBytesInt returns.
	 */
	public byte[] targetStep = new byte[3];

	@Override
	public byte[] toPacket() {
		// The order here is the order on the wire; the fields go out as they are, with no
		// conversion.
		return new byte[] { header, year, month, day, hour, minute, second, gender, age, height,
				weight, stride, format, targetStep[0], targetStep[1], targetStep[2] };
	}
}
