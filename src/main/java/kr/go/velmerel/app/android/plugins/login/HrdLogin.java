/*
 * Bridges the web page's login requests to a native login screen and back. The show action opens
 * HrdLoginActivity with request code 1 and keeps the caller's callback in a field. When that
 * screen finishes, onActivityResult either answers the callback with the returned credentials as
 * JSON, loads one of three portal pages into the web view, or reports an error. The toast action
 * shows a fixed message for a known result code, and clearPreference wipes the stored auto-login
 * values. Only one show call is tracked at a time, since a later show overwrites the stored
 * callback.
 */
package kr.go.velmerel.app.android.plugins.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import kr.go.velmerel.app.android.util.UtilPreference;
import kr.go.velmerel.app.android.util.UtilToast;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HrdLogin extends CordovaPlugin {

    public final static String TAG           = "HrdLogin";

    private CallbackContext callbackContext;
    
    public static boolean firstLaunch = true;

    /**
     * Base address for the three pages that onActivityResult loads when the login screen returns
     * code 2, 3 or 4.
     */
    public final static String URL = "https://m.portal.example";
    public final static String IdFind = URL + "/portal/mb/pmbco/PMBCO0100D.do";
    public final static String PwFind = URL + "/portal/mb/pmbco/PMBCO0200D.do";
    public final static String EsignService = URL + "/esign/Index.do";

    protected void showResultToast(String result) {
        String msg = "";
        // Maps a result code to its message; any other code, null included, leaves msg empty, so
        // an empty toast is shown.
        if ("success".equals(result)) { msg = "로그인 성공"; }
        else if ("fail".equals(result)) { msg = "로그인 실패"; }
        else if ("success-cert-vaild".equals(result)) { msg = "공동인증서가 확인되었습니다"; }
        else if ("fail-cert-not-vaild".equals(result)) { msg = "유효하지 않은 공동인증서 입니다"; }
        else if ("fail-not-personal".equals(result)) { msg = "개인회원이 아닙니다. \n회원 유형 선택 후 다시 시도해주세요"; }

        UtilToast.show(cordova.getActivity(), msg);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Final copy so the UI-thread Runnable below can read it.
        final CallbackContext callback = callbackContext;
        // Only "show" keeps its callback, so the login screen's result answers the call that
        // opened it.
        if ("show".equals(action)) this.callbackContext = callback;
        if ( cordova == null )
            return false;

        if ("show".equals(action)) {
            LOG.d(TAG, "show called!!!");
            // An empty args array makes args.get(0) throw JSONException, which execute declares.
            LOG.d(TAG, "show args = " + args.get(0).toString());
            final String url = args.get(0).toString();
            // The screen is started on the UI thread; cordova.startActivityForResult sends its
            // result to this plugin's onActivityResult with request code 1.
            cordova.getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    Context context = cordova.getActivity().getApplicationContext();
                    Intent intent = new Intent(context, HrdLoginActivity.class);
                    // HrdLoginActivity returns this same intent as its result, so CALLBACKID comes
                    // back alongside the LOGIN_* extras.
                    intent.putExtra("CALLBACKID", callback.getCallbackId());
                    LOG.d(TAG, "CALL INTENT = " + intent.toString());
                    cordova.startActivityForResult(HrdLogin.this, intent, 1);
                }
            });

            // Returns at once; the callback is answered later from onActivityResult.
            return true;
        }
        else if ("toast".equals(action)) {
            LOG.d(TAG, "toast called!!!");
            showResultToast(args.get(0).toString());

            return true;
        }
        else if ("clearPreference".equals(action)) {
            LOG.d(TAG, "clearPreference called!!!");
            // This only clears the stored auto-login state, then answers the caller.
            UtilPreference.set(cordova.getActivity(), UtilPreference.PreferenceType.AUTO_LOGIN_B, false);
            UtilPreference.set(cordova.getActivity(), UtilPreference.PreferenceType.TYPE_S, "");
            UtilPreference.set(cordova.getActivity(), UtilPreference.PreferenceType.ID_S, "");
            UtilPreference.set(cordova.getActivity(), UtilPreference.PreferenceType.PASSWORD_S, "");
            callback.success();

            return true;
        }

        // Any other action returns false, which Cordova reports as an unknown action.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	
    	LOG.d(TAG, "onActivityResult - " + requestCode + ", " + resultCode);
    	
    	
    	// A result with no data (back pressed before any setResult call) is answered with the
    	// error below like any other cancel.
    	// This value is only logged.
    	String callbackId = intent == null ? null : intent.getExtras().getString("CALLBACKID");
        LOG.d(TAG, "result callbackId = " + callbackId);
        
        // 1 is the request code used by show; results for other request codes are ignored.
        if ( 1 == requestCode ) {
        	if ( resultCode == Activity.RESULT_OK ) {
        		// An ID/password login sets no LOGIN_CERTNO, LOGIN_CERT or LOGIN_AGENT, so certNo
        		// and cert read as null and are left out of the JSON, and agent reads as false.
        		String type = intent.getExtras().getString("LOGIN_TYPE");
        		String id = intent.getExtras().getString("LOGIN_ID");
        		String passwd = intent.getExtras().getString("LOGIN_PWD");

        		String certNo = intent.getExtras().getString("LOGIN_CERTNO");
        		String cert = intent.getExtras().getString("LOGIN_CERT");
        		boolean agent = intent.getExtras().getBoolean("LOGIN_AGENT");

                JSONObject result = new JSONObject();
                try {
                	result.put("type", type);
                    result.put("id", id);
                    result.put("passwd", passwd);
                    result.put("certNo", certNo);
                    result.put("cert", cert);
                    result.put("agent", agent);
                } catch (JSONException e) {
                    LOG.e(TAG, "Cannot create result object", e);
                }

                // Answers the callback stored by show, not the one named by callbackId.
                if ( callbackContext != null ) { callbackContext.success(result); }
        	}
        	else if ( 2 == resultCode )
            {
                // Codes 2 to 4 come from the ID-find, password-find and e-sign buttons; each loads
                // a portal page into this web view and does not answer the stored callback.
                webView.loadUrl(IdFind);
            }
            else if ( 3 == resultCode )
            {
                webView.loadUrl(PwFind);
            }
            else if ( 4 == resultCode )
            {
                webView.loadUrl(EsignService);
            }
        	else {
                // Any other result code, RESULT_CANCELED included, answers the callback with an
                // error carrying an empty JSON object.
                PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR);
                pluginResult.setKeepCallback(false);

                String message = "{}";
                JSONObject result = null;
                try {
                    result = new JSONObject(message);
                } catch (JSONException e) {
                    LOG.e(TAG, "parse error", e);
                }

                if ( callbackContext != null ) { callbackContext.error(result); }
        	}
        }
    }
    
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }
    
    /**
     * The callbackContext field is not part of the saved state; this override and the two below
     * only delegate to the base class.
     */
    @Override
    public Bundle onSaveInstanceState() {
      return super.onSaveInstanceState();
    }
    
    @Override
    public void onRestoreStateForActivityResult(Bundle state, CallbackContext callbackContext) {
      super.onRestoreStateForActivityResult(state, callbackContext);
    }
    
    @Override
    public Object onMessage(String id, Object data) {
      return super.onMessage(id, data);
    }
    
}
