/*
 * Wraps and unwraps stored key material with SEED through KSUtil. When both ivData and keyData are
 * null, the IV and key are the first 16 bytes of the SHA-1 digests of uniqueIVKey and uniqueKey.
 * If only one of them is null, nothing is derived and the null is passed on. KSW_Enc and KSW_Dec
 * always pass both as null together with their device-derived values.
 */
package com.dalleria.kswireless2.encdec;

import com.selvetra.ks.KSSha1;
import com.selvetra.ks.KSUtil;

public class KSW_EncDecCrypto 
{
	private final int KSH_IV_LEN=16;
	private final int KSH_KEY_LEN=16;
	private final int SHA_DIGEST_LENGTH=20;
	
	public byte[] KSH_SEED_CBC_Decrypt_DB(byte []srcData, byte[] ivData, byte[] keyData,byte[] uniqueIVKey, byte[] uniqueKey)
	{
		if(ivData == null && keyData == null)
		{
			ivData = KSH_makeIvDB(uniqueIVKey);
			keyData = KSH_makeKeyDB(uniqueKey);
		}
		
		return KSUtil.decryptSeed(srcData, ivData, keyData);
	}
	
	public byte[] KSH_SEED_CBC_Encrypt_DB(byte []srcData, byte[] ivData, byte[] keyData, byte[] uniqueIVKey, byte[] uniqueKey)
	{
		if(ivData == null && keyData == null)
		{
			ivData = KSH_makeIvDB(uniqueIVKey);
			keyData = KSH_makeKeyDB(uniqueKey);
		}
		
		return KSUtil.encryptSeed(srcData, ivData, keyData);
	}
	
	public byte[] KSH_makeIvDB(byte[] uniqueid)
	{
		byte[] tmpDigest = new byte[SHA_DIGEST_LENGTH];
		byte[] ivData = new byte[KSH_IV_LEN];

		KSSha1 sha1 = new KSSha1();
		
		sha1.digestOut(tmpDigest, uniqueid);
		
		System.arraycopy(tmpDigest, 0, ivData, 0, KSH_IV_LEN);

		return ivData;
	}
	
	public byte[] KSH_makeKeyDB(byte[] uniqueid)
	{
		byte[] tmpDigest = new byte[SHA_DIGEST_LENGTH];

		byte[] keyData = new byte[KSH_KEY_LEN];

		KSSha1 sha1 = new KSSha1();
		
		sha1.digestOut(tmpDigest, uniqueid);
		
		System.arraycopy(tmpDigest, 0, keyData, 0, KSH_KEY_LEN);

		return keyData;
	}
}
