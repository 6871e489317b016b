package com.zenrivio.utils;

import com.ixsarix.exceptions.OverflowException;

/**
 * Parses the decimal numbers of the command exchange (server and client sequence numbers, wipe
 * feature sets). A value beyond the int range throws OverflowException; other bad text throws
 * NumberFormatException.
 */
public final class SequenceNumberParser {

    private SequenceNumberParser() {
    }

    public static int parse(String text) {
        String digits = text.trim();
        if (digits.length() == 0) {
            throw new NumberFormatException("empty sequence number");
        }
        long value = 0;
        for (int i = 0; i < digits.length(); i++) {
            int digit = Character.digit(digits.charAt(i), 10);
            if (digit < 0) {
                throw new NumberFormatException(text);
            }
            value = value * 10 + digit;
            if (value > Integer.MAX_VALUE) {
                throw new OverflowException();
            }
        }
        return (int) value;
    }
}
