/*
 * Handles the state-query command: populateFixedParams fills the outgoing request with the app
 * version, the device type, the IMSI (only when longer than 11 characters) and an rpk flag when no
 * product key is stored. handleCmdReceived reads the server's reply parameters one by one and
 * writes each one that is present into StateManager, ConfigManager or RegistrationStorage. No
 * reply values are applied when the reply carries an err parameter. After the license values are
 * stored, the license type read back from ConfigManager decides whether the unsafe-SIM check runs,
 * and that check can lock the device and notify buddies through notifyBuddies. buildResponse
 * returns null.
 */
package com.ixsarix.commands;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.alvavo.csp.CSPUtility;
import com.zenrivio.capability.CapabilityProxy;
import com.zenrivio.capability.telephony.SimCapability;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandFactory;
import com.zenrivio.dynamicbranding.DynamicBrandingManagerDelegate;
import com.zenrivio.dynamicbranding.DynamicBrandingService;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.junkfilou.JunkFilouDelegate;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.dataStorage.StorageHelper;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.utils.BuddySmsUtils;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.Sdk5Utils;
import com.ixsarix.utils.StringUtils;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class StateQueryCommand extends WSBaseCommand {
    private static final String TAG = "StateQuery";

    protected StateQueryCommand(String _cmd, Context ctx) {
        super(_cmd, ctx);
        // Every instance starts disabled; nothing in this class turns it back on.
        setEnabled(false);
    }

    /**
     * Reply and request parameter names. populateFixedParams lowercases toString() while
     * handleCmdReceived uses it directly; since every constant is already lowercase, both give the
     * same key.
     */
    public enum Keys {
        s, ver, mp, m, ga, ge, gb, gs, e, b, f, d, k, ki, p, al, lt, sl, st, il, pn, payt, ucs, err, se, bid, lic, rpk, epk, as
    }

    /**
     * The constructor is protected, so this factory lets code outside the package and its
     * subclasses create instances; each call builds a new command with the given name and context.
     */
    public static final CommandFactory FACTORY = new CommandFactory() {

        @Override
        public Command createCommand(Context ch, String name) {
            return new StateQueryCommand(name, ch);
        }
    };

    @Override
    public void populateFixedParams() {
        // getImsi may return null; the s parameter is then left out, as it is for any value of 11
        // characters or fewer, while a 15-digit IMSI is sent.
        String simNumber = CommonPhoneUtils.getImsi(context);
        setFixedParamValue(Keys.ver.toString().toLowerCase(), CommonPhoneUtils.getVersionName(context));
        if (simNumber != null && simNumber.length() > 11) {
            setFixedParamValue(Keys.s.toString().toLowerCase(), simNumber);
        }
        setFixedParamValue(Keys.m.toString().toLowerCase(), ConfigManager.getInstance(context).getDeviceTypeId());
        // TextUtils.isEmpty covers both null and "", so rpk=1 is sent whenever no usable product
        // key is stored.
        if (TextUtils.isEmpty(RegistrationStorage.getInstance(context).getProductKey())) {
            setFixedParamValue(Keys.rpk.toString().toLowerCase(), "1");
        }
    }

    /**
     * Does nothing on a free license. Otherwise it runs up to three independent actions: lock with
     * a message (isNotifyMobileDevice set and isNotifyBuddyOfSIM clear), SMS to all buddies
     * (isSmsBuddiesOfSIM set, notifications not blocked, SMS consent required) and sending the
     * location to buddies (isNotifyLocation set, notifications not blocked). isLockActivated and
     * reason are only passed on to lockPhoneWithMessage.
     */
    private void notifyBuddies(Context context, boolean isLockActivated, boolean isNotifyLocation,
            boolean isNotifyMobileDevice, boolean isNotifyBuddyOfSIM, int reason, boolean isSmsBuddiesOfSIM) {
        AppConfigStore base = AppConfigStore.initBuddyUri(context);
        if (!ConfigManager.getInstance(context).isFreeLicense()) {
            if (isNotifyMobileDevice && !isNotifyBuddyOfSIM) {
                String smsMessage = base.getDefaultLockMessage();
                String buddyName = base.getBuddyNames(true, true);
                // With no buddy names the default lock message is filled with the user email, or
                // with the setup email when none is stored; with buddy names the buddy-specific
                // string resource is filled with those names instead.
                if (buddyName.equals("")) {
                    buddyName = StateManager.getInstance(this.context).getUserEmail();
                    if (TextUtils.isEmpty(buddyName)) {
                        buddyName = Sdk5Utils.getSetupEmailAddress(this.context);
                    }
                } else {
                    smsMessage = this.context.getResources().getString(R.string.ws_def_lock_msg_buddy);
                }

                // The chosen template gets exactly one argument, the name worked out above.
                String newSms = StringUtils.formatTemplate(smsMessage, new String[] {
                    buddyName
                });
                CommandWrapper.lockPhoneWithMessage(context.getApplicationContext(), newSms, isLockActivated,
                        reason);
            }
            // smsBuddy
            if (isSmsBuddiesOfSIM
                    && !StorageHelper.isBuddyNotificationBlocked(this.context)
                    && ConfigManager.getInstance(this.context)
                            .requiresSmsConsent()) {
                String smsBuddyMessage = context.getResources().getString(R.string.ws_unsafe_sim_sms_body);
                String friendName = base.getFriendName();
                // An empty friend name falls back to the default friend name, so the SMS template
                // is never filled with "".
                if (friendName.length() == 0) {
                    friendName = base.getDefaultFriendName();
                }

                String param = friendName;

                String message = StringUtils.formatTemplate(smsBuddyMessage, new String[] {
                    param
                });
                BuddySmsUtils.sendMessageToAllBuddies(context.getApplicationContext(), message);

                LogFacade.debug(TAG, "Sending notification to buddies");
            }
            if (isNotifyLocation && !StorageHelper.isBuddyNotificationBlocked(context)) {
                CommandWrapper.sendLocationToBuddies(context.getApplicationContext());
            }
            LogFacade.debug(TAG, "Buddy notification done.");
        }
    }

    /**
     * Reply parameters are applied in a fixed order; each step runs only when its parameter is
     * present. The il step must come before the f step because the forced authsim alert sends the
     * imsilocked value worked out there.
     */
    @Override
    protected void handleCmdReceived() {
        final Context appContext = context;
        StateManager sMgr = stateManager;
        int times;
        String errorParam = getParamValue(Keys.err.toString());
        // Any err parameter, whatever its value, skips every update below.
        if (errorParam == null) {

            String simNumber = CommonPhoneUtils.getImsi(appContext);
            // The current SIM is recorded even when getImsi returned null.
            stateManager.setCurrentSim(simNumber);

            // Mark the current SIMs as safe unless the server flags them
            String fixedParamValue = getParamValue(Keys.d.toString());
            // An absent d parameter also leaves the SIM list unchanged; only a present value other
            // than "1" marks the current IMSI and every non-empty subscriber ID as safe.
            if ((fixedParamValue != null) && (fixedParamValue.equals("1") != true)) {
                stateManager.addSafeSim(simNumber);

                CapabilityProxy proxy = new CapabilityProxy(appContext);
                SimCapability simCapability = (SimCapability) proxy.getCapability("mfe:TelephonyCapability");
                if (simCapability != null) {
                    int phoneType = simCapability.getDefaultPhoneType();
                    times = 0;
                    // The loop uses the value from getDefaultPhoneType as its slot count; with 2
                    // it queries slots 0 and 1. IDs already marked safe are skipped, so none is
                    // added twice.
                    while (times < phoneType) {
                        String temp = simCapability.getSubscriberId(times);
                        if ((!TextUtils.isEmpty(temp))
                                && (!sMgr.isSafeSim(temp))) {
                            sMgr.addSafeSim(temp);
                        }
                        ++times;
                    }
                }
            }

            int licenseEnum = ConfigManager.getInstance(appContext).getIntConfig(ConfigManager.Configuration.LICENSE_TYPE);
            fixedParamValue = getParamValue(Keys.mp.toString());
            // An empty mp value leaves the stored master pin unchanged.
            if ((fixedParamValue != null) && (!fixedParamValue.equals(""))) {
                sMgr.setMasterPin(fixedParamValue);
            }

            String email = getParamValue(Keys.e.toString());
            if ((email != null) && (email.toLowerCase().trim().endsWith("notset.account.example") != true)) {
                // Update the user email only if it is not a placeholder address
                sMgr.setUserEmail(email);
            }
            String branding = getParamValue(Keys.b.toString());
            // Unlike mp and p, an empty b value is still stored.
            if (branding != null) {
                sMgr.setBranding(branding);
            }

			/*
			 * Get Encryption key
			 */
            ConfigManager cfgMan = ConfigManager.getInstance(appContext);
            fixedParamValue = getParamValue(Keys.k.toString());
            // A UseConfigSpecificMethod failure is only logged, so a rejected key does not stop
            // the remaining steps; the same holds for ki below.
            if (fixedParamValue != null) {
                try {
                    cfgMan.setConfigValue(ConfigManager.Configuration.ENC_KEY, fixedParamValue);
                } catch (UseConfigSpecificMethod e) {
                    LogFacade.warn(TAG, "", e);
                }
            }

            fixedParamValue = getParamValue(Keys.ki.toString());
            if (fixedParamValue != null) {
                try {
                    cfgMan.setConfigValue(ConfigManager.Configuration.ENC_KEY_ID, fixedParamValue);
                } catch (UseConfigSpecificMethod e) {
                    LogFacade.warn(TAG, "", e);
                }
            }

			/*
			 * Get the Pin.
			 */
            String newPin = getParamValue(Keys.p.toString());
            // An empty p value keeps the current pin.
            if ((newPin != null) && (newPin.equals("") != true)) {
                sMgr.setUserPinPlain(newPin);
            }

			/* 
			 * Get the IMSI lock status and lock the phone if it is set.
			 */
            boolean imsilocked = false;
            String imsilockParam = getParamValue(Keys.il.toString());
            if (imsilockParam != null) {
                // Only "1" locks; any other value leaves imsilocked false, and that value is what
                // the forced authsim step sends.
                imsilocked = imsilockParam.equals("1");
                if (imsilocked) {
                    CommandWrapper.lockPhone(appContext, false);
                }
            }

            /*
             * Send a forced authsim alert while the stored count is below the limit.
             */
            fixedParamValue = getParamValue(Keys.f.toString());
            if (fixedParamValue != null) {
                // The alert is sent only when f is "1", the command came from the server,
                // ETrack_SIM is enabled and the stored count is below the limit. The count grows
                // by one per alert: with limit 3 and count 2 one alert is sent and the count
                // becomes 3, after which no more are sent.
                if (fixedParamValue.equals("1")) {
                    LogFacade.debug(TAG, "IT IS  A FORCED AUTHSIM");
                    int forcedAuthSIMLimit = cfgMan.getIntConfig(ConfigManager.Configuration.FORCED_AUTHSIM_LIMIT);
                    int forcedAuthSIMCount = cfgMan.getIntConfig(ConfigManager.Configuration.FORCED_AUTHSIM_COUNT);
                    if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                        LogFacade.debug(TAG, " forcedAuthSIMLimit= " + forcedAuthSIMLimit
                                + " forcedAuthSIMCount = " + forcedAuthSIMCount);
                    }
                    if ((direction == Command.Direction.INCOMING_FROM_SERVER) && WSFeatureConfig.ETrack_SIM.isEnabled(appContext)) {
                        if (forcedAuthSIMCount < forcedAuthSIMLimit) {
                            LogFacade.debug(TAG, "SENDING  A FORCED AUTHSIM");
                            CommandWrapper.sendAuthSimChecked(appContext, true, imsilocked, false, null);
                            cfgMan.setConfigValue(ConfigManager.Configuration.FORCED_AUTHSIM_COUNT, (forcedAuthSIMCount + 1));
                        }
                    }

                }
            }


            /*
             * Save the enrollment data and pass it on to the CSP utility.
             */
            fixedParamValue = getParamValue(Keys.epk.toString());
            // The enrollment data is saved before invokeSetEnrollmentData is called, and that call
            // gets only the context.
            if ( fixedParamValue != null ) {
            	
            	// Now we need to save the enrollment data
            	RegistrationStorage.getInstance( appContext ).saveEnrollmentData( fixedParamValue );
            	
                LogFacade.info(TAG, "Calling setEnrollmentData.");
                CSPUtility.invokeSetEnrollmentData( appContext );
            }

            fixedParamValue = getParamValue(Keys.st.toString());
            // Any st value, even "0", marks the phone as stolen.
            if (fixedParamValue != null) {
                sMgr.setStolenPhone(true);
            }

            fixedParamValue = getParamValue(Keys.pn.toString());
            if (fixedParamValue != null) {
                sMgr.setActivationNumber(fixedParamValue);
            }
            if (cfgMan.getBooleanConfig(ConfigManager.Configuration.PAYMENT_ENABLED)) {
                String licenseType = getParamValue(Keys.lt.toString());
                // Both lt and sl must be present, but only lt and se are passed on. se is read as
                // seconds and turned into milliseconds, so se=86400 becomes 86400000;
                // Long.parseLong throws NumberFormatException on a non-numeric se, and this method
                // does not catch it.
                if ((licenseType != null) && (getParamValue(Keys.sl.toString()) != null)) {
                    long networkTime = sMgr.getNetworkTimeMillis();
                    ConfigManager.getInstance(appContext).setLicenseInformation(licenseType, (Long
                            .parseLong(fetchParamValue(Keys.se.toString())) * 1000), networkTime, false);
                }
            }

            String paymentType = getParamValue(Keys.payt.toString());
            if (paymentType != null) {
                try {
                    // Any exception from storing the payment type is logged and the later steps
                    // still run.
                    cfgMan.setConfigValue(ConfigManager.Configuration.LAST_PAYMENT_TYPE, paymentType);
                } catch (Exception e) {
                    LogFacade.warn(TAG, "", e);
                }
            }

            String mssConfigs = getParamValue(Keys.ucs.toString());
            if (mssConfigs != null) {
                int mssFreeEnum = 0;
                int mssTrialEnum = 0;
                int mssPaidEnum = 0;
                int mssDisplayEnum = 0;

                // ucs holds four comma-separated integers: free, trial, paid, display. Each value
                // is stored as soon as it parses, so "1,2,x,4" stores free=1 and trial=2 and then
                // stops with a logged NumberFormatException. A shorter list stops with
                // NoSuchElementException, and tokens after the fourth are ignored.
                final StringTokenizer stringtokenizer = new StringTokenizer(mssConfigs, ",");
                try {
                    mssFreeEnum = Integer.parseInt(stringtokenizer.nextToken());
                    cfgMan.setConfigValue(ConfigManager.Configuration.MSS_FREE_ENUM, mssFreeEnum);
                    mssTrialEnum = Integer.parseInt(stringtokenizer.nextToken());
                    cfgMan.setConfigValue(ConfigManager.Configuration.MSS_TRIAL_ENUM, mssTrialEnum);
                    mssPaidEnum = Integer.parseInt(stringtokenizer.nextToken());
                    cfgMan.setConfigValue(ConfigManager.Configuration.MSS_PAID_ENUM, mssPaidEnum);
                    mssDisplayEnum = Integer.parseInt(stringtokenizer.nextToken());
                    cfgMan.setConfigValue(ConfigManager.Configuration.MSS_DISPLAY_ENUM, mssDisplayEnum);
                } catch (NumberFormatException numberformatexception) {
                    LogFacade.warn(TAG, "Error in parsing mss enums", numberformatexception);
                } catch (NoSuchElementException nosuchelementexception) {
                    LogFacade.warn(TAG, "Error in parsing mss enums", nosuchelementexception);
                }
            }

            JunkFilouDelegate junkFilouDelegate = new JunkFilouDelegate(appContext);
            // Listeners are notified on every accepted reply, whether or not ucs was sent.
            junkFilouDelegate.notifyListenersAsync();

            AppConfigStore base = AppConfigStore.initBuddyUri(appContext);
            // The license type is read again because the payment step above may have just changed
            // it.
            licenseEnum = ConfigManager.getInstance(appContext).getIntConfig(ConfigManager.Configuration.LICENSE_TYPE);
            if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                LogFacade.debug(TAG, "newLicType " + licenseEnum);
            }

            // Only license types 3 and 4 run the unsafe-SIM check; every other value skips it.
            switch (licenseEnum) {
                case 3:
                case 4:
                    // Notify buddies and lock the device if an unsafe SIM is inserted
                    try {
                        CommonPhoneUtils.SimState simState = CommonPhoneUtils.getSimStateOnBoot(appContext, false, true);
                        // Only UNSAFE_DIF counts as an unsafe SIM.
                        boolean isSimUnsafe = simState == CommonPhoneUtils.SimState.UNSAFE_DIF;

                        boolean isUnsafeSimBuddy = base.isUnsafeSimBuddyEnabled();
                        boolean isSimBuddiesActive = base.isSimBuddiesActive();
                        // Each buddy option counts only when its feature is enabled; otherwise it
                        // is forced to false.
                        boolean isMobileDevice = WSFeatureConfig.ELock_Device.isEnabled(appContext)
                                ? isSimBuddiesActive : false;
                        boolean requestLocation = base.isLocationRequested();
                        boolean isLocationBuddiesActive = WSFeatureConfig.ETrack_Location.isEnabled(appContext)
                                ? requestLocation : false;
                        boolean isLockScreenActive = base.isLockScreenActive();
                        boolean isLockAlertActive = WSFeatureConfig.ELock_Device.isEnabled(appContext)
                                ? isLockScreenActive : false;
                        base.getPhoneDetails();
                        WSFeatureConfig.ELock_Device.isEnabled(appContext);
                        boolean requestAuthSim = WSFeatureConfig.ETrack_SIM.isEnabled(appContext);

                        // An unsafe SIM always ends the switch here, whether or not notification
                        // happens, so the simState debug log below runs only for SIM states other
                        // than UNSAFE_DIF.
                        if (isSimUnsafe) {
                            if (base.isLockOnSimChange()) {
                                // notify & lock on sim change flag,
                                long now = System.currentTimeMillis();
                                // A start time of 0 means none is stored yet, so the first
                                // unsafe-SIM reply records the time and later ones keep it.
                                if (base.getSimChangeAlertStartTime() == 0L) {
                                    // activation date did not exist
                                    base.setSimChangeAlertStartTime(now);
                                }
                                if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                                    LogFacade.debug(TAG, "Unsafe sim inserted, now = " + now);
                                    LogFacade.debug(TAG, "Notify SIM state = " + requestAuthSim);
                                }
                                // The arguments map in order onto isLockActivated,
                                // isNotifyLocation, isNotifyMobileDevice, isNotifyBuddyOfSIM,
                                // reason (always 4 here) and isSmsBuddiesOfSIM.
                                notifyBuddies(appContext, isMobileDevice, isLocationBuddiesActive, isLockAlertActive,
                                        isUnsafeSimBuddy, 4, requestAuthSim);
                            }
                            break;
                        }

                        if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                            LogFacade.debug(TAG, "simState " + simState);
                        }
                    } catch (Exception e) {
                        LogFacade.warn(TAG, "getCurrentApplicationEnum :: error in fetching enum", e);
                    }
                    break;

                default:
                    break;
            }
            String branding2 = getParamValue(Keys.bid.toString());
            // A non-empty bid sets the branding id and registers a null observer.
            if (!TextUtils.isEmpty(branding2)) {
                DynamicBrandingService dynamicService = new DynamicBrandingManagerDelegate(
                        appContext);
                dynamicService.setBrandingId(branding2);
                dynamicService.registerObserver(null);
            }


            String licenseInfo = getParamValue(Keys.lic.toString());
            if (!TextUtils.isEmpty(licenseInfo)) {
                // lic must split into exactly two parts: "5,3" stores 5 total and 3 remaining as
                // strings, while "5" or "5,3,1" changes nothing.
                String[] licenseInfoArray = licenseInfo.split(",");
                if (licenseInfoArray.length == 2) {
                    stateManager.setTotalLicenses(licenseInfoArray[0]); //total purchased
                    stateManager.setRemainingLicenses(licenseInfoArray[1]);
                }
            }

            String ap = getParamValue(Keys.as.toString());
            // A non-numeric as value is logged and 0 is stored, so "abc" sets the subscription to
            // 0.
            if (!TextUtils.isEmpty(ap)) {
                times = 0;
                try {
                    times = Integer.parseInt(ap);
                } catch (NumberFormatException nfe) {
                    if (LogFacade.isLoggable(TAG, Log.ERROR)) {
                        LogFacade.error(TAG, "Account Subscription is not integer value strVal = " + ap);
                    }
                }
                stateManager.setAccountSubscription(times);
            }
        }

    }

    /**
     * Returns null, so this command builds no response body of its own.
     */
    @Override
    protected String buildResponse() {
        return null;
    }

}
