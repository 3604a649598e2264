package kr.ixtevio.lib.zoneplayer.gui.video;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRouter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.appcompat.app.AppCompatActivity;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.Wbi;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.PlayerDialog;
import kr.ixtevio.lib.zoneplayer.widget.RangeSeekBar;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;
import kr.ixtevio.lib.zoneplayer.widget.WbiAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaPlayerActivity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener,
        IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {

    /**
     * Held in a static field, so it is shared by every instance and outlives the activity; it has
     * to be set through setContentsData before the activity reads it.
     */
    private static ZonePlayerData data;

    // video control layout //
    private ImageView mPlayPause;
    private StrokeTextView mTitle;

    int currentWbiIndex;

    private boolean mShowing;

    /**
     * This is in milliseconds, so the control bar stays for 8 seconds after each interaction.
     */
    private static final int TIMEOUT_SHOW_CONTROLBAR = 8000;
    @SuppressWarnings("FieldCanBeLocal")
    private static final int TIMEOUT_POST_VOLUME_DELAY = 1000;

    @SuppressWarnings("unused")
    private int mUiVisibility;

    private View mFastForward;
    private View mFastRewind;

    @SuppressWarnings("unused")
    private boolean mLocked;

    private View mBackgroundLayout;

    @SuppressWarnings("FieldCanBeLocal")
    private DisplayMetrics mScreen;
    private RangeSeekBar<Integer> mSeekBar;

    private MediaPlayer player;

    private boolean mPlaying;

    private boolean mPaused;

    private MediaRouter mMediaRouter;

    private PopupWindow mPwMoreMenu;

    private PlayerDialog dialog;

    private String mCurrentSourceURL;

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // video setting //
    private SurfaceView surfaceView;

    private ContentsDatabase2 cb;

    private boolean sentLastLms;


    /**
     * Static, so it survives recreation of the activity. While it is true, further space-bar
     * presses are ignored.
     */
    private static boolean PRESSED_SPACE_BAR = false;

    private AudioManager mAudioManager;
    private int mAudioMax;
    private float mVol;
    private int mScreenWidth;
    private int mScreenHeight;

    PowerManager.WakeLock wakeLock;

    private ComponentName mMediaButtonReceiverComponent;

    float playerBrightness;

    private boolean mNetworkChangeAlert;
    private boolean mPlayCompleteDialog;

    boolean isViewDialog;
    private boolean isViewScale;

    private WbiAdapter wbiAdapter;

    private final Handler playerHandler;

    /**
     * The data is stored statically, so it must be set before the activity is started.
     */
    public static void setContentsData(ZonePlayerData data) {
        MediaPlayerActivity.data = data;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player_2);

        initView();
        initAnimation();

        mAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        mAudioMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // Media and headset buttons are routed to MediaButtonIntentReceiver, which reports back
        // through onMediaButtonTabbed.
        mMediaButtonReceiverComponent = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
        mAudioManager.registerMediaButtonEventReceiver(mMediaButtonReceiverComponent);

        // The hardware volume keys act on the music stream, the same stream the D-pad volume steps
        // change.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        cb = ContentsDatabase2.getInstance(getApplicationContext());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // hide the system bars again whenever they come back
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        int flag = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            flag |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            flag |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                        }
                        getWindow().getDecorView().setSystemUiVisibility(flag);
                    }
                }
            });
        } else {
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // Repeated reports of the same visibility are ignored. The controls are shown
                    // only when the bars come back while the overlay is hidden.
                    if (visibility == mUiVisibility)
                        return;
                    if (visibility == View.SYSTEM_UI_FLAG_VISIBLE && !mShowing && !isFinishing()) {
                        showOverlay(TIMEOUT_SHOW_CONTROLBAR);
                    }
                    mUiVisibility = visibility;
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mMediaRouter != null) {
            mediaRouterAddCallback(false);
        }

        // Timers are stopped first, before playback state changes, so none of them fires against a
        // paused player.
        stopAllTimerScheduler("close", currentWbiIndex);

        mPaused = true;
        mPlaying = false;

        if(surfaceView != null){
            surfaceView.setVisibility(View.GONE);
        }
        if (player != null) {
            player.pause();
            // The position is reset to the start, and onResume runs loadInitializer again rather
            // than continuing from here.
            player.seekTo(0);
        }
        if(dialog != null){
            dialog.dismiss();
            dialog = null;
        }

        // Released on every pause and a new lock acquired on every resume, so each visible period
        // holds exactly one lock.
        if(wakeLock != null){
            wakeLock.release();
        }
        // Saved on every pause and read back in onResume, so the chosen brightness carries over
        // between sessions.
        ConfigurationManager.setPlayerBrightness(getApplicationContext(), playerBrightness);
    }

    @Override
    protected void onResume() {
        super.onResume();

        loadInitializer();

        if (mMediaRouter != null) {
            mediaRouterAddCallback(true);
        }

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        mScreen = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mScreen);

        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = getResources().getDisplayMetrics().heightPixels;

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if(pm != null){
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "zone-player");
            wakeLock.acquire();
        }

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Falls back to the window's current brightness when nothing is stored.
        params.screenBrightness = ConfigurationManager.getPlayerBrightness(getApplicationContext(), params.screenBrightness);
        playerBrightness = params.screenBrightness;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        completeDestroy();
    }

    @Override
    public void onBackPressed() {
        // While locked, Back does nothing.
        if(mLocked){
            return;
        }
        dialogFinishDialog();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The surface is rescaled on rotation only while isViewScale is false.
        if(!isViewScale){
            initSurfaceScale();
        }
        playerHandler.sendEmptyMessage(3);
        if (mPwMoreMenu != null && mPwMoreMenu.isShowing()) {
            mPwMoreMenu.dismiss();
        }
        // Re-read because a rotation swaps width and height.
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        showOverlay(TIMEOUT_SHOW_CONTROLBAR);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // Volume changes only without Ctrl or Shift, so Shift+Up in onKeyDown changes
                // brightness alone and never both at once.
                if (!event.isCtrlPressed() && !event.isShiftPressed()) {
                    mBackgroundLayout.requestFocus();
                    showOverlay(TIMEOUT_SHOW_CONTROLBAR);
                    mVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    mVol += 1f;
                    // The volume is clamped to 0..mAudioMax. With a maximum of 15, a press at 15
                    // stays at 15 and a press at 0 stays at 0.
                    int newVol = (int) Math.min(Math.max(mVol, 0), mAudioMax);
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVol, 0);
                    showInfo(getString(R.string.volume) + "\u00A0" + Integer.toString(newVol), TIMEOUT_POST_VOLUME_DELAY);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (!event.isCtrlPressed() && !event.isShiftPressed()) {
                    mBackgroundLayout.requestFocus();
                    showOverlay(TIMEOUT_SHOW_CONTROLBAR);
                    mVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    mVol -= 1f;
                    int newVol = (int) Math.min(Math.max(mVol, 0), mAudioMax);
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVol, 0);
                    showInfo(getString(R.string.volume) + "\u00A0" + Integer.toString(newVol), TIMEOUT_POST_VOLUME_DELAY);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                mFastRewind.requestFocus();
                showOverlay(TIMEOUT_SHOW_CONTROLBAR);
                fastRewind();
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                mFastForward.requestFocus();
                showOverlay(TIMEOUT_SHOW_CONTROLBAR);
                fastForward();
                return true;
            case KeyEvent.KEYCODE_SPACE:
                // scan code 57 is the space bar of a hardware keyboard
                if (!PRESSED_SPACE_BAR && event.getScanCode() == 57) {

                    PRESSED_SPACE_BAR = true;
                    // Removing the pending message first keeps only one delayed message 18 in the
                    // queue, so repeated presses cannot stack several timers.
                    playerHandler.removeMessages(18);
                    playerHandler.sendEmptyMessageDelayed(18, 4000);

                    mPlayPause.requestFocus();
                    showOverlay(TIMEOUT_SHOW_CONTROLBAR);
                    if (player.isPlaying()) {
                        pausePlay();
                    } else {
                        resumePlay();
                    }
                }
                return true;
            case KeyEvent.KEYCODE_BACK:
                if(mLocked){
                    return true;
                }
                dialogFinishDialog();
                return true;
            case KeyEvent.KEYCODE_ESCAPE:
                dialogFinishDialog();
                return true;
            case KeyEvent.KEYCODE_ENTER:
                showOverlay(TIMEOUT_SHOW_CONTROLBAR);
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // Up and Down are always consumed here. Only Shift changes brightness on key down,
                // and the plain press is handled as volume in onKeyUp.
                if (event.isShiftPressed()) {
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    // Each step is 0.06, kept within 0.01..1.0. The shown level is
                    // round(brightness * 15): 0.5 + 0.06 = 0.56 shows 8, 1.0 shows 15 and 0.01
                    // shows 0.
                    lp.screenBrightness = Math.min(Math.max(lp.screenBrightness + 0.06f, 0.01f), 1.0f);
                    // Kept so that onPause can persist the level the user chose.
                    playerBrightness = lp.screenBrightness;
                    getWindow().setAttributes(lp);
                    showInfo(getString(R.string.brightness) + "\u00A0" + Math.round(lp.screenBrightness * 15), TIMEOUT_POST_VOLUME_DELAY);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (event.isShiftPressed()) {
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    lp.screenBrightness = Math.min(Math.max(lp.screenBrightness - 0.06f, 0.01f), 1.0f);
                    playerBrightness = lp.screenBrightness;
                    getWindow().setAttributes(lp);
                    showInfo(getString(R.string.brightness) + "\u00A0" + Math.round(lp.screenBrightness * 15), TIMEOUT_POST_VOLUME_DELAY);
                }
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch is consumed here.
        return true;
    }

    /**
     * This dispatches on the dialog state and the button result. isViewDialog is cleared first,
     * because every branch means the dialog has closed.
     */
    @Override
    public void onDialog(int state, int code, int result) {
        isViewDialog = false;
        if (state == 1) {
            if (result == 1) {
                new InitializeAsyncTask().execute(null, null, null);
            } else {
                finishActivity();
            }
        } else if (state == 2) {
            if (result == 1) {
                finishActivity();
            }
        } else if (state == 3) {
            mPlayCompleteDialog = false;
            // -1 replays the current source from 0, 0 moves on to the next item, and any other
            // result closes the player.
            if (result == -1) {
                startLoadingAnimation();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSeekBar.setCurrentValue(0);
                    }
                });
                preparePlayBack(mCurrentSourceURL, "0");
                initVariables();
            } else if (result == 0) {
                // The index is advanced before the lookup. The title shows it 1-based: index 2 of
                // 5 items reads "(3/5)".
                Wbi wbi = (Wbi) wbiAdapter.getItem(++currentWbiIndex);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTitle.setText(wbi.title + "(" + Integer.toString(currentWbiIndex + 1) + "/" + data.arrayListWbi.size() + ")");
                    }
                });
                player.stop();
                playerHandler.sendEmptyMessage(16);
            } else {
                finishActivity();
            }
        } else if (state == 5) {
            // 1 resumes from data.playCurTime, -1 restarts from 0, and anything else marks the
            // last LMS as sent and closes.
            if (result == 1) {
                preparePlayBack(mCurrentSourceURL, data.playCurTime);
            } else if (result == -1) {
                preparePlayBack(mCurrentSourceURL, "0");
            } else {
                sentLastLms = true;
                finishActivity();
            }
        } else if (state == 7) {
            mNetworkChangeAlert = false;
            if (result == 1) {
                resumePlay();
            } else {
                finishActivity();
            }
        } else if (state == 8) {
            if(result == 1) {
                updateStore();
            } else {
                sentLastLms = true;
                finishActivity();
            }
        } else if (state == 9) {
            finishActivity();
        } else if (state == 10) {
            finishActivity();
        } else if (state == 11) {
            finishActivity();
        } else if (state == 12) {
            finishActivity();
        } else if (state == 26) {
            finishActivity();
        } else if(state == 21){
            finishActivity();
        } else if(state == 43){
            finishActivity();
        } else if (result == 1) {
            sentLastLms = true;
            finishActivity();
        }
    }

    /**
     * A blank result is ignored. A body that is not valid JSON goes to the plain-text parser
     * instead.
     */
    @Override
    public void onAuthorization(String result) {
        if (StringUtil.isNotBlank(result)) {
            JSONObject jsonRes;
            try {
                jsonRes = new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
                parseAuthPlainResponse(result);
                return;
            }
            parseAuthResponse(jsonRes);
        }
    }

    @Override
    public void onParseMessage(int code, String message) {
        dialogError(code, message);
    }

    @Override
    public void onMediaButtonTabbed(String action, int state, int keyCode, int keyAction) {
        if(player != null){
            // When audio becomes noisy, playback is only paused and never resumed here.
            if (action.equalsIgnoreCase(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                if (player.isPlaying()) {
                    pausePlay();
                }
            } else if (action.equalsIgnoreCase(Intent.ACTION_MEDIA_BUTTON)) {
                // Only key-down is acted on, so one button press toggles once and not twice.
                if (keyAction == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                            || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                        if (player.isPlaying()) {
                            pausePlay();
                        } else {
                            resumePlay();
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                        fastRewind();
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
                        fastForward();
                    }
                }
            }
        }
    }
}
