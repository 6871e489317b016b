/*
 * Checks whether a package, or any package under a UID, is signed by a certificate whose hash
 * matches the one carried in an authentication key. doAuthentication Base64-decodes the key,
 * decrypts it through JniHelper with the AuthenticationSalt bytes, and Base64-decodes the
 * plaintext to get the expected hash. It then compares that hash with JniHelper's hash of each
 * signing certificate. Every exception along this path gives false.
 */
package com.zenrivio.oobe;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.zenrivio.utils.JniHelper;

import java.util.Arrays;

public class OobeAuthenticator {

    private static final String TAG = "OOBEAuth";
    
    private static boolean doAuthentication(Context context, String packageName, String authenticationKey) {
        boolean result = false;
        try {
            byte[] cipherText = Base64.decode(authenticationKey, Base64.NO_WRAP);
            final byte[] salt = AuthenticationSalt.getSalt();
            final byte[] decryptedString = JniHelper.decryptData(cipherText, salt);
            // The decrypted bytes become a String in the platform default charset before the
            // second Base64 decode.
            final byte[] decodedString = Base64.decode(new String(decryptedString), Base64.NO_WRAP);
            PackageInfo packInfo = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);

            Signature[] signatures = packInfo.signatures;
            // A match on any one signing certificate is enough; the loop stops at the first match.
            for (Signature signature : signatures) {
                byte[] hashedData = JniHelper.hashData(signature.toByteArray());
                if (Arrays.equals(decodedString, hashedData)) {
                    result = true;
                    break;
                }
            }
        } catch (Exception e) {
            if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                LogFacade.verbose(TAG, "doAuthentication...exeption happened ", e);
            }
        }

        return result;
    }
    
    /**
     * Returns true as soon as one package that shares the UID verifies. An unknown UID, for which
     * getPackagesForUid returns null, or an empty package list gives false.
     */
    public static boolean isUidAuthorized(Context context, int uid, String authenticationKey) {
        String packageNames[];
        final PackageManager packMan = context.getPackageManager();

        packageNames = packMan.getPackagesForUid(uid);

        if (packageNames != null) {
            boolean result = false;
            for (int i = 0; i < packageNames.length; i++) {
                result = verifyPackageSignature(context, packageNames[i], authenticationKey);
                if (result) {
                    return result;
                }
            }
            return result;
        } else {
            return false;
        }
    }
    
    public static boolean verifyPackageSignature(Context context, String packageName, String authenticationKey) {
        boolean result = false;
        // A null key, package name or context fails without calling doAuthentication.
        if (authenticationKey != null && packageName != null && context != null) {
            result = doAuthentication(context, packageName, authenticationKey);
        }

        if (LogFacade.isLoggable(TAG, Log.DEBUG)) { 
            LogFacade.debug(TAG, "packageName:" + packageName + ", authenticationKey:" + authenticationKey
                    + ", verified:" + result);
        }

        return result;
    }
}
