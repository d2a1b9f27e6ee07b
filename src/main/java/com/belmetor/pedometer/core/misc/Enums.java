/*
 * Maps the measure unit and gender choices to the ints they are stored as; getValue gives the int
 * and MeasureUnit.valueOf(int) turns an int back into a unit.
 */
package com.belmetor.pedometer.core.misc;

public class Enums {
	public enum MeasureUnit {
		MEASURE_UNIT_METRIC(0), MEASURE_UNIT_IMPERIAL(1);

		private final int value;

		MeasureUnit(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Any int with no matching unit, such as 5, gives metric rather than null.
		 */
		public static MeasureUnit valueOf(int value) {
			for (MeasureUnit unit : values()) {
				if (unit.value == value) {
					return unit;
				}
			}
			return MEASURE_UNIT_METRIC;
		}
	}

	public enum GenderType {
		GENDER_MALE(0), GENDER_FEMALE(1);

		private final int value;

		GenderType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}
}
