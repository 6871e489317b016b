package com.zenrivio.capability;

/**
 * A named device capability held by CapabilityRegistry and found through
 * {@link CapabilityLookup#getCapability(String)}.
 */
public interface Capability {
    /**
     * The name the capability is registered and looked up under, e.g. "mfe:badge".
     */
    String getName();

    /**
     * Checks whether the capability can be used on this device.
     */
    boolean isSupported();
}
