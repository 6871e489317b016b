/*
 * Reports one signature-checked Google purchase to the backend as a buy-subscription command and
 * tells a Listener the outcome. The constructor creates a CommandSender and registers this object
 * as its response listener. purchase() then maps the BillingPurchase fields into the command,
 * queues it and sends it. The sender answers through onResponded or onFailed, and each of those
 * calls the listener, if one is set, with a success flag and a code. Success means the server's
 * "er" field parsed to 0 or 4.
 */
package com.zenrivio.purchase.google;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandManager;
import com.zenrivio.command.ResponseListener;
import com.zenrivio.commands.Commands;
import com.ixsarix.commands.BuySubscriptionCommand;
import com.ixsarix.commands.WSBaseCommand;
import com.ixsarix.utils.ODTUtils;

/**
 * Each instance wraps one purchase and its own CommandSender.
 */
final class PurchaseSynchronizer implements ResponseListener {

    /**
     * Only the application context is kept, so the passed Context is not retained. A null listener
     * is allowed; outcomes are then dropped.
     */
    public PurchaseSynchronizer(Context context, BillingPurchase purchaseInfo, Listener listener) {
        mAppContext = context.getApplicationContext();
        mPurchaseInfo = purchaseInfo;
        mListener = listener;
        mCommandService = new com.zenrivio.commandService.CommandSender(mAppContext, false);
        mCommandService.setResponseListener(this);
    }

    //============================================================================================
    // Interface ResponseListener implementation
    //============================================================================================    
    @Override
    public void onFailed(Command[] command, int arg1) {
        // Transport failure: success is false and the sender's code is passed through unchanged.
        if (null != mListener) {
            mListener.onComplete(this, false, arg1);
        }        
    }
    
    /**
     * Every WSBaseCommand response is parsed, but only the first BuySubscriptionCommand decides
     * the outcome. For example, an er of "4" gives (true, 4), "7" gives (false, 7), and a missing
     * or non-numeric er makes Integer.valueOf throw, which leaves (false, -1).
     */
    @Override
    public void onResponded(Command[] responses, String cmdInfo) {    
        if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
            LogFacade.debug(LOG_TAG, "onResponded(" + cmdInfo + ")");
        }
        
        boolean result = false;
        // -1 remains when no buy-subscription response arrives or its code cannot be parsed.
        int er = -1;
        BuySubscriptionCommand buySubscriptionCmd = null;
        
