/*
 * Checks that the WebViewClient the app installs shows the shared UtilProgress spinner when a page
 * starts and hides it when the page finishes. It also checks that "spinner" and "exit" messages
 * posted through Cordova's PluginManager dismiss the spinner and finish the activity. Show and
 * dismiss are posted to the main looper, which Robolectric only runs when told, so each isShowing
 * check follows an idle.
 */
package kr.go.velmerel.app.android.plugins.spinner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.go.velmerel.app.android.AppTest;
import kr.go.velmerel.app.android.MainActivity;
import kr.go.velmerel.app.android.util.UtilProgress;

@RunWith(RobolectricTestRunner.class)
public class HrdSpinnerTest extends AppTest {

    @Test
    public void pageLoadShowsTheSpinnerUntilThePageFinishes() {
        MainActivity activity = start();
        WebView webView = (WebView) appView(activity).getView();
        // The client is called directly with a URL, so no real page load takes place.
        WebViewClient client = shadowOf(webView).getWebViewClient();

        client.onPageStarted(webView, "https://m.velmerel.go.kr/a.do", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UtilProgress.getInstance().isShowing());

        client.onPageFinished(webView, "https://m.velmerel.go.kr/a.do");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(UtilProgress.getInstance().isShowing());
    }

    @Test
    public void spinnerStopDismissesAndExitClosesTheApp() {
        MainActivity activity = start();
        PluginManager plugins = appView(activity).getPluginManager();
        // The spinner is shown by hand, so only the posted messages decide whether it goes away.
        UtilProgress.getInstance().show();

        // Data other than "stop" leaves the spinner showing.
        plugins.postMessage("spinner", "other");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UtilProgress.getInstance().isShowing());
        plugins.postMessage("spinner", "stop");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(UtilProgress.getInstance().isShowing());

        // navigator.app.exitApp() posts "exit" with no data
        plugins.postMessage("exit", null);
        // No idle is needed here: the activity reports finishing as soon as postMessage returns.
        assertTrue(activity.isFinishing());
    }
}
