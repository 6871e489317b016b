/*
 * Runs a background registration from a Credential. Under a class-wide lock it checks device and
 * account eligibility, validates PIN, email and phone number, and records EULA acceptance. It then
 * passes the credential's JSON to BackgroundRegistrationImpl while holding a partial wake lock.
 * Each stage yields a ResultCode, and the first code other than SUCCESS is returned unchanged; any
 * exception is reported as UNKNOWN. Both checking methods test their conditions in a fixed order,
 * so the earliest failing condition decides the code.
 */
package com.zenrivio.oobe;

import android.content.Context;
import android.os.PowerManager;

import com.intel.android.logging.LogFacade;
import com.zenrivio.oobe.storage.OobeStorage;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.StringUtils;

import org.json.JSONObject;

class BackgroundRegistration3 {
    private final Context appContext;
	/**
	 * Static, so calls from every instance of this class share one lock and cannot check and
	 * register at the same time.
	 */
	private static final Object SYNC_LOCK = new Object();

    /**
     * Initializes internal states.
     */
    public BackgroundRegistration3(final Context context) {
        // Only the application context is kept, and every storage and utility call below uses it.
        appContext = context.getApplicationContext();
    }

	/**
	 * Returns SUCCESS unless a check fails. The checks run in this order: tablet without tablet
	 * support, export compliance, region (mcc/mnc), registration already in progress, user already
	 * registered. For example, an unsupported tablet whose user is already registered gets
	 * TABLET_NOT_SUPPORTED, because the later checks are skipped.
	 */
	private BackgroundRegistrationError.ResultCode checkRegistrationAllowed()
	{
		BackgroundRegistrationError.ResultCode lResultCode = BackgroundRegistrationError.ResultCode.SUCCESS;

        // Check for Tablet.
        if (true == CommonPhoneUtils.isTablet(appContext) &&
	            !OobeStorage.getInstance(appContext).isTabletSupported())
	    {
            LogFacade.debug("IntentAdapter", "startBGRegistartion blocked for tablet");
            lResultCode = BackgroundRegistrationError.ResultCode.TABLET_NOT_SUPPORTED;
        }

        // Check for export complaince.
        else if(!CommonPhoneUtils.isExportComplianceAllowed(appContext))
        {
            LogFacade.debug("IntentAdapter", "startBGRegistartion blocked for export compliant country");
            lResultCode = BackgroundRegistrationError.ResultCode.ERROR_EXPORT_COMPLIANT;
        }

        // Check for mcc/mnc.
        else if(!CommonPhoneUtils.isValidRegion(appContext))
        {
            LogFacade.debug("IntentAdapter", "startBGRegistartion not a valid mcc/mnc");
            lResultCode = BackgroundRegistrationError.ResultCode.ERROR_MCC_MNC_BLOCK;
        }

        //check if another registration in progress
        else if(true == RegistrationStorage.getInstance(appContext).isRegistrationInProgress())
        {
                LogFacade.debug("IntentAdapter", "startBGRegistartion registration already in progress");
            lResultCode = BackgroundRegistrationError.ResultCode.REG_IN_PROGRESS;
        }

        //Check if user already registered
        else if(true == RegistrationStorage.getInstance(appContext).hasUserRegistered())
        {
            LogFacade.debug("IntentAdapter", "startBGRegistartion user already registered");
            lResultCode = BackgroundRegistrationError.ResultCode.ALREADY_REGISTERED;

        }
        else {
            if (LogFacade.isLoggable("IntentAdapter", 3)) {
	            LogFacade.debug("IntentAdapter",
			            "isRegAllowed lResultCode:" + lResultCode);
            }
        }

	    return lResultCode;
	}

