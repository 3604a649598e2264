/*
 * Stores player and app settings as typed key/value pairs in the application's default
 * SharedPreferences and reads them back with fixed defaults. Every method is static and stands
 * alone: each call fetches the preferences from the given Context, so this class caches nothing. A
 * setter puts one value into a fresh Editor and calls apply(), which updates the in-memory map at
 * once and writes to disk in the background. So a getter called right after a setter in the same
 * process already sees the new value. Each key is written and read with a single type, and reading
 * a key stored under a different type throws ClassCastException.
 */
package kr.ixtevio.lib.zoneplayer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Holds only key names and static methods, so callers need no instance. Any Context of the same
 * application resolves the same default preferences file.
 */
public class ConfigurationManager {
    /**
     * These strings are the names saved on the device. Renaming one makes existing installs lose
     * the saved value and fall back to the getter's default. Two constants must never share a
     * string, because their getters read with different types.
     */
    private static final String KEY_ALLOW_DATA_NETWORK = "allow_data_network";
    private static final String KEY_HEADSET_DETECT = "headset_detect";
    private static final String KEY_RESTORE_HARDWARE_SETTINGS = "restore_hardware_settings";
    private static final String KEY_MODE_VERSION = "mode_version";
    private static final String KEY_DECODER_MODE = "decoder_mode";
    private static final String KEY_ROTATION = "rotation";
    private static final String KEY_USE_EXT_SDCARD = "use_ext_sdcard";
    private static final String KEY_IS_ADMIN = "is_admin";
    private static final String KEY_ALLOW_MIRACAST = "allow_miracast";
    private static final String KEY_ALLOW_CAPTURE = "allow_capture";
    private static final String KEY_ALLOW_RATE4X = "allow_rate4x";
    private static final String KEY_ALLOW_NON_DRM_AUTH = "allow_non_drm_auth";
    private static final String KEY_PAUSE_PROGRESS = "pause_progress";
    private static final String KEY_PAUSE_WBI_INDEX = "pause_wbi_index";
    private static final String KEY_SUBTITLES_FILE = "subtitles_file";
    private static final String KEY_FAST_SEEK_TIME = "fast_seek_time";
    private static final String KEY_PLAY_END_ALERT = "play_end_alert";
    private static final String KEY_USE_DOWNLOAD_NOTIFICATION = "use_download_notification";
    private static final String KEY_USE_SUBTITLES = "use_subtitles";
    private static final String KEY_PLAY_RATE = "play_rate";
    private static final String KEY_FIRST_PLAYER_GUIDE = "first_player_guide";
    private static final String KEY_DEBUG = "debug";
    private static final String KEY_SUBTITLES_TRACK = "subtitles_track";
    private static final String KEY_WINDOW_PLAYER = "window_player";
    private static final String KEY_SCREEN_OFF_PLAY = "screen_off_play";
    private static final String KEY_HOME_KEY_CLOSE = "home_key_close";
    private static final String KEY_PLAYER_BRIGHTNESS = "player_brightness";

