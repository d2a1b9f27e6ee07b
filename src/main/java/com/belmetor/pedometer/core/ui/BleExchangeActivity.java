/*
 * Sets up the shared BleExchangeManager with this screen as both context and report handler,
 * starts its exchange service on create and finishes it on destroy; each report simply replaces
 * the status text.
 */
package com.belmetor.pedometer.core.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.belmetor.pedometer.core.R;

/**
 * The start screen: syncs the band whose address is in the intent extra
 * BleExchangeManager.EXTRAS_DEVICE_ADDRESS and shows what the exchange reports.
 */
public class BleExchangeActivity extends Activity implements BleExchangeHandler {
	private TextView mStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the manager is set up; MainApplicationBase keeps only the application
		// context, so this activity is not held there.
		MainApplicationBase.setContext(this);
		setContentView(R.layout.activity_ble_exchange);
		mStatus = findViewById(R.id.status);

		BleExchangeManager manager = BleExchangeManager.getInstance();
		// The handler runs on the main looper, so reports posted through it can update mStatus.
		manager.setup(this, this, new Handler(Looper.getMainLooper()));
		manager.mDeviceName = getIntent().getStringExtra(BleExchangeManager.EXTRAS_DEVICE_NAME);
		manager.setBindDevice(getIntent().getStringExtra(BleExchangeManager.EXTRAS_DEVICE_ADDRESS));
		manager.startBleExchangeService();
	}

	@Override
	protected void onDestroy() {
		// Finishing the service before super clears the working flag, unregisters receivers and
		// unbinds, which the screen-closing test checks.
		BleExchangeManager.getInstance().finishBleExchangeService();
		super.onDestroy();
	}

	@Override
	public void pedBleWillBeginExchangeData() {
		mStatus.setText(R.string.SyncBegin);
	}

	@Override
	public void pedBleSuccessToExchangeData(String message) {
		mStatus.setText(message);
	}

	@Override
	public void pedBleFailToExchangeData(String reason) {
		// An empty reason still gives the SyncFailed text, as a dropped link reports.
		mStatus.setText(getString(R.string.SyncFailed, reason));
	}

	@Override
	public void pedBleHeartRateReady() {
		mStatus.setText(R.string.HeartRateReady);
	}
}
