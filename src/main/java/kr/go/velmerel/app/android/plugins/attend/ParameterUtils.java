/*
 * Encrypts a string with AES in CBC mode with PKCS5 padding and returns the ciphertext
 * Base64-encoded. The key and IV are the raw bytes of the given strings, in the platform default
 * charset, while the data is encoded as UTF-8. Any failure is logged and an empty string is
 * returned instead of an exception.
 */
package kr.go.velmerel.app.android.plugins.attend;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.cordova.LOG;

public class ParameterUtils {

    private static String TAG = "ParameterUtils";
    private static String transformation = "AES/CBC/PKCS5Padding";

    public static String encryptAes(String data, String key, String iv) {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            // The key bytes must number 16, 24 or 32 (a 16-character ASCII key gives AES-128), and
            // the IV must be 16 bytes. Other lengths fail in init and return an empty string.
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
            IvParameterSpec ivParamSpec = new IvParameterSpec(iv.getBytes());
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParamSpec);
            // Padding rounds up to whole 16-byte blocks; for example, 20 bytes of UTF-8 become 32
            // bytes of ciphertext, which is 44 Base64 characters.
            byte[] encText = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            return new String(Base64.encodeBase64(encText));
        } catch (NoSuchAlgorithmException e) {
            LOG.e(TAG, "encryptAes NoSuchAlgorithmException: " + e.getMessage(), e);
        } catch (GeneralSecurityException e) {
            LOG.e(TAG, "encryptAes GeneralSecurityException: " + e.getMessage(), e);
        } catch (Exception e) {
            LOG.e(TAG, "encryptAes: " + e.getMessage(), e);
        }
        return "";
    }
}
