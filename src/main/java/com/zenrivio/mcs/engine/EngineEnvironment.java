/*
 * Builds the list of configuration atoms that describe this device's environment to the scan
 * engine. buildConfigAtoms is the entry point: it publishes the engine home directory as a system
 * property, adds it as the first atom, then appends maker, model, hashed serial, hashed subscriber
 * id and an optional affiliate id. getHomeDir computes the directory once and caches it in a
 * static field for all later callers.
 */
package com.zenrivio.mcs.engine;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.intel.android.attributes.Attributes;
import com.intel.android.attributes.AttributesManagerDelegate;
import com.intel.android.logging.LogFacade;
import com.zenrivio.engine.ConfigAtom;
import com.zenrivio.engine.ConfigEnvAtom;
import com.zenrivio.property.DeviceProperties;

import java.io.File;
import java.util.LinkedList;

public class EngineEnvironment {
    private static final String TAG = "McsEnv";

    // Placeholder for the hashing key.
    private static final byte[] keyBytes = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
    private static final String defaultAffId = null;
    /**
     * Set on the first getHomeDir call; later calls return it unchanged and ignore the Context
     * they are given.
     */
    private static String homeDir = null;
    private static String configCache = null;

    /**
     * Synchronized so concurrent first calls compute the path only once; the result always ends
     * with a separator, e.g. "<dataDir>/mcs/".
     */
    public static synchronized String getHomeDir(final Context context) {
        if (homeDir == null) {
            homeDir = context.getApplicationInfo().dataDir + File.separator + "mcs" + File.separator;
        }
        return homeDir;
    }

    private static void addEnvAtoms(final Context context, LinkedList<ConfigAtom> atoms) {
        TelephonyManager myTM = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // The serial atom is the hashed device id with a literal "0" prefixed to the hash output.
        String serialNumber = "0" + HashUtil.hash(DeviceProperties.getString(context, "device_id"), keyBytes);
        String imsi = null;
        // Reading the subscriber id throws SecurityException without the phone-state permission;
        // that case and any other failure leave imsi null.
        try {
            imsi = myTM.getSubscriberId();
        } catch (SecurityException e) {
            LogFacade.warn(TAG, "Permission ACCESS_PHONE_STATE is required to access IMSI.");
        } catch (Exception e) {
            LogFacade.info(TAG, "", e);
        }
        // A null or unavailable id is replaced by a fixed string, so the hash below never receives
        // null.
        if (imsi == null) {
            imsi = "000000";
        }

        imsi = HashUtil.hash(imsi, keyBytes);

        Attributes attr = new AttributesManagerDelegate(context).getAttributes("com.zenrivio.vsm");

        String mcsmaker = attr.getString("mcs_maker", "mfe");
        String mcsmodel = attr.getString("mcs_model", "android");
        // With no default, AFFID is emitted only when the attributes store actually holds
        // "mcs_affid".
        String affid = attr.getString("mcs_affid", defaultAffId);

        atoms.add(new ConfigEnvAtom("MCSMAKER", mcsmaker));
        atoms.add(new ConfigEnvAtom("MCSMODEL", mcsmodel));
        atoms.add(new ConfigEnvAtom("MCSSERIALNBR", serialNumber));
        atoms.add(new ConfigEnvAtom("MCS_URLM_CNBR", imsi));

        if (affid != null) {
            atoms.add(new ConfigEnvAtom("AFFID", affid));
        }
    }

    public static ConfigAtom[] buildConfigAtoms(final Context context) {
        // Set before any atoms are built, so the property and the XM_HOME atom carry the same
        // cached path.
        System.setProperty("com.zenrivio.mcs.home", getHomeDir(context));
        LinkedList<ConfigAtom> atoms = new LinkedList<ConfigAtom>();
        atoms.add(new ConfigEnvAtom("XM_HOME", getHomeDir(context)));
        addEnvAtoms(context, atoms);
        // Atom order is XM_HOME, MCSMAKER, MCSMODEL, MCSSERIALNBR, MCS_URLM_CNBR, then AFFID if
        // present, giving five or six entries.
        return atoms.toArray(new ConfigAtom[atoms.size()]);
    }
}
