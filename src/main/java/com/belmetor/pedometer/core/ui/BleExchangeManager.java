/*
 * Runs one data import from a Bluetooth LE pedometer: it binds BluetoothLeService, connects to the
 * stored device address, walks a request and response packet protocol, and saves the results
 * through the business-object layer. Control starts in startBleExchangeService. It runs through
 * the service binding and a delayed connect, then through service broadcasts handled in
 * mGattUpdateReceiver. These broadcasts feed serialGATTCharValueUpdated until testExchangeDataEnd
 * saves the data, and successToExchangeData then finishes with optional heart-rate, battery and
 * alert steps. Timeouts are java.util.Timer tasks that post Runnables to the UI Handler given to
 * setup, so setup must run before any exchange. The one shared instance keeps all exchange state
 * in fields, and MainApplicationBase's BLE-working flag marks the app busy from start until a
 * success or failure report.
 */
package com.belmetor.pedometer.core.ui;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;

import com.belmetor.getTogether.utility.DateHelper;
import com.belmetor.getTogether.utility.StringHelper;
import com.belmetor.getTogether.utility.UuidHelper;
import com.belmetor.pedometer.core.R;
import com.belmetor.pedometer.core.ble.BleAlertFlag;
import com.belmetor.pedometer.core.ble.BleDefinition;
import com.belmetor.pedometer.core.ble.BleExchangeDataContainer;
import com.belmetor.pedometer.core.ble.BlePacket;
import com.belmetor.pedometer.core.ble.BleSvcType;
import com.belmetor.pedometer.core.ble.BluetoothAvailStatus;
import com.belmetor.pedometer.core.ble.BluetoothLeService;
import com.belmetor.pedometer.core.ble.DataHeaderType;
import com.belmetor.pedometer.core.ble.ExchangeDataType;
import com.belmetor.pedometer.core.ble.HeartRateHeaderType;
import com.belmetor.pedometer.core.ble.PacketPedoData;
import com.belmetor.pedometer.core.ble.PacketPedoHeader;
import com.belmetor.pedometer.core.ble.PacketPedoSetting;
import com.belmetor.pedometer.core.ble.PacketSleepData;
import com.belmetor.pedometer.core.ble.PacketTargetData;
import com.belmetor.pedometer.core.database.bussinessObject.BO_PEDPedometerData;
import com.belmetor.pedometer.core.database.bussinessObject.BO_PEDSleepData;
import com.belmetor.pedometer.core.database.bussinessObject.BO_PEDTarget;
import com.belmetor.pedometer.core.database.bussinessObject.BO_PEDUserInfo;
import com.belmetor.pedometer.core.misc.AppConfig;
import com.belmetor.pedometer.core.misc.Enums;
import com.belmetor.pedometer.core.model.PEDPedometerData;
import com.belmetor.pedometer.core.model.PEDSleepData;
import com.belmetor.pedometer.core.model.PEDTarget;
import com.belmetor.pedometer.core.model.PEDUserInfo;
import com.belmetor.pedometer.core.util.LogUtil;
import com.belmetor.pedometer.core.util.PEDPedometerCalcHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shared through getInstance; one exchange runs at a time, guarded by
 * MainApplicationBase.isBleWorking, and every outcome is reported through the BleExchangeHandler
 * given to setup.
 */
public class BleExchangeManager {
	/**
	 * Created lazily by getInstance.
	 */
	static BleExchangeManager mBleExchangeManager = null;

	protected final static String TAG = BleExchangeManager.class.getSimpleName();
	private Handler mHandler;
	public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
	protected String mDeviceName;
	protected String mDeviceAddress;
	protected boolean enableBleDebug;
	/**
	 * True from the first pedometer characteristic-ready event until success or failure; it stops
	 * a repeated ready event from restarting the exchange and gates the handling of the heart-rate
	 * status notification.
	 */
	protected boolean isBluetoothExchanging;
	/**
	 * Optional steps after the import; connectDevice resets them, service discovery and target
	 * parsing set them, and they decide whether the link stays open after saving.
	 */
	protected boolean enableHeartRateFunc = false;
	protected boolean enableBleAlertFunc = false;
	protected boolean enableBatteryFunc = false;
	/**
	 * While true, connectDevice makes no connection attempt.
	 */
	protected boolean stopConnect = false;
	/**
	 * Per-exchange text log written by addExchangeLog and attached to error reports; it is created
	 * when the receiver is registered and again when communication starts, and addExchangeLog
	 * needs it non-null.
	 */
	protected StringBuffer exchangeDebuglog;
	/**
	 * Holds the connect timeout, and restartBLEThenRetry also stores its delayed restart here, so
	 * cancelConnectTimer stops either one.
	 */
	protected Timer connectionTimer;
	/**
	 * Response timeout, armed after each request that awaits a reply.
	 */
	protected Timer exchangeTimer;
	/**
	 * Non-null while the heart-rate status reply is awaited; the disconnect handler uses that to
	 * tear the link down.
	 */
	protected Timer testHeartRateTimer;
	/**
	 * Delays the first connect after the receiver is registered.
	 */
	protected Timer needBeginConnectTimer;
	/**
	 * These two flags record what teardown must undo in finishBleExchangeService and its helpers.
	 */
	private boolean registerBle = false;
	private boolean bindService = false;
	
	
	/**
	 * Replaced by a new container at the start of each exchange, so nothing carries over from an
	 * earlier attempt.
	 */
	public BleExchangeDataContainer exchangeContainer;

	protected BluetoothLeService mBluetoothLeService;
	/**
	 * Indexed first by group and then by child position in servicesListClickListener.
	 */
	protected ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

	/**
	 * True from startConnectTimer until the GATT-connected broadcast or the timeout. The timeout
	 * reports failure only while it is still true, and failToExchangeData combines it with the
	 * connected flag to choose a BLE restart.
	 */
	protected boolean mBeginConnectTimer = false;
	/**
	 * Set when a delayed scan starts and cleared on disconnect, discovery or timeout; a
	 * scan-timeout broadcast fails the exchange only while it is true.
	 */
	protected boolean mBeginScanTimer = true;
	
	private BleExchangeHandler mBleExchangeHandler;
	private ContextWrapper mContext;
	/**
	 * Success message kept while the battery read is pending, then shown when the battery value
	 * arrives.
	 */
	private String resultMsg = null;

	// Code to manage Service lifecycle.
	final protected ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			// The binder is cast to BluetoothLeService.LocalBinder to reach the service object
			// directly.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();

			// Each unavailable status ends the exchange with its own message; only Avail goes on
			// to listen for the service broadcasts.
			BluetoothAvailStatus availStatus = mBluetoothLeService.initialize();

