package com.ixsarix.dataStorage;

import android.content.Context;

import com.zenrivio.wsstorage.ComponentConfig;
import com.zenrivio.wsstorage.MSSComponentConfig;

/**
 * The sub-features of the virus scan component (vsm). Each is licensed, shown and premium as its component
 * (MSSComponentConfig.EVSM) is.
 */
public enum VSMFeatureConfig implements ComponentConfig {
    EScan_Now,
    ESafe_Dial;

    @Override
    public boolean isEnabled(Context context) {
        return MSSComponentConfig.EVSM.isEnabled(context);
    }

    @Override
    public boolean isDisplayed(Context context) {
        return MSSComponentConfig.EVSM.isDisplayed(context);
    }

    @Override
    public boolean isPremium(Context context) {
        return MSSComponentConfig.EVSM.isPremium(context);
    }
}
