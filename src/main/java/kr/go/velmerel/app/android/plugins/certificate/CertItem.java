/*
 * Wraps one certificate for the list adapter, passing each getter through to it: getExpiredImg
 * returns isExpiredTime's integer and getSubjectName the subject DN.
 */
package kr.go.velmerel.app.android.plugins.certificate;

import com.selvetra.ks.KSCertificate;

public class CertItem{

	private static final long serialVersionUID = 1L;

	/** 사용자 인증서 */
	public KSCertificate userCert;
	
	public CertItem(KSCertificate cert) {
		this.userCert = cert;
	}

	public int getExpiredImg() {
		return userCert.isExpiredTime();
	}

	public String getIssuerName() {
		return userCert.getIssuerName();
	}

	public String getExpiredTime() {
		return userCert.getExpiredTime();
	}

	public String getSubjectName() {
		return userCert.getSubjectDn();
	}

	public String getPolicy() {
		return userCert.getPolicy();
	}
}
