/*
 * Exposes native certificate, signing and encryption features to a WebView page. Each public
 * method takes the page's string arguments, rejects null or empty ones with a numbered
 * KSW_Exception, and returns either a result string or an Intent for the caller to start.
 * Encryption and decryption URL-decode the input, run KSW_Enc or KSW_Dec, URL-encode the output
 * and wrap it with KSW_Json. Intent builders write CATEGORY, FUNCTION, RETURNTYPE and payload keys
 * into one shared Bundle and target the certificate-list, auto-sign or import activity. AOP
 * variants parse their option string through setOptions, which also sets the static KSW_Filter
 * values.
 */
package com.dalleria.kswireless2.javascript;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.selvetra.ks.KSBase64;
import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSException;
import com.selvetra.ks.KSPem;
import com.dalleria.kswireless2.Exception.KSW_Exception;
import com.dalleria.kswireless2.activity.KSW_Activity_AutoSign;
import com.dalleria.kswireless2.activity.KSW_Activity_CertList;
import com.dalleria.kswireless2.activity.KSW_Activity_ICRSImportCert;
import com.dalleria.kswireless2.encdec.KSW_Dec;
import com.dalleria.kswireless2.encdec.KSW_Enc;
import com.dalleria.kswireless2.encdec.KSW_EncDecDB;
import com.dalleria.kswireless2.encdec.KSW_EncDecManager;
import com.dalleria.kswireless2.util.KSW_AutoSignManager;
import com.dalleria.kswireless2.util.KSW_CertificateListLoader;
import com.dalleria.kswireless2.util.KSW_Filter;
import com.dalleria.kswireless2.util.KSW_Json;
import com.dalleria.kswireless2.util.KSW_Value;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state beyond the three constructor arguments; all lasting state lives in the shared
 * Bundle and in the static managers and filters these methods write.
 */
public final class KSW_JS_Extention_Intent{    
	WebView webView;
	/**
	 * Every Intent builder writes into this one Bundle and attaches the same object to the Intent
	 * it returns, so keys a builder does not overwrite keep the values an earlier call stored.
	 */
	Bundle bundle;
	/**
	 * Used to build every Intent and to construct the encryptor, the decryptor and the certificate
	 * list loader.
	 */
	Context context;
	
	/* KSW_JS_Extention_Intent Constructor Method 
	 * @param context: Context 객체
	 * @param webView: WebView 객체
	 * @param bundle : Bundle 객체
	 * */
	public KSW_JS_Extention_Intent(Context context, WebView webView, Bundle bundle){
		this.webView = webView;
		// The caller's Bundle is kept by reference, so the caller sees every key these methods
		// write.
		this.bundle = bundle;
		this.context = context;
	}
	
	/* Null Check Method 
	 * @param plainText: 클라이언트 데이터
	 * @param encoding	 : 클라이언트 데이터 Encoding 타입
	 * @param callback_name : 콜백함수명
	 * @exception KSW_Exception
	 * */
	private void nullChecker(String plainText, String encoding, String callback_name) throws KSW_Exception{
		// Only null is rejected for plainText, so an empty string passes and decodes to empty.
		// Encoding and callback_name must also be non-empty. The checks run in this order, so when
		// several arguments are bad, the code for the first one is thrown.
		if(plainText==null) throw new KSW_Exception(-4220);
		if( encoding == null || encoding.equals("") ) throw new KSW_Exception(-4226);
		if( callback_name ==null || callback_name.equals("") ) throw new KSW_Exception(-4224);
	}
	
	/* Null Check Method in AOP mode
	 * @param plainText: 클라이언트 데이터
	 * @param encoding	 : 클라이언트 데이터 Encoding 타입
	 * @param callback_name : 콜백함수명
	 * @param option : AOP 인증서 검색 옵션값
	 * @exception KSW_Exception
	 * */
	private void nullChecker_Aop(String plainText, String encoding, String callback_name, String option) throws KSW_Exception{
		if(plainText==null) throw new KSW_Exception(-4220);
		if( encoding == null || encoding.equals("") ) throw new KSW_Exception(-4226);
		if( callback_name ==null || callback_name.equals("") ) throw new KSW_Exception(-4224);
		// Same checks as nullChecker, plus a non-empty option, which reports -4225; the option
		// text itself is only parsed later by setOptions.
		if( option ==null || option.equals("") ) throw new KSW_Exception(-4225);
	}

