/*
 * Finds a branding id by trying sources in a fixed order and returning the first non-empty one.
 * The order is ConfigManager's branding id, the MMS_BRANDING_ID config, the "branding_id"
 * preference, a branding file in the root directory, in /system/etc and in external storage, a
 * device-model match, and finally a stored referrer bid. isOemDevice treats any found id as an OEM
 * device unless FORCE_LANG_AND_BRANDING is set. When every source is empty the result is null.
 */
package com.zenrivio.wsstorage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.intel.android.logging.LogFacade;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManagerDelegate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

/**
 *
 * OemBranding looks up the branding id from configuration, preferences,
 * branding files and the device model
 */

public class OemBranding {

    /**
     * Lowercase model names. getBrandingId compares them for exact equality with Build.MODEL
     * lowercased under Locale.US.
     */
    private static final ArrayList<String> acerModels;
    static {
        acerModels = new ArrayList<String>();
        acerModels.add("a1-810");
        acerModels.add("a1-811");
        acerModels.add("a1-812");
        acerModels.add("b1-710");
        acerModels.add("b1-711");
    }

    /**
     * Reads only the first file named MMSBrandingID, matched ignoring case. If reading it fails,
     * the error is logged and the loop ends with null, so later files are not tried. A directory
     * that cannot be listed also gives null.
     */
    private static final String readBrandingIdFromRoot(File root) {
        if (! root.isDirectory() || root.listFiles() == null) {
            return null;
        }
        for (File f : root.listFiles()) {
            if (!f.isFile() || !"MMSBrandingID".equalsIgnoreCase(f.getName())) {
                continue;
            }

            try {
                String id = readFirstLine(f);
                return id;
            } catch (Exception ex) {
                LogFacade.verbose("OEMBranding", "fetchBrandingIdFrom()", ex);
            }
            break;
        }
        return null;
    }

    /**
     * Works like readBrandingIdFromRoot but also accepts MMSBrandingID.TXT, ignoring case.
     */
    private static final String readBrandingIdFromSystem(File sys) {
        if (! sys.isDirectory() || sys.listFiles() == null) {
            return null;
        }
        for (File f : sys.listFiles()) {
            if (!f.isFile() || !("MMSBrandingID".equalsIgnoreCase(f.getName()) ||
                    "MMSBrandingID.TXT".equalsIgnoreCase(f.getName()))) {
                continue;
            }

            try {
                String id = readFirstLine(f);
                return id;
            } catch (Exception ex) {
                LogFacade.verbose("OEMBranding", "fetchBrandingIdFrom()", ex);
            }
            break;
        }
        return null;
    }

    /**
     * Returns the first line decoded as UTF-8, or null for an empty file. Closing the reader also
     * closes the stream; the else branch closes the stream alone when the reader was never built.
     */
    private static final String readFirstLine(File file) throws IOException {
        FileInputStream fsIn = new FileInputStream(file);
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(fsIn, "UTF-8"));
            return br.readLine();
        } finally {
            if (br != null) {
                br.close();
            } else {
                fsIn.close();
            }
        }
    }

    public static boolean isOemDevice(Context context) {
        // The forced setting wins over any branding id that could be found.
        if (ConfigManager.getInstance(context).getBooleanConfig(ConfigManager.Configuration.FORCE_LANG_AND_BRANDING)) {
            LogFacade.debug("OEMBranding", "vodemea is not oem");
            return false;
        }
        String bid = getBrandingId(context);
        return !TextUtils.isEmpty(bid);
    }

    public static String getBrandingId(Context context) {
        ConfigManager cm = ConfigManager.getInstance(context);
        String bid = cm.getBrandingId();
        if (TextUtils.isEmpty(bid)) {
            bid = cm.getStringConfig(ConfigManager.Configuration.MMS_BRANDING_ID);
            if (TextUtils.isEmpty(bid)) {
                SharedPreferences preferences = context.getSharedPreferences("MMSBrandingID", Context.MODE_PRIVATE);
                bid = preferences.getString("branding_id", null);
                if (TextUtils.isEmpty(bid)) {
                    bid =readBrandingIdFromRoot(new File("/"));
                    if (TextUtils.isEmpty(bid)) {
                        bid = readBrandingIdFromSystem(new File("/system/etc"));
                        if (TextUtils.isEmpty(bid)) {
                            bid = readBrandingIdFromRoot(Environment.getExternalStorageDirectory());
                            if (TextUtils.isEmpty(bid)) {
                                // Exceptions from the model check are swallowed, so the lookup
                                // falls through to the referrer store.
                                try {
                                    String pModel = Build.MODEL.toLowerCase(Locale.US);
                                    String pManufacturer = Build.MANUFACTURER.toLowerCase(Locale.US);
                                    if (LogFacade.isLoggable("OEMBranding", 3)) {
                                        LogFacade.debug("OEMBranding","model = "+pModel);
                                        LogFacade.debug("OEMBranding","manufacturer = "+pManufacturer);
                                    }
                                    // The manufacturer only needs to contain the string, but the
                                    // model must equal a list entry.
                                    if (pManufacturer.contains("acer") &&
                                            acerModels.contains(pModel)) {
                                        bid = "Acer_662_1";
                                        return bid;
                                    }
                                } catch (Exception ex) { }
                                StorageManagerDelegate pma = new StorageManagerDelegate(context);
                                Storage store = (Storage)pma.getItem("branding.referrer");
                                // The referrer bid is used only when a campaign_name entry exists;
                                // an empty bid there still leads to null.
                                if (store.contains("campaign_name")) {
                                    bid = store.getString("bid", null);
                                    if (!TextUtils.isEmpty(bid)) {
                                        return bid;
                                    }
                                }
                                // Clears any empty string left by the earlier lookups, so the
                                // method returns null rather than "".
                                bid = null;
                            }
                        }
                    }
                }
            }
        }
        return bid;
    }

}
