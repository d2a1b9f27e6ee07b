/*
 * Runs whole syncs against a PedometerBand through the screen opened by StartRun, taking each
 * result as the status text the screen shows, then checks the packets the band received and the
 * rows saved. Each test changes one band or profile flag between syncs, and sync destroys the
 * previous screen first so only one exchange runs at a time.
 */
package com.belmetor.pedometer.core.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.database.DatabaseUtils;

import com.belmetor.getTogether.utility.DateHelper;
import com.belmetor.pedometer.core.R;
import com.belmetor.pedometer.core.ble.DataHeaderType;
import com.belmetor.pedometer.core.database.PEDDatabaseHelper;
import com.belmetor.pedometer.core.database.bussinessObject.BO_PEDPedometerData;
import com.belmetor.pedometer.core.database.bussinessObject.BO_PEDSleepData;
import com.belmetor.pedometer.core.database.bussinessObject.BO_PEDTarget;
import com.belmetor.pedometer.core.database.bussinessObject.BO_PEDUserInfo;
import com.belmetor.pedometer.core.misc.AppConfig;
import com.belmetor.pedometer.core.model.PEDPedometerData;
import com.belmetor.pedometer.core.model.PEDSleepData;
import com.belmetor.pedometer.core.model.PEDTarget;
import com.belmetor.pedometer.core.model.PEDUserInfo;
import com.belmetor.pedometer.stubs.PedometerBand;
import com.belmetor.pedometer.stubs.StartRun;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;

// Each sync case through the start screen, the real BluetoothLeService and the band stand-in.
public class BleExchangeActivityTest extends SyncTestBase {
	private final PedometerBand band = new PedometerBand("00:11:22:33:AA:BB");
	private final PEDUserInfo profile = BleExchangeManagerTest.profile();
	private BluetoothAdapter adapter;
	private ActivityController<BleExchangeActivity> screen;

	/**
	 * Distance is the profile's 70 cm stride in kilometres per step, so 4200 steps give 2.94;
	 * active time is kept in whole minutes (4200 steps give 42 minutes, 2520 s) because the band
	 * carries only hours and minutes.
	 */
	private static PEDPedometerData day(String date, int step) {
		PEDPedometerData day = new PEDPedometerData();
		day.optDate = DateHelper.parse(date, DateHelper.DateFormatType.yyyyMMddd);
		day.step = step;
		day.distance = step * 0.0007;
		day.calorie = step / 25;
		day.activeTime = step / 100 * 60;
		return day;
	}

	@Before
	public void bandInRange() {
		// Above the 130 cap, so the settings packet must show 130, not 140.
		profile.weight = 140;
		band.today = day("2026-12-15", 4200);
		band.days.add(day("2026-12-13", 9100));
		band.days.add(day("2026-12-14", 8000));
		// Dated like the second earlier day; timeToFallSleep -1 is a time not recorded, and
		// inBedTime and actualSleepTime stay 0.
		PEDSleepData sleep = new PEDSleepData();
		sleep.optDate = band.days.get(1).optDate;
		sleep.timeToBed = 23 * 3600;
		sleep.timeToFallSleep = -1;
		sleep.timeToWakeup = 7 * 3600;
		sleep.awakenTime = 2;
		band.sleeps.add(sleep);
		StartRun.host(app, band, profile, true);
		adapter = app.getSystemService(BluetoothManager.class).getAdapter();
	}

	private String sync() throws InterruptedException {
		// Destroying the old screen finishes its exchange first, so each sync starts with the
		// working flag cleared.
		if (screen != null) {
			screen.destroy();
		}
		screen = StartRun.openScreen(app, band);
		return StartRun.waitForResult(screen.get(), 20);
	}

	private String failed(String reason) {
		return app.getString(R.string.SyncFailed, reason);
	}

	private long rows(String table) {
		return DatabaseUtils.queryNumEntries(PEDDatabaseHelper.getInstance().getReadableDatabase(), table);
	}

