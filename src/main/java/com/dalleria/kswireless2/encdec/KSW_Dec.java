/*
 * Authenticates and decrypts a message laid out as a 20-byte session id, a 4-byte big-endian
 * cipher length, the SEED-CBC ciphertext and a 20-byte HMAC. The id selects a 96-byte record from
 * KSW_EncDecDB that holds the IV, key and MAC key. Each of those is stored SEED-encrypted under
 * values derived from the SIM serial number and the Android ID, so they are unwrapped first. The
 * HMAC over id, length and ciphertext is checked before the ciphertext is decrypted and its
 * padding stripped. Every failure surfaces as a KSW_Exception with a numeric code.
 */
package com.dalleria.kswireless2.encdec;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.selvetra.ks.KSAppfreeKDF;
import com.selvetra.ks.KSException;
import com.selvetra.ks.KSHmacSha;
import com.selvetra.ks.KSSeed;
import com.selvetra.ks.KSUtil;
import com.dalleria.kswireless2.Exception.KSW_Exception;

import java.security.MessageDigest;

public class KSW_Dec {

    private Context context;

    private final int SID_LEN        = 20;
    private final int CIPHER_LEN    = 4;
    private final int IV_LEN        = 16;
    private final int KEY_LEN        = 16;
    private final int MACKEY_LEN    = 20;
    private final int ENC_DB_IV_LEN = 32;
    private final int ENC_DB_KEY_LEN = 32;
    private final int ENC_DB_MAC_KEY_LEN = 32;
    private final int KDF_LEN = 20;

    public KSW_Dec(Context context)
    {
        this.context = context;
    }

    /**
     * Reads four bytes big-endian, so {0,0,1,2} gives 258. The top byte is not masked, so a first
     * byte of 0x80 or more yields a negative value.
     */
    private final int byteArrayToInt(byte[] b)
    {
        return ( b[0] << 24 )
                + ((b[1] & 0xff) << 16 ) + ((b[2] & 0xff) << 8) + (b[3] & 0xff);
    }

    /**
     * Turns the 20 raw id bytes into a String with the default charset to use as the lookup key.
     * Returns null when no record exists.
     */
    private byte[] getKeyFromDatabase(byte[]data)
    {
        String sid = new String(data);

        return KSW_EncDecDB.getInstance().getValue(sid);
    }

    private byte[] getMac(byte[] merge, byte[] dataSet)
    {
        KSHmacSha hmacSha = new KSHmacSha(merge);
        hmacSha.update(dataSet);
        return hmacSha.doFinal();
    }

    /**
     * Hashes the SIM serial number with kdf1 and keeps the first 16 of the 20 bytes. Appending to
     * "" turns a null serial into the text "null". This must match KSW_Enc.getUniqueIv, or stored
     * records will not unwrap.
     */
    private byte[] getUniqueIv()
    {
        String uniqueid = "";
        byte[] iv = new byte [IV_LEN];
        byte[] digest_out = new byte[KDF_LEN];

        TelephonyManager telephonyManager = ((TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE));
        uniqueid += telephonyManager.getSimSerialNumber();
        KSAppfreeKDF.kdf1(digest_out, uniqueid.getBytes(), uniqueid.length());
        System.arraycopy(digest_out,0,iv,0,IV_LEN);
        return iv;
    }

    /**
     * Same derivation as getUniqueIv but from the Android ID, giving the 16-byte key that unwraps
     * the stored values.
     */
    private byte[] getUniqueKey()
    {
        String uniqueid = "";
        byte[] key = new byte [KEY_LEN];
        byte[] digest_out = new byte[KDF_LEN];

        uniqueid += Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        KSAppfreeKDF.kdf1(digest_out, uniqueid.getBytes(), uniqueid.length());
        System.arraycopy(digest_out,0,key,0,KEY_LEN);
        return key;
    }
    /**
     * Recomputes the HMAC over the first 24 + cipherLength bytes and compares it with the 20 bytes
     * that follow them. A buffer that is too short throws ArrayIndexOutOfBoundsException, which
     * decFnc maps to -4227.
     */
    private boolean macVerify(byte[] retData, byte[] macKey, int cipherLength)
    {
        boolean status = false;
        byte[] hmacData       = new byte[cipherLength + SID_LEN + CIPHER_LEN];
        byte[] hmacOut = new byte[MACKEY_LEN];

        System.arraycopy(retData, 0, hmacData, 0, SID_LEN+CIPHER_LEN+cipherLength);

        hmacOut = getMac(macKey, hmacData);
        byte[] macValue = new byte[MACKEY_LEN];
        System.arraycopy(retData, SID_LEN + CIPHER_LEN + cipherLength, macValue,0,MACKEY_LEN);

        if(MessageDigest.isEqual(hmacOut, macValue) == true)
        {
            status = true;
        }

        return status;
    }

    /**
     * Treats the text as Base64. Input and result both go through the platform default charset.
     */
    public String decFnc(String data)  throws KSW_Exception
    {
        String ret = null;
        if(data == null || data.equals("")) throw new KSW_Exception(-4218);

        byte[] ret_data = decFnc(data.getBytes(), true);
        ret = new String(ret_data);
        return ret;
    }

