/*
 * Abstract contract for a key set: an encryption key, a MAC key with its Mac, and a Cipher, held
 * in protected fields that subclasses fill. Keys come from one of three places: deriveKeys from a
 * password and cost factor, setKeys from ready-made specs, or loadKeys from raw bytes. initCipher
 * recreates only the Cipher. newInstance returns a fresh object of the same concrete kind, and
 * getCostFactor reports how the current keys were obtained.
 */
package com.quarira.transkey.crypto;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public abstract class CipherKeyBase {

	protected SecretKeySpec encKey;
	protected Mac mac;
	protected SecretKeySpec macKey;
	protected Cipher cipher;

	public abstract int getCostFactor();

	public abstract CipherKeyBase newInstance();

	public abstract String getKeyName();

	public abstract void deriveKeys(String password, int costFactor)
			throws UnsupportedEncodingException, GeneralSecurityException;

	public abstract void setKeys(SecretKeySpec encKey, SecretKeySpec macKey)
			throws NoSuchAlgorithmException, NoSuchPaddingException;

	public abstract void loadKeys(byte[] key) throws NoSuchAlgorithmException,
			InvalidKeySpecException, NoSuchPaddingException;

	/**
	 * @return true if success, false if failure
	 */
	public abstract boolean initCipher();

	/**
	 * @return the combined length of the encryption and mac keys in bytes
	 */
	public abstract int getKeyLength();
}
