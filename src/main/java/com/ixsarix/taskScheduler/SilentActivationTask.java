/*
 * Posts a form request to a configured server URL and, when the reply carries a start and an
 * expiry date, stores that subscription window. run returns early when the OOBE server call is
 * disabled. Otherwise buildRequestParams chooses the URL and fields from the stored EULA state,
 * and the request is posted only if a network is connected. handleServerResponse2 parses the
 * reply, cancels the pending SILENT_ACTIVATION_TASK alarm and writes the expiry hours and
 * subscription period. onResponse only logs and returns true.
 */
package com.ixsarix.taskScheduler;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.zenrivio.command.Command;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.network.NetworkError;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.core.services.SchedulerService;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.sms.ServerRequestSender;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

public class SilentActivationTask extends ServerTask {
    
    AppConfigStore dataStore;
    ConfigManager configManager; 
    /**
     * Stays null when the stored text matches neither the accepted nor the declined config value,
     * and run posts that null.
     */
    Hashtable<String,String> requestParams = null;
    /**
     * Stays empty if getSpecificConfigValue throws UseConfigSpecificMethod.
     */
    String handlerUrl = "";
    Context appContext;
    
    public SilentActivationTask(Context context) {
        super(context);
        this.appContext = context.getApplicationContext();
        dataStore = AppConfigStore.initBuddyUri(appContext);
        configManager = ConfigManager.getInstance(appContext);
        
    }

    private void handleServerResponse2(String reply , NetworkError error){
        LogFacade.debug("SilentActivationTask", "handleServerResponse is Called!");
        if(error == NetworkError.NO_ERROR){
           String[] respStr = reply.split("&");
           SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
           Date startDate = null;
           Date expiryDate = null;
           // The reply must split on & into exactly three parts, with the second and third being
           // yyyyMMdd dates. Nothing is stored once the stored flag is already set.
           if(respStr != null && respStr.length == 3 && !configManager.isStoredFlagSet()){
               try{
                   startDate = sdf.parse(respStr[1]);
                   expiryDate = sdf.parse(respStr[2]);
                   // A window whose expiry is not after its start is ignored, so no config is
                   // written and the alarm is not cancelled.
                   if(expiryDate.after(startDate)){
                       configManager.checkTimeWindow(startDate.getTime(),expiryDate.getTime());
                       
                       Intent lCheckExpiry = QuaveVexIntents.SILENT_ACTIVATION_TASK.createIntent(appContext);
                       cancelAlarm(appContext,lCheckExpiry, SchedulerService.class);

                       // Whole hours, truncated: a 30-day window gives 30 × 24 = 720. The dates
                       // are parsed in the default time zone, so a span that crosses a
                       // daylight-saving change comes out one hour more or less.
                       long expiryHours = (expiryDate.getTime() - startDate.getTime())/(1000 * 60 * 60);
                       
                       /* Expiry Hours based on the expiry date */
                       if (LogFacade.isLoggable("SilentActivationTask", Log.DEBUG)) {
                           LogFacade.debug("SilentActivationTask", "Expiry Hours As Per OOBE V3::" + expiryHours);
                       }
                       configManager.setConfigValue(ConfigManager.Configuration.SUBSCRIPTION_EXPIRY_HRS,Long.toString(expiryHours));
                       if (startDate != null) {
                           dataStore.setSubscriptionPeriod(startDate.getTime(), expiryDate.getTime(), true);
                       }
                   }
                } catch (ParseException pe){
                    // A malformed date, or UseConfigSpecificMethod from the config calls, is
                    // logged at verbose level and the rest of the reply is dropped.
                    LogFacade.verbose("SilentActivationTask", "handleServerResponse()", pe);
                } catch (UseConfigSpecificMethod e) {
                    LogFacade.verbose("SilentActivationTask", "handleServerResponse()", e);
                }               
           }
        }
    }
    
