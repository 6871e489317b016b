package com.zenrivio.encryption;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES over text: the result is Base64 of AES/ECB/PKCS5Padding ciphertext. It is deterministic on
 * purpose, since DBAdapter looks rows up by their ciphertext. A key of 16, 24 or 32 bytes is used
 * as is; any other key text is reduced to its first 16 SHA-256 bytes.
 */
public final class AESEncryption {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private AESEncryption() {
	}

	public static String encrypt(String text, String key) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec(key));
			return Base64.encodeToString(cipher.doFinal(text.getBytes(UTF8)), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException("AES encryption failed", e);
		}
	}

	public static String decrypt(String text, String key) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, keySpec(key));
			return new String(cipher.doFinal(Base64.decode(text, Base64.DEFAULT)), UTF8);
		} catch (Exception e) {
			throw new IllegalStateException("AES decryption failed", e);
		}
	}

	private static SecretKeySpec keySpec(String key) throws Exception {
		byte[] raw = key.getBytes(UTF8);
		if (raw.length != 16 && raw.length != 24 && raw.length != 32) {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(raw);
			raw = new byte[16];
			System.arraycopy(digest, 0, raw, 0, 16);
		}
		return new SecretKeySpec(raw, "AES");
	}
}
