/*
 * Bound Android service that scans for, connects to and talks with one band, turning every GATT
 * callback into a broadcast. Callers bind through LocalBinder, call initialize, then startScan or
 * connect; after CONNECTED the service starts discovery itself, fills the public characteristic
 * fields and broadcasts SERVICES_DISCOVERED, after which notifications can be switched on and
 * settings written. Data arriving by notification or read is broadcast with a category from
 * categoryOf, and link failures and refused writes are broadcast too. The GATT client, the adapter
 * and the scan callback are shared fields that each call replaces or clears.
 */
package com.belmetor.pedometer.core.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.UUID;

/**
 * The link to the band over one GATT client. Each event goes out as a broadcast of
 * "com.belmetor.bluetooth.le." + the action, with SERVICE_CATEGORY (a BleSvcType value) and
 * EXTRA_DATA (the bytes) where they apply.
 */
public class BluetoothLeService extends Service {
	private static final String PREFIX = "com.belmetor.bluetooth.le.";

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	/**
	 * Hands out the service object itself, so binding works only within the app's own process.
	 */
	private final IBinder mBinder = new LocalBinder();
	/**
	 * The scan timeout runs on the main thread; stopScan cancels it through this same handler.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Only one client at a time: connect closes the previous one before making another.
	 */
	private BluetoothGatt mBluetoothGatt;
	private BluetoothAvailStatus availStatus;
	private ScanCallback mScanCallback;

	/**
	 * Both flags are set together on every state change and are true only while the state is
	 * STATE_CONNECTED.
	 */
	public boolean mConnected = false;
	public boolean mConnectState = false;
	/**
	 * Filled in onServicesDiscovered and null before it or when the band lacks the item, so
	 * writes, reads and notification calls must wait for SERVICES_DISCOVERED.
	 */
	public BluetoothGattService pedometerGattService;
	public BluetoothGattCharacteristic mWriteCharacteristic;
	public BluetoothGattCharacteristic mNotifyCharacteristic;
	public BluetoothGattCharacteristic mHeartRateNotifyCharacteristic;
	public BluetoothGattCharacteristic mBatteryReadCharacteristic;

