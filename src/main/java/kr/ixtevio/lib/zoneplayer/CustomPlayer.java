/*
 * Entry activity that takes a view intent, decides where the media should play, passes the data
 * URI on and then closes itself. init runs from onCreate and routes by the URI scheme and saved
 * settings. The base scheme opens MediaPlayerActivity, the window-player setting starts the popup
 * service through WindowPlayerTask, and otherwise the saved decoder mode picks a full-screen
 * player activity. When overlay permission is missing, a PlayerDialog is shown and onDialog closes
 * the activity afterwards.
 */
package kr.ixtevio.lib.zoneplayer;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParser;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.video.ExoPlayer2Activity;
import kr.ixtevio.lib.zoneplayer.gui.video.MediaPlayer2Activity;
import kr.ixtevio.lib.zoneplayer.gui.video.MediaPlayerActivity;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.popup.PopupPlayerService;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.PlayerDialog;

public class CustomPlayer extends FragmentActivity implements BaseInterface, IntentDataParserListener, BaseDialogListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init();

    }

    @Override
    public void onParseMessage(int what, String msg) {
        // A what of 1 marks a response error and any other value a parsing error; both toasts use
        // the static application context rather than this activity.
        if (what == 1) {
            Lib.toaster(IMGApplication.context, "응답 오류: " + msg, Toast.LENGTH_LONG);
        } else {
            Lib.toaster(IMGApplication.context, "파싱 오류: " + msg, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onDialog(int type, int index, int sub) {
        // overlay permission dialog answered with yes
        if (type == 42 && sub == 1) {
            showOverlayPermissionWindow();
        }

        // Finishes for every answer, so declining the overlay prompt leaves the intent unplayed;
        // after a yes the settings screen has already been launched.
        finish();
    }

    private void init() {
        // When Lib.checkVirtual() returns false the activity is marked to finish before any
        // routing, and the toast after finish still runs.
        if (!Lib.checkVirtual()) {
            finish();
            Lib.toaster(getApplicationContext(), R.string.toast_detect_virtual);
            return;
        }

        ConfigurationManager.setRestoreHardwareSettings(getApplicationContext(), false);

        Intent intent = getIntent();
        int decoderType;

        // An intent with no data URI skips all routing and falls through to the final finish.
        if (intent != null && intent.getData() != null) {
            decoderType = ConfigurationManager.getDecoderMode(this);

            // base player scheme
            if (StringUtil.equals(intent.getData().getScheme(), getString(R.string.scheme_player_base))) {

                // The base scheme ignores the decoder mode and the window-player setting and
                // always opens MediaPlayerActivity with the same URI, limited to this package.
                Intent player_intent = new Intent(this, MediaPlayerActivity.class);
                player_intent.setAction(Intent.ACTION_VIEW);
                player_intent.setPackage(getPackageName());
                player_intent.setData(intent.getData());
                startActivity(player_intent);


                finish();
                return;

            } else if (ConfigurationManager.getWindowPlayer(getApplicationContext())) {
                // Overlay permission is checked at runtime only from API 23; older versions start
                // the popup task directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(getApplicationContext())) {
                        dialogOverlayPermission();
                    } else {
                        new WindowPlayerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                } else {
                    new WindowPlayerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                // Returns without finishing because onDialog or WindowPlayerTask.onPostExecute
                // calls finish once the dialog or the background step is done.
                return;

            } else {


                Intent player_intent;
                // Mode 0 opens MediaPlayer2Activity from API 23 and MediaPlayerActivity below it;
                // any other value, such as 1, opens ExoPlayer2Activity.
                if (decoderType == 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        player_intent = new Intent(this, MediaPlayer2Activity.class);
                    } else {
                        player_intent = new Intent(this, MediaPlayerActivity.class);
                    }
                } else {
                    player_intent = new Intent(this, ExoPlayer2Activity.class);
                }


                player_intent.setAction(Intent.ACTION_VIEW);
                player_intent.setPackage(getPackageName());
                player_intent.setData(intent.getData());

                startActivity(player_intent);
            }
        }
        finish();


    }

    /**
     * Passes this activity as the parser listener, so parse problems reach onParseMessage as
     * toasts while the result is cast to ZonePlayerData.
     */
    private ZonePlayerData initData() {
        Intent intent = getIntent();
        IntentDataParser intentDataParser = new IntentDataParser(getApplicationContext(), intent, this);
        return (ZonePlayerData) intentDataParser.parseIntentData();

    }

    private void dialogOverlayPermission() {
        // If the activity is already closing, no dialog is shown and nothing more is needed.
        if(isFinishing()) {
            return;
        }

        PlayerDialog dialog = PlayerDialog.getInstance(42, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }


    public void showOverlayPermissionWindow() {
        // The package: URI opens the overlay settings for this app only; the request code comes
        // from IMGApplication.
        Intent intent = new Intent( Settings.ACTION_MANAGE_OVERLAY_PERMISSION , Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, IMGApplication.REQ_CODE_OVERLAY_PERMISSION);
    }

    /**
     * Parses the intent on the thread pool executor, then starts PopupPlayerService from
     * onPostExecute on the main thread.
     */
    private class WindowPlayerTask extends AsyncTask<Void, Void, ZonePlayerData> {

        @Override
        protected ZonePlayerData doInBackground(Void... voids) {
            return initData();
        }

        @Override
        protected void onPostExecute(ZonePlayerData data) {
            super.onPostExecute(data);
            // On a null result no popup is started, but the activity still finishes.
            if(data != null) {
                PopupPlayerService popupPlayerService = new PopupPlayerService();
                popupPlayerService.startService(getApplicationContext(), data);
            }
            finish();
        }
    }


}
