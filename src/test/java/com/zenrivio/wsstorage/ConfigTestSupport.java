package com.zenrivio.wsstorage;

import java.lang.reflect.Field;

/**
 * Drops the configuration singletons (ConfigManager, StateManager with its shared DBAdapter and
 * key, AppConfigStore) so the next getInstance reads everything back from storage, as after an
 * app restart.
 */
public final class ConfigTestSupport {
    private ConfigTestSupport() {
    }

    public static void restart() throws Exception {
        clear(ConfigManager.class, "instance");
        clear(StateManager.class, "instance");
        clear(StateManager.class, "storage");
        clear(StateManager.class, "deviceKey");
        clear(StateManager.class, "deviceId");
        try {
            clear(Class.forName("com.ixsarix.dataStorage.AppConfigStore"), "instance");
        } catch (ClassNotFoundException e) {
            // not on the class path of this test
        }
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
