package com.zenrivio.dynamicbranding;

/**
 * Names the storage that received provisioning settings are written to when branding.cfg names
 * none under "provision_storage": the policy store (AppConfigStore), where the provisioning values
 * are read.
 */
final class ProvisionStorage {
    static final class Defaults {
        static final String NAME = "legacy.policy_manager";

        private Defaults() {
        }
    }

    private ProvisionStorage() {
    }
}
