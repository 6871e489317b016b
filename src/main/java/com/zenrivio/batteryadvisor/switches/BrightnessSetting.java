/*
 * Reads and writes the system screen brightness as one integer state: 0 to 255 is a manual level
 * and 1000 means automatic mode. getState, canSetTo and setState all go through getCurrentState,
 * which reads the mode first and reads the level only in manual mode. checkState bounds every
 * target before it is used. While at least one listener is attached, one BrightnessObserver
 * watches both the level and mode settings and calls notifyStateChanged from a background task
 * when the combined state differs from the last one it saw.
 */
package com.zenrivio.batteryadvisor.switches;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Process;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.util.Log;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.logging.LogFacade;

public class BrightnessSetting extends Setting {
	
	private Context context;
	private ContentResolver resolver;
	/**
	 * Set by registerObserver and cleared by unregisterObserver; while it is non-null,
	 * registerObserver returns early, so the observer is never registered twice.
	 */
	private ContentObserver observer = null;
	
	public BrightnessSetting(Context context, String name) {
		super(name);
		this.context = context.getApplicationContext();
		this.resolver = this.context.getContentResolver();
	}
	
	// A target of 1000 stands for automatic brightness
	private void applyBrightness(int target) {
		if(target == 1000)
			setAutoBrightness(true);
		else {
			// Manual mode is written before the level; for example, target 120 leaves the mode
			// manual and the level at 120.
			setAutoBrightness(false);
			writeBrightness(target);
		}
	}
	
	private void setAutoBrightness(boolean enabled) {
		Settings.System.putInt(resolver, 
				Settings.System.SCREEN_BRIGHTNESS_MODE, 
				enabled ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
						: Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
	}
	
	private void writeBrightness(int brightness) {
		Uri brightnessUri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, brightness);
		// Sends a change notification on the brightness URI after the write, which also reaches
		// this class's own BrightnessObserver when one is registered.
		resolver.notifyChange(brightnessUri, null);
	}

	private void checkState(Object state) throws Exception {
		if (!(state instanceof Integer)) {
			throw new Exception("Invalid state");
		}
		final int s = (Integer) state;

		// Accepts 0 to 255 plus the special 1000: 255 and 1000 pass, while 256 and -1 throw.
		if (s != 1000 && (s > 255 || s < 0)) {
			throw new Exception("Invalid state value");
		}
	}
	
	private boolean hasWriteSettings() {
		return context.checkPermission(
				android.Manifest.permission.WRITE_SETTINGS,
				Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
	}
	
	private boolean isAutoBrightness() throws SettingNotFoundException {
		return Settings.System.getInt(resolver, 
				Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
	}
	
	private int getCurrentState() throws SettingNotFoundException {
		// Throws SettingNotFoundException when the mode setting is absent; isSupported uses this
		// call as its probe.
		return isAutoBrightness() ? 1000 : getBrightnessValue();
	}

	private int getBrightnessValue() {
		// Falls back to -1 when the level setting is missing instead of throwing.
		return Settings.System.getInt(resolver, 
				Settings.System.SCREEN_BRIGHTNESS, -1);
	}
	
	private void registerObserver() {
		if (!isSupported() || observer != null) {
			return;
		}

		int curValue = 0;
		try {
			curValue = (Integer) getState();
		} catch (final Exception e) {
			LogFacade.debug("Brightness", "Brightness is not supported!");
			return;
		}

		// The observer starts from the current state, so its first callback notifies only on a
		// real change; its handler comes from BackgroundExecutor.
		observer = new BrightnessObserver(BackgroundExecutor.getHandler(), curValue);	
		try {
			// One observer watches both level and mode, so switching from level 120 to automatic
			// changes the state from 120 to 1000 and is reported.
			resolver.registerContentObserver(Settings.System
					.getUriFor(Settings.System.SCREEN_BRIGHTNESS),
					true, observer);
			resolver.registerContentObserver(Settings.System
					.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE),
					true, observer);
		} catch (Exception e) {}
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
	
	private class BrightnessObserver extends ContentObserver {

		private int lastBrightness;

		public BrightnessObserver(Handler handler, int brightness) {
			super(handler);
			lastBrightness = brightness;
		}

		@Override
		public void onChange(boolean selfChange) {
			BackgroundExecutor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						// lastBrightness holds the combined state, so repeated notifications
						// carrying the same value are dropped; it is updated after each successful
						// read.
						final int old = lastBrightness;
						final int newBrightness = (Integer) getState();
						if (old != newBrightness) {
							notifyStateChanged();
						}

						lastBrightness = newBrightness;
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
			// Registration starts once the list is non-empty; registerObserver ignores repeat
			// calls.
			if (listeners.size() > 0) {
				registerObserver();
			}
		}
	}

	@Override
	public boolean isSupported() {
		try {
			// Writing must be allowed, either by the granted WRITE_SETTINGS permission or by
			// Settings.System.canWrite, and the mode setting must exist.
			if(hasWriteSettings() || canWriteSettings()) {
				getCurrentState();
				return true;
			}
		} catch (SettingNotFoundException e) {
			LogFacade.debug("Brightness", "brightness settings is not supported");
		}
		return false;
	}

	@Override
	public boolean canSetTo(Object target) throws Exception {
		checkState(target);
		
		boolean result = true;
		int curBrightness = getCurrentState();
		int targetBrightness = (Integer)target;
		// Compares only when the current state is automatic or the target is manual. Current 1000
		// with target 100 gives true (100 < 1000), current 100 with target 150 gives false, and
		// current 200 with target 1000 skips the comparison and returns true.
		if(curBrightness == 1000 || targetBrightness != 1000) {
			result = targetBrightness < curBrightness;
			
			if(LogFacade.isLoggable("Brightness", Log.DEBUG)) {
				LogFacade.debug("Brightness", "the curBrightness is " + curBrightness);
				LogFacade.debug("Brightness", "the targetBrightness is " + targetBrightness);
			}
		}
		return result;
	}

	@Override
	public Object getState() throws SettingNotFoundException {
		return Integer.valueOf(getCurrentState());
	}

	@Override
	public synchronized Object setState(Object target) throws Exception {
		checkState(target);
		// Nothing is written when the target equals the current state; the state before the call
		// is returned either way.
		final int curBrightness = getCurrentState();
		final int targetBrightness = (Integer) target;

		if (curBrightness != targetBrightness) {
			applyBrightness(targetBrightness);
		}
		return curBrightness;
	}

	@Override
	public void removeListener(SensorListener listener) {
		synchronized (this) {
			super.removeListener(listener);
			// Unregisters once the last listener is gone.
			if (listeners.size() <= 0) {
				unregisterObserver();
			}
		}
	}
	
	boolean canWriteSettings() {
		boolean canWriteSettings = false;
		try {
			// Looks up Settings.System.canWrite(Context) by reflection; any failure, including the
			// method being absent, is logged and yields false.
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
