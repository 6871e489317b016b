/*
 * Implements the attributes service. addChild filters the children handed over during inflation
 * and keeps only initializers. getAttributes first calls checkInitialized and then builds
 * preferences-backed attributes for the requested name.
 */
package com.intel.android.attributes;

import android.content.Context;

import com.intel.android.inflate.Inflater;
import com.intel.android.logging.LogFacade;
import com.intel.android.service.BaseService;

import java.util.LinkedList;

/**
 * Service behind isec.attributes. It collects AttributesInitializer items during inflation and
 * runs them in initialize3().
 */
public class AttributesManagerImpl extends BaseService implements AttributesProvider, Inflater.Callback<Object> {
    private final LinkedList<AttributesInitializer> initializers = new LinkedList<AttributesInitializer>();

    public AttributesManagerImpl(Context context) {
        super(context);
    }

    @Override
    public void initialize3() {
        // Initializers run in insertion order, before super.initialize3(). Clearing the list means
        // a second initialize3() runs none.
        for (AttributesInitializer initializer : initializers) {
            initializer.initialize(getContext());
        }
        initializers.clear();
        super.initialize3();
    }

    @Override
    public Attributes getAttributes(String attributesName) {
        // Each call makes a new PreferencesAttributes and nothing is cached, so two calls with one
        // name read the same preferences node through separate objects.
        checkInitialized();
        return new PreferencesAttributes(attributesName);
    }

    @Override
    public void onInflateFinished() {
    }

    @Override
    public String getName2() {
        // The same string that AttributesManagerDelegate passes to findService.
        return "isec.attributes";
    }

    @Override
    public void addChild(Object item) {
        // Items of any other type are not kept; they are only reported at warn priority when that
        // level is loggable.
        if (item instanceof AttributesInitializer) {
            initializers.add((AttributesInitializer)item);
        } else if (LogFacade.isLoggable("AttributesManagerImpl", 5)) {
            LogFacade.warn("AttributesManagerImpl", "addItem() doesn't support " + item.getClass());
        }
    }
}
