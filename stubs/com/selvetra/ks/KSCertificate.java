/*
 * Stand-in for the public-certificate toolkit's certificate (the toolkit is not served): a user
 * certificate folder (signCert.der + signPri.key) read with Bouncy Castle. The private key is a
 * PKCS#8 EncryptedPrivateKeyInfo (PBES2: PBKDF2 + SEED-CBC), opened with the user's password.
 */
package com.selvetra.ks;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PBES2Parameters;
import org.bouncycastle.asn1.pkcs.PBKDF2Params;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x500.style.RFC4519Style;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.io.Streams;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

public class KSCertificate {

    static final String CERT_FILE = "signCert.der";
    static final String KEY_FILE = "signPri.key";

    /** KISA's SEED in CBC mode. */
    private static final ASN1ObjectIdentifier SEED_CBC = new ASN1ObjectIdentifier("1.2.410.200004.1.4");
    private static final long EXPIRING_MILLIS = 30L * 24 * 60 * 60 * 1000;

    final File dir;
    final X509CertificateHolder cert;

    KSCertificate(File dir) throws KSException {
        this.dir = dir;
        try {
            this.cert = new X509CertificateHolder(read(CERT_FILE));
        } catch (IOException e) {
            throw new KSException("cannot read " + new File(dir, CERT_FILE) + ": " + e.getMessage());
        }
    }

    private byte[] read(String name) throws IOException {
        try (InputStream in = new FileInputStream(new File(dir, name))) {
            return Streams.readAll(in);
        }
    }

    public String getSubjectDn() {
        return RFC4519Style.INSTANCE.toString(cert.getSubject());
    }

    /** The issuer's organisation (the CA's name), or its whole DN when it has none. */
    public String getIssuerName() {
        RDN[] org = cert.getIssuer().getRDNs(BCStyle.O);
        return org.length > 0 ? IETFUtils.valueToString(org[0].getFirst().getValue())
                : RFC4519Style.INSTANCE.toString(cert.getIssuer());
    }

    public String getExpiredTime() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cert.getNotAfter());
    }

    /** Above 0: valid; 0: expires within 30 days; below 0: expired. */
    public int isExpiredTime() {
        long left = cert.getNotAfter().getTime() - System.currentTimeMillis();
        return left < 0 ? -1 : left < EXPIRING_MILLIS ? 0 : 1;
    }

    /** The first certificate policy's OID, or "" when the certificate names none. */
    public String getPolicy() {
        CertificatePolicies policies = cert.getExtensions() == null ? null
                : CertificatePolicies.fromExtensions(cert.getExtensions());
        return policies == null ? "" : policies.getPolicyInformation()[0].getPolicyIdentifier().getId();
    }

    /** Decrypts signPri.key with the password; a wrong password throws KSException. */
    PrivateKeyInfo privateKey(byte[] password) throws KSException {
        AlgorithmIdentifier algorithm;
        byte[] encrypted;
        try {
            EncryptedPrivateKeyInfo info = EncryptedPrivateKeyInfo.getInstance(read(KEY_FILE));
            algorithm = info.getEncryptionAlgorithm();
            encrypted = info.getEncryptedData();
        } catch (IOException | RuntimeException e) {
            throw new KSException("cannot read " + new File(dir, KEY_FILE) + ": " + e.getMessage());
        }
        if (!PKCSObjectIdentifiers.id_PBES2.equals(algorithm.getAlgorithm())) {
            throw new KSException("unsupported key encryption " + algorithm.getAlgorithm());
        }
        PBES2Parameters pbes2 = PBES2Parameters.getInstance(algorithm.getParameters());
        if (!SEED_CBC.equals(pbes2.getEncryptionScheme().getAlgorithm())) {
            throw new KSException("unsupported key cipher " + pbes2.getEncryptionScheme().getAlgorithm());
        }
        PBKDF2Params kdf = PBKDF2Params.getInstance(pbes2.getKeyDerivationFunc().getParameters());
        PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(
                PKCSObjectIdentifiers.id_hmacWithSHA256.equals(kdf.getPrf().getAlgorithm()) ? new SHA256Digest() : new SHA1Digest());
        generator.init(password, kdf.getSalt(), kdf.getIterationCount().intValue());
        byte[] iv = ASN1OctetString.getInstance(pbes2.getEncryptionScheme().getParameters()).getOctets();
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SEEDEngine()));
        try {
            cipher.init(false, new ParametersWithIV(generator.generateDerivedParameters(128), iv));
            byte[] plain = new byte[cipher.getOutputSize(encrypted.length)];
            int length = cipher.processBytes(encrypted, 0, encrypted.length, plain, 0);
            length += cipher.doFinal(plain, length);
            PrivateKeyInfo key = PrivateKeyInfo.getInstance(Arrays.copyOf(plain, length));
            key.parsePrivateKey();
            return key;
        } catch (Exception e) {
            throw new KSException("wrong password");
        }
    }
}
