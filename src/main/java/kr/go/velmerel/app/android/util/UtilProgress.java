/*
 * Full-screen progress dialog kept as one shared instance. init creates the instance and
 * getInstance hands it to callers, such as the spinner plugin.
 */
package kr.go.velmerel.app.android.util;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ProgressBar;

import java.util.Objects;

import kr.go.velmerel.app.R;

public class UtilProgress extends Dialog {

    private static UtilProgress mInstance;

    /**
     * Each call replaces the previous instance. Until the first call, getInstance returns null.
     */
    public static void init(Context context) {
        mInstance = new UtilProgress(context);
    }

    public static UtilProgress getInstance() {
        return mInstance;
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    public UtilProgress(Context context) {
        super(context);

        setContentView(R.layout.layout_progress);
        // A transparent window background leaves only the animated progress bar visible.
        // requireNonNull throws if the dialog has no window.
        Objects.requireNonNull(getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ProgressBar progressBar = findViewById(R.id.iv_progress);
        progressBar.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.progress_animation_list));
    }

    @Override
    public void dismiss() {
        // Dismissing a dialog that is not showing is a no-op, so repeated page-finish messages are
        // harmless.
        if (isShowing()) {
            super.dismiss();
        }
    }
}
