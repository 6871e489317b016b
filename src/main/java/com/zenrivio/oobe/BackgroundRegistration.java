/*
 * Builds a registration request as JSON from device, locale, configuration and storage values,
 * merges in caller-supplied fields, and sends it to the stored registration URL. The payload is
 * encrypted into the URL's authcontext parameter and posted through NetworkHandler, and the reply
 * is reduced to a ResultCode. Control runs startRegistration, buildRequestData,
 * executeRegistration, handleServerResponse, parseServerResponse, getServerResultCode and, on a
 * SUCCESS reply, storeActivationData. That last step writes subscription, PIN, key, sequence
 * number, account, branding, phone, email, reactivation and license values into ConfigManager,
 * RegistrationStorage and the branding delegate. Building a request also generates and stores a
 * new master PIN.
 */
package com.zenrivio.oobe;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.intel.android.logging.LogFacade;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManagerDelegate;
import com.zenrivio.activation.ActivationWebPage;
import com.zenrivio.dynamicbranding.DynamicBrandingManagerDelegate;
import com.zenrivio.mobile.web.bean.EncryptionBean;
import com.zenrivio.mobile.web.crypto.DataEncryptor;
import com.zenrivio.oobe.storage.OobeStorage;
import com.zenrivio.property.DeviceProperties;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.utils.PINUtils;
import com.zenrivio.utils.SequenceNumberParser;
import com.zenrivio.utils.UrlUtils;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.OemBranding;
import com.ixsarix.core.TimeoutTimer;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.DeviceIdUtils;

import java.net.MalformedURLException;
import java.util.Iterator;
import java.util.Locale;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that handles the Registration
 * 
 */
final class BackgroundRegistration {
    private static String logTag = "BackgroundActivationState";

    private Context appContext;

    /**
     * Outcome of the latest executeRegistration call, which is also its return value.
     */
    private BackgroundRegistrationError.ResultCode resultCode;

    private RegistrationStorage registrationStorage;

    private TimeoutTimer timer;

    public BackgroundRegistration(Context context) {
        appContext = context.getApplicationContext();
        registrationStorage = RegistrationStorage.getInstance(context);
    }

    /**
     * Handle the received response received from the server
     * 
     * @param aResponse
     *            received response from the server
     */
    private BackgroundRegistrationError.ResultCode handleServerResponse(Context appContext,
            String aResponse) {
        BackgroundRegistrationError.ResultCode lResultCode = BackgroundRegistrationError.ResultCode.SUCCESS;
        if (LogFacade.isLoggable(logTag, 3)) {
            LogFacade.debug(logTag, "handleServerResponse called");
        }

        // The returned code is whatever parseServerResponse yields; the initial SUCCESS is always
        // overwritten.
        lResultCode = parseServerResponse(aResponse);

        return lResultCode;
    }

    private BackgroundRegistrationError.ResultCode parseServerResponse(String aResultData) {
        BackgroundRegistrationError.ResultCode lResultCode = BackgroundRegistrationError.ResultCode.UNKNOWN;

        try {

            // Keeps the text from the first '{' through the last '}' so any wrapper around the
            // JSON is dropped; cb({"SUCCESS":"1"}) becomes {"SUCCESS":"1"}. With no '{' the index
            // is -1, substring throws, and the catch returns UNKNOWN.
            int lJsonStartPos = aResultData.indexOf("{");
            int lJsonEndPos = aResultData.lastIndexOf("}");
            String lData = aResultData.substring(lJsonStartPos, lJsonEndPos + 1);
            lData = lData.trim();
            // The regex matches one backslash, so every backslash is removed and an escaped quote
            // \" becomes a plain quote before parsing.
            lData = lData.replaceAll("\\\\", ""); // Remove all occurrences of
                                                  // '\\'
            if (LogFacade.isLoggable(logTag, 4)) {
                LogFacade.info(logTag, "After lData length = " + lData.length());
            }

            JSONObject object = new JSONObject(lData);

            LogFacade.info(logTag, "Callback with no error");
            lResultCode = getServerResultCode(object);
            if (LogFacade.isLoggable(logTag, 4)) {
                LogFacade.info(logTag, "getServerResponseResultCode lResultCodes = " + lResultCode);
            }

            // Only a SUCCESS code moves on to storing, and the storing step's code replaces it, so
            // a failed store turns success into UNKNOWN.
            if (BackgroundRegistrationError.ResultCode.SUCCESS == lResultCode) {
                lResultCode = storeActivationData(object);
            }
        } catch (Exception e) {
            // Any failure in extracting, parsing or storing reports UNKNOWN.
            lResultCode = BackgroundRegistrationError.ResultCode.UNKNOWN;
            LogFacade.info(logTag, "parseServerResponse: ", e);
        }

        return lResultCode;

    }

