/*
 * Tests MainActivity's behavior as a whole under Robolectric. They cover the pages it loads from
 * link extras and deep links, downloads passed to DownloadManager, the beacon service stopping and
 * starting with the lifecycle, the timers for returning to the intro and for exiting, its handling
 * of the V3 package, and the root-check result. Intents started through the application are
 * drained by startedPages. The time fields and the System.exit calls are reached through
 * reflection and through AppTest.exits.
 */
package kr.go.velmerel.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.telsarix.v3mobileplus.contentprovider.V3MobilePlusProvider;
import com.telsarix.v3mobileplus.interfaces.V3MobilePlusCtl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.go.velmerel.app.android.util.UtilProgress;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    /**
     * The application shared with the activities, whose shadow records the started activities and
     * services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The store page the app opens when the V3 package is missing or disabled.
     */
    private static final String V3_STORE = "market://details?id=com.telsarix.v3mobileplus";

    /** The pages (data URIs) of the activities started since the last call. */
    private List<String> startedPages() {
        List<String> pages = new ArrayList<>();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (next.getDataString() != null) {
                pages.add(next.getDataString());
            }
        }
        return pages;
    }

    /**
     * The last URL the shadow web view was asked to load, which is the page Cordova shows.
     */
    private static String loaded(MainActivity activity) {
        return shadowOf((WebView) appView(activity).getView()).getLastLoadedUrl();
    }

    @Test
    public void startLoadsTheSiteWithPluginsReadyAndAsksForV3() {
        MainActivity activity = start();

        // With no link, the site's start page is loaded.
        assertEquals("https://m.velmerel.go.kr/", loaded(activity));
        assertNotNull(appView(activity).getPluginManager().getPlugin("HrdRequest"));
        assertNotNull(UtilProgress.getInstance());
        // V3 Mobile Plus is not installed: its store page opens
        assertTrue(startedPages().contains(V3_STORE));
    }

    @Test
    public void linkExtraLoadsOnlySitePages() {
        Intent intent = new Intent().putExtra("link", "https://m.velmerel.go.kr/hrdp/notice.do");
        MainActivity activity = start(intent);
        assertEquals("https://m.velmerel.go.kr/hrdp/notice.do", loaded(activity));
        // The link extra is removed once it is used, so a later resume with the same intent does
        // not load it again.
        assertNull(activity.getIntent().getStringExtra("link"));

        controller.pause();
        // A new intent that arrives while paused is applied when the activity resumes.
        controller.newIntent(new Intent().putExtra("link", "https://m.velmerel.go.kr/two.do"));
        controller.resume();
        assertEquals("https://m.velmerel.go.kr/two.do", loaded(activity));

        controller.pause();
        // This host is not the site, even though its path contains the site's host name, so the
        // page stays on the last site page.
        controller.newIntent(new Intent().putExtra("link", "https://elsewhere.example/m.velmerel.go.kr/"));
        controller.resume();
        assertEquals("https://m.velmerel.go.kr/two.do", loaded(activity));

        // A fresh start with a foreign link falls back to the start page instead.
        assertEquals("https://m.velmerel.go.kr/", loaded(start(new Intent().putExtra("link", "https://elsewhere.example/m.velmerel.go.kr/"))));
    }

    @Test
    public void deepLinkLoadsSitePagesOnly() {
        // A custom-scheme VIEW intent carries the page in its "link" query parameter without a
        // scheme, and the app loads it over https.
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("hrdnet://action?link=" + Uri.encode("m.velmerel.go.kr/hrdp/a.do"))));
        assertEquals("https://m.velmerel.go.kr/hrdp/a.do", loaded(activity));
        // The data is cleared after use, like the link extra.
        assertNull(activity.getIntent().getData());

        controller.pause();
        // The host begins with the site's host name but is a different domain, so it is rejected
        // and the page stays as it was.
        controller.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("hrdnet://action?link=" + Uri.encode("https://m.velmerel.go.kr.elsewhere.example/"))));
        controller.resume();
        assertEquals("https://m.velmerel.go.kr/hrdp/a.do", loaded(activity));
    }

    @Test
    public void downloadGoesToDownloadManager() {
        MainActivity activity = start();
        // The session cookie for the file's URL must be copied into the download request as a
        // "cookie" header.
        CookieManager.getInstance().setCookie("https://m.velmerel.go.kr/file.do", "JSESSIONID=abc");

        // The fileName in Content-Disposition is percent-encoded UTF-8. The test expects it
        // decoded, both as the title and as the last segment of the destination.
        shadowOf((WebView) appView(activity).getView()).getDownloadListener().onDownloadStart(
                "https://m.velmerel.go.kr/file.do", "TestAgent", "attachment; fileName=\"%EA%B3%84%ED%9A%8D%EC%84%9C.pdf\";",
                "application/pdf", 100L);

        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // An empty query lists every queued download, and the id of the first row fetches its
        // shadow request.
        Cursor queued = manager.query(new DownloadManager.Query());
        assertTrue(queued.moveToFirst());
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(
                queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID))));
        assertEquals("계획서.pdf", request.getTitle().toString());
        assertEquals("application/pdf", request.getMimeType().toString());
        assertTrue(request.getRequestHeaders().contains(new Pair<>("cookie", "JSESSIONID=abc")));
        assertTrue(request.getRequestHeaders().contains(new Pair<>("User-Agent", "TestAgent")));
        assertTrue(request.getDestination().toString().endsWith("/계획서.pdf"));
    }

    @Test
    public void stopStopsTheBeaconServiceAndResumeStartsItAgain() {
        start();
        // Marks the service as running, because stopping is only expected when it is running.
        BeaconService.serviceStatus = true;
        controller.pause().stop();
        // The stop is checked only after one second of main looper time has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(BeaconService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(BeaconService.serviceStatus);

        // Clears the services started at launch, so the next started service is the one from this
        // resume.
        shadowOf(app).clearStartedServices();
        controller.restart().resume();
        assertEquals(BeaconService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(BeaconService.serviceStatus);
    }

    @Test
    public void anHourAwayGoesBackToTheIntro() throws Exception {
        MainActivity activity = start();
        controller.pause().stop();
        // sleepTime is set to 61 minutes ago, which is past the 60-minute limit, so the following
        // resume starts StartActivity and finishes this activity.
        Field sleepTime = MainActivity.class.getDeclaredField("sleepTime");
        sleepTime.setAccessible(true);
        sleepTime.setLong(activity, System.currentTimeMillis() - Duration.ofMinutes(61).toMillis());

        controller.restart().resume();
        assertEquals(StartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /**
     * Pausing arms a timer that exits within 11 minutes, and resuming disarms it. In the first run
     * the resume comes before the idle, so nothing exits. In the second run the activity stays
     * paused, so System.exit is called.
     */
    @Test
    public void tenMinutesInTheBackgroundExitsUnlessTheUserComesBack() {
        start();
        controller.pause();
        controller.resume();
        assertFalse(exits(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11))));

        controller.pause();
        assertTrue(exits(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11))));
    }

    @Test
    public void disabledV3ShowsTheDialogWhoseButtonOpensTheInstaller() {
        // An installed but disabled package is reported through applicationInfo.enabled = false.
        PackageInfo v3 = new PackageInfo();
        v3.packageName = V3MobilePlusCtl.V3_PACKAGE;
        v3.applicationInfo = new android.content.pm.ApplicationInfo();
        v3.applicationInfo.packageName = V3MobilePlusCtl.V3_PACKAGE;
        v3.applicationInfo.enabled = false;
        shadowOf(app.getPackageManager()).installPackage(v3);

        start();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Because the package is present, the dialog opens instead of the store page.
        assertFalse(startedPages().contains(V3_STORE));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs anything the click posted before the started pages are read, and expects exactly
        // one store page.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(V3_STORE), startedPages());
    }

    @Test
    public void installedV3RefusesTheLicenceSoNothingStarts() {
        // The package is installed and its content provider is registered at its authority. That
        // provider refuses the licence, yet the app neither opens the store nor finishes.
        PackageInfo v3 = new PackageInfo();
        v3.packageName = V3MobilePlusCtl.V3_PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(v3);
        Robolectric.setupContentProvider(V3MobilePlusProvider.class, "com.telsarix.v3mobileplus.provider");

        MainActivity activity = start();
        assertFalse(startedPages().contains(V3_STORE));
        assertFalse(activity.isFinishing());
        // A direct call to the provider with command 1 returns LICENSE_REFUSED whatever key is
        // passed.
        assertEquals(V3MobilePlusProvider.LICENSE_REFUSED,
                V3MobilePlusCtl.getInstance(app).RmCtlV3MobilePlus(1, "any key"));
    }

    @Test
    public void rootCheckDetectionOrFailureClosesTheApp() {
        MainActivity activity = start();
        // A first argument of 0 with ruleid 0 keeps the app running. The same call with ruleid 3
        // and detection details exits and finishes the activity.
        assertFalse(exits(() -> activity.onScanResult(0, 0, "{\"ruleid\":0}", 2)));
        assertTrue(exits(() -> activity.onScanResult(0, 0,
                "{\"ruleid\":3,\"description\":\"rooted\",\"detectedType\":2,\"reason\":1}", 2)));
        assertTrue(activity.isFinishing());
        // A first argument of 1 with null data also exits, here on a newly started activity.
        assertTrue(exits(() -> start().onScanResult(1, 0, null, 2)));
    }
}
