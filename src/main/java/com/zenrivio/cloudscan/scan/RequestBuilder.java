/*
 * Builds the XML body and header map for a cloud request about installed apps. getServerConfig
 * returns the server settings, filling in built-in values when they are incomplete.
 * buildRequestXml writes request-wide device and client properties, then one app element for each
 * AppInfo, using ReputationManager to decide each app's time value. buildHeaders is meant to take
 * the result of buildRequestXml: it puts the XML under the Body key and adds the MAC key from
 * getServerConfig, and it returns null when the build failed and gave null.
 */
package com.zenrivio.cloudscan.scan;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Xml;

import com.intel.android.logging.LogFacade;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * Cloud Request Builder.
 * 
 */
public class RequestBuilder extends CloudScanStub {

    /** Log tag */
    private static final String TAG = "AppRequestGenerator";

    /**
     * Get server config from the SettingsStore, falling back to the built-in
     * url and mac key when it is incomplete.
     * 
     * @param context
     *            The application context. Should not be null.
     * @return the serverConfig.
     */
    public static CloudScanSwitch.ServerConfig getServerConfig(Context context) {
        SettingsStore settings = SettingsHolder.getInstance(context);
        CloudScanSwitch.ServerConfig ret;

        // With no settings store, a new ServerConfig has null url and macKey, so the fallback
        // below always fills both.
        if (settings != null) {
            ret = settings.getPrimaryServer();
        } else {
            ret = new CloudScanSwitch.ServerConfig();
        }

        // Both fields are replaced together, so a configured url is dropped when only the MAC key
        // is missing, and the reverse.
        if (ret.url == null || ret.macKey == null) {
            ret.url = "https://cloud.example/aa";
            ret.macKey = "YOUR_MAC_KEY";
        }
        return ret;
    }

