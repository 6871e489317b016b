/*
 * Robolectric tests that ProductProperties, UserProperties and DeviceProperties return values
 * backed by the app's stored configuration and state. Setup registers a storage service with a
 * WSStorageAgent child on a fresh service manager and initializes it. It then reinitializes
 * AppConfigStore. Each test changes ConfigManager or the store and reads the matching property
 * back by key.
 */
package com.zenrivio.property;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;

import com.intel.android.service.ServiceManager;
import com.intel.android.service.Services;
import com.intel.android.storage.StorageManager;
import com.ixsarix.dataStorage.AppConfigStore;
import com.zenrivio.fw.ws.WSStorageAgent;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.ConfigManager.Configuration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Product/Device/UserProperties answer from the provider.* storages, else from their built-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PropertiesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private AppConfigStore store;

    @Before
    public void registerProviders() throws Exception {
        ServiceManager manager = Services.fresh(context);
        StorageManager storages = new StorageManager(context);
        // As framework.xml does: the provider.* items come from the WS storage agent.
        storages.addChild(new WSStorageAgent(context, null));
        manager.addService(storages);
        manager.initialize2();
        AppConfigStore.initBuddyUri(context);
        AppConfigStore.reinitialize(context);
        // The instance returned by this last init call is the one the tests change.
        store = AppConfigStore.initBuddyUri(context);
    }

    @Test
    public void productPropertiesComeFromTheProductProvider() {
        // The provider's alias wins over the built-in (the package name).
        assertEquals("mms", ProductProperties.getString(context, "product_alias"));
        // The unified pair is stored as one comma-separated string: "123,abc" splits into affid
        // "123" and sku "abc".
        ConfigManager.getInstance(context).setStringConfig(Configuration.AFFID_SKU_PAIR_UNIFIED.name(), "123,abc");
        assertEquals("123", ProductProperties.getString(context, "product_affid"));
        assertEquals("abc", ProductProperties.getString(context, "product_sku"));
    }

    @Test
    public void userAndDevicePropertiesFollowTheStoredState() {
        // Flipping the EULA flag from false to true changes the next read, so the property follows
        // the store rather than a value read earlier.
        store.setEulaAccepted(false);
        assertFalse(UserProperties.getBoolean(context, "user_accepted_eula"));
        store.setEulaAccepted(true);
        assertTrue(UserProperties.getBoolean(context, "user_accepted_eula"));

        store.setDeviceStatus("1");
        // The device status is read back as the same string it was stored with.
        assertEquals("1", DeviceProperties.getString(context, "device_status"));
    }
}
