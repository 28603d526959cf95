/*
 * Adds a full-width, display-height translucent overlay window above each attached activity, keyed
 * by the activity's class name, and uses it to watch touches. While the overlay is touchable, each
 * touch is checked for a device id of 0 or a virtual, non-touchscreen source with suspicious tool
 * data. Such touches can be swallowed; other touches are forwarded to the activity. The device id
 * of the latest touch is kept in deviceId and pushed to SecureViewController when it changes.
 * updateView switches the window flags as focus changes, and detachView or detachAllViews remove
 * overlays from the WindowManager.
 */
package com.telsarix.v3mobileplus.secureview;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;

import com.telsarix.v3mobileplus.interfaces.SecureViewController;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

class SecureView {
    private static final String TAG = "SecureView";
    /**
     * Holds one overlay per activity class name, so a second instance of an already attached class
     * gets no overlay of its own.
     */
    private final Map<String, View> viewMap = new WeakHashMap<String, View>();
    /**
     * -999 is the value kept here while no touch has set an id; attachView and detachAllViews put
     * it back.
     */
    private int deviceId = -999;
    /**
     * Last id accepted by SecureViewController; together with isInitailized it decides whether
     * setMplDeviceId must call the controller again.
     */
    private int interanlDeviceId = -999;
    private boolean isInitailized = true;

