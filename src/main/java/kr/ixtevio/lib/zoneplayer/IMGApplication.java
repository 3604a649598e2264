/*
 * Sets up process-wide state when the application starts. This includes a static context, an
 * optional locale override read from default shared preferences, the content file manager and
 * database singletons, and a local HTTP server from LibZoneDRM. The server's started flag and port
 * are kept in static fields. The server is stopped in onTerminate, and the bitmap cache is cleared
 * on low memory.
 */
package kr.ixtevio.lib.zoneplayer;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDex;

import java.util.Locale;

import kr.co.ixtevio.lib.zonedrm.LibZoneDRM;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentFileManager;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.util.BitmapCache;
import kr.ixtevio.lib.zoneplayer.util.Lib;

public class IMGApplication extends Application {

    /**
     * Assigned in onCreate, so it is null for code that runs before the application is created.
     */
    public static Context context;
    private static IMGApplication instance;


    public static final int REQ_CODE_OVERLAY_PERMISSION = 9999;

    /**
     * Start flag and port of the local HTTP server; the port only means something while the flag
     * is true.
     */
    static public boolean mZoneHttpDStart;
    static public int mZoneHttpDPort;


    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        context = getApplicationContext();

        // 사용자 선택 언어설정값이 있으면 해당 언어로 업데이트
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String strLocale = pref.getString("set_locale", "");
        // An empty value leaves the system locale alone. Examples: zh-TW gives Traditional
        // Chinese, zh-CN or zh gives China, pt-BR and bn-IN keep their region, and en-US is cut to
        // the language en.
        if (!strLocale.equals("")) {
            Locale locale;
            if (strLocale.equals("zh-TW")) {
                locale = Locale.TRADITIONAL_CHINESE;
            } else if (strLocale.startsWith("zh")) {
                locale = Locale.CHINA;
            } else if (strLocale.equals("pt-BR")) {
                locale = new Locale("pt", "BR");
            } else if (strLocale.equals("bn-IN") || strLocale.startsWith("bn")) {
                locale = new Locale("bn", "IN");
            } else {
                if (strLocale.contains("-")) {
                    strLocale = strLocale.substring(0, strLocale.indexOf('-'));
                }
                locale = new Locale(strLocale);
            }

            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            // Updates the base context resources, so strings loaded after this use the chosen
            // locale.
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }




        // content file manager 및 db 초기화
        ContentFileManager.getInstance(this);
        ContentsDatabase2.getInstance(this);



        // ZoneHttpD 시작
        mZoneHttpDStart = startZoneHttpD();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        destroyZoneHttpD();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        BitmapCache.getInstance(getApplicationContext()).clear();
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext so that classes from secondary dex files can load before
        // onCreate.
        MultiDex.install(this);
    }

    public static Context getContext() {
        return instance;
    }

    public static Resources getAppResources() {
        if(instance == null) {
            return null;
        }
        return instance.getResources();
    }

    /*
     * ZoneHttpD 시작
     */
    private boolean startZoneHttpD() {
        // Prevents a second start. A startHttpd result of 0 is success and stores the port; any
        // other code is shown in a toast and reported as not started.
        if (mZoneHttpDStart) return true;

        LibZoneDRM drm = new LibZoneDRM(getApplicationContext());
        int nError = drm.startHttpd("/");
        if (nError == 0) {
            mZoneHttpDPort = drm.getPort();
            return true;

        } else {
            Lib.toaster(getApplicationContext(), "ZoneHttpD 시작 오류: " + nError);
            return false;
        }
    }

    /*
     * ZoneHttpD 종료
     */
    private void destroyZoneHttpD() {
        // Stops only a server recorded as started, and clears the flag so that a later start can
        // run again.
        if (mZoneHttpDStart) {
            LibZoneDRM drm = new LibZoneDRM(getApplicationContext());
            drm.stopHttpd();
            mZoneHttpDStart = false;
        }
    }


}
