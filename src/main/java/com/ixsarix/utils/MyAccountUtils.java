/*
 * Checks only a password's format. It returns FORMAT_ERROR when StringUtils.containsNoTilde
 * rejects the string or throws, for example on null input, and FORMAT_OK otherwise.
 * CORRECT_PASSWORD and WRONG_PASSWORD are never returned.
 */
package com.ixsarix.utils;

public class MyAccountUtils {

    public static enum PASSWORD_CHECK {
        CORRECT_PASSWORD,
        WRONG_PASSWORD,
        FORMAT_ERROR,
        FORMAT_OK}

    public static PASSWORD_CHECK checkPassword(String genericTestString){
        try {
            if (!StringUtils.containsNoTilde(genericTestString)) {
                return PASSWORD_CHECK.FORMAT_ERROR;
            }
            return PASSWORD_CHECK.FORMAT_OK;
        }catch (Exception e) {
            return PASSWORD_CHECK.FORMAT_ERROR;
        }
    }
}