	@Test
	public void syncSavesTheBandsRecordsOnceAndSendsTheProfile() throws Exception {
		assertEquals(app.getString(R.string.SuccessToImportData), sync());

		Date now = new Date();
		byte[] setting = band.received.get(0);
		assertEquals(DataHeaderType.DATA_HEADER_PEDO_SETTING_RQ.getValue(), setting[0]);
		assertEquals(DateHelper.getYear(now) % 100, setting[1]);
		assertEquals(DateHelper.getMonth(now) + 1, setting[2]);
		assertEquals(DateHelper.getDay(now), setting[3]);
		// Gender, age, height, weight capped at 130, stride, metric, then 10000 least significant first.
		assertArrayEquals(new byte[] { 0, 30, (byte) 175, (byte) 130, 70, 0, 0x10, 0x27, 0 },
				java.util.Arrays.copyOfRange(setting, 7, 16));

		PEDTarget target = BO_PEDTarget.getInstance().queryTargetByUserId(profile.userId);
		assertEquals(band.targetStep, target.targetStep);
		assertEquals(2, target.pedoDataCount);
		assertEquals(band.address, target.relatedDeviceUUID);
		assertEquals(band.address, BO_PEDUserInfo.getInstance().queryUser().watchUuid);
		for (PEDPedometerData day : new PEDPedometerData[] { band.today, band.days.get(0), band.days.get(1) }) {
			PEDPedometerData saved = BO_PEDPedometerData.getInstance().getWithTarget(target.targetId, day.optDate);
			assertEquals(day.step, saved.step);
			// The band sends distance in hundredths, so it is compared to within half a hundredth.
			assertEquals(day.distance, saved.distance, 0.005);
			assertEquals(day.activeTime, saved.activeTime);
		}
		PEDSleepData sleep = BO_PEDSleepData.getInstance().getWithTarget(target.targetId, band.sleeps.get(0).optDate);
		assertEquals(23 * 3600, sleep.timeToBed, 0);
		assertEquals(-1, sleep.timeToFallSleep, 0);
		assertEquals(2, sleep.awakenTime);

		// A second sync of the same records still leaves three day rows and one sleep row, so
		// records already saved are not added again.
		assertEquals(app.getString(R.string.SuccessToImportData), sync());
		assertEquals(3, rows(PEDDatabaseHelper.TABLE_PEDOMETER_DATA));
		assertEquals(1, rows(PEDDatabaseHelper.TABLE_SLEEP_DATA));
	}

	@Test
	public void refusalsAndFailuresAreShown() throws Exception {
		// The profile is refused before any link is made, so the band receives nothing. Each fault
		// is undone before the next is set, and answering is left off because it is the last.
		profile.stride = 0;
		assertEquals(failed(profile.validate()), sync());
		assertTrue(band.received.isEmpty());
		profile.stride = 70;

		shadowOf(adapter).setEnabled(false);
		assertEquals(failed(app.getString(R.string.error_bluetooth_not_start)), sync());
		shadowOf(adapter).setEnabled(true);

		// The battery service alone does not count; without the pedometer service the sync fails.
		band.pedometerService = false;
		band.batteryService = true;
		assertEquals(failed(app.getString(R.string.DesiredServiceIsNotFound)), sync());
		band.pedometerService = true;

		band.answering = false;
		assertEquals(failed(app.getString(R.string.FailToReceiveResponse)), sync());
	}

	@Test
	public void heartRateStatusDecidesBetweenHeartRateReadyAndSuccess() throws Exception {
		band.heartRateService = true;
		// Status 1 ends the sync at HeartRateReady, while 0 goes on to success.
		band.heartRateStatus = 1;
		assertEquals(app.getString(R.string.HeartRateReady), sync());
		band.heartRateStatus = 0;
		assertEquals(app.getString(R.string.SuccessToImportData), sync());
		// Else it would report success again, and end a sync begun by then.
		assertNull(BleExchangeManager.getInstance().testHeartRateTimer);
	}

	@Test
	public void batteryLevelIsStoredBeforeTheEndSignal() throws Exception {
		band.batteryService = true;
		band.batteryLevel = 77;
		// The level read from the band is kept in AppConfig, and the end request is still the last
		// packet written.
		assertEquals(app.getString(R.string.SuccessToImportData), sync());
		assertEquals(77, AppConfig.getInstance().batteryPercentage);
		assertEquals(DataHeaderType.DATA_HEADER_END_CONNECT_RQ.getValue(), band.received.get(band.received.size() - 1)[0]);
		// Without a battery service the sync still succeeds.
		band.batteryService = false;
		assertEquals(app.getString(R.string.SuccessToImportData), sync());
	}

	@Test
	public void alertFlagKeepsTheLinkOpen() throws Exception {
		// Both the phone-service setting and the band's alert flag are set, and the link stays
		// connected after success.
		AppConfig.getInstance().settings.enablePhoneService = true;
		band.alert = true;
		assertEquals(app.getString(R.string.SuccessToImportData), sync());
		assertTrue(AppConfig.getInstance().enableBleAlert);
		assertTrue(BleExchangeManager.getInstance().mBluetoothLeService.mConnected);
	}

	@Test
	public void failedWriteReconnectsAndFailedLinkRestartsBluetooth() throws Exception {
		// Only the first link refuses writes, so a second GATT connection shows the reconnect, and
		// its packets reach the band.
		band.refuseWrites = true;
		sync();
		assertEquals(2, shadowOf(adapter.getRemoteDevice(band.address)).getBluetoothGatts().size());
		assertFalse(band.received.isEmpty());

		// The link is dropped with an error status in place of the first answer; the reason shown
		// is empty, and the test checks only that Bluetooth is enabled afterwards.
		band.dropLinkStatus = 133;
		assertEquals(failed(""), sync());
		assertTrue(adapter.isEnabled());
	}

	@Test
	public void closingTheScreenStopsTheExchange() throws Exception {
		band.heartRateService = true;
		band.heartRateStatus = 1;
		// Heart-rate status 1 leaves the exchange running after the reported result.
		sync();
		assertTrue(MainApplicationBase.isBleWorking());
		screen.destroy();
		assertFalse(MainApplicationBase.isBleWorking());
		assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
		assertTrue(shadowOf(app).getUnboundServiceConnections().contains(BleExchangeManager.getInstance().mServiceConnection));
	}
}