    /**
     * Build the application metadata request XML with the entire application's
     * list.
     * 
     * @param context
     *            the application's context.
     * @param apps
     *            the applications whose metadata will be built.
     * @param locale
     *            the user's locale for the metadata.
     * 
     * @return XML string, or null if exception occur
     */
    public static String buildRequestXml(Context context, List<AppInfo> apps, String locale) {
        XmlSerializer doc = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        String xml = null;

        // Any exception in this block ends the whole build: the partial writer content is thrown
        // away and null is returned. A null apps list or a failed CloudSettings cast also ends up
        // here.
        try {
            doc.setOutput(writer);
            doc.startDocument("UTF-8", true);

            doc.startTag("", "request");
            doc.attribute("", "locale", locale);

            doc.startTag("", "prop");
            doc.attribute("", "name", "uuid");
            doc.text(ClientUtils.getUuid(context));
            doc.endTag("", "prop");

            doc.startTag("", "prop");
            doc.attribute("", "name", "os");
            doc.text(ClientUtils.getOsName());
            doc.endTag("", "prop");

            doc.startTag("", "prop");
            doc.attribute("", "name", "os_ver");
            doc.text(ClientUtils.getOsVersion());
            doc.endTag("", "prop");

            doc.startTag("", "prop");
            doc.attribute("", "name", "client_name");
            doc.text(ClientUtils.getClientName(context));
            doc.endTag("", "prop");

            doc.startTag("", "prop");
            doc.attribute("", "name", "client_ver");
            doc.text(ClientUtils.getClientVersion(context));
            doc.endTag("", "prop");

            CloudSettings settings = (CloudSettings) SettingsHolder.getInstance(context);
            doc.startTag("", "prop");
            doc.attribute("", "name", "aff_id");
            doc.text(settings.getAffId());
            doc.endTag("", "prop");

            doc.startTag("", "prop");
            doc.attribute("", "name", "c_code");
            String countryCode = CountryCode.getCountryCode(context);
            // Only one leading plus sign is removed, so "+86" becomes "86"; a code without one is
            // written unchanged.
            if (countryCode != null && countryCode.length() > 0 && countryCode.charAt(0) == '+') {
                countryCode = countryCode.substring(1);
            }
            doc.text(countryCode);
            doc.endTag("", "prop");

            // Device make and model are sent only when device info is enabled, and mnc is also
            // left out when it is empty.
            if (settings.isDeviceInfoEnabled()) {
                doc.startTag("", "prop");
                doc.attribute("", "name", "device_make");
                doc.text(CountryCode.getDeviceMake());
                doc.endTag("", "prop");

                doc.startTag("", "prop");
                doc.attribute("", "name", "device_model");
                doc.text(CountryCode.getDeviceModel());
                doc.endTag("", "prop");

                String mnc = CountryCode.getMnc(context);
                if (!TextUtils.isEmpty(mnc)) {
                    doc.startTag("", "prop");
                    doc.attribute("", "name", "mnc");
                    doc.text(mnc);
                    doc.endTag("", "prop");
                }
            }

            // Properties come first and app elements follow in list order; an empty list gives a
            // request with properties only.
            for (AppInfo app : apps) {
                doc.startTag("", "app");

                doc.startTag("", "size");
                doc.text(app.size + "");
                doc.endTag("", "size");

                doc.startTag("", "name");
                doc.text(app.packageName);
                doc.endTag("", "name");

                doc.startTag("", "ver");
                doc.text(app.version + "");
                doc.endTag("", "ver");

                doc.startTag("", "time");

                // This lookup may build and save a new entry through ReputationManager when none
                // is cached. An empty package name throws IllegalArgumentException, which ends the
                // build. Because && binds tighter than ||, each rule's null check guards only its
                // own locale test. If either cached rule has a locale other than the requested
                // one, -1 is formatted in place of the install time.
                ScanCriteria entry = ReputationManager.getInstance(context).getEntry(app.packageName, 15);
                // If a cached rule has another locale, time = -1, else time = app.time.
                if (entry != null
                        && (entry.hashRule != null && !locale.equalsIgnoreCase(entry.hashRule.locale)
                                || entry.certRule != null && !locale.equalsIgnoreCase(entry.certRule.locale))) {
                    doc.text(TimeUtils.formatTime(-1L));
                } else {
                    doc.text(TimeUtils.formatTime(app.time));
                }
                doc.endTag("", "time");

                doc.startTag("", "type");
                doc.text(app.type + "");
                doc.endTag("", "type");

                // The hash element is written only when the app has a hash; other apps leave it
                // out.
                if (app.hash != null) {
                    doc.startTag("", "hash");
                    doc.text(app.hash);
                    doc.endTag("", "hash");
                }

                // add device IDs
                if (app.deviceIds != null && app.deviceIds.size() > 0) {
                    // Null IDs are skipped, so a list that holds only nulls writes no devId
                    // elements.
                    for (String deviceID : app.deviceIds) {
                        if (deviceID != null) {
                            doc.startTag("", "devId");
                            doc.text(deviceID);
                            doc.endTag("", "devId");
                        }
                    }
                }

                // add dex hashes
                if (settings.isDexHashEnabled() && app.dexHashes != null && app.dexHashes.size() > 0) {
                    // Dex hashes are sent only when the setting is on, and only for pairs whose
                    // name and hash are both set. The name goes in an attribute and the hash in
                    // the element text.
                    for (AppInfo.DexHash dexHash : app.dexHashes) {
                        if (dexHash.name != null && dexHash.hash != null) {
                            doc.startTag("", "dexHash");
                            doc.attribute("", "name", dexHash.name);
                            doc.text(dexHash.hash);
                            doc.endTag("", "dexHash");
                        }
                    }
                }
                
                String source = null;
                // If the installer lookup fails, that is treated the same as having no installer,
                // and the source element is left out.
                try {
                    // add installation source
                    PackageManager pm = context.getPackageManager();
                    source = pm.getInstallerPackageName(app.packageName);
                } catch (Exception e) {
                    source = null;
                }

                if (source != null) {
                    doc.startTag("", "source");
                    doc.text(source);
                    doc.endTag("", "source");
                }

                if (LogFacade.isLoggable(TAG, 3)) {
                    LogFacade.debug(TAG, app.packageName + " source = " + source);
                }

                doc.endTag("", "app");
            }

            doc.endTag("", "request");

            doc.endDocument();

            xml = writer.toString();
        } catch (Exception e) {
            LogFacade.verbose(TAG, "Exception creating request XML: ", e);
        }

        return xml;
    }

    /**
     * Build the headers with the request XML and the mac key.
     * 
     * @param context
     *            the application's context.
     * @param xmlData
     *            the request XML, which will be put into the body header.
     * 
     * @return the map with the headers pairs, null if xmlData is null.
     */
    static HashMap<String, String> buildHeaders(Context context, String xmlData) {
        // A null body, such as the one buildRequestXml returns after an exception, gives null
        // headers rather than a map without a body.
        if (xmlData == null) {
            return null;
        }

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Body", xmlData);
        headers.put("Content-Type", "text/xml");

        // The MAC key may be the built-in fallback when the settings have no complete server
        // config.
        CloudScanSwitch.ServerConfig server = getServerConfig(context);

        headers.put("X-McAfee-AA-API", "2");
        headers.put("X-McAfee-AA-APINAME", "APP");
        headers.put("X-McAfee-MAC-Key", server.macKey);
        return headers;
    }
}
