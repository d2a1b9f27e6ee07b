/*
 * Small text helpers: a null-or-empty test and a spaced hex dump of a byte array.
 */
package com.belmetor.getTogether.utility;

public class StringHelper {
	public static boolean isNullOrEmpty(String text) {
		return text == null || text.length() == 0;
	}

	// Each byte as two hex digits, separated by spaces, in upper case when asked.
	public static String hexRepresentationWithSpaces(boolean upperCase, byte[] bytes) {
		StringBuilder builder = new StringBuilder();
		for (byte b : bytes) {
			if (builder.length() > 0) {
				builder.append(' ');
			}
			// A negative byte prints as its unsigned value, so -1 gives FF and 10 gives 0A; an
			// empty array yields an empty string.
			builder.append(String.format(upperCase ? "%02X" : "%02x", b));
		}
		return builder.toString();
	}
}