        if (null!=responses) {
            for ( Command command:responses) {
                if (null == command) {
                    continue;
                }
                
                if (command instanceof WSBaseCommand) {
                    WSBaseCommand sc = (WSBaseCommand) command;
                    sc.parse();
                }
                
                // The null check on buySubscriptionCmd makes any later BuySubscriptionCommand in
                // the array be ignored.
                if ((null == buySubscriptionCmd) && (command instanceof BuySubscriptionCommand)) {
                    buySubscriptionCmd = (BuySubscriptionCommand) command;
                    String er_str = buySubscriptionCmd.getField(BuySubscriptionCommand.Keys.er.toString());
                    if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
                        LogFacade.debug(LOG_TAG, "onResponded(), er = " + er_str);
                    }
                    
                    try {
                        er = Integer.valueOf(er_str);
                        // Both 0 and 4 count as success.
                        result = (er==0) || (4==er);
                    } catch (Exception e) {
                        if (LogFacade.isLoggable(LOG_TAG, Log.WARN)) {
                            LogFacade.info(LOG_TAG, "onResponded()", e);
                        }
                    }                    
                }
            }
        }
        
        // The listener is called even when no buy-subscription response was found, with false and
        // -1.
        if (null != mListener) {
            mListener.onComplete(this, result, er);
        }
    }    
    
    //============================================================================================
    // PUBLIC methods
    //============================================================================================    
    public void purchase() {
        // The command is created by name through the shared CommandManager and cast, so
        // Commands.BS must map to a BuySubscriptionCommand.
        CommandManager cm = CommandManager.getInstance(mAppContext);
        BuySubscriptionCommand cmd = (BuySubscriptionCommand) cm.createCommand(Commands.BS.toString());
        
        // encode purchase token
        String encodedPurchasedToken = encodeToken(mPurchaseInfo.purchaseToken);
        String orderID = mPurchaseInfo.orderId;
        // Converts milliseconds to whole seconds by integer division, so 1,699,999 ms becomes
        // 1,699 s.
        Long purchasedTime = ((Number)(mPurchaseInfo.purchaseTime/1000)).longValue(); 
        // A state of 0 maps to 0; every other state maps to 1.
        int orderStatus = (0 == mPurchaseInfo.purchaseState) ? 0 : 1;
        int type = 3;
        // isActive reflects isSubscription() on the purchase, not the signature result.
        boolean isActive = isValid();
        boolean autoRenew = mPurchaseInfo.autoRenewing;
        String packageNmae = mPurchaseInfo.packageName;
        String productID = mPurchaseInfo.productId;
        
        // extract Asp and Provision Id
        String inAppAspId = extractPayloadField("asp", mPurchaseInfo.developerPayload);
        // Both ids come from the same dot-separated payload, with stored fallbacks described on
        // extractPayloadField.
        String inAppProvisionID = extractPayloadField("provision_id", mPurchaseInfo.developerPayload);  
        
        cmd.putSubscriptionParams(inAppAspId,
                             orderID,
                             purchasedTime,
                             orderStatus,
                             type,
                             isActive, 
                             autoRenew,
                             packageNmae,
                             productID,
                             inAppProvisionID,
                             encodedPurchasedToken);
        // The command is queued and then sent; the reply comes back through this object's
        // ResponseListener methods, which were registered in the constructor.
        mCommandService.addCommand(cmd);
        mCommandService.sendCommands(false, false, false);
    } 

    public boolean isAutoRenewing() {
        // Returns false when no purchase info was supplied.
        return (null != mPurchaseInfo) ? mPurchaseInfo.autoRenewing : false;
    }    
    
    public boolean isValid() {
        // True only when purchase info exists and isSubscription() returns true.
        return (null != mPurchaseInfo) ? mPurchaseInfo.isSubscription() : false;
    }
    
    @Override 
    public String toString() {
        StringBuilder sb = new StringBuilder(256);
        sb.append("BillingSynchronizeOpreation { mPurchaseInfo = ").append(mPurchaseInfo).append(" }");
        return sb.toString();
    }
    
    //============================================================================================
    // PRIVATE methods
    //============================================================================================
    private String encodeToken(String token) {
        // Encodes the UTF-8 bytes as single-line Base64 (NO_WRAP). Any exception, including a
        // NullPointerException from a null token, yields "".
        String encodedText = "";
        try {
            encodedText = Base64.encodeToString(token.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (Exception e) {
            if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
                LogFacade.debug(LOG_TAG, "exception happended when encoding token");
            }
        }
        return encodedText;
    }  
    
    // The payload is dot separated: the provision id is the fourth segment and the
    // ASP id the fifth; the stored values are used when a segment is missing.
    private String extractPayloadField(String fieldName, String developerPayload) {
       // An empty or null payload returns "" for either field, with no stored fallback; an
       // unrecognised field name also returns "".
       String fieldValue = "";
       
       if (!TextUtils.isEmpty(developerPayload)) {
           // The limit of 5 keeps extra dots inside the fifth segment: "a.b.c.P.X.y" splits into
           // [a, b, c, P, X.y], giving provision id "P" and ASP id "X.y".
           String segmentsArray[] = developerPayload.split("\\.", 5);
           if (android.text.TextUtils.equals("provision_id", fieldName)) {
               // With fewer than four segments, e.g. "a.b.c", the provision id comes from ODTUtils
               // storage.
               if (4>segmentsArray.length) {
                   fieldValue = ODTUtils.getProvisionId(mAppContext);
               } else {
                   fieldValue = segmentsArray[3];
               }
           } else if (android.text.TextUtils.equals("asp", fieldName)) {
               // With exactly four segments, e.g. "a.b.c.P", the provision id is "P" but the ASP
               // id comes from storage.
               if (5>segmentsArray.length) {
                   fieldValue = ODTUtils.getInAppPurchaseASPId(mAppContext);
               } else {
                   fieldValue = segmentsArray[4];
               }
           }
       }
       
       // Logs the whole payload together with the extracted value when debug logging is enabled.
       if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
           LogFacade.debug(LOG_TAG, fieldName + " in payload: " +  fieldValue + ", payload" + developerPayload);
       }
       return fieldValue;
   }    

    //============================================================================================
    // Interface(s)
    //============================================================================================    
    public interface Listener {
        /**
         * The code is either the server's er value or the sender's failure code; success is true
         * only for er 0 or 4.
         */
        public void onComplete(PurchaseSynchronizer sync, boolean sucess, int code);
    }
    
    //------------------------------------------------------------------------------------
    // variables
    //------------------------------------------------------------------------------------
    /** tag to output logs */
    private static final String LOG_TAG = "BillingSynchronizeOpreation";
    private final Context mAppContext;
    private final BillingPurchase mPurchaseInfo;
    private final Listener mListener;
    /**
     * Created per instance in the constructor, with this object as its response listener.
     */
    private final com.zenrivio.commandService.CommandSender mCommandService;
}
