package kr.ixtevio.lib.zoneplayer.gui.video;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRouter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media.session.MediaButtonReceiver;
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

@SuppressWarnings("deprecation")
public class MediaPlayer2Activity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {

    private static ZonePlayerData data;
    float playerBrightness;
    private SurfaceView surfaceView;
    private MediaPlayer player;
    private boolean mShowing;
    private boolean isViewScale;
    private int mAudioMax;
    private float mVol;
    private boolean mPlaying;
    private boolean mPaused;
    private int mUiVisibility;
    int currentWbiIndex;
    private String mCurrentSourceURL;
    private boolean mPlayCompleteDialog;
    private boolean mNetworkChangeAlert;
    boolean isViewDialog;
    private ContentsDatabase2 cb;
    private PopupWindow mPwMoreMenu;
    private boolean sentLastLms;
    PowerManager.WakeLock wakeLock;
    private DisplayMetrics mScreen;
    private int mScreenHeight;
    private int mScreenWidth;
    private static boolean PRESSED_SPACE_BAR = false;
    private WbiAdapter wbiAdapter;
    private MediaSessionCompat mMediaSessionCompat;
    private PlayerDialog dialog;

    private AudioManager mAudioManager;
    private View mBackgroundLayout;
    private View mFastRewind;
    private View mFastForward;
    private ImageView mPlayPause;
    private RangeSeekBar<Integer> mSeekBar;
    private StrokeTextView mTitle;
    private MediaRouter mMediaRouter;
    private final Handler playerHandler;
    private final MediaSessionCompat.Callback mMediaSessionCallback2;
    private boolean mLocked;

    /**
     * The session takes media button and transport control events through mMediaSessionCallback2.
     * It stays active until onDestroy releases it.
     */
    private void initMediaSession() {

        // Component for the media button receiver
        ComponentName mediaButtonReceiver = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);

