package com.dalleria.kswireless2.makeValue;

import android.content.Context;

import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSCertificateManager;
import com.selvetra.ks.KSException;
import com.selvetra.ks.KSHex;
import com.selvetra.ks.KSPem;
import com.selvetra.ks.KSSign;
import com.dalleria.kswireless2.Exception.KSW_Exception;
import com.dalleria.kswireless2.util.KSW_CertificateListLoader;
import com.dalleria.kswireless2.util.KSW_Encoder;

/**
 * Same dual setup as KSW_Sign. Plain-password constructors feed the *_Old methods, and keypad
 * constructors (encPasswdBytes, randomBytes) feed the rest. The unused set stays null.
 */
public class KSW_Util 
{
	KSCertificate certificate = null; //인증서 object
	
	private String passWord = null; //패스워드
	
	private String encoding = null; //Base64, hex
	
	private byte[] encPasswdBytes = null;
	private byte[] randomBytes = null;
	
	/**
	 * 인증서 경로로 불러온 KSCertificate 정보를 이용하여 KSW_Util 객체를 생성한다.
	 * 
	 * @param certPath 인증서 유효기간과 유효성을 확인하기 위한 경로
     * @param passWord 인증서 비밀번호
     * @param encoding 결과값 인코딩 방식
     * @param context KSW_Util를 호출하는 현재 Activity의 context
	 * @throws KSW_Exception 인증서를 불러오지 못한 경우
	 */
	public KSW_Util(String certPath, String passWord, String encoding, Context context) throws KSW_Exception
	{
		certificate = KSW_CertificateListLoader.getInstance().getCertificate(certPath, context);
		
		this.passWord = passWord;
		this.encoding = encoding;
	}
	
	/**
	 * KSKeypad 입력값을 이용하여 검증할 인증서의 KSCertificate 정보를 이용하여 KSW_Util 객체를 생성한다.
	 * 
	 * @param certPath 인증서 유효기간과 유효성을 확인하기 위한 경로
     * @param encPasswd 전환키(키보드보안) 방식에서 패스워드
     * @param random 전환키(키보드보안) 방식에서 앞에서 생성한 seed값
     * @param encoding 결과값 인코딩 방식
     * @param context KSW_Util를 호출하는 현재 Activity의 context
	 * @throws KSW_Exception 인증서를 불러오지 못한 경우
	 */
	public KSW_Util(String certPath, String encPasswd, String random, String encoding, Context context) throws KSW_Exception
	{
		certificate = KSW_CertificateListLoader.getInstance().getCertificate(certPath, context);
		
		this.encPasswdBytes = KSHex.decode(encPasswd);
		this.randomBytes = KSHex.decode(random);
		
		this.encoding = encoding;
	}
	
	/**
	 * 검증할 인증서의 KSCertificate 정보를 이용하여 KSW_Util 객체를 생성한다.
	 * 
	 * @param cert 인증서 KSCertificate 정보
     * @param passWord 인증서 비밀번호
     * @param encoding 결과값 인코딩 방식
	 */
	public KSW_Util(KSCertificate cert, String passWord, String encoding)
	{
		this.certificate = cert;
		this.passWord = passWord;
		this.encoding = encoding;
	}
	
	/**
	 * KSKeypad 입력값을 이용하여 검증할 인증서의 KSCertificate 정보를 이용하여 KSW_Util 객체를 생성한다.
	 * 
	 * @param cert 인증서 KSCertificate 정보
     * @param encPasswd 전환키(키보드보안) 방식에서 암호화된 패스워드
     * @param random 전환키(키보드보안) 방식에서 암호화된 Seed값
     * @param encoding 결과값 인코딩 방식
	 */
	public KSW_Util(KSCertificate cert, String encPasswd, String random, String encoding)
	{
		this.certificate = cert;
		
		this.encPasswdBytes = KSHex.decode(encPasswd);
		this.randomBytes = KSHex.decode(random);
		
		this.encoding = encoding;
	}
	
