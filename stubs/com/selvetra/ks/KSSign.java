/*
 * Stand-in for the public-certificate toolkit's signer (the toolkit is not served): a CMS
 * SignedData (SHA256withRSA, content and certificate included) made with Bouncy Castle.
 */
package com.selvetra.ks;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;

public class KSSign {

    /** random is the keypad's random; password is the typed password, already decrypted. */
    public static byte[] cmsByteSign_T(KSCertificate cert, byte[] message, byte[] random, byte[] password) throws KSException {
        try {
            AlgorithmIdentifier signature = new DefaultSignatureAlgorithmIdentifierFinder().find("SHA256withRSA");
            AlgorithmIdentifier digest = new DefaultDigestAlgorithmIdentifierFinder().find(signature);
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new SignerInfoGeneratorBuilder(new BcDigestCalculatorProvider()).build(
                    new BcRSAContentSignerBuilder(signature, digest).build(PrivateKeyFactory.createKey(cert.privateKey(password))),
                    cert.cert));
            generator.addCertificate(cert.cert);
            return generator.generate(new CMSProcessableByteArray(message), true).getEncoded();
        } catch (KSException e) {
            throw e;
        } catch (Exception e) {
            throw new KSException("cannot sign: " + e.getMessage());
        }
    }
}
