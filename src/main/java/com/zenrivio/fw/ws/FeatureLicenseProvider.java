/*
 * Answers license questions about named features. Each name is looked up in a static table that
 * maps it to a config object, and that object decides whether the feature is premium, enabled or
 * displayed for this app context. A name missing from the table reports false for all three
 * checks. Enabling also depends on activation and EULA state read from AppConfigStore, and the
 * subscription queries read ConfigManager and AppConfigStore directly. start, stop and refresh do
 * nothing, so no call has to come first before the queries work.
 */
package com.zenrivio.fw.ws;

import android.content.Context;

import com.zenrivio.junkfilou.JunkFilouService;
import com.zenrivio.wsstorage.ComponentConfig;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.ixsarix.dataStorage.AAFeatureConfig;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.dataStorage.CSFFeatureConfig;
import com.ixsarix.dataStorage.VSMFeatureConfig;
import com.ixsarix.dataStorage.WSFeatureConfig;

import java.util.HashMap;

public class FeatureLicenseProvider implements JunkFilouService {
	private final Context appContext;
	/**
	 * Filled once in the static block and only read afterwards, so every instance shares it. Keys
	 * are flat, case-sensitive strings; a dotted key such as ws.lock is just a longer key and is
	 * not split into a parent and child.
	 */
	private final static HashMap<String, ComponentConfig> componentMap;
	
	static {
		// Top-level component keys map to MSSComponentConfig values, and dotted keys map to the
		// per-module feature config types. Only MSSComponentConfig entries can use the activation
		// exemption in isFeatureEnabled.
		componentMap = new HashMap<String, ComponentConfig>();
		componentMap.put("aa", MSSComponentConfig.EAppAlert);
		componentMap.put("la", MSSComponentConfig.EAppLock);
		componentMap.put("mm", MSSComponentConfig.EMcAfeeModes);
		componentMap.put("csf", MSSComponentConfig.ECSF);
		componentMap.put("dp", MSSComponentConfig.EDialerProtection);
		componentMap.put("mmc", MSSComponentConfig.EEnabled);
		componentMap.put("mc", MSSComponentConfig.EMC);
		componentMap.put("bo", MSSComponentConfig.EBO);
		componentMap.put("dm", MSSComponentConfig.EDM);
		componentMap.put("sc", MSSComponentConfig.ESC);
		componentMap.put("vsm", MSSComponentConfig.EVSM);
		componentMap.put("ws", MSSComponentConfig.EWS);
		componentMap.put("sa", MSSComponentConfig.ESiteAdvisor);
		componentMap.put("wp", MSSComponentConfig.EWiFiProtection);
		componentMap.put("iot", MSSComponentConfig.EWear);
		componentMap.put("ws.lock", WSFeatureConfig.ELock_Device);
		componentMap.put("ws.mugshot",WSFeatureConfig.EMugshot);
		componentMap.put("ws.lock.sim", WSFeatureConfig.ELock_Sim);
		componentMap.put("ws.track.sim", WSFeatureConfig.ETrack_SIM);
		componentMap.put("ws.track.notify", WSFeatureConfig.ETrack_BuddyNotification);
		componentMap.put("ws.track.location", WSFeatureConfig.ETrack_Location);
		componentMap.put("ws.wipe.pim", WSFeatureConfig.EWipe_PIM);
		componentMap.put("ws.wipe.email", WSFeatureConfig.EWipe_Email);
		componentMap.put("ws.backup.contacts", WSFeatureConfig.EBackup_Contacts);
		componentMap.put("ws.backup.calendar", WSFeatureConfig.EBackup_Calendar);
		componentMap.put("ws.backup.sms", WSFeatureConfig.EBackup_Sms);
		componentMap.put("ws.backup.calllogs", WSFeatureConfig.EBackup_CallLogs);
		componentMap.put("ws.found.device", WSFeatureConfig.EFound_Device);
		componentMap.put("ws.backup.videos", WSFeatureConfig.EBackup_Videos);
		componentMap.put("ws.restore.contacts", WSFeatureConfig.ERestore_Contacts);
		componentMap.put("ws.restore.calendar", WSFeatureConfig.ERestore_Calendar);
		componentMap.put("ws.restore.sms", WSFeatureConfig.ERestore_Sms);
		componentMap.put("ws.restore.calllogs", WSFeatureConfig.ERestore_CallLogs);
		componentMap.put("ws.restore.photos", WSFeatureConfig.ERestore_Photos);
		componentMap.put("ws.restore.videos", WSFeatureConfig.ERestore_Videos);
		componentMap.put("ws.sys.ptcommands", WSFeatureConfig.ESystem_PlainTextCommands);
		componentMap.put("ws.view.secure", WSFeatureConfig.EMainMenu_SecurePhone);
		componentMap.put("ws.view.track", WSFeatureConfig.EMainMenu_Tracking);
		componentMap.put("ws.view.backup", WSFeatureConfig.EMainMenu_BackupData);
		componentMap.put("ws.view.upload", WSFeatureConfig.EMainMenu_UploadMedia);
		componentMap.put("ws.view.restore", WSFeatureConfig.EMainMenu_Restore);
		componentMap.put("ws.odt", WSFeatureConfig.EOnDeviceTransation);
		componentMap.put("vsm.scan",VSMFeatureConfig.EScan_Now);
		componentMap.put("vsm.safe_dial", VSMFeatureConfig.ESafe_Dial);
		componentMap.put("csf.yes_list", CSFFeatureConfig.EYes_List);
		componentMap.put("csf.no_list", CSFFeatureConfig.ENo_List);
		componentMap.put("csf.block_texts", CSFFeatureConfig.EBlock_Texts);
		componentMap.put("csf.blocked_log", CSFFeatureConfig.EBlocked_Log);
		componentMap.put("aa.privacy_info", AAFeatureConfig.EPrivacy_Info);
		componentMap.put("aa.lock_apps", AAFeatureConfig.ELock_Apps);
		componentMap.put("aa.app_modes", AAFeatureConfig.EAPP_MODES);
	}
	
