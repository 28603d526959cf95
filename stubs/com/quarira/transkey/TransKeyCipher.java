/*
 * Stand-in for the secure keypad SDK's TransKeyCipher (missing from the tree): opens what the
 * keypad stand-in (TransKeyActivity) returns. The typed text is SEED-CBC encrypted under a key and
 * IV derived by PBKDF2 (HMAC-SHA256) from the keypad's secure key and its random; Bouncy Castle
 * does the work.
 */
package com.quarira.transkey;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.util.encoders.Hex;

import java.util.Arrays;

public class TransKeyCipher {

    private static final int ITERATIONS = 1000;

    private byte[] secureKey;

    public TransKeyCipher(String algorithm) {
        if (!"SEED".equals(algorithm)) {
            throw new IllegalArgumentException("unsupported cipher " + algorithm);
        }
    }

    public void setSecureKey(byte[] secureKey) {
        this.secureKey = secureKey;
    }

    /**
     * cipherDataEx is the hex of: the random's length (one byte), the random, the encrypted text.
     * Returns the hex of the typed text's bytes.
     */
    public String getPBKDF2DataEncryptCipherDataEx(String cipherDataEx) throws InvalidCipherTextException {
        byte[] data = Hex.decode(cipherDataEx);
        int saltLength = data[0] & 0xff;
        byte[] salt = Arrays.copyOfRange(data, 1, 1 + saltLength);
        return Hex.toHexString(run(false, secureKey, salt, Arrays.copyOfRange(data, 1 + saltLength, data.length)));
    }

    static byte[] run(boolean encrypt, byte[] secureKey, byte[] salt, byte[] input) throws InvalidCipherTextException {
        PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(new SHA256Digest());
        generator.init(secureKey, salt, ITERATIONS);
        BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SEEDEngine()));
        cipher.init(encrypt, generator.generateDerivedParameters(128, 128));
        byte[] output = new byte[cipher.getOutputSize(input.length)];
        int length = cipher.processBytes(input, 0, input.length, output, 0);
        length += cipher.doFinal(output, length);
        return Arrays.copyOf(output, length);
    }
}
