/*
 * Writes user certificates to disk in the layout the certificate screens read: a certificate DER
 * and an encrypted private key in a directory named after the subject under NPKI/<ca>/USER in the
 * app's files. Every certificate shares one RSA key pair made on first use, which keeps repeated
 * calls fast. The key file holds the plain key plus an attribute carrying VID_RANDOM, encrypted
 * with PASSWORD. Tests type PASSWORD on the keypad and expect VID_RANDOM back in signing answers.
 */
package kr.go.velmerel.app.android.plugins.certificate;

import static org.junit.Assert.assertTrue;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.EncryptionScheme;
import org.bouncycastle.asn1.pkcs.KeyDerivationFunc;
import org.bouncycastle.asn1.pkcs.PBES2Parameters;
import org.bouncycastle.asn1.pkcs.PBKDF2Params;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.RFC4519Style;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;

/** The user's certificates that the tests make, as a certificate authority would issue them. */
public final class TestCertificates {

    public static final String PASSWORD = "test-pass1!";
    /**
     * These 20 ASCII bytes go into every key file and must come back unchanged as vidRandom.
     */
    public static final byte[] VID_RANDOM = "0123456789abcdefghij".getBytes(StandardCharsets.US_ASCII);
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Made once by keys() and then reused by every later call in the same JVM.
     */
    private static KeyPair keys;

    private TestCertificates() {
    }

    private static KeyPair keys() throws NoSuchAlgorithmException {
        if (keys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keys = generator.generateKeyPair();
        }
        return keys;
    }

    /** Writes NPKI/<ca>/USER/<dn>/signCert.der + signPri.key (PBES2: PBKDF2 + SEED-CBC). */
    public static File writeCert(String ca, String cn, int daysLeft) throws Exception {
        KeyPair keys = keys();
        long now = System.currentTimeMillis();
        X500Name subject = new X500Name("C=KR,O=" + ca + ",OU=personal,CN=" + cn);
        // The serial is the current time in milliseconds. Validity starts 30 days back and ends
        // daysLeft days ahead, so -1 gives an expired certificate and 10 gives one near expiry.
        // The certificate is signed by the user's own key while naming "<ca> Root" as issuer.
        X509CertificateHolder cert = new JcaX509v3CertificateBuilder(new X500Name("C=KR,O=" + ca + ",CN=" + ca + " Root"),
                BigInteger.valueOf(now), new Date(now - 30 * DAY), new Date(now + daysLeft * DAY), subject, keys.getPublic())
                .addExtension(Extension.certificatePolicies, false,
                        new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier("1.2.410.200004.5.2.1.2"))))
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()));

        PrivateKeyInfo plain = PrivateKeyInfo.getInstance(keys.getPrivate().getEncoded());
        // Rebuilds the key info with the same algorithm and key, plus one attribute holding
        // VID_RANDOM as a bit string under a fixed identifier.
        byte[] key = new PrivateKeyInfo(plain.getPrivateKeyAlgorithm(), plain.parsePrivateKey(), new DERSet(new Attribute(
                new ASN1ObjectIdentifier("1.2.410.200004.10.1.1.3"), new DERSet(new DERBitString(VID_RANDOM))))).getEncoded();
        // The salt and IV are fresh on every call, so two files for the same key still differ in
        // ciphertext.
        byte[] salt = new byte[8];
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(salt);
        new SecureRandom().nextBytes(iv);
        PKCS5S2ParametersGenerator kdf = new PKCS5S2ParametersGenerator(new SHA1Digest());
        kdf.init(PASSWORD.getBytes(StandardCharsets.UTF_8), salt, 2048);
        PaddedBufferedBlockCipher seed = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SEEDEngine()));
        seed.init(true, new ParametersWithIV(kdf.generateDerivedParameters(128), iv));
        byte[] encrypted = new byte[seed.getOutputSize(key.length)];
        int length = seed.processBytes(key, 0, key.length, encrypted, 0);
        length += seed.doFinal(encrypted, length);
        // Records the same salt, iteration count and IV the encryption used, under a fixed
        // encryption-scheme identifier, so a reader can derive the key again.
        AlgorithmIdentifier pbes2 = new AlgorithmIdentifier(PKCSObjectIdentifiers.id_PBES2, new PBES2Parameters(
                new KeyDerivationFunc(PKCSObjectIdentifiers.id_PBKDF2, new PBKDF2Params(salt, 2048)),
                new EncryptionScheme(new ASN1ObjectIdentifier("1.2.410.200004.1.4"), new DEROctetString(iv))));

        // RFC4519Style writes the DN last part first with lower-case keys, for example
        // "cn=valid,ou=personal,o=CA1,c=KR".
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(),
                "NPKI/" + ca + "/USER/" + RFC4519Style.INSTANCE.toString(subject));
        // mkdirs returns false if the directory already exists, so writing the same ca and cn
        // twice in one test fails here.
        assertTrue(dir.mkdirs());
        write(new File(dir, "signCert.der"), cert.getEncoded());
        write(new File(dir, "signPri.key"), new EncryptedPrivateKeyInfo(pbes2, Arrays.copyOf(encrypted, length)).getEncoded());
        return dir;
    }

    private static void write(File file, byte[] data) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }
}
