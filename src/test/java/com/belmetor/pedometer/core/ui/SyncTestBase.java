/*
 * Base for the Robolectric sync tests: before each test it clears the manager and the reflected
 * singletons and resets the app flags, and after each test it cancels the manager's timers so none
 * fires into the next one.
 */
package com.belmetor.pedometer.core.ui;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public abstract class SyncTestBase {
	protected final Application app = RuntimeEnvironment.getApplication();

	// Each test starts as a new process would: no manager, no settings, no open database.
	@Before
	public void newProcess() throws Exception {
		BleExchangeManager.mBleExchangeManager = null;
		// Each entry is a class path under com.belmetor.pedometer.core plus a static field, split
		// at the last dot: misc.AppConfig.mAppConfig gives class misc.AppConfig and field
		// mAppConfig, which is set to null.
		for (String holder : new String[] { "misc.AppConfig.mAppConfig", "database.PEDDatabaseHelper.mDatabaseHelper" }) {
			int dot = holder.lastIndexOf('.');
			java.lang.reflect.Field field = Class.forName("com.belmetor.pedometer.core." + holder.substring(0, dot))
					.getDeclaredField(holder.substring(dot + 1));
			field.setAccessible(true);
			field.set(null, null);
		}
		MainApplicationBase.setBleWorking(false);
		MainApplicationBase.setContext(app);
	}

	@After
	public void stopTimers() {
		BleExchangeManager manager = BleExchangeManager.getInstance();
		manager.cancelConnectTimer();
		manager.cancelExchangeTimer();
		manager.cancelHeartRateTimer();
		manager.cancelNeedBeginConnectTimer();
	}
}