    /* 인증서 검색 및 자동서명 여부 설정 Method
     * @param options      : 인증서 검색 및 자동서명 옵션값
     * @param bundle       : 번들
     * */
    private void setOptions(String options, Bundle bundle){
        boolean isJsonFormat = true;
        JSONObject jsonOptions = null;

        // The raw option string is stored first, so OPTIONS is present even when the text is not
        // valid JSON.
        bundle.putString("OPTIONS", options);

        try {
            // Any parse failure, such as option "abc", takes this fallback path: CACHECERTFILTER
            // and AUTOSIGN become "false", both static filters are cleared, and isJsonFormat stops
            // the branch below from running.
            jsonOptions = new JSONObject(options);
        } catch (JSONException e) {
            bundle.putString("CACHECERTFILTER", "false");
            bundle.putString("AUTOSIGN", "false");

            KSW_Filter.setIssuerCertFilter("");
            KSW_Filter.setPolicyOidCertFilter("");

            isJsonFormat = false;
        }

        // Worked case: {"autosign":"3","issuerCertFilter":"X"} gives CACHECERTFILTER "true" (key
        // absent), AUTOSIGN "true", issuer filter "X" and policy filter "" (key absent).
        if (isJsonFormat){
            String cacheCertFilter, autoSign = "";

            try{
                // cacheCertFilter defaults to "true": a missing key, an empty value or anything
                // other than exactly "false" yields "true", so {"cacheCertFilter":"no"} still
                // gives "true".
                cacheCertFilter = jsonOptions.getString("cacheCertFilter");
                if(cacheCertFilter == null || cacheCertFilter.equals("") || cacheCertFilter.equals("true")){
                    cacheCertFilter = "true";
                } else if(cacheCertFilter.equals("false")){
                    cacheCertFilter = "false";
                } else {
                    cacheCertFilter = "true";
                }
            }catch (JSONException e){
                cacheCertFilter = "true";
            }

            try{
                // autosign becomes "true" only when the value is exactly "3"; {"autosign":"1"}, an
                // empty value or a missing key all give "false".
                autoSign = jsonOptions.getString("autosign");
                if(autoSign == null || autoSign.equals("") || !autoSign.equals("3")){
                    autoSign = "false";
                }else if(autoSign.equals("3")){
                    autoSign = "true";
                }
            }catch (JSONException e){
                autoSign = "false";
            }

            // Both flags are always written here as the strings "true" or "false"; the AOP
            // builders call equals("true") on AUTOSIGN right after this method, so they depend on
            // the key being set.
            bundle.putString("CACHECERTFILTER", cacheCertFilter);
            bundle.putString("AUTOSIGN", autoSign);

            try{
                // The issuer filter is static and outlives this call, so it is reset to empty
                // whenever the key is absent or empty; otherwise a value from an earlier request
                // would remain in force.
                String issuerCertFilter = jsonOptions.getString("issuerCertFilter");
                if(issuerCertFilter == null || issuerCertFilter.equals("")){
                    KSW_Filter.setIssuerCertFilter("");
                }else{
                    KSW_Filter.setIssuerCertFilter(issuerCertFilter);
                }
            }catch (JSONException e){
                KSW_Filter.setIssuerCertFilter("");
            }

            try{
                // The policy OID filter follows the same rule as the issuer filter: the given
                // value, or empty when the key is missing or blank.
                String policyOidCertFilter = jsonOptions.getString("policyOidCertFilter");
                if(policyOidCertFilter == null || policyOidCertFilter.equals("")){
                    KSW_Filter.setPolicyOidCertFilter("");
                }else{
                    KSW_Filter.setPolicyOidCertFilter(policyOidCertFilter);
                }
            }catch (JSONException e){
                KSW_Filter.setPolicyOidCertFilter("");
            }
        }
    }

	
	/* 단말에서의 인증서수 획득 method
	 * @return integer: 획득한 인증서의 갯수
	 * @exception KSW_Exception
	 * */
	public int CERT_COUNT() throws KSW_Exception{
		// Both filters are cleared before loading, so values left by an earlier setOptions call do
		// not carry into this count; they stay cleared afterwards.
		KSW_Filter.setIssuerCertFilter("");
		KSW_Filter.setPolicyOidCertFilter("");

        Vector<KSCertificate> vCertList = null;
        try {
            // A KSException from the loader is rethrown as -4214; otherwise the Vector's size is
            // the result, so a device with no certificates gives 0.
            vCertList = KSW_CertificateListLoader.getInstance().getCertificateList(context);
        } catch (KSException e) {
            throw new KSW_Exception(-4214);
        }

        return vCertList.size();
	}
	
	/* URL_DECODE , 암호화한 후 URL_ENCODE하여 반환한다.
	 * 반환된 값을 callback_name과 callback_id를 통하여 javascript의 callback함수로 전달한다
	 * @param plantext      : 데이터
	 * @param callbackname  : callback function 명
	 * @param callbackid    : callback에 함께 전달할 값
	 * @return result       : javascript에 전달해주는 callback 함수용 string
	 * */
	public String ENC_AOP(String plainText, String callback_name, String callback_id) throws KSW_Exception{
		String result = null;
		// Unlike nullChecker, an empty plainText is rejected here as well; a missing callback_id
		// reuses code -4225.
		if(plainText==null || plainText.equals("")) throw new KSW_Exception(-4220);
		if(callback_name == null || callback_name.equals("")) throw new KSW_Exception(-4224);
		if(callback_id ==null || callback_id.equals("")) throw new KSW_Exception(-4225);
		KSW_Enc encryptor = new KSW_Enc(context);
		// The one-argument URLDecoder.decode and URLEncoder.encode use the platform default
		// charset, whereas ENC_SOP uses KSW_Value.getEncoding() on both ends.
		plainText = URLDecoder.decode(plainText);
		result = encryptor.encFnc(plainText);
		
		// URLEncoder turns spaces into '+'. Rewriting '+' as "%20" gives percent-encoding that
		// JavaScript's decodeURIComponent reads back as a space. A literal '+' was already encoded
		// as %2B, so only spaces change: "a b+c" becomes "a+b%2Bc", then "a%20b%2Bc".
		result = URLEncoder.encode(result).replace("+", "%20");
		// Builds a javascript: URL that calls callback_name with two single-quoted string
		// arguments, the JSON result and callback_id; with callback "cb" and id "7" it reads
		// javascript:cb('<json>','7');
		return "javascript:" + callback_name +"('" + KSW_Json.makeJsonResult(result,"","1","")+"','"+callback_id+"');";
	}
	
	/* URL_DECODE한 후 , 암호화한후 , URL_ENCODE하여 반환한다. 
	 * @param plantext      : 데이터
	 * @param callbackname  : callback function 명
	 * @param option        : 옵션값
	 * @return result       : 암호화된 데이터를 담은 JSON 결과
	 * */
	public String ENC_SOP(String plainText, String callback_name, String option) throws KSW_Exception{
		String result = null;
		if(plainText==null || plainText.equals("")) throw new KSW_Exception(-4220);
		if(callback_name == null || callback_name.equals("")) throw new KSW_Exception(-4224);
		// option is only checked for presence; its value plays no part in the encryption.
		if(option ==null || option.equals("")) throw new KSW_Exception(-4225);
		
		try{
			KSW_Enc encryptor = new KSW_Enc(context);
			// If the charset named by KSW_Value.getEncoding() is unsupported, the catch below
			// swallows the exception and control falls through to the -4223 throw.
			plainText = URLDecoder.decode(plainText, KSW_Value.getEncoding());
			result = encryptor.encFnc(plainText);
			result = URLEncoder.encode(result, KSW_Value.getEncoding()).replace("+", "%20");
			// Returns bare JSON rather than a javascript: URL, so the caller delivers the result
			// itself; callback_name is validated but not used in the result.
			return KSW_Json.makeJsonResult(result, "", "1", "");
		} catch (UnsupportedEncodingException ignored) { }
		// Reached only after an UnsupportedEncodingException was caught in the try block.
		throw new KSW_Exception(-4223);
	}
	
