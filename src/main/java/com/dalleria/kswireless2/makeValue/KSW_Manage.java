package com.dalleria.kswireless2.makeValue;

import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSCertificateManager;
import com.selvetra.ks.KSException;
import com.selvetra.ks.KSHex;
import com.selvetra.ks.KSUtil;

/**
 * Wraps one certificate and runs password changes and identity checks on it. Library results are
 * turned into the -42xx codes returned to the caller.
 */
public class KSW_Manage 
{
	KSCertificate certificate = null;
	
	public KSW_Manage(KSCertificate cert)
	{
		certificate = cert;
	}
	
	/**
	 * 전환키(키보드보안) 방식에서 인증서 비밀번호를 변경한다.
	 * <br><br>
	 * <b>제한사항</b><br>
	 * 없음
	 * @param oldPasswdBytes_T 기존 비밀번호 (HEX)
	 * @param newPasswdBytes 새로운 비밀번호 (HEX)
	 * @param newPassword_confirm 새로운 비밀번호 확인
	 * @param encRan 난수값 (HEX)
	 * @return 결과값<br>
	 *         0 : 성공<br>
	 *         그 외 : 에러코드
	 */
	public int changePassword(String oldPasswdBytes_T, String newPasswdBytes, String newPassword_confirm, String encRan)
	{
		int returnValue = 0;
		
		// 기존 비밀번호를 입력하지 않았을 경우 에러코드 반환.
		if(oldPasswdBytes_T.equals(""))
		{
			returnValue = -4201;
			return returnValue;
		}
		else
		{
			// The old password is verified against the certificate before any check on the new
			// entries. A wrong old password therefore returns -4202 even when the new entries are
			// also invalid.
			if(!KSCertificateManager.checkBytePwd_T(certificate, KSHex.decode(encRan), KSHex.decode(oldPasswdBytes_T)))
			{
				returnValue = -4202;
				return returnValue;
			}
		}
		
		
		// 기존 비밀번호와 새로운 비밀번호가 서로 틀려야함.
    	if(oldPasswdBytes_T.equals(newPasswdBytes) || oldPasswdBytes_T.equals(newPassword_confirm))
    	{
    		// This compares the HEX strings as passed, not decoded bytes. It runs before the empty
    		// checks on the new entries; an empty new value cannot match here because the old one
    		// is already known to be non-empty.
    		returnValue = -4203;
    		return returnValue;
    	}
		
		// 새로운 비밀번호를 입력하지 않았을 경우 에러코드 반환.
		if(newPasswdBytes.equals(""))
		{
			returnValue = -4204;
			return returnValue;
		}

		// 새로운 비밀번호 확인을 입력하지 않았을 경우 에러코드 반환.
		if(newPassword_confirm.equals(""))
		{
			returnValue = -4205;
			return returnValue;
		}
		
		// 새로운 비밀번호와 새로운 비밀번호 확인이 일치하지 않을 경우 에러코드 반환.
		if(!newPasswdBytes.equals(newPassword_confirm))
		{
			returnValue = -4206;
			return returnValue;
		}
		
		// 인증서 비밀번호 변경
		returnValue = KSCertificateManager.changeBytePwd_T(certificate, KSHex.decode(encRan), KSHex.decode(oldPasswdBytes_T), KSHex.decode(encRan), KSHex.decode(newPasswdBytes));
		
		// 비밀번호 변경 실패시 에러코드 반환.
    	if(returnValue != 0)
    	{
    		// Any nonzero library result becomes -4207, so the library's own code is not passed
    		// on. The same encRan decodes both the old and the new keypad entries in the call
    		// above.
    		returnValue = -4207;
    		return returnValue;
    	}
    	return returnValue;
	}
	
	/**
	 * 전환키(키보드보안) 방식에서 사용자 및 관리자의 본인 여부를 확인한다.
	 * <br><br>
	 * <b>제한사항</b><br>
	 * 
	 * @param idn 주민등록번호 (HEX)
	 * @param secureKey 암호화된 비밀번호 데이터 (HEX)
	 * @param key 세션키 (HEX)
	 */
	public int verifyIdn(String idn, String secureKey, String key)
	{
		// Result mapping: 0 is returned as is, library -1001 becomes -4209, -3002 becomes -4211,
		// anything else -4212. A KSException while decoding or verifying gives -4221.
		int returnValue = 0;
		// 주민등록번호를 입력하지 않았을 경우 에러코드 반환.
		if(idn.equals(""))
		{
			returnValue = -4208;
			return returnValue;
		}
		
		// 패스워드를 입력하지 않았을 경우 에러코드 반환.
		if(secureKey.equals(""))
		{
			returnValue = -4210;
			return returnValue;
		}
		
		try 
		{
			byte[] secure_key = KSHex.decode(secureKey);
			byte[] sessionKey = KSHex.decode(key);
			// The session key unwraps the keypad data into the plain password bytes. key is
			// decoded again below for the verify call itself.
			byte[] passwd = KSUtil.getPasswdFromTranskeyEncData(sessionKey, secure_key);
			
		    returnValue = KSCertificateManager.userByteVerify_T(certificate, passwd, KSHex.decode(key), KSHex.decode(idn));
	    
			// 메모리 클리어!
			if (passwd != null) 
			{
				// Overwrites the plain password bytes once verification has returned, so they do
				// not remain in this array.
				for (int i = 0; i < passwd.length; i++) 
				{
					passwd[i] = 0;
				}
			}
		}
		catch(KSException ke)
		{
			returnValue = -4221;
    		return returnValue;
		}

	    if(returnValue == 0)
	    {
	    	return returnValue;
	    }
	    
	    if (returnValue == -1001)
	    {
	    	returnValue = -4209;
	    	return returnValue;
	    } 
	    else if (returnValue == -3002)
	    {
	    	returnValue = -4211;
	    	return returnValue;
	    } 
	    else 
	    {
	    	returnValue = -4212;
	    	return returnValue;
	    }
	}
	
