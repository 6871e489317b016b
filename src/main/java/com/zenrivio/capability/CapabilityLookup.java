package com.zenrivio.capability;

/**
 * The interface to lookup for {@link com.zenrivio.capability.Capability}.
 */
public interface CapabilityLookup {
    /**
     * Finds out an instance of {@link com.zenrivio.capability.Capability} according to its name.
     * 
     * @param name The name of {@link com.zenrivio.capability.Capability}.
     * @return The instance of {@link com.zenrivio.capability.Capability} or {@code null} if not found.
     */
    public Capability getCapability(String name);
}
