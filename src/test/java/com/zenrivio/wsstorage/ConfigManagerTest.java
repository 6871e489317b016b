/*
 * Robolectric tests of ConfigManager storage. They check that typed values persist across a
 * restart and are stored encrypted under the device key, and that removed values fall back to
 * their defaults. Values needing a config-specific method throw, the licence type selects the
 * component mask, and stored EULA records decide suppression. Each test begins with
 * ConfigTestSupport.restart(), after which getInstance returns a new instance. Raw database access
 * goes through StateManager.storage, opened and closed inside a block synchronized on
 * DBAdapter.lock.
 */
package com.zenrivio.wsstorage;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;

import com.zenrivio.encryption.AESEncryption;
import com.zenrivio.exceptions.UseConfigSpecificMethod;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigManagerTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        ConfigTestSupport.restart();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void typedValueIsStoredEncryptedAndSurvivesRestart() throws Exception {
        ConfigManager cm = ConfigManager.getInstance(context);
        // With nothing stored, the default of 60 is returned.
        assertEquals(60, cm.getIntConfig(ConfigManager.Configuration.SERVER_TIMEOUT_SECS));

        cm.setConfigValue(ConfigManager.Configuration.SERVER_TIMEOUT_SECS, 90);
        ConfigTestSupport.restart();
        ConfigManager fresh = ConfigManager.getInstance(context);
        // A new instance after the restart means the 90 below must come from storage, not from the
        // earlier instance's memory.
        assertNotSame(cm, fresh);
        assertEquals(90, fresh.getIntConfig(ConfigManager.Configuration.SERVER_TIMEOUT_SECS));

        // name_value holds the ciphertext under the device key
        String key = StateManager.getInstance(context).getDeviceKey();
        assertNotNull(key);
        String raw;
        // Opening, reading and closing the storage run as one step while DBAdapter.lock is held.
        synchronized (DBAdapter.lock) {
            StateManager.storage.open();
            raw = StateManager.storage.getRawConfigValue("SERVER_TIMEOUT_SECS").getValue();
            StateManager.storage.close();
        }
        assertNotEquals("90", raw);
        // The stored text differs from "90", and decrypting it with the device key gives back
        // "90".
        assertEquals("90", AESEncryption.decrypt(raw, key));
    }

    @Test
    public void removingAValueFallsBackToTheDefault() {
        ConfigManager cm = ConfigManager.getInstance(context);
        cm.setConfig(ConfigManager.Configuration.CLU_ENABLED, "true");
        assertTrue(cm.getBooleanConfig(ConfigManager.Configuration.CLU_ENABLED));
        cm.removeConfigValue(ConfigManager.Configuration.CLU_ENABLED.name());
        // After removal by name, CLU_ENABLED reads false again, the value it has when unset.
        assertFalse(cm.getBooleanConfig(ConfigManager.Configuration.CLU_ENABLED));
    }

    @Test
    public void settingWithoutValueAsksForTheSpecificMethod() {
        ConfigManager cm = ConfigManager.getInstance(context);
        try {
            // With no build tag configured, asking for BUILD_TAG throws UseConfigSpecificMethod
            // instead of returning a value.
            cm.getSpecificConfigValue(ConfigManager.Configuration.BUILD_TAG);
            fail("no build tag is configured");
        } catch (UseConfigSpecificMethod expected) {
        }
        assertNull(cm.getConfig(ConfigManager.Configuration.ALLOW_MCC_MNC));
    }

    @Test
    public void freshInstallIsNotLicensedAndMaskFollowsLicenceType() {
        ConfigManager cm = ConfigManager.getInstance(context);
        assertFalse(cm.isPaidLicense());
        assertFalse(cm.isTrialLicense());
        // On a fresh install the EWS component is disabled as well.
        assertFalse(MSSComponentConfig.EWS.isEnabled(context));

        cm.setConfigValue(ConfigManager.Configuration.MSS_FREE_ENUM, "0");
        cm.setConfigValue(ConfigManager.Configuration.MSS_PAID_ENUM, "1");
        // With a free mask of "0", a paid mask of "1" and no licence type, the current mask is the
        // free one, 0. Setting licence type "3" makes the licence paid and the mask 1.
        assertEquals(0L, cm.getCurrentMssEnum());
        cm.setConfigValue(ConfigManager.Configuration.LICENSE_TYPE, "3");
        assertTrue(cm.isPaidLicense());
        assertEquals(1L, cm.getCurrentMssEnum());
    }

    @Test
    public void acceptedEulaRecordSuppressesTheEula() {
        ConfigManager cm = ConfigManager.getInstance(context);
        assertFalse(cm.isEulaSuppressed());
        synchronized (DBAdapter.lock) {
            StateManager.storage.open();
            StateManager.storage.insertEula("EULA_DECLINED", 1000L, 2000L);
            StateManager.storage.close();
        }
        // A declined record neither suppresses the EULA nor sets the stored flag.
        assertFalse(cm.isEulaSuppressed());
        assertFalse(cm.isStoredFlagSet());
        synchronized (DBAdapter.lock) {
            StateManager.storage.open();
            StateManager.storage.insertEula("EULA_ACCEPTED", 1000L, 2000L);
            StateManager.storage.close();
        }
        assertTrue(cm.isEulaSuppressed());
        // With the accepted record inserted as (1000, 2000), the stored long is 1000, the first of
        // the two numbers.
        assertEquals(1000L, cm.getStoredLong());
        // StateManager reports the EULA as accepted from the same record.
        assertTrue(StateManager.getInstance(context).isEulaAccepted());
    }
}
