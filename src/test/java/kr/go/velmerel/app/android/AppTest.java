package kr.go.velmerel.app.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

/** Starts the app as Android does and reaches its plugins the way the web page does. */
public abstract class AppTest {

    protected ActivityController<MainActivity> controller;

    protected MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    protected MainActivity start() {
        return start(new Intent());
    }

    @After
    public void stopApp() {
        ShadowLooper.idleMainLooper();
    }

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
        public final List<PluginResult> results = new ArrayList<>();
        public boolean handled;

        Answers(CordovaWebView webView) {
            super("test", webView);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            results.add(pluginResult);
        }

        public PluginResult last() {
            return results.isEmpty() ? null : results.get(results.size() - 1);
        }

        public String lastMessage() {
            return last() == null ? null : last().getMessage();
        }
    }

    /** cordova.exec(success, fail, service, action, args) as the web page calls it. */
    protected static Answers exec(CordovaActivity activity, String service, String action, String jsonArgs) {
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

    /** Thrown in place of System.exit. */
    public static class ExitTrapped extends SecurityException {
        ExitTrapped() {
            super("System.exit");
        }
    }

    /** Runs the action with System.exit trapped; true when it tried to exit. */
    protected static boolean exits(Runnable action) {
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
