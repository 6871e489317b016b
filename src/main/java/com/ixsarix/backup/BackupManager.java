/*
 * Keeps one process-wide set of backup engines for SMS, calls and contacts, held in a table keyed
 * by data type so callers can drive each engine through that key. The first getInstance call
 * builds the engines from the application context. Later calls only swap in a new callback, and
 * reset drops the instance so the next call rebuilds it. Work on one data type is serialized by
 * locking that type's engine object. Permission checks and the pause flag are static and need no
 * instance.
 */
package com.ixsarix.backup;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.logging.LogFacade;
import com.zenrivio.utils.PermissionUtils;
import com.ixsarix.activities.BackupCallback;
import com.ixsarix.utils.CommonPhoneUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class BackupManager
{
    private static final String TAG = "BackupManager";

    private static BackupManager instance = null;

    Context appContext;

    SMSBackup smsBackup = null;
    CallsBackup callsBackup = null;
    ContactsBackup contactsBackup = null;
    /**
     * Holds the three engines by data type. A type never put here makes get return null, so the
     * lookups below throw NullPointerException for it, and a null key throws inside Hashtable
     * itself.
     */
    Hashtable<DataTypes, BaseBackup> backups = new Hashtable<DataTypes, BaseBackup>(
    3);
    /**
     * Static, so the pause setting outlives reset and is shared across instances; in this class
     * only isPaused reads it.
     */
    static boolean paused = false;
    
    private BackupManager(Context context, BackupCallback callback)
    {
        // The application context is kept rather than the caller's, so the long-lived singleton
        // and its engines don't hold a short-lived context such as an activity.
        appContext = context.getApplicationContext();

        smsBackup = new SMSBackup(appContext, callback);
        backups.put(smsBackup.dataType, smsBackup);
        callsBackup = new CallsBackup(appContext, callback);
        backups.put(callsBackup.dataType, callsBackup);
        // Above Donut the contacts engine is the vCard variant. Either way it is stored under
        // CONTACTS and is also reachable through contactsBackup, which refreshCallback uses.
        if (CommonPhoneUtils.getOsVersion(context) > Build.VERSION_CODES.DONUT)
        {
            contactsBackup = new VcardContactsBackup(appContext, callback);
            backups.put(DataTypes.CONTACTS, contactsBackup);
        }
        else
        {
        	contactsBackup = new ContactsBackup(appContext, callback);
            backups.put(DataTypes.CONTACTS, contactsBackup);
        }
    }

    /**
     * Synchronized so two threads can't both build an instance. The context matters only on the
     * first call and is ignored afterwards.
     */
    public static synchronized BackupManager getInstance(Context context, BackupCallback callback)
    {
        if (instance == null)
        {
            instance = new BackupManager(context, callback);
        }
        else
        {
        	// callback may change, so we need to update it.
        	instance.refreshCallback(callback);
        }

        return instance;
    }

    public static void reset()
    {
    	// Drops the singleton without touching its engines; the next getInstance builds fresh ones
    	// with that call's context and callback.
    	instance = null;
    }

    // points all backups at the given callback
    private void refreshCallback(BackupCallback callback){
    	// A null callback leaves the current one in place, so getInstance with a null callback
    	// returns the instance unchanged.
    	if (callback != null){
    		smsBackup.setCallback(callback);
    		callsBackup.setCallback(callback);
     		contactsBackup.setCallback(callback);
    	}
    }
    
    public static void setPaused(boolean paused)
    {
        BackupManager.paused = paused;
    }
    
    /**
     * READ_EXTERNAL_STORAGE exists only from Jelly Bean on, which this annotation declares to
     * lint.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static String[] getRequiredPermissions(Context context)
    {
        List<String> lPermissions = new ArrayList<String>();       
        
        lPermissions.add(android.Manifest.permission.READ_CONTACTS);
        lPermissions.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
       
        // Call log and SMS permissions are requested only on devices with telephony hardware, so
        // the result has two entries without it and four with it.
        if(CommonPhoneUtils.hasTelephonyHardware(context.getApplicationContext()))
        {
        	lPermissions.add(android.Manifest.permission.READ_CALL_LOG);
        	lPermissions.add(android.Manifest.permission.READ_SMS);
        }
       
        String[] requiredPermissions = new String[lPermissions.size()];
        for(int i=0; i<requiredPermissions.length; i++)
        {
            requiredPermissions[i]=lPermissions.get(i);
        }
        return requiredPermissions;
    }
    
    public static boolean hasBackupPermissions(Context context)
    {
        boolean result = false;
        
        // A null context reports missing permissions instead of throwing.
        if(context == null)
        {
            return result;
        }
        
        result = PermissionUtils.hasPermissions(context, getRequiredPermissions(context));
        
        if(LogFacade.isLoggable(TAG, 3))
        {
            LogFacade.debug(TAG, "Has backup permission(All): " + result);
        }   
        
        return result;
    }
    
    public static boolean isPaused()
    {
        return paused;
    }
    
    public String getStatusText(DataTypes data)
    {
        return backups.get(data).getStatusText();
    }

    public void startBackup(DataTypes dataType, boolean actually)
    {
        // Locks this type's engine so counting and the running flag can't interleave with
        // backupAsync, finishBackupAsync or getItemCount on the same type; other types are not
        // blocked.
        synchronized (backups.get(dataType))
        {
            backups.get(dataType).countNewData();
            // Unlike backupAsync, the running flag is set to the argument even when the engine
            // reports it is done.
            backups.get(dataType).setRunning(actually);
        }
    }

    public void stopBackup(DataTypes dataType)
    {
        BaseBackup backup = backups.get(dataType);
        // An engine that isn't stoppable is left alone, and the caller isn't told.
        if (backup.isStoppable())
        {
            backup.stop();
        }
    }
    
    public boolean startAllBackups()
    {
        boolean success = false;
        if(smsBackup.isStoppable() && contactsBackup.isStoppable() && callsBackup.isStoppable())
        {
            smsBackup.stop();
            contactsBackup.stop();
            callsBackup.stop();
            success = true;
        }
        return success;
    }
    
    public void backupAsync(final DataTypes dataType)
    {
        // Returns at once; counting and starting happen later on a background thread.
        BackgroundExecutor.execute(new Runnable()
        {
            public void run()
            {
                synchronized (backups.get(dataType))
                {
                    BaseBackup base = backups.get(dataType);
                    base.countNewData();
                    
                    // Running is switched on only when counting leaves work to do.
                    if(!base.isDone())
                    {                        
                        backups.get(dataType).setRunning(true);
                    }
                }
            }
        });
    }

    public int getItemCount(DataTypes dataType)
    {
        // Takes the same lock as the counting paths, so it waits for any count in progress on this
        // type.
        synchronized (backups.get(dataType))
        {
            return backups.get(dataType).countItems();
        }
    }

    public boolean isBackupReady(DataTypes dataType)
    {
        return backups.get(dataType).isBackupReady();
    }

    public void finishBackupAsync(final DataTypes dataType)
    {
        // Finishing runs under the type's lock, so it waits for any count in progress on the same
        // type.
        BackgroundExecutor.execute(new Runnable()
        {
            public void run()
            {
                synchronized (backups.get(dataType))
                {
                    backups.get(dataType).finish();
                }
            }
        });
    }

    public void resetBackup(DataTypes dataType)
    {
        backups.get(dataType).reset();
    }

    public BaseBackup getBackup(DataTypes dataType)
    {
        return backups.get(dataType);
    }
}
