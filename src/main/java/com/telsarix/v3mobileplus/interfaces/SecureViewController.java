/*
 * Process-wide singleton that switches a secure-view feature between modes and records which mode
 * was last chosen. Each public setter first checks the installed companion package's version
 * through Utils and returns 112 without changing anything when the check fails. Otherwise it
 * stores the mode in secureViewOption and forwards detect, monitoring and view flags to
 * SecureViewManager. Exceptions become -1 and success is 0. Every call uses the Context captured
 * by the first getInstance call.
 */
package com.telsarix.v3mobileplus.interfaces;

import android.annotation.SuppressLint;
import android.content.Context;

import com.telsarix.v3mobileplus.secureview.SecureViewApplication;
import com.telsarix.v3mobileplus.secureview.SecureViewManager;

public class SecureViewController extends SecureViewManager {
    @SuppressLint("StaticFieldLeak")
    private static SecureViewController instance;
    /**
     * Set only when the singleton is created, so contexts passed to later getInstance calls are
     * ignored.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context mCtx;
    private final Utils utils = new Utils();

    public static final int SECUREVIEW_DETECT_ONLY = 2;
    public static final int SECUREVIEW_VIEW_DETECT_BOTH = 0;
    public static final int SECUREVIEW_VIEW_ONLY = 1;
    public static final int SECUREVIEW_UNUSED = -1;
    /**
     * Last mode requested through this controller, one of the four constants above; it starts as
     * SECUREVIEW_UNUSED and is not read back from SecureViewManager.
     */
    private int secureViewOption = SECUREVIEW_UNUSED;

    private SecureViewController() {
    }

    /**
     * The outer null test avoids locking once the instance exists, and the inner test stops two
     * threads that both saw null from creating two instances.
     */
    public static SecureViewController getInstance(Context context) {
        if (instance == null) {
            synchronized (SecureViewController.class) {
                if (instance == null) {
                    instance = new SecureViewController();
                    mCtx = context;
                }
            }
        }
        return instance;
    }

    /**
     secureview setting clear*/
    public int removeSecureView() {
        try {
            // 112: installed V3 Mobile Plus is too old for secure view
            if (utils.isV3MPLowerVersionForSecureView(mCtx)) return 112;

            // Resets the recorded mode, turns secure-view detection back on through
            // V3MobilePlusCtl, then removes secure view; an exception at any step returns -1 even
            // if earlier steps already ran.
            setSecureViewOption(SECUREVIEW_UNUSED);
            V3MobilePlusCtl.getInstance(mCtx).setSecureViewDetection(true);
            super.remove(mCtx);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    /**
     * Set the device ID and re-initialize secure view
     *
     * @param deviceId device id
     */
    public void setDeviceId(int deviceId) {
        // Stores the id through the manager and then re-initializes secure view so the new id
        // takes effect; there is no version check, and exceptions propagate to the caller.
        super.setDeviceId(mCtx, deviceId);
        SecureViewApplication.getInstance().initSecureViewforMPL();
    }

    /**
     * set secureview option
     */
    public int setSecureView() {
        try {
            if (utils.isV3MPLowerVersionForSecureView(mCtx)) return 112;

            // The mode is recorded before the manager call, so if that call throws,
            // secureViewOption already holds the new mode while -1 is returned.
            setSecureViewOption(SECUREVIEW_VIEW_DETECT_BOTH);
            // Flags are passed in the order detect, monitoring, view. This mode turns on detect
            // and view, setSecureViewDetectOnly turns on detect only, and setSecureViewOnly turns
            // on view only; monitoring is false in all three.
            setSecureViewWithOptions(true, false, true);
        } catch (Exception e) {
            return -1;
        }
        return 0;
    }

    /**
     * set secureview detect only option
     */
    public int setSecureViewDetectOnly() {
        try {
            if (utils.isV3MPLowerVersionForSecureView(mCtx)) return 112;

            setSecureViewOption(SECUREVIEW_DETECT_ONLY);
            setSecureViewWithOptions(true, false, false);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    /**
     * set secureview view only option
     */
    public int setSecureViewOnly() {
        try {
            if (utils.isV3MPLowerVersionForSecureView(mCtx)) return 112;

            setSecureViewOption(SECUREVIEW_VIEW_ONLY);
            setSecureViewWithOptions(false, false, true);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    /**
     * set secureview option
     */
    private void setSecureViewOption(int option) {
        this.secureViewOption = option;
    }

    /**
     * set secureview with options
     */
    private void setSecureViewWithOptions(boolean use_detect, boolean use_monitoring, boolean use_view) {
        super.setWithOptions(mCtx, use_detect, use_monitoring, use_view);
    }

    public int getDeviceId() {
        return super.getDeviceId(mCtx);
    }

    public int getSecureViewOption() {
        return this.secureViewOption;
    }

    /**
     * Passes the given classes to SecureViewManager.except, with the same 112, -1 and 0 return
     * convention as the setters.
     */
    public int exceptSecureView(Class<?>... classes)
    {
        try {
            if (utils.isV3MPLowerVersionForSecureView(mCtx)) return 112;

            super.except(mCtx, classes);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }

        return 0;
    }

    public int setMPLDeviceId(int deviceId) {
        // Returns whatever V3MobilePlusCtl reports, without the version check the other methods
        // perform.
        return V3MobilePlusCtl.getInstance(mCtx).setSecureViewDeviceId(deviceId);
    }
}
