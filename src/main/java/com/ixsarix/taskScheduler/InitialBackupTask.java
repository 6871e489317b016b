/*
 * Runs a one-time backup of contacts, SMS and call logs, each only when its feature flag is on.
 * SMS and call logs also need telephony hardware. startInitialBackup starts SchedulerService with
 * the INIT_BACKUP_TASK intent, but only when a network is connected. run holds a partial wake lock
 * around performBackup and reports the work to the command service as started and ended.
 */
package com.ixsarix.taskScheduler;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.PowerManager;

import com.intel.android.logging.LogFacade;
import com.zenrivio.commandService.CommandService;
import com.ixsarix.backup.BackupManager;
import com.ixsarix.backup.DataTypes;
import com.ixsarix.core.services.SchedulerService;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.sms.ServerRequestSender;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;

public class InitialBackupTask extends TaskBase  {
	private BackupManager backupManager;
	private Context appContext;
	CommandService commandService;
	
	public InitialBackupTask(Context context,CommandService commandService) {
		super(context);
		appContext = context.getApplicationContext();
		this.backupManager = BackupManager.getInstance(context, null);
		this.commandService = commandService; 
	}
	
	/**
	 * Synchronized on the class, so concurrent callers cannot interleave the check and the service
	 * start. Without a network it returns without doing anything, and nothing here retries later.
	 */
	public static synchronized void startInitialBackup(Context context)
	{
       if (ServerRequestSender.isNetworkConnected(context)) 
       { 
    	   LogFacade.debug("InitialBackupTask", "Starting inital backup");
    	   context.startService(QuaveVexIntents.INIT_BACKUP_TASK.createIntent(context).setClass(context, SchedulerService.class));
       } 
	}
	
	private void performBackup(){
		boolean includeContacts=WSFeatureConfig.EBackup_Contacts.isEnabled(context);
        boolean includeSMS=WSFeatureConfig.EBackup_Sms.isEnabled(context);
        boolean includeCallHistory=WSFeatureConfig.EBackup_CallLogs.isEnabled(context);

        Context cxt = appContext;
        // Stores 2 as the initial backup date value before any backup starts. It then notifies
        // observers of the package's ws/backup content URI, and notifies them again once all
        // backups have been requested.
        AppConfigStore.initBuddyUri(cxt).setInitialBackupDate(2);
		
		ContentResolver cr = context.getApplicationContext().getContentResolver();
		Uri buddy = Uri.parse("content://"+context.getPackageName()+"/ws/backup");
		cr.notifyChange(buddy, null);
			
		if(includeContacts){
		    backupManager.startBackup(DataTypes.CONTACTS, false);
		}
		// Devices without telephony hardware skip SMS even when its flag is on, and the same holds
		// for call logs below.
		if(CommonPhoneUtils.hasTelephonyHardware(context) && includeSMS){
			backupManager.startBackup(DataTypes.SMS, false);
		}
		if (CommonPhoneUtils.hasTelephonyHardware(context) && includeCallHistory){
			backupManager.startBackup(DataTypes.CALL_LOGS, false);
		}
		
		cr.notifyChange(buddy, null);
	}

	@Override
	public void run() {
		commandService.operationStart("InitialBackupTask", "Initial backup starting ....");

        PowerManager wmgr = (PowerManager)appContext.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = wmgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "InitialBackupTask");
        // Not reference counted, so the single release in the finally block frees the lock however
        // it was acquired.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
        LogFacade.debug("InitialBackupTask", "Acquired wake lock");
        // The finally block releases the wake lock and ends the operation even if performBackup
        // throws.
        try {
        	performBackup();
        } finally {
        	wakeLock.release();
        	LogFacade.debug("InitialBackupTask", "Released wake lock");
        	commandService.operationEnded("InitialBackupTask", "Initial backup starting ....");
        }
    
	}
	
}