    public static void setAllowDataNetwork(Context context, boolean is) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // A fresh Editor per call means each setter applies only its own key, so setters called
        // one after another do not depend on each other.
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean(KEY_ALLOW_DATA_NETWORK, is);
        // apply() returns before the disk write finishes, so if the process is killed at once the
        // stored value may be lost.
        editor.apply();
    }

    /**
     * Defaults to true, so a fresh install reports true until setAllowDataNetwork(context, false)
     * has been stored.
     */
    public static boolean getAllowDataNetwork(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPref.getBoolean(KEY_ALLOW_DATA_NETWORK, true);
    }

    public static void setHeadsetDetect(Context context, boolean is) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean(KEY_HEADSET_DETECT, is);
        editor.apply();
    }

    /**
     * Defaults to false until setHeadsetDetect stores true.
     */
    public static boolean getHeadsetDetect(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPref.getBoolean(KEY_HEADSET_DETECT, false);
    }

    public static void setRestoreHardwareSettings(Context context, boolean is) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean(KEY_RESTORE_HARDWARE_SETTINGS, is);
        editor.apply();
    }


    /**
     * Defaults to true when the key has never been written.
     */
    public static boolean getRestoreHardwareSettings(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPref.getBoolean(KEY_RESTORE_HARDWARE_SETTINGS, true);
    }

    public static void setModeVersion(Context context, int value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putInt(KEY_MODE_VERSION, value);
        editor.apply();
    }

    /**
     * Returns 99 when the key was never written. Whatever int setModeVersion stored comes back
     * unchanged, with no range check.
     */
    public static int getModeVersion(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPref.getInt(KEY_MODE_VERSION, 99);
    }

    @SuppressWarnings("unused")
    public static void setDecoderMode(Context context, int value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putInt(KEY_DECODER_MODE, value);
        editor.apply();
    }

    /**
     * Uses contains() because getDecoderMode cannot tell a stored 1 from its default 1. For
     * example, before any setDecoderMode call this returns false while getDecoderMode returns 1.
     */
    public static boolean alreadyDecoderMode(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.contains(KEY_DECODER_MODE);
    }

    /**
     * Returns 1 when unset; call alreadyDecoderMode first to tell an explicit choice from this
     * default.
     */
    public static int getDecoderMode(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPref.getInt(KEY_DECODER_MODE, 1);
    }

    @SuppressWarnings("unused")
    public static void setRotation(Context context, int value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putInt(KEY_ROTATION, value);
        editor.apply();
    }

    /**
     * Returns 0 until setRotation stores a value. The int is returned as stored, so callers decide
     * what range is valid.
     */
    public static int getRotation(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPref.getInt(KEY_ROTATION, 0);
    }

    public static void setUseExtSDCard(Context context, boolean value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean(KEY_USE_EXT_SDCARD, value);
        editor.apply();
    }

    /**
     * Defaults to false until setUseExtSDCard stores true.
     */
    public static boolean getUseExtSDCard(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPref.getBoolean(KEY_USE_EXT_SDCARD, false);
    }

    public static void setIsAdmin(Context context, boolean value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean(KEY_IS_ADMIN, value);
        editor.apply();
    }

    /**
     * Defaults to false; whatever setIsAdmin last stored is returned as is.
     */
    public static boolean getIsAdmin(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPref.getBoolean(KEY_IS_ADMIN, false);
    }

    public static void setAllowMiracast(Context context, boolean value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean(KEY_ALLOW_MIRACAST, value);
        editor.apply();
    }

    /**
     * Defaults to false, like the capture, rate4x and non-DRM flags below.
     */
    public static boolean getAllowMiracast(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPref.getBoolean(KEY_ALLOW_MIRACAST, false);
    }

    public static void setAllowCapture(Context context, boolean value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean(KEY_ALLOW_CAPTURE, value);
        editor.apply();
    }

    public static boolean getAllowCapture(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPref.getBoolean(KEY_ALLOW_CAPTURE, false);
    }

    public static void setAllowRate4x(Context context, boolean value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean(KEY_ALLOW_RATE4X, value);
        editor.apply();
    }

    public static boolean getAllowRate4x(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPref.getBoolean(KEY_ALLOW_RATE4X, false);
    }

    public static void setAllowNonDRMAuth(Context context, boolean value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean(KEY_ALLOW_NON_DRM_AUTH, value);
        editor.apply();
    }

    public static boolean getAllowNonDRMAuth(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPref.getBoolean(KEY_ALLOW_NON_DRM_AUTH, false);
    }

    /**
     * Stored with putLong, so this key must be read with getLong as getPauseProgress does; getInt
     * on it would throw ClassCastException.
     */
    public static void setPauseProgress(Context context, long time) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putLong(KEY_PAUSE_PROGRESS, time);
        editor.apply();
    }

    /**
     * Returns 0 when nothing was saved, which a caller cannot tell apart from a stored 0.
     */
    public static long getPauseProgress(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPref.getLong(KEY_PAUSE_PROGRESS, 0);
    }

    @SuppressWarnings("unused")
    public static void setPauseWbiIndex(Context context, int value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putInt(KEY_PAUSE_WBI_INDEX, value);
        editor.apply();
    }

    /**
     * Returns 0 when unset, the same as a stored index of 0.
     */
    public static int getPauseWbiIndex(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPref.getInt(KEY_PAUSE_WBI_INDEX, 0);
    }

    /**
     * Passing null makes the Editor remove the key, after which getSubtitlesFile falls back to its
     * default.
     */
    public static void setSubTitlesFile(Context context, String value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString(KEY_SUBTITLES_FILE, value);
        editor.apply();
    }

    /**
     * Returns an empty string rather than null when the key is absent, so callers can use String
     * methods on the result without a null check.
     */
    public static String getSubtitlesFile(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPref.getString(KEY_SUBTITLES_FILE, "");
    }

    public static void setFastSeekTime(Context context, int value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putInt(KEY_FAST_SEEK_TIME, value);
        editor.apply();
    }

    /**
     * Returns 10 when unset. The stored int is returned unchanged and carries no unit here, so
     * callers decide how to scale it.
     */
    public static int getFastSeekTime(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPref.getInt(KEY_FAST_SEEK_TIME, 10);
    }

    public static void setPlayEndAlert(Context context, boolean value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean(KEY_PLAY_END_ALERT, value);
        editor.apply();
    }

    /**
     * Defaults to true until setPlayEndAlert(context, false) is stored.
     */
    public static boolean getPlayEndAlert(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPref.getBoolean(KEY_PLAY_END_ALERT, true);
    }

    public static void setUseDownloadNotification(Context context, boolean value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean(KEY_USE_DOWNLOAD_NOTIFICATION, value);
        editor.apply();
    }

    /**
     * Defaults to true when the key is absent.
     */
    public static boolean getUseDownloadNotification(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPref.getBoolean(KEY_USE_DOWNLOAD_NOTIFICATION, true);
    }

    public static void setUseSubtitles(Context context, boolean value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean(KEY_USE_SUBTITLES, value);
        editor.apply();
    }

    /**
     * Defaults to true; this key is separate from the subtitles file and track keys, so each flag
     * changes on its own.
     */
    public static boolean getUseSubtitles(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPref.getBoolean(KEY_USE_SUBTITLES, true);
    }

    /**
     * Stored as a float, so a value like 1.5f comes back exactly, while a value like 1.1f keeps
     * only float precision.
     */
    public static void setPlayRate(Context context, float time) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putFloat(KEY_PLAY_RATE, time);
        editor.apply();
    }

    /**
     * Returns 1.0f when no rate has been stored.
     */
    public static float getPlayRate(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPref.getFloat(KEY_PLAY_RATE, 1.0f);
    }

    public static void setFirstPlayerGuide(Context context, boolean value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean(KEY_FIRST_PLAYER_GUIDE, value);
        editor.apply();
    }

    /**
     * Defaults to true until setFirstPlayerGuide(context, false) is stored.
     */
    public static boolean getFirstPlayerGuide(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPref.getBoolean(KEY_FIRST_PLAYER_GUIDE, true);
    }

    public static void setDebug(Context context, boolean value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean(KEY_DEBUG, value);
        editor.apply();
    }

    /**
     * Defaults to false when the key is absent.
     */
    public static boolean getDebug(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPref.getBoolean(KEY_DEBUG, false);
    }

    @SuppressWarnings("unused")
    public static void setSubtitlesTrack(Context context, boolean value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean(KEY_SUBTITLES_TRACK, value);
        editor.apply();
    }

    /**
     * Defaults to true, unlike most other boolean flags here.
     */
    public static boolean getSubtitlesTrack(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPref.getBoolean(KEY_SUBTITLES_TRACK, true);
    }

    public static void setWindowPlayer(Context context, boolean value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean(KEY_WINDOW_PLAYER, value);
        editor.apply();
    }

    /**
     * Defaults to false when the key is absent.
     */
    public static boolean getWindowPlayer(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPref.getBoolean(KEY_WINDOW_PLAYER, false);
    }

    public static void setScreenOffPlay(Context context, boolean value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean(KEY_SCREEN_OFF_PLAY, value);
        editor.apply();
    }

    /**
     * Defaults to false until setScreenOffPlay stores true.
     */
    public static boolean getScreenOffPlay(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPref.getBoolean(KEY_SCREEN_OFF_PLAY, false);
    }

    public static void setHomeKeyClose(Context context, boolean is) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean(KEY_HOME_KEY_CLOSE, is);
        editor.apply();
    }

    /**
     * Defaults to true when the key is absent.
     */
    public static boolean getHomeKeyClose(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPref.getBoolean(KEY_HOME_KEY_CLOSE, true);
    }

    public static void setPlayerBrightness(Context context, float value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putFloat(KEY_PLAYER_BRIGHTNESS, value);
        editor.apply();
    }

    /**
     * Unlike the other getters, the fallback comes from the caller, so different call sites can
     * supply different defaults for the same unset key. Once setPlayerBrightness has stored a
     * value, defValue is ignored.
     */
    public static float getPlayerBrightness(Context context, float defValue) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPref.getFloat(KEY_PLAYER_BRIGHTNESS, defValue);
    }
}
