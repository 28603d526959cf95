package kr.go.velmerel.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.go.velmerel.app.android.util.UtilProgress;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    @Test
    public void startLoadsTheSiteWithPluginsReady() {
        MainActivity activity = start();

        WebView webView = (WebView) appView(activity).getView();
        assertEquals("https://m.velmerel.go.kr/", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(appView(activity).getPluginManager().getPlugin("HrdRequest"));
        assertNotNull(UtilProgress.getInstance());
    }
}
