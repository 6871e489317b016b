package com.zenrivio.utils;

import android.util.Log;

import com.intel.android.logging.LogFacade;

public class JniHelper {
	static {
		// The system property mfe.lib.jnihelper can override the library name; otherwise
		// "jnihelper" is loaded.
		final String name = System.getProperty("mfe.lib.jnihelper", "jnihelper");
		try {
			// Load failures, errors included, are only logged, so the class still initialises. The
			// native methods then fail when they are called.
			System.loadLibrary(name);
		} catch (final Throwable e) {
			if (LogFacade.isLoggable("JniHelper", Log.ERROR)) {
				LogFacade.warn("JniHelper", "load " + name, e);
			}
		}		
	}

    /**
     * Resolves sym-link.
     *
     * @param path path to resolve
     * @return target of sym-link
     */
    public static native String resolveSymLink(final String path);

    /**
     * Decrypt data using a key.
     *
     * @param key to use for decryption
     * @param data to decrypt
     * @return decrypted data
     */
    public static native byte[] decryptData(byte[] key, byte[] data);

    /**
     * Hash data.
     *
     * @param data to hash
     * @return hash of data
     */
    public static native byte[] hashData(byte[] data);

    /**
     * Get stat of a file.
     *
     * @param path of file
     * @return file stat
     */
    public static native FileStat getFileStat(String path);
}
