/*
 * Validates what the user enters on the activation screen, stores the email and PIN, and sends
 * lifecycle report events for PIN creation and registration. validateAndActivate is the entry
 * point: it checks the email, then the PIN, writes to RegistrationStorage and ActivationManager,
 * and fires the reports in that order. acceptEula and startServices are separate steps the caller
 * runs. The instance is a lazily created singleton built on the application context, so it
 * outlives any one activity.
 */
package com.zenrivio.activation;

import android.content.Context;
import android.text.TextUtils;

import com.intel.android.logging.LogFacade;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManagerDelegate;
import com.zenrivio.junkfilou.JunkFilouDelegate;
import com.zenrivio.property.ProductProperties;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.ReportSink;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.utils.PINUtils;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.core.SubscriptionCheckThread;
import com.ixsarix.utils.Constants;
import com.ixsarix.utils.MyAccountUtils;
import com.ixsarix.utils.StringUtils;

public class ActivationProcessor {

    private static ActivationProcessor instance = null;
    ConfigManager configManager;
    RegistrationStorage registrationStorage;
    ActivationManager services;

    Context appContext;

    private ActivationProcessor(Context context) {
        appContext = context.getApplicationContext();
        configManager = ConfigManager.getInstance(appContext);
        registrationStorage = RegistrationStorage.getInstance(appContext);
        services = ActivationManager.getInstance(appContext);
    }

    public synchronized static ActivationProcessor getInstance(Context context) {
        if (instance == null) {
            instance = new ActivationProcessor(context);
        }

        return instance;
    }

    public static void clearInstance() {
        instance = null;
    }

    /**
     * Sends the PIN-created event only when the report sink says it is available; otherwise no
     * report is built. The &cd24 field is "Install ID" when the referrer storage holds a non-empty
     * iid, else "Forced Registration" or "Frictionless" according to the FORCE_REGISTRATION flag.
     */
    private void reportPinCreated() {
        ReportSink reportSink = new ReportManagerDelegate(appContext);
        if (!reportSink.isAvailable3()) {
            return;
        }
        String bundleId = null;
        Report report = null;
        report = ReportBuilder.createReport("event");
        report.putField("event", "lifecycle_create_pin");
        report.putField("category", "Lifecycle");
        report.putField("action", "PIN Created");
        report.putField("feature", "General");
        report.putField("interactive", String.valueOf(true));
        StorageManagerDelegate storageManager = new StorageManagerDelegate(appContext);
        Storage referrerStorage = (Storage) storageManager
                .getItem("branding.referrer");
        String id = null;
        ConfigManager configManager = ConfigManager.getInstance(appContext);
        if (referrerStorage != null) {
            id = referrerStorage.getString("iid", "");
            if (!TextUtils.isEmpty(id)) {
                report.putField("&cd24", "Install ID");
            }
        }
        // id stays null when no referrer storage exists, and TextUtils.isEmpty treats null as
        // empty, so a missing store and an empty iid both fall through to the config-based label.
        if (TextUtils.isEmpty(id)) {
            if (configManager
                    .getBooleanConfig(ConfigManager.Configuration.FORCE_REGISTRATION)) {
                report.putField("&cd24", "Forced Registration");
            } else {
                report.putField("&cd24", "Frictionless");
            }
        }

        // The bundle id is added as &cd8 only when the product property is non-empty, so an unset
        // property leaves the field out rather than sending an empty value.
        bundleId = ProductProperties.getString3(appContext,
                "product_affid");

        if (!TextUtils.isEmpty(bundleId)) {
            report.putField("&cd8", bundleId);
        }
        reportSink.report2(report);
    }

