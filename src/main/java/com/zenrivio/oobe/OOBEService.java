/*
 * Bound service that runs registration for a caller through the IOobeService binder.
 * initiateRegistration authorizes the caller, claims the static callRunning and regInProgress
 * flags, stores scan flags, then either launches the welcome or activation screens or submits
 * credentials in the background. Screen steps block the binder thread in waitForUi until an
 * activity reports back through setResult or setResultAndNotify. Static state is shared between
 * the binder thread and those callers and is guarded by stateLock; onUnbind clears callRunning and
 * releases the short wait in setResult.
 */
package com.zenrivio.oobe;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.intel.android.logging.LogFacade;
import com.intel.android.service.ServiceManager;
import com.zenrivio.activation.DeferredRegistrationCheckReminder;
import com.zenrivio.activation.WelcomeActivity;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.junkfilou.JunkFilouDelegate;
import com.zenrivio.oobe.aidl.IOobeService;
import com.zenrivio.oobe.aidl.RegResult;
import com.zenrivio.oobe.storage.OobeStorage;
import com.zenrivio.schedule.DailyTrigger;
import com.zenrivio.schedule.ScheduleManagerDelegate;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.QuaveVexIntents;

public final class OOBEService extends Service {
    public IOobeService.Stub binder = new IOobeService.Stub() {
        @Override
        public RegResult initiateRegistration(final Bundle request) {
            final RegResult result = new RegResult();
            // UNKNOWN is what gets returned when the request is null or the caller fails
            // authorization.
            BackgroundRegistrationError.ResultCode resultCode = BackgroundRegistrationError.ResultCode.UNKNOWN;
            if (LogFacade.isLoggable(LOG_TAG, 3))
                LogFacade.debug(LOG_TAG, "initiateRegistration called");
            // The do-while(false) lets each failed check break straight to the shared
            // result-building code after the loop.
            do {
                if (request == null) {
                    break;
                }
                String key = request.getString("KEY");
                final Context mContext = OOBEService.this;
                // The calling uid from the binder and the KEY string are checked together by
                // OobeAuthenticator.
                final boolean eulaAccepted = OobeAuthenticator.isUidAuthorized(mContext, getCallingUid(), key);
                if (!eulaAccepted) {
                    LogFacade.debug(LOG_TAG, "Verification failed.");
                    break;
                }
                // Both flags are tested and set in one locked step, so of two concurrent calls
                // only one passes; regInProgress can also be set from outside through
                // setRegInProgress, which makes a call return REG_IN_PROGRESS.
                synchronized (stateLock) {
                    if (callRunning) {
                        resultCode = BackgroundRegistrationError.ResultCode.ERROR_PREVIOUS_CALL_RUNNING;
                        break;
                    }
                    
                    if (regInProgress) {
                        resultCode = BackgroundRegistrationError.ResultCode.REG_IN_PROGRESS;
                        break;
                    }
                    callRunning = true;
                    regInProgress = true;
                }
                ServiceManager sm = ServiceManager.getInstance(getApplicationContext());
                // Blocks until ServiceManager has finished initializing, before any configuration
                // is read.
                sm.waitInitialization();
                final ConfigManager configManager = ConfigManager.getInstance(mContext);
                if (null != configManager) {
                    final boolean isForceRegistration = configManager.getBooleanConfig(ConfigManager.Configuration.FORCE_REGISTRATION);
                    // Scan flags are stored before any branch runs, so showActivation can read
                    // them after a successful activation.
                    applyScanSettings(request);
                    final boolean isEulaAccepted = request.getBoolean("EULA_ACCEPTED");
                    boolean isSilent;
                    // An explicit IS_SILENT in the request overrides the silent setting stored in
                    // OobeStorage.
                    if (request.containsKey("IS_SILENT")) {
                        isSilent = request.getBoolean("IS_SILENT");
                    }
                    else {
                        isSilent = OobeStorage.getInstance(getApplicationContext()).isSilent();
                    }
                    if (isEulaAccepted || OobeUtils.isRegistered(mContext)) {
                        OobeUtils.acceptEula(mContext);
                        pendingRequest = buildRequest(request);
                        resultCode = runRegistration(isForceRegistration, isSilent);
                    } else {
                        if (isSilent) {
                            if (LogFacade.isLoggable(LOG_TAG, 3))
                                LogFacade.debug(LOG_TAG, "Eula is not accepted, return error");
                            resultCode = BackgroundRegistrationError.ResultCode.ERROR_MMS_EULA_NOT_ACCEPTED;
                        } else {
                            //Show welcome user eula agreement
                            resultCode = showWelcome(mContext);
                            // After the welcome screen returns, registration continues only if the
                            // device is now registered; otherwise the welcome screen's result is
                            // returned.
                            if (OobeUtils.isRegistered(mContext)) {
                                resultCode = BackgroundRegistrationError.ResultCode.UNKNOWN;
                                OobeUtils.acceptEula(mContext);
                                pendingRequest = buildRequest(request);
                                resultCode = runRegistration(isForceRegistration, isSilent);
                            }
                        }
                    }
                }
                // Both flags are released on every path that claimed them, including when
                // ConfigManager is null.
                synchronized (stateLock) {
                    callRunning = false;
                    regInProgress = false;
                }
            } while (false);
            
            result.setCode(resultCode.getCode());
            result.setMessage(resultCode.getMessage());
            if (LogFacade.isLoggable(LOG_TAG, 3))
                LogFacade.debug(LOG_TAG, "OOBE returns " + result.getCode());
            return result;
        }
    };

