/*
 * Keeps the library's beacon settings in a private SharedPreferences file and mirrors them in
 * fields. Getters read only the fields, while each setter writes both the field and the file. One
 * instance is created lazily by getInstance and then reused, so the first Context passed builds it
 * and later ones are ignored.
 */
package kr.co.bellario.ackon;

import android.content.Context;
import android.content.SharedPreferences;

public class AckonSettings {

    private static final String prefsName = "AckonSettings";
    private static AckonSettings instance;

    private final SharedPreferences prefs;

    private boolean beaconEvent;
    private long beaconEventTime;
    private long serviceCheckTime;
    private boolean updateEvent;

    private AckonSettings(Context context) {
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        // Missing keys leave beacon events on and update events off.
        beaconEvent = prefs.getBoolean("beaconEvent", true);
        updateEvent = prefs.getBoolean("updateEvent", false);

        // Both durations are milliseconds: 1 * 60 * 1000 = 60000, one minute, for the beacon event
        // time, and 15 * 60 * 1000 = 900000, fifteen minutes, for the service check time.
        beaconEventTime = prefs.getLong("beaconEventTime", 1 * 60 * 1000L);
        serviceCheckTime = prefs.getLong("serviceCheckTime", 15 * 60 * 1000L);
    }

    public static final AckonSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AckonSettings(context);
        }

        return instance;
    }

    public long getBeaconEventTime() {
        return beaconEventTime;
    }

    public long getServiceCheckTime() {
        return serviceCheckTime;
    }

    public boolean isBeaconEvent() {
        return beaconEvent;
    }

    public boolean isUpdateEvent() {
        return updateEvent;
    }

    public void setBeaconEvent(boolean enabled) {
        beaconEvent = enabled;
        // commit() writes synchronously before returning, so the stored value matches the field as
        // soon as the setter ends.
        prefs.edit().putBoolean("beaconEvent", enabled).commit();
    }

    public void setBeaconEventTime(long time) {
        beaconEventTime = time;
        prefs.edit().putLong("beaconEventTime", time).commit();
    }

    public void setServiceCheckTime(long time) {
        serviceCheckTime = time;
        prefs.edit().putLong("serviceCheckTime", time).commit();
    }

    public void setUpdateEvent(boolean enabled) {
        updateEvent = enabled;
        prefs.edit().putBoolean("updateEvent", enabled).commit();
    }


}
