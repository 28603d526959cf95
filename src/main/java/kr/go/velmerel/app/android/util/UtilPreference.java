/*
 * Typed access to a private "Setting" preferences file. Each enum constant names one stored value,
 * and its ordinal selects the stored key. Getters and setters act only on constants of their own
 * type and otherwise fall back to a default or do nothing. A null context or type also gives the
 * default: false, null, or no write.
 */
package kr.go.velmerel.app.android.util;

import android.content.Context;
import android.content.SharedPreferences;

public class UtilPreference {

    /**
     * The _S suffix marks a string value and _B a boolean value. NONE has no stored key.
     */
    public enum PreferenceType {
        NONE,
        URL_S,
        TYPE_S,
        ID_S,
        PASSWORD_S,
        AUTO_LOGIN_B,
        BEACON_NOTI_B
    }

    private static final String PreferenceName = "Setting";
    /**
     * Indexed by PreferenceType ordinal, so the order must match the enum. For example, ID_S has
     * ordinal 3 and maps to "id".
     */
    private static String[] preferenceKeys = {
            null,
            "url",
            "type",
            "id",
            "pw",
            "auto_login",
            "becon_noti"
    };

    /**
     * Returns null when context is null, and every public method treats that as "use the default".
     */
    private static SharedPreferences getPreference(Context context) {
        SharedPreferences preference = null;

        if (context != null) {
            preference = context.getSharedPreferences(PreferenceName, Context.MODE_PRIVATE);
        }

        return preference;
    }

    private static SharedPreferences.Editor getEditor(Context context) {
        SharedPreferences.Editor editor = null;
        SharedPreferences preference = getPreference(context);

        if (preference != null) {
            editor = preference.edit();
        }

        return editor;
    }

    /**
     * Only AUTO_LOGIN_B and BEACON_NOTI_B are read, with false as the default. Any other type
     * returns false without reading the file.
     */
    public static boolean getBoolean(Context context, PreferenceType type) {
        boolean value = false;

        SharedPreferences preference = getPreference(context);
        if (preference != null && type != null) {
            switch (type) {
                case AUTO_LOGIN_B:
                    value = preference.getBoolean(preferenceKeys[type.ordinal()], false);
                    break;
                case BEACON_NOTI_B:
                    value = preference.getBoolean(preferenceKeys[type.ordinal()], false);
                    break;
                case URL_S:
                case TYPE_S:
                case ID_S:
                case PASSWORD_S:
                default:
                    break;
            }
        }

        return value;
    }

    /**
     * Only the four string types are read. A boolean type, or a key never stored, gives null.
     */
    public static String getString(Context context, PreferenceType type) {
        String value = null;

        SharedPreferences preference = getPreference(context);
        if (preference != null && type != null) {
            switch (type) {
                case URL_S:
                case TYPE_S:
                case ID_S:
                case PASSWORD_S:
                    value = preference.getString(preferenceKeys[type.ordinal()], null);
                    break;
                case AUTO_LOGIN_B:
                case BEACON_NOTI_B:
                default:
                    break;
            }
        }

        return value;
    }

    /**
     * Only string types are written. A null value removes the key, since SharedPreferences treats
     * putString(key, null) as a remove.
     */
    public static void set(Context context, PreferenceType type, String value) {

        SharedPreferences.Editor editor = getEditor(context);
        if (editor != null && type != null) {
            switch (type) {
                case URL_S:
                case TYPE_S:
                case ID_S:
                case PASSWORD_S:
                    editor.putString(preferenceKeys[type.ordinal()], value);
                    // commit() writes synchronously, so a read right after this call sees the
                    // value.
                    editor.commit();
                    break;
                case AUTO_LOGIN_B:
                case BEACON_NOTI_B:
                default:
                    break;
            }
        }
    }

    /**
     * Only the two boolean types are written. String types are ignored, so passing ID_S with true
     * stores nothing.
     */
    public static void set(Context context, PreferenceType type, boolean value) {

        SharedPreferences.Editor editor = getEditor(context);
        if (editor != null && type != null) {
            switch (type) {
                case AUTO_LOGIN_B:
                    editor.putBoolean(preferenceKeys[type.ordinal()], value);
                    editor.commit();
                    break;
                case BEACON_NOTI_B:
                    editor.putBoolean(preferenceKeys[type.ordinal()], value);
                    editor.commit();
                    break;
                case URL_S:
                case TYPE_S:
                case ID_S:
                case PASSWORD_S:
                default:
                    break;
            }
        }
    }

}
