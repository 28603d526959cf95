/*
 * Shows a short toast, and does nothing when the context or message is null.
 */
package kr.go.velmerel.app.android.util;

import android.content.Context;
import android.widget.Toast;

public class UtilToast {
    public static void show(Context context, String message) {
        if (context != null && message != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }
}
