/*
 * Cordova plugin that turns page-load messages into showing and hiding the shared progress dialog.
 * A page start shows it, and a page finish or a "spinner" message with data "stop" dismisses it.
 * Every dialog call runs on the activity's UI thread. UtilProgress.init must have run first.
 */
package kr.go.velmerel.app.android.plugins.spinner;

import kr.go.velmerel.app.android.util.UtilProgress;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;

public class HrdSpinner extends CordovaPlugin {

    private static final String TAG = "HrdSpinner";

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public Object onMessage(String id, Object data) {
        LOG.d(TAG, "onMessage - id=" + id + ", data=" + data);

        // Without a Cordova interface there is no activity to post UI work to.
        if (cordova == null) {
            return null;
        }

        if ("onPageStarted".equals(id)) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UtilProgress.getInstance().show();
                }
            });
        } else if ("onPageFinished".equals(id)) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UtilProgress.getInstance().dismiss();
                }
            });
        } else if ("spinner".equals(id)) {
            // Data must be non-null here, or toString() throws.
            String option = data.toString();
            // Any spinner option other than "stop" is ignored.
            if ("stop".equals(option)) {
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UtilProgress.getInstance().dismiss();
                    }
                });
            }
        }

        // Returning null lets the message carry on to other plugins.
        return null;
    }
}
