/*
 * Robolectric tests that call the HrdRequest plugin through AppTest's exec, passing a JSON array
 * string as the arguments. They check the string the plugin returned last, the activities it
 * started and the toast it showed. checkInstall and openUrlScheme answer by whether a package
 * registered with installApp handles the scheme, and showPdf by whether the URL is empty. Each
 * test gets a freshly started MainActivity from startApp.
 */
package kr.go.velmerel.app.android.plugins.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import kr.go.velmerel.app.android.AppTest;
import kr.go.velmerel.app.android.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class HrdRequestTest extends AppTest {

    /**
     * The application's shadow queues every activity start, so tests read what a plugin call
     * opened with getNextStartedActivity.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void startApp() {
        activity = start();
        // The empty loop drains the queue of starts, so each test sees only intents its own exec
        // caused. Without it, the assertNull in openUrlSchemeStartsTheInstalledApp could pick up
        // an intent from startup.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what the start opened (V3 store page, permission request)
        }
    }

    @Test
    public void checkInstallAnswersWhetherTheAppIsThere() {
        // The same call turns from "false" to "true" only after installApp puts kr.or.keis.mo in
        // place, so the answer depends on the installed package. A scheme no package stands behind
        // stays "false".
        assertEquals("false", exec(activity, "HrdRequest", "checkInstall", "[\"work24://\"]").lastString());
        installApp("kr.or.keis.mo");
        assertEquals("true", exec(activity, "HrdRequest", "checkInstall", "[\"work24://\"]").lastString());
        assertEquals("false", exec(activity, "HrdRequest", "checkInstall", "[\"unknown://\"]").lastString());
    }

    @Test
    public void openUrlSchemeStartsTheInstalledApp() {
        // With no matching package installed, the call answers "false" and starts nothing.
        assertEquals("false", exec(activity, "HrdRequest", "openUrlScheme", "[\"kakaolink://\"]").lastString());
        assertNull(shadowOf(app).getNextStartedActivity());

        installApp("com.samsung.android.ssiframework");
        assertEquals("true", exec(activity, "HrdRequest", "openUrlScheme", "[\"ssiframework://\"]").lastString());
        // The intent that was started names the installed package, not just the scheme.
        assertEquals("com.samsung.android.ssiframework", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void showPdfOpensAViewerOrSaysThereIsNoFile() {
        exec(activity, "HrdRequest", "showPdf", "[\"https://m.velmerel.go.kr/guide.pdf\"]");
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertEquals("https://m.velmerel.go.kr/guide.pdf", viewer.getDataString());

        // An empty URL starts no viewer; the plugin reports through a toast instead.
        exec(activity, "HrdRequest", "showPdf", "[\"\"]");
        assertEquals("PDF 파일이 존재하지 않습니다..", ShadowToast.getTextOfLatestToast());
    }
}
