/*
 * Produces a 20-character upper-case hex id, either from 10 random seed bytes or from the first 10
 * bytes of a SHA-1 digest of a key.
 */
package com.dalleria.kswireless2.util;

import com.selvetra.ks.KSHex;
import com.selvetra.ks.KSSha1;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class KSW_Sid {
	
	public static String getSid() {

		SecureRandom secureRandom = null;

		try {
			secureRandom = SecureRandom.getInstance("SHA1PRNG");
		} catch (NoSuchAlgorithmException e) {
			// Returns null when the SHA1PRNG algorithm is unavailable.
			return null;
		}

		byte[] bTemp = secureRandom.generateSeed(10);

		return KSHex.encodeUpper(bTemp);
	}

	/**
	 * Deterministic, so the same key always gives the same id. The 10 copied digest bytes become
	 * 20 hex characters.
	 */
	public static String getSid(byte[] LV_key) {
		byte[] bTemp = new byte[10];
		byte[] digest = new KSSha1().digest(LV_key);
		System.arraycopy(digest, 0, bTemp, 0, 10);

		return KSHex.encodeUpper(bTemp);
	}
	
}
