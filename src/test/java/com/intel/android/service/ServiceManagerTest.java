/*
 * Tests three things in ServiceManager: the order of initialization, name and alias lookup, and
 * replacing a service. Named is a BaseService that may look up one dependency by name inside
 * initialize3, then appends its own name to the shared order list. The list therefore records the
 * sequence in which the services finished their own work. Each test starts from Services.fresh, so
 * no service registered by another test remains.
 */
package com.intel.android.service;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServiceManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shared by every Named in one test, and filled in the order their initialize3 calls reach the
     * add.
     */
    private final List<String> order = new ArrayList<>();

    private class Named extends BaseService {
        final String name;
        final String dependency;
        Service2 found;

        Named(String name, String dependency) {
            super(context);
            this.name = name;
            this.dependency = dependency;
        }

        @Override
        public String getName2() {
            return name;
        }

        @Override
        public void initialize3() {
            if (dependency != null) {
                // A lookup made during initialization can start the dependency's initialization
                // first, and the order assertion relies on that.
                found = ServiceManager.getInstance(context).findService(dependency);
            }
            // Appended after the lookup, so a dependency initialized by that lookup appears
            // earlier in the list.
            order.add(name);
            super.initialize3();
        }
    }

    @Test
    public void initializesInOrderResolvingAliasesAndCycles() throws Exception {
        ServiceManager manager = Services.fresh(context);
        final Named a = new Named("a", "alias-of-c");
        final Named b = new Named("b", "a");
        final Named c = new Named("c", "b");
        // A one-element array so the lambda listener can change the flag.
        final boolean[] ready = {false};
        ServiceProvider provider = new ServiceProvider() {
            @Override
            public Collection<Object> getProvidedItems() {
                // The provider hands over the services and a Listener together; the test expects
                // the listener to have run once initialize2 returns.
                return Arrays.<Object>asList(a, b, c, (ServiceManager.Listener) () -> ready[0] = true);
            }

            @Override
            public String resolveAlias(String name) {
                // Only alias-of-c resolves; null means no alias for any other name.
                return "alias-of-c".equals(name) ? "c" : null;
            }
        };

        manager.initialize2(provider);

        assertTrue(manager.isInitialized());
        assertTrue(ready[0]);
        // a pulls c forward through its alias, c pulls b, and b's call back to a is cut.
        assertEquals(Arrays.asList("b", "c", "a"), order);
        // Each lookup got the instance, even for a service whose initialization was still in
        // progress, as b finding a shows.
        assertSame(c, a.found);
        assertSame(b, c.found);
        assertSame(a, b.found);
        assertSame(b, manager.findService("b"));
        assertNull("aliases end with initialization", manager.findService("alias-of-c"));
    }

    @Test
    public void replacingAServiceKeepsItsPlaceAndSecondInitializeIsIgnored() throws Exception {
        ServiceManager manager = Services.fresh(context);
        Named first = new Named("x", null);
        Named second = new Named("x", null);
        // addService returns the service already registered under the same name, and null when
        // there was none.
        assertNull(manager.addService(first));
        manager.addService(new Named("y", null));
        assertSame(first, manager.addService(second));

        manager.initialize2();
        // The second call has no effect, so no name is appended twice.
        manager.initialize2();

        // x keeps its first position although its replacement was added after y.
        assertEquals(Arrays.asList("x", "y"), order);
        assertSame(second, manager.findService("x"));
    }
}