	/*  URL_DECODE , 복호화한 후 URL_ENCODE하여 반환한다.
	 * 반환된 값을 callback_name과 callback_id를 통하여 Javascript의 callback함수로 전달한다
	 * @param cipherText    : 데이터
	 * @param callbackname  : callback function 명
	 * @param callbackid    : callback에 함께 전달할 값
	 * @return result       : javascript에 전달해주는 callback 함수용 string
	 * */
	public String DEC_AOP(String cipherText, String callback_name, String callback_id) throws KSW_Exception{
		
		String result = null;
		// -4218 marks a missing cipherText, the counterpart of -4220 for plain text in the
		// encryption methods.
		if(cipherText==null || cipherText.equals("")) throw new KSW_Exception(-4218);
		if(callback_name == null || callback_name.equals("")) throw new KSW_Exception(-4224);
		if(callback_id ==null || callback_id.equals("")) throw new KSW_Exception(-4225);
		KSW_Dec decryptor = new KSW_Dec(context);
		
		// Same sequence as ENC_AOP: default-charset decode, decryption, default-charset encode,
		// the '+' to "%20" rewrite and the javascript: callback wrapping.
		cipherText = URLDecoder.decode(cipherText);
		result = decryptor.decFnc(cipherText);
		
		result = URLEncoder.encode(result).replace("+", "%20");
		return "javascript:" + callback_name +"('" + KSW_Json.makeJsonResult(result,"","1","")+"','"+callback_id+"');";
	}
	
	/* URL_DECODE한 후 , 복호화한후 , URL_ENCODE하여 반환한다.
	 * @param cipherText : 데이터
	 * @param callbackname  : callback function 명
	 * @param option        : 옵션값
	 * @return result       : 복호화된 데이터를 담은 JSON 결과
	 *  */
	public String DEC_SOP(String cipherText, String callback_name, String option) throws KSW_Exception{
		String result = null;
		if(cipherText==null || cipherText.equals("")) throw new KSW_Exception(-4218);
		if( callback_name ==null || callback_name.equals("") ) throw new KSW_Exception(-4224);
		if( option ==null || option.equals("") ) throw new KSW_Exception(-4225);
		KSW_Dec decryptor = new KSW_Dec(context);
		
		try {
			// Mirrors ENC_SOP: the configured charset on both ends, the JSON returned directly,
			// and -4223 after a caught encoding failure.
			cipherText = URLDecoder.decode(cipherText, KSW_Value.getEncoding());
			result = decryptor.decFnc(cipherText);
			result = URLEncoder.encode(result, KSW_Value.getEncoding()).replace("+", "%20");
			return KSW_Json.makeJsonResult(result, "", "1", "");
		} catch (UnsupportedEncodingException ignored) { }

		throw new KSW_Exception(-4223);
	}

	/* 사용하고 있는 암호키를 해제 Method
	 * @param sid : Session Id
	 * */
	public void DELETE_SID(String sid){
		//SID값이 "" 인경우 모든 SessionID를 해제한다.
		if(!sid.equals("")){
            //SID값이 ""이 아닐경우 전달해 받은 SID값의 키를 제거한다.
            KSW_EncDecDB.getInstance().deleteValue(sid);
		}else {
			KSW_EncDecDB.getInstance().deleteAllValue();
		}
	}
	
	/* 서버인증서와 IDN을 담아 evid1 인증서 목록 화면을 실행시킬 Intent를 생성한다.
	 * @param plainText     : 데이터
	 * @param encoding      : data encoding 방식
	 * @param callback_name : callback function 명
	 * @param serverCert    : 서버인증서
	 * @param idn           : IDN 값
	 * @return intent : 인증서 목록 화면을 실행시킬 intent
	 * @exception KSW_Exception
	 * */
	public Intent EVID1(String plainText, String encoding, String callback_name, String serverCert, String idn) throws KSW_Exception{	
		// All argument checks run before any Bundle write, so a rejected call leaves the shared
		// Bundle unchanged.
		nullChecker(plainText, encoding, callback_name);
		// A missing serverCert gives -4001 and a missing idn gives -4210.
		if(serverCert==null || serverCert.equals("")) throw new KSW_Exception(-4001);
		if( idn ==null || idn.equals("")) throw new KSW_Exception(-4210);

		try {
			// Only plainText is URL-decoded; serverCert, idn and callback_name are stored as
			// received. The charset comes from KSW_Value.getEncoding(), not from the encoding
			// argument, which is only stored under ENCODING.
			plainText = URLDecoder.decode(plainText, KSW_Value.getEncoding());
		} catch (UnsupportedEncodingException ignored) {
			throw new KSW_Exception(-4223);
		}

		bundle.putString("CATEGORY", "util");
		bundle.putString("FUNCTION", "evid1");
		// RETURNTYPE "natural" marks the non-AOP path; the AOP builders store "aop" under the same
		// key.
		bundle.putString("RETURNTYPE", "natural");
		bundle.putString("PLAINTEXT", plainText);
		bundle.putString("ENCODING", encoding);
		bundle.putString("CALLBACK_NAME", callback_name);
		bundle.putString("SERVERCERT", serverCert);
		bundle.putString("IDN", idn);
        // Non-AOP builders force OPTIONS to empty and both flags to "false", overwriting whatever
        // a previous AOP call left in the shared Bundle.
        bundle.putString("OPTIONS", "");
        bundle.putString("CACHECERTFILTER", "false");
        bundle.putString("AUTOSIGN", "false");

		Intent intent = new Intent(context, com.dalleria.kswireless2.activity.KSW_Activity_CertList.class);
		// All request data travels inside the single extra named "BUNDLE".
		intent.putExtra("BUNDLE", bundle);

		return intent;
	}
	
