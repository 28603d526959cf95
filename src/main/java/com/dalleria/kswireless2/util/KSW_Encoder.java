/*
 * Turns bytes into Base64 or into lower- or upper-case hex, chosen by a type string.
 */
package com.dalleria.kswireless2.util;

import com.selvetra.ks.KSBase64;
import com.selvetra.ks.KSHex;
import com.dalleria.kswireless2.Exception.KSW_Exception;

public class KSW_Encoder {
    /**
     * Returns null for null input or for any encode_type other than "base64", "hex_lower" and
     * "hex_upper". encode_type must not be null. A Base64 failure is rethrown as KSW_Exception
     * -4031.
     */
    public static String makeEncodedValue(byte[] LV_plain, String encode_type) throws KSW_Exception {
        String ret = null;

        if (LV_plain != null) {
         // BASE 64인 경우.
            if (encode_type.equals("base64")) {
                try {
                    ret = new String(KSBase64.encode(LV_plain));
                } catch (Exception e) {
                    throw new KSW_Exception(-4031);
                }
            }
            else if (encode_type.equals("hex_lower")) {
                ret = KSHex.encodeLower(LV_plain);
            }
            else if (encode_type.equals("hex_upper")) {
                ret = KSHex.encodeUpper(LV_plain);
            }
        }
        return ret;
    }
}
