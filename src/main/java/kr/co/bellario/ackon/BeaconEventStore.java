/*
 * Keeps the last event time for each beacon key in a private preferences file, so a caller can
 * mark a key and later ask whether an interval has passed. A single process-wide instance is
 * created lazily on first call.
 */
package kr.co.bellario.ackon;

import android.content.Context;
import android.content.SharedPreferences;

public class BeaconEventStore {

    private static final String prefName = "i";
    private static BeaconEventStore instance;
    public final SharedPreferences prefs;

    private BeaconEventStore(Context context) {
        this.prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    public static final BeaconEventStore getInstance(Context context) {
        if (instance == null) {
            instance = new BeaconEventStore(context);
        }
        return instance;
    }

    public final synchronized void markEventTime(String key) {
        // commit() writes synchronously, so a later isExpired call sees the new time.
        this.prefs.edit().putLong("BeaconEventTime_" + key, System.currentTimeMillis()).commit();
    }

    public final boolean isExpired(String key, long ms) {
        synchronized (this) {
            // An unmarked key defaults to ms, giving now − ms, which is far above ms, so such keys
            // always count as expired.
            return System.currentTimeMillis() - this.prefs.getLong("BeaconEventTime_" + key, ms) > ms;
        }
    }
}