	/**
     * 공인인증서 비밀번호를 검사한다.
     * <br><br>
     * <b>제한사항</b><br>
     * 
     * 없음
     * 
     * @return boolean
     *         <br><br><b>리턴값</b><br>
     *         TRUE : 비밀번호가 일치함.
     *         FALSE: 비밀번호가 일치하지 않음.
     */
    public boolean checkPwd(){
    	// Uses the keypad seed and encrypted password; on a plain-password instance both arguments
    	// are null.
    	return KSCertificateManager.checkBytePwd_T(certificate, randomBytes, encPasswdBytes);
    	
    }
    
    /**
     * 공인인증서 비밀번호를 검사한다.
     * <br><br>
     * <b>제한사항</b><br>
     * 
     * 없음
     * 
     * @return boolean
     *         <br><br><b>리턴값</b><br>
     *         TRUE : 비밀번호가 일치함.
     *         FALSE: 비밀번호가 일치하지 않음.
     */
    public boolean checkPwd_Old(){
    	// Needs passWord, which only the plain-password constructors set.
    	return KSCertificateManager.checkPwd(certificate, passWord);
    	
    }
    
    /**
     * 이용기관 용 자바스크립트 Base64형태의 공개키를 이용하여 eVid를 생성한다.
     * <br><br>
     * <b>제한사항</b><br>
     * 입력된 Base64 형태의 공개키가 규격에 맞지 않는 경우 에러
	 * @param pem
     *             이용기관 서버에서 전달받은 Base64 형태의 공개키(CipherData)
	 * @param nonce
     *             nonce 값
	 * @return eVid, 난수 생성에 실패하면 null
     * @throws KSW_Exception
	 */
	public String eVid1_Old(String pem, String nonce) throws KSW_Exception
    {
		byte[] pem_to_byte = null;
		
		try
		{
			// A PEM that fails to decode ends with -4217 before any random value is requested.
			pem_to_byte = KSPem.decode(pem); 
		}
		catch(KSException ke)
		{
			throw new KSW_Exception(-4217);
		}
        
    	// This local randomBytes holds the certificate's random value and hides the keypad seed
    	// field of the same name. This overload takes the certificate path, while eVid2_Old passes
    	// the certificate object.
    	byte[] randomBytes = KSCertificateManager.getRandom(certificate.getPath(), passWord);

    	// 난수 생성에 실패하면 null 반환.
        if(randomBytes == null)
        {
        	return null;
        }

        // Fixed 10000-byte buffer. envIDNandRandom returns the used length, and only that prefix
        // is copied and encoded.
        byte[] eVidByteTmp = new byte[10000];// 최대 10000바이트의 eVid를 담을 변수
        int eVidLen = 0;
        
        // eVid 생성요청
        eVidLen = KSSign.envIDNandRandom(eVidByteTmp, nonce.getBytes(), nonce.getBytes().length, randomBytes, randomBytes.length, pem_to_byte, pem_to_byte.length);
        
        // The nonce goes in as default-charset bytes together with its length. For example, a 256
        // result gives a 256-byte eVid before encoding.
        byte[] eVidByte = new byte[eVidLen];
        System.arraycopy(eVidByteTmp, 0, eVidByte, 0, eVidLen);

        return KSW_Encoder.makeEncodedValue(eVidByte, encoding);
    }
	
