/*
 * Builds a device identifier by trying several sources in turn, falling back whenever one is
 * missing or unusable. getDeviceId uses the Android ID when shouldUseAndroidId is false, otherwise
 * polls the telephony device id on non-emulator models. If neither gives a value, getFallbackId
 * tries the serial number, then the Wi-Fi MAC address reduced to hex characters, then a "DMY" id
 * built from the build id and the current time. hexEncodeWithKey separately maps a string to hex
 * digits by mixing it with a key. The class keeps no state.
 */
package com.ixsarix.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.logging.LogFacade;

public class DeviceIdUtils {

    private static final String LOG_TAG = "DeviceIdUtils";

    /**
     * Convert a value in the range 0-15 to a hex digit in the
     * range 0-F.
     */
    public static char hexDigit(int x) {
        char c;
        switch (x) {
            case 0: c = '0'; break;
            case 1: c = '1'; break;
            case 2: c = '2'; break;
            case 3: c = '3'; break;
            case 4: c = '4'; break;
            case 5: c = '5'; break;
            case 6: c = '6'; break;
            case 7: c = '7'; break;
            case 8: c = '8'; break;
            case 9: c = '9'; break;
            case 10: c = 'A'; break;
            case 11: c = 'B'; break;
            case 12: c = 'C'; break;
            case 13: c = 'D'; break;
            case 14: c = 'E'; break;
            case 15: c = 'F'; break;
            // Any value outside 0-15, negatives included, maps to '0'.
            default:
                c = '0';
        }
        return c;
    }

    public static  String getDeviceModel() {
        return Build.MODEL;
    }