	/**
	 * 기존 방식의 사용자 및 관리자의 본인 여부를 확인한다.
	 * @param idn 주민등록번호String형 
     * @param passwd 관리자의 비밀번호String형
	 */
	public int verifyIdn(String idn, String passwd)
	{
		int returnValue = 0;
		// 주민등록번호를 입력하지 않았을 경우 에러코드 반환.
		if(idn.equals(""))
		{
			returnValue = -4208;
			return returnValue;
		}
		
		// 패스워드를 입력하지 않았을 경우 에러코드 반환.
		if(passwd.equals(""))
		{
			returnValue = -4210;
			return returnValue;
		}
		
	    // Legacy path: works on the certificate file path and the plain-text password. It uses the
	    // same empty checks and error mapping as the keypad variant.
	    returnValue = KSCertificateManager.userVerify(certificate.getPath(), passwd, idn);
	    
	    if(returnValue == 0)
	    {
	    	return returnValue;
	    }
	    
	    if (returnValue == -1001)
	    {
	    	returnValue = -4209;
	    	return returnValue;
	    } 
	    else if (returnValue == -3002)
	    {
	    	returnValue = -4211;
	    	return returnValue;
	    } 
	    else 
	    {
	    	returnValue = -4212;
	    	return returnValue;
	    }
	}
	
	/**
	 * 기존 방식에서 인증서 비밀번호를 변경한다.
	 * <br><br>
	 * <b>제한사항</b><br>
	 * 없음
	 * @param oldPasswdBytes 기존 비밀번호
	 * @param newPasswdBytes 새로운 비밀번호
	 * @param newPassword_confirm 새로운 비밀번호 확인
	 * @return 결과값<br>
	 *         0 : 성공<br>
	 *         그 외 : 에러코드
	 */
	public int changePassword(String oldPasswdBytes, String newPasswdBytes, String newPassword_confirm)
	{
		int returnValue = 0;
		
		// 기존 비밀번호를 입력하지 않았을 경우 에러코드 반환.
		if(oldPasswdBytes.equals(""))
		{
			returnValue = -4201;
			return returnValue;
		}
		else
		{
			// Legacy variant: compares plain-text strings and works on the certificate path. The
			// checks run in the same order and give the same codes as the keypad changePassword.
			if(!KSCertificateManager.checkPwd(certificate.getPath(), oldPasswdBytes))
			{
				returnValue = -4202;
				return returnValue;
			}
		}
		// 기존 비밀번호와 새로운 비밀번호가 서로 틀려야함.
    	if(oldPasswdBytes.equals(newPasswdBytes) || oldPasswdBytes.equals(newPassword_confirm))
    	{
    		returnValue = -4203;
    		return returnValue;
    	}
		// 새로운 비밀번호를 입력하지 않았을 경우 에러코드 반환.
		if(newPasswdBytes.equals(""))
		{
			returnValue = -4204;
			return returnValue;
		}

		// 새로운 비밀번호 확인을 입력하지 않았을 경우 에러코드 반환.
		if(newPassword_confirm.equals(""))
		{
			returnValue = -4205;
			return returnValue;
		}
		
		// 새로운 비밀번호와 새로운 비밀번호 확인이 일치하지 않을 경우 에러코드 반환.
		if(!newPasswdBytes.equals(newPassword_confirm))
		{
			returnValue = -4206;
			return returnValue;
		}
		
		// 인증서 비밀번호 변경
		returnValue = KSCertificateManager.changePwd(certificate.getPath(), oldPasswdBytes, newPasswdBytes);
		
		// 비밀번호 변경 실패시 에러코드 반환.
    	if(returnValue != 0)
    	{
    		returnValue = -4207;
    		return returnValue;
    	}
    	return returnValue;
	}
}