	/**
     * 이용기관 용 자바스크립트 Base64형태의 공개키를 이용하여 eVid를 생성한다.
     * <br><br>
     * <b>제한사항</b><br>
     * 입력된 Base64 형태의 공개키가 규격에 맞지 않는 경우 에러
	 * @param pem
     *             이용기관 서버에서 전달받은 Base64 형태의 공개키(CipherData)
	 * @param nonce
     *             nonce 값
	 * @return eVid, 난수 생성에 실패하면 null
     * @throws KSW_Exception
	 */
	public String eVid1(String pem, String nonce) throws KSW_Exception
    {
		byte[] pem_to_byte = null;
		
		try
		{
			pem_to_byte = KSPem.decode(pem); 
		}
		catch(KSException ke)
		{
			throw new KSW_Exception(-4217);
		}
        
    	// this.randomBytes is the keypad seed passed to the constructor. The local of the same
    	// name receives the certificate's random value obtained with it.
    	byte[] randomBytes = KSCertificateManager.getRandom_T(certificate, this.randomBytes, this.encPasswdBytes);

    	// 난수 생성에 실패하면 null 반환.
        if(randomBytes == null)
        {
        	return null;
        }

        byte[] eVidByteTmp = new byte[10000];// 최대 10000바이트의 eVid를 담을 변수
        int eVidLen = 0;
        
        // eVid 생성요청
        eVidLen = KSSign.envIDNandRandom(eVidByteTmp, nonce.getBytes(), nonce.getBytes().length, randomBytes, randomBytes.length, pem_to_byte, pem_to_byte.length);
        
        byte[] eVidByte = new byte[eVidLen];
        System.arraycopy(eVidByteTmp, 0, eVidByte, 0, eVidLen);

        return KSW_Encoder.makeEncodedValue(eVidByte, encoding);
    }
	
	/**
     * 이용기관 용 자바스크립트 Base64형태의 공개키를 이용하여 eVid를 생성한다.
     * <br><br>
     * <b>제한사항</b><br>
     * 입력된 Base64 형태의 공개키가 규격에 맞지 않는 경우 에러
	 * @param pem
     *             이용기관 서버에서 전달받은 Base64 형태의 공개키(CipherData)
	 * @return eVid, 난수 생성에 실패하면 null
     * @throws KSW_Exception
	 */
	public String eVid2_Old(String pem) throws KSW_Exception
    {
		byte[] pem_to_byte = null;
		
		try
		{
			pem_to_byte = KSPem.decode(pem); 
		}
		catch(KSException e)
		{
			throw new KSW_Exception(-4217);
		}
        
    	byte[] randomBytes = KSCertificateManager.getRandom(certificate, passWord);

    	// 난수 생성에 실패하면 null 반환.
        if(randomBytes == null)
        {
        	return null;
        }

        // Unlike eVid1, no nonce goes in; only the random value is enveloped with the decoded
        // public key.
        byte[] eVidByteTmp = new byte[10000];// 최대 10000바이트의 eVid를 담을 변수
        int eVidLen = 0;
        
        // eVid 생성요청
        eVidLen = KSSign.envIDNandRandomWhitoutIDN(eVidByteTmp, randomBytes, randomBytes.length, pem_to_byte, pem_to_byte.length);
        
        byte[] eVidByte = new byte[eVidLen];
        System.arraycopy(eVidByteTmp, 0, eVidByte, 0, eVidLen);

        return KSW_Encoder.makeEncodedValue(eVidByte, this.encoding);
    }
	
	/**
     * 이용기관 용 자바스크립트 Base64형태의 공개키를 이용하여 eVid를 생성한다.
     * <br><br>
     * <b>제한사항</b><br>
     * 입력된 Base64 형태의 공개키가 규격에 맞지 않는 경우 에러
	 * @param pem
     *             이용기관 서버에서 전달받은 Base64 형태의 공개키(CipherData)
	 * @return eVid, 난수 생성에 실패하면 null
     * @throws KSW_Exception
	 */
	public String eVid2(String pem) throws KSW_Exception
    {
		byte[] pem_to_byte = null;
		
		try
		{
			pem_to_byte = KSPem.decode(pem); 
		}
		catch(KSException e)
		{
			throw new KSW_Exception(-4217);
		}
        
    	byte[] randomBytes = KSCertificateManager.getRandom_T(certificate, this.randomBytes, this.encPasswdBytes);

    	// 난수 생성에 실패하면 null 반환.
        if(randomBytes == null)
        {
        	return null;
        }

        byte[] eVidByteTmp = new byte[10000];// 최대 10000바이트의 eVid를 담을 변수
        int eVidLen = 0;
        
        // eVid 생성요청
        eVidLen = KSSign.envIDNandRandomWhitoutIDN(eVidByteTmp, randomBytes, randomBytes.length, pem_to_byte, pem_to_byte.length);
        
        byte[] eVidByte = new byte[eVidLen];
        System.arraycopy(eVidByteTmp, 0, eVidByte, 0, eVidLen);

        return KSW_Encoder.makeEncodedValue(eVidByte, this.encoding);
    }
	