        // Create a new MediaSession
        mMediaSessionCompat = new MediaSessionCompat(getApplicationContext(), "Tag", mediaButtonReceiver, null);
        mMediaSessionCompat.setCallback(mMediaSessionCallback2);
        mMediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mMediaSessionCompat.setActive(true);
    }

    /**
     * The data is kept in a static field, so it is shared by all instances of this activity and
     * stays after one is destroyed.
     */
    public static void setContentsData(ZonePlayerData d) {
        data = d;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player_2);

        // Set up the media session for media button events
        initMediaSession();

        // Set up the user interface.
        initView();

        initAnimation();

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mAudioMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Hardware volume keys then change the music stream, the same stream the arrow-key volume
        // control uses.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        cb = ContentsDatabase2.getInstance(getApplicationContext());

        if (Build.VERSION.SDK_INT >= 16)
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // On API 16 and later, the navigation bar is hidden again whenever the
                    // fullscreen flag clears. From API 19, immersive sticky mode lets swiped-in
                    // bars hide again on their own.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        int flags = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                        if (Build.VERSION.SDK_INT >= 19) {
                            flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                        }
                        getWindow().getDecorView().setSystemUiVisibility(flags);
                    }
                }
            });
        else
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // Below API 16 this only reacts to real changes. When the bars reappear, it
                    // shows the controls unless they are already visible or the activity is
                    // finishing.
                    if (visibility == mUiVisibility)
                        return;
                    if (visibility == 0 && !mShowing && !isFinishing()) {
                        showOverlay(8000);
                    }
                    mUiVisibility = visibility;
                }
            });

    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mMediaRouter != null)
            mediaRouterAddCallback(false);

        // Timers are stopped with "close" for the current item before the pause state and player
        // are changed.
        stopAllTimerScheduler("close", currentWbiIndex);
        mPaused = true;
        mPlaying = false;

        if (surfaceView != null) {
            surfaceView.setVisibility(View.GONE);
        }

        if (player != null) {
            player.pause();
            player.seekTo(0);
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        // The wake lock taken in onResume is released here, so the screen may dim again while the
        // activity is in the background.
        if (wakeLock != null) {
            wakeLock.release();
        }

        ConfigurationManager.setPlayerBrightness(getApplicationContext(), playerBrightness);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The initializer runs on every resume, not only on the first start.
        loadInitializer();

        if (mMediaRouter != null)
            mediaRouterAddCallback(true);

        final Window window = getWindow();
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        mScreen = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mScreen);
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = getResources().getDisplayMetrics().heightPixels;

        //KEEP AWAKE 설정
        PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // A new wake lock is created on each resume and held until onPause.
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "zone-player");
            wakeLock.acquire();
        }

        WindowManager.LayoutParams params = window.getAttributes();
        params.screenBrightness = ConfigurationManager.getPlayerBrightness(getApplicationContext(), params.screenBrightness);
        playerBrightness = params.screenBrightness;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        completeDestroy();
        if (mMediaSessionCompat != null) {
            mMediaSessionCompat.release();
            mMediaSessionCompat = null;
        }
    }

    @Override
    public void onBackPressed() {
        // While the controls are locked, the back button does nothing.
        if (!mLocked) {
            dialogFinishDialog();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // When isViewScale is false, the surface scale is recomputed for the new configuration.
        if (!isViewScale) {
            initSurfaceScale();
        }

        playerHandler.sendEmptyMessage(3);
        if (mPwMoreMenu != null) {
            if (mPwMoreMenu.isShowing()) {
                mPwMoreMenu.dismiss();
            }
        }

        // The cached screen size is read again, because the width and height swap on rotation.
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        showOverlay(8000);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (!mLocked) {
                    dialogFinishDialog();
                }
                return true;
            case KeyEvent.KEYCODE_SPACE: {
                // Scan code 57 is the physical space bar; message 18 clears the flag again
                if (!PRESSED_SPACE_BAR && event.getScanCode() == 57) {
                    PRESSED_SPACE_BAR = true;
                    playerHandler.removeMessages(18);
                    playerHandler.sendEmptyMessageDelayed(18, 4000L);

                    mPlayPause.requestFocus();
                    showOverlay(8000);
                    // This reads the player without a null check, so the space-bar toggle expects
                    // playback to be set up already.
                    if (player.isPlaying()) {
                        pausePlay();
                    } else {
                        resumePlay();
                    }
                }
                return true;
            }
            case KeyEvent.KEYCODE_ENTER:
                showOverlay(8000);
                return true;
            case KeyEvent.KEYCODE_EQUALS:
                showOverlay(8000);
                resetRate();
                return true;
            case KeyEvent.KEYCODE_ESCAPE:
                dialogFinishDialog();
                return true;

            case KeyEvent.KEYCODE_DPAD_UP:
                // Ctrl and Shift with up or down are handled in onKeyDown as rate and brightness
                // changes. The key release only has to be swallowed here so the volume does not
                // change too.
                if (event.isCtrlPressed() || event.isShiftPressed()) {
                    return true;
                }
                mBackgroundLayout.requestFocus();
                showOverlay(8000);
                mVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                mVol = mVol + 1;
                // One step up from the current stream volume, clamped to the range 0 to mAudioMax.
                // At a maximum of 15, a press at 15 stays at 15 and still shows the info.
                int volume_level = (int) Math.min(Math.max(mVol, 0), mAudioMax);
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume_level, 0);
                showInfo(getString(R.string.volume) + "\u00A0" + Integer.toString(volume_level), 1000);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (event.isCtrlPressed() || event.isShiftPressed()) {
                    return true;
                }
                mBackgroundLayout.requestFocus();
                showOverlay(8000);
                mVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                mVol = mVol - 1;
                volume_level = (int) Math.min(Math.max(mVol, 0), mAudioMax);
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume_level, 0);
                showInfo(getString(R.string.volume) + "\u00A0" + Integer.toString(volume_level), 1000);
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                mFastRewind.requestFocus();
                showOverlay(8000);
                fastRewind();
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                mFastForward.requestFocus();
                showOverlay(8000);
                fastForward();
                return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if (event.isShiftPressed()) {
                    WindowManager.LayoutParams lp = this.getWindow().getAttributes();
                    // Brightness moves in steps of 0.06 and is clamped to 0.01–1, so the window
                    // never goes fully dark. The stored playerBrightness is saved in onPause and
                    // read back in onResume.
                    lp.screenBrightness = Math.min(Math.max(lp.screenBrightness + 0.06f, 0.01f), 1f);
                    playerBrightness = lp.screenBrightness;
                    this.getWindow().setAttributes(lp);

                    // The level shown is brightness scaled to 0–15. For example, 0.5 gives 7.5,
                    // which rounds to 8; 1.0 gives 15; the 0.01 floor gives 0.
                    int currentBrightness = Math.round(lp.screenBrightness * (15));
                    showInfo(getString(R.string.brightness) + "\u00A0" + currentBrightness, 1000); //1sec
                } else if (event.isCtrlPressed()) {
                    showOverlay(8000);
                    setRateDelta(true);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (event.isShiftPressed()) {
                    WindowManager.LayoutParams lp = this.getWindow().getAttributes();
                    lp.screenBrightness = Math.min(Math.max(lp.screenBrightness - 0.06f, 0.01f), 1f);
                    playerBrightness = lp.screenBrightness;
                    this.getWindow().setAttributes(lp);

                    int currentBrightness = Math.round(lp.screenBrightness * (15));
                    showInfo(getString(R.string.brightness) + "\u00A0" + currentBrightness, 1000); //1sec
                } else if (event.isCtrlPressed()) {
                    showOverlay(8000);
                    setRateDelta(false);
                }
                break;
            default:
                return super.onKeyUp(keyCode, event);
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        // Every touch that reaches the activity is consumed here.
        return true;
    }

    @Override
    public void onDialog(int dialogType, int uid, int which) {
        // Every dialog answer first clears isViewDialog, whatever branch runs afterwards.
        isViewDialog = false;
        if (dialogType == 1) {
            if (which != 1) {
                finishActivity();
            } else {
                new InitializeAsyncTask().execute(new String[]{null, null, null});
            }
        } else if (dialogType == 2) {
            if (which == 1) {
                finishActivity();
            }
        } else if (dialogType == 3) {

            mPlayCompleteDialog = false;

            // For the play-complete dialog, -1 restarts the same source from position "0" and
            // resets the seek bar, 0 plays the next item in the list, and any other value
            // finishes.
            if (which == -1) {
                //*** 처음부터 플레이 시작 **/
                startLoadingAnimation();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSeekBar.setCurrentValue(0);
                    }
                });
                preparePlayBack(mCurrentSourceURL, "0");
                initVariables();
            } else if (which != 0) {
                //********* 종료 */
                finishActivity();
            } else {
                //*** Next WBI 재생 **/
                currentWbiIndex += 1;
                // The index is moved forward before the lookup. The title shows it 1-based, so
                // index 2 in a five-item list reads "(3/5)".
                final Wbi wbi = (Wbi) wbiAdapter.getItem(currentWbiIndex);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTitle.setText(wbi.title + "(" + (currentWbiIndex + 1) + "/" + data.arrayListWbi.size() + ")");
                    }
                });
                player.stop();
                playerHandler.sendEmptyMessage(16);
            }
        } else if (dialogType == 5) {
            // -1 starts from the beginning and 1 resumes from data.playCurTime. Any other choice
            // finishes with sentLastLms set.
            if (which == -1) {
                preparePlayBack(mCurrentSourceURL, "0");
            } else if (which == 1) {
                preparePlayBack(mCurrentSourceURL, data.playCurTime);
            } else {
                sentLastLms = true;
                finishActivity();
            }
        } else if (dialogType == 7) {
            mNetworkChangeAlert = false;
            if (which == 1) {
                resumePlay();
            } else {
                finishActivity();
            }
        } else if (dialogType == 8) {
            if (which == 1) {
                updateStore();
            } else {
                sentLastLms = true;
                finishActivity();
            }
        } else if (dialogType == 9) {
            finishActivity();
        } else if (dialogType == 10) {
            finishActivity();
        } else if (dialogType == 11) {
            finishActivity();
        } else if (dialogType == 12) {
            finishActivity();
        } else if (dialogType == 26) {
            finishActivity();
        } else if (dialogType == 21) {
            finishActivity();
        } else if (dialogType == 43) {
            finishActivity();
        } else if (dialogType == 42) {
            if (which == 1) {
                showOverlayPermissionWindow();
            }
        } else if (dialogType == 4) {
            finishActivity();
        } else if (which == 1) {
            sentLastLms = true;
            finishActivity();
        }
    }

    @Override
    public void onAuthorization(String response) {
        // Blank responses are dropped. A body that is not valid JSON is handed to the plain-text
        // parser instead of failing.
        if (StringUtil.isNotBlank(response)) {
            try {
                JSONObject jsonRes = new JSONObject(response);
                parseAuthResponse(jsonRes);
            } catch (JSONException e) {
                e.printStackTrace();
                parseAuthPlainResponse(response);
            }
        }
    }

    @Override
    public void onParseMessage(int dialog, String message) {
        dialogError(dialog, message);
    }

    @Override
    public void onMediaButtonTabbed(String type, int state, int keyCode, int action) {
        // Headset events that arrive before the player exists are ignored.
        if (player != null) {
            // Audio becoming noisy, for example when headphones are unplugged, only pauses and
            // never resumes.
            if (type.equalsIgnoreCase(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                if (player.isPlaying()) {
                    pausePlay();
                }
            } else if (type.equalsIgnoreCase(Intent.ACTION_MEDIA_BUTTON)) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        // Action 0 is KeyEvent.ACTION_DOWN. Only the press acts, so a
                        // press-and-release pair toggles once, not twice.
                        if (action == 0) {
                            if (player.isPlaying()) {
                                pausePlay();
                            } else {
                                resumePlay();
                            }
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        if (action == 0) {
                            fastForward();
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        if (action == 0) {
                            fastRewind();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
