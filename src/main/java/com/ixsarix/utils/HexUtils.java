/*
 * Formats bytes and ints as uppercase hexadecimal text. toHexString gives a flat string with two
 * digits per byte. hexDump gives a multi-line dump with 16 bytes per line and a
 * printable-character column, and each line starts with its offset, rendered through intToHex and
 * intToBytes.
 */
package com.ixsarix.utils;

public class HexUtils {

    private static final char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'A', 'B', 'C', 'D', 'E', 'F'
    };

    public static String intToHex(int i) {
        return toHexString(intToBytes(i));
    }

    public static String hexDump(byte[] buffer) {
        return hexDump(buffer, 0, buffer.length);
    }

    public static String hexDump(byte[] buffer, int offset, int length) {
        StringBuilder str = new StringBuilder();
        byte[] ascii = new byte[16];
        int j = 0;

        str.append("\n0x");
        str.append(intToHex(offset));

        for (int i = offset; i < offset + length; j++, i++) {
            if (j == 16) {
                str.append(" ");
                for (int k = 0; k < ascii.length; k++) {
                    // Only bytes strictly between space and '~' are printed as characters. Space,
                    // '~', control bytes and negative bytes all become '.'.
                    if (ascii[k] > (byte)' ' && ascii[k] < (byte)'~') {
                        str.append(new String(ascii, k, 1));
                    } else {
                        str.append(".");
                    }
                }
                j = 0;
                str.append("\n0x");
                str.append(intToHex(i));
            }
            str.append(" ");
            // The shift with >>> 4 followed by & 0x0F takes the high nibble even for negative
            // bytes, so 0xAB prints as "AB".
            str.append(HEX_DIGITS[(buffer[i] >>> 4) & 0x0F]);
            str.append(HEX_DIGITS[buffer[i] & 0x0F]);
            ascii[j] = buffer[i];
        }

        if (j != 16) {
            // We didn't fill an entire line, so pad with spaces
            for (int k = 0; k < (16 - j) * 3 + 1; k++) {
                str.append(" ");
            }
            for (int k = 0; k < j; k++) {
                if (ascii[k] > (byte)' ' && ascii[k] < (byte)'~') {
                    str.append(new String(ascii, k, 1));
                } else {
                    str.append(".");
                }
            }
        }

        return str.toString();
    }

    public static String toHexString(byte[] buffer) {
        return toHexString(buffer, 0, buffer.length);
    }

    public static String toHexString(byte[] buffer, int offset, int length) {
        char[] s = new char[length * 2];
        for (int i = offset, j = 0, k; i < offset + length;) {
            // Each byte is sign-extended into k; the masks keep only its two nibbles, so the sign
            // bits never reach the output.
            k = buffer[i++];
            s[j++] = HEX_DIGITS[(k >>> 4) & 0x0F];
            s[j++] = HEX_DIGITS[k & 0x0F];
        }
        return new String(s);
    }

    /**
     * Big-endian order: 0x12345678 gives {0x12, 0x34, 0x56, 0x78}, so intToHex(16) returns
     * "00000010".
     */
    public static byte[] intToBytes(int i) {
        byte[] bytes = new byte[4];
        bytes[3] = (byte)(i & 0xFF);
        bytes[2] = (byte)((i >> 8) & 0xFF);
        bytes[1] = (byte)((i >> 16) & 0xFF);
        bytes[0] = (byte)((i >> 24) & 0xFF);
        return bytes;
    }
}
