/*
 * Holds certificate filter settings and a selected certificate in static fields shared across the
 * process. KSW_CertificateListLoader.getCertificateList reads both filters and resets them to ""
 * after a successful load, so they must be set just before that call. An empty string means no
 * filter.
 */
package com.dalleria.kswireless2.util;

import com.selvetra.ks.KSCertificate;

public class KSW_Filter {
	private static String issuerCertFilter;
	private static String policyOidCertFilter;
	private static KSCertificate selectedUserCert;
	
	static {
		issuerCertFilter = "";
		policyOidCertFilter = "";
		selectedUserCert = null;
	}
	
	public static String getIssuerCertFilter() { return issuerCertFilter; }
	public static String getPolicyOidCertFilter() { return policyOidCertFilter; }
	public static KSCertificate getSelectedUserCert() { return selectedUserCert; }
	
	public static void setIssuerCertFilter(String filter) { issuerCertFilter = filter; }
	public static void setPolicyOidCertFilter(String filter) { policyOidCertFilter = filter; }
	public static void setSelectedUserCert(KSCertificate cert) { selectedUserCert = cert; }
}
