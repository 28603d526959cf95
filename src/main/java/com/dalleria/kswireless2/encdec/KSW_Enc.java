/*
 * Encrypts data for a server. The plaintext is prefixed with the session id, the per-session IV,
 * key and MAC key, and eight filler bytes, then wrapped as PKCS#7 enveloped data for the server
 * certificate and optionally Base64-encoded. The id and certificate are read from static fields of
 * KSW_EncDecManager, which the three-argument constructor sets, so that must happen before encFnc.
 * The first call for an id generates random values and stores them, SEED-wrapped under
 * device-derived values, in KSW_EncDecDB. Later calls reuse them, and KSW_Dec reads the same
 * record to decrypt data for that id.
 */
package com.dalleria.kswireless2.encdec;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.selvetra.ks.KSAppfreeKDF;
import com.selvetra.ks.KSBase64;
import com.selvetra.ks.KSException;
import com.selvetra.ks.KSPem;
import com.selvetra.ks.KSPkcs7;
import com.selvetra.ks.KSUtil;
import com.dalleria.kswireless2.Exception.KSW_Exception;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class KSW_Enc {

    private final int IV_LEN = 16;
    private final int KEY_LEN = 16;
    private final int MACKEY_LEN = 20;
    private final int DUMMY_LEN = 8;
    private final int KDF_LEN = 20;
    private final int ENC_DB_IV_LEN = 32;
    private final int ENC_DB_KEY_LEN = 32;
    private final int ENC_DB_MAC_KEY_LEN = 32;

    private Context context;

    /**
     * Converts the PEM certificate to Base64 text for encFnc. A decode failure is ignored, which
     * leaves the earlier certificate in place, while the id is stored either way.
     */
    public KSW_Enc(Context context, String pemcert, String sid)
    {
        this.context = context;
        try{
            byte[] rawCert = KSPem.decode(pemcert);

            String base64CodedCert = new String(KSBase64.encode(rawCert));
            KSW_EncDecManager.setSERVERCERT(base64CodedCert);
        }catch(KSException e)
        {

        }

        KSW_EncDecManager.setSID(sid);

    }

    public KSW_Enc(Context context)
    {
        this.context = context;
    }

    /**
     * Draws bytes from generateSeed of a SHA1PRNG instance. Throws -4034 when that algorithm is
     * unavailable.
     */
    private byte[] createRandom(int randomLength) throws KSW_Exception
    {
        SecureRandom sr=null; byte[] data=null;

        try
        {
            sr = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException e)
        {
            throw new KSW_Exception(-4034);
        }
        data = sr.generateSeed(randomLength);

        return data;
    }

    /**
     * Packs id, IV, key, MAC key, filler and plaintext in that order. With a 20-byte id the header
     * is 20+16+16+20+8 = 80 bytes before the plaintext.
     */
    private byte[] createSourceData(byte[] sid, byte[] iv, byte[] key, byte[] macKey, byte[] dummyByte, byte[] plainData)
    {
        byte[] data = null;
        int length = sid.length + iv.length + key.length + macKey.length + dummyByte.length + plainData.length;
        data = new byte[length];

        System.arraycopy(sid, 0, data, 0, sid.length);
        System.arraycopy(iv, 0, data, sid.length, iv.length);
        System.arraycopy(key, 0, data, sid.length + iv.length, KEY_LEN);
        System.arraycopy(macKey, 0, data, sid.length + iv.length + key.length, macKey.length);
        System.arraycopy(dummyByte, 0, data, sid.length + iv.length + key.length + macKey.length, dummyByte.length);
        System.arraycopy(plainData, 0, data, sid.length + iv.length + key.length + macKey.length + dummyByte.length, plainData.length);

        return data;
    }

    /**
     * Must derive exactly as KSW_Dec.getUniqueIv does, from the SIM serial number, since one side
     * wraps the stored record and the other unwraps it.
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
     * Mirrors KSW_Dec.getUniqueKey by deriving from the Android ID. The two must stay identical.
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
     * Defaults to Base64 output. Input and output both go through the default charset.
     */
    public String encFnc(String data) throws KSW_Exception
    {
        String ret = null;

        if(data == null || data.equals("")) throw new KSW_Exception(-4220);

        byte[] ret_data = encFnc(data.getBytes(), true);
        ret = new String(ret_data);
        return ret;
    }

    public String encFnc(String data, boolean isBase64) throws KSW_Exception
    {
        String ret = null;

        if(data == null || data.equals("")) throw new KSW_Exception(-4220);

        byte[] ret_data = encFnc(data.getBytes(), isBase64);
        ret = new String(ret_data);

        return ret;
    }

    public byte[] encFnc(byte[] data) throws KSW_Exception
    {
        byte[] ret = null;
        if(data == null || data.length == 0) throw new KSW_Exception(-4220);
        ret = encFnc(data, true);
        return ret;
    }

    public byte[] encFnc(byte[] plainData, boolean isBase64) throws KSW_Exception
    {
        String sid = KSW_EncDecManager.getSID();
        String serverCERT = KSW_EncDecManager.getSERVERCERT();

        // Checks run in this order: empty data gives -4220, no certificate -4001, no id -4002, and
        // an id that is not 20 characters -4215.
        if(plainData == null || plainData.length == 0) throw new KSW_Exception(-4220);
        if(serverCERT == null || serverCERT.equals("")) throw new KSW_Exception(-4001);
        if(sid == null || sid.equals("")) throw new KSW_Exception(-4002);
        if (sid.length() != 20) throw new KSW_Exception(-4215);

        byte[] sidBytes = null;
        // Eight zero bytes placed between the MAC key and the plaintext.
        byte[] dummyBytes = new byte[DUMMY_LEN];

        sidBytes = sid.getBytes();

        String serverCertStr = serverCERT;
        // The stored certificate text must have a length divisible by 4, as Base64 does, or the
        // call fails with -4032.
        if(serverCertStr.getBytes().length % 4 != 0)
        {
            throw new KSW_Exception(-4032);
        }

        byte[] serverCertBytes = null;

        try
        {
            serverCertBytes = KSBase64.decode(serverCertStr);
        }catch(Exception e)
        {
            throw new KSW_Exception(-4032);
        }

        byte[] keyData = KSW_EncDecDB.getInstance().getValue(sid);
        KSW_EncDecDB.getInstance().getValue(sid);

        KSW_EncDecCrypto crypto = new KSW_EncDecCrypto();
        byte[] iv = null;
        byte[] key = null;
        byte[] macKey = null;

        // With no record for this id, fresh random IV, key and MAC key are made, wrapped and
        // stored, so later calls and KSW_Dec see the same values.
        if(keyData == null)
        {
            iv = createRandom(IV_LEN);
            key = createRandom(KEY_LEN);
            macKey = createRandom(MACKEY_LEN);

            byte[] encIv = null;
            byte[] encKey = null;
            byte[] encMacKey = null;

            encIv = crypto.KSH_SEED_CBC_Encrypt_DB(iv,null,null,getUniqueIv(),getUniqueKey());
            encKey = crypto.KSH_SEED_CBC_Encrypt_DB(key,null,null,getUniqueIv(),getUniqueKey());
            encMacKey = crypto.KSH_SEED_CBC_Encrypt_DB(macKey,null,null,getUniqueIv(),getUniqueKey());

            // Added as a new entry. KSW_EncDecDB evicts its oldest entry once it already holds 20.
            KSW_EncDecDB.getInstance().insertValue(sid, encIv, encKey, encMacKey);
        }else
        {
            // For an existing record, the 32-byte wrapped values at offsets 0, 32 and 64 are
            // unwrapped back into the session IV, key and MAC key.
            byte[] encIv = new byte[ENC_DB_IV_LEN];
            byte[] encKey = new byte[ENC_DB_KEY_LEN];
            byte[] encMacKey = new byte[ENC_DB_MAC_KEY_LEN];

            System.arraycopy(keyData,0,encIv,0,ENC_DB_IV_LEN);
            System.arraycopy(keyData,ENC_DB_IV_LEN,encKey,0,ENC_DB_KEY_LEN);
            System.arraycopy(keyData,ENC_DB_IV_LEN + ENC_DB_KEY_LEN,encMacKey,0,ENC_DB_MAC_KEY_LEN);

            iv = crypto.KSH_SEED_CBC_Decrypt_DB(encIv,null,null,getUniqueIv(),getUniqueKey());
            key = crypto.KSH_SEED_CBC_Decrypt_DB(encKey,null,null,getUniqueIv(),getUniqueKey());
            macKey = crypto.KSH_SEED_CBC_Decrypt_DB(encMacKey,null,null,getUniqueIv(),getUniqueKey());
        }

        byte[] sourceData = createSourceData(sidBytes, iv, key, macKey, dummyBytes, plainData);
        KSPkcs7 p7 = new KSPkcs7();
        byte[] enveloped = null;
        try
        {
            enveloped = p7.EncodeEnvelopedData(sourceData, serverCertBytes);
            // The packed buffer carries the session values in clear, so it is passed to
            // removeBytes right after enveloping.
            KSUtil.removeBytes(sourceData);
        } catch(KSException ks_e)
        {
            throw new KSW_Exception(-4003);
        }

        // A null envelope is reported with -4218.
        if(enveloped == null) throw new KSW_Exception(-4218);

        try
        {
            // Encodes to Base64 only when requested. Otherwise the raw enveloped bytes are
            // returned.
            if(isBase64) enveloped = KSBase64.encode(enveloped);
        }catch(Exception eg)
        {
            throw new KSW_Exception(-4031);
        }

        return enveloped;
    }
}
