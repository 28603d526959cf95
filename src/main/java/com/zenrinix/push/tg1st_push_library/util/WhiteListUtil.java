/*
 * Checks whether the app is exempt from battery optimisation. If it is not, checkWhiteList opens
 * the system screen that asks the user to exempt it, using isWhiteList to read the current state
 * from PowerManager.
 */
package com.zenrinix.push.tg1st_push_library.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

public class WhiteListUtil {

    Context context;

    public WhiteListUtil(Context context) {
        this.context = context;
    }

    /**
     * Below Android M there is no battery optimisation to query, so the result stays true and
     * checkWhiteList does nothing.
     */
    private boolean isWhiteList() {

        boolean ignoringOptimizations = true;

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ignoringOptimizations = pm.isIgnoringBatteryOptimizations(context.getPackageName());
        }

        Log.e("=isWhiteList() : ", String.valueOf(ignoringOptimizations));

        return ignoringOptimizations;

    }

    public void checkWhiteList() {
        if (!isWhiteList()) {
            Intent intent = new Intent();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
            }
            // This line is reached only when isWhiteList returned false, which happens only on M
            // or later. The intent therefore always has the request action and the package URI
            // set.
            context.startActivity(intent);
        }
    }
}