    /**
     * 현재 디바이스에서 작동중인 접근성 서비스가 제스처 수행 또는 인터랙티브 윈도우 조회가 가능한지 확인
     *
     * @param service 기기에서 작동 중인 접근성 서비스
     * @return 이벤트 처리 가능 여부
     */
    private boolean canAddOnInteract(AccessibilityServiceInfo service) {
        // Gesture capability is read only on API 24 and up; on older releases, or when the
        // capability is absent, the interactive-windows flag decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && (service.getCapabilities() & AccessibilityServiceInfo.CAPABILITY_CAN_PERFORM_GESTURES) == AccessibilityServiceInfo.CAPABILITY_CAN_PERFORM_GESTURES) {
            return true;
        }
        return (service.flags & AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS) == AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
    }

    /**
     * Activity를 이용하여 SVM(터치 가로채기 장치) 생성
     *
     * @param act         사용자가 터치를 가로채기 위해 사용하는 Activity
     * @param setDeviceId 터치 디바이스 Id 획득 옵션
     * @param blockTouch  실제 터치 흘려보내기 생략 옵션
     */
    private View generateSecureView(final Context act, final boolean setDeviceId, final boolean blockTouch) {
        // The cast throws ClassCastException if a context that is not an Activity is passed.
        final Activity activity = (Activity) act;
        // Sampled once when the overlay is built; this view does not see later multi-window
        // changes.
        final boolean isMultiWindowMode = isInMultiWindowMode(activity);
        return new View(act) {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                if (event == null) {
                    return false;
                }

                // The raw id is recorded first and may be overwritten with 0 just below.
                if (setDeviceId) {
                    setDeviceId(event.getDeviceId());
                }

                // Device id 0 or a virtual-looking source marks the touch; with blockTouch it is
                // consumed here and never reaches the activity or the controller.
                if (event.getDeviceId() == 0 || isFromVirtual(event)) {
                    if (setDeviceId) {
                        setDeviceId(0);
                    }
                    if (blockTouch) {
                        return true;
                    }
                }
                if (setDeviceId) {
                    setMplDeviceId(act, deviceId);
                }
                // Outside multi-window mode the event is moved to raw screen coordinates before
                // the activity gets it; in multi-window mode its coordinates stay as delivered to
                // the overlay.
                if (!isMultiWindowMode) {
                    event.setLocation(event.getRawX(), event.getRawY());
                }
                if (activity.getWindow() == null) {
                    return false;
                }
                activity.dispatchTouchEvent(event);
                // Returns false after forwarding, so the overlay does not handle the event itself.
                return false;
            }
        };
    }

    private boolean isAddOnEnabled(final Context c) {
        AccessibilityManager am = (AccessibilityManager) c.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (am == null) {
            return false;
        }
        List<AccessibilityServiceInfo> runningServices = am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
        if (runningServices == null) {
            return false;
        }
        for (final AccessibilityServiceInfo service : runningServices) {
            if (canAddOnInteract(service)) {
                return true;
            }
        }
        return false;
    }

    private boolean isFromVirtual(MotionEvent e) {
        InputDevice device = e.getDevice();
        if (device == null) {
            return false;
        }
        // Example: a virtual device with one finger pointer whose size is exactly 1 returns true,
        // while the same device reporting a finger of size 0.4 returns false. A device that is not
        // virtual and has a touchscreen source always returns false.
        if (device.isVirtual() || !supportsTouchScreen(e)) {
            return isUnknownToolTypeIncluded(e);
        }
        return false;
    }

    private boolean isInMultiWindowMode(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return activity.isInMultiWindowMode();
        }
        return false;
    }

    private boolean isUnknownToolTypeIncluded(MotionEvent e) {
        for (int i = 0; i < e.getPointerCount(); ++i) {
            int toolType = e.getToolType(i);
            if (toolType == MotionEvent.TOOL_TYPE_UNKNOWN) {
                return true;
            }
            if (toolType == MotionEvent.TOOL_TYPE_FINGER && e.getSize(i) == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * MPL에 터치 장치 ID 설정
     *
     * @param ctx 터치 장치 ID를 설정하기 위해 사용되는 Context
     * @param id  터치 장치 Id
     */
    private void setMplDeviceId(Context ctx, int id) {
        if (interanlDeviceId != id || isInitailized) {
            // The id is remembered only when the controller returns 0, so a failed call is retried
            // on the next touch. After a success the same id is not sent again until
            // resetDeviceState runs.
            if (SecureViewController.getInstance(ctx).setMPLDeviceId(id) == 0) {
                if (isInitailized) {
                    isInitailized = false;
                }
                interanlDeviceId = id;
            }
        }
    }

    /**
     * 터치 이벤트에서 터치스크린 장치로부터 받았는지 검사
     *
     * @param e 검사 대상이 되는 터치 이벤트 객체
     * @return 터치스크린 디바이스로부터 발생한 터치 이벤트 존재시 {@code true} 아니라면 {@code false}
     */
    private boolean supportsTouchScreen(MotionEvent e) {
        InputDevice device = e.getDevice();
        if (device == null) {
            return false;
        }
        // Requires every bit of SOURCE_TOUCHSCREEN to be set, not just an overlap.
        return (e.getDevice().getSources() & InputDevice.SOURCE_TOUCHSCREEN) == InputDevice.SOURCE_TOUCHSCREEN;
    }

    /**
     * Activity에 SVM(터치 가로채기 장치) 부착
     *
     * @param act         사용자가 터치를 가로채기 위해 사용하는 Activity
     * @param setDeviceId 터치 디바이스 Id 획득 옵션
     * @param blockTouch  실제 터치 흘려보내기 생략 옵션
     * @param flagSecure  화면 캡처 방지 옵션
     */
    void attachView(Context act, boolean setDeviceId, boolean blockTouch, boolean flagSecure) {
        if (setDeviceId) {
            // Reset before the attached check, so even a repeat attach for the same class clears
            // the recorded id.
            deviceId = -999;
        }
        if (isViewAttached(act.getClass().getName())) {
            return;
        }
        View v = generateSecureView(act, setDeviceId, blockTouch);
        // Starts with FLAG_NOT_TOUCHABLE, so the overlay receives no touches until updateView
        // gives it the focused, blockTouch layout.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.LAST_APPLICATION_WINDOW);
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        if (act.getResources() == null) {
            return;
        }
        // The height is the display height in pixels, not MATCH_PARENT.
        params.height = act.getResources().getDisplayMetrics().heightPixels;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        params.flags |= WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
        if (flagSecure) {
            params.flags |= WindowManager.LayoutParams.FLAG_SECURE;
        }
        params.format = PixelFormat.TRANSLUCENT;

        WindowManager manager = (WindowManager) act.getSystemService(Context.WINDOW_SERVICE);
        if (manager == null) {
            return;
        }
        manager.addView(v, params);
        viewMap.put(act.getClass().getName(), v);
    }

    void detachAllViews(final Context ctx) {
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return;
        }
        // Clearing the id here makes getDeviceId report -999 once all overlays are gone.
        setDeviceId(-999);
        View v;
        // Each overlay is removed synchronously before the map is cleared; null values are
        // skipped.
        for (Map.Entry<String, View> entry : viewMap.entrySet()) {
            v = entry.getValue();
            if (v == null) {
                continue;
            }
            wm.removeViewImmediate(v);
            v.postInvalidate();
            v.destroyDrawingCache();
        }
        viewMap.clear();
    }

    void detachView(final Context ctx) {
        if (!isViewAttached(ctx.getClass().getName())) {
            return;
        }
        View v = viewMap.get(ctx.getClass().getName());
        WindowManager manager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        if (manager == null) {
            return;
        }
        // Removal comes before the map entry is dropped, so if removeViewImmediate throws, the
        // entry stays in place.
        manager.removeViewImmediate(v);
        viewMap.remove(ctx.getClass().getName());
    }

    void resetDeviceState() {
        // Forces the next touch to send its id to the controller even if it equals the last one.
        isInitailized = true;
        interanlDeviceId = -999;
    }

    void updateView(Context act, boolean hasFocus, boolean flagSecure, boolean blockTouch) {
        View v = viewMap.get(act.getClass().getName());
        if (v == null) {
            return;
        }
        WindowManager manager = (WindowManager) act.getSystemService(Context.WINDOW_SERVICE);
        if (manager == null) {
            return;
        }
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.LAST_APPLICATION_WINDOW);
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        if (act.getResources() == null) {
            return;
        }
        params.height = act.getResources().getDisplayMetrics().heightPixels;
        // The flags are rebuilt from scratch on each call, so flags from attachView or earlier
        // updates do not carry over.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.flags |= WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
        params.format = PixelFormat.TRANSLUCENT;
        if (flagSecure) {
            params.flags |= WindowManager.LayoutParams.FLAG_SECURE;
        }
        // Focused with blockTouch, the overlay gets NOT_TOUCH_MODAL and no NOT_TOUCHABLE: touches
        // inside it reach onTouchEvent and touches outside pass to windows behind. Focused without
        // blockTouch, or unfocused, the overlay stays untouchable and touches pass straight
        // through.
        if (hasFocus) {
            if (blockTouch) {
                params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            } else {
                params.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            }
        } else {
            params.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        }
        manager.updateViewLayout(v, params);
    }

    private boolean isViewAttached(String name) {
        return viewMap.containsKey(name);
    }

    int getDeviceId() {
        return deviceId;
    }

    public Set<String> getAttachedList() {
        // Returns the map's live key set rather than a copy, so it changes as overlays are
        // attached or detached.
        return viewMap.keySet();
    }

    boolean isAttached(Class<?> clazz) {
        return viewMap.containsKey(clazz.getName());
    }

    void setDeviceId(int id) {
        deviceId = id;
    }
}
