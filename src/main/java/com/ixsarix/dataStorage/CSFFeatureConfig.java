package com.ixsarix.dataStorage;

import com.zenrivio.wsstorage.MSSComponentConfig;

/**
 * The sub-features of the call and SMS filter component (csf) (MSSComponentConfig.ECSF).
 */
public enum CSFFeatureConfig implements ComponentFeatureConfig {
    EYes_List,
    ENo_List,
    EBlock_Texts,
    EBlocked_Log;

    @Override
    public MSSComponentConfig getComponent() {
        return MSSComponentConfig.ECSF;
    }
}
