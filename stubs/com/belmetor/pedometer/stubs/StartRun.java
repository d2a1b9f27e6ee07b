/*
 * Reads the band file line by line, with each line's first word choosing whether the numbers after
 * it fill the band, the profile or the Bluetooth switch; a first word the switch does not know,
 * such as on a blank line, is skipped. host runs before openScreen so that the service binder, the
 * band and the stored profile are in place when the screen starts, and the profile takes over the
 * user id already in AppConfig. waitForResult advances the main looper 20 ms and sleeps 20 ms on
 * each pass. It returns the first status text that is neither empty nor the SyncBegin string, or,
 * once the time is up, whatever the status then shows. The four tables are then printed row by row
 * in rowid order.
 */
package com.belmetor.pedometer.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.TextView;

import com.belmetor.getTogether.utility.DateHelper;
import com.belmetor.pedometer.core.R;
import com.belmetor.pedometer.core.ble.BluetoothLeService;
import com.belmetor.pedometer.core.database.PEDDatabaseHelper;
import com.belmetor.pedometer.core.database.bussinessObject.BO_PEDUserInfo;
import com.belmetor.pedometer.core.misc.AppConfig;
import com.belmetor.pedometer.core.model.PEDPedometerData;
import com.belmetor.pedometer.core.model.PEDSleepData;
import com.belmetor.pedometer.core.model.PEDUserInfo;
import com.belmetor.pedometer.core.ui.BleExchangeActivity;
import com.belmetor.pedometer.core.ui.BleExchangeManager;
import com.belmetor.pedometer.core.ui.MainApplicationBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * The start run. Robolectric is the host, and this class does the host's part and no more:
 * Bluetooth on (unless the input says off), the real BluetoothLeService's binder for
 * bindService, the band stand-in in range and the input's profile stored as a profile screen
 * would. Then it starts the start screen with the band's address, lets the timers and the looper
 * run until the screen shows a result, and prints it with what the database now holds.
 * Input: -Dband=FILE, by default stubs/sample-band.txt, which describes its lines.
 * Run: mvn test -Dtest=StartRun (the default test run leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun {
	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PedometerBand band = new PedometerBand("00:11:22:33:AA:BB");
		PEDUserInfo profile = new PEDUserInfo();
		boolean bluetoothOn = true;
		for (String line : Files.readAllLines(Paths.get(System.getProperty("band", "stubs/sample-band.txt")))) {
			String[] v = line.trim().split("\\s+");
			switch (v[0]) {
			case "profile":
				profile.age = Integer.parseInt(v[1]);
				profile.gender = Integer.parseInt(v[2]);
				profile.height = Double.parseDouble(v[3]);
				profile.weight = Double.parseDouble(v[4]);
				profile.stride = Double.parseDouble(v[5]);
				profile.targetStep = Integer.parseInt(v[6]);
				profile.measureFormat = Integer.parseInt(v[7]);
				break;
			case "target":
				band.targetStep = Integer.parseInt(v[1]);
				band.remainStep = Integer.parseInt(v[2]);
				band.remainDistance = Double.parseDouble(v[3]);
				band.remainCalorie = Integer.parseInt(v[4]);
				band.alert = v[5].equals("1");
				break;
			case "today":
			case "day":
				PEDPedometerData day = new PEDPedometerData();
				day.optDate = DateHelper.parse(v[1], DateHelper.DateFormatType.yyyyMMddd);
				day.step = Integer.parseInt(v[2]);
				day.distance = Double.parseDouble(v[3]);
				day.calorie = Integer.parseInt(v[4]);
				day.activeTime = seconds(v[5]);
				if (v[0].equals("today")) {
					band.today = day;
				} else {
					band.days.add(day);
				}
				break;
			case "sleep":
				PEDSleepData sleep = new PEDSleepData();
				sleep.optDate = DateHelper.parse(v[1], DateHelper.DateFormatType.yyyyMMddd);
				sleep.timeToBed = seconds(v[2]);
				sleep.timeToFallSleep = seconds(v[3]);
				sleep.timeToWakeup = seconds(v[4]);
				sleep.inBedTime = seconds(v[5]);
				sleep.actualSleepTime = seconds(v[6]);
				sleep.awakenTime = Integer.parseInt(v[7]);
				band.sleeps.add(sleep);
				break;
			case "battery":
				band.batteryService = true;
				band.batteryLevel = Integer.parseInt(v[1]);
				break;
			case "heartrate":
				band.heartRateService = true;
				band.heartRateStatus = Integer.parseInt(v[1]);
				break;
			case "bluetooth":
				bluetoothOn = !v[1].equals("off");
				break;
			}
		}
		host(app, band, profile, bluetoothOn);
		System.out.println("Screen: " + waitForResult(openScreen(app, band).get(), 60));
		System.out.println("Battery percentage: " + AppConfig.getInstance().batteryPercentage);
		SQLiteDatabase db = PEDDatabaseHelper.getInstance().getReadableDatabase();
		for (String table : new String[] { PEDDatabaseHelper.TABLE_TARGET, PEDDatabaseHelper.TABLE_USER,
				PEDDatabaseHelper.TABLE_PEDOMETER_DATA, PEDDatabaseHelper.TABLE_SLEEP_DATA }) {
			Cursor cursor = db.query(table, null, null, null, null, null, "rowid");
			System.out.println(table + ": " + cursor.getCount() + " rows");
			while (cursor.moveToNext()) {
				StringBuilder row = new StringBuilder(" ");
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					row.append(' ').append(cursor.getColumnName(i)).append('=').append(cursor.getString(i));
				}
				System.out.println(row);
			}
			cursor.close();
		}
	}

	// "hh:mm" in seconds, "--:--" (not recorded) as -1.
	static int seconds(String time) {
		String[] v = time.split(":");
		return time.startsWith("-") ? -1 : Integer.parseInt(v[0]) * 3600 + Integer.parseInt(v[1]) * 60;
	}

	public static void host(Application app, PedometerBand band, PEDUserInfo profile, boolean bluetoothOn) {
		shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(bluetoothOn);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
				Robolectric.setupService(BluetoothLeService.class).onBind(null));
		band.putInRange(app);
		MainApplicationBase.setContext(app);
		profile.userId = AppConfig.getInstance().settings.userInfo.userId;
		BO_PEDUserInfo.getInstance().saveObject(profile);
		AppConfig.getInstance().settings.userInfo = profile;
	}

	public static ActivityController<BleExchangeActivity> openScreen(Application app, PedometerBand band) {
		Intent intent = new Intent(app, BleExchangeActivity.class)
				.putExtra(BleExchangeManager.EXTRAS_DEVICE_ADDRESS, band.address)
				.putExtra(BleExchangeManager.EXTRAS_DEVICE_NAME, band.name);
		return Robolectric.buildActivity(BleExchangeActivity.class, intent).setup();
	}

	// Runs the looper, its clock kept with real time for the timers, until the screen shows a result.
	public static String waitForResult(BleExchangeActivity screen, double seconds) throws InterruptedException {
		TextView status = screen.findViewById(R.id.status);
		String begin = screen.getString(R.string.SyncBegin);
		for (long end = System.currentTimeMillis() + (long) (seconds * 1000); System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			String text = status.getText().toString();
			if (!text.isEmpty() && !text.equals(begin)) {
				return text;
			}
			Thread.sleep(20);
		}
		return status.getText().toString();
	}
}
