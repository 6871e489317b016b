package com.quavevex.suite;

import com.intel.android.service.Service2;
import com.intel.android.service.ServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the program on Robolectric, the Android host here: Robolectric creates the application
 * named in the manifest (MMSApplication), as Android does. This prints what came up. Run it with
 * the README's start command; plain `mvn test` does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    static final String[] SERVICES = {"isec.attributes", "isec.storage", "mfe.sustention",
            "mfe.sequential-receiver", "mfe.network", "mfe.schedule", "mfe:CapabilityManager", "mfe.mls",
            "mfe.reporting", "mfe.messaging", "mfe.dynamic-branding", "mfe.command", "mfe.activity_plugin",
            "mfe.component"};

    @Test
    public void start() {
        ServiceManager manager = ServiceManager.getInstance(RuntimeEnvironment.getApplication());
        manager.waitInitialization();
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        for (String name : SERVICES) {
            Service2 service = manager.findService(name);
            System.out.println("  " + name + " -> " + (service == null ? "(none)" : service.getClass().getName()));
        }
        System.out.println("Services ready: " + manager.isInitialized());
    }
}
