/*
 * Checks attribute lookup through AttributesManagerDelegate before and after an
 * AttributesManagerImpl service is registered and initialized on a fresh ServiceManager. Before
 * registration the delegate still answers, giving the caller's defaults and no keys. Afterwards
 * the values come from the java.util.prefs user node that has the same name as the attribute set.
 * The node is written before initialize2 and removed in the finally block, so later tests start
 * without it.
 */
package com.intel.android.attributes;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;

import com.intel.android.service.ServiceManager;
import com.intel.android.service.Services;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.prefs.Preferences;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AttributesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void serviceServesPreferencesAndDelegateFallsBackToDefaults() throws Exception {
        ServiceManager manager = Services.fresh(context);
        // No attributes service is registered yet, yet the delegate still returns an Attributes
        // that answers with the given default 3 and an empty key array.
        Attributes missing = new AttributesManagerDelegate(context).getAttributes("test.attrs");
        assertEquals(3, missing.getInt("n", 3));
        assertEquals(0, missing.getKeys().length);

        Preferences node = Preferences.userRoot().node("test.attrs");
        try {
            node.putInt("n", 8);
            node.put("s", "text");
            manager.addService(new AttributesManagerImpl(context));
            // The preferences are written before this call, so the service finds them when it
            // initializes.
            manager.initialize2();

            Attributes attrs = new AttributesManagerDelegate(context).getAttributes("test.attrs");
            assertEquals(8, attrs.getInt("n", 3));
            assertEquals("text", attrs.getString("s", null));
            // A key absent from the node falls back to the caller's default, here true.
            assertTrue(attrs.getBoolean("absent", true));
            String[] keys = attrs.getKeys();
            // Sorted because the assertion must not depend on the order getKeys returns.
            Arrays.sort(keys);
            assertArrayEquals(new String[] {"n", "s"}, keys);
        } finally {
            // Removing the node even when an assertion fails keeps its values out of other tests.
            node.removeNode();
        }
    }
}
