/*
 * Treats vibration as one on/off Integer state built from two system settings,
 * VIBRATE_WHEN_RINGING and HAPTIC_FEEDBACK_ENABLED. The keys of these settings are read by
 * reflection from the Settings.System constants of those names. getState reports 1 when either
 * setting is positive, and setState writes the same 0 or 1 to both. isSupported needs the
 * WRITE_SETTINGS permission, a vibrator and at least one of the two settings, and checkState
 * applies it in canSetTo and setState. While listeners exist, one VibrateObserver watches both
 * settings' URIs and calls notifyStateChanged only when the combined state changes.
 */
package com.zenrivio.batteryadvisor.switches;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Handler;
import android.os.Process;
import android.os.Vibrator;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.util.Log;

import com.intel.android.logging.LogFacade;

import java.io.IOException;
import java.lang.reflect.Field;

public class VibrateSetting extends Setting  {
	
	private Context context;
	/**
	 * Non-null after at least one registration succeeded; registerObserver returns early while it
	 * is set.
	 */
	private ContentObserver observer;
	
	public VibrateSetting(Context context, String name) {
		super(name);
		this.context = context.getApplicationContext();
	}
	
	private boolean isSettingPresent(String key) {
		try {
			// The setting counts as present only if the constant exists and the stored value can
			// be read; a missing field or an unset value both give false.
			getSetting(key);
			return true;
		} catch (Exception e) {
			if(LogFacade.isLoggable("Vibrator", Log.DEBUG))
				LogFacade.debug("Vibrator", "the filed " + key + "is not exit!");
			return false;
		}
	}
	
	private boolean putSetting(String key, int value) throws IllegalAccessException, NoSuchFieldException {
		ContentResolver resolver = context.getContentResolver();
		String actualKey = getSettingKey(key);
		return Settings.System.putInt(resolver, actualKey, value);
	}
	
	// Resolves the value of the named Settings.System constant
	private String getSettingKey(String key) throws IllegalAccessException, NoSuchFieldException {
		// The field is static, so the argument to get is not used; a missing constant throws
		// NoSuchFieldException.
		Field field = Settings.System.class.getDeclaredField(key);
		return (String) field.get(Settings.System.class);
	}
	
	private int getSetting(String key) throws SettingNotFoundException, IllegalAccessException, NoSuchFieldException {
		ContentResolver resolver = context.getContentResolver();
		String actualKey = getSettingKey(key);
		return Settings.System.getInt(resolver, actualKey);
	}
	
	private boolean hasWriteSettings() {
		return context.checkPermission(
				android.Manifest.permission.WRITE_SETTINGS,
				Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
	}
	
	private void registerObserver() {
		if(observer != null)
			return;
		
		ContentResolver resolver = context.getContentResolver();
		
		int curValue = 0;
		try {
			// getState reads both settings, so a missing one aborts registration here even when
			// isSupported accepted the other.
			curValue = (Integer)getState();
		} catch (Exception e) {
			LogFacade.debug("Vibrator", "Vibrator is not supported!");
			return;
		}
		
		boolean registered = false;
		// With a null handler, onChange runs directly on the notifying thread rather than being
		// posted to a Handler.
		observer = new VibrateObserver(null, curValue);
		
		try {
			// Each registration is tried on its own, so a missing key does not block the other
			// registration.
			resolver.registerContentObserver(
					Settings.System.getUriFor(getSettingKey(
							"VIBRATE_WHEN_RINGING")), true, observer);
			registered = true;
		} catch (Exception e) {
			LogFacade.debug("Vibrator", "VIBRATE_WHEN_RINGING_FIELD is not supported!");
		}
		
		try {
			resolver.registerContentObserver(
					Settings.System.getUriFor(
							getSettingKey("HAPTIC_FEEDBACK_ENABLED")
							), true, observer
					);
			registered = true;
		} catch (Exception e) {
			LogFacade.debug("Vibrator", "VIBRATE_WHEN_RINGING_FIELD is not supported!");
		}
		
		// Drop the observer if no registration succeeded.
		if(!registered)
			observer = null;
		
	}
	
	private void unregisterObserver() {
		if (observer == null) {
            return;
        }

		ContentResolver resolver = context.getContentResolver();
		// observer is cleared only inside this branch, so a null resolver leaves it set.
		if (resolver != null) {
            try {
                resolver.unregisterContentObserver(observer);
            } catch (Exception ex) {
            }
            observer = null;
        }
	}
	
	private class VibrateObserver extends ContentObserver {

		private int lastState;

		public VibrateObserver(Handler handler, int state) {
			super(handler);
			lastState = state;
		}

		@Override
		public void onChange(boolean selfChange) {
			try {
				final int old = lastState;
				// Compares the combined state, so turning haptic feedback off while ringing
				// vibration stays on keeps the state at 1 and does not notify.
				final int newState = (Integer)getState();
				if (old != newState) {
					notifyStateChanged();
				}

				lastState = newState;
			} catch (final Exception e) {
				if(LogFacade.isLoggable("Vibrator", Log.DEBUG))
					LogFacade.verbose("Vibrator", "onChange but vibrator is not supported", e);
			}
		}
	}
	
	@TargetApi(11)
	private boolean hasVibrator() {
		boolean hasVibrator = false;
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
		    // Vibrator.hasVibrator exists from API level 11; on older platforms a present service
		    // is assumed to have a vibrator.
		    if (Build.VERSION.SDK_INT >= 11) {
		        hasVibrator = vibrator.hasVibrator();
            } else {
		        LogFacade.debug("Vibrator", "hasVibrator method not exist");
		        hasVibrator = true;
            }
		} else {
			LogFacade.debug("Vibrator", "vibrator service not exist");
		}
		return hasVibrator;
	}

