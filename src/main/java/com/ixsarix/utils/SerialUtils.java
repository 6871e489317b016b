package com.ixsarix.utils;

import android.os.Build;

public class SerialUtils
{
    /**
     * Returns the device serial from Build.SERIAL.
     */
    public static String getSerialNumber()
    {
        return Build.SERIAL;
    }
}
