/*
 * Stand-in for the public-certificate toolkit's manager (the toolkit is not served): set-up
 * codes, the VID random number kept in the private key, saving a copied certificate and key to
 * the app's NPKI folder, and deleting a certificate folder.
 */
package com.selvetra.ks;

import android.content.Context;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x500.style.RFC4519Style;
import org.bouncycastle.cert.X509CertificateHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class KSCertificateManager {

    /** Set up with the app's own storage. */
    private static final int INIT_APP_PATH = -3700;
    /** Set up with the system's storage. */
    private static final int INIT_SYSTEM_PATH = -3701;
    private static final int INIT_FAILED = -3702;

    /** The VID random number R (KISA) among the private key's attributes. */
    private static final ASN1ObjectIdentifier RANDOM_NUM = new ASN1ObjectIdentifier("1.2.410.200004.10.1.1.3");

    public static int libInitialize(Context context) {
        return context != null && context.getFilesDir() != null ? INIT_APP_PATH : INIT_FAILED;
    }

    public static int libInitialize() {
        return INIT_SYSTEM_PATH;
    }

    /**
     * The private key's randomNum attribute, or null when the key has none. random is the keypad's
     * random; password is the typed password, already decrypted.
     */
    public static byte[] getRandom_T(KSCertificate cert, byte[] random, byte[] password) throws KSException {
        ASN1Set attributes = cert.privateKey(password).getAttributes();
        if (attributes != null) {
            for (ASN1Encodable element : attributes) {
                Attribute attribute = Attribute.getInstance(element);
                if (RANDOM_NUM.equals(attribute.getAttrType())) {
                    return DERBitString.getInstance(attribute.getAttrValues().getObjectAt(0)).getOctets();
                }
            }
        }
        return null;
    }

    /**
     * Saves the pair as NPKI/<CA>/USER/<subject>/signCert.der + signPri.key in the app's storage,
     * where KSCertificateLoader finds it; bytes that are no certificate throw IOException.
     */
    public static void saveCertAndKeytoApp(byte[] cert, byte[] key, Context context) throws IOException {
        X509CertificateHolder holder = new X509CertificateHolder(cert);
        RDN[] ca = holder.getIssuer().getRDNs(BCStyle.O);
        File dir = new File(context.getFilesDir(), "NPKI/"
                + (ca.length > 0 ? IETFUtils.valueToString(ca[0].getFirst().getValue()) : RFC4519Style.INSTANCE.toString(holder.getIssuer()))
                + "/USER/" + RFC4519Style.INSTANCE.toString(holder.getSubject()));
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, KSCertificate.CERT_FILE))) {
            out.write(cert);
        }
        try (OutputStream out = new FileOutputStream(new File(dir, KSCertificate.KEY_FILE))) {
            out.write(key);
        }
    }

    /** Removes the certificate's folder; 0 when it is gone. */
    public static int deleteCert(KSCertificate cert) {
        File[] files = cert.dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        cert.dir.delete();
        return cert.dir.exists() ? -1 : 0;
    }
}
