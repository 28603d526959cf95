package com.dalleria.kswireless2.makeValue;

import android.content.Context;

import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSException;
import com.selvetra.ks.KSHex;
import com.selvetra.ks.KSSign;
import com.dalleria.kswireless2.Exception.KSW_Exception;
import com.dalleria.kswireless2.util.KSW_CertificateListLoader;
import com.dalleria.kswireless2.util.KSW_Encoder;

import java.util.Vector;

/**
 * Holds one certificate, the message and the output encoding, plus either a plain password or a
 * keypad-encrypted password with its random value. Keypad constructors leave passWord null, and
 * plain constructors leave encPasswdBytes and randomBytes null. So the *_Old methods need a
 * plain-password instance and the other methods a keypad one.
 */
public class KSW_Sign
{
	private byte[] encPasswdBytes = null;
	private byte[] randomBytes = null;
	
	private String passWord = null;
	
	private String plainText = null;
	private String encoding = null;
	
	Vector<?> vector = null;
	
	KSCertificate certificate = null;
	
	/**
	 * 인증서 비밀번호(평문)를 이용하여 서명하기 위한 KSW_Sign 객체
	 * 
	 * @param certPath
	 *            검증할 인증서가 저장되어 있는 경로
	 * @param context
	 *            현재 Activity의 Context
	 * @param passWord
	 *            서명하기 위한 인증서 비밀번호 (평문)
	 * @param plainText
	 *            서명 원문
	 * @param encoding
	 *            서명값 반환시 인코딩 방식 (BASE64,HEX)
	 * @throws KSW_Exception
	 *            인증서를 불러오지 못한 경우
	 */
	public KSW_Sign(String certPath, String passWord, String plainText, String encoding, Context context) throws KSW_Exception
	{
			certificate = KSW_CertificateListLoader.getInstance().getCertificate(certPath, context);
			this.passWord = passWord;
			this.plainText = plainText;
			this.encoding = encoding;
	}
	
	/**
	 * KSKeypad 입력 비밀번호를 이용하여 서명하기 위한 KSW_Sign 객체
	 * 
	 * @param certPath
	 *            검증할 인증서가 저장되어 있는 경로
	 * @param context
	 *            현재 Activity의 Context
	 * @param encPasswd
	 *            암호화된 인증서 비밀번호 (HEX)
	 * @param plainText
	 *            서명 원문
	 * @param encoding
	 *            서명값 반환시 인코딩 방식 (BASE64,HEX)
	 * @param random
	 *            HEX 형태의 난수
	 * @throws KSW_Exception
	 *            인증서를 불러오지 못한 경우
	 */
	public KSW_Sign(String certPath, String encPasswd, String random, String plainText, String encoding, Context context) throws KSW_Exception
	{
			certificate = KSW_CertificateListLoader.getInstance().getCertificate(certPath, context);
			
			// The HEX strings are decoded once here. The resulting arrays are passed unchanged to
			// every keypad signing call on this instance.
			this.encPasswdBytes = KSHex.decode(encPasswd);
			this.randomBytes = KSHex.decode(random);
			
			this.plainText = plainText;
			this.encoding = encoding;
	}
	
	/**
	 * 검증할 인증서의 KSCertificate 정보와 인증서 비밀번호(평문)를 이용하여 KSW_Sign 객체를 생성한다.
	 * 
	 * @param cert
	 *            검증할 인증서 KSCertificate 정보
	 * @param passWord
	 *            서명하기 위한 인증서 비밀번호 (평문)
	 * @param plainText
	 *            서명 원문
	 * @param encoding
	 *            서명값 반환시 인코딩 방식 (BASE64,HEX)
	 */
	public KSW_Sign(KSCertificate cert, String passWord, String plainText, String encoding)
	{
		certificate = cert;
		
		this.passWord = passWord;
		this.plainText = plainText;
		this.encoding = encoding;
	}
	