    /**
     * This is used to encrypt, this uses the reg url to get the domain on which
     * it will be encrypted.
     * 
     * @param aRegData
     *            data to encrypt
     * @param aUrl
     *            registration url, encryption happens based on the domain
     * @return encrypted data
     */
    private String encryptData(String aRegData, String aUrl) {
        if (LogFacade.isLoggable(logTag, 3)) {
            LogFacade.debug(logTag, "getEncryptedData aUrl: " + aUrl);
        }
        String lDomain = null;
        try {
            // A malformed or null URL is only logged and leaves lDomain null; encryption still
            // goes ahead with that null domain.
            lDomain = UrlUtils.getDomain(aUrl);
        } catch (MalformedURLException e) {
            LogFacade.error(logTag, "URL is mailformed");
        } catch (IllegalArgumentException e) {
            LogFacade.error(logTag, "URL is null");
        }
        // The bean pairs the domain with the key id and key constants from ActivationWebPage, and
        // the encryptor applies it to the registration payload.
        EncryptionBean aEncBean = EncryptionBean.create(appContext,
                lDomain, ActivationWebPage.ENCRYPTION_KEY_ID, ActivationWebPage.ENCRYPTION_KEY);
        String lEncryptedData = DataEncryptor.encrypt(aRegData, appContext, aEncBean);

        if (LogFacade.isLoggable(logTag, 3)) {
            LogFacade.debug(logTag, "getEncryptedData encrypted data:" + lEncryptedData);
        }
        return lEncryptedData;
    }

