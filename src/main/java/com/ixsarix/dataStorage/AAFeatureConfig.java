package com.ixsarix.dataStorage;

import com.zenrivio.wsstorage.MSSComponentConfig;

/**
 * The sub-features of the app alert component (aa) (MSSComponentConfig.EAppAlert).
 */
public enum AAFeatureConfig implements ComponentFeatureConfig {
    EPrivacy_Info,
    ELock_Apps,
    EAPP_MODES;

    @Override
    public MSSComponentConfig getComponent() {
        return MSSComponentConfig.EAppAlert;
    }
}
