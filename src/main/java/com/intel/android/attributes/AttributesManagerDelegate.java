/*
 * Gives callers an AttributesProvider that works whether or not the attributes service exists. The
 * constructor looks the service up once through ServiceManager. getAttributes then forwards to
 * that service, or, if the lookup found nothing, returns a private fallback whose getters echo
 * their defaults and whose key list is empty.
 */
package com.intel.android.attributes;

import android.content.Context;

import com.intel.android.logging.LogFacade;
import com.intel.android.service.ServiceManager;
import com.intel.android.util.ArrayUtils;

public final class AttributesManagerDelegate implements AttributesProvider {
    private final AttributesProvider provider;

    public AttributesManagerDelegate(Context context) {
        // The service is looked up only here, so this instance never uses a service registered
        // after construction; a registered object of another type makes the cast throw.
        provider = (AttributesProvider) ServiceManager.getInstance(context).findService("isec.attributes");
        if (provider == null) {
            LogFacade.warn("AttributesManagerDelegate", "Implementation not found.");
        }
    }

    @Override
    public Attributes getAttributes(String name) {
        Attributes attributes = null;
        if (provider != null) {
            attributes = provider.getAttributes(name);
        } else {
            // 5 is the warn priority; the message string is built only when that level will
            // actually be logged.
            if (LogFacade.isLoggable("AttributesManagerDelegate", 5)) {
                LogFacade.warn("AttributesManagerDelegate", "Retuning dummy attributes(" + name + ")");
            }
            attributes = new DummyAttributes();
        }
        return attributes;
    }

    private static class DummyAttributes implements Attributes {
        private DummyAttributes() { }

        @Override
        public int getInt(String key, int defaultValue) {
            return defaultValue;
        }

        @Override
        public long getLong(String key, long defaultValue) {
            return defaultValue;
        }

        @Override
        public String getString(String key, String defaultValue) {
            return defaultValue;
        }

        @Override
        public boolean getBoolean(String key, boolean defaultValue) {
            return defaultValue;
        }

        @Override
        public String[] getKeys() {
            return ArrayUtils.EMPTY_STRING_ARRAY;
        }
    }
}
