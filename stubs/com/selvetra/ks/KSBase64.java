/*
 * Stand-in for the public-certificate toolkit's Base64 codec (the toolkit is not served); Bouncy
 * Castle does the work.
 */
package com.selvetra.ks;

import org.bouncycastle.util.encoders.Base64;

public class KSBase64 {

    public static byte[] encode(byte[] data) {
        return Base64.encode(data);
    }
}