    /**
     * Fills the given object in place and returns it. Every exception is logged rather than
     * thrown, so the caller may get a partly filled object.
     */
    private JSONObject buildRequestData(JSONObject aRegData) {
        ConfigManager lConfigMgr = ConfigManager.getInstance(appContext);
        RegistrationStorage lRegStorage = RegistrationStorage.getInstance(appContext);
        // build JSON Data
        try {
            aRegData.put("PLATFORM", "ANDROID");
            aRegData.put("OS_VERSION", CommonPhoneUtils.getOsVersion());
            aRegData.put("APP_VERSION", CommonPhoneUtils.getAppVersion(appContext));
            // Campaign name
            try {
                // Campaign and origin country share this inner try, so a failure reading the
                // referrer storage leaves both keys out but lets the rest of the build continue.
                StorageManagerDelegate storageManager = new StorageManagerDelegate(appContext);
                Storage gaStorage = (Storage) storageManager.getItem("branding.referrer");
                String campaignName = gaStorage.getString("campaign_name", "");
                if (LogFacade.isLoggable(logTag, 3)) {
                    LogFacade.debug(logTag, "Campaign name from GA: " + campaignName);
                }
                // A blank or whitespace-only campaign name sends the default "MMS".
                if (TextUtils.isEmpty(campaignName.trim())) {
                    aRegData.put("CAMPAIGN", "MMS");
                } else {
                    aRegData.put("CAMPAIGN", campaignName);
                }
                // The country comes from the configured origin country, then the SIM operator
                // property, then the network operator property only when the phone is not roaming.
                // If all are empty, ORIGIN_COUNTRY is sent as JSON null.
                String countryIso = lConfigMgr.getStringConfig(ConfigManager.Configuration.ORIGIN_COUNTRY);
                if (TextUtils.isEmpty(countryIso)) {
                    countryIso = DeviceProperties.getString(appContext, "sim_op_conuntry");
                    if (TextUtils.isEmpty(countryIso)) {
                        final TelephonyManager manager = (TelephonyManager)this.appContext.getSystemService("phone");
                        if (!manager.isNetworkRoaming()) {
                            countryIso = DeviceProperties.getString(appContext, "net_op_conuntry");
                        }
                    }
                }

                aRegData.put("ORIGIN_COUNTRY", TextUtils.isEmpty(countryIso) ? JSONObject.NULL : countryIso);
            } catch (Exception e) {
                LogFacade.debug(logTag, "Exception in getting campaign name from GA.");
            }

            // Client device type
            String lDeviceType = lRegStorage.isTabletDevice() ? "2" : "1";
            // "2" for tablets, "1" otherwise.
            aRegData.put("DEVICE_TYPE", lDeviceType);

            String modelCode = lConfigMgr.getModelCode();
            aRegData.put("MODEL_CODE", modelCode);

            Boolean gsmPhone = false;
            if ("GSM".equalsIgnoreCase(CommonPhoneUtils.getPhoneType(this.appContext))) {
                gsmPhone = true;
            }
            // PHONE_TYPE_GSM goes out as a JSON boolean, while HAS_TELEPHONY below is sent as the
            // string "true" or "false".
            aRegData.put("PHONE_TYPE_GSM", gsmPhone);
            Boolean hasTelephony = CommonPhoneUtils.hasTelephony(this.appContext);
            aRegData.put("HAS_TELEPHONY", hasTelephony ? "true" : "false");
            String deviceModel = DeviceIdUtils.getDeviceModel();
            aRegData.put("MODEL_NAME", deviceModel);
            String lAffIdSKUPair = lConfigMgr.getConfig(
                    ConfigManager.Configuration.AFFID_SKU_PAIR_UNIFIED)
                    .getValue();
            String lPackageID = "";
            // Takes the field between the first and second commas: "a,b,c" becomes "b,c" and then
            // "b". The literal "null" sends an empty PACKAGE_ID. With fewer than two commas the
            // second substring throws and the outer catch ends the build, so the later keys are
            // left out.
            if (!lAffIdSKUPair.equalsIgnoreCase("null")) {
                lAffIdSKUPair = lAffIdSKUPair.substring(lAffIdSKUPair.indexOf(",") + 1);
                lPackageID = lAffIdSKUPair.substring(0, lAffIdSKUPair.indexOf(","));
                aRegData.put("PACKAGE_ID", lPackageID);
            } else {
                aRegData.put("PACKAGE_ID", lPackageID);
            }

            String lCountryCode = Locale.getDefault().getCountry();
            String lLocale;
            // LOCALE is the forced locale when forced branding is on; otherwise it is language
            // plus country, such as "en-US", or just "en" when the country is empty.
            if (lConfigMgr.getBooleanConfig(ConfigManager.Configuration.FORCE_LANG_AND_BRANDING)) {
                lLocale = lConfigMgr.getForcedLocale();
            } else {
                lLocale = Locale.getDefault().getLanguage();
                if (lCountryCode.length() > 0) {
                    lLocale += "-" + lCountryCode;
                }
            }

            if (LogFacade.isLoggable(logTag, 3)) {
                LogFacade.debug(logTag, "FORCE_LANG_AND_BRANDING is true: " + lLocale);
            }

            // Locale
            aRegData.put("LOCALE", lLocale);// LOCALE

            // Default Locale
            String lDefLocale = Locale.getDefault().getLanguage();
            // DEFAULT_LOCALE always uses the system default language and country, whatever the
            // forced setting.
            if (lCountryCode.length() > 0) {
                lDefLocale += "-" + lCountryCode;
            }
            // Default Locale
            aRegData.put("DEFAULT_LOCALE", lDefLocale);

            String lHardwareId = CommonPhoneUtils.getHardwareId(this.appContext);
            aRegData.put("HARDWARE_ID", lHardwareId);// HARDWARE_ID

            String lIMSI = CommonPhoneUtils.getImsi(this.appContext);
            // IMSI
            aRegData.put("IMSI", lIMSI);

            String lBrandingId = null;
            DynamicBrandingManagerDelegate lBDManager = new DynamicBrandingManagerDelegate(
                    this.appContext);
            lBrandingId = lBDManager.getBrandingId();
            // Falls back to the OEM branding id when the delegate has none. The id is sent only
            // when longer than two characters, so "ab" is dropped.
            if (TextUtils.isEmpty(lBrandingId))
                lBrandingId = OemBranding.getBrandingId(this.appContext);

            if (lBrandingId != null && lBrandingId.length() > 2)
                aRegData.put("BRANDING_ID", lBrandingId);

            String lMcc = CommonPhoneUtils.getMcc(this.appContext);
            // MOBILE_COUNTRY_CODE
            aRegData.put("MOBILE_COUNTRY_CODE", lMcc);

            String lMmc = CommonPhoneUtils.getMnc(this.appContext);
            // MOBILE_NETWORK_CODE
            aRegData.put("MOBILE_NETWORK_CODE", lMmc);

            // COUNTRY_CODE
            aRegData.put("COUNTRY_CODE", lCountryCode);
            // MMS_PACKAGE_EXISTS
            aRegData.put("MMS_PACKAGE_EXISTS", OobeUtils.hasOtherSuiteInstalled(this.appContext));
            aRegData.put("ACTUAL_START_DATE", "");

            // Operator and network names are likewise sent only when longer than two characters.
            String lOperatorName = CommonPhoneUtils.getOperatorName(this.appContext);
            // OPERATOR_NAME
            if (!TextUtils.isEmpty(lOperatorName) && lOperatorName.length() > 2)
                aRegData.put("OPERATOR_NAME", lOperatorName);

            String lNetworkName = CommonPhoneUtils.getNetworkName(this.appContext);
            if (!TextUtils.isEmpty(lNetworkName) && lNetworkName.length() > 2)
                aRegData.put("NETWORK_NAME", lNetworkName);

            // A new master PIN is generated and stored on every build, before the request is sent,
            // so the stored PIN matches the one in this request.
            String lMasterPin = PINUtils.generatePin();
            aRegData.put("MASTER_PIN", lMasterPin);
            lRegStorage.setMasterPin(lMasterPin);

            String lInstallId = lRegStorage.getInstallId();
            aRegData.put("INSTALL_ID", lInstallId);// INSTALL_ID

            // tablet modification
            try {
                StorageManagerDelegate forceTabletMngr = new StorageManagerDelegate(
                        appContext);
                Storage storage = (Storage) forceTabletMngr.getItem("branding.referrer");
                // The flag defaults to false and is sent as the string "true" or "false"; a read
                // failure only skips FORCE_TABLET.
                boolean forceTablet = storage.getBoolean("force_tablet", false);
                String value = String.valueOf(forceTablet);
                aRegData.put("FORCE_TABLET", value);
            } catch (Exception e) {
                LogFacade.info(logTag, "Input FORCE_TABLET JSON Data", e);
            }

            aRegData.put("USE_EXPANDED_KEY_ID", true);
        } catch (Exception e) {
            LogFacade.warn(logTag, "Exception is creating JSON Data", e);
        }

        return aRegData;
    }

