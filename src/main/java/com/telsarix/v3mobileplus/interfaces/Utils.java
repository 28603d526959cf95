/*
 * Stateless device and package checks. They report USB connection from the sticky USB_STATE
 * broadcast, whether ADB debugging is enabled, and whether the installed companion package's
 * version code is at or below one of two thresholds. Both version checks share getMplPackageInfo
 * and treat a missing package or any lookup failure as too old.
 */
package com.telsarix.v3mobileplus.interfaces;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

public class Utils {
    public Utils() {}

    /**
     * check whether USB is connected
     *
     * @param context
     * @return boolean
     */
    public boolean isUsbConnected(Context context) {
        // Registering a null receiver returns the last sticky broadcast for the filter without
        // subscribing; a null intent or missing extras give false.
        Intent usbState = context.registerReceiver(null, new IntentFilter("android.hardware.usb.action.USB_STATE"));
        return usbState != null && usbState.getExtras() != null && usbState.getExtras().getBoolean("connected");
    }

    /**
     * check V3Mobile Plus VersionCode
     *
     * @param context
     * @return isVerL1964
     * return true if 1964 or lower (or not installed)
     * return false if over 1964
     */
    public boolean isV3MPLowerVersion(Context context) {
        boolean isVerL1964 = true;
        try {
            final PackageInfo info = getMplPackageInfo(context);
            // getPackageInfo throws NameNotFoundException when the package is absent, so the catch
            // handles that case and isVerL1964 stays true. For example, version code 1964 gives
            // true and 1965 gives false.
            final int versionCode = (info != null) ? info.versionCode : 0;
            if(versionCode > 1964) {
                isVerL1964 = false;
            }

        } catch (Exception e) {
            return isVerL1964;
        }
        return isVerL1964;
    }

    public boolean isV3MPLowerVersionForSecureView(Context context) {
        boolean isVerL2031 = true;
        try {
            final PackageInfo info = getMplPackageInfo(context);
            final int versionCode = (info != null) ? info.versionCode : 0;
            // Same logic with threshold 2031: version code 2031 returns true and 2032 returns
            // false.
            if(versionCode > 2031) {
                isVerL2031 = false;
            }

        } catch (Exception e) {
            return isVerL2031;
        }
        return isVerL2031;
    }

    private PackageInfo getMplPackageInfo(Context context) throws PackageManager.NameNotFoundException {
        final PackageManager pm = context.getPackageManager();
        return pm.getPackageInfo("com.telsarix.v3mobileplus", PackageManager.GET_META_DATA );
    }

    public boolean isDebugEnable(Context context) {
        // Reads ADB_ENABLED with a default of 0, so a missing setting counts as disabled and any
        // non-zero value means enabled.
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) != 0;
    }
}
