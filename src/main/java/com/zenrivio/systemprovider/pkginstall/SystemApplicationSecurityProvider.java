/*
 * Acts as the package verification agent: when a package needs verification, each registered
 * listener is asked whether to allow it, the answer is reported to the package manager, and
 * listeners are then told about the install. Availability is fixed at construction from the
 * verification-agent permission and the stored system-verifier flag, and only when both hold does
 * the provider register with AppPreinstallReceiver for callbacks. onReceive hands each
 * verification intent to a new background thread, which reads the archive path and verification id
 * from it. Listeners are kept in a SnapshotList and are read through getSnapshot().
 */
package com.zenrivio.systemprovider.pkginstall;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.intel.android.util.SnapshotList;
import com.zenrivio.capability.applicationsecurity.AppPreInstallationMonitor;
import com.zenrivio.capability.applicationsecurity.AppPreInstallationMonitor.AppInstallListener;
import com.zenrivio.capability.applicationsecurity.AppPreInstallationMonitor.PrioritizedListener;
import com.zenrivio.systemprovider.storage.StorageConfig;

public class SystemApplicationSecurityProvider implements com.zenrivio.capability.applicationsecurity.AppPreInstallationMonitor,
																AppPreinstallReceiver.Callback {
    /**
     * Computed once in the constructor; isAvailable combines it with a fresh read of the storage
     * flag.
     */
    private final boolean mAvailable;
    private Context context = null;
    private final SnapshotList<PrioritizedListener> mObservers = new SnapshotList<PrioritizedListener>();
    
    public SystemApplicationSecurityProvider(Context context) {
        this.context = context;
        // Short-circuit evaluation means the storage flag is read only when the permission is
        // held.
        mAvailable = isPermissionGranted(this.context.getPackageName(), "android.permission.PACKAGE_VERIFICATION_AGENT") &&
        		StorageConfig.getInstance(this.context).isSystemVerifierEnabled();
		LogFacade.debug("SystemApplicationSecruityProvider", "mAvailable: " + mAvailable);
        // Without this registration, onReceive is never called, so an unavailable provider does no
        // verification.
        if (mAvailable) {
        	AppPreinstallReceiver.registerCallback(this);
        }
    }

    /**
     * The attribute set is ignored, so construction matches the single-argument form.
     */
    public SystemApplicationSecurityProvider(Context paramContext, AttributeSet paramAttributeSet){
    	this(paramContext);
    }

    /**
     * For example, "package:com.example.app" becomes "com.example.app", and other strings are
     * returned unchanged; pkgName must be non-null.
     */
    private String stripPackagePrefix(String pkgName) {
        if (pkgName.startsWith("package:")) {
            return pkgName.substring("package:".length());
        }
        return pkgName;
    }

    @SuppressLint({"NewApi", "InlinedApi"})
	private void setPendingVerification(final int pendingId, final int result) {
    	try {
    		final PackageManager pm = context.getPackageManager(); 
            if (pm != null) {
            	pm.verifyPendingInstall(pendingId, result);
            	if (LogFacade.isLoggable("SystemApplicationSecruityProvider", Log.DEBUG)) {
    				LogFacade.debug("SystemApplicationSecruityProvider", 
    						"Set pendingId: " + pendingId + ", preinstall scan: " + result);
    			}
            }
		} catch (Exception e) {
			if (LogFacade.isLoggable("SystemApplicationSecruityProvider", Log.DEBUG)) {
				LogFacade.debug("SystemApplicationSecruityProvider", e.getMessage());
			}
		}
    }

    /**
     * Returns false when no package manager is available.
     */
    private boolean isPermissionGranted(final String pkgName, final String permission) {
		boolean res = false;
		final PackageManager pm = context.getPackageManager();

		if (pm != null) {
			res = pm.checkPermission(permission, pkgName) == PackageManager.PERMISSION_GRANTED;
			if (LogFacade.isLoggable("SystemApplicationSecruityProvider", Log.DEBUG)) {
				LogFacade.debug("SystemApplicationSecruityProvider", "isPermissonGranted() to " + pkgName + " return: " + res);
			}
		}

        return res;
    }

	@SuppressLint({"InlinedApi"})
	private class VerificationThread extends Thread {
		private final Intent intent;

		public VerificationThread(Intent intent) {
			this.intent = intent;
		}

		@Override
		public void run() {
			// This stripped name is used only for the emptiness check and logging; the path below
			// comes from the raw data string.
			final String pkgName = stripPackagePrefix(intent.getDataString());
			if (LogFacade.isLoggable("SystemApplicationSecruityProvider", Log.DEBUG)) {
				LogFacade.debug("SystemApplicationSecruityProvider", "Intent's package name: " + pkgName);
			}

			if (!TextUtils.isEmpty(pkgName)) {
				String dataString = intent.getDataString();
				if (dataString.startsWith("file://")) {
					dataString = dataString.substring("file://".length());
				}
				// -1 is used when the intent has no verification id, and it is passed on
				// unchanged.
				final int extra = intent.getIntExtra(PackageManager.EXTRA_VERIFICATION_ID, -1);
				if (LogFacade.isLoggable("SystemApplicationSecruityProvider", Log.DEBUG)) {
					LogFacade.debug("SystemApplicationSecruityProvider", "Get pendingId: " + extra);
				}
				PackageInfo pkgInfo = null;
				// A parse failure is logged at verbose level and leaves pkgInfo null.
				try {
					pkgInfo = context.getPackageManager().getPackageArchiveInfo(dataString, 0);
				} catch (Exception e) {
					if (LogFacade.isLoggable("SystemApplicationSecruityProvider", Log.DEBUG)) {
						LogFacade.verbose("SystemApplicationSecruityProvider", "Error in getting pkgInfo", e);
					}
				}
				if (LogFacade.isLoggable("SystemApplicationSecruityProvider", Log.DEBUG)) {
					LogFacade.debug("SystemApplicationSecruityProvider", "mObservers size: " + mObservers.size());
				}
				// Each listener leads to its own verifyPendingInstall call with its own answer, in
				// snapshot order.
				for (final PrioritizedListener pl : mObservers.getSnapshot()) {
					final boolean allowInstall = pl.listener.allowInstall(dataString, pkgInfo.applicationInfo);
					setPendingVerification(extra, allowInstall ? 1 : -1);
				}
				// The second pass runs only after every verification answer has been sent.
				for (final PrioritizedListener pl : mObservers.getSnapshot()) {
					pl.listener.onInstalled(dataString, pkgInfo.applicationInfo);
				}
			}
		}
	}
    
	@SuppressLint({"InlinedApi"})
	@Override
	public void onReceive(Context context, Intent intent) {
		// Null intents and other actions are ignored.
		if ((intent != null) && (intent.getAction().equals(Intent.ACTION_PACKAGE_NEEDS_VERIFICATION))) {
			final VerificationThread thread = new VerificationThread(intent);
			thread.start();
		}
	}

	@Override
	public void registerListener(AppInstallListener listener) {
		// A null listener is ignored. Matching is by identity against each entry's listener, under
		// a lock on mObservers.
		if(listener == null) return;
		synchronized(mObservers) {
			for (final PrioritizedListener pl : mObservers.getSnapshot()) {
        	  	if(pl.listener == listener) {
        	  		mObservers.remove(listener);
        	  	}
			}
        }
	}

	@Override
	public void registerPrioritizedListener(AppInstallListener listener, int priority) {
		if(listener == null) return;
		// Each call adds a new entry and does not check for an existing one.
		final PrioritizedListener pl = new PrioritizedListener(listener, priority);
		mObservers.add(pl);
	}

	@Override
	public boolean isAvailable() {
		// If the stored flag is later turned off, this returns false, but a provider unavailable
		// at construction stays unavailable.
		return mAvailable && 
		 	StorageConfig.getInstance(context).isSystemVerifierEnabled();
	}

	@Override
	public String getCapabilityName() {
		return "mfe:AppPreInstallationMonitorCapability";
	}
}
