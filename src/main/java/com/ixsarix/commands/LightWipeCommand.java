/*
 * Performs a selective wipe driven by a bitmask in argument f. execute parses f, maps its bits
 * onto the wipe flags inherited from WipeCommand and calls performWipe. All of this happens while
 * it holds BackupCommand.backupLock and a partial wake lock, with wipeInProgress set for the
 * duration. The constructor marks the command persistent.
 */
package com.ixsarix.commands;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandFactory;
import com.zenrivio.utils.SequenceNumberParser;
import com.ixsarix.exceptions.OverflowException;

public class LightWipeCommand extends WipeCommand {

    protected LightWipeCommand(String activationId, Context context) {
        super(activationId, context);
        setPersistent(true);
    }
    
    public static final CommandFactory FACTORY = new CommandFactory() {

        @Override
        public Command create(Context context, String activationId) {
            return new LightWipeCommand(activationId, context);
        }
        
    };
    
    public enum Keys {
        f
    }
    
    /**
     * Returns the parsed value of the given argument, or -1 when it is absent or
     * SequenceNumberParser reports an overflow; execute treats -1 as wipe nothing.
     */
    public long getWipeFeatures(String key)
    {
        long val = -1;
        String lockList = super.getValue(key);
        if(LogFacade.isLoggable("LightWipeCommand", Log.DEBUG)){
            LogFacade.debug("LightWipeCommand", "getWipeFeatureList : Feature set :" +lockList);
        }
        
        try
        {
            if(null != lockList)
                val = SequenceNumberParser.parse(lockList);
        }
        catch(OverflowException oe)
        {
            LogFacade.verbose("LightWipeCommand", "getWipeFeatureList()", oe);
        }
        
        return val;
    }
    @Override
    public void execute() {
        wipeInProgress = true;
        //we need to make sure that we are finishing this execute call,
        //before processing backup command, else, backup command could sync
        //a corrupted storage
        synchronized (BackupCommand.backupLock) {
            //to acquire a wake lock
            PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the wipe proceeds, even if the
            // screen turns off.
            PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BaseService");
            wl.acquire();
        
            long wipeObjList = getWipeFeatures(Keys.f.toString());
            
            // With -1 no wipe flag is touched and performWipe is not called.
            if(-1 == wipeObjList)
            {
                //dont wipe anything
            }else{
                
                //Masks for the types of objects to wipe
                long i = 1;
                // Bit layout: 0 default data, 2 call log, 3 contacts, 4 text, 5 audio, 6 video, 7
                // images, 8 error log; bit 1 is not read.
                long images = i<<7;
                long audio = i<<5;
                long video = i<<6;
                long text = i<<4;
                long contacts = i<<3;
                long calllog = i<<2;
                long errorLog = i<<8;
                
                // Each flag is set only when its bit is present. For example, f parsing to 129
                // (128 + 1) enables wipeDefaultData and wipeImages and clears the other six flags.
                wipeDefaultData = (i & wipeObjList) == i;
                wipeImages = (images & wipeObjList) == images;
                wipeVideos = (video & wipeObjList) == video;
                wipeAudio = (audio & wipeObjList) == audio;
                wipeText = (text & wipeObjList) == text;
                wipeContacts = (contacts & wipeObjList) == contacts;
                wipeCallLog = (calllog & wipeObjList) == calllog;
                wipeErrorLog = (errorLog & wipeObjList) == errorLog;
                
                performWipe();
                
            }
            
            
            // Cleared while still inside the lock and before the wake lock is released.
            wipeInProgress = false;
    
            // The wake lock is released only if it is still held.
            if (wl != null && wl.isHeld()) {
                wl.release();
            }
        }
    }   
    
}
