/*
 * Makes a random identifier in the standard 36-character UUID text form, used as a row key.
 */
package com.belmetor.getTogether.utility;

import java.util.UUID;

public class UuidHelper {
	public static String stringWithUUID() {
		return UUID.randomUUID().toString();
	}
}
