package com.ixsarix.dataStorage;

import android.content.Context;

import com.zenrivio.wsstorage.ComponentConfig;
import com.zenrivio.wsstorage.MSSComponentConfig;

/**
 * The sub-features of the anti-theft component (ws). Each is licensed, shown and premium as its component
 * (MSSComponentConfig.EWS) is.
 */
public enum WSFeatureConfig implements ComponentConfig {
    ELock_Device,
    EMugshot,
    ELock_Sim,
    ETrack_SIM,
    ETrack_BuddyNotification,
    ETrack_Location,
    EWipe_PIM,
    EWipe_Email,
    EBackup_Contacts,
    EBackup_Calendar,
    EBackup_Sms,
    EBackup_CallLogs,
    EFound_Device,
    EBackup_Videos,
    ERestore_Contacts,
    ERestore_Calendar,
    ERestore_Sms,
    ERestore_CallLogs,
    ERestore_Photos,
    ERestore_Videos,
    ESystem_PlainTextCommands,
    EMainMenu_SecurePhone,
    EMainMenu_Tracking,
    EMainMenu_BackupData,
    EMainMenu_UploadMedia,
    EMainMenu_Restore,
    EOnDeviceTransation;

    @Override
    public boolean isEnabled(Context context) {
        return MSSComponentConfig.EWS.isEnabled(context);
    }

    @Override
    public boolean isDisplayed(Context context) {
        return MSSComponentConfig.EWS.isDisplayed(context);
    }

    @Override
    public boolean isPremium(Context context) {
        return MSSComponentConfig.EWS.isPremium(context);
    }
}
