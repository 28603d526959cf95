/*
 * Variant of SaltedPasswordCipher that overrides only the MAC algorithm and key name. It inherits
 * the salts, key sizes and two-run derivation.
 */
package com.quarira.transkey.crypto;

import com.quarira.transkey.CipherUtil;
import com.quarira.transkey.CryptoStrings;

public class AltPasswordCipher extends SaltedPasswordCipher {

	@Override
	public CipherKeyBase newInstance() {
		return new AltPasswordCipher();
	}

	@Override
	protected String getMacAlgorithm() {
		return CryptoStrings.decode("");
	}

	@Override
	public String getKeyName() {
		return CipherUtil.decode("");
	}
}
