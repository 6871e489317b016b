/*
 * Attaches a FeatureLicenseProvider child to certain plugins as the AgentRegistry accepts them.
 * The registry's application context is used to build that child.
 */
package com.quavevex.suite;

import android.content.Context;

import com.intel.android.inflate.Inflater;
import com.zenrivio.framework.AgentRegistry;
import com.zenrivio.fw.ws.FeatureLicenseProvider;
import com.zenrivio.junkfilou.JunkFilouApi;

public class ComponentInjector extends AgentRegistry {
    public ComponentInjector(Context context) {
        super(context);
    }

    @Override
    protected Object acceptPlugin(Object obj) {
        // Both type checks must pass: an object that is a JunkFilouApi but not an
        // Inflater.Callback is returned without a child, and the same object is returned in every
        // case.
        if (obj instanceof JunkFilouApi && obj instanceof Inflater.Callback)
            ((Inflater.Callback) obj).addChild(new FeatureLicenseProvider(appContext));
        return obj;
    }
}
