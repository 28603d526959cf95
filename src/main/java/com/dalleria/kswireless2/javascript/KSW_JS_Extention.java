/*
 * Bridges a WebView page to the app's certificate, signing and encrypt/decrypt features through
 * methods that page script calls on this object. Some methods work right away: they URL-decode the
 * input, run KSW_Dec or KSW_Enc, URL-encode the output and either return a JSON string or send it
 * to a named script callback. Others write keys such as CATEGORY, FUNCTION, RETURNTYPE, PLAINTEXT
 * and CALLBACK_NAME into one shared Bundle and start a certificate activity, which takes the work
 * from there. Results go back to the page as a javascript: call built by loadUrl, loadUrl_Aop or
 * loadUrl_op. Any WebView or activity work is posted to the UI thread.
 */
package com.dalleria.kswireless2.javascript;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.selvetra.ks.KSBase64;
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

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves every call from the page, so all launcher methods write into the same bundle
 * field; a key that one method sets and another does not set keeps its earlier value.
 */
public final class KSW_JS_Extention {
    /**
     * Target of every javascript: callback; it is only touched inside runOnUiThread.
     */
    WebView webView;
    /**
     * Shared request bundle, handed to each started activity under the extra "BUNDLE" and
     * rewritten in place on every launch.
     */
    Bundle bundle;
    /**
     * Host activity; it posts work to the UI thread, builds the Intents, starts activities for
     * result with request code 0 and is the context for KSW_Dec, KSW_Enc and the certificate
     * loader.
     */
    Activity activity;

    /**
     * Keeps the three references as given; nothing is copied or checked, so a null argument fails
     * only when a method first uses it.
     */
    public KSW_JS_Extention(Activity activity, WebView webView, Bundle bundle) {
        this.webView = webView;
        this.bundle = bundle;
        this.activity = activity;
    }

