/*
 * Stores library strings in a private SharedPreferences file named "com.zenrinix", using one
 * editor for all writes, each committed synchronously. The key "msgSeq" is handled specially: its
 * value is a comma-separated list that begins with the day it was started. The list restarts
 * whenever that day is no longer today.
 */
package com.zenrinix.push.tg1st_push_library.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PreferenceUtil {
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    public PreferenceUtil(Context context) {
        preferences = context.getSharedPreferences("com.zenrinix", Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public void removeSharedPreference(String key) {
        editor.remove(key);
        editor.commit();
    }

    public void setSharedPreference(String key, String value) {
        // "msgSeq" holds today's date followed by the values stored on that day
        if (key.equals("msgSeq")) {
            long now = System.currentTimeMillis();
            Date date = new Date(now);
            // Uses the default time zone, so the day changes at local midnight.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String today = dateFormat.format(date);
            Log.i("zenrinix.push", "time : " + today);
            String preference = preferences.getString(key, "");
            // Example: if "D,5" is stored and D is today, a value of "7" gives "D,5,7". If D is an
            // earlier day, the list restarts as "T,7", with T being today.
            if (!preference.equals("")) {
                String[] entries = preference.split(",");
                if (entries[0].equals(today)) {
                    editor.putString(key, preference + "," + value);
                    Log.i("zenrinix.push", "msgSeq Preference1 : " + preference + "," + value);
                } else {
                    editor.putString(key, today + "," + value);
                    Log.i("zenrinix.push", "msgSeq Preference2 : " + today + "," + value);
                }
            } else {
                editor.putString(key, today + "," + value);
                Log.i("zenrinix.push", "msgSeq Preference3 : " + today + "," + value);
            }
        } else {
            editor.putString(key, value);
        }
        editor.commit();
    }

    public String getSharedPreference(String key) {
        // Returns "" for a missing key, so callers cannot tell an absent key from an empty value.
        return preferences.getString(key, "");
    }
}
