/*
 * Watches an activity's visible display height on every global layout. It reports the keyboard as
 * shown or hidden when that height drops or grows by more than KEYBOARD_MIN_PX. attachListener
 * must run before detachListener, which removes the listener stored by the most recent attach.
 */
package com.telsarix.v3mobileplus.secureview;

import android.app.Activity;
import android.graphics.Rect;
import android.view.ViewTreeObserver;

public abstract class IMEListener {

    private static final int KEYBOARD_MIN_PX = 150; // a keyboard must be visible at least 150px to call it a keyboard
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    abstract void onKeyboardVisibilityChanged(boolean visible);

    void attachListener(final Activity activity) {

        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            private final Rect displayFrame = new Rect();
            // Read at attach time; it is 0 if the decor view has not been laid out yet, and in
            // that case the first callback only records the height.
            private int lastDecorViewHeight = activity.getWindow().getDecorView().getHeight();

            @Override
            public void onGlobalLayout() {
                activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(displayFrame);
                int decorViewHeight = displayFrame.height();

                if (lastDecorViewHeight == 0) {
                    lastDecorViewHeight = decorViewHeight;
                    return;
                }

                // Example: going from 1920 to 1100 exceeds 1100+150, so the keyboard is reported
                // visible; going from 1100 back to 1920 reports it hidden. A change of 150 or less
                // reports nothing.
                if (lastDecorViewHeight > decorViewHeight + KEYBOARD_MIN_PX) {
                    onKeyboardVisibilityChanged(true);
                } else if (lastDecorViewHeight + KEYBOARD_MIN_PX < decorViewHeight) {
                    onKeyboardVisibilityChanged(false);
                }

                lastDecorViewHeight = decorViewHeight;
            }
        };

        activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    void detachListener(Activity activity) {
        activity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }

}
