/*
 * Variant of PasswordCipher that overrides only the MAC algorithm and key name. It inherits the
 * single-run derivation, the salt and the 32 + 32 byte key split.
 */
package com.quarira.transkey.crypto;

import com.quarira.transkey.CryptoStrings;
import com.quarira.transkey.KeypadOptions;

public class LegacyPasswordCipher extends PasswordCipher {

	@Override
	public CipherKeyBase newInstance() {
		return new LegacyPasswordCipher();
	}

	@Override
	protected String getMacAlgorithm() {
		return KeypadOptions.decode("");
	}

	@Override
	public String getKeyName() {
		return CryptoStrings.decode("");
	}
}
