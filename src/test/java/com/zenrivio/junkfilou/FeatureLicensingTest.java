/*
 * Robolectric tests of feature licensing as read through JunkFilouDelegate. Before each test, a
 * fresh service manager is given a storage service and a JunkFilouImpl with a
 * FeatureLicenseProvider child. The component bitmasks are then seeded, and the EULA and
 * activation flags are both set true. Each test changes the licence type or the stored flags, then
 * checks feature visibility, premium status, enablement and subscription type.
 */
package com.zenrivio.junkfilou;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;

import com.intel.android.service.ServiceManager;
import com.intel.android.service.Services;
import com.intel.android.storage.StorageManager;
import com.ixsarix.dataStorage.AppConfigStore;
import com.zenrivio.fw.ws.FeatureLicenseProvider;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.ConfigManager.Configuration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

/**
 * Feature licensing: JunkFilouDelegate -> "mfe.mls" (JunkFilouImpl) -> FeatureLicenseProvider,
 * answering from the component configs, the activation state and the stored licence type.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FeatureLicensingTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private AppConfigStore store;
    private ConfigManager config;

    @Before
    public void startLicenseService() throws Exception {
        // Clearing the delegate's static SHARED_IMPL by reflection makes delegates created later
        // bind to the service registered here, not to one kept from an earlier test.
        Field shared = JunkFilouDelegate.class.getDeclaredField("SHARED_IMPL");
        shared.setAccessible(true);
        shared.set(null, null);
        ServiceManager manager = Services.fresh(context);
        JunkFilouImpl licenses = new JunkFilouImpl(context);
        // The provider is added as a child of the licence service before that service is
        // registered and the manager is initialized.
        licenses.addChild(new FeatureLicenseProvider(context));
        manager.addService(new StorageManager(context));
        manager.addService(licenses);
        manager.initialize2();

        // The store is initialized, reinitialized and initialized again. The instance returned by
        // the last call is the one the tests change.
        AppConfigStore.initBuddyUri(context);
        AppConfigStore.reinitialize(context);
        store = AppConfigStore.initBuddyUri(context);
        config = ConfigManager.getInstance(context);
        // ws (bit 1) is free; vsm (bit 2) is shown and is only in the trial and paid masks.
        config.setConfigValue(Configuration.MSS_FREE_ENUM, 1);
        // A mask of 3 sets both bits, so the trial and paid masks hold ws and vsm, and a display
        // mask of 3 makes both visible.
        config.setConfigValue(Configuration.MSS_TRIAL_ENUM, 3);
        config.setConfigValue(Configuration.MSS_PAID_ENUM, 3);
        config.setConfigValue(Configuration.MSS_DISPLAY_ENUM, 3);
        store.setEulaAccepted(true);
        // Both flags start true, and the paid-licence test turns them off one at a time.
        store.setActivated(true);
    }

    @Test
    public void premiumFeatureOfUnlicensedInstallIsNotEnabled() {
        // With licence type 0, subscription type 0 is reported, and vsm stays visible but
        // disabled.
        config.setConfigValue(Configuration.LICENSE_TYPE, 0);
        JunkFilouApi licenses = new JunkFilouDelegate(context);

        assertEquals(0, licenses.getSubscriptionType2());
        assertTrue(licenses.isFeatureVisible2("vsm"));
        assertTrue(licenses.isFeaturePremium2("vsm"));
        assertFalse("premium feature without a licence", licenses.isFeatureEnabled2("vsm"));
        // ws is in the free mask, so it is not premium.
        assertFalse(licenses.isFeaturePremium2("ws"));
        assertFalse("unknown feature", licenses.isFeatureVisible2("no.such.feature"));
    }

    @Test
    public void paidLicenceEnablesPremiumFeatureOnlyWhenActivatedOrEulaSuffices() {
        // Licence type 3 is reported as subscription type 3, and both features are enabled while
        // the EULA and activation flags are set.
        config.setConfigValue(Configuration.LICENSE_TYPE, 3);
        JunkFilouApi licenses = new JunkFilouDelegate(context);

        assertEquals(3, licenses.getSubscriptionType2());
        assertTrue(licenses.isFeatureEnabled2("vsm"));
        assertTrue(licenses.isFeatureEnabled2("ws"));

        store.setActivated(false);
        // vsm needs no activation once the EULA is accepted; ws does.
        assertTrue(licenses.isFeatureEnabled2("vsm"));
        assertFalse(licenses.isFeatureEnabled2("ws"));

        store.setEulaAccepted(false);
        // With the EULA no longer accepted, vsm is disabled as well.
        assertFalse(licenses.isFeatureEnabled2("vsm"));
    }

    @Test
    public void previousSubscriptionTypeComesFromTheExpiryFlags() {
        // This test sets no licence type; the result depends only on the two expiry flags. Both
        // false gives 0, free alone gives 2, and with trial also set the result is 1, so trial
        // takes precedence.
        JunkFilouApi licenses = new JunkFilouDelegate(context);
        store.setSubscriptionTrialAtExpiry(false);
        store.setSubscriptionFreeAtExpiry(false);
        assertEquals(0, licenses.getPreviousSubscriptionType2());
        store.setSubscriptionFreeAtExpiry(true);
        assertEquals(2, licenses.getPreviousSubscriptionType2());
        store.setSubscriptionTrialAtExpiry(true);
        assertEquals("trial wins", 1, licenses.getPreviousSubscriptionType2());
    }
}
