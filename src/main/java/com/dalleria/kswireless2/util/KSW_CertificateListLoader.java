/*
 * Singleton that loads user certificates through KSCertificateLoader and either finds those whose
 * subject DN equals a given DN or returns a filtered list. The single-argument list method applies
 * the issuer and policy OID filters held in KSW_Filter. It then moves the certificate whose DN
 * equals the text in the private file ".lastestdn" to the front, and resets both filters to "", so
 * a filter set just before a call affects only that call. Every method stores the loaded list in
 * the static userCerts field, and library errors are rethrown with code -4214.
 */
package com.dalleria.kswireless2.util;

import android.content.Context;

import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSCertificateLoader;
import com.selvetra.ks.KSException;
import com.dalleria.kswireless2.Exception.KSW_Exception;

import java.util.Vector;

public class KSW_CertificateListLoader {
    /**
     * Shared by all calls and replaced by each load.
     */
    private static Vector<KSCertificate> userCerts;
    private static KSW_CertificateListLoader instance;

    public static KSW_CertificateListLoader getInstance() {
        if (instance == null) {
            instance = new KSW_CertificateListLoader();
        }
        return instance;
    }

    /**
     * Reloads the list on every call and returns the last certificate whose subject DN equals
     * certDN, or null when certDN is null or nothing matches.
     */
    public KSCertificate getCertificate(String certDN, Context context) throws KSW_Exception {
        KSCertificate retUserCert = null;
        try {
            // 인증서 load
            userCerts = KSCertificateLoader.getUserCertificateListWithGpki(context);
            
            for (int i = 0; i < userCerts.size(); i++) {
                KSCertificate userCert = userCerts.elementAt(i);
                if (certDN != null) {
                    if (userCert.getSubjectDn().equals(certDN)) {
                        retUserCert = userCert;
                    }
                }
            }
        } catch (KSException e) {
            throw new KSW_Exception(-4214);
        }
        return retUserCert;
    }

    public Vector<KSCertificate> getCertificateList(Context context) throws KSException {
        try {
            Vector<KSCertificate> certs = null;

            // A null or empty issuer filter means no issuer filtering; the OID filter below
            // follows the same rule.
            if (KSW_Filter.getIssuerCertFilter() != null && !KSW_Filter.getIssuerCertFilter().equals("")) {
                certs = KSCertificateLoader.issuerCertFilter(KSCertificateLoader.getUserCertificateListWithGpki(context),
                        KSW_Filter.getIssuerCertFilter());
            }
            else {
                certs = KSCertificateLoader.getUserCertificateListWithGpki(context);
            }

            // Filter를 통해 Cert를 수정또는 재설정한다. ① OID Filter
            if (KSW_Filter.getPolicyOidCertFilter() != null && !KSW_Filter.getPolicyOidCertFilter().equals("")) {
                userCerts = KSCertificateLoader.policyOidCertFilter(certs, KSW_Filter.getPolicyOidCertFilter());
            }
            else {
                userCerts = certs;
            }
            
            KSW_FileManager fileManager = new KSW_FileManager(context);

            // readFile returns null when the file is missing or unreadable, which skips the
            // reordering.
            String lastestDn = fileManager.readFile(".lastestdn");

            // Move the most recently used certificate to the front of the list
            if (lastestDn != null) {

                // Removing at i and inserting at 0 leaves later elements at their indices, so no
                // element is skipped. With [A,B,C] and B matching, the list becomes [B,A,C] and
                // the scan resumes at C.
                for (int i = 0; i < userCerts.size(); i++) {
                    KSCertificate userCert = userCerts.elementAt(i);

                    if (userCert.getSubjectDn().equals(lastestDn)) {
                        userCerts.remove(i);
                        userCerts.add(0, userCert);
                    }
                }
            }

            // The filters are reset only after a successful load; if the loader throws, these
            // lines are skipped and the filters stay set.
            KSW_Filter.setIssuerCertFilter("");
            KSW_Filter.setPolicyOidCertFilter("");

        } catch (KSException e) {
            throw new KSException(-4214);
        }
        return userCerts;
    }

    /**
     * Unlike getCertificate, this returns every match in list order and applies no filters. It
     * returns an empty vector when certDN is null or nothing matches.
     */
    public Vector<KSCertificate> getCertificateList(String certDN, Context context) throws KSException {
        Vector<KSCertificate> matchingCerts = new Vector<KSCertificate>();
        try {
            // 인증서 load
            userCerts = KSCertificateLoader.getUserCertificateListWithGpki(context);

            for (int i = 0; i < userCerts.size(); i++) {
                KSCertificate userCert = userCerts.elementAt(i);
                if (certDN != null) {
                    if (userCert.getSubjectDn().equals(certDN)) {
                        matchingCerts.add(userCert);
                    }
                }
            }
        } catch (KSException e) {
            throw new KSException(-4214);
        }
        return matchingCerts;
    }

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private KSW_CertificateListLoader() {
    }
}