	/* 서버인증서와 IDN을 담아 AOP 옵션으로 evid1 화면을 실행시킬 Intent를 생성한다.
	 * 자동서명 정보가 있으면 자동서명 화면, 없으면 인증서 목록 화면을 사용한다.
	 * @param plainText     : 데이터
	 * @param encoding      : data encoding 방식
	 * @param callback_name : callback function 명
     * @param serverCert    : 서버인증서
     * @param idn           : IDN 값
	 * @param option        : AOP 인증서 검색 옵션값
	 * @return intent : 실행시킬 intent
	 * @exception KSW_Exception : 라이브러리 사용에 있어 규격에 맞지않는 데이터 입력시 발생
	 * */
	public Intent EVID1_AOP(String plainText, String encoding, String callback_name, String serverCert, String idn, String option) throws KSW_Exception{
		// Same ordering as EVID1: option, serverCert and idn are all validated before the Bundle
		// is touched.
		nullChecker_Aop(plainText, encoding, callback_name, option);
		if(serverCert==null || serverCert.equals("")) throw new KSW_Exception(-4001);
		if( idn ==null || idn.equals("")) throw new KSW_Exception(-4210);
		
		try {
			plainText = URLDecoder.decode(plainText, KSW_Value.getEncoding());
		} catch (UnsupportedEncodingException ignored) {
			throw new KSW_Exception(-4223);
		}

        bundle.putString("CATEGORY", "util");
        bundle.putString("FUNCTION", "evid1");
        bundle.putString("RETURNTYPE", "aop");
        bundle.putString("PLAINTEXT", plainText);
        bundle.putString("ENCODING", encoding);
        bundle.putString("CALLBACK_NAME", callback_name);
        bundle.putString("SERVERCERT", serverCert);
        bundle.putString("IDN", idn);
        // setOptions must run before the routing test below, because it is what writes AUTOSIGN;
        // it also sets the static issuer and policy filters.
        setOptions(option, bundle);

		Intent intent;

        // The auto-sign activity is chosen only when the option asked for autosign "3" and
        // KSW_AutoSignManager holds a non-null, non-empty DN, encrypted password and random value.
        // Any empty one falls back to the certificate list, for example autosign "3" right after
        // RESETCERTIFICATE.
        if (bundle.getString("AUTOSIGN").equals("true")){
            if (KSW_AutoSignManager.getDn() != null && !KSW_AutoSignManager.getDn().equals("") &&
                    KSW_AutoSignManager.getEncPwd() != null && !KSW_AutoSignManager.getEncPwd().equals("") &&
                    KSW_AutoSignManager.getRandom() != null && !KSW_AutoSignManager.getRandom().equals("")
                    ){

                intent = new Intent(context, KSW_Activity_AutoSign.class);
            }else{
                intent = new Intent(context, KSW_Activity_CertList.class);
            }
        }else{
            intent = new Intent(context, KSW_Activity_CertList.class);
        }

		// Either activity receives the same Bundle, so the routing choice changes only the target
		// class.
		intent.putExtra("BUNDLE", bundle);

		return intent;
	}
	
	/* 서버인증서를 담아 evid2 인증서 목록 화면을 실행시킬 Intent를 생성한다.
	 * @param plainText     : 데이터
	 * @param encoding      : data encoding 방식
	 * @param callback_name : callback function 명
	 * @param serverCert    : 서버인증서
	 * @return intent : 인증서 목록 화면을 실행시킬 intent
	 * @exception KSW_Exception
	 * */
	public Intent EVID2(String plainText, String encoding, String callback_name, String serverCert) throws KSW_Exception{
		// Same checks as EVID1 apart from the IDN, which evid2 neither takes nor stores.
		nullChecker(plainText, encoding, callback_name);
		if(serverCert==null || serverCert.equals("")) throw new KSW_Exception(-4001);

		try {
			plainText = URLDecoder.decode(plainText, KSW_Value.getEncoding());
		} catch (UnsupportedEncodingException ignored) {
			throw new KSW_Exception(-4223);
        }

		bundle.putString("CATEGORY", "util");
		// FUNCTION "evid2" is the only difference from EVID1 besides the missing IDN; the fixed
		// filter keys below are the same.
		bundle.putString("FUNCTION", "evid2");
		bundle.putString("RETURNTYPE", "natural");
		bundle.putString("PLAINTEXT", plainText);
		bundle.putString("ENCODING", encoding);
		bundle.putString("CALLBACK_NAME", callback_name);
		bundle.putString("SERVERCERT", serverCert);
        bundle.putString("OPTIONS", "");
        bundle.putString("CACHECERTFILTER", "false");
        bundle.putString("AUTOSIGN", "false");

		Intent intent = new Intent(context, com.dalleria.kswireless2.activity.KSW_Activity_CertList.class);
		intent.putExtra("BUNDLE", bundle);

		return intent;
	}
	
	/* 서버인증서를 담아 AOP 옵션으로 evid2 화면을 실행시킬 Intent를 생성한다.
	 * @param plainText     : 데이터
	 * @param encoding      : data encoding 방식
	 * @param callback_name : callback function 명
	 * @param serverCert    : 서버인증서
	 * @param option        : AOP 인증서 검색 옵션값
	 * @return intent       : 실행시킬 intent
	 * @exception KSW_Exception
	 * */
	public Intent EVID2_AOP(String plainText, String encoding, String callback_name, String serverCert, String option) throws KSW_Exception{
		// Checks plainText, encoding, callback_name and option; an unsupported charset then gives
		// -4223 as in the other builders.
		nullChecker_Aop(plainText, encoding, callback_name, option);
		
		try {
			plainText = URLDecoder.decode(plainText, KSW_Value.getEncoding());
		} catch (UnsupportedEncodingException ignored) {
			throw new KSW_Exception(-4223);
		}

        bundle.putString("CATEGORY", "util");
        bundle.putString("FUNCTION", "evid2");
        bundle.putString("RETURNTYPE", "aop");
        bundle.putString("PLAINTEXT", plainText);
        bundle.putString("ENCODING", encoding);
        bundle.putString("CALLBACK_NAME", callback_name);
        bundle.putString("SERVERCERT", serverCert);
        // Must precede the AUTOSIGN lookup below, as in EVID1_AOP.
        setOptions(option, bundle);

        Intent intent;

        // Same three-part auto-sign test as EVID1_AOP.
        if(bundle.getString("AUTOSIGN").equals("true")) {
            if (KSW_AutoSignManager.getDn() != null && !KSW_AutoSignManager.getDn().equals("") &&
                    KSW_AutoSignManager.getEncPwd() != null && !KSW_AutoSignManager.getEncPwd().equals("") &&
                    KSW_AutoSignManager.getRandom() != null && !KSW_AutoSignManager.getRandom().equals("")
                    ){

                intent = new Intent(context, KSW_Activity_AutoSign.class);
            } else {
                intent = new Intent(context, KSW_Activity_CertList.class);
            }
        } else {
            intent = new Intent(context, KSW_Activity_CertList.class);
        }

        intent.putExtra("BUNDLE", bundle);

		return intent;
	}
	
