/*
 * Checks that values written through the AppConfigStore setters are still there after
 * ConfigTestSupport.restart. Each test also calls restart first, so no store is carried over from
 * an earlier test. The last check reads the raw shared preferences entry and requires it not to be
 * the plain text true.
 */
package com.ixsarix.dataStorage;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;

import com.zenrivio.wsstorage.ConfigTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppConfigStoreTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        ConfigTestSupport.restart();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void valuesSurviveRestart() throws Exception {
        AppConfigStore store = AppConfigStore.initBuddyUri(context);
        store.setHasPendingAuthSim(true);
        store.setSimTrackingEnabled(true);

        ConfigTestSupport.restart();
        AppConfigStore fresh = AppConfigStore.initBuddyUri(context);
        // After the restart a new instance is created, so the values must come from storage and
        // not from memory.
        assertNotSame(store, fresh);
        assertTrue(fresh.isHasPendingAuthSim());
        assertTrue(fresh.isSimTrackingEnabled());
        // Reads the flag's entry directly, without going through the store.
        String raw = context.getSharedPreferences("QuaveVexAppConfig", 0).getString("HAS_PENDING_AUTHSIM", null);
        assertNotEquals("true", raw);
    }
}
