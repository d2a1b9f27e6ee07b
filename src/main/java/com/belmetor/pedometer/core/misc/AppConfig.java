/*
 * Keeps one process-wide holder of settings and band state, created on the first getInstance call.
 * Creating it reads the saved user from the database, so that first call goes through the database
 * helper; the other fields are plain values that callers set and read.
 */
package com.belmetor.pedometer.core.misc;

import com.belmetor.getTogether.utility.UuidHelper;
import com.belmetor.pedometer.core.database.bussinessObject.BO_PEDUserInfo;
import com.belmetor.pedometer.core.model.PEDTarget;
import com.belmetor.pedometer.core.model.PEDUserInfo;

// The app's settings and the band's state as the last exchange left them.
public class AppConfig {
	/**
	 * Created lazily by getInstance and kept for the life of the process.
	 */
	static AppConfig mAppConfig = null;

	public static class Settings {
		public PEDUserInfo userInfo;
		/**
		 * Null until something assigns it; the constructor loads only the user.
		 */
		public PEDTarget target;
		// On by default: the band's own characteristics then decide.
		public boolean enableHeartRateService = true;
		public boolean enableBatteryService = true;
		public boolean enablePhoneService = false;
		public boolean enableBleDebug = false;

		public PEDUserInfo getUserInfo() {
			return userInfo;
		}

		public boolean isEnablePhoneService() {
			return enablePhoneService;
		}
	}

	public Settings settings = new Settings();
	/**
	 * Starts at 0 and holds whatever value was last assigned.
	 */
	public int batteryPercentage;
	public boolean heartRateStarted;
	public boolean bleConnectStateConneted;
	public boolean enableBleAlert;

	// The settings hold the saved user, or a new one with a fresh id when none is saved.
	AppConfig() {
		settings.userInfo = BO_PEDUserInfo.getInstance().queryUser();
		if (settings.userInfo == null) {
			settings.userInfo = new PEDUserInfo();
			// The new user is not written to the database here.
			settings.userInfo.userId = UuidHelper.stringWithUUID();
		}
	}

	public static synchronized AppConfig getInstance() {
		if (mAppConfig == null) {
			mAppConfig = new AppConfig();
		}
		return mAppConfig;
	}

	public Settings getSettings() {
		return settings;
	}

	public void setHeartRateStarted(boolean started) {
		heartRateStarted = started;
	}

	public void setBleConnectStateConneted(boolean connected) {
		bleConnectStateConneted = connected;
	}

	public void setEnableBleAlert(boolean enable) {
		enableBleAlert = enable;
	}
}