    private BackgroundRegistrationError.ResultCode executeRegistration(JSONObject aRegData) {
        try {
            LogFacade.debug(logTag, "execute start");
            String lDefaultUrl = OobeStorage.getInstance(appContext).getRegistrationUrl();

            String lUrl = lDefaultUrl;

            String lResponse = null;
            try {
                String lDataToEncrypt = aRegData.toString();
                // Single quotes get a backslash before the text is both encrypted and posted.
                lDataToEncrypt = lDataToEncrypt.replace("'", "\\'");

                if (LogFacade.isLoggable(logTag, 3)) {
                    LogFacade.debug(logTag, "lUrl = " + lUrl);
                    LogFacade.debug(logTag, "aRegData length = " + lDataToEncrypt.length());
                }

                // The encrypted payload travels in the authcontext query parameter, while the post
                // body is converted from the same pre-encryption text by EncodingUtils.
                String lFinalUrl = lUrl + "?authcontext="
                        + encryptData(lDataToEncrypt, lUrl);
                if (LogFacade.isLoggable(logTag, 3)) {
                    LogFacade.debug(logTag, "after adding encryption url  = " + lFinalUrl);
                }

                byte[] aPostData = EncodingUtils.getBytes(lDataToEncrypt, "base64");

                String lFinalData = lFinalUrl;
                lResponse = NetworkHandler.postData(appContext, lFinalData, aPostData);

                if (LogFacade.isLoggable(logTag, 3)) {
                    LogFacade.debug(logTag, "lResponse received :" + (lResponse != null));
                }

                // A null response maps to ERROR_NETWORK, as does any exception while encrypting or
                // posting. An exception outside that block, such as one thrown while reading the
                // URL, gives UNKNOWN.
                if (lResponse != null) {

                    BackgroundRegistrationError.ResultCode lResultCode = handleServerResponse(
                            appContext, lResponse);

                    resultCode = lResultCode;
                } else {
                    resultCode = BackgroundRegistrationError.ResultCode.ERROR_NETWORK;
                }
            } catch (Exception e) {

                LogFacade.warn(logTag, "Exception", e);
                resultCode = BackgroundRegistrationError.ResultCode.ERROR_NETWORK;
            }

        } catch (Exception e) {
            resultCode = BackgroundRegistrationError.ResultCode.UNKNOWN;
            LogFacade.warn(logTag, "catch Exception", e);
        }
        if (LogFacade.isLoggable(logTag, 3)) {
            LogFacade.debug(logTag, "startBGRegistartion end lResultCode :" + resultCode);
        }
        return resultCode;
    }

