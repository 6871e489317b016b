/*
 * Exposes the system screen-off timeout, in milliseconds, as an Integer state, mapping a negative
 * stored value to Integer.MAX_VALUE. getState, canSetTo and setState all read through getTimeout,
 * and setState writes any Integer without a range check. Adding a listener registers one
 * TimeoutObserver on the timeout URI, which compares each new reading with the last one on a
 * background task before calling notifyStateChanged. Removing the last listener unregisters it.
 */
package com.zenrivio.batteryadvisor.switches;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Process;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.logging.LogFacade;

public class ScreenTimeoutSetting extends Setting {
	private Context context;
	private ContentObserver observer = null;
	private ContentResolver resolver;

	public ScreenTimeoutSetting(Context context, String name) {
		super(name);
		// The resolver comes from the context as passed, while the stored context is the
		// application context.
		resolver = context.getContentResolver();
		this.context = context.getApplicationContext();
	}

	private void setTimeout(int milliseconds) {
		Settings.System
				.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, milliseconds);
	}

	private boolean hasWriteSettings() {
		return context.checkPermission(
				android.Manifest.permission.WRITE_SETTINGS,
				Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
	}
	
	private int getTimeout() throws SettingNotFoundException {
		// Throws SettingNotFoundException when the timeout is unset; isSupported uses that as its
		// probe.
		int curTimeout = Settings.System.getInt(resolver,
				Settings.System.SCREEN_OFF_TIMEOUT);
		// A negative timeout is reported as the largest possible value
		if (curTimeout < 0) {
			curTimeout = Integer.MAX_VALUE;
		}

		return curTimeout;
	}
	
	private void registerObserver() {
		// Returns early when already registered, which lets addListener call this on every add.
		if (!isSupported() || observer != null) {
			return;
		}
		int curValue = 0;
		try {
			curValue = (Integer) getState();
		} catch (final Exception e) {
			LogFacade.debug("ScreenTimeout", "Screen Timeout is not supported!");
			return;
		}

		// The observer starts from the current timeout, so its first callback notifies only when
		// the value really changed.
		observer = new TimeoutObserver(BackgroundExecutor.getHandler(), curValue);
		try {
			resolver.registerContentObserver(Settings.System
					.getUriFor(Settings.System.SCREEN_OFF_TIMEOUT), true,
					observer);
		} catch (Exception e) {

		}
	}
	
	private void unregisterObserver() {
		if (!isSupported() || observer == null) {
			return;
		}

		try {
			resolver.unregisterContentObserver(observer);
		} catch (Exception e) {

		}
		observer = null;
	}
	
	private class TimeoutObserver extends ContentObserver {

		private int lastTimeout;

		public TimeoutObserver(Handler handler, int timeout) {
			super(handler);
			lastTimeout = timeout;
		}

		@Override
		public void onChange(boolean selfChange) {
			BackgroundExecutor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						final int old = lastTimeout;
						// A callback whose value matches lastTimeout is dropped; lastTimeout is
						// updated after each successful read.
						final int newTimeout = (Integer) getState();
						if (old != newTimeout) {
							notifyStateChanged();
						}

						lastTimeout = newTimeout;
					} catch (final Exception e) {

					}
				}
			});
		}
	}
	
	@Override
	public void addListener(final SensorListener listener) {
		synchronized (this) {
			super.addListener(listener);
			// Called for every added listener, not only the first; calls after the first return
			// early inside registerObserver.
			registerObserver();
		}
	}

	@Override
	public boolean isSupported() {
		try {
			// Writing must be allowed by the granted permission or by Settings.System.canWrite,
			// and the timeout setting must exist.
			if(hasWriteSettings() || canWriteSettings()) {
				getTimeout();
				return true;
			}
		} catch (SettingNotFoundException e) {
			LogFacade.debug("ScreenTimeout", "ScreenTimeout settings is not supported");
		}
		return false;
	}

	@Override
	public boolean canSetTo(Object target) throws Exception {
		boolean result = false;
		if(!(target instanceof Integer)) {
			throw new Exception("You should transfer an Integer param.");
		}
		
		int currentTimeout = getTimeout();
		// Only a strictly shorter timeout counts: current 60000 with target 30000 gives true, and
		// target 60000 gives false. A stored negative value becomes MAX_VALUE, so any smaller
		// target passes.
		if(currentTimeout > (Integer)target) {
			result = true;
		}
		return result;
	}

	@Override
	public Object getState() throws SettingNotFoundException {
		return getTimeout();
	}

	@Override
	public Object setState(Object target) throws Exception {
		// The current timeout is read before the type check, so a missing setting throws
		// SettingNotFoundException even for a non-Integer target; the previous value is returned.
		int currenTimeout = getTimeout();
		if(target instanceof Integer) {
			setTimeout((Integer)target);
		} else {
			throw new Exception("You should transfer an Integer param.");
		}
		return currenTimeout;
	}

	@Override
	public void removeListener(SensorListener listener) {
		synchronized (this) {
			super.removeListener(listener);
			// Unregisters once no listeners remain.
			if (listeners.size() == 0) {
				unregisterObserver();
			}
		}
	}

	boolean canWriteSettings() {
		boolean canWriteSettings = false;
		try {
			// Looks up Settings.System.canWrite(Context) by reflection; any failure is logged and
			// yields false.
			canWriteSettings = ((Boolean) Settings.System.class.getMethod(
					"canWrite", new Class[]{Context.class})
					.invoke(null, new Object[]{context}
					)).booleanValue();
		} catch (Exception e) {
			LogFacade.verbose("canWriteSettings", "exception:", e);
		}
		return canWriteSettings;
	}
}