	/**
	 * KSKeypad 입력 비밀번호를 이용하여 서명하기 위한 KSW_Sign 객체 KSKeypad 입력값을 이용하여 검증할 인증서의 KSCertificate
	 * 정보를 이용하여 KSW_Sign 객체를 생성한다.
	 * 
	 * @param cert
	 *            검증할 인증서 KSCertificate 정보
	 * @param encPasswd
	 *            암호화된 인증서 비밀번호 (HEX)
	 * @param plainText
	 *            서명 원문
	 * @param encoding
	 *            서명값 반환시 인코딩 방식 (BASE64,HEX)
	 * @param random
	 *            HEX 형태의 난수
	 */
	public KSW_Sign(KSCertificate cert, String encPasswd, String random, String plainText, String encoding)
	{
		certificate = cert;
		
		this.encPasswdBytes = KSHex.decode(encPasswd);
		this.randomBytes = KSHex.decode(random);
	
		this.plainText = plainText;
		this.encoding = encoding;
	}
	
	/**
	 * 전자서명 생성<br>
	 * 전자서명값을 지정한 인코딩 방식으로 인코딩한다.
	 * @return 인코딩한 전자서명값
	 * @throws KSW_Exception 서명에 실패한 경우
	 */
	public String koscom_Full() throws KSW_Exception {
		// Fixed 4096-byte output buffer. The library result is treated as the used length when
		// zero or positive, and as an error code when negative.
		byte[] bSignedMsg 	= new byte[4096]; // 서명 결과 데이터가 저장된다.
		int nSignedMsgLen	= 0;	  // 서명한 결과 데이터의 길이
		String signature = null;
		
		try
		{
			// getBytes() uses the platform default charset, so the signed bytes depend on the
			// device's encoding for non-ASCII text.
			nSignedMsgLen = KSSign.koscomCMSSign_T(bSignedMsg, plainText.getBytes(), certificate.getCertPath(), randomBytes, encPasswdBytes);

			if (nSignedMsgLen >= 0)
			{
				byte[] signatureByte = new byte[nSignedMsgLen];
				// Only the first nSignedMsgLen bytes are signature. For example, a result of 1200
				// gives a 1200-byte array before encoding.
				System.arraycopy(bSignedMsg, 0, signatureByte, 0, nSignedMsgLen);
				signature = KSW_Encoder.makeEncodedValue(signatureByte, this.encoding);
			}
			else
			{
				// Library -1001 maps to -4209; every other negative result maps to -4213.
				if(nSignedMsgLen == -1001)
				{
					throw new KSW_Exception(-4209);
				}
				else
				{
					throw new KSW_Exception(-4213);
				}
			}
		}
		catch(KSW_Exception e)
		{
			throw e;
		}
		
		return signature;
	}
	
	public String koscom_Full_Old() throws KSW_Exception {
		byte[] bSignedMsg 	= null; // 서명 결과 데이터가 저장된다.
		
		String signature = null;
		
		try
		{
			// Legacy path: signs the String directly with the plain password. KSException codes
			// map the same way as the keypad variants: -1001 to -4209, anything else to -4213.
			bSignedMsg = KSSign.koscomSign(certificate, this.plainText, passWord);
			signature = KSW_Encoder.makeEncodedValue(bSignedMsg, this.encoding);
		}
		catch(KSException e)
		{
			if(e.errorCode == -1001)
			{
				throw new KSW_Exception(-4209);
			}
			else
			{
				throw new KSW_Exception(-4213);
			}
		}
		return signature;
	}
	
	/**
	 * 축약형 전자서명 생성 
	 * @return 인코딩된 축약형 전자 서명값
	 * @throws KSW_Exception 서명에 실패한 경우
	 */
	public String koscom_Simple() throws KSW_Exception {
		
		byte[] bSignedMsg 	= new byte[4096]; // 서명 결과 데이터가 저장된다.
		int nSignedMsgLen = 0;
		
		String signature = null;
		try {
			// Same buffer-and-length contract as koscom_Full, with the brief signing call instead.
			nSignedMsgLen = KSSign.koscomBriefSign_T(bSignedMsg, plainText.getBytes(), certificate.getCertPath(), randomBytes, encPasswdBytes);
			
			if (nSignedMsgLen >= 0)
			{
				byte[] signatureByte = new byte[nSignedMsgLen];
				System.arraycopy(bSignedMsg, 0, signatureByte, 0, nSignedMsgLen);
				signature = KSW_Encoder.makeEncodedValue(signatureByte, this.encoding);
			}
			else
			{
				if(nSignedMsgLen == -1001)
				{
					throw new KSW_Exception(-4209);
				}
				else
				{
					throw new KSW_Exception(-4213);
				}
			}
		}
		catch(KSW_Exception e) 
		{
			throw e;
		}
		
		return signature;
	}
	
