/*
 * Checks and requests Android runtime permissions with null-tolerant wrappers.
 */
package kr.go.velmerel.app.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class UtilPermission {

    public static boolean check(Context context, String[] permissions) {
        boolean checked = false;

        // Before API 23, permissions are granted at install, so the check always succeeds.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            checked = true;
        } else {
            // On API 23 and later, a null context or array gives false, and an empty array gives
            // true.
            if (context != null && permissions != null) {
                // Granted only if every requested permission is granted
                checked = true;
                // Every permission is checked, and any one not granted makes the result false.
                for (String permission : permissions) {
                    int permissionCheck = ContextCompat.checkSelfPermission(context, permission);
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        checked = false;
                    }
                }
            }
        }

        return checked;
    }

    /**
     * The result arrives later in the activity's onRequestPermissionsResult under requestCode, and
     * null arguments make this a no-op.
     */
    public static void request(Activity activity, String[] permissions, int requestCode) {
        if (activity != null && permissions != null) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }
}