			if (availStatus.equals(BluetoothAvailStatus.BluetoothManagerNotAvail)
					|| availStatus.equals(BluetoothAvailStatus.BluetoothAdapterNotAvail)) {
				failToExchangeData(MainApplicationBase
						.getString(R.string.error_bluetooth_not_supported));
			} else if (availStatus.equals(BluetoothAvailStatus.BluetoothAdapterIsOff)) {
				failToExchangeData(MainApplicationBase
						.getString(R.string.error_bluetooth_not_start));
			} else if (availStatus.equals(BluetoothAvailStatus.Avail)) {
				// The receiver is registered before the connect timer starts, so the connection
				// broadcasts that follow have a listener; registerBle lets teardown unregister it.
				mContext.registerReceiver(mGattUpdateReceiver,
						makeGattUpdateIntentFilter());
				registerBle = true;
				exchangeDebuglog = new StringBuffer();
				// Connecting waits 2 seconds; the timer thread posts to the UI handler, which
				// connects only if the service is still bound and available.
				startNeedBeginConnectTimer();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Later callbacks test this for null before calling the service.
			mBluetoothLeService = null;
		}
	};

	/**
	 * Schedules needBeginConnectTimeout on a new Timer thread after 2000 ms;
	 * cancelNeedBeginConnectTimer drops it, and finishConnection and restartBLEThenRetry call
	 * that.
	 */
	protected void startNeedBeginConnectTimer() {
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				needBeginConnectTimeout();
			}
		};
		needBeginConnectTimer = new Timer();
		needBeginConnectTimer.schedule(task, 2 * 1000);
	}


	Runnable runUiNeedBeginConnectTimeout = new Runnable() {
		@Override
		public void run() {
			// The service may have been unbound or Bluetooth turned off during the delay, so
			// availability is checked again.
			if (mBluetoothLeService != null && 
				mBluetoothLeService.getAvailStatus().equals(BluetoothAvailStatus.Avail)) {
				connectDevice();
			}
		}
	};
	
	/**
	 * Runs on the Timer thread, so it only hands the work to the UI handler.
	 */
	private void needBeginConnectTimeout() {
		mHandler.post(runUiNeedBeginConnectTimeout);
	}

	protected void cancelNeedBeginConnectTimer() {
		if (needBeginConnectTimer != null) {
			needBeginConnectTimer.cancel();
			needBeginConnectTimer = null;
		}
	}

	/**
	 * Waits one second on the UI handler, then re-arms the scan-timeout flag and asks the service
	 * to scan for the stored address; a discovery broadcast then calls connectDevice.
	 */
	private void startScan() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mBeginScanTimer = true;
				mBluetoothLeService.startScan(mDeviceAddress);
			}
		}, 1000);
	}

	/**
	 * Arms the connect timeout, resets the optional-feature flags and the shared heart-rate and
	 * connection states, then asks the service to connect to the stored address. An exception is
	 * only logged, which leaves the armed connect timeout to report the failure.
	 */
	protected void connectDevice() {
		try {
			if (!stopConnect) {
				startConnectTimer();
				enableHeartRateFunc = false;
				enableBleAlertFunc = false;
				enableBatteryFunc = false;
				AppConfig.getInstance().setHeartRateStarted(false);
				AppConfig.getInstance().setBleConnectStateConneted(false);
				boolean findDevice = mBluetoothLeService.connect(mDeviceAddress);
				if (!findDevice) {
					updateConnectionState(false);
				}
			}
		} catch (Exception ex) {
			LogUtil.error(ex);
		}
	}

	private void updateConnectionState(boolean connected) {

	}

	// Handles various events fired by the Service.
	// ACTION_GATT_CONNECTED: connected to a GATT server.
	// ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
	// ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
	// ACTION_DATA_AVAILABLE: received data from the device. This can be a
	// result of read
	// or notification operations.
	protected final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		// Dispatches on the action string. svcType names the service that a data or ready
		// broadcast belongs to and is 0 when absent. Any exception stops the scan, cancels the
		// connect timer and reports an unknown failure.
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				System.out.println("action = " + action);
				int svcType = intent.getIntExtra(
						"com.belmetor.bluetooth.le.SERVICE_CATEGORY", 0);

				if ("com.belmetor.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
					// Connected in time, so the pending connect timeout does nothing when it
					// fires.
					mBeginConnectTimer = false;
				} else if ("com.belmetor.bluetooth.le.ACTION_GATT_DISCONNECTED"
						.equals(action)) {
					mBeginScanTimer = false;
					updateConnectionState(false);
					// A non-null heart-rate timer means the heart-rate reply was still awaited, so
					// the link is torn down.
					if (testHeartRateTimer != null) {
						finishConnection();
					}
					MainApplicationBase.setBleWorking(false);
				} else if ("com.belmetor.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
						.equals(action)) {

					// Discovery without the pedometer service, or without its write or notify
					// characteristic, stops the scan and fails the exchange.
					if (mBluetoothLeService.pedometerGattService == null) {
						mBluetoothLeService.stopScan();
						failToExchangeData(MainApplicationBase
								.getString(R.string.DesiredServiceIsNotFound));
					} else if (mBluetoothLeService.mWriteCharacteristic == null
							|| mBluetoothLeService.mNotifyCharacteristic == null) {
						mBluetoothLeService.stopScan();
						cancelConnectTimer();
						
						failToExchangeData(MainApplicationBase
						.getString(R.string.DesiredCharacteristicIsNotFound));
					} else {
						boolean isBlePeripheralAvail;
						try {
							// Notifications must be on before the device can push responses; a
							// false result or an exception fails the exchange, and the feature
							// checks below still run.
							isBlePeripheralAvail = mBluetoothLeService.setCharacteristicNotification(mBluetoothLeService.mNotifyCharacteristic, true);
							if (!isBlePeripheralAvail) {
								mBluetoothLeService.stopScan();
								cancelConnectTimer();
								failToExchangeData(MainApplicationBase
										.getString(R.string.FailToStartService));
							}
						} catch (Exception ex) {
							mBluetoothLeService.stopScan();
							cancelConnectTimer();
							LogUtil.error(ex, "Set notification service on");
							failToExchangeData(MainApplicationBase
									.getString(R.string.FailToStartService));
						}

						// The heart-rate and battery steps run only when the settings enable them
						// and the device exposes the matching characteristic.
						if (AppConfig.getInstance().getSettings().enableHeartRateService && 
							mBluetoothLeService.mHeartRateNotifyCharacteristic != null) {
							enableHeartRateFunc = true;
						}
						if (AppConfig.getInstance().getSettings().enableBatteryService && 
								mBluetoothLeService.mBatteryReadCharacteristic != null) {
							enableBatteryFunc = true;
						}
					}
				} else if ("com.belmetor.bluetooth.le.ACTION_DATA_CHARACTERISTIC_READY".equals(action)) {
					updateConnectionState(true);
					// Only the pedometer characteristic starts the exchange; the connect timeout
					// is cancelled first so it cannot fire during the data transfer.
					if (svcType == BleSvcType.BleSvcDataPedometer.getValue()) {
						
						cancelConnectTimer();
						
						startToCommunicate();
					} else if (svcType == BleSvcType.BleSvcDataHeartRate.getValue()) {
						
					}
				} else if ("com.belmetor.bluetooth.le.ACTION_DATA_AVAILABLE"
						.equals(action)) {

					// Pedometer notifications carry the protocol packets; the device address is
					// passed as the first argument.
					if (svcType == BleSvcType.BleSvcDataPedometer.getValue()) {
						serialGATTCharValueUpdated(
								mDeviceAddress,
								intent.getByteArrayExtra("com.belmetor.bluetooth.le.EXTRA_DATA"));
					} else if (enableHeartRateFunc && svcType == BleSvcType.BleSvcDataHeartRate.getValue()) {
						// Only the first heart-rate notification after a successful import is
						// used: the flag is cleared, then the first byte chooses between opening
						// the heart-rate view and a plain success report.
						if (isBluetoothExchanging) {
							try {
								isBluetoothExchanging = false;
								if (intent.getByteArrayExtra("com.belmetor.bluetooth.le.EXTRA_DATA")[0] == HeartRateHeaderType.HeartRateStatusEnable.getValue()) {
									goToHeartRateView();
								} else {
									showSuccessExchangeBox(MainApplicationBase.getString(R.string.SuccessToImportData));
								}
							} catch (Exception ex) {
								LogUtil.error(ex, "Heart Rate available test");
								mBleExchangeHandler
								.pedBleFailToExchangeData(MainApplicationBase
										.getString(R.string.FailedToExchangeDataWithDevice));
								
								MainApplicationBase.setBleWorking(false);
							}
						}
					} else if (svcType == BleSvcType.BleSvcDataPower.getValue()) {
						// The first byte is taken as the battery percentage. The battery read is
						// the last step, so the end signal goes out without awaiting a reply and
						// the message kept in resultMsg is shown.
						int currentPowerPercent = intent.getByteArrayExtra("com.belmetor.bluetooth.le.EXTRA_DATA")[0];
						LogUtil.info(String.format("Battery percentage:%d", currentPowerPercent));
						AppConfig.getInstance().batteryPercentage = currentPowerPercent;
						addExchangeLog("Send End Exchange Signal.");
						sendSettingDataWithType(
								DataHeaderType.DATA_HEADER_END_CONNECT_RQ
										.getValue(), false);
						showSuccessExchangeBox(resultMsg);
					}
				} else if ("com.belmetor.bluetooth.le.ACTION_GATT_OPT_ERROR"
						.equals(action)) {
					// An operation error disconnects and rescans, as long as the exchange still
					// holds the busy flag.
					retryCommunicate();
				} else if ("com.belmetor.bluetooth.le.ACTION_GATT_NEED_BLE_RESTART"
						.equals(action)) {
					restartBLEThenRetry();
				} else if ("com.belmetor.bluetooth.le.ACTION_GATT_SCAN_DEVICE_DISCOVERED"
						.equals(action)) {
					// Clearing the flag first stops a later scan timeout from failing a connection
					// that is already under way.
					mBeginScanTimer = false;
					connectDevice();
				} else if ("com.belmetor.bluetooth.le.ACTION_GATT_SCAN_TIMEOUT"
						.equals(action)) {
					// Acts only while a scan started by startScan is still pending.
					if (mBeginScanTimer) {
						updateConnectionState(false);
						mBeginScanTimer = false;
						failToExchangeData(MainApplicationBase
								.getString(R.string.CannotFindDeviceEnoughPower));
					}
				} else {
					LogUtil.info("action = " + action + " not supported");
				}
			} catch (Exception ex) {
				cancelConnectTimer();
				mBluetoothLeService.stopScan();
				LogUtil.error(ex, "mGattUpdateReceiver");
				failToExchangeData(MainApplicationBase
						.getString(R.string.UnknowFailure));
			}
		}
	};


	/**
	 * Logs the chosen characteristic's properties and UUID and consumes the click; with no
	 * characteristic list it returns false and leaves the click unconsumed.
	 */
	protected final ExpandableListView.OnChildClickListener servicesListClickListener = new ExpandableListView.OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			if (mGattCharacteristics != null) {
				final BluetoothGattCharacteristic characteristic = mGattCharacteristics
						.get(groupPosition).get(childPosition);
				final int charaProp = characteristic.getProperties();
				System.out.println("charaProp = " + charaProp + ",UUID = " + characteristic.getUuid().toString());
				if (characteristic
						.getUuid()
						.toString()
						.equals(BleDefinition.SERIAL_PERIPHERAL_CHARACTERISTIC_PEDOMETER_SETTING_UUID)) {
				}
				return true;
			}
			return false;
		}
	};

	/**
	 * Package-private; other code obtains the object through getInstance.
	 */
	BleExchangeManager() {

	}

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static BleExchangeManager getInstance() {
		if (mBleExchangeManager == null) {
			mBleExchangeManager = new BleExchangeManager();
		}
		return mBleExchangeManager;
	}

	// bind device event and handler
	public void setup(ContextWrapper context,
			BleExchangeHandler handler, Handler uiHandler) {
		// All three must be set before startBleExchangeService. The context binds the service and
		// registers the receiver, the handler receives the results, and the UI handler runs every
		// timeout.
		this.mContext = context;
		this.mBleExchangeHandler = handler;
		this.mHandler = uiHandler;
	}

	/**
	 * Without an address, startBleExchangeService returns at once.
	 */
	public void setBindDevice(String deviceMac) {
		mDeviceAddress = deviceMac;
	}

	// Start exchange service event
	public void startBleExchangeService() {
		try {
			// Returns without effect when no device is bound or another exchange holds the global
			// busy flag; otherwise it takes the flag before binding.
			if (mDeviceAddress == null || MainApplicationBase.isBleWorking()) {
				return;
			} else {
				MainApplicationBase.setBleWorking(true);
			}
			enableBleDebug = AppConfig.getInstance().getSettings().enableBleDebug;
			
			// Bind to the service
			Intent gattServiceIntent = new Intent(mContext,
					BluetoothLeService.class);

			// BIND_AUTO_CREATE creates the service if needed, and onServiceConnected continues the
			// flow. bindService is recorded as true whatever the call returns, and the result is
			// only printed.
			boolean bRet = mContext.bindService(gattServiceIntent,
					mServiceConnection, Context.BIND_AUTO_CREATE);
			bindService = true;
			if (bRet) {
				System.out.println("---------------");
			} else {
				System.out.println("===============");
			}
		} catch (Exception ex) {
			// A failure while binding reports the error and releases the busy flag.
			logErrorWithExchangeLog(ex, "error occured");
			failToExchangeData(MainApplicationBase
					.getString(R.string.FailedToExchangeDataWithDevice));
			
			MainApplicationBase.setBleWorking(false);
		} finally {

		}
	}

	// Finish exchange service event
	public void finishBleExchangeService() {
		// Releases the receiver and the binding only when their flags say they were set, then
		// clears the busy flag.
		if (registerBle) {
			unregisterReceiver();
			registerBle = false;
		}
		if (bindService) {
			unbindService();
			bindService = false;
		}
		MainApplicationBase.setBleWorking(false);
	}

	protected void cancelConnectTimer() {
		if (connectionTimer != null) {
			connectionTimer.cancel();
			connectionTimer = null;
		}
	}

	/**
	 * Runs on the Timer thread and hands the timeout to the UI handler.
	 */
	private void connectTimeout() {
		mHandler.post(runUiConnectionTimeout);
	}
	
	Runnable runUiConnectionTimeout = new Runnable() {
		public void run() {
			// Acts only if no connected broadcast arrived since startConnectTimer. It then marks
			// the service and the app config as disconnected, reports the failure and releases the
			// busy flag.
			if (mBeginConnectTimer) {
				mBeginConnectTimer = false;
				if (mBluetoothLeService != null) {
					mBluetoothLeService.mConnectState = false;
					AppConfig.getInstance().setBleConnectStateConneted(
							mBluetoothLeService.mConnectState);
				}
				mBleExchangeHandler
						.pedBleFailToExchangeData(MainApplicationBase
								.getString(R.string.CannotFindDeviceCheckStart));
				
				MainApplicationBase.setBleWorking(false);
			}
		}
	};

	/**
	 * BLE_CONNECTION_TIMEOUT is in seconds and is scaled to milliseconds; for example, a value of
	 * 10 gives a 10000 ms delay.
	 */
	protected void startConnectTimer() {
		mBeginConnectTimer = true;
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				connectTimeout();
			}
		};
		connectionTimer = new Timer();
		connectionTimer.schedule(task,
				(long) (BleDefinition.BLE_CONNECTION_TIMEOUT * 1000));
	}

	private void unregisterReceiver() {
		try {
			// Unregistering a receiver that is not registered throws IllegalArgumentException,
			// which the empty catch swallows.
			if (registerBle) {
				mContext.unregisterReceiver(mGattUpdateReceiver);
			}
		} catch (Exception ex) {

		}
	}

	private void unbindService() {
		if (bindService) {
			mContext.unbindService(mServiceConnection);
		}
		// The service reference is kept while heart-rate or alert work may still need it after
		// unbinding.
		if (!enableHeartRateFunc && !enableBleAlertFunc) {
			mBluetoothLeService = null;
		}
	}

	/**
	 * Must list every action that onReceive handles; an action missing here never reaches the
	 * receiver.
	 */
	protected static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.belmetor.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.belmetor.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter
				.addAction("com.belmetor.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.belmetor.bluetooth.le.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("com.belmetor.bluetooth.le.ACTION_DATA_CHARACTERISTIC_READY");
		intentFilter.addAction("com.belmetor.bluetooth.le.ACTION_GATT_NEED_BLE_RESTART");
		intentFilter.addAction("com.belmetor.bluetooth.le.ACTION_GATT_OPT_ERROR");
		intentFilter.addAction("com.belmetor.bluetooth.le.ACTION_GATT_SCAN_DEVICE_DISCOVERED");
		intentFilter.addAction("com.belmetor.bluetooth.le.ACTION_GATT_SCAN_TIMEOUT");
		return intentFilter;
	}

	protected void startToCommunicate() {
		try {
			// A fresh log for each exchange attempt.
			exchangeDebuglog = new StringBuffer();
			// A repeated characteristic-ready event during a running exchange is ignored.
			if (isBluetoothExchanging == false) {
				mBleExchangeHandler.pedBleWillBeginExchangeData();
				isBluetoothExchanging = true;
				sensorReadyToExchangeData();
			}
		} catch (Exception ex) {
			logErrorWithExchangeLog(ex, "error occured");

			failToExchangeData(MainApplicationBase
					.getString(R.string.FailedToExchangeDataWithDevice));
		} finally {

		}
	}

	protected void beginExchangeDataWithDevice() {
		// Sending the setting packet is what makes the device reply with its target data.
		exchangeContainer = new BleExchangeDataContainer();
		sendBeginExchangeData();
	}

	protected void sendBeginExchangeData() {
		try {
			cancelExchangeTimer();
			PEDUserInfo userInfo = AppConfig.getInstance().settings
					.getUserInfo();
			// validate returns a message when the user data is unusable; a non-empty message
			// aborts before anything is sent.
			String msg = userInfo.validate();
			if (!StringHelper.isNullOrEmpty(msg)) {
				failToExchangeData(msg);
			} else {

				PacketPedoSetting data = new PacketPedoSetting();
				data.age = (byte) userInfo.age;
				// Format byte 0 means metric and 1 means any other unit.
				data.format = (byte) ((userInfo.measureFormat == Enums.MeasureUnit.MEASURE_UNIT_METRIC
						.getValue()) ? 0 : 1);
				data.gender = (byte) userInfo.gender;
				data.height = (byte) userInfo.height;
				data.stride = (byte) userInfo.stride;

				double weight = userInfo.weight;
				// Weight is capped at 130 and then truncated to one byte; for example, 150.4 is
				// sent as 130 and 72.8 as 72.
				if (weight > 130) {
					weight = 130;
				}
				data.weight = (byte) weight;
				data.header = (byte) DataHeaderType.DATA_HEADER_PEDO_SETTING_RQ
						.getValue();
				Date curDate = new Date();
				// Current phone time, one byte per field. The month is DateHelper's value plus
				// one, and the year keeps only the text after its first two digits, parsed as
				// decimal.
				data.second = (byte) DateHelper.getSeconds(curDate);
				data.minute = (byte) DateHelper.getMinutes(curDate);
				data.hour = (byte) DateHelper.getHours(curDate);
				data.day = (byte) DateHelper.getDay(curDate);
				data.month = (byte) (DateHelper.getMonth(curDate) + 1);
				data.year = Byte.parseByte(String
						.format("%d", DateHelper.getYear(curDate))
						.substring(2));
				data.targetStep = BlePacket.unsignedToBytesInt(userInfo
						.getTargetStep());

				addExchangeLog("Send Begin Exchange Signal.");
				sendDataToPeriperial(data);

				// The timeout starts only after the write and is cancelled by the next
				// notification in serialGATTCharValueUpdated.
				startExchangeTimer();
			}

		} catch (Exception ex) {
			logErrorWithExchangeLog(ex, "Fail to send setting data.");

			failToExchangeData(MainApplicationBase
					.getString(R.string.FailedToExchangeDataWithDevice));
		} finally {

		}
	}

	/**
	 * Each entry is prefixed with the formatted current time and ends with a newline; the same
	 * text also goes to LogUtil.
	 */
	public void addExchangeLog(String logDetail) {

		exchangeDebuglog.append(String.format("%s %s\n", DateHelper.formatTime(new Date()),
				logDetail));
		LogUtil.infoFormat("%s", logDetail);
	}

	public void sensorReadyToExchangeData() {
		LogUtil.info("Ready to import data.");
		beginExchangeDataWithDevice();
	}

	/**
	 * Serialises the packet once and uses the same bytes for the write and the hex log, so the log
	 * shows exactly what was sent.
	 */
	public void sendDataToPeriperial(BlePacket data) {
		byte[] packet = data.toPacket();
		mBluetoothLeService.writePedoSettingData(packet);

		addExchangeLog(String.format("Send Data:%s",
				data.hexRepresentationWithSpaces(true, packet)));
	}

	protected void cancelExchangeTimer() {
		if (exchangeTimer != null) {
			exchangeTimer.cancel();
			exchangeTimer = null;
		}
	}

	/**
	 * Runs on the Timer thread; the failure is reported on the UI handler.
	 */
	public void exchangeTimeout() {
		mHandler.post(runUiFailToExchangeData);
	}
	
	Runnable runUiFailToExchangeData = new Runnable() {
		public void run() {
			failToExchangeData(MainApplicationBase.getString(R.string
					.FailToReceiveResponse));
		}
	};

	protected void startExchangeTimer() {
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				exchangeTimeout();
			}
		};
		exchangeTimer = new Timer();
		// BLE_DATA_TRANSFER_TIMEOUT is in seconds and is scaled to milliseconds.
		exchangeTimer.schedule(task,
				(long) (BleDefinition.BLE_DATA_TRANSFER_TIMEOUT * 1000));
	}
	
	private void retryCommunicate() {
		// Does nothing once the busy flag is released, so a late operation error after success or
		// failure does not restart scanning.
		if (MainApplicationBase.isBleWorking()) {
			isBluetoothExchanging = false;
			finishConnection();
			startScan();
		}
	}

	/**
	 * A failure while the connect timer is still running and the link is up restarts Bluetooth
	 * instead of reporting the error. Every other failure is reported and releases the global busy
	 * flag. Either way the exchange is over, so the next characteristic-ready event starts a new one.
	 */
	public void failToExchangeData(String reason) {
		// The response timeout is cancelled first so it cannot report a second failure.
		cancelExchangeTimer();
		isBluetoothExchanging = false;
		try {
			if (mBluetoothLeService != null
					&& mBluetoothLeService.mConnected && mBeginConnectTimer) {
				restartBLEThenRetry();
			} else {
				mBleExchangeHandler.pedBleFailToExchangeData(reason);
				if (mBluetoothLeService != null && mBluetoothLeService.mConnected) {
					// The detailed log is written only while a link is up.
					logErrorWithExchangeLog(null, reason);
				}
				
				MainApplicationBase.setBleWorking(false);
			}
		} catch (Exception ex) {
			// If reporting or the restart throws, the failure is still reported and the busy flag
			// released.
			logErrorWithExchangeLog(ex, reason);
			mBleExchangeHandler.pedBleFailToExchangeData(reason);
			
			MainApplicationBase.setBleWorking(false);
		}
	}

	/**
	 * Cancels every timer so that no stale timeout fires during the restart. Without a bound
	 * service it only reports an empty failure on the UI thread. Otherwise it disconnects and,
	 * after one second, restarts BLE on the Timer thread and then reports an empty failure on the
	 * UI thread.
	 */
	private void restartBLEThenRetry() {
		cancelConnectTimer();
		cancelExchangeTimer();
		cancelHeartRateTimer();
		cancelNeedBeginConnectTimer();
		if (mBluetoothLeService == null) {
			mHandler.post(new Runnable() {
				public void run() {
					mBleExchangeHandler.pedBleFailToExchangeData("");
				}
			});
		} else {
			LogUtil.info("Need restart ble");
			isBluetoothExchanging = false;
			finishConnection();
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					LogUtil.info("Need restart ble begin");
					mBluetoothLeService.restartBLE();
					LogUtil.info("Need restart ble completed");
					mHandler.post(new Runnable() {
						public void run() {
							mBleExchangeHandler.pedBleFailToExchangeData("");
						}
					});
				}
			};
			// Stored in connectionTimer so cancelConnectTimer can stop a restart that has not
			// begun yet.
			connectionTimer = new Timer();
			connectionTimer.schedule(task, 1 * 1000);
		}
	}

	/**
	 * Drops the pending connect-start and response timers and asks the service to disconnect; the
	 * receiver and the binding stay in place until finishBleExchangeService.
	 */
	public void finishConnection() {
		try {
			cancelNeedBeginConnectTimer();
			cancelExchangeTimer();
			if (mBluetoothLeService != null) {
				mBluetoothLeService.disconnect();
			}
		} catch (Exception ex) {
			logErrorWithExchangeLog(ex, "finish exception");
		} finally {

		}
	}

	/**
	 * Adds the user's settings in their chosen unit and in metric, then the exchange log, to one
	 * error entry; ex is null for failures that have no exception. Errors while building the
	 * report are only logged as a warning.
	 */
	private void logErrorWithExchangeLog(Exception ex, String reason) {
		StringBuffer exchangeLog = new StringBuffer();
		try {
			PEDUserInfo user = AppConfig.getInstance().settings.userInfo;
			if (user != null) {
				exchangeLog
						.append("\nUser setting by current format:")
						.append(user.cloneUser(
								Enums.MeasureUnit.valueOf(user
										.getMeasureFormat())).toString());
				exchangeLog.append("\nUser setting by metric:").append(
						user.cloneUser(Enums.MeasureUnit.MEASURE_UNIT_METRIC)
								.toString()).append("\n");
			}
			
			exchangeLog.append(exchangeDebuglog);
			LogUtil.error(ex, reason + ",exchange log:" + exchangeLog.toString());
		} catch (Exception e) {
			Log.w(TAG, e);
		}
	}

	public void successToExchangeData(String SuccessMsg) {
		// The alert flag found in the target packet is saved to the config before the optional
		// steps run.
		AppConfig.getInstance().setEnableBleAlert(enableBleAlertFunc);
		if (enableBleAlertFunc) {
			startBleAlertMonitor();
		}
		// When the heart-rate notification is enabled, the method returns and the exchange ends
		// from the heart-rate status broadcast or the heart-rate timeout. If enabling fails, it
		// falls through to the battery or success step.
		if (enableHeartRateFunc) {
			cancelExchangeTimer();
			startTestHeartRateTimer();
			boolean isBlePeripheralAvail = mBluetoothLeService.setHeartRateNotification(true);
			if (isBlePeripheralAvail) {
				return;
			}
		} 
		
		// With battery reading, success is reported only after the battery value arrives, using
		// the message kept in resultMsg.
		if (enableBatteryFunc) {
			resultMsg = SuccessMsg;
			getBatteryInfo();
		} else {
			showSuccessExchangeBox(SuccessMsg);
		}
	}

	public void startBleAlertMonitor() {
	}

	private void showSuccessExchangeBox(String SuccessMsg) {
		// Ends the exchange; the link stays open only when alert monitoring is on.
		isBluetoothExchanging = false;
		cancelHeartRateTimer();
		if (!enableBleAlertFunc) {
			finishConnection();
		}
		mBleExchangeHandler.pedBleSuccessToExchangeData(SuccessMsg);
		
		MainApplicationBase.setBleWorking(false);
	}

	/**
	 * Sends a packet that holds only the header byte. succTip true arms the response timeout, and
	 * false is used for the end signal, which gets no reply.
	 */
	protected void sendSettingDataWithType(int type, boolean succTip) {
		cancelExchangeTimer();
		PacketPedoHeader data = new PacketPedoHeader();
		data.header = (byte) type;
		sendDataToPeriperial(data);
		if (succTip == true) {
			startExchangeTimer();

		}
	}

	/**
	 * Defaults to awaiting a reply.
	 */
	protected void sendSettingDataWithType(int type) {
		sendSettingDataWithType(type, true);
	}

	/**
	 * Rebuilds the device's goal and remaining counters from a target response. Each three-byte
	 * field is little-endian, with the first byte lowest.
	 */
	protected PEDTarget convertDataToTarget(byte[] vals) {
		PEDUserInfo user = AppConfig.getInstance().settings.userInfo;
		PacketTargetData data = new PacketTargetData();
		data.fromPacket(vals);

		PEDTarget target = new PEDTarget().initWithDefault(user);
		// For example, bytes 0x10, 0x27, 0x00 give 16 + 39*256 + 0*65536 = 10000 steps.
		target.targetStep = data.targetStep[0] + data.targetStep[1] * 16
				* 16 + data.targetStep[2] * 16 * 16 * 16 * 16;
		// Target distance is derived from the step goal and the user's stride instead of being
		// read from the packet.
		target.targetDistance = PEDPedometerCalcHelper
				.calDistanceByStep(target.targetStep, user.stride);
		target.remainStep = data.remainStep[0] + data.remainStep[1] * 16
				* 16 + data.remainStep[2] * 16 * 16 * 16 * 16;
		// Remaining distance arrives in hundredths, so a raw 250 becomes 2.5.
		target.remainDistance = (double) (data.remainDistance[0] + data.remainDistance[1]
				* 16 * 16 + data.remainDistance[2] * 16 * 16 * 16 * 16) / 100;
		target.remainCalorie = data.remainCalorie[0] + data.remainCalorie[1]
				* 16 * 16 + data.remainCalorie[2] * 16 * 16 * 16 * 16;
		// The calorie goal is bmr/24 plus 1.036 times target distance times weight, rounded.
		// Example for a male of 70 kg, 175 cm and age 30 with distance 8: bmr = 66 + 959 + 875 -
		// 204 = 1696, and 70.67 + 580.16 rounds to 651.
		double bmr;
		if (user.gender == Enums.GenderType.GENDER_MALE.getValue()) {
			bmr = 66 + 13.7 * user.weight + 5.0 * user.height - 6.8
					* user.age;
		} else {
			bmr = 655 + 9.6 * user.weight + 1.8 * user.height - 4.7
					* user.age;
		}
		target.targetCalorie = Math.round(bmr / 24
				+ 1.036 * (target.targetDistance) * user.weight);
		target.pedoDataCount = data.pedoMemoryNo;
		target.sleepDataCount = data.pedoSleepMemNo;
		target.updateDate = new Date();

		// Add alert flag
		if (AppConfig.getInstance().settings.isEnablePhoneService()) {
			if (data.alertData == BleAlertFlag.BleAlertFlagWithAlert
					.getValue()) {
				enableBleAlertFunc = true;
			}
		}
		// Any value other than the no-alert value counts as with-alert.
		target.setAlertFlag((data.alertData == BleAlertFlag.BleAlertFlagNoAlert
				.getValue()) ? BleAlertFlag.BleAlertFlagNoAlert
				: BleAlertFlag.BleAlertFlagWithAlert);
		
		// More than seven pedometer or sleep records is treated as a malformed packet: the counts
		// are logged and null is returned, which the caller turns into a failure.
		if (target.pedoDataCount > 7 || target.sleepDataCount > 7) {
			logErrorWithExchangeLog(null, 
					String.format("Invalid Pedo data count or sleep data count."
							+ "Pedo data count %d,Sleep data count:%d",
					target.pedoDataCount, target.sleepDataCount));
			target = null;
		}

		return target;
	}

	/**
	 * Decodes one day's pedometer record; calorie, distance and step use the same three-byte
	 * little-endian layout as the target.
	 */
	public PEDPedometerData convertDataToPedoData(byte[] vals) {
		PacketPedoData data = new PacketPedoData();
		data.fromPacket(vals);

		PEDPedometerData pedoData = new PEDPedometerData().initWithDefault();

		// Hour and minute bytes are binary-coded decimal: printing them in hex and parsing the
		// text as decimal reads 0x12 as 12, so 0x12 h and 0x30 min give 12*3600 + 30*60 = 45000
		// seconds.
		pedoData.activeTime = Integer.parseInt(String.format("%02x",
				data.activityTimeHour))
				* 3600
				+ Integer.parseInt(String.format("%02x",
						data.activityTimeMin)) * 60;

		pedoData.calorie = data.calorie[0] + data.calorie[1] * 16 * 16
				+ data.calorie[2] * 16 * 16 * 16 * 16;
		// Distance arrives in hundredths and is divided by 100.
		pedoData.distance = (double) (data.distance[0] + data.distance[1]
				* 16 * 16 + data.distance[2] * 16 * 16 * 16 * 16) / 100;
		pedoData.step = data.step[0] + data.step[1] * 16 * 16
				+ data.step[2] * 16 * 16 * 16 * 16;
		// Date bytes are also binary-coded decimal; each is printed in hex and "20" is prefixed to
		// the year, so a day byte 0x09 becomes "09".
		pedoData.optDate = DateHelper.parse(String.format("20%02x-%02x-%02x",
				data.year, data.month, data.day),
				DateHelper.DateFormatType.yyyyMMddd);

		return pedoData;
	}

	/**
	 * Decodes one night's sleep record; every time field goes through convertTimeOfHour.
	 */
	public PEDSleepData convertDataToSleepData(byte[] vals) {
		PacketSleepData data = new PacketSleepData();
		data.fromPacket(vals);

		PEDSleepData sleepData = new PEDSleepData().initWithDefault();

		sleepData.optDate = DateHelper.parse(String.format("20%02x-%02x-%02x", data.year, data.month,
				data.day), DateHelper.DateFormatType.yyyyMMddd);

		sleepData.timeToBed = convertTimeOfHour(data.timeToBedHour,
				data.timeToBedMin);
		sleepData.timeToFallSleep = convertTimeOfHour(
				data.timeToFallSleepHour, data.timeToFallSleepMin);
		sleepData.timeToWakeup = convertTimeOfHour(data.timeToWakeupHour,
				data.timeToWakeupMin);
		sleepData.inBedTime = convertTimeOfHour(data.inBedTimeHour,
				data.inBedTimeMin);
		sleepData.actualSleepTime = convertTimeOfHour(
				data.actualSleepTimeHour, data.actualSleepTimeMin);
		// awakenTime is copied without conversion.
		sleepData.awakenTime = data.awakenTime;

		return sleepData;
	}

	/**
	 * 0xFF in both bytes means no value and yields -1. Otherwise the BCD hour and minute become
	 * seconds: 0x07 and 0x45 give 7*3600 + 45*60 = 27900. A byte that is not BCD, such as 0x1A,
	 * makes parseInt throw.
	 */
	protected double convertTimeOfHour(int hour, int min) {
		double val;
		if (String.format("%02x%02x", hour, min).equals("ffff")) {
			val = -1;
		} else {
			val = Integer.parseInt(String.format("%02x", hour)) * 3600
					+ Integer.parseInt(String.format("%02x", min)) * 60;
		}
		return val;
	}

	/**
	 * State machine for device responses, chosen by the first byte: the target response, then
	 * current data, then each pedometer record, then each sleep record. Each branch stores its
	 * data in exchangeContainer and sends the next request; after the last record isConnectingEnd
	 * is set and testExchangeDataEnd saves. Notifications that arrive while no exchange holds the
	 * busy flag are dropped.
	 */
	protected void serialGATTCharValueUpdated(String uuid, byte[] vals) {
		if (!MainApplicationBase.isBleWorking()) {
			return;
		}
		try {
			// Every response cancels the pending response timeout. Each request that expects a
			// reply starts a new one, and a response that is ignored starts it again.
			cancelExchangeTimer();

			// An empty packet throws here and ends in the catch below as a failure.
			int headerType = vals[0];

			addExchangeLog(String.format("Receive Notify,data:%s",
					StringHelper.hexRepresentationWithSpaces(true, vals)));

			if (headerType == DataHeaderType.DATA_HEADER_PEDO_SETTING_TARGET_RS
					.getValue()) {
				PEDTarget target = convertDataToTarget(vals);

				if (target != null) {
					exchangeContainer.target = target;
					// After the target, the current-day data is requested.
					exchangeContainer.exchageType = ExchangeDataType.ExchangeTypeCurrentData;
					addExchangeLog("Request current data.");
					sendSettingDataWithType(DataHeaderType.DATA_HEADER_PEDO_CURRENT_DATA_RQ
							.getValue());
				} else {
					failToExchangeData("Invalid data format,connection will be terminated.");
				}
			} else if (headerType == DataHeaderType.DATA_HEADER_PEDO_CURRENT_DATA_RS
					.getValue()) {
				addExchangeLog("Received current data.");

				PEDPedometerData data = convertDataToPedoData(vals);
				exchangeContainer.currentData = data;
				if (data != null) {
					// The counts in the target decide what follows: pedometer records first, then
					// sleep records; with both at zero the exchange ends here.
					if (exchangeContainer.target.pedoDataCount > 0) {
						exchangeContainer.exchageType = ExchangeDataType.ExchangeTypePedoData;
						// The index is raised before the request, and the request header is the
						// first-record request value plus that index.
						exchangeContainer.pedoDataIndex += 1;

						addExchangeLog(String.format("Request pedometer data:%d.",
								exchangeContainer.pedoDataIndex + 1));
						sendSettingDataWithType(DataHeaderType.DATA_HEADER_PEDO_DATA_1_RQ
								.getValue()
								+ exchangeContainer.pedoDataIndex);
					} else if (exchangeContainer.target.sleepDataCount > 0) {
						exchangeContainer.exchageType = ExchangeDataType.ExchangeTypeSleepData;
						exchangeContainer.sleepDataIndex += 1;

						addExchangeLog(String.format("Request sleep data:%d.", exchangeContainer.sleepDataIndex + 1));
						sendSettingDataWithType(DataHeaderType.DATA_HEADER_SLEEP_DATA_1_RQ
								.getValue()
								+ exchangeContainer.sleepDataIndex);
					} else {
						exchangeContainer.isConnectingEnd = true;

					}
				} else {
					failToExchangeData("Invalid data format,connection will be terminated.");
				}

			} else if (headerType >= DataHeaderType.DATA_HEADER_PEDO_DATA_1_RS
					.getValue()
					&& headerType < DataHeaderType.DATA_HEADER_PEDO_DATA_1_RS
							.getValue()
							+ exchangeContainer.target.pedoDataCount) {
				// Accepted headers run from the first record's response value up to that value
				// plus the target's count, exclusive; with a count of 3, the offsets 0, 1 and 2
				// become keys "0", "1" and "2".
				PEDPedometerData data = convertDataToPedoData(vals);
				if (data != null) {
					int dataSeq = headerType
							- DataHeaderType.DATA_HEADER_PEDO_DATA_1_RS
									.getValue();
					String dataSeqKey = String.format("%d", dataSeq);
					// A repeated record is only logged. The index does not move, so the same
					// request is not sent again; its response is awaited anew.
					if (exchangeContainer.pedoData.containsKey(dataSeqKey)) {
						addExchangeLog(String.format(
								"Repeatly received pedometer data:%d,ignored.",
								dataSeq + 1));
						startExchangeTimer();
					} else {
						cancelExchangeTimer();
						addExchangeLog(String.format("Received pedometer data:%d.", dataSeq + 1));
						exchangeContainer.pedoData.put(dataSeqKey, data);
						exchangeContainer.pedoDataIndex += 1;
						// Once the index reaches the count, the exchange moves on to sleep data or
						// ends; with a count of 2 that happens when the index becomes 2.
						if (exchangeContainer.pedoDataIndex >= exchangeContainer.target.pedoDataCount) {
							if (exchangeContainer.target.sleepDataCount > 0) {
								exchangeContainer.sleepDataIndex += 1;
								addExchangeLog(String.format("Request sleep data:%d.", exchangeContainer.sleepDataIndex + 1));
								sendSettingDataWithType(DataHeaderType.DATA_HEADER_SLEEP_DATA_1_RQ
										.getValue()
										+ exchangeContainer.sleepDataIndex);
							} else {
								exchangeContainer.isConnectingEnd = true;
							}
						} else {
							addExchangeLog(String.format("Request pedometer data:%d.", exchangeContainer.pedoDataIndex + 1));
							sendSettingDataWithType(DataHeaderType.DATA_HEADER_PEDO_DATA_1_RQ
									.getValue()
									+ exchangeContainer.pedoDataIndex);
						}
					}
				} else {
					failToExchangeData("Invalid data format,connection will be terminated.");
				}

			} else if (headerType >= DataHeaderType.DATA_HEADER_SLEEP_DATA_1_RS
					.getValue()
					&& headerType < DataHeaderType.DATA_HEADER_SLEEP_DATA_1_RS
							.getValue()
							+ exchangeContainer.target.sleepDataCount) {
				// Sleep records follow the same key, duplicate and index rules as pedometer
				// records.
				PEDSleepData sleepData = convertDataToSleepData(vals);
				if (sleepData != null) {
					int dataSeq = headerType
							- DataHeaderType.DATA_HEADER_SLEEP_DATA_1_RS
									.getValue();
					String dataSeqKey = String.format("%d", dataSeq);
					if (exchangeContainer.sleepData.containsKey(dataSeqKey)) {
						addExchangeLog(String.format(
								"Repeatly received sleep data:%d,ignored.",
								dataSeq + 1));
						startExchangeTimer();
					} else {
						cancelExchangeTimer();
						addExchangeLog(String.format("Received sleep data:%d.",
								dataSeq + 1));
						exchangeContainer.sleepData.put(dataSeqKey, sleepData);
						exchangeContainer.sleepDataIndex += 1;
						// The last sleep record always ends the data transfer.
						if (exchangeContainer.sleepDataIndex >= exchangeContainer.target.sleepDataCount) {
							exchangeContainer.isConnectingEnd = true;
						} else {
							addExchangeLog(String.format("Request sleep data:%d.", exchangeContainer.sleepDataIndex + 1));
							sendSettingDataWithType(DataHeaderType.DATA_HEADER_SLEEP_DATA_1_RQ
									.getValue()
									+ exchangeContainer.sleepDataIndex);
						}
					}
				} else {
					failToExchangeData("Invalid data format,connection will be terminated.");
				}
			} else {
				// An unexpected header is ignored, and the response timeout is re-armed so the
				// current request can still time out.
				startExchangeTimer();
			}
			// Runs after every handled packet and acts only once isConnectingEnd is set.
			testExchangeDataEnd();
		} catch (Exception ex) {
			LogUtil.error(ex, "Failed to exchange data with selected device.");

			failToExchangeData(MainApplicationBase
					.getString(R.string.FailedToExchangeDataWithDevice));
		} finally {

		}
	}

	/**
	 * With battery reading enabled, the end signal is held back and sent after the battery value
	 * arrives. The link is closed here only when no heart-rate, alert or battery step follows.
	 */
	public void testExchangeDataEnd() {
		if (exchangeContainer.isConnectingEnd) {
			if (!enableBatteryFunc) {
				addExchangeLog("Send End Exchange Signal.");
				sendSettingDataWithType(
						DataHeaderType.DATA_HEADER_END_CONNECT_RQ.getValue()
						, false);
			}
			saveExchangeDataToDatabase();

			if (!enableHeartRateFunc && !enableBleAlertFunc && !enableBatteryFunc) {
				finishConnection();
			}
		}
	}

	/**
	 * Checks the received counts and keys against the target, then upserts the target, the user
	 * and each pedometer and sleep record, and hands over to successToExchangeData; any mismatch
	 * reports a failure before anything is saved.
	 */
	protected void saveExchangeDataToDatabase() {
		boolean isSuccess = true;
		if (exchangeContainer.target == null) {
			failToExchangeData(MainApplicationBase
					.getString(R.string.InvalidTargetData));
		} else {
			if (exchangeContainer.target.pedoDataCount == exchangeContainer.pedoData
					.size()) {
				for (int i = DataHeaderType.DATA_HEADER_PEDO_DATA_1_RS
						.getValue(); i < exchangeContainer.target.pedoDataCount; i++) {
					if (!exchangeContainer.pedoData.containsKey(String.format(
							"%d", i))) {
						failToExchangeData(String
								.format(MainApplicationBase
										.getString(R.string.InvalidDataFormatPedoDataFormat),
										i
												- DataHeaderType.DATA_HEADER_PEDO_DATA_1_RS
														.getValue() + 1));

						return;
					}
				}

				for (int i = DataHeaderType.DATA_HEADER_SLEEP_DATA_1_RQ
						.getValue(); i < exchangeContainer.target.sleepDataCount; i++) {
					if (!exchangeContainer.sleepData.containsKey(String.format(
							"%d", i))) {
						failToExchangeData(String
								.format(MainApplicationBase
										.getString(R.string.InvalidDataFormatPedoDataFormat),
										i
												- DataHeaderType.DATA_HEADER_SLEEP_DATA_1_RQ
														.getValue() + 1));

						return;
					}
				}

				// A sleep record count that differs from the target fails the import before
				// saving.
				if (exchangeContainer.target.sleepDataCount != exchangeContainer.sleepData
						.size()) {
					failToExchangeData(MainApplicationBase
							.getString(R.string.InvalidDataFormatSleepDataCount));
					return;
				}

				LogUtil.info("Save data to local...");

				PEDUserInfo user = AppConfig.getInstance().settings.userInfo;

				if (exchangeContainer.target != null) {
					// An existing stored target for this user lends its id, so the saved target
					// replaces it; without one, a new UUID is generated.
					PEDTarget target = BO_PEDTarget.getInstance()
							.queryTargetByUserId(user.userId);
					if (target != null) {
						exchangeContainer.target.userId = user.userId;
						exchangeContainer.target.targetId = target.targetId;
						target = exchangeContainer.target;
					} else {
						exchangeContainer.target.userId = user.userId;
						exchangeContainer.target.targetId = UuidHelper
								.stringWithUUID();
						target = exchangeContainer.target;
					}
					target.relatedDeviceName = mDeviceName;
					target.relatedDeviceUUID = mDeviceAddress;

					BO_PEDTarget.getInstance().saveObject(target);
					
					// The user record remembers the address and name of the watch that was
					// imported.
					user.setWatchUuid(mDeviceAddress);
				    user.setWatchName(mDeviceName);
					BO_PEDUserInfo.getInstance().saveObject(user);

					AppConfig.getInstance().settings.target = target;
				}

				ArrayList<PEDPedometerData> pedoDatas = new ArrayList<PEDPedometerData>();
				pedoDatas.addAll(exchangeContainer.pedoData.values());
				// The current-day record is saved with the stored records. Each record is matched
				// to an existing row by target id and date and updated in place; otherwise it is
				// saved as a new row under this target.
				pedoDatas.add(exchangeContainer.currentData);
				if (pedoDatas.size() > 0) {
					for (PEDPedometerData pedoData : pedoDatas) {
						PEDPedometerData queryData = BO_PEDPedometerData.getInstance().getWithTarget(
								exchangeContainer.target.targetId, pedoData.optDate);
						if (queryData != null) {
							queryData.activeTime = pedoData.activeTime;
							queryData.calorie = pedoData.calorie;
							queryData.distance = pedoData.distance;
							queryData.step = pedoData.step;
							queryData.optDate = pedoData.optDate;
							queryData.updateDate = pedoData.updateDate;
							pedoData = queryData;
						} else {
							pedoData.targetId = exchangeContainer.target.targetId;
						}
						BO_PEDPedometerData.getInstance().saveObject(pedoData);
						if (pedoData.optDate != null)
							AppConfig.getInstance().settings.userInfo.pedoLastShowDate = pedoData.optDate;
					}
				}
				AppConfig.getInstance().settings.userInfo.pedoLastShowDate = new Date();

				// Sleep records are matched and upserted the same way, by target id and date.
				if (exchangeContainer.sleepData.size() > 0) {
					for (PEDSleepData sleepData : exchangeContainer.sleepData
							.values()) {
						PEDSleepData querySleepData = BO_PEDSleepData.getInstance().getWithTarget(
								exchangeContainer.target.targetId,
								sleepData.optDate);
						if (querySleepData != null) {
							querySleepData.optDate = sleepData.optDate;
							querySleepData.timeToBed = sleepData.timeToBed;
							querySleepData.timeToWakeup = sleepData.timeToWakeup;
							querySleepData.inBedTime = sleepData.inBedTime;
							querySleepData.actualSleepTime = sleepData.actualSleepTime;
							querySleepData.awakenTime = sleepData.awakenTime;
							querySleepData.updateDate = sleepData.updateDate;
							querySleepData.timeToFallSleep = sleepData.timeToFallSleep;
							sleepData = querySleepData;
						} else {
							sleepData.targetId = exchangeContainer.target.targetId;
						}
						BO_PEDSleepData.getInstance().saveObject(sleepData);
						if (sleepData.optDate != null)
							AppConfig.getInstance().settings.userInfo.sleepLastShowDate = sleepData.optDate;
					}
				}
				AppConfig.getInstance().settings.userInfo.sleepLastShowDate = new Date();

				if (isSuccess) {
					LogUtil.info("Success to import data.");
				} else {
					LogUtil.info("Fail save data to local.");
				}

				if (isSuccess) {
					successToExchangeData(MainApplicationBase
							.getString(R.string.SuccessToImportData));
				} else {
					failToExchangeData(MainApplicationBase
							.getString(R.string.FailToSaveToDatabase));
				}
			} else {
				failToExchangeData(MainApplicationBase
						.getString(R.string.InvalidDataFormatPedoDataCount));
			}
		}
	}

	/**
	 * The value arrives later as a power-service data broadcast, which mGattUpdateReceiver
	 * handles.
	 */
	private void getBatteryInfo() {
		if (enableBatteryFunc) {
			mBluetoothLeService.readBatteryInfo();
		}
	}
	
	/**
	 * The heart-rate timer is cancelled so its timeout cannot also report success.
	 */
	private void goToHeartRateView() {
		cancelHeartRateTimer();
		mBleExchangeHandler.pedBleHeartRateReady();
	}

	/**
	 * Starts a timer only when none is pending. When it fires, the import is reported as a plain
	 * success.
	 */
	protected void startTestHeartRateTimer() {
		try {
			if (testHeartRateTimer == null) {
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						testHeartRateTimeout();
					}
				};
				testHeartRateTimer = new Timer();
				// BLE_HEART_BEAT_TIMEOUT is in seconds and is scaled to milliseconds.
				testHeartRateTimer.schedule(task,
						(long) (BleDefinition.BLE_HEART_BEAT_TIMEOUT * 1000));
			}
		} catch (Exception ex) {
		} finally {
		}
	}

	public void testHeartRateTimeout() {
		mHandler.post(runUiTestHeartRateTimeout);
	}
	
	Runnable runUiTestHeartRateTimeout = new Runnable() {
		public void run() {
			// With no heart-rate status in time, the import still counts as successful.
			showSuccessExchangeBox(MainApplicationBase.getString(R.string.SuccessToImportData));
		}
	};

	protected void cancelHeartRateTimer() {
		if (testHeartRateTimer != null) {
			testHeartRateTimer.cancel();
			testHeartRateTimer = null;
		}
	}
}