	private final Runnable mScanTimeout = new Runnable() {
		@Override
		public void run() {
			stopScan();
			broadcastUpdate("ACTION_GATT_SCAN_TIMEOUT", 0, null);
		}
	};

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Any state other than connected, such as connecting or disconnecting, counts as not
			// connected.
			mConnected = newState == BluetoothProfile.STATE_CONNECTED;
			mConnectState = mConnected;
			if (mConnected) {
				broadcastUpdate("ACTION_GATT_CONNECTED", 0, null);
				// Discovery starts here without any caller asking; its result arrives in
				// onServicesDiscovered.
				gatt.discoverServices();
			} else if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate("ACTION_GATT_DISCONNECTED", 0, null);
			} else {
				// The link dropped with an error: the stack needs a restart.
				broadcastUpdate("ACTION_GATT_NEED_BLE_RESTART", 0, null);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Every lookup runs whatever the status; missing items stay null and the broadcast
			// goes out either way, so listeners check the fields before use.
			pedometerGattService = gatt.getService(UUID.fromString(
					BleDefinition.SERIAL_PERIPHERAL_SERVICE_PEDOMETER_UUID));
			mWriteCharacteristic = findCharacteristic(gatt,
					BleDefinition.SERIAL_PERIPHERAL_SERVICE_PEDOMETER_UUID,
					BleDefinition.SERIAL_PERIPHERAL_CHARACTERISTIC_PEDOMETER_SETTING_UUID);
			mNotifyCharacteristic = findCharacteristic(gatt,
					BleDefinition.SERIAL_PERIPHERAL_SERVICE_PEDOMETER_UUID,
					BleDefinition.SERIAL_PERIPHERAL_CHARACTERISTIC_PEDOMETER_NOTIFY_UUID);
			mHeartRateNotifyCharacteristic = findCharacteristic(gatt,
					BleDefinition.HEART_RATE_SERVICE_UUID, BleDefinition.HEART_RATE_CHARACTERISTIC_UUID);
			mBatteryReadCharacteristic = findCharacteristic(gatt,
					BleDefinition.BATTERY_SERVICE_UUID, BleDefinition.BATTERY_LEVEL_CHARACTERISTIC_UUID);
			broadcastUpdate("ACTION_GATT_SERVICES_DISCOVERED", 0, null);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// Sent after the descriptor write begun by setCharacteristicNotification, for
			// disabling as well as enabling; the category tells which notification it was.
			broadcastUpdate("ACTION_DATA_CHARACTERISTIC_READY", categoryOf(descriptor.getCharacteristic()), null);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			broadcastUpdate("ACTION_DATA_AVAILABLE", categoryOf(characteristic), characteristic.getValue());
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// The battery level asked for by readBatteryInfo lands here, so this broadcast carries
			// the power category.
			broadcastUpdate("ACTION_DATA_AVAILABLE", categoryOf(characteristic), characteristic.getValue());
		}
	};

	/**
	 * Null when the service is missing; a service that lacks the characteristic yields null as
	 * well.
	 */
	private static BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, String service,
			String characteristic) {
		BluetoothGattService gattService = gatt.getService(UUID.fromString(service));
		return gattService == null ? null : gattService.getCharacteristic(UUID.fromString(characteristic));
	}

	private int categoryOf(BluetoothGattCharacteristic characteristic) {
		// UUID text is lower case, matching the constants; the pedometer notify characteristic,
		// like any other, falls to the pedometer category.
		String uuid = characteristic.getUuid().toString();
		if (uuid.equals(BleDefinition.HEART_RATE_CHARACTERISTIC_UUID)) {
			return BleSvcType.BleSvcDataHeartRate.getValue();
		}
		if (uuid.equals(BleDefinition.BATTERY_LEVEL_CHARACTERISTIC_UUID)) {
			return BleSvcType.BleSvcDataPower.getValue();
		}
		return BleSvcType.BleSvcDataPedometer.getValue();
	}

	/**
	 * Link events pass category 0 and no data; both extras are always attached, under names with
	 * the same prefix as the action.
	 */
	private void broadcastUpdate(String action, int category, byte[] data) {
		Intent intent = new Intent(PREFIX + action);
		intent.putExtra(PREFIX + "SERVICE_CATEGORY", category);
		intent.putExtra(PREFIX + "EXTRA_DATA", data);
		sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Must run before connect or startScan, which use the adapter stored here; getAvailStatus
	 * returns null until this runs. An adapter that is switched off is still stored.
	 */
	public BluetoothAvailStatus initialize() {
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
		if (bluetoothManager == null) {
			availStatus = BluetoothAvailStatus.BluetoothManagerNotAvail;
		} else if (mBluetoothAdapter == null) {
			availStatus = BluetoothAvailStatus.BluetoothAdapterNotAvail;
		} else if (!mBluetoothAdapter.isEnabled()) {
			availStatus = BluetoothAvailStatus.BluetoothAdapterIsOff;
		} else {
			availStatus = BluetoothAvailStatus.Avail;
		}
		return availStatus;
	}

	public BluetoothAvailStatus getAvailStatus() {
		return availStatus;
	}

	// Connects a new GATT client to the band; CONNECTED follows once the band answers.
	public boolean connect(String address) {
		// Closing the old client stops its callbacks, so events come from one connection only.
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
		}
		// autoConnect is false, so this is a direct attempt; a malformed address makes
		// getRemoteDevice throw IllegalArgumentException.
		mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
		return mBluetoothGatt != null;
	}

	public void disconnect() {
		// The client stays open so DISCONNECTED can still be reported; the next connect closes it.
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
		}
	}

	// Broadcasts SCAN_DEVICE_DISCOVERED when the band is seen, or SCAN_TIMEOUT after a scan period.
	public void startScan(final String address) {
		// Ends any earlier scan and its pending timeout, so only one scan and one timer run at a
		// time.
		stopScan();
		mScanCallback = new ScanCallback() {
			@Override
			public void onScanResult(int callbackType, ScanResult result) {
				// An exact text match, so the address must be in the upper-case colon form that
				// getAddress returns.
				if (result.getDevice().getAddress().equals(address)) {
					stopScan();
					broadcastUpdate("ACTION_GATT_SCAN_DEVICE_DISCOVERED", 0, null);
				}
			}
		};
		// 10 seconds times 1000 gives a 10000 ms delay; the timer is posted before scanning
		// begins.
		mHandler.postDelayed(mScanTimeout, (long) (BleDefinition.BLE_SCAN_PERIOD * 1000));
		mBluetoothAdapter.getBluetoothLeScanner().startScan(mScanCallback);
	}

	public void stopScan() {
		// Removing the timer first means a stop from the found-device path suppresses
		// SCAN_TIMEOUT; clearing the callback makes a second call do no more than this.
		mHandler.removeCallbacks(mScanTimeout);
		if (mScanCallback != null) {
			mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
			mScanCallback = null;
		}
	}

	// Enables the notification and writes the client configuration descriptor; READY follows.
	public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		// If the local switch fails, no descriptor write is made and no READY broadcast follows.
		if (!mBluetoothGatt.setCharacteristicNotification(characteristic, enabled)) {
			return false;
		}
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
				UUID.fromString(BleDefinition.CLIENT_CHARACTERISTIC_CONFIG_UUID));
		descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
				: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		return mBluetoothGatt.writeDescriptor(descriptor);
	}

	public boolean setHeartRateNotification(boolean enabled) {
		return setCharacteristicNotification(mHeartRateNotifyCharacteristic, enabled);
	}

	public void readBatteryInfo() {
		// The value comes back through onCharacteristicRead as an ACTION_DATA_AVAILABLE broadcast.
		mBluetoothGatt.readCharacteristic(mBatteryReadCharacteristic);
	}

	// A write the link refuses is broadcast as OPT_ERROR.
	public void writePedoSettingData(byte[] data) {
		mWriteCharacteristic.setValue(data);
		// True here means only that the write was queued; a queued write sends no broadcast of its
		// own.
		if (!mBluetoothGatt.writeCharacteristic(mWriteCharacteristic)) {
			broadcastUpdate("ACTION_GATT_OPT_ERROR", 0, null);
		}
	}

	// Switches the adapter off and on again.
	public void restartBLE() {
		mBluetoothAdapter.disable();
		mBluetoothAdapter.enable();
	}
}
