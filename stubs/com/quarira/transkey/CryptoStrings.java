/*
 * Stand-in for the secure keypad SDK's CryptoStrings (missing from the tree): its callers only decode their
 * hidden strings with it, which hands on to the package's own Utils.decode.
 */
package com.quarira.transkey;

public class CryptoStrings {

    public static String decode(String input) {
        return Utils.decode(input);
    }
}
