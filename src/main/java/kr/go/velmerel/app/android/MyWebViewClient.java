package kr.go.velmerel.app.android;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.LOG;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

class MyWebViewClient extends SystemWebViewClient {
    private static final String TAG = CordovaActivity.class.getName();

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri.parse(url);

        // Adding BROWSABLE and clearing the component and selector limit the parsed intent to
        // activities that accept browsable intents, rather than a specific class named in the URL.
        if (url.startsWith("intent://") || url.startsWith("ktpasslink20://")) {
            Intent intent;
            try {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);

                // 실행 가능한 앱이 있으면 앱 실행
                String target = intent.getPackage();
                if(target == null || view.getContext().getPackageManager().getLaunchIntentForPackage(target) != null){

                    view.getContext().startActivity(intent);

                } else { // 없으면 앱 설치 화면으로 이동
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + target));
                    view.getContext().startActivity(intent);
                }

                // Both the success and the exception paths return true, so the WebView never tries
                // to load these schemes itself; an exception thrown by startActivity is caught and
                // only logged.
                return true;
            } catch (Exception e) {
                LOG.e(TAG, "Error with " + url + ": " + e.toString());
                return true;
            }
        } else if (url.startsWith("tel:")) {
            // ACTION_DIAL only fills the number into the dialer and the user places the call.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            view.getContext().startActivity(intent);
            return true;
        }

        return super.shouldOverrideUrlLoading(view, url);

    }

    public MyWebViewClient(SystemWebViewEngine parentEngine) {
        super(parentEngine);
    }
}