	@Override
	public void addListener(SensorListener listener) {
		synchronized(this) {
			super.addListener(listener);
			if(listeners.size() > 0)
				registerObserver();
		}
	} 

	@Override
	public boolean isSupported() {
		// Only the granted permission counts here; Settings.System.canWrite is not consulted.
		if(!hasWriteSettings())
			return false;

		boolean hasVibrator = hasVibrator();
		if(LogFacade.isLoggable("Vibrator", Log.DEBUG))
			LogFacade.debug("Vibrator", "the vibrator exit = " + hasVibrator);
		
		return hasVibrator && (isSettingPresent("VIBRATE_WHEN_RINGING")
	                || isSettingPresent("HAPTIC_FEEDBACK_ENABLED"));
	}

	@Override
	public boolean canSetTo(Object state) throws SettingNotFoundException, IOException,
			IllegalAccessException, NoSuchFieldException {
		checkState(state);
		// Only the low 16 bits count, so 65536 maps to 0. The result is true only for a request to
		// turn vibration off while it is on: target 0 with current 1 gives true.
		int targetState = ((Integer) state).intValue() & 0xffff;
		final int curState = (Integer)getState();
		return targetState == 0 && curState != 0;
	}

	@Override
	public Object getState() throws SettingNotFoundException, IllegalAccessException, NoSuchFieldException {
		int state = 0;
		int ringState = getSetting("VIBRATE_WHEN_RINGING");
		int hapticState = getSetting("HAPTIC_FEEDBACK_ENABLED");

		if(LogFacade.isLoggable("Vibrator", Log.DEBUG)) {
			LogFacade.debug("Vibrator", "the ring is " + ringState);
			LogFacade.debug("Vibrator", "the haptic is " + hapticState);
		}
		
		// Either setting above zero makes the state 1; for example, ring 0 and haptic 1 give 1.
		if(ringState > 0 || hapticState > 0) {
			state = 1;
		}
		return state;
	}

	@Override
	public Object setState(Object state) throws SettingNotFoundException, IOException, IllegalAccessException, NoSuchFieldException {
		checkState(state);
		final int curState = (Integer)getState();
		int targetState = ((Integer) state).intValue() & 0xffff;
		
		// Both settings follow one target: 1 or 65537 turns both on, and any other value, such as
		// 2, turns both off. The prior combined state is returned.
		putSetting("VIBRATE_WHEN_RINGING", targetState == 1 ? 1 : 0);
		putSetting("HAPTIC_FEEDBACK_ENABLED", targetState == 1 ? 1 : 0);
		
		return curState;
	}

	@Override
	public void removeListener(SensorListener listener) {
		synchronized(this) {
			super.removeListener(listener);
			// Unregisters once no listeners remain.
			if(listeners.size() <= 0)
				unregisterObserver();
		}
	}
	
	protected void checkState(final Object state) throws IOException {
	    // Throws IOException when unsupported and IllegalArgumentException for a non-Integer,
	    // checked in that order.
	    if (!isSupported()) {
	        throw new IOException("The device is not supported!");
	    }
	    if (!(state instanceof Integer)) {
	        throw new IllegalArgumentException(
	                "Please use Integer to set state!");
	    }
	}
}
