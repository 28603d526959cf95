/*
 * Runs the app the way the launcher would and prints each step. The launch intent from the package
 * manager, with an optional link, goes to StartActivity. The intent StartActivity forwards is fed
 * to MainActivity, which in turn reports the page its web view loaded and the Cordova plugins it
 * registered. The last step prints every intent that was started later, from both the activity's
 * queue and the application's queue.
 */
package kr.go.velmerel.app.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Starts the app: `mvn -B test -Dtest=AppStart [-Dlink=URL]`. Robolectric launches the launcher
 * activity as Android would, and this prints what the app did.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The component comes from the manifest's launcher entry, so this shows which activity
        // Android would really open first.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        String link = System.getProperty("link");
        // An empty link property is not added to the intent, so MainActivity loads its default
        // page.
        if (link != null && !link.isEmpty()) {
            launch.putExtra("link", link);
        }
        System.out.println("launcher: " + launch.getComponent().getClassName() + (link == null ? "" : " link=" + link));

        // StartActivity copies its extras into the intent it starts, so the link reaches
        // MainActivity through next.
        StartActivity intro = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        Intent next = shadowOf(intro).getNextStartedActivity();
        System.out.println("intro started: " + next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        WebView webView = (WebView) AppTest.appView(main).getView();
        System.out.println("web view loaded: " + shadowOf(webView).getLastLoadedUrl());

        // pluginEntries is private to CordovaActivity and is read by reflection. The unchecked
        // cast holds because the loop only reads PluginEntry fields.
        Field entries = CordovaActivity.class.getDeclaredField("pluginEntries");
        entries.setAccessible(true);
        for (PluginEntry entry : (List<PluginEntry>) entries.get(main)) {
            System.out.println("plugin registered: " + entry.service + " -> " + entry.pluginClass
                    + (entry.onload ? " (loaded at start)" : ""));
        }
        // Intents can be recorded on the activity or on the application, so both queues are
        // drained until getNextStartedActivity returns null.
        for (Intent after; (after = shadowOf(main).getNextStartedActivity()) != null; ) {
            System.out.println("then started: " + after);
        }
        for (Intent after; (after = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            System.out.println("then started: " + after);
        }
    }
}
