/*
 * Drives the secure view controller against real activity lifecycles under Robolectric. Each test
 * first clears the controller's static singletons so it starts as if in a new process. It then
 * registers the V3 package at a chosen version code and sets an option. Overlays are found among
 * the views held by the shadow window manager, and their layout flags show whether a window is
 * secure or watches outside touches. Touches dispatched straight to an overlay check which device
 * id the controller records.
 */
package com.telsarix.v3mobileplus.interfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerImpl;

import com.telsarix.v3mobileplus.secureview.SecureViewApplication;

import org.apache.cordova.CordovaActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

import kr.go.velmerel.app.android.AppTest;
import kr.go.velmerel.app.android.MainActivity;
import kr.go.velmerel.app.android.StartActivity;

@RunWith(RobolectricTestRunner.class)
public class SecureViewControllerTest extends AppTest {

    /**
     * A fresh controller for each test, built on the application context after the reset in
     * newSecureViewProcess.
     */
    private SecureViewController secureView;

    /** The SDK's singletons outlive a test's application: each test starts as a new process. */
    @Before
    public void newSecureViewProcess() throws ReflectiveOperationException {
        // Nulling "instance" and "mCtx" makes getInstance build a new controller on this test's
        // application instead of returning one bound to a previous test's context.
        for (String name : new String[]{"instance", "mCtx"}) {
            setStatic(SecureViewController.class, name);
        }
        setStatic(SecureViewApplication.class, "instance");
        secureView = SecureViewController.getInstance(RuntimeEnvironment.getApplication());
    }

    private static void setStatic(Class<?> type, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Registers the package under the given version code. In these tests 2032 is accepted, while
     * 2031 or no package at all makes every call return 112.
     */
    private static void installV3(int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.telsarix.v3mobileplus";
        info.versionCode = versionCode;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The secure view overlays shown above the activity's window. */
    private static List<View> overlays(Activity activity) {
        // Picks out the overlays by their window type, because the shadow window manager also
        // holds the activity's own windows.
        List<View> found = new ArrayList<>();
        WindowManagerImpl wm = (WindowManagerImpl) activity.getSystemService(Activity.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.LAST_APPLICATION_WINDOW) {
                found.add(view);
            }
        }
        return found;
    }

    private static boolean secure(View overlay) {
        return (((WindowManager.LayoutParams) overlay.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    /**
     * Builds a one-pointer ACTION_DOWN at the origin that carries the given deviceId, and
     * dispatches it to the overlay itself rather than through the window.
     */
    private static void touch(View overlay, int deviceId) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
        properties[0].toolType = MotionEvent.TOOL_TYPE_FINGER;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        long now = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, properties, coords,
                0, 0, 1, 1, deviceId, 0, 0, 0));
    }

    private static boolean watchesOutside(View overlay) {
        return (((WindowManager.LayoutParams) overlay.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH) != 0;
    }

    /**
     * Walks through the three options in one lifecycle. The full option gives a secure overlay
     * that records the touching device and, once the window has focus, watches outside touches.
     * Detect-only gives an overlay that is not secure. Secure-only gives a secure overlay that
     * records no touch.
     */
    @Test
    public void optionsGuardTheActivityWhileItIsStarted() {
        installV3(2032);
        assertEquals(0, secureView.setSecureView());
        MainActivity activity = start();

        List<View> shown = overlays(activity);
        assertEquals(1, shown.size());
        assertTrue(secure(shown.get(0)));
        touch(shown.get(0), 5);
        assertEquals(5, secureView.getDeviceId());
        // Window focus reaches the controller through the activity's focus listener, and
        // FLAG_WATCH_OUTSIDE_TOUCH is only checked after focus is gained.
        controller.windowFocusChanged(true);
        assertTrue(watchesOutside(shown.get(0)));

        // Stopping the activity must remove its overlay, so nothing stays above a window the user
        // has left.
        controller.pause().stop();
        assertEquals(0, overlays(activity).size());

        // The option is changed while the activity is stopped and only shows at restart, when the
        // overlay is added again with the new flags.
        assertEquals(0, secureView.setSecureViewDetectOnly());
        controller.restart();
        assertEquals(false, secure(overlays(activity).get(0)));
        // After switching to detect-only, the device id recorded earlier (5) no longer reads back,
        // and -999 is returned in its place.
        assertEquals(-999, secureView.getDeviceId());

        controller.stop();
        assertEquals(0, secureView.setSecureViewOnly());
        controller.restart();
        assertTrue(secure(overlays(activity).get(0)));
        touch(overlays(activity).get(0), 6);
        // Under secure-only, a touch from device 6 is not recorded, and the value stays at -999.
        assertEquals(-999, secureView.getDeviceId());
    }

    @Test
    public void exceptedActivityAndItsSubclassesAreLeftAlone() {
        installV3(2032);
        secureView.setSecureView();
        // CordovaActivity is excepted, so MainActivity, which the test name counts among its
        // subclasses, gets no overlay.
        assertEquals(0, secureView.exceptSecureView(CordovaActivity.class));

        assertEquals(0, overlays(start()).size());
        // StartActivity finishes in onCreate, yet setup still takes it through start, and it is
        // not excepted, so it receives one overlay.
        Activity intro = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(1, overlays(intro).size());
    }

    @Test
    public void removeSecureViewRemovesAllAndStopsGuarding() {
        installV3(2032);
        secureView.setSecureView();
        MainActivity activity = start();
        assertEquals(1, overlays(activity).size());

        // removeSecureView returns 0, takes down the overlay that is already shown, and resets the
        // option to SECUREVIEW_UNUSED, so a later restart adds nothing.
        assertEquals(0, secureView.removeSecureView());
        assertEquals(0, overlays(activity).size());
        assertEquals(SecureViewController.SECUREVIEW_UNUSED, secureView.getSecureViewOption());
        controller.pause().stop().restart();
        assertEquals(0, overlays(activity).size());
    }

    /**
     * With no package, and then with version 2031, every call answers 112 and leaves the option
     * unused, so a started activity has no overlay.
     */
    @Test
    public void v3AbsentOrTooOldRefusesSecureView() {
        assertEquals(112, secureView.setSecureView());
        installV3(2031);
        assertEquals(112, secureView.setSecureViewOnly());
        assertEquals(112, secureView.exceptSecureView(StartActivity.class));
        assertEquals(112, secureView.removeSecureView());

        assertEquals(0, overlays(start()).size());
        assertEquals(SecureViewController.SECUREVIEW_UNUSED, secureView.getSecureViewOption());
    }

    @Test
    public void deviceIdSetThroughTheControllerIsReturned() {
        // getInstance may also be given an activity, and a device id set through setDeviceId is
        // returned unchanged by getDeviceId.
        SecureViewController sdk = SecureViewController.getInstance(start());
        sdk.setDeviceId(7);
        assertEquals(7, sdk.getDeviceId());
    }
}
