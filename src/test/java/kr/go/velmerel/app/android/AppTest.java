/*
 * Base class for the app's Robolectric tests. start builds MainActivity through its whole setup
 * lifecycle and remembers it, so stopApp can cancel every page load after the test. exec calls a
 * Cordova plugin with a JSON argument string, just as the page's cordova.exec would, and gathers
 * the answers in an Answers instance. installApp and exits let tests set up launchable packages
 * and catch System.exit calls. newProcess must run before any test uses V3MobilePlusCtl, so that
 * its singleton is rebuilt on the current application.
 */
package kr.go.velmerel.app.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.telsarix.v3mobileplus.interfaces.V3MobilePlusCtl;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

/** Starts the app as Android does and reaches its plugins the way the web page does. */
public abstract class AppTest {

    /**
     * The controller of the activity started most recently. Each start replaces it, and subclasses
     * drive pause, stop, restart and new intents through it.
     */
    protected ActivityController<MainActivity> controller;
    /**
     * Every activity started during the test, not just the last one, because each one runs its own
     * load timeout.
     */
    private final List<MainActivity> started = new ArrayList<>();

    /** Process-wide singletons keep the first test's context: each test starts a new process. */
    @Before
    public void newProcess() throws ReflectiveOperationException {
        // Clearing "instance" makes the next getInstance build a new object on this test's
        // application. Other singleton holders can be added to this array.
        for (Class<?> holder : new Class<?>[] {V3MobilePlusCtl.class}) {
            Field instance = holder.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /**
     * setup runs create, start, postCreate, resume and visible, so the activity is fully on screen
     * when this returns.
     */
    protected MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        started.add(controller.get());
        return controller.get();
    }

    protected MainActivity start() {
        return start(new Intent());
    }

    @After
    public void stopApp() {
        // Main looper work still queued by the test runs first, so stopLoading comes last.
        ShadowLooper.idleMainLooper();
        // No page finishes loading here: end Cordova's 20 s load timeout, or its error dialog shows in a later test.
        for (MainActivity main : started) {
            appView(main).stopLoading();
        }
    }

    /**
     * The web view is held in a private field of CordovaActivity. A failure in reflection becomes
     * an AssertionError, so the test fails instead of getting null.
     */
    protected static CordovaWebView appView(CordovaActivity activity) {
        try {
            Field field = CordovaActivity.class.getDeclaredField("appView");
            field.setAccessible(true);
            return (CordovaWebView) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The answers a plugin sent to the web page. */
    public static class Answers extends CallbackContext {
        /**
         * Every answer that was accepted, in order. handled holds what the plugin's execute
         * returned.
         */
        public final List<PluginResult> results = new ArrayList<>();
        public boolean handled;
        private boolean done;

        Answers(CordovaWebView webView) {
            super("test", webView);
        }

        /** Like Cordova's own: once an answer without keepCallback went out, later ones are dropped. */
        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            // For example, a progress result with keepCallback true is followed by a final result,
            // and then by one more. The first two are recorded, and the third is dropped because
            // done is already true.
            if (!done) {
                results.add(pluginResult);
                done = !pluginResult.getKeepCallback();
            }
        }

        /**
         * Returns null when the plugin has not answered at all, so the helpers below return null
         * and do not throw.
         */
        public PluginResult last() {
            return results.isEmpty() ? null : results.get(results.size() - 1);
        }

        public String lastMessage() {
            return last() == null ? null : last().getMessage();
        }

        /** The last answer's text, for an answer sent as a string. */
        public String lastString() {
            return last() == null ? null : last().getStrMessage();
        }
    }

    /** cordova.exec(success, fail, service, action, args) as the web page calls it. */
    protected static Answers exec(CordovaActivity activity, String service, String action, String jsonArgs) {
        // The service name is looked up in the web view's plugin manager, and the argument string
        // is handed over unparsed. The main looper is then idled so that answers the plugin posted
        // have arrived before the caller checks them.
        CordovaWebView webView = appView(activity);
        Answers answers = new Answers(webView);
        try {
            answers.handled = webView.getPluginManager().getPlugin(service).execute(action, jsonArgs, answers);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper();
        return answers;
    }

    /** Installs an app with a launcher activity, as the package manager then reports it. */
    protected static void installApp(String packageName) {
        // The activity is named packageName + ".Main" and given a MAIN/LAUNCHER filter, so the
        // package manager treats the package as installed and launchable.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
    }

    /** Thrown in place of System.exit. */
    public static class ExitTrapped extends SecurityException {
        ExitTrapped() {
            super("System.exit");
        }
    }

    /** Runs the action with System.exit trapped; true when it tried to exit. */
    protected static boolean exits(Runnable action) {
        // checkPermission allows everything, so only checkExit changes behavior. The previous
        // manager is restored in finally, even when the action throws something else, and that
        // exception is passed on to the caller.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitTrapped();
            }
        });
        try {
            action.run();
            return false;
        } catch (ExitTrapped e) {
            return true;
        } finally {
            System.setSecurityManager(before);
        }
    }
}
