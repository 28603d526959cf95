/*
 * Turns window focus changes of one activity into onFocusChanged calls. attach registers this
 * listener on the activity's decor view tree observer, and each reported change is passed straight
 * on to the subclass until detach removes it.
 */
package com.telsarix.v3mobileplus.secureview;

import android.app.Activity;
import android.view.ViewTreeObserver;

/**
 * Reports the focus changes of one activity's window while attached.
 */
abstract class WindowCallback implements ViewTreeObserver.OnWindowFocusChangeListener {

    abstract void onFocusChanged(boolean hasFocus);

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        onFocusChanged(hasFocus);
    }

    void attach(Activity activity) {
        activity.getWindow().getDecorView().getViewTreeObserver().addOnWindowFocusChangeListener(this);
    }

    /**
     * Give this the same activity that was passed to attach, because removal only looks in that
     * decor view's observer.
     */
    void detach(Activity activity) {
        activity.getWindow().getDecorView().getViewTreeObserver().removeOnWindowFocusChangeListener(this);
    }
}
