package com.ixsarix.dataStorage;

import android.content.Context;

import com.zenrivio.wsstorage.ComponentConfig;
import com.zenrivio.wsstorage.MSSComponentConfig;

/**
 * The sub-features of the app alert component (aa). Each is licensed, shown and premium as its component
 * (MSSComponentConfig.EAppAlert) is.
 */
public enum AAFeatureConfig implements ComponentConfig {
    EPrivacy_Info,
    ELock_Apps,
    EAPP_MODES;

    @Override
    public boolean isEnabled(Context context) {
        return MSSComponentConfig.EAppAlert.isEnabled(context);
    }

    @Override
    public boolean isDisplayed(Context context) {
        return MSSComponentConfig.EAppAlert.isDisplayed(context);
    }

    @Override
    public boolean isPremium(Context context) {
        return MSSComponentConfig.EAppAlert.isPremium(context);
    }
}
