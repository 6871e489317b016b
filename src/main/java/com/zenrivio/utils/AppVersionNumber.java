/*
 * Parses a dotted version string into major, minor and patch numbers and compares two versions on
 * major, then minor.
 */
package com.zenrivio.utils;

import com.intel.android.logging.LogFacade;

public class AppVersionNumber {

    private int major;

    private int minor;

    private int patch;

    private static final String BTAG = "AppVersionNumber";

    /**
     * Tokens beyond the third are ignored, and missing parts stay 0. A non-numeric token stops
     * parsing, so "2.x.5" keeps major 2, minor 0 and patch 0.
     */
    public AppVersionNumber(String version) {        
        String[] tokens = version.split("\\.");
        try {
            if (tokens.length > 0) {
                this.major = Integer.parseInt(tokens[0]);
            }

            if (tokens.length > 1) {
                this.minor = Integer.parseInt(tokens[1]);
            }

            if (tokens.length > 2) {
                this.patch = Integer.parseInt(tokens[2]);
            }
        } catch (NumberFormatException e) {
            LogFacade.error(BTAG, "can't parse the app version " + e);
        }
    }

    /**
     * Returns other minus this on major, or on minor when the majors tie, and turns any result of
     * zero or below into -1. Example: this 1.2 against other 1.5 gives 3; this 2.0 against other
     * 1.9 gives -1.
     */
    public int compareTo(AppVersionNumber other) {
        int result = other.major - this.major;

        if (result == 0) {
            result = other.minor - this.minor;
        }
        if (result <= 0) {
            result = -1;
        }
        return result;
    }

}
