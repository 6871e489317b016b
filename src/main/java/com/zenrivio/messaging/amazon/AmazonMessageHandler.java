package com.zenrivio.messaging.amazon;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.intel.android.logging.LogFacade;
import com.intel.android.service.ServiceManager;
import com.zenrivio.messaging.MessagingDelegate;
import com.zenrivio.messaging.MessagingService;

import java.util.HashMap;
import java.util.Map;

/**
 * AmazonMessageHandler is responsible for processing
 * the ADM messages delivered to the device.
 */
public class AmazonMessageHandler extends ADMMessageHandlerBase {

    /**
     * Default constructor.
     */
    public AmazonMessageHandler() {
        super("AmazonMessageHandler");
    }

    /* (non-Javadoc)
     * @see .ADMMessageHandlerBase#onMessage(android.content.Intent)
     */
    @Override
    protected void onMessage(Intent intent) {
    	
    	// Lets wait servic to init
    	ServiceManager.getInstance(this).waitInitialization();
    	
        // Extract the extras from the intent.
        // The extras contain the message data.
    	Bundle admMessage = intent.getExtras();
    	// Messages whose checksum is missing or does not match are dropped without notifying
    	// anyone.
    	if(verifyMd5Checksum(admMessage)){

            // Working on a copy leaves the intent's own extras unchanged.
            Bundle notificationData = new Bundle(admMessage);
            // convert Message to Command
            if (notificationData.containsKey("Message") && !notificationData.containsKey("Command")) {
            	// "Message" is mirrored into "Command" only when no "Command" is present, so an
            	// explicit command is kept.
            	notificationData.putString("Command",notificationData.getString("Message"));
            }

            // Forward the message to the messaging observers
        	MessagingService msgMgr = new MessagingDelegate(this);
        	msgMgr.onMessage3("ADM", notificationData);
    	}
    }
    
    /**
     * Compares the md5 checksum in the message with the one calculated
     * from the message data.
     * @param admMessage The message delivered from ADM.
     * @return True if the md5 checksum in the message equals the
     * calculated checksum, false if they differ or on error.
     */
    private static boolean verifyMd5Checksum(final Bundle admMessage){
    	try{
    		final Map<String, String> dataMap = new HashMap<String, String>();
    		
    		Iterable<String> keys = admMessage.keySet();
    		for(String key: keys){
    			// The checksum covers every extra except the checksum itself and "collapse_key".
    			// Values are read with getString.
    			if (!key.equals("adm_message_md5") && !key.equals("collapse_key")){
    				dataMap.put(key, admMessage.getString(key));
    			}
    		}
    
    		final String checksum = MessageChecksum.calculate(dataMap);
    		// A missing "adm_message_md5" throws here and is caught below, so the result is false.
    		return admMessage.getString("adm_message_md5").trim().equals(checksum.trim());
        	
    	}catch (Exception e) {
    		
    		LogFacade.verbose("AmazonMessageHandler", "verifyMD5Checksum()", e);
		}
    	return false;
    }

    /* (non-Javadoc)
     * @see .ADMMessageHandlerBase#onRegistered(String)
     */
    @Override
    protected void onRegistered(final String newRegistrationId) {
    	
        if(LogFacade.isLoggable("AmazonMessageHandler", Log.DEBUG)){
        	LogFacade.debug("AmazonMessageHandler", "onRegistered(" +newRegistrationId+ ")");
        }
        
        // Lets wait service to init
        ServiceManager.getInstance(this).waitInitialization();

        //Notify Amazon Messaging Service registration completed
        AmazonMessagingService.completeRegistration(null, newRegistrationId);

        //Notify message observers about new registration Id
        MessagingService msgMgr = new MessagingDelegate(this);
        msgMgr.onRegistered2("ADM",newRegistrationId);
    }

    /* (non-Javadoc)
     * @see .ADMMessageHandlerBase#onRegistrationError(String)
     */
    @Override
    protected void onRegistrationError(final String errorId) {
    	
        if(LogFacade.isLoggable("AmazonMessageHandler", Log.DEBUG)){
        	LogFacade.debug("AmazonMessageHandler", "onRegistered(" +errorId+ ")");
        }

        // Lets wait service to init
        ServiceManager.getInstance(this).waitInitialization();
        
        //Notify Amazon Messaging Service registration failed
        AmazonMessagingService.completeRegistration(errorId, null);
    }

    /* (non-Javadoc)
     * @see .ADMMessageHandlerBase#onUnregistered(String)
     */
    @Override
    protected void onUnregistered(final String oldRegistrationId) {
    	
        if(LogFacade.isLoggable("AmazonMessageHandler", Log.DEBUG)){
        	LogFacade.debug("AmazonMessageHandler", "onUnregistered(" +oldRegistrationId+ ")");
        }
        
        // Lets wait service to init
        ServiceManager.getInstance(this).waitInitialization();
        
        // Notify message observers about the unregistration
        MessagingService msgMgr = new MessagingDelegate(this);
        // Observers are notified, but no pending registration is completed here.
        msgMgr.onUnregistered2("ADM");
    }
}
