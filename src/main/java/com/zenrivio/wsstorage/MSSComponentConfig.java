/*
 * Lists product components, each with one bit in a long mask, an activation flag and optional
 * FeatureCheck restrictions. A component counts as enabled, licensed or displayed when all its
 * bits are set in the matching mask from ConfigManager and every restriction allows it. isPremium
 * builds on isDisplayed and the free mask. EEnabled has value 0 and no restrictions, so it matches
 * any mask.
 */
package com.zenrivio.wsstorage;

import android.content.Context;

import com.zenrivio.utils.AlwaysAllowRestriction;
import com.zenrivio.utils.ArpChecker;
import com.zenrivio.utils.CachedFeatureCheck;
import com.zenrivio.utils.FeatureCheck;
import com.zenrivio.utils.PhoneTypeRestriction;
import com.zenrivio.utils.SdkVersionCheck;

public enum MSSComponentConfig implements ComponentConfig {

    EEnabled(0L), 
    EWS(1L), 
    EVSM(2L, false), 
    ESiteAdvisor(4L, false), 
    ECSF(8L, false, 
            PhoneTypeRestriction.getInstance(0, true)), 
    EAppAlert(16L, false), 
    EAppLock(32L, false, AlwaysAllowRestriction.getInstance()), 
    EMcAfeeModes(64L, false, AlwaysAllowRestriction.getInstance()), 
    EDialerProtection(128L, false, 
            PhoneTypeRestriction.getInstance(0, true),
            SdkVersionCheck.getInstance(17, true)), 
    EWiFiProtection(256L, false,
            ArpChecker.getInstance()),       
    EBO(512L, false),
    EMC(1024L, false),
    EDM(2048L, false),
    ESC(4096L, false),
    EWear(8192L, false, CachedFeatureCheck.getInstance())
    ;

    private long lEnumVal;

    /**
     * Defaults to true, and only the constructors that take a flag change it, so EEnabled and EWS
     * require activation.
     */
    private boolean mActivationRequired = true;

    /**
     * Stays null for constants declared without restrictions, which checkRestrictions treats as
     * passing.
     */
    private FeatureCheck[] mRestrictions = null;

    MSSComponentConfig(long val, boolean activationRequired,
                FeatureCheck... restrictions) {
        this(val, activationRequired);
        this.mRestrictions = restrictions;
    }

    MSSComponentConfig(long val) {
        lEnumVal = val;
    }

    MSSComponentConfig(long val, boolean activationRequired) {
        this(val);
        mActivationRequired = activationRequired;
    }

    /**
     * To check the value of the configuration value against the specified mask
     * value. Returns true if the component is a valid entity in the mask.
     * 
     * @param configMask
     * @return true, if match is found, false otherwise
     */
    private boolean matchesMask(long configMask) {
        // For example, EWiFiProtection (256) against mask 272 gives 272 & 256 = 256, a match.
        // Against mask 255 it gives 0, no match.
        long matchMask = configMask & lEnumVal;
        return (matchMask == lEnumVal) ? true : false;
    }

    /**
     * To check the any restriction, if any has been activated for
     * the component configuration value
     * 
     * @return true, if restriction check passed else false
     */
    private boolean checkRestrictions(Context context) {
        if ( mRestrictions != null ) {
            // Stops at the first FeatureCheck that refuses, so later checks are not called.
            for ( FeatureCheck restric : mRestrictions) {
                boolean isValid = restric.isAllowed(context);
                if ( !isValid ) {
                    return false;
                }
            }
        }
        return true;
    }

     public boolean isActivationRequired() {
         return mActivationRequired;
     }
     
     @Override
     public boolean isEnabled(Context context) {
         return matchesMask(ConfigManager.getInstance(context)
                 .getCurrentMssEnum())
                 && checkRestrictions(context);
     }

    public boolean isEnabledForLevel(Context context, int mssLevel) {
        ConfigManager conf = ConfigManager.getInstance(context);
        return (matchesMask(conf.getMssLicenseEnum(mssLevel)) 
                && checkRestrictions(context));
    }

    @Override
    public boolean isDisplayed(Context context) {
        return matchesMask(ConfigManager.getInstance(context) .getMssDisplayEnum()) 
                && checkRestrictions(context);
    }

    @Override
    public boolean isPremium(Context context) {
        // Premium when the component is not displayed, including when a restriction fails, or when
        // it is absent from the free mask. A displayed component in the free mask is not premium.
        return !(isDisplayed(context)) || !matchesMask(ConfigManager.getInstance(context).getMssFreeEnum());
    }
}
