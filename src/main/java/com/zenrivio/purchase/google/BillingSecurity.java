/*
 * Checks that a purchase data string carries a valid RSA signature from the embedded Base64 public
 * key, and only then turns its JSON into a BillingPurchase. verifyPurchase2 is the entry point: it
 * rebuilds the key with toPublicKey, then passes the key, data and signature to verifySignature,
 * and parses the JSON only when that returns true. Callers get null for empty data, a failed check
 * or unparseable JSON. An undecodable key surfaces as an IllegalArgumentException, which
 * verifyPurchase2 does not catch.
 */
package com.zenrivio.purchase.google;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.intel.android.logging.LogFacade;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A non-instantiated holder of static helpers, visible only inside this package.
 */
final class BillingSecurity {

    /**
     * Returns a filled BillingPurchase only when the signature verifies and the data parses as a
     * JSON object; otherwise it returns null. TextUtils.isEmpty treats both null and "" as empty,
     * so either one returns null before any key work is done.
     */
    public static BillingPurchase verifyPurchase2(String data, String signature) {    
        if (TextUtils.isEmpty(data)) {  
            LogFacade.error("BillingSecurity", "data is null");
            return null; 
        } 
                
        // The key is decoded again on every call; an IllegalArgumentException thrown by
        // toPublicKey leaves this method uncaught.
        boolean verified = BillingSecurity.verifySignature(
                BillingSecurity.toPublicKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnsiAFESm5KGbVnvIog78S1eHnUUNGxnRiTc+oi0JtQbtZqCImpbnA69qEED3ob4Cme/H9tWITvD6/EFRHUC/yg0TVouN7rQeDxR2jvR+YgUaRWzi0c5a2CIXUpYw/C/UJWnwEq6FS95ZGyDpfdZ1lEwZI2Q6lrzX+sFGrEBMi0a39hUusHPcUFTBBqNPfjQ6N/CS8J/F+LmhLW3KWWcMPd6rQJ+9YNFEYTGk9UkzF2ECKy7EarW8d2yANle5AekuxTJs9uo3mVsAqQaRXfrk4cyw6fyR8W2kPdVpSIwcwDbLWl2n0mH3HokZDPESzUE55EUNVBPLiNJrNhEtUA6gLwIDAQAB"), data,
                signature);
        
        // Stays null on every path except a successful verification followed by a successful
        // parse.
        BillingPurchase purchaseInfo = null;
        if (!verified) {
            LogFacade.warn("BillingSecurity", "signature does not match data.");            
        } else {
            try {
                // The guard skips building the concatenated string when debug logging is off.
                if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
                    LogFacade.debug(LOG_TAG, "the signedData is " + data);
                }
                
                // progress the signedData
                JSONObject json = new JSONObject(data);

                // The purchase is created only after the JSONObject constructor succeeds, so a
                // JSONException from parsing leaves purchaseInfo null.
                purchaseInfo = new BillingPurchase();
                // The opt getters do not throw on a missing key: absent strings become "", the
                // boolean becomes false, and the long and int become 0.
                purchaseInfo.orderId = json.optString("orderId");
                purchaseInfo.packageName = json.optString("packageName");
                purchaseInfo.productId = json.optString("productId");
                purchaseInfo.autoRenewing = json.optBoolean("autoRenewing");
                purchaseInfo.purchaseTime = json.optLong("purchaseTime");
                // Kept as the raw integer; PurchaseSynchronizer later collapses it to 0 or 1.
                purchaseInfo.purchaseState = json.optInt("purchaseState");
                purchaseInfo.developerPayload = json.optString("developerPayload");
                purchaseInfo.purchaseToken = json.optString("purchaseToken");    
               
            } catch (JSONException e) {
                // Parse failures are logged at info level, and the method returns null.
                LogFacade.info("BillingSecurity", "verifyPurchase()", e);
            }
        }
        
        return purchaseInfo;
    }
    
    //============================================================================================
    // private methods
    //============================================================================================    
    /**
     * Generates a PublicKey instance from a string containing the Base64-encoded
     * public key.
     * 
     * @param encodedPublicKey Base64-encoded public key
     * @throws IllegalArgumentException if encodedPublicKey is invalid
     */
    private static PublicKey toPublicKey(String encodedPublicKey) {
        // The decoded bytes must be an X.509 SubjectPublicKeyInfo encoding for the RSA KeyFactory
        // to accept them.
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance(RSA_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm is rethrown unchecked rather than reported as a bad key.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            LogFacade.error("BillingSecurity", "Invalid key specification.");
            throw new IllegalArgumentException(e);
        } catch (IllegalArgumentException e) {
            // Base64.decode signals malformed input with IllegalArgumentException; it is logged
            // and rethrown wrapped.
            LogFacade.error("BillingSecurity", "Base64 decoding failed.");
            throw new IllegalArgumentException(e);
        }
    }
    
    /**
     * Verifies that the signature from the server matches the computed
     * signature on the data. Returns true if the data is correctly signed.
     * 
     * @param publicKey public key associated with the developer account
     * @param signedData signed data from server
     * @param signature server signature
     * @return true if the data and signature match
     */
    private static boolean verifySignature(PublicKey publicKey,
            String signedData, String signature) {
        // Starts false, and only a successful verify sets it true, so every exception path returns
        // false.
        boolean result = false;
        
        try {
            // SHA1withRSA hashes the data with SHA-1 and checks an RSA PKCS#1 v1.5 signature over
            // that hash.
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            // The bytes hashed here must be exactly the bytes that were signed, or verification
            // fails.
            sig.update(signedData.getBytes());
            // Malformed Base64 in the signature throws IllegalArgumentException, which the
            // matching catch below turns into false.
            if (!sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
                LogFacade.error("BillingSecurity", "Signature verification failed.");
            } else {
                result = true;
            }
            
        } catch (NoSuchAlgorithmException e) {
            LogFacade.error("BillingSecurity", "NoSuchAlgorithmException.");
        } catch (InvalidKeyException e) {
            LogFacade.error("BillingSecurity", "Invalid key specification.");
        } catch (SignatureException e) {
            LogFacade.error("BillingSecurity", "Signature exception.");
        } catch (IllegalArgumentException e) {
            LogFacade.error("BillingSecurity", "Base64 decoding failed.");
        } catch (Throwable e) {
            // The Throwable catch turns any other failure, errors included, into a false result.
            LogFacade.error("BillingSecurity", "Unkonwn.");
        }
        return result;
    }    

    
    //------------------------------------------------------------------------------------
    // variables
    //------------------------------------------------------------------------------------
    private static final String LOG_TAG = "BillingSecurity";
    /**
     * Algorithm name passed to KeyFactory.getInstance.
     */
    private static final String RSA_ALGORITHM = "RSA";    
}
