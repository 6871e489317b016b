package com.ixsarix.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;

public class SettingsBroadcaster 
{	
	/**
	 * Sends the user PIN, the master PIN and the buddy-name list to an uninstall listener as three
	 * CHANGED_SETTINGS_VER_1 broadcasts, each built from a fresh intent. Nothing is sent unless
	 * the UPA_ENABLED config is on and CommonPhoneUtils reports listener version 0.
	 */
	public static void broadcastSettings(Context _context)
	{
        boolean uninstallListenerEnabled = ConfigManager.getInstance(_context).getBooleanConfig(ConfigManager.Configuration.UPA_ENABLED);        
        if( uninstallListenerEnabled )
        {
            int version = CommonPhoneUtils.getUninstallListenerVersion(_context);                                

            if( version != -1 && version == 0 ) // we will support only version 0  
            {                    
                // broadcast on pin
                StateManager state = StateManager.getInstance(_context);
                // The three broadcasts differ only in payload: a 'pin:' data URI, a 'spin:' data
                // URI, and 'bl:list' with the names in the BL extra.
                Intent uninstallIntent = QuaveVexIntents.fromIntentString(
                        QuaveVexIntents.CHANGED_SETTINGS_VER_1.toString()).createIntent(_context);
                // Example: a stored PIN of 1234 is sent as the data URI 'pin:1234'.
                uninstallIntent.setData(Uri.parse("pin:" + state.getUserPin()));
                _context.sendBroadcast(uninstallIntent);

                // broadcast on spin
                uninstallIntent = QuaveVexIntents.fromIntentString(
                        QuaveVexIntents.CHANGED_SETTINGS_VER_1.toString()).createIntent(_context);
                uninstallIntent.setData(Uri.parse("spin:" + state.getMasterPin()));
                _context.sendBroadcast(uninstallIntent);
                
                uninstallIntent = QuaveVexIntents.fromIntentString(
                        QuaveVexIntents.CHANGED_SETTINGS_VER_1.toString()).createIntent(_context);
                uninstallIntent.setData(Uri.parse("bl:list"));
                uninstallIntent.putExtra("BL", state.getBuddyNames(false, false));
                _context.sendBroadcast(uninstallIntent);
            }
        }
	}
	
    public static boolean isUninstallListenerAction(String _action)
    {
        // A substring match, so any action that contains the listener name anywhere qualifies; a
        // null action throws NullPointerException.
        return ( _action.indexOf( "com.quavevex.uninstall_listener" ) != -1 );
    }	

}
