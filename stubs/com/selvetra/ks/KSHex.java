/*
 * Stand-in for the public-certificate toolkit's hex codec (the toolkit is not served); Bouncy
 * Castle does the work.
 */
package com.selvetra.ks;

import org.bouncycastle.util.encoders.Hex;

public class KSHex {

    public static byte[] decode(String hex) {
        return Hex.decode(hex);
    }
}
