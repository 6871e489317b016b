package com.ixsarix.utils;

import android.content.Context;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Derives the device key that StateManager and DBAdapter encrypt stored values with: the hex of
 * SHA-256 over the seed and the device id, so the same seed and id always give the same key.
 */
public final class EncryptionKeyUtils {

	private EncryptionKeyUtils() {
	}

	public static String generateKey(String seed, String deviceId, Context context) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(seed.getBytes(Charset.forName("UTF-8")));
			md.update(deviceId.getBytes(Charset.forName("UTF-8")));
			return HexUtils.toHexString(md.digest());
		} catch (Exception e) {
			return null;
		}
	}
}
