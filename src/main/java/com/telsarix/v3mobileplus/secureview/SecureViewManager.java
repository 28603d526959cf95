/*
 * Singleton facade over SecureViewApplication. Each call checks whether the app's Application
 * class is or extends SecureViewApplication; if so it calls that object directly, otherwise it
 * uses the standalone SecureViewApplication.getInstance(). set, setWithOptions and remove work
 * only in the standalone case and throw IllegalStateException when the manifest class is used;
 * that class sets itself up in its own onCreate.
 */
package com.telsarix.v3mobileplus.secureview;

import android.content.Context;

public class SecureViewManager {

    private static final String TAG = "SecureViewManager";
    private static volatile SecureViewManager instance;

    public static SecureViewManager getInstance() {
        if (instance == null) {
            synchronized (SecureViewManager.class) {
                if (instance == null) {
                    instance = new SecureViewManager();
                }
            }
        }
        return instance;
    }

    /**
     * Walks up the superclass chain. Example: MyApp extends SecureViewApplication returns true on
     * the second step, while a plain Application climbs to Object, whose superclass is null, and
     * returns false.
     */
    private boolean checkSuperClass(Class clazz) {
        if (clazz.equals(SecureViewApplication.class)) {
            return true;
        }
        if (clazz.getSuperclass() != null) {
            return checkSuperClass(clazz.getSuperclass());
        }
        return false;
    }

    /**
     * MPL Set Device ID
     *
     * @param ctx Context
     * @param id  int
     */
    protected void setDeviceId(Context ctx, int id) {
        Context appContext = ctx.getApplicationContext();
        if (isSecureViewAppRegistered(appContext)) {
            ((SecureViewApplication) appContext).setDeviceId(id);
        } else {
            // Standalone path: the id goes to the getInstance object, which creates a SecureView
            // if none exists.
            SecureViewApplication app = SecureViewApplication.getInstance();
            if (app != null) {
                app.setDeviceId(id);
            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    public void except(Context ctx, Class... ignoredClass) {
        Context appContext = ctx.getApplicationContext();
        if (isSecureViewAppRegistered(appContext)) {
            ((SecureViewApplication) appContext).setExceptionList(ignoredClass);
        } else {
            SecureViewApplication app = SecureViewApplication.getInstance();
            if (app != null) {
                app.setExceptionList(ignoredClass);
            }
        }
    }

    /**
     * MPL Get Device ID
     *
     * @param ctx Context
     * @return int
     */
    public int getDeviceId(Context ctx) {
        Context appContext = ctx.getApplicationContext();
        if (isSecureViewAppRegistered(appContext)) {
            return ((SecureViewApplication) appContext).getSecureViewDeviceId();
        } else {
            SecureViewApplication app = SecureViewApplication.getInstance();
            if (app != null) {
                return app.getSecureViewDeviceId();
            }
        }
        // Reached only if getInstance returned null; it matches the value used when no SecureView
        // exists.
        return -999;
    }

    /**
     * MPL Stop SVL
     *
     * @param ctx Context
     */
    public void remove(Context ctx) {
        if (isSecureViewAppRegistered(ctx.getApplicationContext())) {
            throw new IllegalStateException("Cannot remove when SecureViewApplication is registered in AndroidManifest.xml");
        } else {
            SecureViewApplication app = SecureViewApplication.getInstance();
            if (app != null) {
                // Detaches all overlays using ctx, then unregisters the lifecycle callbacks from
                // ctx's Application.
                app.stopSecureView(ctx, true);
            }
        }
    }

    /**
     * MPL Start SVL
     *
     * @param ctx Context
     */
    public void set(Context ctx) {
        if (isSecureViewAppRegistered(ctx.getApplicationContext())) {
            throw new IllegalStateException("Cannot set when SecureViewApplication is registered in AndroidManifest.xml");
        } else {
            SecureViewApplication app = SecureViewApplication.getInstance();
            if (app != null) {
                // set turns all three options on, while setWithOptions lets the caller choose each
                // one.
                app.setupSecureView(ctx, true, true, true);
            }
        }
    }

    /**
     * MPL Start SVL
     *
     * @param detection  boolean
     * @param blockTouch boolean
     * @param flagSecure boolean
     */
    public void setWithOptions(Context ctx, boolean detection, boolean blockTouch, boolean flagSecure) {
        if (isSecureViewAppRegistered(ctx.getApplicationContext())) {
            throw new IllegalStateException("Cannot set when SecureViewApplication is registered in AndroidManifest.xml");
        } else {
            SecureViewApplication app = SecureViewApplication.getInstance();
            if (app != null) {
                app.setupSecureView(ctx, detection, blockTouch, flagSecure);
            }
        }
    }

    private boolean isSecureViewAppRegistered(Context ctx) {
        if (checkSuperClass(ctx.getClass())) {
            return true;
        }
        return false;
    }
}
