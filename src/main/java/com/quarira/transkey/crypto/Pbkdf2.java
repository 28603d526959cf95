/*
 * PBKDF2 built on a javax.crypto Mac. pbkdf2 keys the Mac with the password bytes, and fillBlocks
 * writes keyLen bytes of output block by block. Each block starts from the salt followed by a
 * 4-byte big-endian block index counting from 1. That input is then run through the Mac
 * repeatedly, and the outputs are XORed together. One Mac instance is reused for every step, so it
 * must stay keyed for the whole call.
 */
package com.quarira.transkey.crypto;

import com.quarira.transkey.KeypadOptions;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Pbkdf2 {

	public static void fillBlocks(Mac mac, byte[] salt, int iterations,
			byte[] out, int keyLen) throws GeneralSecurityException {
		int macLen = mac.getMacLength();
		// Output longer than (2^32 - 1) blocks of MAC length is refused, because the block index
		// must fit in four bytes.
		if (keyLen > (Math.pow(2, 32) - 1) * macLen)
			throw new GeneralSecurityException(KeypadOptions.decode(""));
		byte[] results = new byte[macLen];
		byte[] temp = new byte[macLen];
		byte[] ptr = new byte[salt.length + 4];
		// With keyLen 64 and macLen 32 there are 2 blocks of 32 bytes each. With keyLen 40 there
		// are still 2 blocks, and only 8 bytes of the last one are copied.
		int numBlocks = (int) Math.ceil((double) keyLen / (double) macLen);
		int bytesInLastBlock = keyLen - (numBlocks - 1) * macLen;
		System.arraycopy(salt, 0, ptr, 0, salt.length);
		for (int i = 1; i <= numBlocks; ++i) {
			int numBytes = i == numBlocks ? bytesInLastBlock : macLen;
			/* Block_i := INT (i) */
			ptr[salt.length + 0] = (byte) ((i >> 24) & 0xff);
			ptr[salt.length + 1] = (byte) ((i >> 16) & 0xff);
			ptr[salt.length + 2] = (byte) ((i >> 8) & 0xff);
			ptr[salt.length + 3] = (byte) ((i >> 0) & 0xff);

			/* U_1 = PRF(P, S || INT (i)) */
			mac.update(ptr);
			// doFinal resets the Mac, so the next update starts a fresh computation under the same
			// key.
			mac.doFinal(temp, 0);
			System.arraycopy(temp, 0, results, 0, macLen);
			/* U_j = PRF(P, U_{j-1}) */
			for (int j = 1; j < iterations; ++j) {
				mac.update(temp);
				mac.doFinal(temp, 0);
				/* T_i = F(P, S, c, i) := U_1 \xor U_2 \cdots \xor U_c */
				for (int k = 0; k < macLen; ++k)
					results[k] ^= temp[k];
			}
			System.arraycopy(results, 0, out, (i - 1) * macLen, numBytes);
		}
	}

	public static byte[] pbkdf2(String algorithm, byte[] password, byte[] salt,
			int iterations, int keyLen) throws GeneralSecurityException {
		Mac mac = Mac.getInstance(algorithm);
		// SecretKeySpec rejects an empty key with IllegalArgumentException, which is why the
		// callers refuse empty passwords.
		mac.init(new SecretKeySpec(password, algorithm));
		byte[] results = new byte[keyLen];
		fillBlocks(mac, salt, iterations, results, keyLen);
		return results;
	}
}