    public String decFnc(String data, boolean isbase64)  throws KSW_Exception
    {
        String ret = null;
        if(data == null || data.equals("")) throw new KSW_Exception(-4218);

        byte[] ret_data = decFnc(data.getBytes(), isbase64);
        ret = new String(ret_data);
        return ret;
    }

    public byte[] decFnc(byte[] data) throws KSW_Exception
    {
        byte[] ret = null;
        if(data == null || data.length == 0) throw new KSW_Exception(-4218);
        ret = decFnc(data, true);

        return ret;
    }

    /**
     * Runs in this order: optional Base64 decode, header parse, record lookup and unwrap, MAC
     * check, decrypt, then padding removal.
     */
    public byte[] decFnc(byte[] data, boolean isbase64) throws KSW_Exception
    {
        byte[] retData = data;
        byte[] sid = new byte[SID_LEN];
        byte[] encKey = new byte[ENC_DB_KEY_LEN];
        byte[] encIv = new byte[ENC_DB_IV_LEN];
        byte[] encMacKey = new byte[ENC_DB_MAC_KEY_LEN];
        byte[] cipherLengthBytes = new byte[CIPHER_LEN];

        if(data == null || data.length == 0) throw new KSW_Exception(-4218);

        if(isbase64)
        {
            // Rejects Base64 input whose length is not a multiple of 4 (for example 30 bytes)
            // before decoding it.
            if(data.length % 4 != 0 )
            {
                throw new KSW_Exception(-4032);
            }

            try
            {
                retData = Base64.decode(data, Base64.DEFAULT);
            }catch(Exception e)
            {
                throw new KSW_Exception(-4032);
            }
        }

        int cipherLength = 0;

        try
        {
            System.arraycopy(retData,0,sid,0,SID_LEN);
            System.arraycopy(retData,SID_LEN,cipherLengthBytes,0,CIPHER_LEN);

            cipherLength = byteArrayToInt(cipherLengthBytes);
            // A negative length from a high first byte is rejected here. A length longer than the
            // data fails in the next arraycopy instead.
            if(cipherLength < 0) throw new KSW_Exception(-4012);

            byte[] cipherData = new byte[cipherLength];
            System.arraycopy(retData,SID_LEN + CIPHER_LEN,cipherData,0,cipherLength);

            byte[] keyData = getKeyFromDatabase(sid);

            if(keyData == null) throw new KSW_Exception(-4104);

            // The record holds the IV, key and MAC key at offsets 0, 32 and 64, each 32 bytes
            // long.
            System.arraycopy(keyData, 0, encIv, 0, ENC_DB_IV_LEN);
            System.arraycopy(keyData, ENC_DB_IV_LEN, encKey, 0, ENC_DB_KEY_LEN);
            System.arraycopy(keyData, ENC_DB_IV_LEN + ENC_DB_KEY_LEN, encMacKey, 0, ENC_DB_MAC_KEY_LEN);

            KSW_EncDecCrypto crypto = new KSW_EncDecCrypto();
            byte[] decKey = null;
            byte[] decIV = null;
            byte[] decMacKey = null;

            // Each stored value is unwrapped with the same device-derived IV and key that KSW_Enc
            // used to wrap it.
            decKey = crypto.KSH_SEED_CBC_Decrypt_DB(encKey,null,null,getUniqueIv(),getUniqueKey());
            decIV = crypto.KSH_SEED_CBC_Decrypt_DB(encIv,null,null,getUniqueIv(),getUniqueKey());
            decMacKey = crypto.KSH_SEED_CBC_Decrypt_DB(encMacKey,null,null,getUniqueIv(),getUniqueKey());

            // The MAC is checked before decryption, so altered ciphertext never reaches
            // CBCDecrypt.
            if(macVerify(retData, decMacKey, cipherLength) == false)
            {
                throw new KSW_Exception(-4022);
            }

            KSSeed seed = new KSSeed();
            byte[] decCipherData = null;
            try
            {
                decCipherData = seed.CBCDecrypt(cipherData,decKey,decIV);
            } catch(KSException e)
            {
                throw new KSW_Exception(-4023);
            }

            // verify PKCS-style padding: every pad byte must equal the pad length
            int pad_check = 0;
            // If the last byte is 3, the last three bytes must all be 3 and are dropped. A pad of
            // 0 removes nothing. A pad larger than the buffer indexes below 0 and ends as -4227.
            int pad = decCipherData[decCipherData.length-1] & 0xff;
            for(int i=0;i<pad;i++)
            {
                pad_check = decCipherData[decCipherData.length -1 - i] & 0xff;
                if(pad_check != pad) throw new KSW_Exception(-4021);
            }

            byte[] ret = new byte[decCipherData.length-pad];
            System.arraycopy(decCipherData,0,ret,0,ret.length);
            // Called only after the plaintext has been copied into ret, since the buffer is not
            // needed afterwards.
            KSUtil.removeBytes(decCipherData);
            return ret;
        }catch(ArrayIndexOutOfBoundsException e)
        {
            throw new KSW_Exception(-4227);
        }
    }
}
