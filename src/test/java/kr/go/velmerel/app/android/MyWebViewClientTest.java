/*
 * Checks MainActivity's WebViewClient routing of URLs. The client is taken from the shadow of the
 * Cordova web view. Each URL is offered to shouldOverrideUrlLoading, and the intents started
 * through the application show where it went. Before every test, setup drains whatever the start
 * itself opened, so each test sees only its own intents.
 */
package kr.go.velmerel.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyWebViewClientTest extends AppTest {

    private static final String SCAN = "intent://scan/#Intent;scheme=zxing;package=com.target.app;end";

    private final Application app = RuntimeEnvironment.getApplication();
    private WebView webView;
    private WebViewClient client;

    @Before
    public void startApp() {
        webView = (WebView) appView(start()).getView();
        client = shadowOf(webView).getWebViewClient();
        // Empties the queue, so a later getNextStartedActivity returns only what the URL under
        // test started.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what the start opened (V3 store page, permission request)
        }
    }

    @Test
    public void intentUrlStartsTheInstalledTargetApp() {
        // Registers a launchable activity, so the package counts as installed and the intent goes
        // to the app instead of the store.
        installApp("com.target.app");
        assertTrue(client.shouldOverrideUrlLoading(webView, SCAN));

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.target.app", started.getPackage());
        assertEquals("zxing://scan/", started.getDataString());
        // The started intent is limited to its package and carries CATEGORY_BROWSABLE.
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void intentUrlOfAMissingAppOpensItsStorePage() {
        // When the package is missing, true is still returned, and the store page for the package
        // named in the URL opens.
        assertTrue(client.shouldOverrideUrlLoading(webView, SCAN));
        assertEquals("market://details?id=com.target.app", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void passAndTelUrlsStartTheirApps() {
        // This scheme is handed on unchanged as the intent's data.
        assertTrue(client.shouldOverrideUrlLoading(webView, "ktpasslink20://auth?code=1"));
        assertEquals("ktpasslink20://auth?code=1", shadowOf(app).getNextStartedActivity().getDataString());

        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:0212345678"));
        // A tel: URL becomes ACTION_DIAL and is not called directly.
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0212345678", dial.getDataString());
    }

    @Test
    public void sitePagesGoToCordova() {
        // false lets the page load in the web view, and no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://m.velmerel.go.kr/hrdp/a.do"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
