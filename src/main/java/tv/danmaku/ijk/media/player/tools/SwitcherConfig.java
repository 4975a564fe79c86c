/*
 * Stores and reads switcher settings as ints and strings in one SharedPreferences file opened with
 * MODE_MULTI_PROCESS, so several processes can read the values. Setters write with apply, which
 * updates memory at once and disk in the background. Getters pass their default through to
 * SharedPreferences. With a null context, setters do nothing, and getters return 0 or an empty
 * string instead of the given default.
 */
package tv.danmaku.ijk.media.player.tools;

import android.content.Context;
import android.content.SharedPreferences;

public class SwitcherConfig {
    public static final String TAG = "SwitcherConfig";
    public static final String SWITCHER_SHARED_PREFERENCE_FILE_NAME = "com.netease.cc.player.switcher";
    public static final String SWITCHER_KEY_LAST_VLINK_ADDR_JSON = "last_vlink_addr_json";

    /**
     * The second argument is used as the preferences file name, not as a value key.
     */
    public static SharedPreferences getMultiProcessSharePref(Context context, String key) {
        return context == null ? null : context.getSharedPreferences(key, Context.MODE_MULTI_PROCESS);
    }

    public static void setSwicherString(Context context, String key, String value) {
        if (context == null) {
            return;
        }
        SharedPreferences sp = getMultiProcessSharePref(context,SWITCHER_SHARED_PREFERENCE_FILE_NAME);
        if (sp == null) {
            return;
        }
        sp.edit().putString(key, value).apply();
    }

    public static void setSwitcherInt(Context context, String key, int value) {
        if (context == null) {
            return;
        }
        SharedPreferences sp = getMultiProcessSharePref(context,SWITCHER_SHARED_PREFERENCE_FILE_NAME);
        if (sp == null) {
            return;
        }
        sp.edit().putInt(key, value).apply();
    }

    public static int getSwitcherValueInt(Context context, String key) {
        // Missing keys read as 0.
        return getSwitcherValueInt(context, key, 0);
    }

    public static int getSwitcherValueInt(Context context, String key, int defaultValue) {
        if (context == null) {
            return 0;
        }
        SharedPreferences sp = getMultiProcessSharePref(context,SWITCHER_SHARED_PREFERENCE_FILE_NAME);
        if (sp == null) {
            return defaultValue;
        }
        // getInt throws ClassCastException if a non-int value is stored under this key.
        return sp.getInt(key, defaultValue);
    }

    public static String getSwitcherValueString(Context context, String key) {
        // Missing keys read as an empty string.
        return getSwitcherValueString(context, key, "");
    }

    public static String getSwitcherValueString(Context context, String key, String defaultValue) {
        if (context == null) {
            return "";
        }
        SharedPreferences sp = getMultiProcessSharePref(context,SWITCHER_SHARED_PREFERENCE_FILE_NAME);
        if (sp == null) {
            return defaultValue;
        }
        return sp.getString(key, defaultValue);
    }


}
