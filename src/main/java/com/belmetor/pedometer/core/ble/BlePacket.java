/*
 * Base of the band's packets, each with its header as byte 0: outgoing packets override toPacket,
 * incoming ones override fromPacket and read their fields through unsignedBytes.
 */
package com.belmetor.pedometer.core.ble;

import com.belmetor.getTogether.utility.StringHelper;

/**
 * A packet starts with its header byte. Outgoing packets write their fields as bytes; incoming
 * ones read theirs back unsigned, 0 to 255.
 */
public abstract class BlePacket {
	public byte header;

	public byte[] toPacket() {
		return new byte[] { header };
	}

	public void fromPacket(byte[] vals) {
		header = vals[0];
	}

	// Three bytes, least significant first.
	public static byte[] unsignedToBytesInt(int value) {
		// 70000 is 0x011170 and becomes 0x70, 0x11, 0x01; any bits above the third byte are
		// dropped.
		return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16) };
	}

	protected static int[] unsignedBytes(byte[] vals, int offset, int count) {
		int[] result = new int[count];
		for (int i = 0; i < count; i++) {
			// Masking makes a byte of -1 read as 255; a packet shorter than offset plus count
			// throws ArrayIndexOutOfBoundsException.
			result[i] = vals[offset + i] & 0xFF;
		}
		return result;
	}

	public String hexRepresentationWithSpaces(boolean upperCase, byte[] bytes) {
		return StringHelper.hexRepresentationWithSpaces(upperCase, bytes);
	}
}
