/*
 * Stand-in for the secure keypad SDK's KeypadOptions (missing from the tree): its callers only decode their
 * hidden strings with it, which hands on to the package's own Utils.decode.
 */
package com.quarira.transkey;

public class KeypadOptions {

    public static String decode(String input) {
        return Utils.decode(input);
    }
}
