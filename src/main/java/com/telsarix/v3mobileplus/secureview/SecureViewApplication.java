/*
 * Drives SecureView from activity lifecycle callbacks. Each started activity that passes the
 * exception list gets an overlay and, once per activity instance, a WindowCallback whose focus
 * changes call updateView. Stopped activities lose their overlay, and destroyed ones lose their
 * callback. setupSecureView stores the detection, blockTouch and flagSecure options and registers
 * the callbacks; stopSecureView removes every overlay and unregisters them. The class works either
 * as the app's manifest Application, set up in onCreate, or as the plain object from getInstance
 * driven by SecureViewManager.
 */
package com.telsarix.v3mobileplus.secureview;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SecureViewApplication extends Application {

    private static final String TAG = "SecureViewApplication";
    /**
     * Set only by getInstance; the object the system creates and runs onCreate on is not stored
     * here.
     */
    private static volatile SecureViewApplication instance;
    private List<Class> exceptionList;
    private SecureView secureView;
    private boolean detection = true;
    private boolean blockTouch = true;
    private boolean flagSecure = true;
    /**
     * Keyed by activity instance; entries are removed in onActivityDestroyed or clearCallbacks.
     */
    private Map<Activity, WindowCallback> callbackMap = new HashMap<>();
    private SharedPreferences.OnSharedPreferenceChangeListener secureViewFilterListener = null;
    private final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityDestroyed(Activity activity) {
            WindowCallback callback = callbackMap.get(activity);
            if (callback == null) {
                return;
            }
            callback.detach(activity);
            callbackMap.remove(activity);
        }

        @Override
        public void onActivityStarted(final Activity activity) {
            if (secureView == null) {
                secureView = new SecureView();
            }
            if (!checkCondition(activity)) {
                return;
            }
            if (checkIsNotPermitted()) {
                stopSecureView(activity, true);
                return;
            }
            // Called on every start because onActivityStopped removes the overlay; attachView
            // itself ignores a class that already has one.
            secureView.attachView(activity, detection, blockTouch, flagSecure);
            // The callback is created once per activity instance, so a restart only reattaches the
            // overlay.
            if (callbackMap.containsKey(activity)) {
                return;
            }
            // A window that already holds a focused view gets the focused layout now, instead of
            // waiting for a later focus change.
            if (activity.getWindow().getCurrentFocus() != null) {
                secureView.updateView(activity, true, flagSecure, blockTouch);
            }
            WindowCallback callback = new WindowCallback() {
                @Override
                void onFocusChanged(boolean hasFocus) {
                    secureView.updateView(activity, hasFocus, flagSecure, blockTouch);
                }
            };
            callback.attach(activity);
            callbackMap.put(activity, callback);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (secureView == null) {
                return;
            }
            if (secureView.isAttached(activity.getClass())) {
                secureView.detachView(activity);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }
    };

    /**
     * Returns false when clazz or any of its superclasses is in exceptionList. Example: with
     * [BaseActivity], a LoginActivity that extends BaseActivity fails at the recursive call on
     * BaseActivity, so LoginActivity gets no overlay.
     */
    private boolean checkClass(Class clazz) {
        for (Class c : exceptionList) {
            if (clazz.equals(c)) {
                return false;
            }
            if (clazz.getSuperclass() != null) {
                if (!checkClass(clazz.getSuperclass())) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean checkCondition(Activity activity) {
        if (activity.getWindow() == null) {
            return false;
        }
        // An absent or empty exception list lets every activity that has a window through.
        if (exceptionList == null || exceptionList.size() <= 0) {
            return true;
        }
        return checkClass(activity.getClass());
    }

    private void clearCallbacks() {
        if (callbackMap == null) {
            return;
        }
        for (Map.Entry<Activity, WindowCallback> entry : callbackMap.entrySet()) {
            Activity key = entry.getKey();
            // Activities without a window are skipped for detach, but clear still drops their
            // entries.
            if (key == null || key.getWindow() == null) {
                continue;
            }
            entry.getValue().detach(key);
        }
        callbackMap.clear();
    }

    public static SecureViewApplication getInstance() {
        if (instance == null) {
            synchronized (SecureViewApplication.class) {
                if (instance == null) {
                    instance = new SecureViewApplication();
                }
            }
        }
        return instance;
    }

    int getSecureViewDeviceId() {
        if (secureView == null) {
            return -999;
        }
        return secureView.getDeviceId();
    }

    /**
     * Unregisters the callbacks on both paths, so activities started later get no overlay; when no
     * SecureView exists yet there is nothing to detach.
     */
    void stopSecureView(Context ctx, boolean finishView) {
        Application app = (Application) ctx.getApplicationContext();
        if (secureView == null) {
            if (app != null) {
                app.unregisterActivityLifecycleCallbacks(callbacks);
            }
            return;
        }
        secureView.detachAllViews(ctx);
        if (app != null) {
            app.unregisterActivityLifecycleCallbacks(callbacks);
        }
        clearCallbacks();
    }

    public void initSecureViewforMPL() {
        if (secureView != null) {
            secureView.resetDeviceState();
        }
    }

    void setDeviceId(int id) {
        if (secureView == null) {
            secureView = new SecureView();
        }
        secureView.setDeviceId(id);
    }

    /**
     * The options are stored before the filter check, so they change even when setup is skipped.
     */
    synchronized void setupSecureView(Context ctx, boolean detection, boolean blockTouch, boolean flagSecure){
        this.detection = detection;
        this.blockTouch = blockTouch;
        this.flagSecure = flagSecure;
        if (isFilteredForSetup(ctx)) {
            return;
        }

        Application app = (Application) ctx.getApplicationContext();

        if (secureView == null) {
            secureView = new SecureView();
        }
        if (app != null) {
            try {
                // Unregistering first keeps repeated setup calls from registering the same
                // callbacks twice.
                app.unregisterActivityLifecycleCallbacks(callbacks);
                app.registerActivityLifecycleCallbacks(callbacks);
            } catch (RuntimeException ignored) {
            }
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        setupSecureView(getApplicationContext(), detection, blockTouch, flagSecure);
    }

    @Override
    public void onTerminate() {
        stopSecureView(getApplicationContext(), true);
        super.onTerminate();
    }

    private boolean checkIsNotPermitted() {
        return !SecureViewFilter.isPermitted();

    }

    private boolean isFilteredForSetup(Context ctx) {
        return false;
    }

    /**
     * 보안 뷰를 적용하지 않을 Activity 클래스 목록 설정
     *
     * @param ignoredClass 보안 뷰 적용에서 제외할 클래스
     */
    void setExceptionList(Class... ignoredClass) {
        // Arrays.asList returns a fixed-size list backed by the array; a call with no classes
        // yields an empty list, which checkCondition treats as no exceptions.
        exceptionList = Arrays.asList(ignoredClass);
    }
}
