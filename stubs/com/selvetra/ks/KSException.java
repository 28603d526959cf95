/*
 * Stand-in for the public-certificate toolkit's exception (the toolkit is not served): thrown when
 * a certificate or key can't be read, or the password does not open the private key.
 */
package com.selvetra.ks;

public class KSException extends Exception {

    public int errorCode;

    public KSException(String message) {
        super(message);
    }

    public KSException(int errorCode) {
        super("error " + errorCode);
        this.errorCode = errorCode;
    }
}
