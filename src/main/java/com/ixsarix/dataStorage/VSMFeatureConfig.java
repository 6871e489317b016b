package com.ixsarix.dataStorage;

import com.zenrivio.wsstorage.MSSComponentConfig;

/**
 * The sub-features of the virus scan component (vsm) (MSSComponentConfig.EVSM).
 */
public enum VSMFeatureConfig implements ComponentFeatureConfig {
    EScan_Now,
    ESafe_Dial;

    @Override
    public MSSComponentConfig getComponent() {
        return MSSComponentConfig.EVSM;
    }
}