    /**
     * Builds the default fields first, then copies each caller key as a string, so caller values
     * replace defaults with the same key; a caller "LOCALE" of "fr-FR" overrides the computed
     * locale. A key whose getString fails is logged and skipped, and a null argument sends
     * defaults only.
     */
    public BackgroundRegistrationError.ResultCode startRegistration(JSONObject aRegData) {
        JSONObject lData = new JSONObject();
        JSONObject lEmailJsonData = buildRequestData(lData);
        if (null != aRegData) {
            Iterator<String> lIterator = aRegData.keys();

            while (lIterator.hasNext()) {
                String lKey = lIterator.next();
                try {
                    String lValue = aRegData.getString(lKey);
                    lEmailJsonData.put(lKey, lValue);
                    if (LogFacade.isLoggable(logTag, 3)) {
                        LogFacade.debug(logTag, " key:" + lKey + ":value:" + lValue);
                    }
                } catch (Exception e) {
                    LogFacade.info(logTag, "populateDataAndExecute: ", e);
                }
            }
        }
        BackgroundRegistrationError.ResultCode lResultCode = executeRegistration(lEmailJsonData);

        if (LogFacade.isLoggable(logTag, 3)) {
            LogFacade.debug(logTag, "startRegistartion: resultCode :" + lResultCode);
        }
        return lResultCode;
    }