	/* ksbvid2 인증서 목록 화면을 실행시킬 Intent를 생성한다.
	 * @param plainText     : 데이터
	 * @param encoding      : data encoding 방식
	 * @param callback_name : callback function 명
	 * @return intent : 인증서 목록 화면을 실행시킬 intent
	 * @exception KSW_Exception
	 * */
	public Intent KSBVID(String plainText, String encoding, String callback_name) throws KSW_Exception{
		nullChecker(plainText, encoding, callback_name);

		try {
			plainText = URLDecoder.decode(plainText, KSW_Value.getEncoding());
		} catch (UnsupportedEncodingException ignored) {
			throw new KSW_Exception(-4223);
        }

		bundle.putString("CATEGORY", "util");
		// FUNCTION "ksbvid2" with no server certificate or IDN argument; only plaintext, encoding
		// and callback are written.
		bundle.putString("FUNCTION", "ksbvid2");
		bundle.putString("RETURNTYPE", "natural");
		bundle.putString("PLAINTEXT", plainText);
		bundle.putString("ENCODING", encoding);
		bundle.putString("CALLBACK_NAME", callback_name);
        bundle.putString("OPTIONS", "");
        bundle.putString("CACHECERTFILTER", "false");
        bundle.putString("AUTOSIGN", "false");

		Intent intent = new Intent(context, com.dalleria.kswireless2.activity.KSW_Activity_CertList.class);
		intent.putExtra("BUNDLE", bundle);

		return intent;
	}
	
	/* AOP 옵션으로 ksbvid2 화면을 실행시킬 Intent를 생성한다.
	 * @param plainText     : 데이터
	 * @param encoding      : data encoding 방식
	 * @param callback_name : callback function 명
	 * @param option        : AOP 인증서 검색 옵션값
	 * @return intent       : 실행시킬 intent
	 * @exception KSW_Exception
	 * */
	public Intent KSBVID_AOP(String plainText, String encoding, String callback_name, String option) throws KSW_Exception{
		nullChecker_Aop(plainText, encoding, callback_name, option);

		try {
			plainText = URLDecoder.decode(plainText, KSW_Value.getEncoding());
		} catch (UnsupportedEncodingException ignored) {
			throw new KSW_Exception(-4223);
		}

        bundle.putString("CATEGORY", "util");
        bundle.putString("FUNCTION", "ksbvid2");
        bundle.putString("RETURNTYPE", "aop");
        bundle.putString("PLAINTEXT", plainText);
        bundle.putString("ENCODING", encoding);
        bundle.putString("CALLBACK_NAME", callback_name);
        // Sets AUTOSIGN and the static filters before the routing test reads them.
        setOptions(option, bundle);

        Intent intent;

        // Same auto-sign routing as the other AOP builders.
        if(bundle.getString("AUTOSIGN").equals("true")) {
            if (KSW_AutoSignManager.getDn() != null && !KSW_AutoSignManager.getDn().equals("") &&
                    KSW_AutoSignManager.getEncPwd() != null && !KSW_AutoSignManager.getEncPwd().equals("") &&
                    KSW_AutoSignManager.getRandom() != null && !KSW_AutoSignManager.getRandom().equals("")
                    ){
                intent = new Intent(context, KSW_Activity_AutoSign.class);
            } else {
                intent = new Intent(context, KSW_Activity_CertList.class);
            }
        } else {
            intent = new Intent(context, KSW_Activity_CertList.class);
        }

        intent.putExtra("BUNDLE", bundle);

		return intent;
	}

    /* 인증서 내보내기 화면을 실행시킬 Intent를 생성한다.
     * @param ins_address   : 접속 주소
     * @param ins_port      : 포트번호
     * @param ins_help      : 하단 메시지 부가정보
     * @return intent : 인증서 목록 화면을 실행시킬 intent
     * */
	public Intent ICRS_EXPORT(String ins_address, String ins_port, String ins_help) {
		// No argument checks: address and port are stored as given, and only ins_help is
		// transformed.
		bundle.putString("CATEGORY",  "certcopy");
		bundle.putString("FUNCTION", "icrs_export");
		bundle.putString("RETURNTYPE", "none");
		bundle.putString("ADDRESS", ins_address);
		bundle.putString("PORT", ins_port);
		try {
			// The help text is URL-decoded as UTF-8, then markers are rewritten in order: "@&#10;"
			// to a newline, "&gt;" to '>', "&quot;" and "&#034;" to '"', and finally every
			// remaining '@' is dropped. The newline rule must come before the '@' removal, or
			// "@&#10;" would no longer match. For example, "a@&#10;b&gt;c" becomes "a\nb>c".
			bundle.putString("HELP", URLDecoder.decode(ins_help, "UTF-8").replaceAll("@&#10;", "\n").replaceAll("&gt;", ">").replaceAll("&quot;", "\"").replaceAll("&#034;", "\"").replaceAll("@", ""));
		} catch (UnsupportedEncodingException e) {
			bundle.putString("ADD_HELP", "예외발생");
		}
		
		// The filter keys are forced off as in the non-AOP builders, even though this is a
		// certificate-copy request.
		bundle.putString("OPTIONS", "");
        bundle.putString("CACHECERTFILTER", "false");
        bundle.putString("AUTOSIGN", "false");

		// Export opens the certificate list, while ICRS_IMPORT targets
		// KSW_Activity_ICRSImportCert.
		Intent intent = new Intent(context, com.dalleria.kswireless2.activity.KSW_Activity_CertList.class);
		intent.putExtra("BUNDLE", bundle);

		return intent;
	}
	
	/* 인증서 가져오기 화면을 실행시킬 Intent를 생성한다.
	 * @param ins_address   : 접속 주소
	 * @param ins_port      : 포트번호
	 * @param ins_help      : 하단 메시지 부가정보
	 * @return intent : 인증서 가져오기 화면을 실행시킬 intent
	 * */
	public Intent ICRS_IMPORT(String ins_address, String ins_port, String ins_help) {
		bundle.putString("CATEGORY",  "certcopy");
		bundle.putString("FUNCTION", "icrs_import");
		bundle.putString("RETURNTYPE", "none");
		bundle.putString("ADDRESS", ins_address);
		bundle.putString("PORT", ins_port);
        try {
            // Same UTF-8 decoding and marker rewriting as ICRS_EXPORT.
            bundle.putString("HELP", URLDecoder.decode(ins_help, 	"UTF-8").replaceAll("@&#10;", "\n").replaceAll("&gt;", ">").replaceAll("&quot;", "\"").replaceAll("&#034;", "\"").replaceAll("@", ""));
        } catch (UnsupportedEncodingException e) {
            bundle.putString("ADD_HELP", "예외발생");
        }
        bundle.putString("OPTIONS", "");
        bundle.putString("CACHECERTFILTER", "false");
        bundle.putString("AUTOSIGN", "false");

		// Import is the only builder here that targets the import activity rather than the
		// certificate list.
		Intent intent = new Intent(context, KSW_Activity_ICRSImportCert.class);
		intent.putExtra("BUNDLE", bundle);

		return intent;
	}
	
