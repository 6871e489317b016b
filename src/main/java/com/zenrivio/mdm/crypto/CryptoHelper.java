/*
 * Produces random hex-style key strings and passes AES encryption of text through to
 * AESEncryption. generateKey accepts only 128, 192 or 256 and throws "Incorrect length" for
 * anything else. It returns length/4 characters, each chosen by SecureRandom from a 16-character
 * alphabet of digits and a–f, so 128 gives 32 characters.
 */
package com.zenrivio.mdm.crypto;

import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.zenrivio.encryption.AESEncryption;

import java.security.SecureRandom;
import java.util.Random;

public class CryptoHelper
{

	private static long seedCounter = 8L;;

	public static synchronized String generateKey(int length) throws Exception {

		java.util.Random rnd = null;

		if (length != 128 && length != 192 && length != 256)
			throw new Exception("Incorrect length");

		String randChars = "abc0123456789def";
		String password = "";
		int len = length / 4;
		String hash = (new byte[(int)seedCounter % 16]).toString();
		long seed = (seedCounter ^ hash.hashCode()) << 16 | System.currentTimeMillis();
		if (LogFacade.isLoggable("SymmetricCrypto", Log.INFO)) {

			LogFacade.info("SymmetricCrypto", "seed is " + seed);
		}

		rnd = new SecureRandom();
		while (len-- != 0) {

			password += randChars.charAt(rnd.nextInt(randChars.length()));
		}

		// The static counter advances by 2 on each call and wraps back to 8 once it reaches 65535.
		// Because the method is synchronized, concurrent callers do not race on this counter.
		seedCounter += 2;
		if (seedCounter >= 65535)
			seedCounter = 8L;

		return password;
	}

	/**
	 * Encrypt.
	 *
	 * @param plainText the plain text
	 * @param shardKeyWPaddding the shard key w pad
	 * @return the string
	 */

	public static String encrypt(String plainText, String shardKeyWPaddding) {

		String encrypedt = AESEncryption.encrypt(plainText, shardKeyWPaddding);
		return encrypedt;
	}
}