    /**
     * Returns SUCCESS only when every check passes and register reports SUCCESS. Otherwise it
     * returns the first failing code, or UNKNOWN on any exception.
     */
    public BackgroundRegistrationError.ResultCode startRegistration(Credential credential) {
        LogFacade.debug("IntentAdapter", "startBGRegistartion called");
        BackgroundRegistrationError.ResultCode lResultCode = BackgroundRegistrationError.ResultCode.UNKNOWN;
        PowerManager.WakeLock lWakeLock = null;
        try {
            // The whole check-then-register sequence runs under SYNC_LOCK, so the in-progress and
            // already-registered checks see the outcome of any earlier call that has finished.
            synchronized(SYNC_LOCK) {
                lResultCode = checkRegistrationAllowed();
	            if (BackgroundRegistrationError.ResultCode.SUCCESS == lResultCode) {
                    // The JSON is built before validation, so an exception from toJsonObject
                    // becomes UNKNOWN even when the fields would also fail validation.
                    final JSONObject data = credential.toJsonObject(appContext);
                    lResultCode = validateData(credential.getPhoneNumber(), credential.getPin(), credential.getEmail());
                    if(lResultCode == BackgroundRegistrationError.ResultCode.SUCCESS) {
                        // Acceptance is recorded only after validation passes and before
                        // registration runs, and it stays recorded even if register then fails.
                        OobeUtils.acceptEula(appContext);
                        PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
                        // The wake lock keeps the CPU running during register; it is created only
                        // on this path, so earlier failures never acquire one.
                        lWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                                "AutoLogin");
                        lWakeLock.acquire();
	                    if (LogFacade.isLoggable("IntentAdapter", 3)) {
                            LogFacade.debug("IntentAdapter", "startRegistartion lRegData" + data.toString());
	                    }
                        BackgroundRegistrationImpl lImpl = new BackgroundRegistrationImpl(appContext);
                        lResultCode = lImpl.register(data);
                    }
                }
            }
        } catch (Exception ex) {
            LogFacade.info("IntentAdapter", "startOOBERegistartion: ", ex);
            lResultCode = BackgroundRegistrationError.ResultCode.UNKNOWN;
        } finally {
            // Runs after success and after an exception alike, and releases the lock whenever it
            // was created and is still held.
            if(lWakeLock != null) {
                if(lWakeLock.isHeld()) {
                    lWakeLock.release();
                }
            }
        }
        if (LogFacade.isLoggable("IntentAdapter", 3)) {
            LogFacade.debug("IntentAdapter", "startBGRegistartion lResultCode:" + lResultCode);
        }

        return lResultCode;
    }

    /**
     * Checks PIN, then email, then phone number, returning the first failure. A bad PIN yields
     * ERROR_PIN even if the email is also invalid, and a blank or whitespace-only number yields
     * ERROR_MSISDN.
     */
    private BackgroundRegistrationError.ResultCode validateData(String phoneNumber, String pin, String email) {
        BackgroundRegistrationError.ResultCode lResultCode = BackgroundRegistrationError.ResultCode.SUCCESS;
        LogFacade.debug("IntentAdapter", "validateData called");
        if(!isValidPin(pin)) {
            lResultCode = BackgroundRegistrationError.ResultCode.ERROR_PIN;
        } else if(!StringUtils.isValidEmail(email)) {
            lResultCode = BackgroundRegistrationError.ResultCode.ERROR_EMAIL;
        } else if(OobeUtils.isBlank(phoneNumber)) {
            lResultCode = BackgroundRegistrationError.ResultCode.ERROR_MSISDN;
        } else {
            CommonPhoneUtils.normalizeMsisdn(appContext, phoneNumber);
        }
        LogFacade.debug("IntentAdapter", "validateData end :" + lResultCode);
        return lResultCode;
    }

    /**
     * True only for a non-blank string that Integer.parseInt accepts and whose length is exactly
     * 6. "123456" passes and "12345" fails on length. "12a456" throws NumberFormatException, which
     * is caught and leaves the result false.
     */
    private boolean isValidPin(String str) {
        boolean status = false;

        if(!OobeUtils.isBlank(str)) {
            try {
                /* check for number */
                Integer.parseInt(str);

                // check whether pin is 6 char
                if(str.length() == 6) {
                    status = true;
                }
            } catch(NumberFormatException e) {
                 e.printStackTrace();
            }
        }
        LogFacade.debug("IntentAdapter", "validatePIN end :" + status);
        return status;
    }
}
