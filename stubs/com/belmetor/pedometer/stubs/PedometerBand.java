/*
 * Imitates a band over Robolectric's Bluetooth shadows: putInRange names the device, hooks each
 * new GATT connection and adds a scan result. Each connection builds only the services its flags
 * ask for, swaps the app's callback for this one and forwards its callbacks to the app. A written
 * packet is copied into received before the app hears of the write, and its answer, built from
 * targetStep, the remains and the record lists, goes out as a notification on a later main-looper
 * turn; headers it has no record for get no answer. refuseWrites applies to one link and then
 * clears.
 */
package com.belmetor.pedometer.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.belmetor.getTogether.utility.DateHelper;
import com.belmetor.pedometer.core.ble.BleDefinition;
import com.belmetor.pedometer.core.ble.BlePacket;
import com.belmetor.pedometer.core.ble.DataHeaderType;
import com.belmetor.pedometer.core.model.PEDPedometerData;
import com.belmetor.pedometer.core.model.PEDSleepData;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * A stand-in for the pedometer band, which is a device. Over Robolectric's Bluetooth shadows it is
 * found by a scan for its address, connects (posted to the main looper, as a real link is
 * asynchronous), offers the pedometer service (and heart rate and battery when asked) and sits
 * between the GATT client and the app's callback, answering each packet written to it from the
 * records it was given.
 */
