package com.ixsarix.dataStorage;

import android.content.Context;

import com.zenrivio.wsstorage.ComponentConfig;
import com.zenrivio.wsstorage.MSSComponentConfig;

/**
 * A sub-feature of one component: licensed, shown and premium as that component is.
 */
interface ComponentFeatureConfig extends ComponentConfig {
    MSSComponentConfig getComponent();

    @Override
    default boolean isEnabled(Context context) {
        return getComponent().isEnabled(context);
    }

    @Override
    default boolean isDisplayed(Context context) {
        return getComponent().isDisplayed(context);
    }

    @Override
    default boolean isPremium(Context context) {
        return getComponent().isPremium(context);
    }
}
