/*
 * Immutable holder for registration inputs: email, password, phone number, PIN, activation code
 * and serial key. Its static checks validate PIN, email and password formats for
 * RetryOobeRegistration.validateCredentials. toJsonObject builds the JSON payload, using the "PIN"
 * and "DEFAULT_EMAIL_ADDRESS" keys that BackgroundRegistrationImpl.register reads. toString leaves
 * out the password and PIN so the object can be logged.
 */
package com.zenrivio.oobe;

import android.content.Context;
import android.text.TextUtils;

import com.intel.android.logging.LogFacade;
import com.zenrivio.wsstorage.ConfigManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Credential {

    private final String TAG = "Credential"; //$NON-NLS-1$
    private final String email;
    private final String password;
    private final String phoneNumber;
    private final String pin;
    private final String activationCode;
    private final String serialKey;
    
    public Credential(String email, String password, String phoneNumber, String pin,
            String activationCode, String serialKey) {

        this.email = email;
        this.password = password;
        this.phoneNumber = phoneNumber;
        this.pin = pin;
        this.activationCode = activationCode;
        this.serialKey = serialKey;
    }
    
    /**
     * Needs exactly six ASCII digits: "123456" passes, while "12345", "1234567" and null fail.
     */
    public static boolean isValidPin(String pin) {
        return pin != null && pin.matches("^\\d{6}$"); //$NON-NLS-1$
    }

    public static boolean isValidEmail(String email) {
        // Emails longer than 49 characters are rejected before the regex runs, and the pattern is
        // compiled again on every call.
        if (email != null && email.length() <= 49) {
            String emailPattern = "^[a-zA-Z0-9_/']+([\\.\\'-][\\..\\'-]?\\w+)*(\\-)?@\\w+([\\.\\'-]?\\w+)*\\.(\\w{2}|(com|net|org|edu|int|mil|gov|arpa|biz|aero|name|coop|info|pro|museum|mobi|asia|jobs|cat))$"; //$NON-NLS-1$
            Pattern p = Pattern.compile(emailPattern, Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(email);
            return m.matches();
        } else {
            return false;
        }
    }

    public static boolean isValidPassword(String password) {
        // Needs 8 to 32 ASCII letters and digits, with at least one of each: "abc12345" passes,
        // "abcdefgh" fails for lack of a digit and "abc1234!" fails on the symbol.
        return password != null && password.matches("^(?=.*[a-zA-Z])(?=.*[0-9])(?!.*[^0-9a-zA-Z]).{8,32}$"); //$NON-NLS-1$
    }
    
    public String getEmail() {
        return email;
    }

    /**
     * Builds the registration payload. A JSONException stops filling and returns the object as
     * built so far, and a failure reading the config is caught on its own so it only affects
     * PACKAGE_ID.
     */
    public JSONObject toJsonObject(Context context) {
        JSONObject object = new JSONObject();
        try {
            // A leading "+" is dropped, so "+441234" is sent as "441234".
            if(phoneNumber != null && phoneNumber.startsWith("+")) {
                object.put("PHONE_NUMBER", phoneNumber.substring(1));
            } else {
                object.put("PHONE_NUMBER", phoneNumber);
            }
            object.put("PIN", getPin());
            object.put("DEFAULT_EMAIL_ADDRESS", getEmail());
            
            ConfigManager configer = ConfigManager.getInstance(context);
            String affIdSkuPair = null;
            try {
                affIdSkuPair = configer.getSpecificConfigValue(ConfigManager.Configuration.AFFID_SKU_PAIR).getValue();
            } catch (Exception e) {
                LogFacade.warn(TAG, "Failed to get AFFID_SKU_PAIR", e);
            }
            
            object.put("MCAFEE_ACCOUNT_PASSWORD", getPassword());
            // When an activation code is present it is sent and the serial key is left out; the
            // serial key goes only when the code is empty.
            if(!TextUtils.isEmpty(activationCode)) {
                object.put("ACTIVATION_CODE", activationCode);
            } else if(!TextUtils.isEmpty(serialKey)) {
                object.put("SERIAL_KEY", serialKey);
            }
            
            if(!TextUtils.isEmpty(affIdSkuPair)) {
                // PACKAGE_ID is the second comma-separated field of the AFFID_SKU_PAIR config:
                // "12,abc" gives "abc", while a value with no comma or a missing value gives "".
                String values[] = affIdSkuPair.split(",");
                if(values != null && values.length >= 2) {
                    object.put("PACKAGE_ID", values[1]);
                } else {
                    object.put("PACKAGE_ID", "");
                }
            } else {
                object.put("PACKAGE_ID","");
            }
        } catch (JSONException e) {
            LogFacade.warn(TAG, "Failed to convert Credential object to JSON representation", e); //$NON-NLS-1$
        }
        return object;
    }
    
    public String getPassword() {
        return password;
    }
    public String getPhoneNumber() {
        return phoneNumber;
    }
    public String getPin() {
        return pin;
    }

    public String getActivationCode() {
        return activationCode;
    }

    public String getSerialKey() {
        return serialKey;
    }

    @Override
    public String toString() {
        return "email: "
                + email
                + " password: ***"
                + " phone number: "
                + phoneNumber
                +" pin: ***";
    }
}