	public FeatureLicenseProvider(Context context) {
		appContext = context.getApplicationContext();
	}

	@Override
	public void start() {
		//nop
	}

	@Override
	public void stop() {
		//nop
	}
	
	@Override
	public boolean isFeaturePremium(String feature) {
		boolean premium = false;
		// An unknown name gives a null lookup and leaves premium false, so "ws.unknown" returns
		// false without reading any config.
		ComponentConfig componentConfig = componentMap.get(feature);
		if(componentConfig != null)
			premium = componentConfig.isPremium(appContext);
		return premium;
	}

	@Override
	public boolean isFeatureEnabled(String feature) {
		boolean enabled = false;
		ComponentConfig componentConfig = componentMap.get(feature);
		// There are two gates. First the config must report enabled. Then the app must be
		// activated, or the EULA must be accepted for an MSSComponentConfig that does not require
		// activation. For example, "aa" when enabled, not activated, EULA accepted and no
		// activation required gives true; a config of another type in the same state gives false.
		if(componentConfig != null) {
			enabled = componentConfig.isEnabled(appContext);
			if(enabled) {
				AppConfigStore config = AppConfigStore.initBuddyUri(appContext);
				// && binds tighter than ||, so activation alone is enough, while the EULA path
				// needs all three of its conditions.
				enabled = config.isActivated() ||
				(config.isEulaAccepted() && componentConfig instanceof MSSComponentConfig &&
						!((MSSComponentConfig)componentConfig).isActivationRequired());
			}
		}
		return enabled;
	}

	@Override
	public boolean isFeatureVisible(String feature) {
		boolean visible = false;
		ComponentConfig componentConfig = componentMap.get(feature);
		if(componentConfig != null)
			visible = componentConfig.isDisplayed(appContext);
		return visible;
	}
	
	@Override
	public int getSubscriptionType() {
		// Read from ConfigManager's LICENSE_TYPE setting on every call; nothing is cached here.
		return ConfigManager.getInstance(appContext).getIntConfig(ConfigManager.Configuration.LICENSE_TYPE);
	}

	@Override
	public long getSubscriptionExpiryTime() {
		// Returns 0 when no expiry time has been stored.
		return AppConfigStore.initBuddyUri(appContext).getLong("SubscriptionExpiryTime", 0);
	}
	
	@Override
	public int getPreviousSubscriptionType() {
		int subType = 0;
		AppConfigStore config = AppConfigStore.initBuddyUri(appContext);
		// Trial is tested first, so when both flags are set the result is 1; when neither is set
		// it is 0.
		if(config.isSubscriptionTrialAtExpiry()) 
			subType = 1;
		else if(config.isSubscriptionFreeAtExpiry())
			subType = 2;
		return subType;
	}
	
	@Override
	public void refresh() {
		//nop
	}
}
