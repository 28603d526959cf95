/*
 * Derives both keys from one PBKDF2 run that produces 64 bytes: the first 32 become the encryption
 * key and the last 32 become the MAC key. getCostFactor returns the factor from the last
 * successful deriveKeys call, and -1 after setKeys or loadKeys. Subclasses change the algorithms,
 * salt and key sizes through the protected getters.
 */
package com.quarira.transkey.crypto;

import android.annotation.SuppressLint;

import com.quarira.transkey.KeypadOptions;
import com.quarira.transkey.Utils;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class PasswordCipher extends CipherKeyBase {

	protected int costFactor = -1;

	protected String getEncAlgorithm() {
		return Utils.decode("");
	}

	@Override
	public CipherKeyBase newInstance() {
		return new PasswordCipher();
	}

	protected byte[] getSalt() {
		return new byte[] {};
	}

	protected String getMacAlgorithm() {
		return KeypadOptions.decode("");
	}

	protected String getCipherAlgorithm() {
		return KeypadOptions.decode("");
	}

	protected String getKdfAlgorithm() {
		return KeypadOptions.decode("");
	}

	@Override
	public String getKeyName() {
		return Utils.decode("");
	}

	@SuppressLint("NewApi")
	@Override
	public void deriveKeys(String password, int costFactor)
			throws UnsupportedEncodingException, GeneralSecurityException {
		if (0 == password.length())
			throw new IllegalArgumentException(Utils.decode(""));
		// A factor below 32 is a base-2 exponent and a factor of 64 or more is a literal iteration
		// count, so 10 gives 1 << 10 = 1024 iterations and 64 gives 64. Rejecting 32..63 keeps the
		// shift clear of 1 << 31, which overflows int.
		if (costFactor < 1 || (costFactor >= 32 && costFactor < 64))
			throw new IllegalArgumentException(KeypadOptions.decode(""));
		// The output length is fixed at 64 bytes and the split at 32. Overriding getEncKeyBits or
		// getMacKeyBits changes loadKeys and getKeyLength but not this method.
		byte[] derivedKey = Pbkdf2.pbkdf2(getKdfAlgorithm(),
				password.getBytes(Utils.decode("")), getSalt(),
				costFactor < 64 ? 1 << costFactor : costFactor,
				64 /* need 512 bits: 256-bit enc + 256-bit mac */);
		// The Cipher and Mac are only obtained here and are not initialized with the new keys.
		cipher = Cipher.getInstance(getCipherAlgorithm());
		encKey = new SecretKeySpec(Utils.copyOfRange(derivedKey, 0, 32),
				getEncAlgorithm());
		mac = Mac.getInstance(getMacAlgorithm());
		macKey = new SecretKeySpec(Utils.copyOfRange(derivedKey, 32, 64),
				getMacAlgorithm());
		this.costFactor = costFactor;
	}

	@Override
	public boolean initCipher() {
		// Replaces only the Cipher and leaves the keys and Mac untouched. A failure is reported as
		// false instead of an exception.
		try {
			cipher = Cipher.getInstance(getCipherAlgorithm());
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	@Override
	public void setKeys(SecretKeySpec encKeyParameter,
			SecretKeySpec macKeyParameter) throws NoSuchAlgorithmException,
			NoSuchPaddingException {
		cipher = Cipher.getInstance(getCipherAlgorithm());
		encKey = encKeyParameter;
		mac = Mac.getInstance(getMacAlgorithm());
		macKey = macKeyParameter;
		costFactor = -1;
	}

	@Override
	public int getCostFactor() {
		return costFactor;
	}

	@Override
	public void loadKeys(byte[] key) throws NoSuchAlgorithmException,
			InvalidKeySpecException, NoSuchPaddingException {
		int encKeySize = getEncKeyBits() / 8;
		int macKeySize = getMacKeyBits() / 8;
		// With the default sizes the key must be exactly 32 + 32 = 64 bytes. The first encKeySize
		// bytes become the encryption key and the rest become the MAC key.
		if (key.length != (encKeySize + macKeySize))
			throw new InvalidKeySpecException(Utils.decode(""));
		cipher = Cipher.getInstance(getCipherAlgorithm());
		encKey = new SecretKeySpec(key, 0, encKeySize, getEncAlgorithm());
		mac = Mac.getInstance(getMacAlgorithm());
		macKey = new SecretKeySpec(key, encKeySize, macKeySize,
				getMacAlgorithm());
		costFactor = -1;
	}

	protected int getMacKeyBits() {
		return 256;
	}

	protected int getEncKeyBits() {
		return 256;
	}

	@Override
	public int getKeyLength() {
		return (getEncKeyBits() + getMacKeyBits()) / 8;
	}
}
