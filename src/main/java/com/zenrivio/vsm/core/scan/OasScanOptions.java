/*
 * Mutable options for OasAppInstallScan: the app priority flag and the extra verbose flag.
 */
package com.zenrivio.vsm.core.scan;

public final class OasScanOptions {
    public OasScanOptions() {
    }

    public boolean enabled = false;
    public boolean verbose = false;
}