    /**
     * A SUCCESS value of "1" gives SUCCESS; otherwise FAILURE_REASON is parsed as an integer and
     * mapped. An empty SUCCESS or FAILURE_REASON leaves UNKNOWN, and so does a missing key or a
     * non-numeric reason. For example, {"SUCCESS":"0","FAILURE_REASON":"12"} yields ERROR_PIN.
     */
    public BackgroundRegistrationError.ResultCode getServerResultCode(JSONObject aResult) {
        BackgroundRegistrationError.ResultCode lResultCode = BackgroundRegistrationError.ResultCode.UNKNOWN;
        try {
            String lResult = aResult.getString("SUCCESS");
            if (!TextUtils.isEmpty(lResult)) {
                if (LogFacade.isLoggable(logTag, 3)) {
                    LogFacade.debug(logTag, "lResult = " + lResult);
                }
                if ("1".equalsIgnoreCase(lResult)) {
                    lResultCode = BackgroundRegistrationError.ResultCode.SUCCESS;
                } else {
                    String lFailureReason = aResult.getString("FAILURE_REASON");
                    if (LogFacade.isLoggable(logTag, 3)) {
                        LogFacade.debug(logTag, "Failure Reason = " + lFailureReason);
                    }
                    if (!TextUtils.isEmpty(lFailureReason)) {
                        int lErrorCode = Integer.parseInt(lFailureReason);
                        switch (lErrorCode) {
                            // Reasons 1, 2, 6 to 9, 13, 14 and 100 are fatal; 10, 12 and 17 have
                            // their own codes, and any other number gives UNKNOWN.
                            case 1:
                            case 2:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 13:
                            case 14:
                            case 100:
                                lResultCode = BackgroundRegistrationError.ResultCode.ERROR_FATAL;
                                break;
                            case 10: {
                                LogFacade
                                        .debug(
                                                logTag,
                                                "FAILURE_REASON_DEVICEALREADYUSED");
                                lResultCode = BackgroundRegistrationError.ResultCode.ALREADY_REGISTERED;
                            }
                                break;
                            case 12: {
                                lResultCode = BackgroundRegistrationError.ResultCode.ERROR_PIN;
                            }
                                break;
                            case 17: {
                                lResultCode = BackgroundRegistrationError.ResultCode.ERROR_MULTIPELICENSE;
                            }
                                break;
                            default: {
                                lResultCode = BackgroundRegistrationError.ResultCode.UNKNOWN;
                            }
                                break;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            lResultCode = BackgroundRegistrationError.ResultCode.UNKNOWN;
            LogFacade.warn(logTag, "Ex", e);
        } catch (NumberFormatException ne) {
            LogFacade.warn(logTag, "Ex", ne);
            lResultCode = BackgroundRegistrationError.ResultCode.UNKNOWN;
        }

        return lResultCode;
    }

    /**
     * Returns SUCCESS unless a required key is missing or a value fails to parse. On such a
     * failure, values already written stay written and UNKNOWN is returned.
     */
    public BackgroundRegistrationError.ResultCode storeActivationData(JSONObject aResult) {
        BackgroundRegistrationError.ResultCode lResultCode = BackgroundRegistrationError.ResultCode.SUCCESS;

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (LogFacade.isLoggable(logTag, 4)) {
            LogFacade.info(logTag, "storeActivationData called");
        }
        try {
            String lExpiry = aResult.getString("SUBSCRIPTION_EXPIRY");
            int lSubType = aResult.getInt("SUBSCRIPTION_TYPE");
            if (LogFacade.isLoggable(logTag, 4)) {
                LogFacade.info(logTag, "Subscription type " + lSubType + " Subscription expiry "
                        + lExpiry);
            }

            // The subscription starts now. Appending "000" multiplies the expiry by 1000, so
            // "12345" becomes 12345000.
            long lStartDate = System.currentTimeMillis();
            lExpiry = lExpiry + "000";
            long lEndDate = Long.parseLong(lExpiry);

            ConfigManager lConfigManager = ConfigManager.getInstance(appContext);

            boolean status = lConfigManager.updateSubscription(Integer.toString(lSubType),
                    lEndDate, lStartDate, true);

            // Everything below runs only when updateSubscription reports success; otherwise
            // SUCCESS is returned and only the subscription call was made.
            if (status) {
                // PIN_HASH, KEY_INDEX, KEY_SECRET, both sequence numbers, MY_ACCOUNT_ID,
                // BRANDING_ID, VERIFIED_MSISDN, DEVICE_EMAIL and IS_REACTIVATION are read outside
                // any inner try, so a missing one ends storing there with UNKNOWN. Throughout this
                // block the string "null" counts as absent.
                String lPinHash = aResult.getString("PIN_HASH");
                if (!TextUtils.isEmpty(lPinHash) && !lPinHash.equalsIgnoreCase("null")) {
                    registrationStorage.setPinHash(lPinHash);
                    lConfigManager.setPinHashMissing(false);
                } else {
                    lConfigManager.setPinHashMissing(true);
                }

                // PIN_CREATED is optional; only the text "true", ignoring case, sets it, and any
                // other value clears it.
                try {
                    String lPinCreated = aResult.getString("PIN_CREATED");
                    if (!TextUtils.isEmpty(lPinCreated) && lPinCreated.equalsIgnoreCase("true"))
                        registrationStorage.setPinCreated(true);
                    else
                        registrationStorage.setPinCreated(false);
                } catch (Exception e) {
                    LogFacade.warn(logTag, "StoreActivationData", e);
                }

                String lKeyId = aResult.getString("KEY_INDEX");
                if (!TextUtils.isEmpty(lKeyId) && !lKeyId.equalsIgnoreCase("null"))
                    lConfigManager.setConfig(ConfigManager.Configuration.ENC_KEY_ID, lKeyId);

                String lKey = aResult.getString("KEY_SECRET");
                if (!TextUtils.isEmpty(lKey) && !lKey.equalsIgnoreCase("null"))
                    lConfigManager.setConfig(ConfigManager.Configuration.ENC_KEY, lKey);

                String lSeqNum = aResult.getString("SERVER_SEQ_NO");
                if (!TextUtils.isEmpty(lSeqNum) && !lSeqNum.equalsIgnoreCase("null"))
                    lConfigManager.setServerSeqNumber(SequenceNumberParser.parse(lSeqNum));

                String lClienSeqNum = aResult.getString("CLIENT_SEQ_NO");
                if (!TextUtils.isEmpty(lClienSeqNum) && !lClienSeqNum.equalsIgnoreCase("null"))
                    lConfigManager.setClientSeqNumber(SequenceNumberParser.parse(lClienSeqNum));

                String lAccountID = aResult.getString("MY_ACCOUNT_ID");
                // Account and branding ids are stored only when longer than two characters.
                if (!TextUtils.isEmpty(lAccountID) && !lAccountID.equalsIgnoreCase("null")
                        && lAccountID.length() > 2)
                    registrationStorage.setMyAccountId(lAccountID);

                String lBrandingId = aResult.getString("BRANDING_ID");
                if (!TextUtils.isEmpty(lBrandingId) && !lBrandingId.equalsIgnoreCase("null")
                        && lBrandingId.length() > 2) {
                    DynamicBrandingManagerDelegate lBDManager = new DynamicBrandingManagerDelegate(this.appContext);
                    lBDManager.setBrandingId(lBrandingId);
                }

                String lMsisdn = aResult.getString("VERIFIED_MSISDN");
                // A missing '+' is prepended, so "123" is stored as "+123"; an absent number marks
                // the MSISDN unverified instead.
                if (!TextUtils.isEmpty(lMsisdn) && !lMsisdn.equalsIgnoreCase("null")) {
                    // save phone number
                    registrationStorage.setMsisdnUnverified(false);
                    if (!lMsisdn.startsWith("+"))
                        lMsisdn = "+" + lMsisdn;
                    registrationStorage.setVerifiedMsisdn(lMsisdn);

                } else
                    // Phone is not verified
                    registrationStorage.setMsisdnUnverified(true);

                String lUserEmail = aResult.getString("DEVICE_EMAIL");
                // A present email is saved and marked not missing; otherwise the stored email is
                // reset to empty and marked missing.
                if (!TextUtils.isEmpty(lUserEmail) && !lUserEmail.equalsIgnoreCase("null")) {
                    // save user email
                    registrationStorage.setUserEmail(lUserEmail);
                    registrationStorage.setUserEmailMissing(false);
                } else {
                    // reset user email
                    registrationStorage.setUserEmail("");
                    registrationStorage.setUserEmailMissing(true);
                }

                String lReactivationFlag = aResult.getString("IS_REACTIVATION");
                // Any value other than empty, "null" or "false" counts as reactivation, so "yes"
                // sets it true.
                if (!TextUtils.isEmpty(lReactivationFlag)
                        && !lReactivationFlag.equalsIgnoreCase("null")
                        && !lReactivationFlag.equalsIgnoreCase("false")) {
                    registrationStorage.setReactivation(true);
                } else {
                    // Device does not belong to re-activate license , Non
                    // re-activation condition
                    registrationStorage.setReactivation(false);

                }
                // Multiple Licensing
                try {
                    // The license counts are optional and each is read in its own try, so a
                    // missing one does not stop storing.
                    String lTotalLicenses = aResult.getString("TOTAL_LICENSES");
                    if (!TextUtils.isEmpty(lTotalLicenses)
                            && !lTotalLicenses.equalsIgnoreCase("null")) {
                        registrationStorage.setTotalLicenses(lTotalLicenses);
                    }
                } catch (Exception e) {
                    LogFacade.warn(logTag, "StoreActivationData", e);
                }
                try {
                    String lRemainingLicenses = aResult.getString("REMAINING_LICENSES");
                    if (!TextUtils.isEmpty(lRemainingLicenses)
                            && !lRemainingLicenses.equalsIgnoreCase("null")) {
                        registrationStorage.setRemainingLicenses(lRemainingLicenses);
                    }

                } catch (Exception e) {
                    LogFacade.warn(logTag, "StoreActivationData", e);
                }

                // Pending activation data is overwritten with an empty string only after every
                // required field has been handled.
                registrationStorage.setPendingActivationData("");

            }
        } catch (JSONException e) {
            LogFacade.warn(logTag, "StoreActivationData", e);
            lResultCode = BackgroundRegistrationError.ResultCode.UNKNOWN;
        } catch (Exception e) {
            LogFacade.warn(logTag, "StoreActivationData", e);
            lResultCode = BackgroundRegistrationError.ResultCode.UNKNOWN;
        }
        return lResultCode;
    }

}
