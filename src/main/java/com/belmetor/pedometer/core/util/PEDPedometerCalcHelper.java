/*
 * Converts steps to kilometres: 10000 steps of a 70 cm stride give 700000 cm, which is 7.0 km.
 */
package com.belmetor.pedometer.core.util;

public class PEDPedometerCalcHelper {
	// The distance in kilometres walked in the given steps of a stride in centimetres.
	public static double calDistanceByStep(int step, double stride) {
		return step * stride / 100000;
	}
}
