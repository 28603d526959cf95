/*
 * Stand-in for the public-certificate toolkit's certificate loader (the toolkit is not served):
 * finds the user certificates stored as NPKI/<CA>/USER/<subject>/signCert.der + signPri.key, in
 * the app's own storage or on external storage.
 */
package com.selvetra.ks;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

public class KSCertificateLoader {

    public static Vector getCertificateListfromAppWithGpkiAsVector(Context context) throws KSException {
        return load(new File(context.getFilesDir(), "NPKI"));
    }

    public static Vector getCertificateListfromSDCardWithGpkiAsVector(Context context) throws KSException {
        return load(new File(Environment.getExternalStorageDirectory(), "NPKI"));
    }

    private static Vector load(File npki) throws KSException {
        Vector certs = new Vector();
        File[] issuers = npki.listFiles();
        if (issuers == null) {
            return certs;
        }
        Arrays.sort(issuers);
        for (File issuer : issuers) {
            File[] users = new File(issuer, "USER").listFiles();
            if (users == null) {
                continue;
            }
            Arrays.sort(users);
            for (File user : users) {
                if (new File(user, KSCertificate.CERT_FILE).isFile() && new File(user, KSCertificate.KEY_FILE).isFile()) {
                    certs.add(new KSCertificate(user));
                }
            }
        }
        return certs;
    }
}
