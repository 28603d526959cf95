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

    private boolean isWhiteList() {

        boolean bAlarmCheck = true;

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bAlarmCheck = pm.isIgnoringBatteryOptimizations(context.getPackageName());
            String strPackageName = context.getPackageName();
        }

        Log.e("=isWhiteList() : ", String.valueOf(bAlarmCheck));

        return bAlarmCheck;

    }

    public void checkWhiteList() {
        if (!isWhiteList()) {
            Intent Integ = new Intent();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Integ.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                Integ.setData(Uri.parse("package:" + context.getPackageName()));
            }
            context.startActivity(Integ);
        }
    }
}