	public String koscom_Simple_Old() throws KSW_Exception {
		
		byte[] bSignedMsg 	= null; // 서명 결과 데이터가 저장된다.
		
		String signature = null;
		try {
			bSignedMsg = KSSign.koscomBriefSign(certificate, plainText, passWord);
			signature = KSW_Encoder.makeEncodedValue(bSignedMsg, this.encoding);
		}
		catch(KSException e)
		{
			if(e.errorCode == -1001)
			{
				throw new KSW_Exception(-4209);
			}
			else
			{
				throw new KSW_Exception(-4213);
			}
		}
		
		return signature;
	}
	
	/**
	 * CMS 서명 생성<br> <br>
	 * @return 인코딩된 전자서명값
	 */
	public String sign_Cms() throws KSW_Exception {
		byte[] bSignedMsg 	= null; // 서명 결과 데이터가 저장된다.
		
		String signature = null;
		
		try
		{
			// 인증서로 서명 수행
			bSignedMsg = KSSign.cmsByteSign_T(certificate, plainText.getBytes(), randomBytes, encPasswdBytes);
			// cmsByteSign_T returns the signature array itself, so no trimming from a fixed buffer
			// is needed here.
			signature = KSW_Encoder.makeEncodedValue(bSignedMsg, this.encoding);
		}
		catch(KSException e)
		{
			if(e.errorCode == -1001)
			{
				throw new KSW_Exception(-4209);
			}
			else
			{
				throw new KSW_Exception(-4213);
			}
		}
		return signature;
	}
	
	/**
	 * CMS 서명 생성<br> <br>
	 * @return 인코딩된 전자서명값
	 */
	public String sign_Cms_Old() throws KSW_Exception {
		byte[] bSignedMsg 	= null; // 서명 결과 데이터가 저장된다.
		
		String signature = null;
		
		try
		{
			bSignedMsg = KSSign.cmsSign(certificate, this.plainText, passWord);
			signature = KSW_Encoder.makeEncodedValue(bSignedMsg, this.encoding);
		}
		catch(KSException e)
		{
			if(e.errorCode == -1001)
			{
				throw new KSW_Exception(-4209);
			}
			else
			{
				throw new KSW_Exception(-4213);
			}
		}
		return signature;
	}
	
	/**
	 * 약식 PKCS7 서명 생성<br> <br>
	 * @return 인코딩된 전자서명값
	 */
	public String sign_Simple() throws KSW_Exception {
		
		byte[] bSignedMsg 	= new byte[4096]; // 서명 결과 데이터가 저장된다.
		
		String signature = null;
		
		try 
		{
			int nSignedMsgLen = 0;
			// Same 4096-byte buffer and negative-result mapping as koscom_Full.
			nSignedMsgLen = KSSign.briefSign_T(bSignedMsg, plainText.getBytes(), certificate.getCertPath(), randomBytes, encPasswdBytes);
			
			if (nSignedMsgLen >= 0)
			{
				byte[] signatureByte = new byte[nSignedMsgLen];
				System.arraycopy(bSignedMsg, 0, signatureByte, 0, nSignedMsgLen);
				signature = KSW_Encoder.makeEncodedValue(signatureByte, this.encoding);
			}
			else
			{
				if(nSignedMsgLen == -1001)
				{
					throw new KSW_Exception(-4209);
				}
				else
				{
					throw new KSW_Exception(-4213);
				}
			}
		} 
		catch(KSW_Exception e)
		{
			throw e;
		}
		return signature;
	}
	
	public String sign_Simple_Old() throws KSW_Exception {
		
		byte[] bSignedMsg 	= null; // 서명 결과 데이터가 저장된다.
		
		String signature = null;
		
		try 
		{
			bSignedMsg = KSSign.briefSign(certificate, plainText, passWord);
			signature = KSW_Encoder.makeEncodedValue(bSignedMsg, this.encoding);
		} 
		catch(KSException e)
		{
			if(e.errorCode == -1001)
			{
				throw new KSW_Exception(-4209);
			}
			else
			{
				throw new KSW_Exception(-4213);
			}
		}
		return signature;
	}
}
