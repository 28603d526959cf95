package kr.go.velmerel.app.android.plugins.certificate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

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

/**
 * Cordova plugin with the actions "show", "copy" and "toast". show and copy open HrdCertActivity
 * and answer the JavaScript call later, from onActivityResult.
 */
public class HrdCert extends CordovaPlugin {
  public static final String TAG = "HrdCert";

  private CallbackContext callbackContext;

  /**
   * An unknown type leaves the message empty, and the toast is still shown.
   */
  protected void showResultToast(String type) {
    String message = "";

    if("success".equals(type)) {
      message = "성공하였습니다.";
    } else if("fail".equals(type)) {
      message = "실패하였습니다.";
    }else if("success-cert-vaild".equals(type)) {
      message = "공동인증서가 확인되었습니다";
    }else if("fail-cert-not-vaild".equals(type)) {
      message = "유효하지 않은 공동인증서 입니다";
    }

    UtilToast.show(cordova.getActivity(), message);
  }


  @Override
  public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
    // Only the newest show or copy callback is kept; a toast leaves a pending one in place.
    if(!"toast".equals(action)) this.callbackContext = callbackContext;

    if(cordova == null) return false;

    if("show".equals(action)) {
      LOG.d(TAG, "show called!!!");
      // args.get(0) throws JSONException when no argument is given.
      LOG.d(TAG, "show args = " + args.get(0).toString());

      final String message = args.get(0).toString();

      cordova.getActivity().runOnUiThread(new Runnable() {
        public void run() {
          Context context = cordova.getActivity().getApplicationContext();

          // Create intent
          Intent intent = new Intent(context, HrdCertActivity.class);
          intent.putExtra("CALLBACKID", callbackContext.getCallbackId());
          intent.putExtra("callType", "list");

          LOG.d(TAG, "CALL INTENT = " + intent.toString());
          // Start activity
          cordova.startActivityForResult(HrdCert.this, intent, 1);
        }
      });
    } else if("copy".equals(action)) {
      LOG.d(TAG, "show called!!!");

      cordova.getActivity().runOnUiThread(new Runnable() {
        public void run() {
          Context context = cordova.getActivity().getApplicationContext();

          // Create intent
          Intent intent = new Intent(context, HrdCertActivity.class);
          intent.putExtra("CALLBACKID", callbackContext.getCallbackId());
          intent.putExtra("callType", "copy");

          LOG.d(TAG, "CALL INTENT = " + intent.toString());

          cordova.startActivityForResult(HrdCert.this, intent, 1);
        }
      });
    } else if("toast".equals(action)) {
        LOG.d(TAG, "toast called!!!");

        // The argument must be one of the keys handled in showResultToast.
        showResultToast(args.get(0).toString());
    } else {
      return false;
    }

    return true;
  }

  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
      super.initialize(cordova, webView);
  }

  /**
   * Handle onActivityResult
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    LOG.d(TAG, "onActivityResult - " + requestCode + ", " + resultCode);

    // With no data intent, neither success nor error is sent, so the JavaScript callback stays
    // unanswered.
    if(intent == null) return;

    LOG.d(TAG, "result callbackId = " + intent.getExtras().getString("CALLBACKID"));

    LOG.d(TAG,"resultCode", resultCode);

    if (1 == requestCode) {
      // success
      if (resultCode == Activity.RESULT_OK) {
        // On success the JavaScript side receives {type, signData}, where signData is the JSON
        // string set by HrdCertActivity.
        String type = intent.getExtras().getString("type");
        String signData = intent.getExtras().getString("signData");

        JSONObject resultObject = new JSONObject();

        try {
          resultObject.put("type", type);
          resultObject.put("signData", signData);
        } catch (JSONException e) {
          LOG.e(TAG, "Cannot create result object", e);
        }

        if(this.callbackContext != null){
          this.callbackContext.success(resultObject);
        }
      } else {
        // Any other result code sends an empty JSON object as the error. keepCallback false closes
        // the callback.
        PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR);

        pluginResult.setKeepCallback(false);

        JSONObject resultErrorObj = null;

        try {
          resultErrorObj = new JSONObject("{}");
        }catch (JSONException e) {
          LOG.e(TAG, "parse error", e);
        }

        if(this.callbackContext != null){
          this.callbackContext.error(resultErrorObj);
        }
      }
    }
  }


  /**
   * Restore the instance state to the specified state; this method may be called instead
   * of {@see execute} if the plugin ceases to exist after being saved to the
   * instance state bundle.
   *
   * No threading guarantees are provided with respect to calls to this method and
   * {@see execute}.
   *
   * The CallbackContext instance will have the previously-passed callbackId
   * associated with it, although the success / error callbacks will have been reset.
   *
   * If the plugin is not capable of properly restoring itself from the bundle,
   * this is a no-op and the plugin will likely not work. In this case, implementers
   * should make this explicit, so logs are more helpful to users and developers.
   * Implementers can also mitigate this by posting messages to their Activity in
   * its onCreate to clean up anything that might be expected by the plugin.
   *
   * @param state the plugin-specific state bundle previously returned by onSaveInstanceState()
   * @param callbackContext the callback context which was used when restoring the plugin
   */
  @Override
  public void onRestoreStateForActivityResult(Bundle state, CallbackContext callbackContext) {
    super.onRestoreStateForActivityResult(state, callbackContext);
  }

  @Override
  public Bundle onSaveInstanceState() {
    return super.onSaveInstanceState();
  }
}
