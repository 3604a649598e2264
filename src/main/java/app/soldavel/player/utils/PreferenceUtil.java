/*
 * Reads and writes single boolean and string settings in the app's default SharedPreferences. Each
 * getInstance call builds a new wrapper around the application context, and every call fetches the
 * preferences again, so instances keep no state of their own.
 */
package app.soldavel.player.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings in the default SharedPreferences, the same file ConfigurationManager and
 * DownloadRequestActivity use.
 */
public class PreferenceUtil {
    private final Context mContext;

    private PreferenceUtil(Context context) {
        mContext = context;
    }

    public static PreferenceUtil getInstance(Context context) {
        return new PreferenceUtil(context.getApplicationContext());
    }

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return getPreferences().getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        // apply writes to disk in the background, but a later get in the same process already sees
        // the new value.
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }

    public void putString(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }
}