    /**
     * Builds the registered event with the same &cd24 and &cd8 rules as the PIN report, then adds
     * the SKU as &cd9, a subscription label as &cd10 and the referrer's bid as &cd25, each only
     * when it has a value.
     */
    private void reportRegistration() {
        ReportSink reportManager = new ReportManagerDelegate(appContext);
        if (!reportManager.isAvailable3()) {
            return;
        }
        String bundleId = null;
        Report report = null;
        report = ReportBuilder.createReport("event");
        report.putField("event", "lifecycle_registered");
        report.putField("category", "Lifecycle");
        report.putField("action", "Registered");
        report.putField("feature", "General");
        report.putField("interactive", String.valueOf(true));
        StorageManagerDelegate storageManager = new StorageManagerDelegate(appContext);
        Storage referrerStorage = (Storage) storageManager
                .getItem("branding.referrer");
        String id = null;
        if (referrerStorage != null) {
            id = referrerStorage.getString("iid", "");
            if (!TextUtils.isEmpty(id)) {
                report.putField("&cd24", "Install ID");
            }
        }

        if (TextUtils.isEmpty(id)) {
            ConfigManager configManager = ConfigManager
                    .getInstance(appContext);
            if (configManager != null) {
                if (configManager
                        .getBooleanConfig(ConfigManager.Configuration.FORCE_REGISTRATION)) {
                    report.putField("&cd24", "Forced Registration");
                } else {
                    report.putField("&cd24", "Frictionless");
                }
            }
        }

        bundleId = ProductProperties.getString3(appContext,
                "product_affid");

        if (!TextUtils.isEmpty(bundleId)) {
            report.putField("&cd8", bundleId);
        }

        ConfigManager manager = ConfigManager.getInstance(appContext);
        String skuId = manager.getAffIdSku();

        if (!TextUtils.isEmpty(skuId)) {
            report.putField("&cd9", skuId);
        }

        JunkFilouDelegate junkFilouDelegate = new JunkFilouDelegate(appContext);
        // 2 gives Free, 1 gives Trail, 3 or 4 give Paid and 0 gives Not Set; any other value
        // leaves &cd10 out of the report.
        int subscriptionType = junkFilouDelegate.getSubscriptionType2();
        if (subscriptionType == 2) {
            report.putField("&cd10", "Free");
        } else if (subscriptionType == 1) {
            report.putField("&cd10", "Trail");
        } else if (subscriptionType == 3
                || subscriptionType == 4) {
            report.putField("&cd10", "Paid");
        } else if (subscriptionType == 0) {
            report.putField("&cd10", "Not Set");
        }

        if (referrerStorage != null) {
            String branddingId = referrerStorage.getString("bid", "");
            if (!TextUtils.isEmpty(branddingId)) {
                report.putField("&cd25", branddingId);
            }
        }
        reportManager.report2(report);
    }

    /**
     * Returns the dialog to show next, with ACTIVATION_SUCCESS meaning everything was stored.
     * Checks stop at the first failure and run before any write, so a rejected email or PIN leaves
     * storage, the command value and the reports untouched.
     */
    Constants.DialogID validateAndActivate(String uname, String senderAddress,
                                           String pin, String confirmPin) {
        // Email checks apply only while no registered email is stored; once one exists,
        // senderAddress may be empty and the call can still succeed.
        if (TextUtils.isEmpty(registrationStorage.getRegisteredEmail())) {
            if ((TextUtils.isEmpty(senderAddress))
                    || (senderAddress.equalsIgnoreCase(""))
                    || (senderAddress.length() <= 5)) {
                return Constants.DialogID.INVALID_EMAIL;
            } else {
                // check only if the email ID provided passes the min. length
                // requirement
                if (!StringUtils.isValidEmail(senderAddress)) {
                    return Constants.DialogID.INVALID_EMAIL;
                } else if (MyAccountUtils.checkPassword(senderAddress) != MyAccountUtils.PASSWORD_CHECK.FORMAT_OK) {
                    return Constants.DialogID.INVALID_DATA_ENTERED;
                }
            }
        }
        // The PIN step runs only when isCreatePin is set and at least one of CREATE_ASK_PIN or the
        // state manager's activation PIN feature is on; otherwise pin and confirmPin are ignored.
        Boolean askPin = configManager
                .getBooleanConfig(ConfigManager.Configuration.CREATE_ASK_PIN)
                || StateManager.getInstance(appContext)
                .isActivationPinFeaturesEnabled();
        if (configManager.isCreatePin() && askPin) {
            /*
             * if the PIN is created, check its format and then verify with its
             * confirmation, if it is a match, then save it as cur PIN
             */
            if (PINUtils.checkPin(pin) != PINUtils.PIN_CHECK.FORMAT_OK) {
                return Constants.DialogID.PIN_FORMAT_ERROR;

            } else if (pin.compareTo(confirmPin) != 0) {
                return Constants.DialogID.PIN_CHANGE_MISMATCH;

            } else {
                // The PIN is saved first, then reported, then passed to ActivationManager under
                // the "p" command key, so the report only goes out for a PIN that was stored.
                registrationStorage.setPin(pin);

                reportPinCreated();

                services.setCommandValue("p", pin);
            }
        }

        // just to store the current email ID of the user of this phone
        if (!TextUtils.isEmpty(senderAddress)) {
            registrationStorage.setUserEmail(senderAddress);
        }
        // The registration event is sent on every successful return, whether or not a PIN was
        // created or an email was stored.
        reportRegistration();
        return Constants.DialogID.ACTIVATION_SUCCESS;
    }

    /**
     * Records acceptance in two places: the private "eula" preferences, written synchronously
     * through commit, and RegistrationStorage.
     */
    public void acceptEula() {
        appContext.getSharedPreferences("eula", 0).edit()
                .putBoolean("eula.accepted", true).commit();
        registrationStorage.setEulaAccepted(true);
    }

    /**
     * Starts the components that depend on activation before scheduling the subscription alarm;
     * the context argument is used only for the alarm.
     */
    void startServices(Context context) {
        services.startOtherComponentsAfterActivation();
        LogFacade.debug("Registration",
                "After startOtherComponentsAfterActivation");
        SubscriptionCheckThread.scheduleSubscriptionAlarm(context, true);
        LogFacade.debug("Registration", "After scheduleRepeatingCheck");
    }
}
