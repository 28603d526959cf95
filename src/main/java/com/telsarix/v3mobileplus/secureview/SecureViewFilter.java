/*
 * Gives static access to a private SharedPreferences file named by FILTER_SP_NAME, opened lazily
 * once under a class lock from the first context passed. isFiltered reads the
 * KEY_IS_FILTERED_DEVICE flag, which is false when absent. listen and unListen register and remove
 * change listeners on the same file. isPermitted and isFilteredFromMMSV return fixed values.
 */
package com.telsarix.v3mobileplus.secureview;

import android.content.Context;
import android.content.SharedPreferences;

public class SecureViewFilter {

    public static final String TAG = "SecureViewFilter";
    public static final String KEY_IS_FILTERED_DEVICE = "IF";
    private static final String FILTER_SP_NAME = "SecureViewFilter";
    private static SharedPreferences sharedPreferences;


    private static SharedPreferences instance(Context context) {
        if (sharedPreferences == null) {
            synchronized (SecureViewFilter.class) {
                if (sharedPreferences == null) {
                    // Later calls reuse this object, so any context passed after the first is
                    // ignored.
                    sharedPreferences = context.getSharedPreferences(FILTER_SP_NAME, Context.MODE_PRIVATE);
                }
            }
        }
        return sharedPreferences;
    }

    public static boolean isFiltered(Context ctx) {
        return instance(ctx).getBoolean(KEY_IS_FILTERED_DEVICE, false);
    }

    public static boolean isPermitted() {
        return true;
    }

    public static boolean isFilteredFromMMSV() {
        return false;
    }

    public static void listen(Context ctx, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        instance(ctx).registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unListen(Context ctx, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        instance(ctx).unregisterOnSharedPreferenceChangeListener(listener);
    }

}
