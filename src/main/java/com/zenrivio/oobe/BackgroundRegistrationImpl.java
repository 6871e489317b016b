/*
 * Registers in the background from a JSON payload and returns the final ResultCode. register keeps
 * the PIN and optional default email in fields, runs BackgroundRegistration, and on success runs
 * dynamic branding and then the BackgroundPostBrandingState steps when branding also succeeds.
 * After any successful registration it refreshes phone info and may dispatch a "UU" command built
 * in sendCredentialsCommand from those same fields, so register must fill them first on the same
 * instance.
 */
package com.zenrivio.oobe;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.zenrivio.activation.ActivationManager;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandManager;
import com.zenrivio.mss.registration.commands.Commands;
import com.zenrivio.oobe.BackgroundRegistrationError.ResultCode;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.CommonPhoneUtils;

import org.json.JSONException;
import org.json.JSONObject;

final class BackgroundRegistrationImpl implements BackgroundRegistration2 {

    private final Context context;
    private String pin;
    private static String TAG = "BackgroundRegImpl";
    private String defaultEmail;

    public BackgroundRegistrationImpl(Context context) {
        // Only the application context is kept, so the instance never holds on to a shorter-lived
        // Activity context.
        this.context = context.getApplicationContext();
    }
    
    private void runPostRegistration() {
        BackgroundPostBrandingState.startServicesAfterActivation3(context);
        BackgroundPostBrandingState.sendActivationDone(context);
    }
    
    
    @Override
    public ResultCode register(JSONObject regData) {
        if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
            LogFacade.debug(TAG, "startRegistartion");
        }
        // A missing "PIN" key throws, gets logged and leaves pin at its previous value, which is
        // null on a new instance.
        try {
            pin = regData.getString("PIN");
        } catch (JSONException e1) {
            LogFacade.warn(TAG, "", e1);
        }
        
        // A missing email key is skipped, so defaultEmail also keeps its previous value.
        if(regData.has("DEFAULT_EMAIL_ADDRESS")) {
            try {
                defaultEmail = regData.getString("DEFAULT_EMAIL_ADDRESS");
            } catch (JSONException e) {
                LogFacade.warn(TAG, "", e);
            }
        }
        
        final BackgroundRegistration reg = new BackgroundRegistration(context);
        ResultCode lResultCode = reg.startRegistration(regData);
        if (ResultCode.SUCCESS == lResultCode) {
            LogFacade.debug(TAG, "startRegistartion - Downloading branding");
            final BackgroundDynamicBranding branding = BackgroundDynamicBranding.getInstance(context);
            // The registration code is replaced by the branding code, so a branding failure is
            // what the caller gets back even though registration itself succeeded.
            lResultCode = branding.startDynamicBranding();
            if (lResultCode == ResultCode.SUCCESS) {
                runPostRegistration();
            }
            // Phone info and the credentials command depend only on registration success, not on
            // branding success.
            CommonPhoneUtils.updatePhoneInfo(context);
            final RegistrationStorage storage = RegistrationStorage.getInstance(context);
            // The command is sent when a PIN was supplied, or when the account is a dummy one and
            // a default email was supplied.
            if (!TextUtils.isEmpty(pin) || (storage.isDummyMcAfeeAccount() && !TextUtils.isEmpty(defaultEmail))) {
                sendCredentialsCommand(regData);
            }
        }

        if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
            LogFacade.debug(TAG, "startRegistartion lResultCode:" + lResultCode);
        }
        return lResultCode;
    }
    
    /**
     * Always saves the PIN, even when it is empty or null. It sends the command only when
     * CommandManager returns one, with "p" for the PIN and "e" plus "fa"="1" for the dummy-account
     * email case. CSP enrollment starts first if the push token was not yet sent in a UU command.
     */
    public void sendCredentialsCommand(JSONObject regData) {
        RegistrationStorage.getInstance(context).savePin(pin);
        final Command command = CommandManager.getInstance(context).createCommand(Commands.UU.toString());
        if (command != null) {
            if(!TextUtils.isEmpty(pin)) {
                command.putField("p", pin);
            }
            
            if(RegistrationStorage.getInstance(context).isDummyMcAfeeAccount() && !TextUtils.isEmpty(defaultEmail)) {
                command.putField("e", defaultEmail);
                command.putField("fa", "1");
            }
            if (!StateManager.getInstance(context).isC2dmTokenSentInUu()) {
                ActivationManager.initCspEnrollment(context);
            }
            CommandManager.getInstance(context).dispatchCommand(command, null);
        }
    }
}