	/* plain data에 koscom 서명을 하기 위한 인증서 목록 화면 Intent를 생성한다.
	 * @param plantext            : 서버로 보내기 위한 클라이언트 데이터
	 * @param encoding            : client data 의 encoding type
	 * @param callback_name       : 서명정보를 받기 위해 실행시키는 callback 함수의 명칭
	 * @return intent       : 인증서 목록 화면을 실행시킬 intent
	 * @exception KSW_Exception
	 * */
	public Intent KOSCOM_FULL(String plainText, String encoding, String callback_name) throws KSW_Exception{	
		nullChecker(plainText, encoding, callback_name);

		try {
			plainText = URLDecoder.decode(plainText, KSW_Value.getEncoding());
		} catch (UnsupportedEncodingException ignored) {
			throw new KSW_Exception(-4223);
        }

        // CATEGORY "sign" separates signing requests from the "util" evid and ksbvid requests;
        // FUNCTION "koscom" selects the variant.
        bundle.putString("CATEGORY", "sign");
        bundle.putString("FUNCTION", "koscom");
        bundle.putString("RETURNTYPE", "natural");
        bundle.putString("PLAINTEXT", plainText);
        bundle.putString("ENCODING", encoding);
        bundle.putString("CALLBACK_NAME", callback_name);
        bundle.putString("OPTIONS", "");
        bundle.putString("CACHECERTFILTER", "false");
        bundle.putString("AUTOSIGN", "false");

		Intent intent = new Intent(context, com.dalleria.kswireless2.activity.KSW_Activity_CertList.class);
		intent.putExtra("BUNDLE", bundle);

		return intent;
	}
	
	/* AOP 옵션으로 plain data에 koscom 서명을 하기 위한 Intent를 생성한다.
	 * @param plantext            : 서버로 보내기 위한 클라이언트 데이터
	 * @param encoding            : client data 의 encoding type
	 * @param callback_name       : 서명정보를 받기 위해 실행시키는 callback 함수의 명칭
	 * @param option        : AOP 인증서 검색 옵션값
	 * @return intent       : 실행시킬 intent
	 * @exception KSW_Exception
	 * */
	public Intent KOSCOM_FULL_AOP(String plainText, String encoding, String callback_name, String option) throws KSW_Exception{	
		nullChecker_Aop(plainText, encoding, callback_name, option);
		
		try {
			plainText = URLDecoder.decode(plainText, KSW_Value.getEncoding());
		} catch (UnsupportedEncodingException ignored) {
			throw new KSW_Exception(-4223);
        }

        bundle.putString("CATEGORY", "sign");
        bundle.putString("FUNCTION", "koscom");
        bundle.putString("RETURNTYPE", "aop");
        bundle.putString("PLAINTEXT", plainText);
        bundle.putString("ENCODING", encoding);
        bundle.putString("CALLBACK_NAME", callback_name);
        // Writes AUTOSIGN and the filters, which the routing test below depends on.
        setOptions(option, bundle);

        Intent intent;

        // Same auto-sign routing as EVID1_AOP.
        if(bundle.getString("AUTOSIGN").equals("true")) {
            if (KSW_AutoSignManager.getDn() != null && !KSW_AutoSignManager.getDn().equals("") &&
                    KSW_AutoSignManager.getEncPwd() != null && !KSW_AutoSignManager.getEncPwd().equals("") &&
                    KSW_AutoSignManager.getRandom() != null && !KSW_AutoSignManager.getRandom().equals("")
                    ){

                intent = new Intent(context, KSW_Activity_AutoSign.class);
            } else {
                intent = new Intent(context, KSW_Activity_CertList.class);
            }
        } else {
            intent = new Intent(context, KSW_Activity_CertList.class);
        }

        intent.putExtra("BUNDLE", bundle);

		return intent;
	}
	
	/* plain data에 koscomsimple 서명을 하기 위한 인증서 목록 화면 Intent를 생성한다.
	 * @param plantext            : 서버로 보내기 위한 클라이언트 데이터
	 * @param encoding            : client data 의 encoding type
	 * @param callback_name            : 서명정보를 받기 위해 실행시키는 callback 함수의 명칭
	 * @return intent       : 인증서 목록 화면을 실행시킬 intent
	 * @exception KSW_Exception
	 * */
	public Intent KOSCOM_SIMPLE(String plainText, String encoding, String callback_name) throws KSW_Exception{
		nullChecker(plainText, encoding, callback_name);

		try {
			plainText = URLDecoder.decode(plainText, KSW_Value.getEncoding());
		} catch (UnsupportedEncodingException ignored) {
			throw new KSW_Exception(-4223);
        }

        bundle.putString("CATEGORY", "sign");
        // Identical to KOSCOM_FULL except for FUNCTION "koscomsimple".
        bundle.putString("FUNCTION", "koscomsimple");
        bundle.putString("RETURNTYPE", "natural");
        bundle.putString("PLAINTEXT", plainText);
        bundle.putString("ENCODING", encoding);
        bundle.putString("CALLBACK_NAME", callback_name);
        bundle.putString("OPTIONS", "");
        bundle.putString("CACHECERTFILTER", "false");
        bundle.putString("AUTOSIGN", "false");

		Intent intent = new Intent(context, com.dalleria.kswireless2.activity.KSW_Activity_CertList.class);
		intent.putExtra("BUNDLE", bundle);

		return intent;
	}
	
