package com.ixsarix.dataStorage;

import android.content.Context;

import com.zenrivio.wsstorage.ComponentConfig;
import com.zenrivio.wsstorage.MSSComponentConfig;

/**
 * The sub-features of the call and SMS filter component (csf). Each is licensed, shown and premium as its component
 * (MSSComponentConfig.ECSF) is.
 */
public enum CSFFeatureConfig implements ComponentConfig {
    EYes_List,
    ENo_List,
    EBlock_Texts,
    EBlocked_Log;

    @Override
    public boolean isEnabled(Context context) {
        return MSSComponentConfig.ECSF.isEnabled(context);
    }

    @Override
    public boolean isDisplayed(Context context) {
        return MSSComponentConfig.ECSF.isDisplayed(context);
    }

    @Override
    public boolean isPremium(Context context) {
        return MSSComponentConfig.ECSF.isPremium(context);
    }
}
