/*
 * Carries purchase or subscription details to the server and applies the license returned in the
 * reply. putPurchaseParams and putSubscriptionParams fill the outgoing key values. onExecute reads
 * the reply and proceeds only when er is 0 and lt is present; it then parses se and, if sl is
 * present, stores the license with its end time and the last post time through ConfigManager. A
 * stored license type of 3 or 4 then triggers ODTUtils.purchaseSucceeded.
 */
package com.ixsarix.commands;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.command.Command;
import com.zenrivio.command.CommandFactory;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.utils.ODTUtils;

public class BuySubscriptionCommand extends WSBaseCommand{

    public static final CommandFactory commandFactory = new CommandFactory() {

        @Override
        public Command create(Context context, String token) {
            return new BuySubscriptionCommand(token, context);
        }
    };

    public enum Keys {
        asp, order, time, type, pm, er, lt, sl, se, ptk, arf, pkn, prodid, pid, subcan
    }


    protected BuySubscriptionCommand(String token, Context context) {
        super(token, context);
    }

    @Override
    protected void onExecute() {
        // A non-numeric er makes Integer.valueOf throw NumberFormatException; any numeric code
        // other than 0 leaves the reply unapplied.
        String strErrCode = getValue(Keys.er.toString());
        if (strErrCode != null && Integer.valueOf(strErrCode) == 0){
            String strLicenseType = getValue(Keys.lt.toString());
            if (strLicenseType == null){
                return;
            }
            String strSubLevel = getValue(Keys.sl.toString());
            // se is parsed before sl is checked, and a missing or non-numeric se makes parseLong
            // throw. The value is in seconds and becomes milliseconds, so "3600" gives 3600000.
            Long lSubEndTime = Long.parseLong(getField(Keys.se.toString()))*1000L;
            if (strSubLevel != null){
                long lPostTime = AppConfigStore.initBuddyUri(context).getLastPostTime();
                ConfigManager.getInstance(context).setLicenseInformation(strLicenseType, lSubEndTime, lPostTime, true);

                // The switch reads the license type back from ConfigManager instead of using
                // strLicenseType.
                switch (ConfigManager.getInstance(context).getIntConfig(ConfigManager.Configuration.LICENSE_TYPE)){
                    case 3:
                    case 4:
                        ODTUtils.purchaseSucceeded(context);
                        break;
                    default:
                        break;
                }

            }
        }
    }

    /**
     * All five purchase fields are always written, with the numbers as decimal strings.
     */
    public void putPurchaseParams(String strAsp,
                                  String strOrderNumber,
                                  long lOdtTimeStamp,
                                  int nSlsUserTypeID,
                                  int nPaymentMethod){
        putKeyValue(Keys.asp.toString(), strAsp);
        putKeyValue(Keys.order.toString(), strOrderNumber);
        putKeyValue(Keys.time.toString(), String.valueOf(lOdtTimeStamp));
        putKeyValue(Keys.type.toString(), String.valueOf(nSlsUserTypeID));
        putKeyValue(Keys.pm.toString(), String.valueOf(nPaymentMethod));
    }

    public void putSubscriptionParams(String strAsp,
                                      String subscriptionOrderNumber,
                                      long lSubTimeStamp,
                                      int nSlsUserTypeID,
                                      int nPaymentMethod,
                                      boolean bAutoRenewFlag,
                                      boolean isSubscriptionCancellingAllowed,
                                      String strOriginatingPackageName,
                                      String strIapProductId,
                                      String strIapProductJson,
                                      String strPurchaseToken){
        putKeyValue(Keys.asp.toString(), strAsp);
        // order and ptk are added only when non-empty; every other field is always written.
        if (!TextUtils.isEmpty(subscriptionOrderNumber)) {
            putKeyValue(Keys.order.toString(), subscriptionOrderNumber);
        }
        putKeyValue(Keys.time.toString(), String.valueOf(lSubTimeStamp));
        putKeyValue(Keys.type.toString(), String.valueOf(nSlsUserTypeID));
        putKeyValue(Keys.pm.toString(), String.valueOf(nPaymentMethod));
        if (!TextUtils.isEmpty(strPurchaseToken)){
            putKeyValue(Keys.ptk.toString(), strPurchaseToken);
        }
        // arf is "1" for auto-renew and "0" otherwise.
        putKeyValue(Keys.arf.toString(), String.valueOf(bAutoRenewFlag ? 1 : 0));
        putKeyValue(Keys.pkn.toString(), strOriginatingPackageName);
        putKeyValue(Keys.prodid.toString(), strIapProductId);
        putKeyValue(Keys.pid.toString(), strIapProductJson);
        // subcan is inverted: cancelling allowed gives "0", not allowed gives "1".
        putKeyValue(Keys.subcan.toString(), (isSubscriptionCancellingAllowed ? String.valueOf(0): String.valueOf(1)));
    }

    @Override
    protected String getAckMessage() {
        return null;
    }

    @Override
    public void populateKeys() {
    }

}