    /**
     * With forced registration off, activateIfNeeded decides. With it on, a null pendingRequest
     * gives ERROR_INVALID_DATA when silent or shows the activation screen when not; a non-silent
     * request with neither activation code nor serial key also shows the screen, and everything
     * else is submitted in the background.
     */
    private BackgroundRegistrationError.ResultCode runRegistration(boolean isForceRegistration, boolean isSilent) {
        BackgroundRegistrationError.ResultCode resultCode = BackgroundRegistrationError.ResultCode.UNKNOWN;
        if (isForceRegistration) {
            if (pendingRequest == null) {
                if (isSilent) {
                    resultCode = BackgroundRegistrationError.ResultCode.ERROR_INVALID_DATA;
                } else {
                    resultCode = showActivation(this);
                }
            } else {
                if (!isSilent && TextUtils.isEmpty(pendingRequest.getActivationCode()) && TextUtils.isEmpty(pendingRequest.getSerialKey())) {
                    resultCode = showActivation(this);
                } else {
                    if (LogFacade.isLoggable(LOG_TAG, 3))
                        LogFacade.debug(LOG_TAG, "is silent registration, do background registration now");
                    resultCode = submitRegistration(pendingRequest);
                }
            }
        } else {
            resultCode = activateIfNeeded();
        }
        return resultCode;
    }

