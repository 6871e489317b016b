/*
 * Lists the anti-theft sub-features. Every constant answers the enabled, displayed and premium
 * queries through ComponentFeatureConfig's defaults, which delegate to MSSComponentConfig.EWS, so
 * all of them share that one component's licence and visibility state.
 */
package com.ixsarix.dataStorage;

import com.zenrivio.wsstorage.MSSComponentConfig;

/**
 * The sub-features of the anti-theft component (ws) (MSSComponentConfig.EWS).
 */
public enum WSFeatureConfig implements ComponentFeatureConfig {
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
    public MSSComponentConfig getComponent() {
        return MSSComponentConfig.EWS;
    }
}