	/* AOP 옵션으로 plain data에 koscomsimple 서명을 하기 위한 Intent를 생성한다.
	 * @param plantext            : 서버로 보내기 위한 클라이언트 데이터
	 * @param encoding            : client data 의 encoding type
	 * @param callback_name       : 서명정보를 받기 위해 실행시키는 callback 함수의 명칭
	 * @param option              : AOP 인증서 검색 옵션값
	 * @return intent       : 실행시킬 intent
	 * @exception KSW_Exception
	 * */
	public Intent KOSCOM_SIMPLE_AOP(String plainText, String encoding, String callback_name, String option) throws KSW_Exception{
		nullChecker_Aop(plainText, encoding, callback_name, option);
		
		try {
			plainText = URLDecoder.decode(plainText, KSW_Value.getEncoding());
		} catch (UnsupportedEncodingException ignored) {
			throw new KSW_Exception(-4223);
		}

        bundle.putString("CATEGORY", "sign");
        bundle.putString("FUNCTION", "koscomsimple");
        bundle.putString("RETURNTYPE", "aop");
        bundle.putString("PLAINTEXT", plainText);
        bundle.putString("ENCODING", encoding);
        bundle.putString("CALLBACK_NAME", callback_name);
        // Option handling and routing match KOSCOM_FULL_AOP; only FUNCTION differs.
        setOptions(option, bundle);

        Intent intent;

        // Same three-part auto-sign test as the other AOP builders.
        if(bundle.getString("AUTOSIGN").equals("true")) {
            if (KSW_AutoSignManager.getDn() != null && !KSW_AutoSignManager.getDn().equals("") &&
                    KSW_AutoSignManager.getEncPwd() != null && !KSW_AutoSignManager.getEncPwd().equals("") &&
                    KSW_AutoSignManager.getRandom() != null && !KSW_AutoSignManager.getRandom().equals("")
                    ){

                intent = new Intent(context, KSW_Activity_AutoSign.class);
            } else {
                intent = new Intent(context, KSW_Activity_CertList.class);
            }
        } else {
            intent = new Intent(context, KSW_Activity_CertList.class);
        }

        intent.putExtra("BUNDLE", bundle);

		return intent;
	}
	
	/* plain data에 전자서명(cms)을 하기 위한 인증서 목록 화면 Intent를 생성한다.
	 * @param plantext            : 서버로 보내기 위한 클라이언트 데이터
	 * @param encoding            : client data 의 encoding type
	 * @param callback_name            : 서명정보를 받기 위해 실행시키는 callback 함수의 명칭
	 * @return intent       : 인증서 목록 화면을 실행시킬 intent
	 * @exception KSW_Exception
	 * */
	public Intent SIGN_CMS(String plainText, String encoding, String callback_name) throws KSW_Exception{
		nullChecker(plainText, encoding, callback_name);

		try {
			plainText = URLDecoder.decode(plainText, KSW_Value.getEncoding());
		} catch (UnsupportedEncodingException ignored) {
			throw new KSW_Exception(-4223);
        }

        bundle.putString("CATEGORY", "sign");
        // FUNCTION "cms" under CATEGORY "sign"; the rest matches the other non-AOP signing
        // builders.
        bundle.putString("FUNCTION", "cms");
        bundle.putString("RETURNTYPE", "natural");
        bundle.putString("PLAINTEXT", plainText);
        bundle.putString("ENCODING", encoding);
        bundle.putString("CALLBACK_NAME", callback_name);
        bundle.putString("OPTIONS", "");
        bundle.putString("CACHECERTFILTER", "false");
        bundle.putString("AUTOSIGN", "false");

		Intent intent = new Intent(context, com.dalleria.kswireless2.activity.KSW_Activity_CertList.class);
		intent.putExtra("BUNDLE", bundle);

		return intent;
	}
	
	/* AOP 옵션으로 plain data에 전자서명(cms)을 하기 위한 Intent를 생성한다.
	 * @param plantext            : 서버로 보내기 위한 클라이언트 데이터
	 * @param encoding            : client data 의 encoding type
	 * @param callback_name            : 서명정보를 받기 위해 실행시키는 callback 함수의 명칭
	 * @param option        : AOP 인증서 검색 옵션값
	 * @return intent       : 실행시킬 intent
	 * @exception KSW_Exception
	 * */
	public Intent SIGN_CMS_AOP(String plainText, String encoding, String callback_name, String option) throws KSW_Exception{
		nullChecker_Aop(plainText, encoding, callback_name, option);
		
		try {
			plainText = URLDecoder.decode(plainText, KSW_Value.getEncoding());
		} catch (UnsupportedEncodingException ignored) {
			throw new KSW_Exception(-4223);
		}

        bundle.putString("CATEGORY", "sign");
        bundle.putString("FUNCTION", "cms");
        bundle.putString("RETURNTYPE", "aop");
        bundle.putString("PLAINTEXT", plainText);
        bundle.putString("ENCODING", encoding);
        bundle.putString("CALLBACK_NAME", callback_name);
        // Must precede the AUTOSIGN check below.
        setOptions(option, bundle);

        Intent intent;

        // Same auto-sign routing as the other AOP builders.
        if(bundle.getString("AUTOSIGN").equals("true")) {
            if (KSW_AutoSignManager.getDn() != null && !KSW_AutoSignManager.getDn().equals("") &&
                    KSW_AutoSignManager.getEncPwd() != null && !KSW_AutoSignManager.getEncPwd().equals("") &&
                    KSW_AutoSignManager.getRandom() != null && !KSW_AutoSignManager.getRandom().equals("")
                    ){

                intent = new Intent(context, KSW_Activity_AutoSign.class);
            } else {
                intent = new Intent(context, KSW_Activity_CertList.class);
            }
        } else {
            intent = new Intent(context, KSW_Activity_CertList.class);
        }

        intent.putExtra("BUNDLE", bundle);

		return intent;
	}
	
	/* plain data에 전자서명(cmssimple)을 하기 위한 인증서 목록 화면 Intent를 생성한다.
	 * @param plantext            : 서버로 보내기 위한 클라이언트 데이터
	 * @param encoding            : client data 의 encoding type
	 * @param callback_name : 서명정보를 받기 위해 실행시키는 callback 함수의 명칭
	 * @return intent       : 인증서 목록 화면을 실행시킬 intent
	 * @exception KSW_Exception
	 * */
	public Intent SIGN_SIMPLE(String plainText, String encoding, String callback_name) throws KSW_Exception{
		nullChecker(plainText, encoding, callback_name);

		try {
			plainText = URLDecoder.decode(plainText, KSW_Value.getEncoding());
		} catch (UnsupportedEncodingException ignored) {
			throw new KSW_Exception(-4223);
        }

        bundle.putString("CATEGORY", "sign");
        // FUNCTION "cmssimple"; otherwise identical to SIGN_CMS.
        bundle.putString("FUNCTION", "cmssimple");
        bundle.putString("RETURNTYPE", "natural");
        bundle.putString("PLAINTEXT", plainText);
        bundle.putString("ENCODING", encoding);
        bundle.putString("CALLBACK_NAME", callback_name);
        bundle.putString("OPTIONS", "");
        bundle.putString("CACHECERTFILTER", "false");
        bundle.putString("AUTOSIGN", "false");

		Intent intent = new Intent(context, com.dalleria.kswireless2.activity.KSW_Activity_CertList.class);
		intent.putExtra("BUNDLE", bundle);

		return intent;
	}
	
