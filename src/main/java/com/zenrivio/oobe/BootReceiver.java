/*
 * Broadcast receiver that clears the background flag kept in RegistrationStorage when
 * BOOT_COMPLETED arrives; every other action is only logged.
 */
package com.zenrivio.oobe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.intel.android.logging.LogFacade;
import com.zenrivio.registration.storage.RegistrationStorage;

public final class BootReceiver extends BroadcastReceiver {

	public BootReceiver() {
		super();
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// The received action is logged only when the tag is loggable, while the boot message
		// below is logged without that check.
		if (LogFacade.isLoggable(LOG_TAG, 3)) {
			LogFacade.debug(LOG_TAG, "onReceive called action :" + intent.getAction());
		}
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			final RegistrationStorage registrationStorage = RegistrationStorage.getInstance(context);
			LogFacade.debug(LOG_TAG, "onReceive set bg flag false on boot");
			registrationStorage.setBackgroundFlag(false);
		}
	}

	private static final String LOG_TAG = "BootReceiver";
}