    /**
     * Returns null unless email and PIN are both present and at least one of password, activation
     * code or serial key is given; for example email, PIN and only an activation code yield a
     * credential, while a missing PIN yields null.
     */
    private Credential buildRequest(Bundle request) {
        final Credential credential;
        final String activationCode = request.getString("ACTIVATION_CODE");
        final String serialKey = request.getString("SERIAL_KEY");
        final String email = request.getString("EMAIL");
        final String msisdn = request.getString("MSISDN");
        final String pin = request.getString("PIN");
        final String password = request.getString("PASSWORD");
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(pin) || (
                TextUtils.isEmpty(password) &&
                        TextUtils.isEmpty(activationCode) && TextUtils.isEmpty(serialKey))) {
            credential = null;
        } else {
            credential = new Credential(email, password, msisdn, pin, activationCode, serialKey);
        }
        return credential;
    }

    /**
     * Records subscription information through ConfigManager, then schedules a daily reminder for
     * the deferred registration check if the configured expiry day count is positive.
     */
    private void scheduleDeferredCheck(Context context) {
        int days = 0;
        final ConfigManager configManager = ConfigManager.getInstance(context);
        if (LogFacade.isLoggable(LOG_TAG, 3))
            LogFacade.debug(LOG_TAG, "new LicenseManagerDelegate(activity).getSubscriptionType(): " + new JunkFilouDelegate(context).getSubscriptionType2());
        final long currentTime = System.currentTimeMillis();
        long expireTime = Long.MAX_VALUE;
        if (expireTime > 0) {
            final long deltaInMs = expireTime - currentTime;
            // The divisor is 24*60*60*1000 = 86,400,000 milliseconds per day; this day count is
            // used only for setSubscriptionInformation.
            days = (int) (deltaInMs / (long) (24 * 60 * 60 * 1000));
        }
        configManager.setSubscriptionInformation(5, days, Long.MAX_VALUE, currentTime, true);
        //set the reminder if the days left
        days = configManager.getIntConfig(ConfigManager.Configuration.DEFERRED_REGISTRATION_EXPIRE_DAY);
        if (days > 0) {
            //schedule new
            DailyTrigger trigger = new DailyTrigger(days, 0L);
            (new ScheduleManagerDelegate(context)).set2("mfe.schedule.deferred.registration.check", trigger, new DeferredRegistrationCheckReminder());
            if (LogFacade.isLoggable(LOG_TAG, 3))
                LogFacade.debug(LOG_TAG, "schedule: " + trigger);
        }
        if (LogFacade.isLoggable(LOG_TAG, 3))
            LogFacade.debug(LOG_TAG, "days: " + days);
    }

    private static final String LOG_TAG = "OOBEService";

    /**
     * Guards callRunning, regInProgress, waitingForUi and pendingRequest, and is the monitor that
     * waitForUi sleeps on.
     */
    private static Object stateLock = new Object();

    /**
     * Used only so setResult can wait briefly for onUnbind to signal.
     */
    private static Object waitLock = new Object();

    private static boolean callRunning = false;

    private static boolean waitingForUi = false;

    /**
     * Written by the UI through setResult or setResultAndNotify and read by showWelcome and
     * showActivation once waitForUi returns.
     */
    private static BackgroundRegistrationError.ResultCode lastResult = BackgroundRegistrationError.ResultCode.UNKNOWN;

    /**
     * Credential built from the current request; other code can read it through getPendingRequest
     * only while a call is running.
     */
    private static Credential pendingRequest = null;

    private static boolean regInProgress = false;

    /**
     * Publishes the result and wakes the blocked binder thread, then waits up to 1000 ms on
     * waitLock for onUnbind, returning early if it signals.
     */
    public static void setResult(BackgroundRegistrationError.ResultCode result) {
        synchronized (stateLock) {
            lastResult = result;
            waitingForUi = false;
            stateLock.notifyAll();
        }
        synchronized (waitLock) {
            try {
                waitLock.wait(1000); //Wait for connection unbind
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Same as setResult but returns immediately without waiting for the unbind.
     */
    public static void setResultAndNotify(BackgroundRegistrationError.ResultCode result) {
        synchronized (stateLock) {
            lastResult = result;
            waitingForUi = false;
            stateLock.notifyAll();
        }
    }

    public static void setRegInProgress(final boolean regInProgress) {
        synchronized (stateLock) {
            OOBEService.regInProgress = regInProgress;
        }
    }

    public static boolean isCallRunning() {
        boolean running;
        synchronized (stateLock) {
            running = callRunning;
        }
        return running;
    }

    /**
     * waitingForUi is set before the activity starts so a result reported quickly is not missed;
     * the call blocks until the activity reports.
     */
    private BackgroundRegistrationError.ResultCode showWelcome(Context context) {
        lastResult = BackgroundRegistrationError.ResultCode.UNKNOWN;
        synchronized (stateLock) {
            waitingForUi = true;
        }
        final Intent intent = new Intent(context, WelcomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        waitForUi();
        return lastResult;
    }

    /**
     * Starts the activation screen as a new single-top task and blocks until it reports a result.
     */
    private BackgroundRegistrationError.ResultCode showActivation(final Context context) {

        BackgroundRegistrationError.ResultCode result = BackgroundRegistrationError.ResultCode.UNKNOWN;
        OOBEService.lastResult = BackgroundRegistrationError.ResultCode.UNKNOWN;
        LogFacade.debug(LOG_TAG, "show registration");
        final Intent intent = IntentFactory.createIntent(context, QuaveVexIntents.ACTIVATE_PHONE.toString());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        synchronized (stateLock) {
            waitingForUi = true;
        }
        context.startActivity(intent);
        waitForUi();
        result = OOBEService.lastResult;

        if (result == BackgroundRegistrationError.ResultCode.SUCCESS) {
            // Bit 1 of the stored flags enables the VSM initial scan and bit 2 the AP initial
            // scan, matching how applyScanSettings packed them.
            final int oobeFlags = StateManager.getInstance(context).getOobeFlags(3);
            StateManager.getInstance(context).setVsmInitialScanEnable((oobeFlags & 1) != 0);
            StateManager.getInstance(context).setApInitialScanEnable((oobeFlags & 2) != 0);
        }

        return result;
    }

    /**
     * Dynamic branding runs only when getSubscriptionType2 returns 0; any other value gives
     * ERROR_ALREADY_ACTIVATED, and the deferred check is scheduled only after branding succeeds.
     */
    private BackgroundRegistrationError.ResultCode activateIfNeeded() {
        BackgroundRegistrationError.ResultCode result = BackgroundRegistrationError.ResultCode.SUCCESS;
        if (new JunkFilouDelegate(this).getSubscriptionType2() == 0) {
            BackgroundDynamicBranding branding = BackgroundDynamicBranding.getInstance(OOBEService.this);
            result = branding.startDynamicBranding();
            if (result == BackgroundRegistrationError.ResultCode.SUCCESS) {
                scheduleDeferredCheck(this);
            }
        } else {
            result = BackgroundRegistrationError.ResultCode.ERROR_ALREADY_ACTIVATED;
        }
        return result;
    }

    /**
     * Valid credentials reset the retry count, are stored and then processed, and the processing
     * result is returned; invalid ones return the validation error.
     */
    private BackgroundRegistrationError.ResultCode submitRegistration(Credential parameters) {
        BackgroundRegistrationError.ResultCode retCode = BackgroundRegistrationError.ResultCode.UNKNOWN;
        RetryOobeRegistration recovery = RetryOobeRegistration.getInstance(OOBEService.this);
        retCode = recovery.validateCredentials(parameters);
        if (retCode == BackgroundRegistrationError.ResultCode.SUCCESS) {
            recovery.initRetryCount();
            recovery.storeCredentials(parameters);
            retCode = recovery.processCredentials(parameters);
        } else {
            // After a failed validation only the email and phone number are kept; password, PIN,
            // activation code and serial key are stored as null.
            recovery.storeCredentials(new Credential(parameters.getEmail(), null, parameters.getPhoneNumber(), null, null, null));
        }
        return retCode;
    }

    private void waitForUi() {
        synchronized (stateLock) {
            // The loop re-checks the flag after each wakeup, and an interrupt is only logged, so
            // the thread keeps waiting until a result is reported.
            while (waitingForUi) {
                try {
                    stateLock.wait();
                } catch (InterruptedException e) {
                    LogFacade.verbose(LOG_TAG, "", e);
                }
            }
        }
    }

    public static Credential getPendingRequest() {
        synchronized (stateLock) {
            if (callRunning) {
                return pendingRequest;
            } else {
                return null;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (LogFacade.isLoggable(LOG_TAG, 3))
            LogFacade.debug(LOG_TAG, "onBind");
        return binder;
    }

    /**
     * Clearing callRunning here also makes getPendingRequest return null, and the notify releases
     * a thread waiting in setResult.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        synchronized (stateLock) {
            callRunning = false;
        }
        synchronized (waitLock) {
            waitLock.notifyAll();
        }
        return super.onUnbind(intent);
    }

    /**
     * Both scan options default to true when absent; for example VSM enabled with AP disabled
     * stores flags 1, and both enabled store 3.
     */
    private void applyScanSettings(final Bundle request) {
        final boolean enableApScan = request.getBoolean("ENABLE_AP_INITIAL_SCAN", true);
        final boolean enableVsmScan = request.getBoolean("ENABLE_VSM_INITIAL_SCAN", true);
        int oobeFlags = 0;
        if (enableVsmScan) {
            oobeFlags |= 1;
        }
        if (enableApScan) {
            oobeFlags |= 2;
        }
        StateManager.getInstance(this).setOobeFlags(oobeFlags);
    }
}