    /**
     * Plain callback form: the script function gets one quoted string argument, with no JSON
     * wrapper and no options.
     */
    private void loadUrl(String callbackFunc, String result) {
        // For example, callbackFunc "onDone" and result "5" give javascript:onDone('5'); result is
        // put between single quotes exactly as passed.
        final String url = "javascript:" + callbackFunc + "('" + result + "')";

        // Methods marked @JavascriptInterface run on a WebView background thread, and WebView
        // methods must be called on the UI thread, so the evaluation is posted there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Whatever the script returns is ignored by the empty ValueCallback, so the caller
                // gets no sign that the callback ran.
                webView.evaluateJavascript(url, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {

                    }
                });
            }
        });
    }

    /**
     * Reply form used by the AOP methods: result, sid, errcode and errdesc are packed into one
     * JSON string by KSW_Json.makeJsonResult, and options is passed back as the second quoted
     * argument.
     */
    private void loadUrl_Aop(final String callbackFunc, final String result, final String sid, final String errcode, final String errdesc, final String options) {
        // For example, a success call sends "1" as errcode with empty sid and errdesc; error paths
        // send an empty result and put the error number in errcode.
        final String url = "javascript:" + callbackFunc + "('" + KSW_Json.makeJsonResult(result, sid, errcode, errdesc) + "'," + "'" + options + "')";

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(url, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {

                    }
                });
            }
        });
    }

    /**
     * Two-argument form for the _OP methods: the raw result and the caller's options go back as
     * two quoted strings, with no JSON wrapping.
     */
    private void loadUrl_op(String callbackFunc, String resultValue, String options) {
        final String url = "javascript:" + callbackFunc + "('" + resultValue + "','" + options + "')";
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(url, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String aString) {

                    }
                });
            }
        });

    }

    /**
     * Turns the options text from page script into bundle flags and filter settings for the
     * started activity. If the text is not JSON, it sends CACHECERTFILTER "false", AUTOSIGN
     * "false" and clears both filters. If it is JSON, each key is read on its own, so a missing or
     * unreadable key only resets that one setting. Callers read AUTOSIGN right after this call, so
     * every path must write it.
     */
    private void setOptions(String options, Bundle bundle) {
        // The raw text is always stored under OPTIONS before any parsing, whether or not it is
        // valid JSON.
        bundle.putString("OPTIONS", options);

        JSONObject jsonObj = null;
        boolean isJsonOpt = false;

        // isJsonOpt is only set once the constructor returns, so jsonObj is only read below when
        // parsing worked.
        try {
            jsonObj = new JSONObject(options);
            isJsonOpt = true;
        } catch (JSONException e) {
            // Not-JSON input, such as "abc" or an empty string, turns caching and automatic
            // signing off. This differs from a JSON object that simply lacks the keys, where
            // caching defaults to "true".
            isJsonOpt = false;
            bundle.putString("CACHECERTFILTER", "false");
            bundle.putString("AUTOSIGN", "false");
            KSW_Filter.setIssuerCertFilter("");
            KSW_Filter.setPolicyOidCertFilter("");
        }

        if (isJsonOpt) {
            String cacheCertFilter = null;
            String isAutoSign = null;
            String issuerCertFilter = null;
            String policyOidCertFilter = null;

            try {
                // A missing cacheCertFilter key throws JSONException, which the catch below maps
                // to "true".
                cacheCertFilter = jsonObj.getString("cacheCertFilter");
                // Only the exact text "false" turns caching off; empty text or any other value
                // gives "true".
                if (null != cacheCertFilter && !cacheCertFilter.equals("")) {
                    if (cacheCertFilter.equals("true")) {
                        cacheCertFilter = "true";
                    } else if (cacheCertFilter.equals("false")) {
                        cacheCertFilter = "false";
                    } else {
                        // For example, "yes" or "TRUE" both end up as "true" here, because the
                        // comparison is exact and case-sensitive.
                        cacheCertFilter = "true";
                    }
                } else {
                    cacheCertFilter = "true";
                }
            } catch (JSONException je2) {
                cacheCertFilter = "true";
            }


            try {
                // Any value other than "3", such as "true", "1" or a missing key, gives AUTOSIGN
                // "false".
                isAutoSign = jsonObj.getString("autosign");
                // only the value "3" turns automatic signing on
                if (null != isAutoSign && !isAutoSign.equals("") && isAutoSign.equals("3")) {
                    isAutoSign = "true";
                } else {
                    isAutoSign = "false";
                }
            } catch (JSONException je2) {
                isAutoSign = "false";
            }
            // Both flags are written only after both have been resolved, so the bundle always gets
            // a "true" or "false" string for each. For example, {"autosign":"3"} gives
            // CACHECERTFILTER "true" and AUTOSIGN "true".
            bundle.putString("CACHECERTFILTER", cacheCertFilter);
            bundle.putString("AUTOSIGN", isAutoSign);

            try {
                // A non-empty issuer value is passed to KSW_Filter unchanged; empty or missing
                // sets "", so a filter from an earlier call never stays in place through this
                // path.
                issuerCertFilter = jsonObj.getString("issuerCertFilter");
                if (null != issuerCertFilter && !issuerCertFilter.equals(""))
                    KSW_Filter.setIssuerCertFilter(issuerCertFilter);
                else
                    KSW_Filter.setIssuerCertFilter("");
            } catch (JSONException je2) {
                KSW_Filter.setIssuerCertFilter("");
            }

            try {
                // Same rule as the issuer filter: a non-empty value is used as given, anything
                // else clears it.
                policyOidCertFilter = jsonObj.getString("policyOidCertFilter");
                if (null != policyOidCertFilter && !policyOidCertFilter.equals(""))
                    KSW_Filter.setPolicyOidCertFilter(policyOidCertFilter);
                else
                    KSW_Filter.setPolicyOidCertFilter("");
            } catch (JSONException je2) {
                KSW_Filter.setPolicyOidCertFilter("");
            }
        }
    }

    /**
     * Counts certificates and reports the count to callbackFunc through the plain form. Both
     * KSW_Filter values are cleared first, before the loader is asked for the list. The loading
     * runs on the calling thread; only the callback is posted to the UI thread.
     */
    @JavascriptInterface
    public void CERT_COUNT(String callbackFunc) throws KSException {
        KSW_Filter.setIssuerCertFilter("");
        KSW_Filter.setPolicyOidCertFilter("");

        String result = null;
        KSW_CertificateListLoader certLoader = KSW_CertificateListLoader.getInstance();

        // The count becomes decimal text, so zero certificates gives "0" as the callback argument.
        result = Integer.toString(certLoader.getCertificateList(activity).size());
        loadUrl(callbackFunc, result);
    }

    /**
     * Synchronous decrypt: it returns a JSON result string to the script at once instead of
     * calling back. Arguments are checked in order (enc, then id, then encoding), and only the
     * first empty one is reported. id and encoding are only checked for being non-empty; the
     * charset actually used is KSW_Value.getEncoding().
     */
    @JavascriptInterface
    public String DEC_SOP(String enc, String id, String encoding) {

        String jsonResult = "";

        // For example, enc "" with id "" returns code -4218 only, because the id check is inside
        // the else branch.
        if (enc == null || enc.equals("")) {
            jsonResult = KSW_Json.makeJsonResult("", "", Integer.toString(-4218),
                    "");

        } else {
            if (id == null || id.equals("")) {
                jsonResult = KSW_Json.makeJsonResult("", "", Integer.toString(-4224),
                        "");
            } else {
                if (encoding == null || encoding.equals("")) {
                    jsonResult = KSW_Json.makeJsonResult("", "", Integer.toString(-4225),
                            "");

                } else {
                    KSW_Dec kswDec = new KSW_Dec(activity);

                    try {
                        // Input comes URL-encoded from script, so it is decoded with the
                        // configured charset before decFnc; an unsupported charset name lands in
                        // the -4223 branch.
                        enc = java.net.URLDecoder.decode(enc,
                                KSW_Value.getEncoding());
                        String dec = kswDec.decFnc(enc);
                        // URLEncoder writes a space as "+", so "+" is turned into "%20" so that a
                        // script decodeURIComponent call gives spaces back: "a b" becomes "a+b"
                        // and then "a%20b". A literal "+" in the data is already "%2B" at this
                        // point and is not touched.
                        dec = java.net.URLEncoder.encode(dec, KSW_Value.getEncoding()).replace("+", "%20");

                        // "1" in the errcode slot marks success; the decrypted, URL-encoded text
                        // is the result.
                        jsonResult = KSW_Json.makeJsonResult(dec, "", "1", "");
                    } catch (UnsupportedEncodingException e) {

                        jsonResult = KSW_Json.makeJsonResult("", "", Integer.toString(-4223), "");
                    } catch (KSW_Exception e) {
                        // The exception message is used both as the error code and as the
                        // description.
                        jsonResult = KSW_Json.makeJsonResult("", "", e.getMessage(), e.getMessage());
                    }
                }
            }
        }

        return jsonResult;
    }

    /**
     * Synchronous encrypt that mirrors DEC_SOP. The checks run in the same order, with code -4220
     * for empty input. The returned JSON holds the URL-encoded ciphertext with "%20" for spaces.
     */
    @JavascriptInterface
    public String ENC_SOP(String dec, String id, String encoding) {

        String jsonResult = "";

        if (dec == null || dec.equals("")) {
            jsonResult = KSW_Json.makeJsonResult("", "", Integer.toString(-4220),
                    "");

        } else {
            if (id == null || id.equals("")) {
                jsonResult = KSW_Json.makeJsonResult("", "", Integer.toString(-4224),
                        "");
            } else {
                if (encoding == null || encoding.equals("")) {

                    jsonResult = KSW_Json.makeJsonResult("", "", Integer.toString(-4225),
                            "");
                } else {

                    KSW_Enc kswEnc = new KSW_Enc(activity);

                    try {
                        dec = java.net.URLDecoder.decode(dec,
                                KSW_Value.getEncoding());
                        String enc = kswEnc.encFnc(dec);
                        enc = java.net.URLEncoder.encode(enc,
                                KSW_Value.getEncoding()).replace("+", "%20");

                        jsonResult = KSW_Json.makeJsonResult(enc, "", "1", "");
                    } catch (UnsupportedEncodingException e) {
                        jsonResult = KSW_Json.makeJsonResult("", "", Integer.toString(-4223), "");
                    } catch (KSW_Exception e) {
                        // Unlike DEC_SOP, only the error code gets the exception message; the
                        // description stays empty.
                        jsonResult = KSW_Json.makeJsonResult("", "", e.getMessage(), "");
                    }
                }
            }
        }
        return jsonResult;
    }

    /**
     * Stores a server certificate given as URL-encoded PEM text. There is no success callback;
     * failures go to the fixed script function errChk. The work runs on the UI thread, so it
     * finishes after this method has returned.
     */
    @JavascriptInterface
    public void SET_CERT(final String serverCert) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String serverCertStr = null;
                String serverCertBase64 = null;
                byte[] serverCertByte = null;

                boolean isUrlDecoded = false;
                boolean isPemDecoded = false;

                // Each step runs only when the one before it worked, and each failure sends its
                // own code to errChk: -4223 for the URL decode, -4217 for the PEM decode.
                try {
                    serverCertStr = java.net.URLDecoder.decode(serverCert, KSW_Value.getEncoding());
                    isUrlDecoded = true;
                } catch (UnsupportedEncodingException e) {
                    loadUrl("errChk", Integer.toString(-4223));
                }

                if (isUrlDecoded) {
                    try {
                        serverCertByte = KSPem.decode(serverCertStr);
                        isPemDecoded = true;
                    } catch (KSException e) {
                        loadUrl("errChk", Integer.toString(-4217));
                    }
                }

                if (isPemDecoded) {
                    // KSPem.decode gives raw certificate bytes, which are Base64-encoded again
                    // before being stored, so KSW_EncDecManager holds Base64 text and not PEM.
                    serverCertBase64 = new String(KSBase64.encode(serverCertByte));
                    KSW_EncDecManager.setSERVERCERT(serverCertBase64);
                }
            }
        });
    }

    /**
     * Same conversion as the one-argument SET_CERT, but the outcome goes to the caller's callback
     * through loadUrl_Aop: "1" on success, -4223 or -4217 on failure.
     */
    @JavascriptInterface
    public void SET_CERT(final String serverCert, final String callbackFunc) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String serverCertStr = null;
                String serverCertBase64 = null;
                byte[] serverCertByte = null;

                boolean isUrlDecoded = false;
                boolean isPemDecoded = false;

                try {
                    serverCertStr = java.net.URLDecoder.decode(serverCert, KSW_Value.getEncoding());
                    isUrlDecoded = true;
                } catch (UnsupportedEncodingException e) {
                    loadUrl_Aop(callbackFunc, "", "", Integer.toString(-4223), "", "");
                }

                try {
                    // The PEM decode is skipped when the URL decode failed. isPemDecoded then
                    // copies isUrlDecoded, so a failed URL decode also skips the store and the
                    // success reply below, leaving only the -4223 reply.
                    if (isUrlDecoded) serverCertByte = KSPem.decode(serverCertStr);
                    isPemDecoded = isUrlDecoded;
                } catch (KSException e) {
                    loadUrl_Aop(callbackFunc, "", "", Integer.toString(-4217), "", "");
                }

                if (isPemDecoded) {
                    serverCertBase64 = new String(KSBase64.encode(serverCertByte));
                    KSW_EncDecManager.setSERVERCERT(serverCertBase64);

                    // The success reply is sent only after setSERVERCERT, so script that waits for
                    // "1" sees the new certificate already stored.
                    loadUrl_Aop(callbackFunc, "", "", "1", "", "");

                }
            }
        });
    }

    /**
     * Overload that reports the count in the JSON form and echoes options back. Like the
     * one-argument form, it clears both filters first and loads the list on the calling thread.
     */
    @JavascriptInterface
        public void CERT_COUNT(final String callbackFunc, final String options) throws KSException {
            KSW_Filter.setIssuerCertFilter("");
            KSW_Filter.setPolicyOidCertFilter("");

            String result = null;
            KSW_CertificateListLoader certLoader = KSW_CertificateListLoader.getInstance();

            result = Integer.toString(certLoader.getCertificateList(activity).size());
            // The count goes in the result slot with errcode "1"; no failure reply is sent here,
            // so a KSException from the loader is thrown back to the bridge instead.
            loadUrl_Aop(callbackFunc, result, "", "1", "", options);
        }

    /**
     * Asynchronous decrypt with the plain reply: on success the URL-encoded plaintext goes to
     * callbackFunc; on failure the code goes to errChk and callbackFunc is not called.
     */
    @JavascriptInterface
    public void DEC(final String enc, final String callbackFunc) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String encData = java.net.URLDecoder.decode(enc, KSW_Value.getEncoding());
                    String value = java.net.URLEncoder.encode(new KSW_Dec(activity).decFnc(encData),
                            KSW_Value.getEncoding()).replace("+", "%20");
                    loadUrl(callbackFunc, value);
                } catch (KSW_Exception e) {
                    // The KSW_Exception message is sent on as the error value, so errChk gets
                    // whatever text KSW_Dec put there.
                    loadUrl("errChk", e.getMessage());
                } catch (UnsupportedEncodingException e) {
                    loadUrl("errChk", Integer.toString(-4223));
                }
            }
        });
    }

    /**
     * Asynchronous decrypt with the JSON reply, where both success and failure go to callbackFunc
     * with options echoed back. The strings "undefined" and "null" count as empty, because that is
     * what script sends for missing values once they are turned into strings.
     */
    @JavascriptInterface
    public void DEC_AOP(final String enc, final String callbackFunc, final String options) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String encData = "";

                try {
                    // Only the callback name, the options and data lengths are logged, never the
                    // decrypted text itself.
                    Log.e("callbackName", callbackFunc);
                    Log.e("options", options);

                    if (enc == null || enc.equals("") || enc.equals("undefined") || enc.equals("null")) {
                        // The empty-input case is raised as an IOException so that it shares the
                        // -4223 reply with the catch below.
                        throw new IOException(Integer.toString(-4223));
                    } else{
                        // The one-argument URLDecoder.decode uses the platform default charset,
                        // not KSW_Value.getEncoding(), unlike DEC and DEC_OP.
                        encData = java.net.URLDecoder.decode(enc);
                        Log.e("encData length", String.valueOf(encData.length()));

                        String documentData = new KSW_Dec(activity).decFnc(encData);
                        Log.e("decData length", String.valueOf(documentData.length()));

                        // The same "+" to "%20" rewrite as the other decrypt paths, here with the
                        // default-charset URLEncoder overload.
                        String encodedData = java.net.URLEncoder.encode(documentData).replace("+", "%20");
                        Log.e("encoded length", String.valueOf(encodedData.length()));

                        loadUrl_Aop(callbackFunc, encodedData, "", "1", "", options);
                        Log.e("loadurl end", callbackFunc);
                    }
                } catch (KSW_Exception e) {
                    e.printStackTrace();
                    loadUrl_Aop(callbackFunc, "", "", e.getMessage(), "", options);
                } catch (IOException e) {
                    e.printStackTrace();
                    loadUrl_Aop(callbackFunc, "", "", Integer.toString(-4223), "", options);
                }
            }
        });
    }

    /**
     * Asynchronous decrypt with the two-argument reply: on success callbackFunc gets the result
     * and the option text; on failure errChk gets the error value and the same option text.
     */
    @JavascriptInterface
    public void DEC_OP(final String enc, final String callbackFunc, final String option) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = URLDecoder.decode(enc, KSW_Value.getEncoding());
                    result = URLEncoder.encode(new KSW_Dec(activity).decFnc(result),
                            KSW_Value.getEncoding()).replace("+", "%20");
                    loadUrl_op(callbackFunc, result, option);
                } catch (KSW_Exception e) {
                    // Errors go to errChk and not to callbackFunc, but still carry option, so
                    // errChk can match the error to its request.
                    loadUrl_op("errChk", e.getMessage(), option);

                } catch (UnsupportedEncodingException e) {
                    loadUrl_op("errChk", Integer.toString(-4223), option);

                }
            }
        });

    }

    /**
     * Deletes stored sid entries on the UI thread: an empty sid clears every value in
     * KSW_EncDecDB, and any other sid removes only that entry. Nothing is sent back to the page.
     */
    @JavascriptInterface
    public void DELETE_SID(final String sid) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The empty string is the wildcard here, so a page that passes "" by mistake
                // removes all entries.
                if (sid.equals("")) {
                    KSW_EncDecDB encDecDB = KSW_EncDecDB.getInstance();
                    encDecDB.deleteAllValue();
                } else {
                    KSW_EncDecDB encDecDB = KSW_EncDecDB.getInstance();
                    encDecDB.deleteValue(sid);
                }
            }
        });
    }

    /**
     * Asynchronous encrypt with the plain reply; it mirrors DEC, including the errChk error route
     * and the "%20" rewrite of the ciphertext.
     */
    @JavascriptInterface
    public void ENC(final String dec, final String callbackFunc) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String plain = URLDecoder.decode(dec, KSW_Value.getEncoding());
                    String result = URLEncoder.encode(new KSW_Enc(activity).encFnc(plain),
                            KSW_Value.getEncoding()).replace("+", "%20");
                    loadUrl(callbackFunc, result);
                } catch (KSW_Exception e) {

                    loadUrl("errChk", e.getMessage());
                } catch (UnsupportedEncodingException e) {

                    loadUrl("errChk", Integer.toString(-4223));
                }
            }
        });
    }

    /**
     * Asynchronous encrypt with the JSON reply; it mirrors DEC_AOP, including treating "undefined"
     * and "null" as empty and using the default-charset URL codec overloads.
     */
    @JavascriptInterface
    public void ENC_AOP(final String dec, final String callbackFunc, final String options) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String decData = "";
                String encData = "";

                try {
                    // Empty input gives -4223 through the IOException catch; the same code is used
                    // when URL decoding fails elsewhere.
                    if (dec == null || dec.equals("") || dec.equals("undefined") || dec.equals("null")) {
                        throw new IOException(Integer.toString(-4223));
                    } else {
                        decData = java.net.URLDecoder.decode(dec);
                        encData = java.net.URLEncoder.encode(new KSW_Enc(activity).encFnc(decData)).replace("+", "%20");
                        loadUrl_Aop(callbackFunc, encData, "", "1", "", options);
                    }
                } catch (KSW_Exception e) {
                    loadUrl_Aop(callbackFunc, "", "", e.getMessage(), "", options);
                } catch (IOException e) {
                    loadUrl_Aop(callbackFunc, "", "", Integer.toString(-4223), "", options);
                }
            }
        });
    }

    /**
     * Asynchronous encrypt with the two-argument reply; it mirrors DEC_OP, and errors go to errChk
     * with options attached.
     */
    @JavascriptInterface
    public void ENC_OP(final String dec, final String callbackFunc, final String options) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String plain = URLDecoder.decode(dec, KSW_Value.getEncoding());
                    String result = URLEncoder.encode(new KSW_Enc(activity).encFnc(plain),
                            KSW_Value.getEncoding()).replace("+", "%20");
                    loadUrl_op(callbackFunc, result, options);
                } catch (KSW_Exception e) {

                    loadUrl_op("errChk", e.getMessage(), options);
                } catch (UnsupportedEncodingException e) {

                    loadUrl_op("errChk", Integer.toString(-4223), options);
                }
            }
        });
    }

    /**
     * Starts the certificate list for FUNCTION "evid1" with the plain reply. Once plainText is
     * URL-decoded, the request keys are written into the shared bundle and KSW_Activity_CertList
     * is started for result. Any reply comes from that activity, not from this method.
     */
    @JavascriptInterface
    public void EVID1(final String plainText,
                      final String encoding, final String callbackFunc, final String serverCert, final String idn) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String decodeValue = null;

                boolean is1ok = false;
                Intent intentKSW = null;

                try {
                    decodeValue = java.net.URLDecoder
                            .decode(plainText, KSW_Value.getEncoding());
                    is1ok = true;

                } catch (UnsupportedEncodingException e) {
                    loadUrl("errChk", Integer.toString(-4223));
                }

                // When decoding fails, only errChk is called; no activity starts and the bundle is
                // left unchanged.
                if (is1ok) {
                    intentKSW = new Intent(activity, KSW_Activity_CertList.class);
                    bundle.putString("CATEGORY", "util");
                    bundle.putString("FUNCTION", "evid1");
                    bundle.putString("RETURNTYPE", "natural");
                    bundle.putString("PLAINTEXT", decodeValue);
                    bundle.putString("ENCODING", encoding);
                    bundle.putString("CALLBACK_NAME", callbackFunc);
                    // serverCert is stored as passed, without the URL and PEM decoding that
                    // SET_CERT does.
                    bundle.putString("SERVERCERT", serverCert);
                    bundle.putString("IDN", idn);
                    bundle.putString("OPTIONS", "");
                    // Plain calls fix OPTIONS, CACHECERTFILTER and AUTOSIGN to their off values,
                    // so options from an earlier AOP call do not carry into this request.
                    bundle.putString("CACHECERTFILTER", "false");
                    bundle.putString("AUTOSIGN", "false");

                    intentKSW.putExtra("BUNDLE", bundle);
                    // Request code 0 is used for every activity started here, so the result
                    // handler cannot tell requests apart by code and must read the bundle.
                    activity.startActivityForResult(intentKSW, 0);
                }
            }
        });
    }

    /**
     * AOP form of EVID1. It writes the same request keys, lets setOptions set the option flags and
     * filters, and then picks the activity. Decoding errors go to callbackFunc as JSON with code
     * -4223.
     */
    @JavascriptInterface
    public void EVID1_AOP(final String plainText,
                          final String encoding, final String callbackFunc, final String serverCert, final String idn, final String options) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String decodeValue = null;
                boolean is1ok = false;


                try {
                    decodeValue = java.net.URLDecoder
                            .decode(plainText, KSW_Value.getEncoding());
                    is1ok = true;
                } catch (UnsupportedEncodingException e) {
                    loadUrl_Aop(callbackFunc, "", "", Integer.toString(-4223), "", options);
                }

                if (is1ok) {
                    bundle.putString("CATEGORY", "util");
                    bundle.putString("FUNCTION", "evid1");
                    bundle.putString("RETURNTYPE", "aop");
                    bundle.putString("PLAINTEXT", decodeValue);
                    bundle.putString("ENCODING", encoding);
                    bundle.putString("CALLBACK_NAME", callbackFunc);
                    bundle.putString("SERVERCERT", serverCert);
                    bundle.putString("IDN", idn);
                    // setOptions must run before the AUTOSIGN check below, because it is the only
                    // place this path writes that key.
                    setOptions(options, bundle);

                    Intent intentKSW = null;
                    // KSW_Activity_AutoSign is chosen only when AUTOSIGN is "true" and all three
                    // KSW_AutoSignManager values (Dn, EncPwd and Random) are non-empty. For
                    // example, {"autosign":"3"} after RESETCERTIFICATE still opens the certificate
                    // list, because the three values are empty.
                    if (bundle.getString("AUTOSIGN").equals("true")) {
                        if (KSW_AutoSignManager.getDn() != null && !KSW_AutoSignManager.getDn().equals("") &&
                                KSW_AutoSignManager.getEncPwd() != null && !KSW_AutoSignManager.getEncPwd().equals("") &&
                                KSW_AutoSignManager.getRandom() != null && !KSW_AutoSignManager.getRandom().equals("")) {
                            intentKSW = new Intent(activity, KSW_Activity_AutoSign.class);
                        } else {
                            intentKSW = new Intent(activity, KSW_Activity_CertList.class);
                        }
                    } else {
                        intentKSW = new Intent(activity, KSW_Activity_CertList.class);
                    }

                    intentKSW.putExtra("BUNDLE", bundle);
                    activity.startActivityForResult(intentKSW, 0);
                }
            }
        });

    }

    /**
     * Starts the certificate list for FUNCTION "evid2" with the plain reply. It works like EVID1
     * but takes no idn and writes no IDN key.
     */
    @JavascriptInterface
    public void EVID2(final String plainText,
                      final String encoding, final String callbackFunc, final String serverCert) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String decodeValue = null;
                boolean is1ok = false;
                Intent intentKSW = null;

                try {
                    decodeValue = java.net.URLDecoder
                            .decode(plainText, KSW_Value.getEncoding());

                    is1ok = true;
                } catch (UnsupportedEncodingException e) {
                    loadUrl("errChk",Integer.toString(-4223));
                }

                if(is1ok){
                    intentKSW = new Intent(activity, KSW_Activity_CertList.class);

                    bundle.putString("CATEGORY", "util");
                    bundle.putString("FUNCTION", "evid2");
                    bundle.putString("RETURNTYPE", "natural");
                    bundle.putString("PLAINTEXT", decodeValue);
                    bundle.putString("ENCODING", encoding);
                    bundle.putString("CALLBACK_NAME", callbackFunc);
                    // IDN is not written here, so an IDN value left by an earlier EVID1 call stays
                    // in the shared bundle.
                    bundle.putString("SERVERCERT", serverCert);
                    bundle.putString("OPTIONS", "");
                    bundle.putString("CACHECERTFILTER", "false");
                    bundle.putString("AUTOSIGN", "false");

                    intentKSW.putExtra("BUNDLE", bundle);
                    activity.startActivityForResult(intentKSW, 0);
                }
            }
        });
    }

    /**
     * AOP form of EVID2, with the same option handling and auto-sign choice as EVID1_AOP and no
     * IDN key.
     */
    @JavascriptInterface
    public void EVID2_AOP(final String plainText,
                          final String encoding, final String callbackFunc, final String serverCert, final String options) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String decodeValue = null;
                boolean is1ok = false;

                try {
                    decodeValue = java.net.URLDecoder
                            .decode(plainText, KSW_Value.getEncoding());
                    is1ok = true;
                } catch (UnsupportedEncodingException e) {
                    loadUrl_Aop(callbackFunc, "", "", Integer.toString(-4223), "", options);
                }

                if (is1ok) {

                    bundle.putString("CATEGORY", "util");
                    bundle.putString("FUNCTION", "evid2");
                    bundle.putString("RETURNTYPE", "aop");
                    bundle.putString("PLAINTEXT", decodeValue);
                    bundle.putString("ENCODING", encoding);
                    bundle.putString("CALLBACK_NAME", callbackFunc);
                    bundle.putString("SERVERCERT", serverCert);
                    setOptions(options, bundle);

                    Intent intentKSW = null;
                    // The same three-value check as the other AOP launchers; if any of the values
                    // is missing, the user picks a certificate by hand.
                    if (bundle.getString("AUTOSIGN").equals("true")) {
                        if (KSW_AutoSignManager.getDn() != null && !KSW_AutoSignManager.getDn().equals("") &&
                                KSW_AutoSignManager.getEncPwd() != null && !KSW_AutoSignManager.getEncPwd().equals("") &&
                                KSW_AutoSignManager.getRandom() != null && !KSW_AutoSignManager.getRandom().equals("")) {
                            intentKSW = new Intent(activity, KSW_Activity_AutoSign.class);
                        } else {
                            intentKSW = new Intent(activity, KSW_Activity_CertList.class);
                        }
                    } else {
                        intentKSW = new Intent(activity, KSW_Activity_CertList.class);
                    }

                    intentKSW.putExtra("BUNDLE", bundle);
                    activity.startActivityForResult(intentKSW, 0);
                }
            }
        });

    }

    /**
     * Opens the certificate list for certificate export with the given address and port. The help
     * text is decoded and turned into display text first. RETURNTYPE "none" and startActivity (not
     * ...ForResult) mean nothing is sent back to the page.
     */
    @JavascriptInterface
    public void ICRS_EXPORT(final String address, final String port, final String help) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bundle.putString("CATEGORY", "certcopy");
                bundle.putString("FUNCTION", "icrs_export");
                bundle.putString("RETURNTYPE", "none");
                bundle.putString("ADDRESS", address);
                bundle.putString("PORT", port);
                try {
                    // help is always decoded as UTF-8, whatever KSW_Value.getEncoding() says. The
                    // replacements then run in a set order. "@&#10;" must become a newline before
                    // the final step removes every remaining "@". For example, "a@&#10;b" becomes
                    // "a\nb", but if "@" were removed first, it would stay as "a&#10;b".
                    bundle.putString("HELP", URLDecoder.decode(help, "UTF-8")
                            .replaceAll("@&#10;", "\n")
                            .replaceAll("&gt;", ">")
                            .replaceAll("&quot;", "\"")
                            .replaceAll("&#034;", "\"")
                            .replaceAll("@", ""));
                } catch (UnsupportedEncodingException exception) {
                    // On failure HELP is not written, so any earlier HELP value stays in the
                    // shared bundle, and the fixed text goes under the separate key ADD_HELP.
                    bundle.putString("ADD_HELP",
                            "예외발생");
                }
                bundle.putString("OPTIONS", "");
                bundle.putString("CACHECERTFILTER", "false");
                bundle.putString("AUTOSIGN", "false");

                Intent intent = new Intent(activity, KSW_Activity_CertList.class);
                intent.putExtra("BUNDLE", bundle);

                activity.startActivity(intent);
            }
        });
    }

    /**
     * Import version of ICRS_EXPORT: same keys and help processing, but it starts
     * KSW_Activity_ICRSImportCert for result instead of the list activity.
     */
    @JavascriptInterface
    public void ICRS_IMPORT(final String address, final String port, final String help) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bundle.putString("CATEGORY", "certcopy");
                bundle.putString("FUNCTION", "icrs_import");
                bundle.putString("RETURNTYPE", "none");
                bundle.putString("ADDRESS", address);
                bundle.putString("PORT", port);
                try {
                    bundle.putString("HELP", URLDecoder.decode(help, "UTF-8")
                            .replaceAll("@&#10;", "\n")
                            .replaceAll("&gt;", ">")
                            .replaceAll("&quot;", "\"")
                            .replaceAll("&#034;", "\"")
                            .replaceAll("@", ""));
                } catch (UnsupportedEncodingException exception) {
                    bundle.putString("ADD_HELP",
                            "예외발생");
                }
                bundle.putString("OPTIONS", "");
                bundle.putString("CACHECERTFILTER", "false");
                bundle.putString("AUTOSIGN", "false");

                Intent intent = new Intent(activity, KSW_Activity_ICRSImportCert.class);
                intent.putExtra("BUNDLE", bundle);

                // Unlike export, this activity is started for result with code 0, like the signing
                // flows.
                activity.startActivityForResult(intent, 0);
            }
        });

    }

    /**
     * Starts a CATEGORY "sign", FUNCTION "koscom" request with the plain reply. The request is
     * built only after plainText is URL-decoded, and the options keys are fixed to their off
     * values.
     */
    @JavascriptInterface
    public void KOSCOM_FULL(final String plainText, final String encoding, final String callbackFunc) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String decodeValue = null;
                boolean is1ok = false;
                Intent intentKSW = null;

                try {
                    decodeValue = java.net.URLDecoder
                            .decode(plainText, KSW_Value.getEncoding());

                    is1ok = true;
                } catch (UnsupportedEncodingException e) {
                    loadUrl("errChk", Integer.toString(-4223));
                }

                if (is1ok) {
                    intentKSW = new Intent(activity, KSW_Activity_CertList.class);

                    bundle.putString("CATEGORY", "sign");
                    bundle.putString("FUNCTION", "koscom");
                    bundle.putString("RETURNTYPE", "natural");
                    bundle.putString("PLAINTEXT", decodeValue);
                    bundle.putString("ENCODING", encoding);
                    bundle.putString("CALLBACK_NAME", callbackFunc);
                    bundle.putString("OPTIONS", "");
                    bundle.putString("CACHECERTFILTER", "false");
                    bundle.putString("AUTOSIGN", "false");

                    intentKSW.putExtra("BUNDLE", bundle);
                    activity.startActivityForResult(intentKSW, 0);
                }
            }
        });
    }

    /**
     * AOP form of the "koscom" sign request, with the setOptions and auto-sign choice used by the
     * other AOP launchers.
     */
    @JavascriptInterface
    public void KOSCOM_FULL_AOP(final String plainText, final String encoding, final String callbackFunc, final String options) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String decodeValue = null;
                Intent intentKSW = null;

                // Unlike the flag-based launchers, all bundle writes sit inside the try. A
                // decoding failure therefore leaves the bundle unchanged and only sends -4223 to
                // callbackFunc.
                try {
                    decodeValue = URLDecoder
                            .decode(plainText, KSW_Value.getEncoding());
                    bundle.putString("CATEGORY", "sign");
                    bundle.putString("FUNCTION", "koscom");
                    bundle.putString("RETURNTYPE", "aop");
                    bundle.putString("PLAINTEXT", decodeValue);
                    bundle.putString("ENCODING", encoding);
                    bundle.putString("CALLBACK_NAME", callbackFunc);

                    setOptions(options, bundle);

                    if (bundle.getString("AUTOSIGN").equals("true")) {
                        if (KSW_AutoSignManager.getDn() != null && !KSW_AutoSignManager.getDn().equals("") &&
                                KSW_AutoSignManager.getEncPwd() != null && !KSW_AutoSignManager.getEncPwd().equals("") &&
                                KSW_AutoSignManager.getRandom() != null && !KSW_AutoSignManager.getRandom().equals("")) {
                            intentKSW = new Intent(activity, KSW_Activity_AutoSign.class);
                        } else {
                            intentKSW = new Intent(activity, KSW_Activity_CertList.class);
                        }
                    } else {
                        intentKSW = new Intent(activity, KSW_Activity_CertList.class);
                    }

                    intentKSW.putExtra("BUNDLE", bundle);
                    activity.startActivityForResult(intentKSW, 0);
                } catch (UnsupportedEncodingException e) {
                    loadUrl_Aop(callbackFunc, "", "", Integer.toString(-4223), "", options);
                }
            }
        });
    }

    /**
     * Starts a CATEGORY "sign", FUNCTION "koscomsimple" request with the plain reply; otherwise
     * the same as the full form.
     */
    @JavascriptInterface
    public void KOSCOM_SIMPLE(final String plainText, final String encoding, final String callbackFunc) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String decodeValue = null;
                boolean is1ok = false;
                Intent intentKSW = null;

                try {
                    decodeValue = URLDecoder
                            .decode(plainText, KSW_Value.getEncoding());
                    is1ok = true;
                } catch (UnsupportedEncodingException e) {
                    loadUrl("errChk", Integer.toString(-4223));
                }

                if (is1ok) {
                    intentKSW = new Intent(activity, KSW_Activity_CertList.class);

                    bundle.putString("CATEGORY", "sign");
                    bundle.putString("FUNCTION", "koscomsimple");
                    bundle.putString("RETURNTYPE", "natural");
                    bundle.putString("PLAINTEXT", decodeValue);
                    bundle.putString("ENCODING", encoding);
                    bundle.putString("CALLBACK_NAME", callbackFunc);
                    bundle.putString("OPTIONS", "");
                    bundle.putString("CACHECERTFILTER", "false");
                    bundle.putString("AUTOSIGN", "false");

                    intentKSW.putExtra("BUNDLE", bundle);
                    activity.startActivityForResult(intentKSW, 0);
                }
            }
        });
    }

    /**
     * AOP form of the "koscomsimple" request; bundle writes and the activity choice happen only
     * once decoding works.
     */
    @JavascriptInterface
    public void KOSCOM_SIMPLE_AOP(final String plainText, final String encoding, final String callbackFunc, final String options) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String decodeValue = null;
                Intent intentKSW = null;
                try {
                    decodeValue = URLDecoder
                            .decode(plainText, KSW_Value.getEncoding());
                    bundle.putString("CATEGORY", "sign");
                    bundle.putString("FUNCTION", "koscomsimple");
                    bundle.putString("RETURNTYPE", "aop");
                    bundle.putString("PLAINTEXT", decodeValue);
                    bundle.putString("ENCODING", encoding);
                    bundle.putString("CALLBACK_NAME", callbackFunc);

                    setOptions(options, bundle);

                    if (bundle.getString("AUTOSIGN").equals("true")) {
                        if (KSW_AutoSignManager.getDn() != null && !KSW_AutoSignManager.getDn().equals("") &&
                                KSW_AutoSignManager.getEncPwd() != null && !KSW_AutoSignManager.getEncPwd().equals("") &&
                                KSW_AutoSignManager.getRandom() != null && !KSW_AutoSignManager.getRandom().equals("")) {
                            intentKSW = new Intent(activity, KSW_Activity_AutoSign.class);
                        } else {
                            intentKSW = new Intent(activity, KSW_Activity_CertList.class);
                        }
                    } else {
                        intentKSW = new Intent(activity, KSW_Activity_CertList.class);
                    }

                    intentKSW.putExtra("BUNDLE", bundle);
                    activity.startActivityForResult(intentKSW, 0);
                } catch (UnsupportedEncodingException e) {
                    loadUrl_Aop(callbackFunc, "", "", Integer.toString(-4223), "", options);
                }
            }
        });
    }

    /**
     * Starts a CATEGORY "util", FUNCTION "ksbvid2" request with the plain reply.
     */
    @JavascriptInterface
    public void KSBVID(final String plainText, final String encoding, final String callbackFunc) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String decodeValue = null;
                boolean is1ok = false;
                // The Intent is made before decoding, but it is only filled and used when decoding
                // works.
                Intent intentKSW = new Intent(activity, KSW_Activity_CertList.class);

                try {
                    decodeValue = java.net.URLDecoder
                            .decode(plainText, KSW_Value.getEncoding());

                    is1ok = true;
                } catch (UnsupportedEncodingException e) {
                    loadUrl("errChk", Integer.toString(-4223));
                }

                if (is1ok) {

                    bundle.putString("CATEGORY", "util");
                    bundle.putString("FUNCTION", "ksbvid2");
                    bundle.putString("RETURNTYPE", "natural");
                    bundle.putString("PLAINTEXT", decodeValue);
                    bundle.putString("ENCODING", encoding);
                    bundle.putString("CALLBACK_NAME", callbackFunc);
                    bundle.putString("OPTIONS", "");
                    bundle.putString("CACHECERTFILTER", "false");
                    bundle.putString("AUTOSIGN", "false");

                    intentKSW.putExtra("BUNDLE", bundle);
                    activity.startActivityForResult(intentKSW, 0);
                }
            }
        });
    }

    /**
     * AOP form of KSBVID, with the same FUNCTION "ksbvid2" and the same option-driven activity
     * choice.
     */
    @JavascriptInterface
    public void KSBVID_AOP(final String plainText, final String encoding, final String callbackFunc, final String options) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String decodeValue = null;
                boolean is1ok = false;

                try {
                    decodeValue = java.net.URLDecoder
                            .decode(plainText, KSW_Value.getEncoding());

                    is1ok = true;
                } catch (UnsupportedEncodingException e) {
                    loadUrl_Aop(callbackFunc, "", "", Integer.toString(-4223), "", options);
                }

                if (is1ok) {
                    bundle.putString("CATEGORY", "util");
                    bundle.putString("FUNCTION", "ksbvid2");
                    bundle.putString("RETURNTYPE", "aop");
                    bundle.putString("PLAINTEXT", decodeValue);
                    bundle.putString("ENCODING", encoding);
                    bundle.putString("CALLBACK_NAME", callbackFunc);

                    setOptions(options, bundle);

                    Intent intentKSW = null;
                    if (bundle.getString("AUTOSIGN").equals("true")) {
                        if (KSW_AutoSignManager.getDn() != null && !KSW_AutoSignManager.getDn().equals("") &&
                                KSW_AutoSignManager.getEncPwd() != null && !KSW_AutoSignManager.getEncPwd().equals("") &&
                                KSW_AutoSignManager.getRandom() != null && !KSW_AutoSignManager.getRandom().equals("")) {
                            intentKSW = new Intent(activity, KSW_Activity_AutoSign.class);
                        } else {
                            intentKSW = new Intent(activity, KSW_Activity_CertList.class);
                        }
                    } else {
                        intentKSW = new Intent(activity, KSW_Activity_CertList.class);
                    }

                    intentKSW.putExtra("BUNDLE", bundle);
                    activity.startActivityForResult(intentKSW, 0);
                }
            }
        });
    }

    /**
     * Opens the certificate list in CATEGORY "manage" with no reply to the page. Both filters are
     * cleared first, so the list is opened with no issuer or policy filter set. FUNCTION is not
     * written, so the value from the last request stays in the bundle.
     */
    @JavascriptInterface
    public void MANAGE_CERT() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                KSW_Filter.setIssuerCertFilter("");
                KSW_Filter.setPolicyOidCertFilter("");

                Intent intent = new Intent(activity, KSW_Activity_CertList.class);

                bundle.putString("CATEGORY", "manage");
                bundle.putString("RETURNTYPE", "none");
                bundle.putString("OPTIONS", "");
                bundle.putString("CACHECERTFILTER", "false");
                bundle.putString("AUTOSIGN", "false");

                intent.putExtra("BUNDLE", bundle);

                activity.startActivityForResult(intent, 0);
            }
        });
    }

    /**
     * Clears the stored auto-sign values and both filters on the UI thread. With Dn, EncPwd and
     * Random empty, the next AOP launch opens KSW_Activity_CertList even if AUTOSIGN is "true".
     */
    @JavascriptInterface
    public void RESETCERTIFICATE() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                KSW_AutoSignManager.setDn("");
                KSW_AutoSignManager.setEncPwd("");
                KSW_AutoSignManager.setRandom("");
                KSW_Filter.setIssuerCertFilter("");
                KSW_Filter.setPolicyOidCertFilter("");
            }
        });
    }

    /**
     * Stores sid in KSW_EncDecManager and then reads it back to check it. A missing or empty value
     * gives -4002, a length other than 20 gives -4215, and exactly 20 characters gives "1".
     */
    @JavascriptInterface
    public void SET_SID(final String sid, final String callbackFunc) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The returned KSW_EncDecDB instance is not kept; the call only makes sure
                // getInstance has run before the SID is stored.
                KSW_EncDecDB.getInstance();
                KSW_EncDecManager.setSID(sid);

                // The sid is stored before it is checked, so an invalid value such as "abc"
                // (length 3, reply -4215) still replaces the stored one.
                if (KSW_EncDecManager.getSID() == null || KSW_EncDecManager.getSID().equals("")) {
                    loadUrl_Aop(callbackFunc, "", "", Integer.toString(-4002), "", "");
                } else if (KSW_EncDecManager.getSID().length() != 20) {
                    loadUrl_Aop(callbackFunc, "", "", Integer.toString(-4215), "", "");
                } else if (KSW_EncDecManager.getSID().length() == 20) {
                    loadUrl_Aop(callbackFunc, "", "", "1", "", "");
                }
            }
        });
    }

    /**
     * Starts a CATEGORY "sign", FUNCTION "cms" request with the plain reply and the options keys
     * fixed to their off values.
     */
    @JavascriptInterface
    public void SIGN_CMS(final String plainText, final String encoding, final String callbackFunc) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String decodeValue = null;
                boolean is1ok = false;
                Intent intentKSW = null;

                try {
                    decodeValue = URLDecoder
                            .decode(plainText, KSW_Value.getEncoding());
                    is1ok = true;
                } catch (UnsupportedEncodingException e) {
                    loadUrl("errChk", Integer.toString(-4223));
                }

                if (is1ok) {
                    intentKSW = new Intent(activity, KSW_Activity_CertList.class);

                    bundle.putString("CATEGORY", "sign");
                    bundle.putString("FUNCTION", "cms");
                    bundle.putString("RETURNTYPE", "natural");
                    bundle.putString("PLAINTEXT", decodeValue);
                    bundle.putString("ENCODING", encoding);
                    bundle.putString("CALLBACK_NAME", callbackFunc);
                    bundle.putString("OPTIONS", "");
                    bundle.putString("CACHECERTFILTER", "false");
                    bundle.putString("AUTOSIGN", "false");

                    intentKSW.putExtra("BUNDLE", bundle);
                    activity.startActivityForResult(intentKSW, 0);
                }
            }
        });
    }

    /**
     * AOP form of the "cms" sign request. Decoding, the bundle writes, setOptions and the activity
     * choice share one try, so a -4223 reply means no activity was started.
     */
    @JavascriptInterface
    public void SIGN_CMS_AOP(final String plainText, final String encoding, final String callbackFunc, final String options) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String decodeValue = null;

                try {
                    decodeValue = URLDecoder
                            .decode(plainText, KSW_Value.getEncoding());

                    bundle.putString("CATEGORY", "sign");
                    bundle.putString("FUNCTION", "cms");
                    bundle.putString("RETURNTYPE", "aop");
                    bundle.putString("PLAINTEXT", decodeValue);
                    bundle.putString("ENCODING", encoding);
                    bundle.putString("CALLBACK_NAME", callbackFunc);

                    setOptions(options, bundle);

                    Intent intentKSW = null;
                    if (bundle.getString("AUTOSIGN").equals("true")) {
                        if (KSW_AutoSignManager.getDn() != null && !KSW_AutoSignManager.getDn().equals("") &&
                                KSW_AutoSignManager.getEncPwd() != null && !KSW_AutoSignManager.getEncPwd().equals("") &&
                                KSW_AutoSignManager.getRandom() != null && !KSW_AutoSignManager.getRandom().equals("")) {
                            intentKSW = new Intent(activity, KSW_Activity_AutoSign.class);
                        } else {
                            intentKSW = new Intent(activity, KSW_Activity_CertList.class);
                        }
                    } else {
                        intentKSW = new Intent(activity, KSW_Activity_CertList.class);
                    }

                    intentKSW.putExtra("BUNDLE", bundle);
                    activity.startActivityForResult(intentKSW, 0);
                } catch (UnsupportedEncodingException e) {
                    loadUrl_Aop(callbackFunc, "", "", Integer.toString(-4223), "", options);
                }
            }
        });
    }

    /**
     * Starts a CATEGORY "sign", FUNCTION "cmssimple" request with the plain reply.
     */
    @JavascriptInterface
    public void SIGN_SIMPLE(final String plainText, final String encoding, final String callbackFunc) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String decodeValue = null;
                boolean is1ok = false;
                Intent intentKSW = null;

                try {
                    decodeValue = URLDecoder
                            .decode(plainText, KSW_Value.getEncoding());
                    is1ok = true;
                } catch (UnsupportedEncodingException e) {
                    loadUrl("errChk", Integer.toString(-4223));
                }

                if (is1ok) {
                    intentKSW = new Intent(activity, KSW_Activity_CertList.class);

                    bundle.putString("CATEGORY", "sign");
                    bundle.putString("FUNCTION", "cmssimple");
                    bundle.putString("RETURNTYPE", "natural");
                    bundle.putString("PLAINTEXT", decodeValue);
                    bundle.putString("ENCODING", encoding);
                    bundle.putString("CALLBACK_NAME", callbackFunc);
                    bundle.putString("OPTIONS", "");
                    bundle.putString("CACHECERTFILTER", "false");
                    bundle.putString("AUTOSIGN", "false");

                    intentKSW.putExtra("BUNDLE", bundle);
                    activity.startActivityForResult(intentKSW, 0);
                }
            }
        });
    }

    /**
     * AOP form of the "cmssimple" request, with the same option parsing and auto-sign choice as
     * the other AOP launchers.
     */
    @JavascriptInterface
    public void SIGN_SIMPLE_AOP(final String plainText, final String encoding, final String callbackFunc, final String options) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String decodeValue = null;
                Intent intentKSW;

                try {
                    decodeValue = URLDecoder
                            .decode(plainText, KSW_Value.getEncoding());

                    bundle.putString("CATEGORY", "sign");
                    bundle.putString("FUNCTION", "cmssimple");
                    bundle.putString("RETURNTYPE", "aop");
                    bundle.putString("PLAINTEXT", decodeValue);
                    bundle.putString("ENCODING", encoding);
                    bundle.putString("CALLBACK_NAME", callbackFunc);

                    setOptions(options, bundle);

                    // Each branch assigns intentKSW, which is why it can be declared with no
                    // starting value.
                    if (bundle.getString("AUTOSIGN").equals("true")) {
                        if (KSW_AutoSignManager.getDn() != null && !KSW_AutoSignManager.getDn().equals("") &&
                                KSW_AutoSignManager.getEncPwd() != null && !KSW_AutoSignManager.getEncPwd().equals("") &&
                                KSW_AutoSignManager.getRandom() != null && !KSW_AutoSignManager.getRandom().equals("")) {
                            intentKSW = new Intent(activity, KSW_Activity_AutoSign.class);
                        } else {
                            intentKSW = new Intent(activity, KSW_Activity_CertList.class);
                        }
                    } else {
                        intentKSW = new Intent(activity, KSW_Activity_CertList.class);
                    }

                    intentKSW.putExtra("BUNDLE", bundle);
                    activity.startActivityForResult(intentKSW, 0);
                } catch (UnsupportedEncodingException e) {
                    loadUrl_Aop(callbackFunc, "", "", Integer.toString(-4223), "", options);
                }
            }
        });

    }

}
