package com.zenrivio.control;

import android.content.Context;

import com.zenrivio.utils.UpdateUtils;
import com.zenrivio.vsm.config.ConfigManager2;
import com.zenrivio.vsm.sdk.McsUpdateMgr;
import com.zenrivio.vsm.sdk.SdkRegistry;

/**
 * Thin wrapper over the SDK update manager. It keeps only the application context, so it never
 * holds on to an Activity.
 */
public class UpdateControl {
	private Context context = null;
	private McsUpdateMgr updateMgr = null;

	/**
	 * A null context leaves both fields null, and the sync flag is not read. The update manager is
	 * looked up again for every new instance.
	 */
	public UpdateControl(Context p_context, boolean sync) {
		if (p_context != null) {
			context = p_context.getApplicationContext();
			final SdkRegistry sdk = SdkRegistry.getInstance(context);
			updateMgr = (McsUpdateMgr) sdk.getService("sdk:McsUpdateMgr");
		}
	}
	
	public void requestUpdate() {
		// constructs a runtime updateRemote profile
		final ConfigManager2 cfgMgr = ConfigManager2.getInstance(context);
		// The label "UpdateRemote" is what ScanControl's update listener matches to pick the
		// remote-update events, so keep the two strings in step.
		UpdateUtils.UpdateJob remoteProfile = new UpdateUtils.UpdateJob(
			"UpdateRemote",
			2,
			cfgMgr.getUpdateServer(),
			cfgMgr.getUpdatePath(), null);
		updateMgr.requestUpdate(remoteProfile, null);
	}
	
	/** 
	 * get updated version from updated profiles
	 * @return McAfee Update Component version
	 */
	public String getUpdateInfo() {
		String version = updateMgr.getVersion();
		return version;
	}
	
	/**
	 * get last update date
	 * @return Last successful updated date
	 */
	public long getLastUpdateDate() {
		ConfigManager2 configMgr = ConfigManager2.getInstance(context);
		// Returns 0 until a value has been stored under UPDATE/LastUpdateDate.
		return configMgr.getLong("UPDATE", "LastUpdateDate", 0L);
	}
	
	/**
	 * get last check date
	 * @return Last successful check date
	 */
	public long getLastCheckDate() {
		ConfigManager2 configMgr = ConfigManager2.getInstance(context);
		// Returns 0 until a value has been stored under UPDATE/LastCheckDate.
		return configMgr.getLong("UPDATE", "LastCheckDate", 0L);
	}
}