public class PedometerBand extends BluetoothGattCallback
		implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
	public final String address;
	public String name = "Pedometer Band";
	public int targetStep = 10000, remainStep, remainCalorie;
	public double remainDistance;
	public boolean alert;
	public PEDPedometerData today;
	public final List<PEDPedometerData> days = new ArrayList<PEDPedometerData>();
	public final List<PEDSleepData> sleeps = new ArrayList<PEDSleepData>();
	public boolean pedometerService = true, heartRateService, batteryService;
	public int heartRateStatus, batteryLevel;
	// A band that stops answering still receives packets.
	public boolean answering = true;
	// The writes of the next link are refused.
	public boolean refuseWrites;
	// When not 0, the band drops the link with this error status instead of answering.
	public int dropLinkStatus;
	public final List<byte[]> received = new ArrayList<byte[]>();

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private BluetoothGattCharacteristic notify, heartRate;

	public PedometerBand(String address) {
		this.address = address;
	}

	public void putInRange(Context context) {
		BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this);
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
	}

	@Override
	public void onNewGattConnection(BluetoothGatt newGatt) {
		gatt = newGatt;
		final ShadowBluetoothGatt shadow = shadowOf(gatt);
		app = shadow.getGattCallback();
		shadow.setGattCallback(this);
		if (refuseWrites) {
			shadow.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
			refuseWrites = false;
		}
		if (pedometerService) {
			BluetoothGattService service = service(shadow, BleDefinition.SERIAL_PERIPHERAL_SERVICE_PEDOMETER_UUID);
			service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(
					BleDefinition.SERIAL_PERIPHERAL_CHARACTERISTIC_PEDOMETER_SETTING_UUID),
					BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
			notify = notifyCharacteristic(shadow, service,
					BleDefinition.SERIAL_PERIPHERAL_CHARACTERISTIC_PEDOMETER_NOTIFY_UUID);
		}
		if (heartRateService) {
			heartRate = notifyCharacteristic(shadow, service(shadow, BleDefinition.HEART_RATE_SERVICE_UUID),
					BleDefinition.HEART_RATE_CHARACTERISTIC_UUID);
		}
		if (batteryService) {
			BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(UUID.fromString(
					BleDefinition.BATTERY_LEVEL_CHARACTERISTIC_UUID),
					BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
			level.setValue(new byte[] { (byte) batteryLevel });
			service(shadow, BleDefinition.BATTERY_SERVICE_UUID).addCharacteristic(level);
		}
		mainHandler.post(new Runnable() {
			public void run() {
				shadow.notifyConnection(address);
			}
		});
	}

	private static BluetoothGattService service(ShadowBluetoothGatt shadow, String uuid) {
		BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		shadow.addDiscoverableService(service);
		return service;
	}

	private static BluetoothGattCharacteristic notifyCharacteristic(ShadowBluetoothGatt shadow,
			BluetoothGattService service, String uuid) {
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(
				BleDefinition.CLIENT_CHARACTERISTIC_CONFIG_UUID), BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(characteristic);
		shadow.allowCharacteristicNotification(characteristic);
		return characteristic;
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		app.onConnectionStateChange(gatt, status, newState);
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		app.onServicesDiscovered(gatt, status);
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
			byte[] value, int status) {
		app.onCharacteristicRead(gatt, characteristic, value, status);
	}

	// Once the heart-rate notification is switched on, the band sends one status byte.
	@Override
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		app.onDescriptorWrite(gatt, descriptor, status);
		if (descriptor.getCharacteristic() == heartRate) {
			mainHandler.post(new Runnable() {
				public void run() {
					send(heartRate, new byte[] { (byte) heartRateStatus });
				}
			});
		}
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		byte[] packet = characteristic.getValue().clone();
		received.add(packet);
		app.onCharacteristicWrite(gatt, characteristic, status);
		final byte[] answer = answer(packet[0]);
		mainHandler.post(new Runnable() {
			public void run() {
				if (dropLinkStatus != 0) {
					app.onConnectionStateChange(gatt, dropLinkStatus, BluetoothGatt.STATE_DISCONNECTED);
				} else if (answering && answer != null) {
					send(notify, answer);
				}
			}
		});
	}

	private void send(BluetoothGattCharacteristic characteristic, byte[] value) {
		characteristic.setValue(value);
		app.onCharacteristicChanged(gatt, characteristic, value);
	}

	// The band's answer to a request header, or null for none.
	private byte[] answer(int header) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int pedoRecord = header - DataHeaderType.DATA_HEADER_PEDO_DATA_1_RQ.getValue();
		int sleepRecord = header - DataHeaderType.DATA_HEADER_SLEEP_DATA_1_RQ.getValue();
		if (header == DataHeaderType.DATA_HEADER_PEDO_SETTING_RQ.getValue()) {
			out.write(DataHeaderType.DATA_HEADER_PEDO_SETTING_TARGET_RS.getValue());
			out.writeBytes(BlePacket.unsignedToBytesInt(targetStep));
			out.writeBytes(BlePacket.unsignedToBytesInt(remainStep));
			out.writeBytes(BlePacket.unsignedToBytesInt((int) Math.round(remainDistance * 100)));
			out.writeBytes(BlePacket.unsignedToBytesInt(remainCalorie));
			out.write(days.size());
			out.write(sleeps.size());
			out.write(alert ? 1 : 0);
		} else if (header == DataHeaderType.DATA_HEADER_PEDO_CURRENT_DATA_RQ.getValue()) {
			writeDay(out, DataHeaderType.DATA_HEADER_PEDO_CURRENT_DATA_RS.getValue(), today);
		} else if (pedoRecord >= 0 && pedoRecord < days.size()) {
			writeDay(out, DataHeaderType.DATA_HEADER_PEDO_DATA_1_RS.getValue() + pedoRecord, days.get(pedoRecord));
		} else if (sleepRecord >= 0 && sleepRecord < sleeps.size()) {
			PEDSleepData sleep = sleeps.get(sleepRecord);
			out.write(DataHeaderType.DATA_HEADER_SLEEP_DATA_1_RS.getValue() + sleepRecord);
			writeDate(out, sleep.optDate);
			for (double time : new double[] { sleep.timeToBed, sleep.timeToFallSleep, sleep.timeToWakeup,
					sleep.inBedTime, sleep.actualSleepTime }) {
				writeTime(out, (int) time);
			}
			out.write(sleep.awakenTime);
		} else {
			return null;
		}
		return out.toByteArray();
	}

	private static void writeDay(ByteArrayOutputStream out, int header, PEDPedometerData day) {
		out.write(header);
		writeDate(out, day.optDate);
		out.writeBytes(BlePacket.unsignedToBytesInt(day.step));
		out.writeBytes(BlePacket.unsignedToBytesInt((int) Math.round(day.distance * 100)));
		out.writeBytes(BlePacket.unsignedToBytesInt(day.calorie));
		writeTime(out, day.activeTime);
	}

	// Two decimal digits in one byte: 45 becomes 0x45.
	private static int bcd(int value) {
		return value / 10 * 16 + value % 10;
	}

	private static void writeDate(ByteArrayOutputStream out, Date date) {
		out.write(bcd(DateHelper.getYear(date) % 100));
		out.write(bcd(DateHelper.getMonth(date) + 1));
		out.write(bcd(DateHelper.getDay(date)));
	}

	// Hours and minutes of a time in seconds, 0xFF 0xFF for -1, a time not recorded.
	private static void writeTime(ByteArrayOutputStream out, int seconds) {
		out.write(seconds < 0 ? 0xFF : bcd(seconds / 3600));
		out.write(seconds < 0 ? 0xFF : bcd(seconds % 3600 / 60));
	}
}
