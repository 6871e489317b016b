package com.zenrivio.encryption;

import android.content.Context;
import android.util.Base64;

import com.zenrivio.wsstorage.ConfigManager;

import java.nio.charset.Charset;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * One-way tokens. encrypt gives the stored form of a PIN (Base64 SHA-256), the same for the same
 * input, so a typed PIN can be compared with the stored one. generateVerificationToken signs a
 * request payload with HMAC-SHA256 under the INTEL_APP_KEY setting. The original algorithm is not
 * in the tree; this HMAC stands in for it, so a server expecting the original token will reject
 * it.
 */
public final class TokenEncryptor {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private TokenEncryptor() {
	}

	public static String encrypt(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(UTF8));
			return Base64.encodeToString(digest, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException("token hashing failed", e);
		}
	}

	public static String generateVerificationToken(Context context, ConfigManager configManager, String payload) {
		String appKey = configManager.getStringConfig(ConfigManager.Configuration.INTEL_APP_KEY);
		if (appKey == null || appKey.length() == 0) {
			return null;
		}
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(appKey.getBytes(UTF8), "HmacSHA256"));
			return Base64.encodeToString(mac.doFinal(payload.getBytes(UTF8)), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException("token signing failed", e);
		}
	}
}
