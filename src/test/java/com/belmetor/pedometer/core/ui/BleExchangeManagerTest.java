/*
 * Checks the manager's packet readers and the profile rules without Bluetooth: each packet is
 * built from ints and handed straight to a convertDataTo method, and profile() is the shared
 * metric user the sync tests also start from.
 */
package com.belmetor.pedometer.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belmetor.getTogether.utility.DateHelper;
import com.belmetor.pedometer.core.misc.AppConfig;
import com.belmetor.pedometer.core.misc.Enums;
import com.belmetor.pedometer.core.model.PEDPedometerData;
import com.belmetor.pedometer.core.model.PEDSleepData;
import com.belmetor.pedometer.core.model.PEDTarget;
import com.belmetor.pedometer.core.model.PEDUserInfo;

import org.junit.Test;

// The packet rules and the profile rules the exchange rests on.
public class BleExchangeManagerTest extends SyncTestBase {
	/**
	 * Built with new rather than getInstance, since the readers need no running exchange.
	 */
	private final BleExchangeManager manager = new BleExchangeManager();

	/**
	 * Age 30, height 175, weight 70, stride 70 and 10000 steps are the values the sync test
	 * expects in its settings packet, apart from the weight that test raises.
	 */
	static PEDUserInfo profile() {
		PEDUserInfo user = new PEDUserInfo();
		user.userId = "user-1";
		user.age = 30;
		user.height = 175;
		user.weight = 70;
		user.stride = 70;
		user.targetStep = 10000;
		return user;
	}

	/**
	 * Each int is cut to its low byte, so values above 127, such as 0xE6, can be written without
	 * casts.
	 */
	private static byte[] bytes(int... values) {
		byte[] result = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = (byte) values[i];
		}
		return result;
	}

	@Test
	public void targetPacketIsReadBackAndMoreThanSevenRecordsAreRefused() {
		// The target's distance and calorie are worked out from this profile, so it must be set
		// first.
		AppConfig.getInstance().settings.userInfo = profile();
		byte[] packet = bytes(0x02, 0x10, 0x27, 0x00, 0xA8, 0x16, 0x00, 0xD2, 0x04, 0x00, 0xE6, 0x00, 0x00, 2, 1, 1);
		PEDTarget target = manager.convertDataToTarget(packet);
		assertEquals(10000, target.targetStep);
		assertEquals(5800, target.remainStep);
		assertEquals(12.34, target.remainDistance, 1e-9);
		assertEquals(230, target.remainCalorie);
		// 10000 steps of 70 cm are 7 km; 1696 / 24 + 1.036 * 7 * 70 rounds to 578.
		assertEquals(7.0, target.targetDistance, 1e-9);
		assertEquals(578, target.targetCalorie);
		assertEquals(2, target.pedoDataCount);
		assertEquals(1, target.sleepDataCount);
		assertEquals(1, target.alertFlag);

		// Index 13 is the day-record count, read back as 2; 8 days, more than seven, make the
		// reader return null.
		packet[13] = 8;
		assertNull(manager.convertDataToTarget(packet));
	}

	@Test
	public void dayAndSleepPacketsAreReadBackFromBcd() {
		PEDPedometerData day = manager.convertDataToPedoData(
				bytes(0x20, 0x26, 0x12, 0x15, 0x68, 0x10, 0x00, 0x26, 0x01, 0x00, 0xAA, 0x00, 0x00, 0x12, 0x30));
		assertEquals(DateHelper.parse("2026-12-15", DateHelper.DateFormatType.yyyyMMddd), day.optDate);
		assertEquals(4200, day.step);
		assertEquals(2.94, day.distance, 1e-9);
		assertEquals(170, day.calorie);
		assertEquals(12 * 3600 + 30 * 60, day.activeTime);

		PEDSleepData sleep = manager.convertDataToSleepData(
				bytes(0x40, 0x26, 0x12, 0x14, 0x23, 0x10, 0xFF, 0xFF, 0x07, 0x00, 0x07, 0x50, 0x07, 0x20, 2));
		assertEquals(DateHelper.parse("2026-12-14", DateHelper.DateFormatType.yyyyMMddd), sleep.optDate);
		assertEquals(23 * 3600 + 10 * 60, sleep.timeToBed, 0);
		// 0xFF 0xFF reads back as -1, the form PedometerBand writes for a time not recorded.
		assertEquals(-1, sleep.timeToFallSleep, 0);
		assertEquals(7 * 3600, sleep.timeToWakeup, 0);
		assertEquals(7 * 3600 + 50 * 60, sleep.inBedTime, 0);
		assertEquals(7 * 3600 + 20 * 60, sleep.actualSleepTime, 0);
		assertEquals(2, sleep.awakenTime);

		// A digit above 9 in a BCD byte is refused with NumberFormatException instead of being
		// read as a number.
		try {
			manager.convertDataToPedoData(bytes(0x20, 0x26, 0x12, 0x15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x12, 0x3A));
			fail("a minute that is not BCD must be refused");
		} catch (NumberFormatException expected) {
		}
	}

	@Test
	public void validateNamesTheFirstMissingValueAndCloneUserConverts() {
		PEDUserInfo user = profile();
		assertEquals("", user.validate());
		user.stride = 0;
		assertTrue(user.validate().contains("stride"));
		// With age also 0 the message names age, which is checked before stride.
		user.age = 0;
		assertTrue(user.validate().contains("age"));

		PEDUserInfo imperial = profile().cloneUser(Enums.MeasureUnit.MEASURE_UNIT_IMPERIAL);
		assertEquals(68.9, imperial.height, 0.01);
		assertEquals(154.32, imperial.weight, 0.01);
		assertEquals(27.56, imperial.stride, 0.01);
		// Metric leaves centimetres as they are.
		assertEquals(175, profile().cloneUser(Enums.MeasureUnit.MEASURE_UNIT_METRIC).height, 0);
	}
}
