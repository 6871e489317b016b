/*
 * Handles the find-device command. It runs only when both the EWS component and the found-device
 * feature are enabled. It stores the device status sent by the server, then turns Wi-Fi on when
 * that status is "1" and otherwise runs the unlock check. A request from the server is answered by
 * sending the command back as an acknowledgement that carries a permission bitmask. buildArgs
 * writes the same bitmask and the stored status into the serialized arguments, and the private
 * helpers serve only execute and buildArgs.
 */
package com.ixsarix.commands;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.intel.android.logging.LogFacade;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandFactory;
import com.zenrivio.command.CommandResponseListener;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.dataStorage.WSFeatureConfig;

public class FindDeviceCommand extends WSBaseCommand
{
    private static final String TAG = FindDeviceCommand.class.getSimpleName();

    protected FindDeviceCommand(Context context, String activationId)
    {
        super(activationId, context);
    }
    
    /**
     * Argument keys: ds carries the device status and per the permission bitmask; the enum names
     * are used as the literal key strings.
     */
    public enum Keys {
        ds, per 
    }
    
    public static final CommandFactory FACTORY = new CommandFactory() {

        @Override
        public Command create(Context context, String activationId) {
            return new FindDeviceCommand(context, activationId);
        }
        
    };
    
    /**
     * Turns Wi-Fi on only when airplane mode is off. The setting defaults to 0 (off) when it is
     * missing, and nothing is called when Wi-Fi is already enabled.
     */
    private void enableWifi()
    {
        ContentResolver contentResolver = context.getContentResolver();
        int flightModeOn = Settings.System.getInt(contentResolver, Settings.System.AIRPLANE_MODE_ON, 0);
        /*
        If Device is in flight mode then we should not turn on the wifi.
        */
        if (flightModeOn == 0) {
            WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
            }
        }
    }

	/**
	 * Calls CommandWrapper.onPhoneUnlocked only when the stored lock-on-restart flag is set;
	 * otherwise it does nothing.
	 */
	private void runFindAction() {
		AppConfigStore buddyDBConnector= AppConfigStore.initBuddyUri(context);
        boolean buddyNeedsToBeUnlocked = buddyDBConnector.isLockOnRestart();
        if (buddyNeedsToBeUnlocked) {
            CommandWrapper.onPhoneUnlocked(context);
        }
	}
    
    /**
     * Builds a bitmask of granted permissions, one bit each: camera 1, write contacts 2, fine
     * location 4, phone state 8, send SMS 16, external storage 32. For example, with only camera
     * and fine location granted the result is 1 + 4 = 5; with none it is 0, and the largest value
     * is 63.
     */
    private int getPermissionMask()
    {
        int permMask = 0;
        if( PermissionUtils.hasPermission( context, Manifest.permission.CAMERA ) )
        {
            permMask += 1;
        }
        
        if( PermissionUtils.hasPermission( context, Manifest.permission.WRITE_CONTACTS ) )
        {
            permMask += 2;
        }
        
        if( PermissionUtils.hasPermission( context, Manifest.permission.ACCESS_FINE_LOCATION ) )
        {
            permMask += 4;
        }
        
        if( PermissionUtils.hasPermission( context, Manifest.permission.READ_PHONE_STATE ) )
        {
            permMask += 8;
        }
        
        if( PermissionUtils.hasPermission( context, Manifest.permission.SEND_SMS ) )
        {
            permMask += 16;
        }
        
        if( PermissionUtils.hasPermission( context, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
        {
            permMask += 32;
        }
        
        
        return permMask;    
    }
    
    @Override
    protected String buildArgs(boolean serialize) {
        String cmdString = super.buildArgs(serialize);
        StringBuilder strBuffer = new StringBuilder(cmdString);
        String devStatus = AppConfigStore.initBuddyUri(context).getDeviceStatus();
        // A missing or empty stored status is sent as "0".
        if(null==devStatus || TextUtils.isEmpty(devStatus))
            devStatus = "0" ;
        strBuffer.append(" -").append(Keys.ds.toString().toLowerCase()).append(" ").append(devStatus).append(" -").append(Keys.per.toString().toLowerCase()).append(" ").append(Integer.toString(getPermissionMask()));
        return strBuffer.toString();
    }

    
    
    
    @Override
    protected void execute() {
        // Both the component flag and the feature flag must be on; otherwise only a debug line is
        // logged.
        if(MSSComponentConfig.EWS.isEnabled(context) && WSFeatureConfig.EFound_Device.isEnabled(context)){
	        String devStatus = getValue(Keys.ds.toString());
	        // The literal text "null" is treated like a missing value, so the stored status and
	        // the Wi-Fi or unlock step are skipped.
	        if(null != devStatus && !TextUtils.isEmpty(devStatus) && !devStatus.equals("null")) {
	        	AppConfigStore.initBuddyUri(context).setDeviceStatus(devStatus);
	        	if(devStatus.equalsIgnoreCase("1")) {
	        		//If Device status is 1 then only turn on the WiFi
	        		enableWifi();
	        	}else{
	        		runFindAction();
	        	}
	        }

	        // Only a command arriving from the server gets a reply; OUTGOING_START and any other
	        // direction do nothing further.
	        switch (direction) {
	
	            case INCOMING_FROM_SERVER:
	                setAcknowledged( true );
	                // The mask is recomputed here, so the acknowledgement reflects the permissions
	                // held at the moment of reply.
	                setValue(Keys.per.toString(), Integer.toString(getPermissionMask()));
	                // Direction is switched before the command is added to the dispatcher, so the
	                // copy sent back is marked as an acknowledgement.
	                direction = Direction.OUTGOING_SERVER_ACK;
	            	com.zenrivio.commandService.CommandDispatcher commandSender = new com.zenrivio.commandService.CommandDispatcher(context, true);
	                commandSender.setResponseListener((CommandResponseListener)this);
	                commandSender.addCommand((Command)this);
	                commandSender.send();
	                break;
	            case OUTGOING_START:
	                break;
	        }
        }else{
        	LogFacade.debug(TAG, "Find Device feature not enabled");
        }
    }

    @Override
    protected String getExtraData() 
    {
        return null;
    }

    @Override
    public void populateKeys() 
    {
        
    }
}
