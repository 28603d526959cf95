/*
 * Derives the encryption and MAC keys in two separate PBKDF2 runs, each with its own salt and key
 * size, rather than splitting one output. Both runs use the same password, cost factor and PRF
 * algorithm. setKeys and loadKeys take keys directly and reset the cost factor to -1. Subclasses
 * change the algorithms, salts and key sizes through the protected getters.
 */
package com.quarira.transkey.crypto;

import com.quarira.transkey.CipherUtil;
import com.quarira.transkey.CryptoStrings;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class SaltedPasswordCipher extends CipherKeyBase {

	/**
	 * Validates the password and cost factor the same way PasswordCipher does, with the same
	 * mapping: below 32 is a shift exponent and 64 or more is a literal count. keySize is in bits,
	 * so 256 produces a 32-byte key. getBytes throws UnsupportedEncodingException if the decoded
	 * charset name is unknown.
	 */
	private static SecretKeySpec deriveKey(String prfAlgorithm,
			String keyAlgorithm, String password,
			byte[] salt, int costFactor, int keySize)
			throws UnsupportedEncodingException, GeneralSecurityException {
		if (0 == password.length())
			throw new IllegalArgumentException(CipherUtil.decode(""));
		if (costFactor < 1 || (costFactor >= 32 && costFactor < 64))
			throw new IllegalArgumentException(CryptoStrings.decode(""));
		byte[] derivedKey = Pbkdf2.pbkdf2(prfAlgorithm,
				password.getBytes(CipherUtil.decode("")),
				salt,
				costFactor < 64 ? 1 << costFactor : costFactor,
				keySize / 8);
		return new SecretKeySpec(derivedKey, keyAlgorithm);
	}

	/**
	 * Private, so subclasses read it only through getCostFactor. The value -1 means the keys were
	 * not derived from a password.
	 */
	private int costFactor = -1;

	protected String getEncAlgorithm() {
		return CipherUtil.decode("");
	}

	protected byte[] getEncSalt() {
		return new byte[] {};
	}

	protected String getMacAlgorithm() {
		return CipherUtil.decode("");
	}

	protected String getCipherAlgorithm() {
		return CipherUtil.decode("");
	}

	protected byte[] getMacSalt() {
		return new byte[] {};
	}

	protected String getPrfAlgorithm() {
		return CryptoStrings.decode("");
	}

	@Override
	public void deriveKeys(String password, int costFactor)
			throws UnsupportedEncodingException, GeneralSecurityException {
		// Fields are replaced one after another. If the MAC derivation throws, encKey and cipher
		// already hold new values while costFactor keeps its old one.
		cipher = Cipher.getInstance(getCipherAlgorithm());
		encKey = deriveKey(getPrfAlgorithm(), getEncAlgorithm(), password,
				getEncSalt(), costFactor, getEncKeyBits());
		mac = Mac.getInstance(getMacAlgorithm());
		macKey = deriveKey(getPrfAlgorithm(), getMacAlgorithm(), password,
				getMacSalt(), costFactor, getMacKeyBits());
		// Recorded only after both derivations succeed.
		this.costFactor = costFactor;
	}

	@Override
	public boolean initCipher() {
		try {
			// Recreates only the Cipher and reports a failure as false rather than throwing.
			cipher = Cipher.getInstance(getCipherAlgorithm());
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	@Override
	public CipherKeyBase newInstance() {
		return new SaltedPasswordCipher();
	}

	@Override
	public String getKeyName() {
		return CryptoStrings.decode("");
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
		// With the default sizes the key must be exactly 32 + 32 = 64 bytes. It splits into the
		// encryption key first and the MAC key second.
		if (key.length != (encKeySize + macKeySize))
			throw new InvalidKeySpecException(CryptoStrings.decode(""));
		cipher = Cipher.getInstance(getCipherAlgorithm());
		encKey = new SecretKeySpec(key, 0, encKeySize, getEncAlgorithm());
		mac = Mac.getInstance(getMacAlgorithm());
		macKey = new SecretKeySpec(key, encKeySize, macKeySize,
				getMacAlgorithm());
		costFactor = -1;
	}

	@Override
	public void setKeys(SecretKeySpec encKeyParameter,
			SecretKeySpec macKeyParameter) throws NoSuchAlgorithmException,
			NoSuchPaddingException {
		// The given specs are stored as they are, with no check against getEncKeyBits or
		// getMacKeyBits.
		cipher = Cipher.getInstance(getCipherAlgorithm());
		encKey = encKeyParameter;
		mac = Mac.getInstance(getMacAlgorithm());
		macKey = macKeyParameter;
		costFactor = -1;
	}

	/**
	 * These sizes drive both the derived key lengths and the byte count that loadKeys and
	 * getKeyLength expect.
	 */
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
