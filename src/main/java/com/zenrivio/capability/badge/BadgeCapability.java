package com.zenrivio.capability.badge;

import com.zenrivio.capability.Capability;

/**
 *
 * Description: Developer API for indicuting an action around
 *              application icon. Such as indicating new email
 *              arrived.
 *
 *
 */
public interface BadgeCapability extends Capability
{
    /**
     * Sets the count displayed on the application icon
     * @param receiverClass Class name of the component
     * @param count Count to be set
     */
    void setBadge2(String receiverClass, int count);
}
