package kr.ixtevio.lib.zoneplayer.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CoderResult;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Small static helpers shared by the player, the download service and the app: logging, toasts,
 * device and app facts, network state and time/rate formatting.
 */
public class Lib {
    private static final String TAG = "ZonePlayer";
    private static final String PREF_DEVICE_UUID = "device-uuid";

    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void toaster(Context context, String msg) {
        toaster(context, msg, Toast.LENGTH_SHORT);
    }

    public static void toaster(Context context, int resId) {
        toaster(context, context.getString(resId), Toast.LENGTH_SHORT);
    }

    public static void toaster(Context context, int resId, int duration) {
        toaster(context, context.getString(resId), duration);
    }

    public static void toaster(Context context, String msg, int duration) {
        if (context != null) {
            Runnable show = () -> Toast.makeText(context, msg, duration).show();
            // A toast needs the main thread's Looper: from any other thread it is posted there.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                show.run();
            } else {
                new Handler(Looper.getMainLooper()).post(show);
            }
        }
    }

    /**
     * A device id that stays the same for this installation: a UUID made from the ANDROID_ID when
     * there is one, else a random UUID, kept in the preferences.
     */
    public static String getDeviceUUID(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String uuid = pref.getString(PREF_DEVICE_UUID, null);
        if (StringUtil.isBlank(uuid)) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            uuid = StringUtil.isNotBlank(androidId)
                    ? UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)).toString()
                    : UUID.randomUUID().toString();
            pref.edit().putString(PREF_DEVICE_UUID, uuid).apply();
        }
        return uuid;
    }

    public static String getModelName() {
        return Build.MODEL;
    }

    public static String getOsName() {
        return Build.VERSION.RELEASE;
    }

    public static String getAppVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getAppName(Context context) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** h:mm:ss, or m:ss under an hour. */
    public static String millisToString(long millis) {
        return millisToString(millis, false);
    }

    /** m:ss with the minutes running past 59. */
    public static String millisToStringWithoutHour(long millis) {
        return millisToString(millis, true);
    }

    private static String millisToString(long millis, boolean withoutHour) {
        boolean negative = millis < 0;
        long seconds = Math.abs(millis) / 1000;
        long hours = seconds / 3600;
        long minutes = withoutHour ? seconds / 60 : (seconds / 60) % 60;
        String sign = negative ? "-" : "";
        if (!withoutHour && hours > 0) {
            return String.format(Locale.US, "%s%d:%02d:%02d", sign, hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%s%d:%02d", sign, minutes, seconds % 60);
    }

    /** hh:mm:ss of a time in milliseconds. */
    public static String getHourTimeFormat(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /** A play rate as shown to the user: one decimal, "1.0", "1.2". */
    public static String formatRateString(float rate) {
        return String.format(Locale.US, "%.1f", rate);
    }

    /** Rounds to two decimals. */
    public static float formatFloat(float value) {
        return Math.round(value * 100f) / 100f;
    }

    public static boolean isRunningProcess(Context context, String processName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am == null ? null : am.getRunningAppProcesses();
        if (list != null) {
            for (ActivityManager.RunningAppProcessInfo info : list) {
                if (StringUtil.startsWith(info.processName, processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** True when the installed app's version is lower than the required one (dotted numbers). */
    public static boolean isLowerReqVersion(Context context, String reqVersion) {
        String[] app = String.valueOf(getAppVersionName(context)).split("\\.");
        String[] req = reqVersion.trim().split("\\.");
        for (int i = 0; i < Math.max(app.length, req.length); i++) {
            int a = i < app.length ? parseIntOrZero(app[i]) : 0;
            int r = i < req.length ? parseIntOrZero(req[i]) : 0;
            if (a != r) {
                return a < r;
            }
        }
        return false;
    }

    private static int parseIntOrZero(String s) {
        try {
            return Integer.parseInt(s.replaceAll("[^0-9]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A device without hardware back and home keys draws a navigation bar. */
    public static boolean hasNavBar() {
        return !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK) || !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
    }

    /** False on an emulator: its build names carry the emulator's marks. */
    public static boolean checkVirtual() {
        return !(Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || Build.PRODUCT.contains("sdk"));
    }

    /**
     * The charset of a text file when it can be told: a byte order mark, or bytes that are valid
     * UTF-8. Null when unknown.
     */
    public static String getFileEncoding(File file) {
        byte[] bytes;
        try (InputStream in = new FileInputStream(file)) {
            bytes = new byte[(int) Math.min(file.length(), 64 * 1024)];
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) break;
                read += n;
            }
        } catch (IOException e) {
            return null;
        }
        if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF) {
            return "UTF-8";
        }
        if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xFE) {
            return "UTF-16LE";
        }
        if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFE && (bytes[1] & 0xFF) == 0xFF) {
            return "UTF-16BE";
        }
        // When only the head of the file was read, a character split at the cut is not an error.
        CoderResult result = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes),
                CharBuffer.allocate(bytes.length), file.length() <= bytes.length);
        return result.isError() ? null : "UTF-8";
    }

    /** The per-device code derived from the device id and a code: eight digits of their SHA-256. */
    public static String getAdminCode(String uuid, String code) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((uuid + ":" + code).getBytes(StandardCharsets.UTF_8));
            long value = 0;
            for (int i = 0; i < 8; i++) {
                value = (value << 8) | (digest[i] & 0xFF);
            }
            return String.format(Locale.US, "%08d", Math.abs(value % 100000000L));
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
