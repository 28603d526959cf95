/*
 * Stand-in for the public-certificate toolkit's relay client (the toolkit is not served): for now
 * only the signatures ActivityCertCopy calls, so that it compiles beside the certificate list;
 * the certificate copy itself is another issue's and does not work yet.
 */
package com.selvetra.icrp;

import android.content.Context;

import java.io.IOException;
import java.util.Hashtable;

public class KSICRProtocol {

    public KSICRProtocol(String host, int port) {
    }

    public Hashtable import1() {
        throw new UnsupportedOperationException("certificate copy");
    }

    public Hashtable import2() {
        throw new UnsupportedOperationException("certificate copy");
    }

    public void saveCertAndKey(byte[] cert, byte[] key, Context context) throws IOException {
        throw new UnsupportedOperationException("certificate copy");
    }
}