    private void buildRequestParams() {
        // Which fields and URL are used depends on whether the stored text equals the
        // EULA_ACCEPTED or the EULA_DECLINED config string.
        if (configManager.getStoredText().equals(configManager.getStringConfig(ConfigManager.Configuration.EULA_ACCEPTED))) {
            requestParams = new Hashtable<String, String>(5);

            try {
                handlerUrl = configManager.getSpecificConfigValue(ConfigManager.Configuration.FETCH_EXPIRY_DATE_HANDLER_URL).getValue();
            } catch (UseConfigSpecificMethod e) {
                LogFacade.debug("SilentActivationTask", "UseConfigSpecificMethod");
            }

            // The stored long is treated as epoch milliseconds and sent as a yyyyMMdd string in
            // sdate.
            long startDate = configManager.getStoredLong();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            String activationDate = sdf.format(new Date(startDate));

            if (configManager.isPartnerBuild()) {
                requestParams.put("affid", configManager.getPartnerAffId());
                requestParams.put("sku", configManager.getPartnerSku());
            } else {
                String lAffIdBuildId = configManager.getCountryPrefix();
                String lSkuID = configManager.getBrandingCountry();

                if (LogFacade.isLoggable("SilentActivationTask", Log.DEBUG)) {
                    LogFacade.debug("SilentActivationTask", "lAffIdBuildId = " + lAffIdBuildId);
                    LogFacade.debug("SilentActivationTask", "lSkuID = " + lSkuID);
                }

                // If either value is empty the whole process ends with System.exit(0), before any
                // request is built or sent.
                if (TextUtils.isEmpty(lAffIdBuildId) || TextUtils.isEmpty(lSkuID)) {
                    System.exit(0);
                }
                requestParams.put("affid", lAffIdBuildId);
                requestParams.put("sku", lSkuID);
            }

            // Hashtable rejects null values, so a null device id, locale tag or partner value
            // throws NullPointerException here.
            requestParams.put("imei", CommonPhoneUtils.getDeviceId(appContext));
            requestParams.put("langcode", configManager.getLocaleTag());
            requestParams.put("sdate", activationDate);

        } else if (configManager.getStoredText().equals(configManager.getStringConfig(ConfigManager.Configuration.EULA_DECLINED))) {

            // The declined case sends four fields: eventcode, affid, langcode and imei. eventcode
            // carries the EULA_DECLINED config string itself.
            requestParams = new Hashtable<String, String>(4);

            try {
                handlerUrl = configManager.getSpecificConfigValue(ConfigManager.Configuration.INSTRUMENTATION_HANDLER_URL).getValue();
            } catch (UseConfigSpecificMethod e) {
                LogFacade.debug("SilentActivationTask", "UseConfigSpecificMethod");
            }

            requestParams.put("eventcode", configManager.getStringConfig(ConfigManager.Configuration.EULA_DECLINED));

            if (configManager.isPartnerBuild()) {
                requestParams.put("affid", configManager.getPartnerAffId());
            } else {
                String lAffIdBuildId = configManager.getCountryPrefix();
                if (LogFacade.isLoggable("SilentActivationTask", Log.DEBUG)) {
                    LogFacade.debug("SilentActivationTask", "lAffIdBuildId = " + lAffIdBuildId);
                }

                if (TextUtils.isEmpty(lAffIdBuildId)) {
                    // As in the accepted case, an empty country prefix ends the process.
                    System.exit(0);
                }
                requestParams.put("affid", lAffIdBuildId);
            }

            requestParams.put("langcode", configManager.getLocaleTag());
            requestParams.put("imei", CommonPhoneUtils.getDeviceId(appContext));
        }
    }
    
    @Override
    public void run() {
        LogFacade.debug("SilentActivationTask", "Execute is Called!");
        String reply = null;
        if (!configManager.isOobeServerCallEnabled()) {
            LogFacade.debug("SilentActivationTask", "Disable OOBE Server Call");
            return;
        }
        buildRequestParams();
        ServerRequestSender serverRequestSender = new ServerRequestSender(appContext, null);
        NetworkError error = NetworkError.NO_ERROR;
        try {
            // Being offline throws into the catch below, so both a missing network and any failure
            // from postRequest end up as NOT_AVAILABLE.
            if(ServerRequestSender.isNetworkConnected(appContext)){
                 reply = serverRequestSender.postRequest(handlerUrl, requestParams);
                 if (reply != null && LogFacade.isLoggable("SilentActivationTask", Log.DEBUG)) {
                     LogFacade.debug("SilentActivationTask", "Eula Response::"+reply);
                 }
            }else{
                throw new Exception("Network not detected");
            }
        } catch (Exception e) {
            error = NetworkError.NOT_AVAILABLE;
        }
        if (reply == null) {
            // The placeholder contains no &, so it splits into one part and never passes the
            // three-part check in handleServerResponse2.
            reply = "EulaResponse";
        }
        handleServerResponse2(reply, error);
    }
    
    
    @Override  //ServerTask
    public  boolean onResponse(Context context , String reply, Command[] cmds){
        LogFacade.debug("SilentActivationTask", "executeAfterServerResponds is Called!");
        return true;        
    }
}