	/* AOP 옵션으로 plain data에 전자서명(cmssimple)을 하기 위한 Intent를 생성한다.
	 * @param plantext            : 서버로 보내기 위한 클라이언트 데이터
	 * @param encoding            : client data 의 encoding type
	 * @param callback_name : 서명정보를 받기 위해 실행시키는 callback 함수의 명칭
	 * @param option        : AOP 인증서 검색 옵션값
	 * @return intent       : 실행시킬 intent
	 * @exception KSW_Exception
	 * */
	public Intent SIGN_SIMPLE_AOP(String plainText, String encoding, String callback_name, String option) throws KSW_Exception{
		nullChecker_Aop(plainText, encoding, callback_name, option);
		
		try {
			plainText = URLDecoder.decode(plainText, KSW_Value.getEncoding());
		} catch (UnsupportedEncodingException ignored) {
			throw new KSW_Exception(-4223);
        }

        bundle.putString("CATEGORY", "sign");
        bundle.putString("FUNCTION", "cmssimple");
        bundle.putString("RETURNTYPE", "aop");
        bundle.putString("PLAINTEXT", plainText);
        bundle.putString("ENCODING", encoding);
        bundle.putString("CALLBACK_NAME", callback_name);
        // Writes AUTOSIGN and the filters before routing.
        setOptions(option, bundle);

        Intent intent;

        // Same three-part auto-sign test as the other AOP builders.
        if(bundle.getString("AUTOSIGN").equals("true")) {
            if (KSW_AutoSignManager.getDn() != null && !KSW_AutoSignManager.getDn().equals("") &&
                    KSW_AutoSignManager.getEncPwd() != null && !KSW_AutoSignManager.getEncPwd().equals("") &&
                    KSW_AutoSignManager.getRandom() != null && !KSW_AutoSignManager.getRandom().equals("")
                    ){

                intent = new Intent(context, KSW_Activity_AutoSign.class);
            } else {
                intent = new Intent(context, KSW_Activity_CertList.class);
            }
        } else {
            intent = new Intent(context, KSW_Activity_CertList.class);
        }

        intent.putExtra("BUNDLE", bundle);

		return intent;
	}
	
	/* 인증서 관리 화면을 실행시킬 Intent를 생성한다.
	 * @return intent : 인증서 목록 화면을 실행시킬 intent
	 * */
	public Intent MANAGE_CERT(){
		// Filters are cleared first, so filter values from an earlier AOP call are no longer set
		// when the management screen opens.
		KSW_Filter.setIssuerCertFilter("");
		KSW_Filter.setPolicyOidCertFilter("");

		Intent intent = new Intent(context, KSW_Activity_CertList.class);
		// CATEGORY "manage" with RETURNTYPE "none"; no plaintext or callback is written for this
		// screen.
		bundle.putString("CATEGORY", "manage");
		bundle.putString("RETURNTYPE", "none");
		bundle.putString("OPTIONS", "");
		bundle.putString("CACHECERTFILTER", "false");
		bundle.putString("AUTOSIGN", "false");
		intent.putExtra("BUNDLE", bundle);

		return intent;
	}
	
	/* 저장된 자동서명 정보와 인증서 필터를 초기화한다.
	 * */
	public void RESETCERTIFICATE(){
		// Emptying the DN, encrypted password and random value makes every later AOP builder fail
		// the auto-sign test and open the certificate list instead.
		KSW_AutoSignManager.setDn("");
		KSW_AutoSignManager.setEncPwd("");
		KSW_AutoSignManager.setRandom("");
		
		// 인증서 필터 제거
		KSW_Filter.setIssuerCertFilter("");
		// Clearing the filters here also resets what CERT_COUNT and MANAGE_CERT would clear
		// themselves.
		KSW_Filter.setPolicyOidCertFilter("");
	}
	
	/* 인자값으로 받는 인증서를 세팅하여 인증서내용을 저장하여둔다.
	 * @param servercert : 저장될 인증서 PEM 인코딩 값
	 * @exception KSW_Exception
	 * */
	public void SET_CERT(String servercert) throws KSW_Exception{
		// A missing certificate gives -4001, the same code the evid builders use for serverCert.
		if(servercert==null || servercert.equals("")) throw new KSW_Exception(-4001);
		byte[] binaryCert = null;
		try {
			// The argument arrives as URL-encoded PEM text, decoded with KSW_Value.getEncoding();
			// an unsupported charset becomes -4223 in the outer catch.
			String pemCert = URLDecoder.decode(servercert, KSW_Value.getEncoding());
			try{
				// A KSException while parsing the PEM becomes -4217, and nothing is stored.
				binaryCert = KSPem.decode(pemCert);
			}catch(KSException e){
				throw new KSW_Exception(-4217);
			}
			// The binary certificate is re-encoded as Base64 and kept statically in
			// KSW_EncDecManager, replacing any earlier value. new String uses the default charset,
			// which is enough for Base64's ASCII output.
			KSW_EncDecManager.setSERVERCERT(new String(KSBase64.encode(binaryCert)));
		} catch (UnsupportedEncodingException ignored) {
			throw new KSW_Exception(-4223);
        }
	}
	
	/* 암호화에 이용될 sessionID를 저장한다.
	 * @param sid : 암호화에 사용될 Session ID
	 * @exception KSW_Exception
	 * */
	public void SET_SID(String sid) throws KSW_Exception{
		KSW_EncDecDB.getInstance();
		// The value is stored first and then checked by reading it back through getSID, so a sid
		// that fails with -4002 or -4215 stays stored in the manager.
		KSW_EncDecManager.setSID(sid);
		if(KSW_EncDecManager.getSID() == null || KSW_EncDecManager.getSID().equals("")) throw new KSW_Exception(-4002);
		// The session ID must be exactly 20 characters long; 19 or 21 both throw -4215.
		if(KSW_EncDecManager.getSID().length() != 20) {
            throw new KSW_Exception(-4215);
        }
        KSW_EncDecManager.getSID().length();
	}
}