	/**
	 * 인증서 공개키 정보를 이용하여 전자서명검증을 위한 난수값을 생성한다.
	 * <br><br>
     * @return 서명 검증 난수값(인코딩 값)
     * @throws KSW_Exception 
	 */
	public String r_Old() throws KSW_Exception
	{
		byte[] randomBytes = null;
		String encRand = null;
		
		randomBytes = KSCertificateManager.getRandom(certificate, passWord);
    		
		encRand = KSW_Encoder.makeEncodedValue(randomBytes, this.encoding);
		
        // 인코딩된 난수 반환
        return encRand;
    }
	
	/**
	 * 인증서 공개키 정보를 이용하여 전자서명검증을 위한 난수값을 생성한다.
	 * <br><br>
     * @return 서명 검증 난수값(인코딩 값)
     * @throws KSW_Exception 
	 */
	public String r() throws KSW_Exception
	{
		byte[] randomBytes = null;
		String encRand = null;
		
		randomBytes = KSCertificateManager.getRandom_T(certificate, this.randomBytes, this.encPasswdBytes);
    		
		encRand = KSW_Encoder.makeEncodedValue(randomBytes, this.encoding);
        // 인코딩된 난수 반환
        return encRand;
    }
	
	
	/**
	 * 인증서 공개키 정보를 이용하여 Old eVid 경로검증을 위한 난수값을 생성한다.
	 * <br><br>
     * @return ksbVid 서명 검증 난수값(인코딩 값)
     */
	public String ksbVid1_Old() throws KSW_Exception
	{
		// Same computation as r_Old and ksbVid2_Old: the certificate's random value from the plain
		// password, encoded.
		byte[] randomBytes = KSCertificateManager.getRandom(certificate, passWord);
        
		return KSW_Encoder.makeEncodedValue(randomBytes, encoding);
	}
	
	/**
	 * 인증서 공개키 정보를 이용하여 New eVid 경로검증을 위한 난수값을 생성한다.
	 * <br><br>
     * @return ksbVidN 서명 검증 난수값(인코딩 값)
     */
	public String ksbVid1() throws KSW_Exception
	{
		// Same computation as r and ksbVid2, using the keypad seed and encrypted password.
		byte[] randomBytes = KSCertificateManager.getRandom_T(certificate, this.randomBytes, this.encPasswdBytes);
        
		return KSW_Encoder.makeEncodedValue(randomBytes, encoding);
	}
	
	/**
	 * 인증서 공개키 정보를 이용하여 Old ecVid 경로검증을 위한 난수값을 생성한다.
	 * <br><br>
     * @return ksbVid 서명 검증 난수값(인코딩 값)
     */
	public String ksbVid2_Old() throws KSW_Exception
	{
		byte[] randomBytes = KSCertificateManager.getRandom(certificate, passWord);
        
		return KSW_Encoder.makeEncodedValue(randomBytes, encoding);
	}
	
	/**
	 * 인증서 공개키 정보를 이용하여 New ecVid 경로검증을 위한 난수값을 생성한다.
	 * <br><br>
     * @return ksbVidN 서명 검증 난수값(인코딩 값)
     */
	public String ksbVid2() throws KSW_Exception
	{
		byte[] randomBytes = KSCertificateManager.getRandom_T(certificate, this.randomBytes, this.encPasswdBytes);
        
		return KSW_Encoder.makeEncodedValue(randomBytes, encoding);
	}
}
