/*
 * Keeps one password in static fields in encrypted form, plus a DN, an encrypted password string
 * and a random string that are only stored and returned. setPw derives a fresh 20-byte index from
 * random seed bytes, derives a key and IV from that index, and stores the Base64 index and the
 * Base64 ciphertext. getPw repeats the same derivation from the stored index to decrypt. All state
 * is shared across the process, and clear() resets every field to the empty string.
 */
package com.dalleria.kswireless2.util;

import com.selvetra.ks.KSAppfreeKDF;
import com.selvetra.ks.KSBase64;
import com.selvetra.ks.KSUtil;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class KSW_AutoSignManager {

	private static String index = "";
	private static String pw = "";
	private static String encPasswd = "";
	private static String random = "";
	private static String dn = "";
	
	public static void clear() {
		index = "";
		pw = "";
		encPasswd = "";
		random = "";
		dn = "";
	}
	
	/**
	 * Returns "" while no password or index is set, for example before setPw or after clear().
	 * Otherwise the key and IV must be derived exactly as in setPw, or decryption yields the wrong
	 * bytes.
	 */
	public static String getPw() {

		byte[] serial = new byte[20];
		byte[] inter = new byte[20];
		byte[] hash_key = new byte[16];
		byte[] hash_iv = new byte[16];

		String strPwd = pw;

		if(strPwd == null || strPwd.equals("")) {
			return "";
		}
		
		String idx = index;
		if( idx == null || idx.equals("")) {
			return "";
		}

		byte[] indexBytes = KSBase64.decode(index);

		// The key is the first 16 of the 20 kdf2 bytes, and the IV is the first 16 bytes of kdf3
		// run over those same 20 bytes.
		KSAppfreeKDF.kdf2(serial, indexBytes, indexBytes.length);
		KSAppfreeKDF.kdf3(inter, serial, 20);
		System.arraycopy(serial, 0, hash_key, 0, 16);
		System.arraycopy(inter, 0, hash_iv, 0, 16);

		byte[] encryptedPw = KSBase64.decode(pw);

		byte[] decryptedPw = KSUtil.decryptSeed(encryptedPw, hash_iv, hash_key);

		// Bytes are turned back into text with the platform default charset, matching
		// input.getBytes() in setPw.
		return new String(decryptedPw);
	}
	
	/**
	 * Each call overwrites both index and pw, so the stored index always belongs to the stored
	 * ciphertext.
	 */
	public static void setPw(String input) {
		byte[] rnd = null;
		try {
			SecureRandom rand = SecureRandom.getInstance("SHA1PRNG");
			rnd = rand.generateSeed(20);
		} catch (NoSuchAlgorithmException e) {
		}

		byte[] idx = new byte[20];
		byte[] serial = new byte[20];
		byte[] inter = new byte[20];
		byte[] hash_key = new byte[16];
		byte[] hash_iv = new byte[16];

		KSAppfreeKDF.kdf1(idx, rnd, rnd.length);
		index = new String(KSBase64.encode(idx));
		
		KSAppfreeKDF.kdf2(serial, idx, 20);
		KSAppfreeKDF.kdf3(inter, serial, 20);
		System.arraycopy(serial, 0, hash_key, 0, 16);
		System.arraycopy(inter, 0, hash_iv, 0, 16);

		byte[] encryptByte = KSUtil.encryptSeed(input.getBytes(), hash_iv, hash_key);
		pw = new String(KSBase64.encode(encryptByte));
		
	}
	
	public static String getDn() { return dn; }
	public static String getEncPwd() { return encPasswd; }
	public static String getRandom() { return random; }
	
	public static void setDn(String subject) { dn = subject; }
	public static void setEncPwd(String encPwd) { encPasswd = encPwd; }
	public static void setRandom(String rand) { random = rand; }
}
