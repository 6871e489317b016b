/*
 * Maps a PIN check result to the string resource id of its error message.
 */
package com.ixsarix.utils;

import com.zenrivio.resources.ResourceIds;
import com.zenrivio.utils.PINUtils;

public class WsPinErrorUtils extends PINUtils {
    public static int getPinErrorMessage(PIN_CHECK pinVal) {
        // -1 is returned for any PIN_CHECK value that has no case below.
        int msg = -1;
        switch (pinVal) {
            case WRONG_PIN:
                msg = ResourceIds.string.ws_pin_incorrect_msg;
                break;
            case FORMAT_ERROR:
                msg = ResourceIds.string.ws_pin_format_error_msg;
                break;
            case TEMP_PIN_EXPIRED:
                msg = ResourceIds.string.ws_pin_temp_expired_msg;
                break;
        }
        return msg;
    }
}