    static String getDeviceId(Context context) {
        String deviceIdInString = null;
        // The local holds shouldUseAndroidId's result, which is true below SDK 7 or when
        // FeatureUtils reports telephony; only a false result takes the Android ID path.
        boolean isTelephonyHardwarePresent = shouldUseAndroidId(context);
        if (!isTelephonyHardwarePresent) {
            String androidID = getAndroidId(context);
            if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
                LogFacade.debug(LOG_TAG, "USE_ANDROID_ID_AS_DEVICE_ID is false . Android ID found is " + androidID);
            }
            // A null Android ID, including the value getAndroidId filters out, drops through to
            // the fallback path, since the telephony branch below needs a true result.
            if (androidID != null) {
                return androidID;
            }
        }
        if (isTelephonyHardwarePresent && !isEmulator()) {
            try {
                TelephonyManager mgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (!isEmulator()) {
                    // Polls up to 10 times with a 500 ms sleep between tries, so an id that stays
                    // null costs nine sleeps, about 4.5 seconds, before falling back.
                    int count = 1;
                    do {
                        deviceIdInString = mgr.getDeviceId();
                        if (deviceIdInString != null) {
                            if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
                                LogFacade.debug(LOG_TAG, "Got device ID: " + deviceIdInString + " on retry count =" + count);
                            }
                            break;
                        }
                        if (count == 10){
                            if(LogFacade.isLoggable(LOG_TAG, Log.DEBUG)){
                                LogFacade.debug(LOG_TAG, "Could not find DeviceID with retry count MAX_DEVICE_ID_RETRY_COUNT = 10");
                            }
                            break;
                        }
                        if(LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
                            LogFacade.debug(LOG_TAG, "Sleep for a while before we read deviceId, retry count =" + count);
                        }
                        Thread.sleep(500);
                        count++;
                    } while (true);
                }
                else {
                    LogFacade.debug(LOG_TAG, "Emulator detected. Setting device Id to null so that a dummy device id will get created.");
                    deviceIdInString = null;
                }
            }
            catch (Exception e) {
                // Fall through and get non telephony device id.
            }
        }

        // Reached with null when the Android ID was null, the device is an emulator, the telephony
        // id stayed null, or the telephony read threw.
        if (deviceIdInString == null) {
            // fall back to the serial number, the MAC address or a dummy id
            deviceIdInString = getFallbackId(context);
            if (!TextUtils.isEmpty(deviceIdInString)) {
                if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
                    LogFacade.debug(LOG_TAG, "No telephony hardware. Using device Id - "
                            + deviceIdInString);
                }
            }
            if (isTelephonyHardwarePresent) {
                LogFacade.debug(LOG_TAG, "Telephony hardware present but NULL imei "
                        + "returned. Try to get the non telephony device id");
            }

        }

        return deviceIdInString;

    }

    public static String hexEncodeWithKey(String inputKey, String dataKey,
            Context context) {
        // Produces one hex digit per input char, so the output length equals inputKey's length;
        // the context argument plays no part.
        StringBuffer buffer = new StringBuffer(inputKey.length());
        char[] inputKeyChars = inputKey.toCharArray();
        int dataKeyLength = dataKey.length();

        int i = 0;
        for (char input : inputKeyChars) {
            // The char code plus the key char at the same position, cycling through the key: input
            // 'A' (65) with key char 'B' (66) gives 131, 131 % 16 = 3, so '3'. An empty dataKey
            // makes the modulo throw ArithmeticException unless inputKey is also empty.
            int j = input + dataKey.charAt((i) % dataKeyLength);

            j = j % 16;
            char hexChar = hexDigit(j);
            buffer.append(hexChar);
            i++;
        }
        return buffer.toString();

    }

    private static boolean isBlankId(String s) {
        boolean result = true;
        // Treats null, "unknown" in any case, an empty string and any run of only zeros as blank:
        // "000" strips to "" and is blank, while "0012" leaves "12" and is not.
        if (s != null && !s.equalsIgnoreCase("unknown")) {
            while (s.length() > 0 && s.charAt(0) == '0') {
                s = s.substring(1);
            }
            result = (s.length() == 0);
        }
        return result;
    }

    static String getFallbackId(Context context) {
        String deviceId = null;

        // The serial is read only on SDK 9 and later; earlier versions go straight to the MAC
        // address.
        if (getSdkVersion(context) >= 9) {
            deviceId = SerialUtils.getSerialNumber();
        }

        if (isBlankId(deviceId)) {
            // missing or all-zero serial number, let the MAC address below be used
            deviceId = null;
            LogFacade.debug(LOG_TAG, "Test device or emulator detected");
        }
        // After the blank check deviceId is either null or a usable serial, so the MAC lookup runs
        // only when the serial was unusable.
        if (deviceId == null || deviceId.length() == 0) {
            // not yet assigned, try to find the local MAC
            deviceId = getMacAddressHex(context);
        }
        // A MAC with no hex characters yields an empty string, which is returned as is; only a
        // null MAC leads to the DMY id, which differs between calls because it includes the
        // current time.
        if (deviceId == null) {
            deviceId = "DMY" + Build.ID + System.currentTimeMillis();
        }
        return deviceId ;
    }

    public static boolean isEmulator() {
        // Only the model names "sdk" and "google_sdk", in any case, count as an emulator.
        if (getDeviceModel().equalsIgnoreCase("sdk")) {
            return true;
        } else if (getDeviceModel().equalsIgnoreCase("google_sdk")) {
            return true;
        } else {
            return false;
        }

    }

    public static int getSdkVersion(Context context) {
        return android.os.Build.VERSION.SDK_INT;
    }

    public static boolean shouldUseAndroidId(Context mContext) {
        return getSdkVersion(mContext) < 7 || FeatureUtils.hasTelephonyFeature(mContext);
    }

    private static String getAndroidId(Context context) {
        // Returns the raw setting, or null for the one listed value, so callers fall back to other
        // sources.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null && androidId.contains("9774d56d682e549c")){
            // ignore this known invalid id
            return null;
        }
        else{
            return androidId;
        }

    }

    private static String getMacAddressHex(Context context) {
        String mac = getMacAddress2(context);
        if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
            LogFacade.debug(LOG_TAG, "Got MAC address - " + mac);
        }
        if (mac != null) {
            StringBuffer buffer = new StringBuffer(10);
            // mac format is this 0x:0x:0x:0x:0x:0x
            // so throw away everything that isn't hex
            for (int i = 0; i < mac.length(); i++) {
                char c = mac.charAt(i);
                // Keeps only hex characters, so "02:00:00:00:00:00" becomes "020000000000"; the
                // buffer's initial capacity of 10 simply grows to fit.
                if (Character.isDigit(c)
                    || (c >= 'A' && c <= 'F')
                    || (c >= 'a' && c <= 'f')) {
                    buffer.append(c);
                }
            }
            mac = buffer.toString();
        }

        return mac;
    }

    private static String getMacAddress2(Context context) {
        String macAddress;

        try {
            WifiManager wifiManager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo connInfo = wifiManager.getConnectionInfo();
            // Any exception while reaching the Wi-Fi service or its connection info yields null,
            // which leads getFallbackId to the DMY id.
            macAddress = connInfo.getMacAddress();

        } catch (Exception e) {
            LogFacade.warn(LOG_TAG, "Exception in finding IMEI", e);

            macAddress = null;
        }
        return macAddress;
    }
}
