/*
 * Forwards the launch at once: it builds an intent for MainActivity that carries every extra of
 * its own intent, starts it, and finishes, so the intro does not stay on the back stack.
 */
package kr.go.velmerel.app.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The intro: the launcher, and where MainActivity sends the user back after 60 minutes away. It
 * leads on to MainActivity with the extras it was started with (a "link" among them).
 */
public class StartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent main = new Intent(this, MainActivity.class);
        main.putExtras(getIntent());
        startActivity(main);
        finish();
    }
}
