/*
 * Splash screen that hides the system bars, waits briefly on a background thread, then picks the
 * next screen. It goes to MainActivity when the guide has been completed and storage write
 * permission is held, and to GuideActivity otherwise. Both routes fade and finish this activity,
 * so Back does not return to the splash. It also serves as a dialog listener: a CustomDialog
 * created with id 1001 reports the user's choice to onDialog, where result 1 opens the store
 * listing and any other result closes the activity.
 */
package app.soldavel.player;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.soldavel.player.utils.PreferenceUtil;
import app.soldavel.player.widgets.CustomDialog;

import java.util.Locale;

import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;

public class IntroActivity extends AppCompatActivity implements AppInterface, BaseDialogListener {
    /*
        splash 전용
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_intro);

        // Bar 표시 안되게 가리기
        removeControlBar();

        // Start AsyncTask.
        new IntroAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDialog(int state, int code, int result) {
        // 1001 is the id that dialogUpdate passes to CustomDialog, so only that update prompt is
        // handled here; other dialog states are ignored.
        if (state == 1001) {
            switch (result) {
                case 1:
                    updateStore();
                    break;
                default:
                    finish();
            }
        }
    }

    private class IntroAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The 600 ms sleep runs off the main thread and only sets how long the splash
                // stays visible; an interruption just ends the wait early.
                Thread.sleep(600);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Both checks run in onPostExecute, on the main thread, because each branch leads
            // straight to starting an activity.
            boolean isIntro = PreferenceUtil.getInstance(getApplicationContext())
                    .getBoolean(AppInterface.PreferenceKey.IS_GUIDE, false);

            // 가이드를 마쳤고 권한이 허용된 경우 메인으로 이동
            if (isIntro && checkPermission()) {
                startMainActivity();
            } else {
                // 그 외에는 가이드 표시
                startGuideActivity();
            }
        }
    }

    private void removeControlBar() {
        // Flags are combined with OR; below Jelly Bean the value stays 0, which leaves the bars
        // visible.
        int option = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Jelly Bean Or Later
            option |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        // Sticky immersive mode lets the bars reappear on a swipe and then hide again
        // automatically, without clearing the fullscreen flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // KitKat Or Later
            option |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(option);
    }

    void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    void startGuideActivity() {
        Intent intent = new Intent(this, GuideActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    void versionCheck() {
    }

    public void setLocaleConfiguration(String localeString){
        Locale mLocale = new Locale(localeString);
        Configuration mConfiguration = new Configuration();
        mConfiguration.locale = mLocale;

        getResources().updateConfiguration(mConfiguration, null);
    }

    private void updateStore() {
        // The activity is finished first, so the store page opens in its place and the splash is
        // not left on the back stack.
        finish();

        if (getPackageName() == null) {
            return;
        }
        // The package name is appended directly to the store URL resource to address this app's
        // own listing.
        Uri uri = Uri.parse(
                getResources().getString(R.string.url_play_store) + getPackageName());
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(it);
    }

    private void dialogUpdate(String message) {
        CustomDialog dialog = CustomDialog.getInstance(1001, -1, message, this);
        dialog.show(getSupportFragmentManager(), "download-dialog");
    }

    /**
     Is the API level 23 + and is the permission accepted
     */
    public boolean checkPermission() {
        // Below API 23, permissions are granted at install time, so the check returns true right
        // away; from API 23 on, the runtime grant state decides.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
