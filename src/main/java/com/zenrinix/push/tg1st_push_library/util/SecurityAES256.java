/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, carrying the ciphertext
 * as Base64 text. Both static methods derive the key and the IV from the same key string. A value
 * encoded with one key therefore decodes only with that same key. getInstance hands out a single
 * lazily created instance, which the cipher methods do not need.
 */
package com.zenrinix.push.tg1st_push_library.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class SecurityAES256 {

    private static volatile SecurityAES256 INSTANCE = null;

    /**
     * The key string's bytes become the AES key, so they must be 16, 24 or 32 bytes long or init
     * throws InvalidKeyException. The first 16 characters, in UTF-8, form the IV, so a key shorter
     * than 16 characters makes substring throw. A wrong key or altered input usually ends in
     * BadPaddingException.
     */
    public static String AES_Decode(String encoded, String key)
            throws UnsupportedEncodingException, NoSuchAlgorithmException,
            InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, NoSuchPaddingException {
        byte[] keyData = key.getBytes();
        SecretKey secureKey = new SecretKeySpec(keyData, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, secureKey, new IvParameterSpec(key.substring(0, 16).getBytes(Charset.forName("UTF-8"))));
        byte[] encryptedBytes = Base64.decodeBase64(encoded.getBytes());
        return new String(cipher.doFinal(encryptedBytes), "UTF-8");
    }

    /**
     * Reverses AES_Decode: the UTF-8 bytes of plainText are encrypted and returned as Base64 text.
     * The same key and plainText always give the same output, because the key also fixes the IV.
     */
    public static String AES_Encode(String plainText, String key)
            throws UnsupportedEncodingException, NoSuchAlgorithmException,
            InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, NoSuchPaddingException {
        byte[] keyData = key.getBytes();
        SecretKey secureKey = new SecretKeySpec(keyData, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secureKey, new IvParameterSpec(key.substring(0, 16).getBytes(Charset.forName("UTF-8"))));
        byte[] encryptedBytes = cipher.doFinal(plainText.getBytes("UTF-8"));
        return new String(Base64.encodeBase64(encryptedBytes));
    }

    public static SecurityAES256 getInstance() {

        // Double-checked locking. Declaring INSTANCE volatile ensures a thread that skips the lock
        // sees a fully built object. The second check inside the lock stops two threads from each
        // creating one.
        if (INSTANCE == null) {
            synchronized (SecurityAES256.class) {
                if (INSTANCE == null)
                    INSTANCE = new SecurityAES256();
            }
        }
        return INSTANCE;
    }
}
