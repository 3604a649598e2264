package kr.ixtevio.lib.zoneplayer.gui.video;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRouter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import kr.ixtevio.lib.zoneplayer.IMGApplication;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.data.BookmarkSimpleList;
import kr.ixtevio.lib.zoneplayer.data.IndexData;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParser;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.LMSDTO;
import kr.ixtevio.lib.zoneplayer.data.MrlData;
import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.data.Wbi;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.gui.download.LMSDBHelper;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.BookmarkDeleteListener;
import kr.ixtevio.lib.zoneplayer.interfaces.BookmarkSelectListener;
import kr.ixtevio.lib.zoneplayer.interfaces.EditTextDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.IndexSelectListener;
import kr.ixtevio.lib.zoneplayer.interfaces.SingleChoiceDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.SubtitlesLangSelectListener;
import kr.ixtevio.lib.zoneplayer.interfaces.WbiSelectListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.popup.PopupPlayerService;
import kr.ixtevio.lib.zoneplayer.subtitles.MediaTimeProvider;
import kr.ixtevio.lib.zoneplayer.subtitles.MultiSmiTrack;
import kr.ixtevio.lib.zoneplayer.subtitles.SmiData;
import kr.ixtevio.lib.zoneplayer.subtitles.SubtitlesFileManager;
import kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeTrack;
import kr.ixtevio.lib.zoneplayer.subtitles2.model.SubtitlesCue;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.HttpUrlUtil;
import kr.ixtevio.lib.zoneplayer.util.HttpUtil;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.OkHttpResponse;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.util.WeakHandler;
import kr.ixtevio.lib.zoneplayer.widget.BookmarkAdapter;
import kr.ixtevio.lib.zoneplayer.widget.EditTextDialog;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.PlayerDialog;
import kr.ixtevio.lib.zoneplayer.widget.RangeSeekBar;
import kr.ixtevio.lib.zoneplayer.widget.SingleChoiceDialog;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;
import kr.ixtevio.lib.zoneplayer.widget.SubtitlesLangAdapter;
import kr.ixtevio.lib.zoneplayer.widget.WbiAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Video Player using Android MediaPlayer API.
 *
 * Player screen holding one MediaPlayer, its overlay controls, screen lock, A-B repeat section,
 * pinch zoom and swipe seeking. Overlay timers and repeat and subtitle checks run as numbered
 * messages on playerHandler.
 *
 * Video player screen built on MediaPlayer: playback controls, an optional forward-seek limit,
 * subtitle loading, playback-time counting and an auth request.
 */
@SuppressWarnings("deprecation")
public class MediaPlayerActivity extends	AppCompatActivity implements BaseDialogListener, AuthorizationListener,
        IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener{
    // 画面比率の種類(0〜6)
    private int mCurrentSize = 0;

    final float SCALE_MIN = 0.5f;
    final float SCALE_MAX = 2.0f;

    /**
     * Last system UI visibility seen by the pre-Jelly-Bean listener in onCreate; starting at -1
     * means the first callback never matches it and is always handled.
     */
    private int mUiVisibility = -1;
    /****************************************************************************
	 * Main Object
	 *******************************************************************************/
    // GUI
    private SurfaceView surfaceView; // View for playing video
    private View mMore;
    View skipPrev; // 前のWBIが存在すれば表示
    View skipNext; // 次のWBIが存在すれば表示
    private StrokeTextView mSubtitlesView;// 字幕の表示部分
	private PopupWindow mPwSubtitles;

	// Media Player
	private static ZonePlayerData data = null;
    /**
     * Created lazily by whichever runs first, surfaceCreated or loadInitializer, with the same
     * five listeners; set to null after release in completeDestroy and in message 7 when an error
     * arrives while paused, so code that runs later checks it for null.
     */
    private MediaPlayer player;
    private AudioManager mAudioManager;

    /**
     * Two subtitle pipelines exist side by side: when ConfigurationManager.getSubtitlesTrack is
     * false, mSmiTrack is fed through mMediaTimeProvider; when true, mediaTimeTrack is fed through
     * mediaTimeProvider2. Every subtitle call in this class reads that setting to pick one pair.
     */
    private PlayerMediaTimeProvider mMediaTimeProvider = new PlayerMediaTimeProvider();
    private MultiSmiTrack           mSmiTrack = new MultiSmiTrack();
    private PlayerMediaTimeProvider2 mediaTimeProvider2 = new PlayerMediaTimeProvider2();
    private MediaTimeTrack mediaTimeTrack = new MediaTimeTrack();
    /**
     * Creates the cache files for streamed subtitles in SubtitlesInitTask; completeDestroy deletes
     * them unless the media is a download play.
     */
    private SubtitlesFileManager mSubtitlesFileMgr = new SubtitlesFileManager(this);

	// handlers
    private final Handler playerHandler = new MediaPlayerHandler(this);

    /*****************************************************************************
	 * Check Value
	 ********************************************************************************/
	private boolean mPrepared = false; // 再生準備が完了したか
	/**
	 * Besides a user pause, set true by onPause and just before a Wbi switch stops the player;
	 * loadInitializer and InitializeAsyncTask read it to take the resume path (saved Wbi index and
	 * pause progress), and both showOverlay forms do nothing while it is set. startPlayBack clears
	 * it.
	 */
	private boolean mPaused = false; // 一時停止ならtrueとする.
	private boolean mDragging = false; // シークバーをタッチ中か
	private boolean mExistSubtitles = false; // 簡易字幕が存在するか
	/**
	 * The study and rate timers count only while this is true together with !mFinished and
	 * !mPaused.
	 */
	private boolean mPlaying = false; // playerが再生中か確認する
	/**
	 * Set by preparePlayBack when the requested start second is above 0; onPrepared then posts
	 * message 6, which seeks to mPlaySeekPosition after starting, instead of message 5.
	 */
	private boolean mPlaySeek = false; // メディアの途中から再生
	private boolean mLocked = false; // 画面ロック中か
	private boolean mShowing; // オーバーレイ表示中か
	private boolean needHoldProcess = false; // ポップアップ再生へ移行するときにtrue
	private boolean isViewClosedCaption = false; // 字幕を表示しているか
	private boolean mDisplayRemainingTime = false; // 残り時間を表示するか

    /**
     * Index into data.arrayListWbi of the entry playing; moved by the prev/next buttons, the Wbi
     * list and the next-entry choice of the end dialog, and saved with setPauseWbiIndex by
     * stopAllTimerScheduler so a resume reopens the same entry.
     */
    int currentWbiIndex;
    /**
     * Cleared in InitializeAsyncTask.onPreExecute and set again from the chosen Wbi or Mrl entry
     * before preparePlayBack; the popup-player handoff and the replay branch of onDialog reuse it.
     */
    private String mCurrentSourceURL;
    /**
     * Window brightness in 0.01..1.0 as last set by a gesture or key; onPause saves it and
     * onResume reads it back.
     */
    float playerBrightness;
/*********************************************************************
	 * 画面タッチ時などの滑らかな動作のための要素
	 *******************************************************************/
    // 画面の高さと横幅
    private int mScreenWidth;
    /**
     * Refreshed in onResume and onConfigurationChanged; the touch code uses both sizes to scale
     * swipes and to ignore gestures that start within 40 px of the top or bottom edge.
     */
    private int mScreenHeight;

    // Playerの高さと横幅
    private int mVideoHeight;
    /**
     * Set from onVideoSizeChanged; while either is 0, changeSurfaceSize returns without resizing.
     */
    private int mVideoWidth;

    // タッチ位置の保存
    private float mTouchX;
    /**
     * Finger position at ACTION_DOWN; every move delta is measured from here, so deltas are
     * cumulative for the gesture rather than per event.
     */
    private float mTouchY;
    /** 画像拡大モード */
    private boolean isViewScale;
    /**
     * Set once a second pointer appears and cleared by the next ACTION_UP, so lifting the fingers
     * after a pinch neither toggles the overlay nor commits a seek.
     */
    private boolean isMultiTouch;

    // スクロールの判定値
    private boolean mChangePosition;
    /**
     * At most one of these three becomes true per gesture, chosen on the first move past 80 px;
     * ACTION_DOWN clears all of them.
     */
    private boolean mChangeVolume;
    private boolean mChangeBrightness;
    /**
     * Stream volume and 0..255 brightness at the moment the gesture mode was chosen; each move
     * applies its total delta to these starting values rather than to the current ones.
     */
    private int mGestureDownVolume;
    private float mGestureDownBrightness;

	/****************************************************************************
	 * End Value
	 *****************************************************************************/

	/** arrayListを追加したBookmarkList */
	private BookmarkSimpleList mBookmarkSimpleList;
	private WbiAdapter wbiAdapter;
	/** 累積視聴時間 */
	private long mStudyTime;
	/** 視聴可能時間(ミリ秒) */
	private long mMaxTime;
	/** 現在の再生位置 */
	private int mCurrentPosition;

	/****************************************************************************
	 * MISC
	 *****************************************************************************/
	// 視聴可能時間を超えるシークを制限する
	private boolean mUseMaxTime;

	// MISC 画面回転
    private TextView mTvRotation;

	// MISC 画面比率
    private ImageView mRatio;

    // MISC スキップ
    private TextView mTvSkipTime;
    /**
     * Seconds jumped by fast forward and rewind; the settings dialog only accepts 5 to 60.
     */
    private int mSkipTime;

    /**
     * Index into data.arrayListMrl for the chosen video quality; message 15 reloads from it and
     * the LMS record reports its title.
     */
    int videoQualityIndex;

    /****************************************************************************
	 * GUI(TextView with OutLine)
	 ****************************************************************************/
	private StrokeTextView mTitle; // タイトル
	private StrokeTextView mTime; // 現在の再生時刻表示
	/****************************************************************************
	 * GUI(PopupWindow)
	 *****************************************************************************/

	private PopupWindow mPwMoreMenu;
	private PopupWindow mPwBookmark;

	/****************************************************************************
	 * GUI(操作ボタン)
	 *****************************************************************************/
	private ImageView mPlayPause; // 再生と一時停止を切り替える

	private SubtitlesLangAdapter mSubtitlesAdapter;
	TextView tvSubtitlesTitle;

    /**
     * Overlay auto-hide delay in ms; most call sites pass the same 8000 as a literal.
     */
    private static final int TIMEOUT_SHOW_CONTROLBAR = 8000;
    @SuppressWarnings("FieldCanBeLocal")
    private static final int TIMEOUT_POST_VOLUME_DELAY = 1000;

    private View mFastForward;
    private View mFastRewind;

    @SuppressWarnings("FieldCanBeLocal")
    private DisplayMetrics mScreen;
    /**
     * Its minimum thumb tracks the playback position in ms; setRangeValues sets 0..duration once
     * playback starts, and setRepeatRange also keeps the A-B repeat marks.
     */
    private RangeSeekBar<Integer> mSeekBar;

    private MediaRouter mMediaRouter;

    private ContentsDatabase2 cb;

    /**
     * Latch that lets startSingleLMSSend report "end" once; setPlayReady and loadInitializer clear
     * it for each newly prepared media, and onDialog sets it before finishing when nothing should
     * be reported.
     */
    private boolean sentLastLms;


    /**
     * Static latch for the hardware space bar: set on a handled press and cleared by message 18
     * four seconds later, so presses in between are ignored.
     */
    private static boolean PRESSED_SPACE_BAR = false;
    private int mAudioMax;
    private float mVol;

    /**
     * Screen-dim wake lock taken in every onResume and released in onPause, so the screen stays on
     * only while this activity is in front.
     */
    PowerManager.WakeLock wakeLock;

    private ComponentName mMediaButtonReceiverComponent;

    /**
     * True from the moment the network-change dialog (state 7) is shown until its result arrives,
     * so repeated connectivity broadcasts open it only once.
     */
    private boolean mNetworkChangeAlert;
    private FrameLayout surfaceFrame;
    private SurfaceHolder surfaceHolder;

    /**
     * mRepeatStart and mRepeatEnd are the A-B repeat bounds in ms; they become -1 when the repeat
     * is cleared and 0 after initVariables.
     */
    private long previousStudyTime, mRepeatStart, mRepeatEnd;

    private ProgressBar mLoading;
    private TextView mInfo;
    private ImageView mFinish, mLock, mRepeat;
    private View mZoom, mRotation, mOverlayController, mOverlayControllerLeft, mOverlayProgress, mBookmarkAdd, mBookmarkList;
    private View wbiList;
    private StrokeTextView mDuration, mZoomText;
    private ImageView mZoomReset;

    // 동영상 크기 변경
    private float resizeScale, oldDist, newDist;
    /**
     * resizeWidth and resizeHeight hold the fitted size from the last changeSurfaceSize;
     * changeSurfaceScale multiplies them by resizeScale (1 = fitted), which doResizeScale moves
     * using the finger distances kept in oldDist and newDist.
     */
    private double resizeWidth, resizeHeight;

    /**
     * mFinished stops the timer tasks from counting and sending once finishActivity runs;
     * mBuffering is true from a seekTo until message 9 and freezes progress updates meanwhile;
     * mRepeatMode keeps the message 10 checks running.
     */
    private boolean mFinished, mBuffering, mRepeatMode, mNetworkAllowed;

    private Animation mFadeIn, mFadeOut, mLeftEnter;
    private ListView mListViewBookmark, listViewWbi;

    private PopupWindow pwWbi;
    View layoutVideoQuality, videoQualityBottom, viewSubtitlesAbove, layoutSubtitles;
    private TextView mDecoder;
    /**
     * Set when returning from the popup player; the next seekTo skips its 10-seconds-before-end
     * clamp and clears it.
     */
    private boolean mReturnToPopup = false;

    // UI 관련
    private View mBackgroundLayout;

    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener;

    /**
     * Start position in ms that message 6 seeks to right after playback starts.
     */
    private long mPlaySeekPosition;
    private MediaRouter.SimpleCallback mMediaRouterCallback;
    private HDMIPluggedReceiver hdmiReceiver;
    private NetworkStateReceiver netStateReceiver;
    private HeadsetStateReceiver headsetReceiver;
    /**
     * Music stream volume recorded on a fresh start and written back in completeDestroy when the
     * restore-hardware setting is on.
     */
    private int restoreVolume;

    /**
     * Runs TimesTimerTask once per second; it is null when stopped, which is how startStudyTimer
     * avoids creating a second one.
     */
    Timer timerTimes;

    /**
     * Runs DetectCaptureTask every 3 s while capture is not allowed; DetectCaptureTask cancels it
     * once the capture dialog has shown.
     */
    Timer timerDetectCapture;


	boolean isViewDialog = false;

	/**
	 * Last PlayerDialog shown; onPause dismisses it and each dialog method replaces it.
	 */
	private PlayerDialog dialog; // AlertDialog

	// Bookmark Part
	private BookmarkAdapter mBookmarkAdapter;

	// Dialog Part
	private boolean mPlayCompleteDialog;
	/**
	 * Each timer is null when stopped; the start methods cancel any running instance before
	 * creating a new one.
	 */
	Timer timerLMS, timerDRM, timerAuth;
	/**
	 * False until the first periodic LMS send of this media, which goes out with mode "start";
	 * later sends use "play".
	 */
	private boolean firstLmsSend;
	
	/**
	 * Set once the external-display dialog has shown and never cleared in this class; messages 5
	 * and 6 then refuse to start playback.
	 */
	private boolean isViewMiracastAlert;
	
	/**
	 * Set once the capture dialog has shown; dialogCaptureDetect then returns early and
	 * DetectCaptureTask stops its timer.
	 */
	private boolean isViewCaptureAlert;
	/**
	 * Runs RateTimerTask every 400 ms.
	 */
	private Timer mTimerRateTime;
	/**
	 * Held so toast() can cancel the previous toast and only the newest stays on screen.
	 */
	private Toast mToast;

	/**
	 * The three gesture dialogs below are inflated on first use through createDialogWithView;
	 * message 4 and each ACTION_DOWN dismiss them.
	 */
	protected Dialog mVolumeDialog;
	protected ProgressBar mDialogVolumeProgressBar;
	protected TextView mDialogVolumeTextView;
	protected ImageView mDialogVolumeImageView;

	protected Dialog mProgressDialog;
	protected TextView mDialogCurrentTime;
	protected TextView mDialogSeekTime;
	protected ImageView mDialogIcon;

	protected Dialog mBrightnessDialog;
	protected ProgressBar mDialogBrightnessProgressBar;
	protected TextView mDialogBrightnessTextView;
	protected ImageView mDialogBrightnessImageView;
    // Request Info URL from Intent Data
    private String infoURL;
    /**
     * Next lecture's data fetched by RequestContentsAsyncTask when playback ends;
     * InitializeAsyncTask takes it instead of parsing the intent and then clears it.
     */
    private ZonePlayerData tempData;

    /** 画面タッチの処理(オーバーレイ表示、拡大、シーク、音量、明るさ) */
    private View.OnTouchListener mOnTouch = new View.OnTouchListener() {
        // Handles taps, pinch zoom, panning while zoomed, and swipes for seek, volume and
        // brightness; always returns true so the events go no further.
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // The listener is also set on the overlay panels; touches there are consumed here
            // without acting, and only the player layout drives gestures.
            if (view.getId() != R.id.layout_player) {
                return true;
            }
            // 画面ロック中はオーバーレイの表示切替のみ行う
            if (mLocked) {
                // While locked, a tap only toggles the overlay, which then shows just the
                // background and lock button.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!mShowing) {
                        showOverlay(8000);
                    } else {
                        hideOverlay();
                    }
                }
                return true;
            }
            // A second pointer anywhere in the gesture marks it as multi-touch until the next
            // ACTION_UP.
            if (event.getPointerCount() == 2) {
                isMultiTouch = true;
            }
            float x = event.getX();
            float y = event.getY();
            // Deltas from the ACTION_DOWN point, not from the previous move event.
            float deltaX = x - mTouchX;
            float deltaY = y - mTouchY;
            float absDeltaX = Math.abs(deltaX);
            float absDeltaY = Math.abs(deltaY);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    dismissBrightnessDialog();
                    dismissVolumeDialog();
                    dismissProgressDialog();
                    mTouchX = x;
                    mTouchY = y;
                    mChangePosition = false;
                    mChangeVolume = false;
                    mChangeBrightness = false;
                    if (isViewScale) {
                        // While zoomed, the finger's offset from the surface origin is kept so
                        // doPanTouch can place the surface with that offset preserved.
                        mTouchX = mTouchX - surfaceView.getX();
                        mTouchY = mTouchY - surfaceView.getY();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // End of a pinch: nothing else happens on this release.
                    if (isMultiTouch) {
                        isMultiTouch = false;
                    } else {
                        // No gesture mode was chosen, so the touch counts as a tap.
                        if (!mChangePosition && !mChangeVolume && !mChangeBrightness) {
                            if (!mShowing) {
                                showOverlay(8000);
                            } else {
                                hideOverlay();
                            }
                        }
                        // A horizontal swipe only previews during moves; the seek itself is
                        // applied here on release, using the same total delta.
                        if (mChangePosition && !isViewScale) {
                            doSeekTouch(deltaX, true);
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (isMultiTouch) {
                        // Pinch: showZoomMode animates the zoom panel in only on the first step,
                        // since that step sets isViewScale.
                        showZoomMode();
                        doResizeScale(event);
                    } else if (isViewScale) {
                        // One finger while zoomed pans the picture instead of seeking or changing
                        // volume or brightness.
                        doPanTouch(event);
                    } else {
                        // 操作の種類が未決定なら、移動方向とタッチ位置から決める
                        if (!mChangePosition && !mChangeVolume && !mChangeBrightness
                                && (absDeltaX > 80.0f || absDeltaY > 80.0f)) {
                            // Mode choice once travel passes 80 px: a move with at least 80 px
                            // sideways seeks; otherwise the left half sets brightness and the
                            // right half volume. A gesture that starts within 40 px of the top or
                            // bottom edge gets no mode. Example: down at x 300 on a 1080 px wide
                            // screen, moving 100 px up and 20 px sideways picks brightness.
                            if (absDeltaX >= 80.0f) {
                                if (mTouchY > 40.0f && mTouchY < mScreenHeight - 40) {
                                    mChangePosition = true;
                                }
                            } else if (mTouchX < mScreenWidth * 0.5f) {
                                if (mTouchY > 40.0f && mTouchY < mScreenHeight - 40) {
                                    mChangeBrightness = true;
                                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                                    // A negative screenBrightness means the window follows the
                                    // system setting, so the start value is read from the system's
                                    // 0..255 setting; otherwise the window's 0..1 value is scaled
                                    // to 0..255.
                                    if (lp.screenBrightness < 0.0f) {
                                        try {
                                            mGestureDownBrightness = Settings.System.getInt(getContentResolver(),
                                                    Settings.System.SCREEN_BRIGHTNESS);
                                        } catch (Settings.SettingNotFoundException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        mGestureDownBrightness = lp.screenBrightness * 255.0f;
                                    }
                                }
                            } else if (mTouchY > 40.0f && mTouchY < mScreenHeight - 40) {
                                mChangeVolume = true;
                                mGestureDownVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                            }
                        }
                        if (mChangePosition) {
                            doSeekTouch(deltaX, false);
                        } else if (mChangeVolume) {
                            // Screen y grows downward; negating makes an upward swipe positive.
                            deltaY = -deltaY;
                            int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                            // A swipe over the full screen height moves 1.5 times the stream's
                            // range. Example: max 15, height 1080, 360 px up gives 15 × 360 × 1.5
                            // / 1080 = 7.5, truncated to 7.
                            int deltaV = (int) (max * deltaY * 1.5 / mScreenHeight);
                            int volume = mGestureDownVolume + deltaV;
                            if (volume > max) {
                                volume = max;
                            } else if (volume < 0) {
                                volume = 0;
                            }
                            // The shown percentage is computed apart from the stream steps.
                            // Example: start 5 of 15 gives 5 × 100 / 15 = 33 by integer division,
                            // plus 360 × 1.5 × 100 / 1080 = 50, so 83%.
                            int volumePercent = (int) (mGestureDownVolume * 100 / max + deltaY * 1.5 * 100.0 / mScreenHeight);
                            if (volumePercent > 100) {
                                volumePercent = 100;
                            } else if (volumePercent < 0) {
                                volumePercent = 0;
                            }
                            showVolumeDialog(volumePercent, 100);
                            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                        } else if (mChangeBrightness) {
                            deltaY = -deltaY;
                            // Same 1.5-times scale on the 0..255 range: 540 px up on a 1080 px
                            // screen adds 191.
                            int deltaV = (int) (deltaY * 255.0f * 1.5 / mScreenHeight);
                            WindowManager.LayoutParams params = getWindow().getAttributes();
                            // The result is clamped to 0.01..1.0; 0.01 is also the floor that the
                            // shift+D-pad brightness keys use.
                            if ((mGestureDownBrightness + deltaV) / 255.0f >= 1.0f) {
                                params.screenBrightness = 1.0f;
                                playerBrightness = 1.0f;
                            } else if ((mGestureDownBrightness + deltaV) / 255.0f <= 0.0f) {
                                params.screenBrightness = 0.01f;
                                playerBrightness = 0.01f;
                            } else {
                                params.screenBrightness = (mGestureDownBrightness + deltaV) / 255.0f;
                                playerBrightness = params.screenBrightness;
                            }
                            // Displayed percentage: a start of 128 of 255 is 50.2, plus 540 px up
                            // at 75 gives 125, clamped to 100.
                            int brightnessPercent = (int) (mGestureDownBrightness * 100.0f / 255.0f + deltaY * 1.5 * 100.0 / mScreenHeight);
                            if (brightnessPercent > 100) {
                                brightnessPercent = 100;
                            } else if (brightnessPercent < 0) {
                                brightnessPercent = 0;
                            }
                            showBrightnessDialog(brightnessPercent, 100);
                            // Writes the changed params back; changing the object from
                            // getAttributes alone does not update the window.
                            getWindow().setAttributes(params);
                        }
                    }
                    break;
            }
            return true;
        }
    };

	private final SingleChoiceDialogListener mDecoderSettingListener = new SingleChoiceDialogListener() {
		@Override
		public void onDialog(int code, int position) {
			// position indexes R.array.decoder_option, the same array initView reads to label the
			// current mode.
			ConfigurationManager.setDecoderMode(getApplicationContext(), position);
			Lib.toaster(getApplicationContext(), R.string.toast_decoder_change);
		}
	};

    TextView tvVideoQuality;

    /** ビデオ画質選択時の処理 */
    private final SingleChoiceDialogListener videoQualityListener = new SingleChoiceDialogListener() {
        @Override
        public void onDialog(int code, int position) {
            // Switching quality saves the position in seconds, stops the player and posts message
            // 15, which prepares the new Mrl entry from that second. Example: 95,400 ms is saved
            // as 95 and playback resumes at 95,000 ms.
            videoQualityIndex = position;
            tvVideoQuality.setText(data.arrayListMrl.get(position).title);
            ConfigurationManager.setPauseProgress(getApplicationContext(), player.getCurrentPosition() / 1000);
            player.stop();
            playerHandler.sendEmptyMessage(15);
        }
    };

    /** スキップ時間の設定 */
    private final EditTextDialogListener mSkipSettingListener = new EditTextDialogListener() {
        @Override
        public void onDialog(int code, String value) {
            // Accepts whole seconds from 5 to 60 inclusive; text that is not an integer, such as
            // "7.5", is rejected with a toast.
            int time;
            try {
                time = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                Lib.toaster(getApplicationContext(), R.string.value_actually);
                return;
            }
            if (time < 5) {
                Lib.toaster(getApplicationContext(), R.string.value_5sec_over);
                return;
            }
            if (time > 60) {
                Lib.toaster(getApplicationContext(), R.string.value_60sec_under);
                return;
            }
            ConfigurationManager.setFastSeekTime(getApplicationContext(), time);
            mSkipTime = time;
            if (mTvSkipTime != null) {
                // The label repeats the text as typed, so "08" shows as "08" while 8 is stored.
                mTvSkipTime.setText(value + getResources().getString(R.string.seconds));
            }
        }
    };

    /** 画面回転の処理 */
    private final SingleChoiceDialogListener mRotationSettingListener = new SingleChoiceDialogListener() {
		@Override
        public void onDialog(int code, int position) {
            // position indexes R.array.rotation_option and is mapped to an orientation by
            // setRotation.
            ConfigurationManager.setRotation(getApplicationContext(), position);
            mTvRotation.setText(getResources().getTextArray(R.array.rotation_option)[position]);
            setRotation(position);
		}
    };

    private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Creates the player only if loadInitializer has not; the display is attached on every
            // surface creation because onPause hides the view, which destroys the surface, and
            // onResume shows it again.
            if (player == null) {
                player = new MediaPlayer();
                player.setOnPreparedListener(mPreparedListener);
                player.setOnErrorListener(mErrorListener);
                player.setOnVideoSizeChangedListener(mVideoSizeChangeListener);
                player.setOnSeekCompleteListener(mSeekCompleteListener);
                player.setOnCompletionListener(mCompletionListener);
            }
            player.setDisplay(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

        }
    };

    private final MediaPlayer.OnVideoSizeChangedListener mVideoSizeChangeListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            // The resize itself waits for message 3 on playerHandler.
            mVideoWidth = width;
            mVideoHeight = height;
            playerHandler.sendEmptyMessage(3);
        }
    };

    private final MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Delay before starting: 500 ms normally, 1000 ms when a start position must be sought
            // through message 6.
            mPrepared = true;
            if (mPlaySeek) {
                playerHandler.sendEmptyMessageDelayed(6, 1000L);
            } else {
                playerHandler.sendEmptyMessageDelayed(5, 500L);
            }
        }
    };

    private final MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // what が -38 のエラーは無視する
            if (what != -38) {
                // Every other error goes to message 7, which acts only when playback has not
                // started; returning true also keeps MediaPlayer from calling the completion
                // listener for this error.
                playerHandler.sendEmptyMessage(7);
            }
            return true;
        }
    };

    // シーク完了時
    private final MediaPlayer.OnSeekCompleteListener mSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            // Message 9 clears mBuffering and hides the spinner that seekTo showed.
            playerHandler.sendEmptyMessage(9);
        }
    };

    private final MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // With the end alert enabled and a known duration, message 12 runs the end-of-play
            // flow one second later; otherwise completion does nothing here.
            if (ConfigurationManager.getPlayEndAlert(getApplicationContext())) {
                int duration = mp.getDuration();
                if (duration > 0) {
                    playerHandler.sendEmptyMessageDelayed(12, 1000L);
                }
            }
        }
    };

	/****************
	 * シークバー操作関連(シークバーリスナー)
	 *****************/
    private final RangeSeekBar.OnRangeSeekBarChangeListener mSeekBarListener = new RangeSeekBar.OnRangeSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(RangeSeekBar bar, Object minvalue) {
            // Drag finished: the overlay returns to the 8 s timeout, the drag label hides, and the
            // minimum value (ms) is sought, capped at mMaxTime when the limit applies. Example: a
            // limit of 120,000 and a drop at 150,000 seeks to 120,000 with a toast.
            mDragging = false;
            showOverlay(8000);
            hideInfo();
			int progress = (Integer) minvalue;
			if (mUseMaxTime) {
				if (progress > mMaxTime) {
                    seekTo((int)mMaxTime);
					toast(getResources().getString(R.string.toast_cannot_over_max_time));
				} else {
                    seekTo(progress);
                    setOverlayProgress();
                    mTime.setText(Lib.millisToString(progress));
				}
			} else {
                seekTo(progress);
                setOverlayProgress();
                mTime.setText(Lib.millisToString(progress));
			}
			// Message 8 shows the spinner until the seek completes.
			playerHandler.sendEmptyMessage(8);
		}

		@Override
        public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minvalue, Object maxValue) {
            // While the thumb moves, the overlay stays up for an hour (3,600,000 ms) so it cannot
            // hide mid-drag.
            mDragging = true;
            showOverlay(3600000);
        }
    };

    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mDragging = true;
            showOverlay(3600000);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mDragging = false;
            showOverlay(8000);
            hideInfo();
            int progress = seekBar.getProgress();
            if (mUseMaxTime) {
                if (progress > mMaxTime) {
                    seekTo((int) mMaxTime);
                    toast(getResources().getString(R.string.toast_cannot_over_max_time));
                } else {
                    seekTo(progress);
                    setOverlayProgress();
                    mTime.setText(Lib.millisToString(progress));
                }
            } else {
                seekTo(progress);
                setOverlayProgress();
                mTime.setText(Lib.millisToString(progress));
            }
            playerHandler.sendEmptyMessage(8);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromuser) {
            if (fromuser) {
                showInfo(Lib.millisToString(progress));
            }
        }
    };

    /**
     * ボタンリスナー
     */
    private final View.OnClickListener wbiListListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The hour-long timeout keeps the overlay up while the Wbi popup is open.
            showOverlay(3600000);
            toggleShowWbiPopup();
        }
    };

    private final View.OnClickListener mMoreMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same hold for the more menu; hideOverlay dismisses the menu when the overlay finally
            // hides.
            showOverlay(3600000);
            toggleShowMoreMenu();
        }
    };

    private final View.OnClickListener mBookmarkAddListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(8000);
            addBookmark();
        }
    };

    private final View.OnClickListener mBookmarkListListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(8000);
            // With no bookmarks the popup is not opened and a toast says so.
            if (mBookmarkSimpleList.size() == 0) {
                toast(getResources().getString(R.string.toast_message_no_bookmark));
            } else {
                toggleShowBookmarkPopup();
            }
        }
    };

    private final WbiSelectListener wbiSelectListener = new WbiSelectListener() {
        @Override
        public void onSelected(int position, final Wbi wbi) {
            // The "end" report and the pause-progress save must use the entry being left, so
            // stopAllTimerScheduler runs before currentWbiIndex changes.
            int end = currentWbiIndex;

            stopAllTimerScheduler("end", end);

            currentWbiIndex = position;
            wbiAdapter.setCurrentIndex(currentWbiIndex);
            wbiAdapter.notifyDataSetChanged();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Prev is shown only above index 0 and next only below the last index, which
                    // keeps the buttons' ±1 steps inside the list.
                    if (currentWbiIndex > 0) {
                        skipPrev.setVisibility(View.VISIBLE);
                    } else {
                        skipPrev.setVisibility(View.GONE);
                    }
                    if (currentWbiIndex < data.arrayListWbi.size() - 1) {
                        skipNext.setVisibility(View.VISIBLE);
                    } else {
                        skipNext.setVisibility(View.GONE);
                    }
                    mTitle.setText(wbi.title + "(" + (currentWbiIndex + 1) + "/" + data.arrayListWbi.size() + ")");
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    toggleShowWbiPopup();
                }
            });

            // mPaused keeps the timers from counting during the switch; message 16 prepares the
            // new entry from second 0, and startPlayBack clears the flag once it plays.
            mPaused = true;
            player.stop();
            playerHandler.sendEmptyMessage(16);

        }
    };

    /********************************
     * ブックマークメニュー操作
     *********************************/
    private final BookmarkSelectListener mBookMarkSelectListener = new BookmarkSelectListener() {
        @Override
        public void onSelectedBookmark(int position, BookmarkData mBData) {
            // startTime is in seconds, so "125" seeks to 125,000 ms; if it does not parse, the
            // list position itself is used as the time.
            int time = position;
            try {
                time = Integer.parseInt(mBookmarkSimpleList.get(position).startTime) * 1000;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            seekTo(time);
		}
	};

    private final BookmarkDeleteListener mBookMarkDeleteListener = new BookmarkDeleteListener() {
        @Override
        public void onDeleteBookmark(int size, BookmarkData mBData, int position) {
            // The popup closes once the last bookmark is gone.
            deleteBookmark(position, mBData);
            if (mBookmarkSimpleList.size() < 1)
                mPwBookmark.dismiss();
            toast(getResources().getString(R.string.toast_message_delete_bookmark));
        }
    };

    /********************************
     * 指定のインデックスの位置に飛ぶ
     *********************************/
    private final IndexSelectListener mIndexSelectListener = new IndexSelectListener() {
        @Override
        public void onSelectIndex(int position, IndexData curItem) {
            // Same conversion as for bookmarks: startTime seconds times 1000, falling back to the
            // position.
            int time = position;
            try {
                time = Integer.parseInt(curItem.startTime) * 1000;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            seekTo(time);
        }
    };

    /*******************************
     * skip Event
     *******************************/
    private final View.OnClickListener skipPrevListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int end = currentWbiIndex;
            // Reports "end" for the current entry before the index moves; the button is hidden at
            // index 0, so the decrement stays in range.
            stopAllTimerScheduler("end", end);

            final Wbi wbi = (Wbi) wbiAdapter.getItem(--currentWbiIndex);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (currentWbiIndex > 0) {
                        skipPrev.setVisibility(View.VISIBLE);
                    } else {
                        skipPrev.setVisibility(View.GONE);
                    }
                    if (currentWbiIndex < data.arrayListWbi.size() - 1) {
                        skipNext.setVisibility(View.VISIBLE);
                    } else {
                        skipNext.setVisibility(View.GONE);
                    }

                    mTitle.setText(wbi.title + "(" + (currentWbiIndex + 1) + "/" + data.arrayListWbi.size() + ")");
                }
            });

            mPaused = true;
            player.stop();
            playerHandler.sendEmptyMessage(16);
        }
    };

    private final View.OnClickListener skipNextListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int end = currentWbiIndex;
            // Mirror of skipPrev: the button is hidden on the last entry, so the increment stays
            // in range.
            stopAllTimerScheduler("end", end);

            final Wbi wbi = (Wbi) wbiAdapter.getItem(++currentWbiIndex);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (currentWbiIndex > 0) {
                        skipPrev.setVisibility(View.VISIBLE);
                    } else {
                        skipPrev.setVisibility(View.GONE);
                    }
                    if (currentWbiIndex < data.arrayListWbi.size() - 1) {
                        skipNext.setVisibility(View.VISIBLE);
                    } else {
                        skipNext.setVisibility(View.GONE);
                    }
                    mTitle.setText(wbi.title + "(" + (currentWbiIndex + 1) + "/" + data.arrayListWbi.size() + ")");
                }
            });

            mPaused = true;
            player.stop();
            playerHandler.sendEmptyMessage(16);
        }
    };

    private final View.OnClickListener mFastRewindListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            fastRewind();
        }
    };

    private final View.OnClickListener mFastForwardListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            fastForward();
        }
    };

    private final View.OnClickListener mPlayPauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Toggles on the player's own state; mPlaying follows so the study and rate timers
            // stop or resume counting.
            if (player.isPlaying()) {
                mPlaying = false;
                player.pause();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mPlayPause.setImageResource(R.drawable.ic_play);
                    }
                });
            } else {
                mPlaying = true;
                player.start();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mPlayPause.setImageResource(R.drawable.ic_pause);
                    }
                });
            }
            showOverlay(8000);
        }
    };

    private final View.OnClickListener mLockListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // mLocked changes before lockScreen runs, because the hideOverlay call inside it must
            // see the locked state.
            if (mLocked) {
                mLocked = false;
                unlockScreen();
            } else {
                mLocked = true;
                lockScreen();
            }
        }
    };

    private final View.OnClickListener mClosedCaptionListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Toggles only the view; the saved subtitle setting stays as it was.
            if (mSubtitlesView != null) {
                isViewClosedCaption = !isViewClosedCaption;
                if (isViewClosedCaption) {
                    mSubtitlesView.setVisibility(View.VISIBLE);
                } else {
                    mSubtitlesView.setVisibility(View.GONE);
                }
            }
        }
    };

    private final SubtitlesLangSelectListener mLangSelectedListener = new SubtitlesLangSelectListener() {
        @Override
        public void onSelectSubtitlesLang(int langKey, String langValue) {
            // Stores the language index on data and reloads it in whichever subtitle track is
            // active.
            data.subtitlesIndex = langKey;
            if (ConfigurationManager.getSubtitlesTrack(getApplicationContext())) {
                mediaTimeTrack.refreshSubtitles(data.subtitlesIndex);
            } else {
                mSmiTrack.refreshSubtitles(data.subtitlesIndex);
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvSubtitlesTitle.setText(mSubtitlesAdapter.getItem(data.subtitlesIndex));
                }
            });
        }
    };

    /**
     * 操作関連 Listener
     */

    private final View.OnClickListener mZoomResetListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only when zoomed: scale returns to 1 and the surface is re-fitted for the current
            // ratio mode.
            if (isViewScale) {
                initSurfaceScale();
                changeSurfaceSize();
                showInfo("100%", 1000);
            }

        }
    };

    private final View.OnClickListener mPopupPlayerStartListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mPwMoreMenu != null) {
                if (mPwMoreMenu.isShowing()) {
                    mPwMoreMenu.dismiss();
                }
            }
            // finish() only requests closing, so the lines below still run and build the handoff:
            // the current URL, position and limit in seconds, study time, bookmarks and video size
            // go to PopupPlayerService.
            needHoldProcess = true;
            finishActivity();
            if (data == null)
                data = new ZonePlayerData();
            // The URL now playing is written into the first Mrl entry of the data handed over.
            data.arrayListMrl.get(0).url = mCurrentSourceURL;
            data.playCurTime = Integer.toString(mCurrentPosition / 1000);
            data.studyTime = Long.toString(mStudyTime);
            data.progressTime = Long.toString(mMaxTime / 1000L);

            data.arrayListBookmark = mBookmarkSimpleList.getArrayList();
            if (player != null) {
                data.videoWidth = player.getVideoWidth();
                data.videoHeight = player.getVideoHeight();
            }
            PopupPlayerService pp = new PopupPlayerService();
            pp.startService(getApplicationContext(), data);
        }
    };

    private final View.OnClickListener mRatioListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cycles 0 to 6 and back to 0, resetting any pinch zoom first so changeSurfaceSize
            // works from scale 1; the case numbers match changeSurfaceSize's switch.
            showOverlay(8000);
            initSurfaceScale();
            if (mCurrentSize < 6) {
                mCurrentSize++;
            } else {
                mCurrentSize = 0;
            }
            changeSurfaceSize();

            switch (mCurrentSize) {
                case 0:
                    showInfo(R.string.surface_best_fit, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen);
                    break;
                case 1:
                    showInfo(R.string.surface_fit_horizontal, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen_horizon);
                    break;
                case 2:
                    showInfo(R.string.surface_fit_vertical, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen_vertical);
                    break;
                case 3:
                    showInfo(R.string.surface_fill, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen_full);
                    break;
                case 4:
                    showInfo(R.string.surface_16_9, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen_169);
                    break;
                case 5:
                    showInfo(R.string.surface_4_3, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen_43);
                    break;
                case 6:
                    showInfo(R.string.surface_original, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen_center);
                    break;
            }
            showOverlay(8000);
        }
    };

    private final View.OnClickListener mFinishListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dialogFinishDialog(); // プレイヤー終了の確認ダイアログを表示
        }
    };

    private final View.OnClickListener mRepeatListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(8000);
            setRepeatSection();
        }
    };

    private final View.OnClickListener mRemainingTimeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {// 残り時間を表示するか否か
            showOverlay(8000);
            // setOverlayProgress reads this on its next tick to show remaining instead of total
            // time.
            mDisplayRemainingTime = !mDisplayRemainingTime;
        }
    };

    private final View.OnClickListener mSubtitlesMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {// 簡易字幕
            // The popup opens only after mExistSubtitles is set by a track's onPrepared; opening
            // from the menu also hides the overlay.
            if (mExistSubtitles) {
                if (mPwSubtitles != null) {
                    if (mPwSubtitles.isShowing())
                        mPwSubtitles.dismiss();
                    else {
                        mPwSubtitles.showAtLocation(mMore, Gravity.CENTER, 0, 0);
                        hideOverlay();
                    }
                }
            }
        }
    };

    private final View.OnClickListener mSubtitlesListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {// 簡易字幕
            // Close button of the same popup; it toggles like the menu entry but leaves the
            // overlay alone.
            if (mExistSubtitles) {
                if (mPwSubtitles != null) {
                    if (mPwSubtitles.isShowing())
                        mPwSubtitles.dismiss();
                    else {
                        mPwSubtitles.showAtLocation(mMore, Gravity.CENTER, 0, 0);
                    }
                }
            }
        }
};

    /**
     * data is static, so a value set here is shared with every instance of this activity and
     * outlives it; InitializeAsyncTask replaces it on a fresh launch.
     */
    public static void setContentsData(ZonePlayerData data) {
        MediaPlayerActivity.data = data;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player_2);

        // Views and listeners exist before any lifecycle step; onResume then starts playback
        // through loadInitializer.
        initView();
        initAnimation();

        mAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        mAudioMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        mMediaButtonReceiverComponent = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
        // Registers the component that receives media-button presses; messages 5 and 6 make this
        // activity the receiver's listener, and completeDestroy undoes both.
        mAudioManager.registerMediaButtonEventReceiver(mMediaButtonReceiverComponent);

        // Hardware volume keys adjust the music stream, the same stream the gestures and D-pad
        // change.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        cb = ContentsDatabase2.getInstance(getApplicationContext());

        // Jelly Bean and later re-hide the system bars each time they reappear; older versions
        // show the overlay instead when the bars come back.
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
                    // Repeats of the same visibility value are ignored.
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
            // Removes the external-display callback; onResume adds it back.
            mediaRouterAddCallback(false);
        }

        // Must run before player.seekTo(0) below: it reads the live position to save pause
        // progress and send the end report, then stops every timer.
        stopAllTimerScheduler("close", currentWbiIndex);

        // These make onResume take the resume path and keep the timers from counting.
        mPaused = true;
        mPlaying = false;

        if(surfaceView != null){
            // Hiding the SurfaceView releases its surface; loadInitializer shows it again on
            // resume.
            surfaceView.setVisibility(View.GONE);
        }
        if (player != null) {
            player.pause();
            player.seekTo(0);
        }
        if(dialog != null){
            dialog.dismiss();
            dialog = null;
        }

        if(wakeLock != null){
            wakeLock.release();
        }
        // Saved so the next onResume starts from the same brightness.
        ConfigurationManager.setPlayerBrightness(getApplicationContext(), playerBrightness);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // loadInitializer runs first; the screen size and wake lock below are set while
        // InitializeAsyncTask is already working in the background.
        loadInitializer();

        if (mMediaRouter != null) {
            mediaRouterAddCallback(true);
        }

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        mScreen = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mScreen);

        // Screen size for the gesture thresholds; onConfigurationChanged refreshes it after
        // rotation.
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = getResources().getDisplayMetrics().heightPixels;

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if(pm != null){
            // A new wake lock on each resume, released in onPause.
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "zone-player");
            wakeLock.acquire();
        }

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Saved brightness, with the window's current value as the default when none is stored.
        params.screenBrightness = ConfigurationManager.getPlayerBrightness(getApplicationContext(), params.screenBrightness);
        playerBrightness = params.screenBrightness;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // completeDestroy releases the player and unregisters receivers; see that method for the
        // order.
        completeDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the screen is locked.
        if(mLocked){
            return;
        }
        dialogFinishDialog();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A zoomed surface keeps its scale across rotation; otherwise the scale is reset, and in
        // both cases message 3 re-fits the video to the new window.
        if(!isViewScale){
            initSurfaceScale();
        }
        playerHandler.sendEmptyMessage(3);
        if (mPwMoreMenu != null && mPwMoreMenu.isShowing()) {
            mPwMoreMenu.dismiss();
        }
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
                // Plain up and down step the music volume by 1, clamped to 0..mAudioMax; with ctrl
                // or shift held they do nothing here, and shift is handled in onKeyDown as
                // brightness. Example: 14 of 15 becomes 15, and a second press stays at 15.
                if (!event.isCtrlPressed() && !event.isShiftPressed()) {
                    mBackgroundLayout.requestFocus();
                    showOverlay(TIMEOUT_SHOW_CONTROLBAR);
                    mVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    mVol += 1f;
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
                // Left and right seek by mSkipTime, the same as the on-screen buttons.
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

                    // Latch plus a 4 s message 18: the first space press toggles play, and presses
                    // during the next 4 s are ignored.
                    PRESSED_SPACE_BAR = true;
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
                // Back is swallowed while locked; escape asks to finish either way.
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
                // Shift+up and shift+down change window brightness by 0.06, clamped to 0.01..1.0,
                // and show it on a 0..15 scale. Example: 0.50 becomes 0.56, shown as round(8.4) =
                // 8.
                if (event.isShiftPressed()) {
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    lp.screenBrightness = Math.min(Math.max(lp.screenBrightness + 0.06f, 0.01f), 1.0f);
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
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch that reaches the activity; gestures are handled by mOnTouch on the
        // player layout.
        return true;
    }

    @Override
    public void onDialog(int state, int code, int result) {
        // state is the number passed to PlayerDialog.getInstance: 1 network warning, 2 finish, 3
        // end of play, 4 error, 5 continue, 7 network change, 8 update, 9 media error, 12 external
        // display, 21 DRM error, 26 capture, 43 use limit.
        isViewDialog = false;
        if (state == 1) {
            // Network warning: 1 goes on over mobile data and starts InitializeAsyncTask; anything
            // else closes the player.
            if (result == 1) {
                new InitializeAsyncTask().execute(null, null, null);
            } else {
                finishActivity();
            }
        } else if (state == 2) {
            // Finish confirmation: only 1 closes; the end report then goes out from onPause.
            if (result == 1) {
                finishActivity();
            }
        } else if (state == 3) {
            // End of play: -1 replays from 0, 0 moves to the next lecture or the next Wbi entry,
            // anything else closes.
            mPlayCompleteDialog = false;
            if (result == -1) {
                // Replay: the seek bar is reset, the same URL is prepared from 0, and
                // initVariables clears the repeat marks, study time, mMaxTime and saved pause
                // progress for the new run.
                startLoadingAnimation();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSeekBar.setCurrentValue(0);
                    }
                });
                preparePlayBack(mCurrentSourceURL, "0");
                initVariables();
            } else if (result == 0 && tempData != null && wbiAdapter.getItem(currentWbiIndex + 1) == null) {
                // 다음 강의: with no next chapter, the lecture fetched at the end starts as the
                // link's lecture does (InitializeAsyncTask takes it from tempData).
                startLoadingAnimation();
                player.stop();
                // initVariables also clears mPaused, so InitializeAsyncTask takes the fresh-start
                // path that uses tempData.
                initVariables();
                new InitializeAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (result == 0) {
                // Next Wbi entry: the title updates and message 16 prepares it from second 0;
                // dialogEndReached already ran stopAllTimerScheduler for the finished entry.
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
            // Continue dialog: 1 resumes at data.playCurTime seconds, -1 starts over, anything
            // else closes; sentLastLms is set first, so closing before playback sends no end
            // report.
            if (result == 1) {
                preparePlayBack(mCurrentSourceURL, data.playCurTime);
            } else if (result == -1) {
                preparePlayBack(mCurrentSourceURL, "0");
            } else {
                sentLastLms = true;
                finishActivity();
            }
        } else if (state == 7) {
            // Network-change dialog: the flag clears so a later change can ask again; 1 resumes
            // play.
            mNetworkChangeAlert = false;
            if (result == 1) {
                resumePlay();
            } else {
                finishActivity();
            }
        } else if (state == 8) {
            // Update dialog: 1 opens the store page, which also closes the player.
            if(result == 1) {
                updateStore();
            } else {
                sentLastLms = true;
                finishActivity();
            }
        } else if (state == 9) {
            // Media error, external display, capture, DRM and use-limit dialogs close the player
            // whatever the result.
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

    @Override
    public void onAuthorization(String result) {
        // Blank results are ignored; a JSON body goes to parseAuthResponse, and anything that
        // fails to parse is handled as a plain reply.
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
        // Problems reported by the intent parser are shown as an error dialog (state 4).
        dialogError(code, message);
    }

    @Override
    public void onMediaButtonTabbed(String action, int state, int keyCode, int keyAction) {
        if(player != null){
            // Audio becoming noisy, as when headphones are unplugged, pauses playback.
            if (action.equalsIgnoreCase(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                if (player.isPlaying()) {
                    pausePlay();
                }
            } else if (action.equalsIgnoreCase(Intent.ACTION_MEDIA_BUTTON)) {
                // Only ACTION_DOWN acts, so one press, which brings a down and an up event,
                // toggles once; play, pause, play/pause and headset hook all toggle, previous and
                // next seek.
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

    private void initView() {
        surfaceFrame = findViewById(R.id.frame_player);
        surfaceView = findViewById(R.id.surface_player);
        // Unless capture is allowed, setSecure keeps the video surface out of screenshots and
        // non-secure displays (API 17+).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !ConfigurationManager.getAllowCapture(getApplicationContext()))
            surfaceView.setSecure(true);

        // The gesture listener goes on the player layout and the overlay panels; mOnTouch acts
        // only for the layout and swallows the rest.
        findViewById(R.id.layout_player).setOnTouchListener(mOnTouch);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(mSurfaceCallback);

        mLoading = findViewById(R.id.player_loading);
        mInfo = findViewById(R.id.player_info);

        mBackgroundLayout = findViewById(R.id.player_background);
        mOverlayControllerLeft = findViewById(R.id.player_controller_left);
        mOverlayController = findViewById(R.id.player_controller);
        mOverlayProgress = findViewById(R.id.layout_seek_bar);

        mOverlayControllerLeft.setOnTouchListener(mOnTouch);
        mOverlayController.setOnTouchListener(mOnTouch);
        findViewById(R.id.player_header).setOnTouchListener(mOnTouch);
        findViewById(R.id.player_progress).setOnTouchListener(mOnTouch);

        // Header
        mFinish = findViewById(R.id.player_finish);
        mFinish.setOnClickListener(mFinishListener);
        mTitle = findViewById(R.id.player_title);
        mLock = findViewById(R.id.player_lock);
        mLock.setOnClickListener(mLockListener);
        mRatio = findViewById(R.id.player_ratio);
        mRatio.setOnClickListener(mRatioListener);
        mMore = findViewById(R.id.player_more);

        mDecoder = findViewById(R.id.decoder_tv);
        // Label from R.array.decoder_option at the saved decoder index.
        mDecoder.setText(getResources().getStringArray(R.array.decoder_option)[ConfigurationManager.getDecoderMode(getApplicationContext())]);

        mZoom = findViewById(R.id.player_zoom);
        mZoomReset = findViewById(R.id.player_zoom_reset);
        mZoomReset.setOnClickListener(mZoomResetListener);
        mZoomText = findViewById(R.id.player_zoom_text);

        wbiList = findViewById(R.id.player_wbi_list);
        wbiList.setOnClickListener(wbiListListener);

        mBookmarkAdd = findViewById(R.id.player_bookmark);
        mBookmarkAdd.setOnClickListener(mBookmarkAddListener);

        mBookmarkList = findViewById(R.id.player_bookmark_list);
        mBookmarkList.setOnClickListener(mBookmarkListListener);

        skipPrev = findViewById(R.id.player_prev_skip);
        skipPrev.setOnClickListener(skipPrevListener);
        skipNext = findViewById(R.id.player_next_skip);
        skipNext.setOnClickListener(skipNextListener);

        // Controller
        mFastRewind = findViewById(R.id.player_fast_rewind);
        mFastRewind.setOnClickListener(mFastRewindListener);

        mPlayPause = findViewById(R.id.player_play);
        mPlayPause.setOnClickListener(mPlayPauseListener);

        mFastForward = findViewById(R.id.player_fast_forward);
        mFastForward.setOnClickListener(mFastForwardListener);

        mTime = findViewById(R.id.player_time);
        mTime.setOnClickListener(mRemainingTimeListener);
        mSeekBar = findViewById(R.id.player_seek_bar);
        mSeekBar.setOnRangeSeekBarListener(mSeekBarListener);

        mDuration = findViewById(R.id.player_length);
        mDuration.setOnClickListener(mRemainingTimeListener);

        mRotation = findViewById(R.id.player_rotation);

        mRepeat = findViewById(R.id.player_repeat);
        mRepeat.setOnClickListener(mRepeatListener);

        // more menu
        mPwMoreMenu = new PopupWindow(getResources().getDimensionPixelSize(R.dimen.popup_width), ViewGroup.LayoutParams.WRAP_CONTENT);
        View moreMenu = LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_more_menu, null);

        // decoder
        View layoutDecoder = moreMenu.findViewById(R.id.layout_decoder);
        TextView tvDecoderOption = moreMenu.findViewById(R.id.tv_decoder_option);
        tvDecoderOption.setText(getResources().getStringArray(R.array.decoder_option)[ConfigurationManager.getDecoderMode(getApplicationContext())]);
        layoutDecoder.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialogDecoderSetting();
                hideOverlay();
            }
        });

        // video quality
        layoutVideoQuality = moreMenu.findViewById(R.id.layout_video_quality);
        videoQualityBottom = moreMenu.findViewById(R.id.view_video_quality_bottom);
        tvVideoQuality = moreMenu.findViewById(R.id.tv_video_quality);
        layoutVideoQuality.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialogVideoQualitySetting();
                hideOverlay();
            }
        });

        View layoutSkipSetting = moreMenu.findViewById(R.id.layout_skip_setting);
        mTvSkipTime = moreMenu.findViewById(R.id.tv_skip_setting);
        mTvSkipTime.setText(ConfigurationManager.getFastSeekTime(getApplicationContext()) + getResources().getString(R.string.seconds));
        layoutSkipSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogSkipSetting();
                hideOverlay();
            }
        });

        // popup player
        View layoutPopupPlayer = moreMenu.findViewById(R.id.layout_popup_player);
        layoutPopupPlayer.setOnClickListener(mPopupPlayerStartListener);

        // subtitles
        mSubtitlesView = findViewById(R.id.subtitles_view);
        // The subtitle menu rows stay as laid out until SubtitlesInitTask shows or hides them
        // depending on whether any subtitle loaded.
        viewSubtitlesAbove = moreMenu.findViewById(R.id.view_subtitles_above);
        layoutSubtitles = moreMenu.findViewById(R.id.layout_subtitles);
        layoutSubtitles.setOnClickListener(mSubtitlesMenuListener);
        tvSubtitlesTitle = moreMenu.findViewById(R.id.tv_subtitles_title);
        mSubtitlesAdapter = new SubtitlesLangAdapter(getApplicationContext());
        mSubtitlesAdapter.setOnSubtitlesLangSelectListener(mLangSelectedListener);

        mPwSubtitles = new PopupWindow(getResources().getDimensionPixelSize(R.dimen.popup_width), ViewGroup.LayoutParams.WRAP_CONTENT);
        View subtitles = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popup_subtitles, null);

        View subtitlesClose = subtitles.findViewById(R.id.iv_close);
        subtitlesClose.setOnClickListener(mSubtitlesListener);

        Switch subtitlesOnOffSwitch = subtitles.findViewById(R.id.sw_subtitles_on_off);
        // The switch starts from the saved setting; toggling changes the view and the stored
        // setting, which scheduleSubtitleListener reads on the next media.
        subtitlesOnOffSwitch.setChecked(ConfigurationManager.getUseSubtitles(getApplicationContext()));
        subtitlesOnOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    mSubtitlesView.setVisibility(View.VISIBLE);
                else
                    mSubtitlesView.setVisibility(View.GONE);

                ConfigurationManager.setUseSubtitles(getApplicationContext(), isChecked);
            }
        });

        ListView langList = subtitles.findViewById(R.id.list_subtitles_lang);
        langList.setAdapter(mSubtitlesAdapter);

        mPwSubtitles.setContentView(subtitles);

        mPwMoreMenu.setContentView(moreMenu);
        mMore.setOnClickListener(mMoreMenuListener);

        wbiAdapter = new WbiAdapter(this);
        wbiAdapter.setOnSelectListener(wbiSelectListener);

        pwWbi = new PopupWindow(getResources().getDimensionPixelSize(R.dimen.popup_width), getResources().getDimensionPixelSize(R.dimen.popup_height_2));

        View wbi = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popup_wbi, null);

        View close = wbi.findViewById(R.id.iv_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleShowWbiPopup();
            }
        });

        listViewWbi = wbi.findViewById(R.id.list_wbi);
        listViewWbi.setAdapter(wbiAdapter);
        pwWbi.setContentView(wbi);


        // The bookmark adapter works on the list's ArrayList; addBookmark and deleteBookmark
        // refresh it with notifyDataSetChanged.
        mBookmarkSimpleList = new BookmarkSimpleList();
        mBookmarkAdapter = new BookmarkAdapter(this, mBookmarkSimpleList.getArrayList());
        mBookmarkAdapter.setOnBookmarkSelectListener(mBookMarkSelectListener);
        mBookmarkAdapter.setOnBookmarkDeleteListener(mBookMarkDeleteListener);

        mPwBookmark = new PopupWindow(getResources().getDimensionPixelSize(R.dimen.popup_width), getResources().getDimensionPixelSize(R.dimen.popup_height));

        View bookmark = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popup_bookmark, null);
        View bookmarkClose = bookmark.findViewById(R.id.iv_close);
        bookmarkClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleShowBookmarkPopup();
            }
        });
        mListViewBookmark = bookmark.findViewById(R.id.list_bookmark);
        mListViewBookmark.setAdapter(mBookmarkAdapter);
        mPwBookmark.setContentView(bookmark);

        // API 16 and later lay the title out to the right of the finish button; older versions get
        // a fullscreen window flag instead.
        if (Build.VERSION.SDK_INT >= 16) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTitle.getLayoutParams();
            params.addRule(RelativeLayout.RIGHT_OF, R.id.player_finish);
            mTitle.setLayoutParams(params);
        } else
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mSkipTime = ConfigurationManager.getFastSeekTime(getApplicationContext());
    }

    private void initAnimation() {
        mFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        mFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        mLeftEnter = AnimationUtils.loadAnimation(this, R.anim.left_enter);
    }

    private void initSurfaceScale() {
        // Back to scale 1 with no pan offset; zeroing oldDist makes the next pinch's first move
        // only record a distance.
        resizeScale = 1F;

        SurfaceView surface = surfaceView;
        surface.setTranslationX(0F);
        surface.setTranslationY(0F);

        oldDist = 0F;
        newDist = 0F;

        resizeWidth = 0;
        resizeHeight = 0;

        // hideZoomMode runs before isViewScale is cleared because it only animates while that flag
        // is still true.
        hideZoomMode();
        isViewScale = false;
    }

    private void initVariables() {
        // Per-media reset used on replay, next lecture and destroy; it also zeroes the saved pause
        // progress so a later resume starts at 0.
        mPlaying = false;
        mFinished = false;
        mPaused = false;
        mRepeatMode = false;
        mBuffering = false;
        mReturnToPopup = false;

        mRepeatStart = 0;
        mRepeatEnd = 0;
        previousStudyTime = 0;
        mStudyTime = 0;
        mMaxTime = 0;
        ConfigurationManager.setPauseProgress(getApplicationContext(), 0);
    }

    private void finishActivity() {

        // mFinished stops the timer tasks from counting or sending before the activity goes away;
        // the player is only stopped here, and release happens in completeDestroy.
        mFinished = true;

        if (player != null)
            if (player.isPlaying())
                player.stop();

        finish();
    }

    private void completeDestroy() {
        // Tear-down order: network, HDMI and router listeners first, then the saved volume, audio
        // focus and media-button routing, then pending subtitle messages, cached subtitle files
        // and finally the player.
        initVariables();

        stopNetworkStateReceiver();
        stopHDMIReceiver();
        stopMediaRouterCallback();
        restoreHardwareSettings();

        changeAudioFocus(false);
        mAudioManager.unregisterMediaButtonEventReceiver(mMediaButtonReceiverComponent);
        MediaButtonIntentReceiver.setHeadsetEventListener(null);
        if (mAudioManager != null)
            mAudioManager = null;

        cancelScheduleSubtitle();
        cancelSchedulePlayAlert();

        if (mSubtitlesFileMgr != null) {
            // Streamed subtitles were downloaded into cache files by SubtitlesInitTask; a download
            // play's own subtitle files are left in place.
            if (mExistSubtitles && !isDownloadPlay())
                mSubtitlesFileMgr.deleteCacheFile();
        }

        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }

        if (!needHoldProcess || !isDownloadPlay()) {
            isDownloadPlay();
        }

        needHoldProcess = false;
    }

    private void loadInitializer() {
        // Making the surface visible creates it, and surfaceCreated attaches the player's display.
        surfaceView.setVisibility(View.VISIBLE);

        // Create a new media player and set the listeners
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(mPreparedListener);
            player.setOnErrorListener(mErrorListener);
            player.setOnVideoSizeChangedListener(mVideoSizeChangeListener);
            player.setOnSeekCompleteListener(mSeekCompleteListener);
            player.setOnCompletionListener(mCompletionListener);
        }

        // Fresh start: playback is allowed on Wi-Fi, when mobile data is permitted in settings, or
        // for a download play; receivers and the router callback are registered, zoom is reset and
        // the volume is recorded for restore. The resume path skips these and is always allowed.
        if (!mPaused) {
            if (Lib.isWifi(this) || ConfigurationManager.getAllowDataNetwork(getApplicationContext()) || isDownloadPlay())
                mNetworkAllowed = true;
            else
                mNetworkAllowed = false;

            startNetworkStateReceiver();
            startHDMIReceiver();
            startMediaRouterCallback();
            initSurfaceScale();
            getHardwareSettings();
        } else {
            mNetworkAllowed = true;
        }

        if (mNetworkAllowed) {
            new InitializeAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Without permission, the network warning (state 1) decides whether
            // InitializeAsyncTask runs.
            dialogNetworkWarning();
        }

        // Both flags reset for this run: the network check is redone every time, and the next
        // prepared media may send its end report.
        mNetworkAllowed = false;
        sentLastLms = false;
    }

    private boolean isDownloadPlay() {
        // A download play is an intent whose data URI host equals R.string.host_download_play;
        // every other launch, including one with no data, counts as streaming.
        return getIntent().getData() != null && StringUtil.equals(getIntent().getData().getHost(), getString(R.string.host_download_play));
    }

    private ZonePlayerData initData() {
        Intent intent = getIntent();
        // The parser reports problems back through onParseMessage.
        IntentDataParser parser = new IntentDataParser(getApplicationContext(), intent, this);

        if (intent.getData() != null)
            infoURL = intent.getData().getQueryParameter("info-url");

        return (ZonePlayerData) parser.parseIntentData();
    }

    private void initWbiData(final ZonePlayerData data) {
        // Without Wbi entries nothing changes here, and callers use the Mrl URL instead.
        if (data == null 
                || data.arrayListWbi == null
                || data.arrayListWbi.size() <= 0) {
            return ;
        }

        currentWbiIndex = 0;

        // On resume the saved index is used; otherwise wbiStartIndex, where an index at or past
        // the list size falls back to 0. Example: "5" with 3 entries plays entry 0.
        if (mPaused) {
            //pause 상태에서 들어오는경우
            currentWbiIndex = ConfigurationManager.getPauseWbiIndex(IMGApplication.context);
        } else {
            //wbi_start_index 값이 들어 왔을 경우
            if (StringUtil.isNotBlank(data.wbiStartIndex)) {
                try {
                    currentWbiIndex = Integer.parseInt(data.wbiStartIndex);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            if (currentWbiIndex >= data.arrayListWbi.size()) {
                currentWbiIndex = 0;
            }
        }

        final Wbi wbi = data.arrayListWbi.get(currentWbiIndex);


        //화질 선택창이 보이지 않아야 함
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Wbi entries carry their own URLs, so the quality choice is hidden.
                if (layoutVideoQuality != null) {
                    layoutVideoQuality.setVisibility(View.GONE);
                }

                if (videoQualityBottom != null) {
                    videoQualityBottom.setVisibility(View.GONE);
                }

                //이전 다음 버튼 처리
                if (skipPrev != null) {
                    if (currentWbiIndex > 0) {
                        skipPrev.setVisibility(View.VISIBLE);
                    } else {
                        skipPrev.setVisibility(View.GONE);
                    }
                }

                if (skipNext != null) {
                    if (currentWbiIndex < data.arrayListWbi.size() - 1) {
                        skipNext.setVisibility(View.VISIBLE);
                    } else {
                        skipNext.setVisibility(View.GONE);
                    }
                }


                if (StringUtil.isNotBlank(wbi.title)) {
                    mTitle.setText(wbi.title + "(" + (currentWbiIndex + 1) + "/" + data.arrayListWbi.size() + ")");
                }
            }
        });

        // The entry's URL goes through parseEncodedURL before preparePlayBack receives it.
        mCurrentSourceURL = parseEncodedURL(wbi.url);
    }


    private void showOverlay() {
        // The no-argument form uses the 8 s timeout.
        if (mPaused)
            return;
        showOverlay(8000);//8 seconds timeout
    }

    private void showOverlay(int timeout) {
        if (mPaused)
            return;
        // Message 2 starts the progress ticks; it re-posts itself only while canShowProgress
        // holds.
        playerHandler.sendEmptyMessage(2);

        // Fade-ins run only on the hidden-to-shown change; a call while shown only re-arms the
        // timeout. When locked, only the background and lock button appear.
        if (!mShowing) {
            mShowing = true;

            if (!mLocked) {//화면 고정 아닐 때만...
                // show the main overlay
                showHeaderWithoutLock(mFadeIn, View.VISIBLE);

                // bookmarkOff "1" keeps the left (bookmark) controls hidden.
                if (data != null && !StringUtil.equals(data.bookmarkOff, "1")) {
                    mOverlayControllerLeft.startAnimation(mFadeIn);
                    mOverlayControllerLeft.setVisibility(View.VISIBLE);
                }

                mOverlayController.startAnimation(mFadeIn);
                mOverlayController.setVisibility(View.VISIBLE);

                mOverlayProgress.startAnimation(mFadeIn);
                mOverlayProgress.setVisibility(View.VISIBLE);

                if(isViewScale) {
                    mZoom.startAnimation(mFadeIn);
                    mZoom.setVisibility(View.VISIBLE);
                }
                // subtitles no longer aligned to the bottom while the overlay is shown
                if (mExistSubtitles) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mSubtitlesView.getLayoutParams();
                    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                    mSubtitlesView.setLayoutParams(lp);
                }
            }
            mBackgroundLayout.startAnimation(mFadeIn);
            mBackgroundLayout.setVisibility(View.VISIBLE);

            mLock.startAnimation(mFadeIn);
            mLock.setVisibility(View.VISIBLE);
        }

        Message msg = playerHandler.obtainMessage(1);
        // A timeout of 0 leaves the overlay up until hidden explicitly; any other value replaces
        // the pending hide. Example: showOverlay(3600000) during a drag, then showOverlay(8000) on
        // release, hides 8 s after the release.
        if (timeout != 0) {
            playerHandler.removeMessages(1);
            playerHandler.sendMessageDelayed(msg, timeout);
        }
        updateOverlayPausePlay();
    }

    private void hideOverlay() {

        //subtitle text show position
        // default should be bottom
        if (mExistSubtitles) {
            // Bottom alignment of the subtitles is restored even when the overlay is already
            // hidden.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mSubtitlesView.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            mSubtitlesView.setLayoutParams(lp);
        }

        if (mShowing) {
            // Stopping message 2 ends the progress ticks while nothing shows them.
            playerHandler.removeMessages(2);
            // When locked, lockScreen has already hidden the header and controls, so only the
            // background and lock button fade out here.
            if(!mLocked) {
                showHeaderWithoutLock(mFadeOut, View.INVISIBLE);

                if (data != null && !StringUtil.equals(data.bookmarkOff, "1")) {
                    mOverlayControllerLeft.startAnimation(mFadeOut);
                    mOverlayControllerLeft.setVisibility(View.INVISIBLE);
                }

                mOverlayController.startAnimation(mFadeOut);
                mOverlayController.setVisibility(View.INVISIBLE);

                mOverlayProgress.startAnimation(mFadeOut);
                mOverlayProgress.setVisibility(View.INVISIBLE);

                if(isViewScale) {
                    mZoom.startAnimation(mFadeOut);
                    mZoom.setVisibility(View.INVISIBLE);
                }
            }
            mBackgroundLayout.startAnimation(mFadeOut);
            mBackgroundLayout.setVisibility(View.GONE);

            mLock.startAnimation(mFadeOut);
            mLock.setVisibility(View.INVISIBLE);
            mShowing = false;

            if (mPwMoreMenu != null && mPwMoreMenu.isShowing()) {
                mPwMoreMenu.dismiss();
            }
        }
    }

    private void showHeaderWithoutLock(Animation animation, int visibility) {
        // Everything in the header except the lock button, which callers handle on their own.
        mFinish.startAnimation(animation);
        mFinish.setVisibility(visibility);
        mTitle.startAnimation(animation);
        mTitle.setVisibility(visibility);
        mMore.startAnimation(animation);
        mMore.setVisibility(visibility);
        mRatio.startAnimation(animation);
        mRatio.setVisibility(visibility);
        mRotation.startAnimation(animation);
        mRotation.setVisibility(visibility);
        mRepeat.startAnimation(animation);
        mRepeat.setVisibility(visibility);
    }

    private void dimStatusBarEx(boolean dim) {
        if (Build.VERSION.SDK_INT >= 16 || Lib.hasNavBar()) {
            if(dim) {
                hideSystemUI();
            } else {
                showSystemUI();
            }
        }
    }

    private void hideSystemUI() {
        int flag = 0;
        // API 16 and later hide the navigation and status bars with a stable layout; API 19 adds
        // sticky immersive mode so swiped-in bars hide again.
        if (Build.VERSION.SDK_INT >= 16) {
            flag = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }
        if (Build.VERSION.SDK_INT >= 19)
            flag |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        if (Build.VERSION.SDK_INT >= 16)
            getWindow().getDecorView().setSystemUiVisibility(flag);
    }

    private void showSystemUI() {
        if (Build.VERSION.SDK_INT >= 16) {
            // Keeps the same layout flags but drops the hide flags, so the bars show without the
            // content moving.
            int flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            getWindow().getDecorView().setSystemUiVisibility(flag);
        }
    }

    private void updateOverlayPausePlay() {
        if (player == null) {
            return;
        }

        // The icon follows player.isPlaying(); skipped while locked, when the button is hidden.
        if (mLocked)
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPlayPause.setImageResource(player.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);
            }
        });

    }

    private int setOverlayProgress() {
        // Returns the position in ms, or 0 with no player, while paused, or while a seek is
        // buffering; message 2 uses the result to time its next tick.
        if (player == null || mPaused) {
            return 0;
        }

        // Stop updating when buffering
        if (mBuffering) {
            return 0;
        }

        int time = 0;
        int length = 0;
        mCurrentPosition = player.getCurrentPosition();
        length = player.getDuration();

        time = mCurrentPosition;
        mSeekBar.setCurrentValue(mCurrentPosition);

        if (time >= 0) {
            mTime.setText(Lib.millisToString(time));
        }
        // With remaining time on, the duration label shows length minus position. Example: 600,000
        // and 150,000 give "- " followed by 450,000 ms formatted by Lib.millisToString.
        if (length >= 0) {
            mDuration.setText(mDisplayRemainingTime && length > 0
                    ? "- " + Lib.millisToString(length - time)
                    : Lib.millisToString(length));
        }
        return time;
    }

    private boolean canShowProgress() {
        // Progress ticks continue only while the overlay shows, the user is not dragging and the
        // player is playing; a pause ends them until showOverlay posts message 2 again.
        return player != null && !mDragging && mShowing && player.isPlaying();
    }

    private void showInfo(String text, int duration) {
        // Blank text is ignored. Message 4 hides the label after duration ms and also dismisses
        // the gesture dialogs; removing any pending 4 first lets a newer call extend the display.
        if (StringUtil.isBlank(text)) {
            return;
        }
        mInfo.setVisibility(View.VISIBLE);
        mInfo.setText(text);

        playerHandler.removeMessages(4);
        playerHandler.sendEmptyMessageDelayed(4, duration);
    }

    private void showInfo(int textid, int duration) {
        mInfo.setVisibility(View.VISIBLE);
        mInfo.setText(textid);

        playerHandler.removeMessages(4);
        playerHandler.sendEmptyMessageDelayed(4, duration);
    }

    private void showInfo(String text) {
        // No auto-hide: the label stays until hideInfo or another message 4.
        mInfo.setVisibility(View.VISIBLE);
        mInfo.setText(text);
        playerHandler.removeMessages(4);
    }

    private void hideInfo(int duration) {
        // Posts message 4 without removing earlier ones.
        playerHandler.sendEmptyMessageDelayed(4, duration);
    }

    private void hideInfo() {
        hideInfo(0);
    }

    private void fadeOutInfo() {
        // The info label fades only if visible; the gesture dialogs are dismissed on every message
        // 4.
        if (mInfo.getVisibility() == View.VISIBLE) {
            mInfo.startAnimation(mFadeOut);
            mInfo.setVisibility(View.INVISIBLE);
        }
        dismissBrightnessDialog();
        dismissVolumeDialog();
        dismissProgressDialog();
    }

    private void lockScreen() {
        // Called after mLocked is set. With the overlay up, the header, lock button and controls
        // fade out here; hideOverlay then hides the background and restores subtitle alignment.
        showInfo(R.string.locked, 1000);
        mLock.setImageResource(R.drawable.vector_lock_close);
        if (mShowing) {
            showHeaderWithoutLock(mFadeOut, View.INVISIBLE);
            mLock.startAnimation(mFadeOut);
            mLock.setVisibility(View.INVISIBLE);

            if (!StringUtil.equals(data.bookmarkOff, "1")) {
                mOverlayControllerLeft.startAnimation(mFadeOut);
                mOverlayControllerLeft.setVisibility(View.INVISIBLE);
            }

            mOverlayController.startAnimation(mFadeOut);
            mOverlayController.setVisibility(View.INVISIBLE);

            mOverlayProgress.startAnimation(mFadeOut);
            mOverlayProgress.setVisibility(View.INVISIBLE);
        }

        hideOverlay();
    }

    private void unlockScreen() {
        showInfo(R.string.unlocked, 1000);
        mLock.setImageResource(R.drawable.vector_lock_open);
        // mShowing is forced false so showOverlay runs its full fade-in now that the controls are
        // unlocked.
        mShowing = false;
        showOverlay();
    }

    private void lockScreenOrientation() {
        if (Build.VERSION.SDK_INT >= 18) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else {
            int rotation = getResources().getConfiguration().orientation;
            if (rotation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else if (rotation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        }
    }

    private void unlockScreenOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    private void monitorRepeatEnd() {
        // Any pending message 10 is removed first; the handler posts a new one after this returns,
        // so at most one check is queued.
        playerHandler.removeMessages(10);
        if (player == null || !mRepeatMode) {
            return;
        }
		int time = player.getCurrentPosition();
		// Checked once a second, so playback may run up to about 1 s past the end mark before
		// jumping back. Example: repeat 30,000–90,000 and position 90,600 seeks to 30,000.
		if (time > mRepeatEnd) {
			seekTo((int) mRepeatStart);
		}
    }

    private void setRepeatSection() {
        // Each tap hands the position to mSeekBar.setRepeatRange and acts on the returned code:
        // 1002 sets the start, 1003 sets the end and starts the message 10 checks, 1001 clears the
        // repeat, -1 and -2 reject with a toast. Example: taps at 30,000 and 90,000 ms answered
        // with 1002 then 1003 repeat 30–90 s.
        int currentPosition = player.getCurrentPosition();
        if (mSeekBar != null) {
            int setupFlag = mSeekBar.setRepeatRange(currentPosition);
            switch (setupFlag) {
                case 1001:
                    mRepeatMode = false;
                    mRepeatEnd = -1;
                    mRepeatStart = -1;
                    mRepeat.setImageResource(R.drawable.ic_repeat_01);
                    break;
                case -2:
                    toast(getResources().getString(R.string.toast_invalid_repeat));
                    break;
                case -1:
                    toast(getResources().getString(R.string.toast_too_short_repeat));
                    break;
                case 1003:
                    mRepeatMode = true;
                    mRepeatEnd = currentPosition;
                    playerHandler.sendEmptyMessage(10);
                    mRepeat.setImageResource(R.drawable.ic_repeat_02);
                    break;
                case 1002:
                    mRepeatStart = currentPosition;
                    mRepeat.setImageResource(R.drawable.ic_repeat_03);
                    break;
            }
        }
    }

    private void changeAudioFocus(boolean acquire) {
        // One listener instance is kept because abandonAudioFocus must receive the same listener
        // that requested focus; focus changes themselves are ignored.
        if (mAudioFocusListener == null) {
            mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
                public void onAudioFocusChange(int focusChange) {}
            };
        }
        final AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (am != null) {
            if (acquire) {
                am.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
            }
            else {
                am.abandonAudioFocus(mAudioFocusListener);
            }
        }
    }

    private void scheduleSubtitleListener() {
        // Runs once a track reports it is prepared: visibility follows the saved setting, and
        // message 13 starts at once and then re-posts every 500 ms.
        if (mExistSubtitles) {
            if (ConfigurationManager.getUseSubtitles(getApplicationContext())) {
                isViewClosedCaption = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSubtitlesView.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                isViewClosedCaption = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSubtitlesView.setVisibility(View.GONE);
                    }
                });
            }
            playerHandler.removeMessages(13);
            playerHandler.sendEmptyMessageDelayed(13, 0);
        }
    }

    private void cancelScheduleSubtitle() {
        if (mExistSubtitles) {
            playerHandler.removeMessages(13);
        }
    }

    private void cancelSchedulePlayAlert() {
        if (mUseMaxTime) {
            playerHandler.removeMessages(14);
        }
    }

    private void showZoomMode(){
        // Animates in only when not yet zoomed; the first scale step sets isViewScale, so later
        // pinch moves skip the animation.
        if(!isViewScale) {
            mZoom.startAnimation(mLeftEnter);
            mZoom.setVisibility(View.VISIBLE);
        }
    }

    private void hideZoomMode(){
        if(isViewScale) {
            mZoom.startAnimation(mFadeOut);
            mZoom.setVisibility(View.INVISIBLE);
        }
    }

    /*
    당장 재생하지 않고 시작 위치(초)만 저장한 뒤 재생 준비
     */
    private void preparePlayBack(String media, String seek) {
        // seek is a whole number of seconds as text; blank, unparsable or non-positive values
        // start at 0. Example: "95" sets mPlaySeekPosition to 95,000 and mPlaySeek, so message 6
        // seeks there after starting.
        long seekValue = 0;
        try{
            seekValue = Long.parseLong(seek);
        } catch(NumberFormatException e){
            //can't change to value
        }
        if (seekValue > 0) {
            mPlaySeek = true;
            int time = 1000;//millisecond value set
            mPlaySeekPosition = Long.valueOf(seekValue) * time;
        } else {
            mPlaySeek = false;
            mPlaySeekPosition = 0;
        }
        setPlayReady(media);
    }

    /**
     * 실재 동영상플레이어에서 동영상 재생이 시작되도록
     */
    private void startPlayBack(){
        // Clears mPaused so the timers count and showOverlay works again.
        mPlaying = true;
        mPaused = false;

        if (player != null) {
            player.start();
        }
    }

    /*
   seek cursor
    */
    private void seekTo(long time){
        // The spinner stays until message 9 on seek completion; mBuffering freezes progress
        // updates meanwhile.
        startLoadingAnimation();
        if (player != null) {
            long length = player.getDuration();
            long target = time;
            // Targets within the last 10 s are pulled back to 10 s before the end, except for the
            // one seek after returning from the popup. Example: length 600,000 and target 595,000
            // seek to 590,000.
            if (target > (length - 10000)) {
                if (!mReturnToPopup) {
                    target = length - 10000;
                }
            }
            mBuffering = true;
            mReturnToPopup = false;

            player.seekTo((int) target);
        }
    }

    private void doResizeScale(MotionEvent event){
        // Each two-pointer move compares the finger distance with the previous one: wider grows
        // the scale, narrower shrinks it, by 0.08 divided by screen density. Example: density 2.0
        // steps 0.04, so 1.00 becomes 1.04 (104%).
        if (event.getPointerCount() == 2) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            newDist = (float) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
            if(newDist>0 && oldDist >0) {
                if (newDist > oldDist) {
                    if(resizeScale < 2) {
                        resizeScale +=0.08f/ mScreen.density;
                        resizeScale = Lib.formatFloat(resizeScale);
                        // A step past 2 shows 200% without applying; the scale is then above 2, so
                        // further growth stops while shrinking still works.
                        if(resizeScale > 2) {
                            showInfo("200%",1000);
                            mZoomText.setText("200%");
                        } else {
                            changeSurfaceScale();
                            showInfo((int)(resizeScale*100)+"%", 1000);
                            mZoomText.setText((int)(resizeScale*100)+"%");
                        }
                        isViewScale = true;
                    }
                } else {
                    if(resizeScale > 0.5f) {
                        resizeScale -=0.08f/ mScreen.density;
                        resizeScale = Lib.formatFloat(resizeScale);
                        // Same at the bottom: below 0.5, 50% is shown but not applied, and
                        // shrinking stops.
                        if(resizeScale < 0.5f) {
                            showInfo("50%",1000);
                            mZoomText.setText("50%");
                        } else {
                            changeSurfaceScale();
                            showInfo((int) (resizeScale * 100) + "%", 1000);
                            mZoomText.setText((int) (resizeScale * 100) + "%");
                        }
                        isViewScale = true;
                    }
                }
            }
            // The first event after a reset only records the distance, since oldDist is 0 then.
            oldDist = newDist;
        }
    }

    private void doSeekTouch(float x, boolean seek) {
        // The full screen width maps to 80 s. Example: 270 px to the right on a 1080 px screen
        // targets the position plus 20,000 ms, clamped to 0..duration.
        long length = player.getDuration();
        long time = player.getCurrentPosition();

        long jumpTo = (long) (time + 80000.0F * x / mScreenWidth);

        if (jumpTo > length) {
            jumpTo = length;
        } else if (jumpTo < 0) {
            jumpTo = 0;
        }

        // seek is true only on release; moves pass false and only update the preview. A stream
        // with no duration never seeks.
        if (seek && length > 0) {
            if (mUseMaxTime && jumpTo > mMaxTime) {
                seekTo((int)mMaxTime);
                toast(getResources().getString(R.string.toast_cannot_over_max_time));
            } else {
                seekTo((int) jumpTo);
            }
        }

        if (length > 0) {
            // isMinusPosition is true for a forward or zero move, which puts a "+" before the
            // difference.
            boolean isMinusPosition = (jumpTo - time) >= 0;
            String stampTo = Lib.millisToStringWithoutHour(jumpTo);
            String dim1 = Lib.millisToStringWithoutHour(jumpTo - time);
            String diff = (isMinusPosition ? "+" : "") + dim1;
            showProgressDialog(x, stampTo, diff, 100);
        }
        else {
            // unseekable stream
            showInfo(R.string.un_seek_able_stream, 1000);
        }
    }

    private class HDMIPluggedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only connect events of the platform HDMI action and one vendor action matter: state
            // true pauses playback and shows the external-display dialog; unplug events and other
            // actions are ignored.
            if (intent == null){
                return;
            }

            boolean hdmiPlugged;
            String action = intent.getAction();

            //Android Intent
            if (StringUtil.equals(action, "android.intent.action.HDMI_PLUGGED")){
                hdmiPlugged = intent.getBooleanExtra("state", false);
                if (hdmiPlugged == false){
                    return;
                }
            }
            //Sony HDMI plugin
            else if(StringUtil.equals(action, "com.sonyericsson.intent.action.HDMI_EVENT")){
                hdmiPlugged = intent.getBooleanExtra("state", false);
                if(hdmiPlugged == false){
                    return;
                }
            }
            else {
                return;
            }

            if (player != null && player.isPlaying()) {
                pausePlay();
            }
            dialogMiracastDetect();
        }
    }

    private class HeadsetStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Noisy audio pauses playback; a headset plug event with non-zero state starts it
            // again if it is not playing.
            if (intent == null){
                return;
            }

            String action = intent.getAction();
            int state = intent.getIntExtra("state", 0);

            if(action.equalsIgnoreCase(AudioManager.ACTION_AUDIO_BECOMING_NOISY)){
                if(player != null && player.isPlaying()){
                    player.pause();
                }
            }
            else if(action.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)){
                if(state != 0){
                    if(player != null && player.isPlaying() == false){
                        player.start();
                    }
                }
            }
        }
    }

    private class TimesTimerTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the timer thread once a second: adds one second of study time while playing,
            // then, when the limit is on, raises mMaxTime to the furthest position seen. Example:
            // a limit of 120,000 and position 125,300 raise the limit to 125,300, so seeking can
            // now reach it.
            if (mPlaying && !mFinished && !mPaused) {
                mStudyTime++;
            }
            if (!mUseMaxTime || mFinished || mPaused) {
                return;
            }
            int current = player.getCurrentPosition();
            if (current > mMaxTime) {
                mMaxTime = current;
            }
        }
    }

    private class DetectCaptureTask extends TimerTask {
        private final String[] detectProcess = { "com.rsupport", "com.ahranta.android.scrd.m", "com.samsung.smartviewad", "com.samsung.smartview" };
        @Override
        public void run() {
            // Once the capture dialog has shown, the timer is cancelled from its own task.
            if(isViewCaptureAlert){
                stopDetectCaptureTimer();
                return;
            }

            // Each listed process found running pauses playback and asks for the dialog on the UI
            // thread; dialogCaptureDetect shows it only once.
            for(String processName : detectProcess){
                if (Lib.isRunningProcess(getApplicationContext(), processName)){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pausePlay();
                            dialogCaptureDetect();
                        }
                    });
                }
            }
        }
    }

    private void changeSurfaceSize() {
        // Uses the decor view size; when its shape disagrees with the current orientation, width
        // and height are swapped so dw is the long side in landscape.
        int sw = getWindow().getDecorView().getWidth();
        int sh = getWindow().getDecorView().getHeight();
        double dw = sw, dh = sh;
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        if ((sw > sh && isPortrait) || (sw < sh && !isPortrait)) {
            dw = sh;
            dh = sw;
        }

        // sanity check
        if (dw * dh == 0 || mVideoWidth * mVideoHeight == 0) {
            Lib.log("Invalid surface size");
            return;
        }

        // ar is the video's aspect, dar the window's. Example 640×480 (ar 1.333) in 1920×1080 (dar
        // 1.778): best fit 1440×1080, fit horizontal 1920×1440, fit vertical 1440×1080, fill (case
        // 3, no branch) 1920×1080 stretched, 16:9 1920×1080, 4:3 1440×1080, original 640×480.
        double ar = (double) mVideoWidth / (double) mVideoHeight;
        double dar = dw / dh;
        switch (mCurrentSize) {
            // best fit
            case 0:
                if (dar < ar){
                    dh = dw / ar;
                }
                else{
                    dw = dh * ar;
                }
                break;

            // fit horizontal
            case 1:
                dh = dw / ar;
                break;

            // fit vertical
            case 2:
                dw = dh * ar;
                break;

            // 16:9
            case 4:
                ar = 16.0 / 9.0;
                if (dar < ar){
                    dh = dw / ar;
                }
                else{
                    dw = dh * ar;
                }
                break;

            // 4:3
            case 5:
                ar = 4.0/3.0;
                if (dar < ar){
                    dh = dw / ar;
                }
                else {
                    dw = dh * ar;
                }
                break;

            // original size
            case 6:
                dh = mVideoHeight;
                dw = mVideoWidth;
                break;
        }

        SurfaceView tmpSurface = surfaceView;
        SurfaceHolder tmpSurfaceHolder = surfaceHolder;
        FrameLayout tmpSurfaceFrame =  surfaceFrame;

        // The fitted size is kept as the base that pinch zoom multiplies.
        resizeWidth = dw;
        resizeHeight = dh;

        // The buffer stays at the video's pixel size while the view's layout size changes, so the
        // picture is scaled to the view.
        tmpSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);

        ViewGroup.LayoutParams lp = tmpSurface.getLayoutParams();
        // Sizes are rounded up, so 1439.2 becomes 1440.
        lp.width = (int) Math.ceil(dw);
        lp.height = (int) Math.ceil(dh);
        tmpSurface.setLayoutParams(lp);

        lp = tmpSurfaceFrame.getLayoutParams();
        lp.width = FrameLayout.LayoutParams.WRAP_CONTENT;
        lp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        tmpSurfaceFrame.setLayoutParams(lp);

        tmpSurface.invalidate();
        tmpSurfaceFrame.invalidate();

    }

    private void changeSurfaceScale() {
        // Fitted size times the pinch scale. Example: 1440×1080 at 1.2 becomes 1728×1296; the
        // frame is set to match its parent (-1) rather than wrap the surface.
        double dw = resizeWidth * resizeScale;
        double dh = resizeHeight * resizeScale;

        SurfaceView tmpSurface = surfaceView;
        SurfaceHolder tmpSurfaceHolder = surfaceView.getHolder();
        FrameLayout tmpSurfaceFrame = surfaceFrame;

        tmpSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);

        ViewGroup.LayoutParams lp = tmpSurface.getLayoutParams();
        lp.width = (int) Math.ceil(dw);
        lp.height = (int) Math.ceil(dh);
        tmpSurface.setLayoutParams(lp);

        lp = tmpSurfaceFrame.getLayoutParams();
        lp.width = -1;
        lp.height = -1;
        tmpSurfaceFrame.setLayoutParams(lp);

        tmpSurface.invalidate();
        tmpSurfaceFrame.invalidate();
    }

    private void doPanTouch(MotionEvent event) {
        // Places the surface origin at the finger's raw position minus the offset stored at
        // ACTION_DOWN.
        float x_changed = event.getRawX() - mTouchX;
        float y_changed = event.getRawY() - mTouchY;

        SurfaceView surface = surfaceView;
        SurfaceHolder surfaceHolder = surfaceView.getHolder();

        surfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
        surface.setX(x_changed);
        surface.setY(y_changed);

        surface.invalidate();
    }

    private void startLoadingAnimation() {
        if(mLoading != null) {
            mLoading.setVisibility(View.VISIBLE);
        }
    }

    private void stopLoadingAnimation() {
        if(mLoading != null) {
            mLoading.setVisibility(View.INVISIBLE);
        }
    }

    private void mediaRouterAddCallback(boolean add) {
        // API 17 and later only; does nothing until startMediaRouterCallback has obtained the
        // router.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if(mMediaRouter == null) {
                return;
            }
            if(add) {
                mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);
            } else {
                mMediaRouter.removeCallback(mMediaRouterCallback);
            }
        }
    }

    private void startNetworkStateReceiver() {
        // Registered at most once, and only when mobile data is not allowed and the media is
        // streamed; NetworkStateReceiver then pauses when the active network is not Wi-Fi.
        if (netStateReceiver != null) {
            return;
        }
        if (ConfigurationManager.getAllowDataNetwork(IMGApplication.context)) {
            return;
        }

        if (isDownloadPlay()) {
            return;
        }

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);

        netStateReceiver = new NetworkStateReceiver();
        registerReceiver(netStateReceiver, filter);
    }

    private void stopNetworkStateReceiver() {
        if (ConfigurationManager.getAllowDataNetwork(IMGApplication.context)) {
            return;
        }

        if (isDownloadPlay()) {
            return;
        }

        if (netStateReceiver != null) {
            unregisterReceiver(netStateReceiver);
            netStateReceiver = null;
        }
    }

    private void startHeadsetStateReceiver(){
        // Registered at most once, only when headset detection is on, with the highest filter
        // priority.
        if(headsetReceiver != null){
            return;
        }

        if(ConfigurationManager.getHeadsetDetect(getApplicationContext()) != true){
            return;
        }

        IntentFilter filter = new IntentFilter();
        filter.setPriority(Integer.MAX_VALUE);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

        headsetReceiver = new HeadsetStateReceiver();
        registerReceiver(headsetReceiver, filter);
    }

    private void stopHeadsetStateReceiver(){
        if(ConfigurationManager.getHeadsetDetect(getApplicationContext()) != true){
            return;
        }

        if(headsetReceiver != null){
            unregisterReceiver(headsetReceiver);
            headsetReceiver = null;
        }
    }

    private void startHDMIReceiver() {
        // Registered at most once, and only when external displays are not allowed.
        if(hdmiReceiver != null) {
            return;
        }

        if(ConfigurationManager.getAllowMiracast(getApplicationContext()) != false) {
            return;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.HDMI_PLUGGED");
        filter.addAction("com.sonyericsson.intent.action.HDMI_EVENT");
        hdmiReceiver = new HDMIPluggedReceiver();

        registerReceiver(hdmiReceiver, filter);
    }

    private void stopHDMIReceiver() {
        if(ConfigurationManager.getAllowMiracast(getApplicationContext()) != false) {
            return;
        }

        if(hdmiReceiver != null) {
            unregisterReceiver(hdmiReceiver);
            hdmiReceiver = null;
        }
    }

    private void startMediaRouterCallback() {
        // API 17 and later, once, and only when external displays are not allowed. A presentation
        // display already selected stops playback and shows the dialog right away; the callback
        // does the same for later changes.
        if(Build.VERSION.SDK_INT < 17) {
            return;
        }

        if(mMediaRouter != null && mMediaRouterCallback != null) {
            return;
        }

        if(ConfigurationManager.getAllowMiracast(getApplicationContext()) != false) {
            return;
        }

        mMediaRouter = (MediaRouter) getSystemService(Context.MEDIA_ROUTER_SERVICE);
        if(mMediaRouter != null){
            Display disp = mMediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO).getPresentationDisplay();
            if(disp != null) {
                if (player != null && player.isPlaying()) {
                    player.stop();
                }
                dialogMiracastDetect();
            }
        }

        mMediaRouterCallback = new MediaRouter.SimpleCallback() {
            @Override
            public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
                Display disp = info.getPresentationDisplay();
                if (disp != null) {
                    if (player != null && player.isPlaying()) {
                        player.stop();
                    }
                    dialogMiracastDetect();
                }
            }
        };

        mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);
    }

    private void stopMediaRouterCallback() {
        if(Build.VERSION.SDK_INT < 17) {
            return;
        }

        if(mMediaRouter == null || mMediaRouterCallback == null) {
            return;
        }

        if(ConfigurationManager.getAllowMiracast(getApplicationContext()) != false) {
            return;
        }

        mMediaRouter.removeCallback(mMediaRouterCallback);
        mMediaRouterCallback = null;
    }

    private void getHardwareSettings(){
        if(ConfigurationManager.getRestoreHardwareSettings(getApplicationContext()) != false){
            restoreVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
    }

    private void restoreHardwareSettings(){
        if(ConfigurationManager.getRestoreHardwareSettings(getApplicationContext()) != false){
            if(mAudioManager != null){
                // volume setting
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, restoreVolume, 0);
            }
        }
    }

    /**
     * 로컬DB에 최근시작정보 저장
     */
    private void saveLatestInfo(long playMax, long playCur) {
        // Writes duration and position onto data in whole seconds, e.g. 600,400 ms as "600",
        // before handing data to addLatestInfo; nothing happens without data.
        if(data == null) {
            return;
        }

        data.durationTime = Long.toString(playMax / 1000);
        data.playCurTime = Long.toString(playCur / 1000);

        cb.addLatestInfo(data);
    }

    /**
     * 북마크 리스트 생성
     */
    private String makeBookmarkList() {
        // Comma-joined start seconds of the bookmarks that have a non-blank startTime; bookmarks
        // at 12 s, blank and 300 s give "12,300". Locks the list as addBookmark and deleteBookmark
        // do, since timer threads call this.
        StringBuilder buf = new StringBuilder();
        synchronized (data.arrayListBookmark) {
            for(BookmarkData item : data.arrayListBookmark) {
                if(item != null && StringUtil.isNotBlank(item.startTime)) {
                    if(buf.length() > 0) {
                        buf.append(",");
                    }

                    try {
                        buf.append(item.startTime);
                    } catch(NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return buf.toString();
    }

    private void parseAuthPlainResponse(String response){
        if(response == null){
            return;
        }
        // A plain "0", spaces trimmed, means refused: a toast on the UI thread and the player
        // closes; any other text is ignored.
        if(response.trim().equals("0")){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    toast(getResources().getString(R.string.toast_fail_auth_user));
                }
            });
            finishActivity();
        }
    }

    private void parseAuthResponse(JSONObject response){
        if(response == null){
            return;
        }
        // A missing code counts as "1" and never closes; only code "0" shows the message, or a
        // default one, and closes. A JSON error is only logged.
        String code = null;
        String message = null;
        try {
            if(response.has("code") == true){
                code = response.getString("code");
            }
            else{
                code = "1";
            }
            if(response.has("message") == true){
                message = response.getString("message");
            }
            else{
                message = getResources().getString(R.string.toast_fail_auth_user);
            }
            if(StringUtil.equals(code, "0")) {
                final String s = message;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toast(s);
                    }
                });
                finishActivity();
            }
        } catch (JSONException e1) {
            Lib.log("auth response json fail: " + response.toString());
        }
    }

    private void parseDRMPlainResponse(String response){
        // Only an exact "0" opens the DRM error dialog, on the UI thread.
        if(StringUtil.equals(response, "0")){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialogDRMError(null);
                }
            });
        }
    }

    private void parseDRMResponse(JSONObject response){
        if(response == null){
            return;
        }
        // Code "0" stops the player and shows the server's message; missing fields or other codes
        // change nothing.
        String code = null;
        String message = null;
        try {
            if(response.has("code") == true){
                code = response.getString("code");
            }
            if(response.has("message") == true){
                message = response.getString("message");
            }
            if(StringUtil.equals(code, "0")){
                if (player != null && player.isPlaying() == true) {
                    player.stop();
                }
                dialogDRMError(message);
            }
        } catch (JSONException e1) {
        }
    }

    /**
     * 학습실적 성공여부 문자열트 파싱
     *
     * @return = true: 성공, false: 실패
     */
    private boolean parseLMSResponse(String result) {
        if (StringUtil.isNotBlank(result)) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                String code = null;
                if (jsonObject.has("code")) {
                    code = jsonObject.getString("code");
                }
                if (StringUtil.equals(code, "1")) {
                    // success
                    return true;
                } else {
                    // fail
                    return false;
                }
            } catch (JSONException e) {
                // fail
                return false;
            }
        } else {
            // fail
            return false;
        }
    }

    /**
     * 로컬DB에 학습실적 정보 저장
     */
    private void saveLMSInfoToLocalDB(long playMax, long playCur, long studyTime, long progressTime) {
        // 다운로드 컨텐츠 재생일 경우가 아니면 저장하지 않는다.
        if (!isDownloadPlay()) {
            return;
        }
        // Needs a fileID. Progress is position over duration as a truncated percentage, e.g. 150
        // of 600 s gives 25; progress time is passed to saveStudyProgress only when the forward
        // limit is on.
        if (StringUtil.isNotBlank(data.fileID)) {
            int progress = (int) (((float) playCur / (float) playMax) * 100);

            if (mUseMaxTime) {
                cb.saveStudyProgress(data.fileID, Long.toString(playCur), Long.toString(studyTime), Long.toString(progressTime), progress);
            } else {
                cb.saveStudyProgress(data.fileID, Long.toString(playCur), Long.toString(studyTime), null, progress);
            }
        }
    }

    /**
     * 모든 타이머, 스케쥴러를 중단
     */
    private void stopAllTimerScheduler(String exitCode, int latestWbiIdx) {
        // Reads duration and position once, first; every report below uses these values.
        long playMax = player.getDuration();
        long playCur = player.getCurrentPosition();
        long wbiIndex = latestWbiIdx;
        // Saved in seconds; the resume path and the quality switch start from it.
        ConfigurationManager.setPauseProgress(getApplicationContext(), playCur / 1000);

        if (data != null && data.arrayListWbi != null && data.arrayListWbi.size() > 0) {
            ConfigurationManager.setPauseWbiIndex(getApplicationContext(), (int) wbiIndex);
        }

        // Sends the "end" report at most once per prepared media, guarded by sentLastLms.
        startSingleLMSSend(latestWbiIdx, playMax, playCur);
        // The auth "end" goes only for a play that got its data; a refused reply leaves none.
        if (data != null) {
            requestAuthEnd();
        }
        saveLatestInfo(playMax, playCur);

        // Only after the reports are started are the periodic timers and handler messages stopped.
        stopLMSSend();
        stopDRMSend();
        stopStudyTimer();
        stopRateTimer();
        cancelScheduleSubtitle();
        cancelSchedulePlayAlert();
        stopDetectCaptureTimer();
    }

    private void startDetectCaptureTimer() {
        // Only when capture is not allowed; one timer at most, first check after 3 s, then every 3
        // s.
        if (ConfigurationManager.getAllowCapture(getApplicationContext()) != false) {
            return;
        }

        if (timerDetectCapture == null) {
            timerDetectCapture = new Timer();
            timerDetectCapture.schedule(new DetectCaptureTask(), 3000, 3000);
        }
    }

    private void stopDetectCaptureTimer() {
        if (timerDetectCapture != null) {
            timerDetectCapture.cancel();
            timerDetectCapture = null;
        }
    }

    private void startStudyTimer() {
        // Also sets mPlaying; one timer at most, first tick after 1 s.
        mPlaying = true;
        if (timerTimes == null) {
            timerTimes = new Timer();
            timerTimes.schedule(new TimesTimerTask(), 1000L, 1000L);
        }
    }

    private void stopStudyTimer() {
        if (timerTimes != null) {
            timerTimes.cancel();
            timerTimes = null;
        }
    }

    private class AuthTimerTask extends TimerTask {
        @Override
        public void run() {
            // Sends a "play" auth request each tick unless the completion dialog is up or the
            // player is finishing.
            if (!mPlayCompleteDialog && !mFinished) {
                if (data != null) {
                    requestAuth("play");
                }
            }
        }
    }

	private void startLMSSend(long firstPeriod, long period) {
		// A period of 0 disables sending. Restarting resets firstLmsSend so the new media's first
		// send says "start"; the first run is immediate and later ones at least 10 s apart.
		// Example: lmsTime "5" sends now, then every 10 s.
		if (period == 0) {
			return;
		}

		if (timerLMS != null) {
			timerLMS.cancel();
			timerLMS = null;
		}

		firstLmsSend = false;
		
		timerLMS = new Timer();

		// 최소한 10초 보장
		if (period < 10) {
			period = 10;
		}
		
		// schedule() runs fixed-delay on the timer's single thread, so a slow send with retries
		// delays later runs rather than overlapping them.
		timerLMS.schedule(new LMSTimerTask2(), 0, period * 1000);
	}

	private void stopLMSSend() {
		if (timerLMS != null) {
			timerLMS.cancel();
			timerLMS = null;
		}
	}

	private void startDRMSend(long firstPeriod, long period) {
		// firstPeriod, period: second
		stopDRMSend();

		timerDRM = new Timer();
		// Period 0 checks once after firstPeriod seconds; otherwise it repeats at least 10 s
		// apart. Example: messages 5 and 6 pass 5 and "30", so the first check is at 5 s, then
		// every 30 s; an unparsable drmTime gives a single check at 5 s.
		if (period == 0) {
			timerDRM.schedule(new DRMTimerTask(), firstPeriod * 1000);
		} else {
			// 최소한 10초 보장
			if (period < 10) {
				period = 10;
			}
			timerDRM.schedule(new DRMTimerTask(), firstPeriod * 1000, period * 1000);
		}
	}

	private void stopDRMSend() {
		if (timerDRM != null) {
			timerDRM.cancel();
			timerDRM = null;
		}
	}

	private void startAuth(long firstPeriod, long period) {
		// firstPeriod, period: second
		stopAuth();

		timerAuth = new Timer();
		// Same timing rules as startDRMSend; requestAuthStart passes 60 and 60, a "play" request
		// every minute.
		if (period == 0) {
			timerAuth.schedule(new AuthTimerTask(), firstPeriod * 1000);
		} else {
			// 최소한 10초 보장
			if (period < 10) {
				period = 10;
			}
			timerAuth.schedule(new AuthTimerTask(), firstPeriod * 1000, period * 1000);
		}
	}

	private void stopAuth() {
		if (timerAuth != null) {
			timerAuth.cancel();
			timerAuth = null;
		}
	}

	private void saveLmsData(final long mDuration, final long mCurTime, final String mode) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Offline record for download plays, built on its own thread from seconds values,
				// progress from mMaxTime, and the current bookmarks and counters.
				LMSDTO lmsDTO = new LMSDTO();
				lmsDTO.setLmsID(-1);
				lmsDTO.setPlayMode(mode);
				lmsDTO.setSiteId(data.siteID);
				lmsDTO.setUserId(data.userID);
				lmsDTO.setCourseId(data.courseID);
				lmsDTO.setLectureId(data.lectureID);
				lmsDTO.setLmsUrl(data.lmsURL);
				lmsDTO.setLmsTime(data.lmsTime);
				lmsDTO.setExtInfo(data.extInfo);
				lmsDTO.setDurationTime((int) (mDuration / 1000));
				lmsDTO.setCurrentTime((int) (mCurTime / 1000));
				lmsDTO.setProgressTime((int) (mMaxTime / 1000));
				lmsDTO.setNormalTime(getNormalTime());
				lmsDTO.setRateTime(getRateTime());
				lmsDTO.setBookmarkList(makeBookmarkList());
				lmsDTO.setRate(String.valueOf(1.0));
				lmsDTO.setVideoQuality(data.arrayListMrl.get(videoQualityIndex).title);

				lmsDTO.setSubtitlesTitle(mSubtitlesAdapter.getItem(data.subtitlesIndex));
				lmsDTO.setDeviceInfo(Lib.getDeviceUUID(getApplicationContext()));
				lmsDTO.setEndTimeStamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

				final int ret = LMSDBHelper.with(getApplicationContext()).insert(lmsDTO);
				if (ConfigurationManager.getDebug(getApplicationContext())) {
					runOnUiThread (new Runnable() {
						@Override
						public void run() {
							Lib.log("LMSDBHelper.insert: " + ret);
						}
					});
				}

				// normal, rate time 초기화
				if (data != null) {
					data.mNormalTime = 0;
					data.mRateTime = 0;
				}
			}
		}).start();
	}

	private void startSingleLMSSend(final int endWbiIndex, final long duration, final long current) {
		// 단일 LMS 전송은 한번만 전송되어야 함
		if (sentLastLms) {
			return;
		}

		if (data == null) {
			return;
		}
		
		// Zero or negative duration or position returns before the latch is set, so a later call
		// can still report.
		if ((duration <= 0) || (current <= 0)) {
			return;
		}

		sentLastLms = true;

		// Offline download plays store the end record locally instead of sending it.
		if (!Lib.isNetworkAvailable(getApplicationContext()) && isDownloadPlay()) {
			saveLmsData(duration, current, "end");
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				// The local progress save (download plays only) happens before the request.
				saveLMSInfoToLocalDB(duration / 1000, current / 1000, mStudyTime, mMaxTime / 1000);

				if (data != null && !StringUtil.isBlank(data.lmsURL)) {
					int retryLastLMSCount = 5;
					HashMap<String, String> hm = new HashMap<>();

					try {
						
						hm.put("mode", "end");
						hm.put("site-id", data.siteID);
						hm.put("user-id", data.userID);
						// ext-info comes from the ending Wbi entry when data.isWbi, otherwise from
						// data; blank becomes an empty string, then it is URL-encoded as UTF-8.
						hm.put("ext-info", URLEncoder.encode(data.isWbi ?
								StringUtil.isNotBlank(data.arrayListWbi.get(endWbiIndex).extInfo) ?
										data.arrayListWbi.get(endWbiIndex).extInfo : "" :
								StringUtil.isNotBlank(data.extInfo) ? data.extInfo : "", "UTF-8"));
						hm.put("time-stamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
						hm.put("duration-time", String.valueOf(duration / 1000));
						hm.put("play-cur-time", String.valueOf(current / 1000));
						hm.put("normal-time", String.valueOf(getNormalTime()));
						hm.put("rate-time", String.valueOf(getRateTime()));
						hm.put("bookmark-list", makeBookmarkList());
						hm.put("rate", String.valueOf(1.0));
						hm.put("device-id", Lib.getDeviceUUID(getApplicationContext()));
						hm.put("device-model", Lib.getModelName());
						hm.put("device-os", "Android");
						hm.put("os-version", Lib.getOsName());
						hm.put("app-version", Lib.getAppVersionName(getApplicationContext()));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					// Up to 5 attempts 5 s apart, with a sleep after each failure including the
					// last: code "1" ends it, "-1" shows the DRM error and ends it, and anything
					// else or no response tries again.
					while (retryLastLMSCount > 0) {

						OkHttpResponse okHttpResponse = HttpUrlUtil.with().get2(data.lmsURL, null, hm);

						if (ConfigurationManager.getDebug(getApplicationContext())) {
							Lib.log(hm.toString());
						}

						if (okHttpResponse != null) {
							byte[] buffer = okHttpResponse.getHttpResponseBody();

							if (buffer != null) {
								String response = new String(buffer);

								if (ConfigurationManager.getDebug(getApplicationContext())) {
									Lib.log("response: " + response);
								}

								String message = "";

								try {
									JSONObject jsonObject = new JSONObject(response);

									if (jsonObject.has("code")) {
										String code = jsonObject.getString("code");

										if (StringUtil.equals(code, "1")) {
											break;
										} else if (StringUtil.equals(code, "-1")) {
											if (jsonObject.has("message")) {
												message = jsonObject.getString("message");
												dialogDRMError(message);
											} else {
												dialogDRMError(null);
											}

											break;
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}

						retryLastLMSCount--;

						try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}).start();
	}

	void requestAuthStart() {
		// The "start" request runs on its own thread; the repeating "play" requests begin 60 s
		// later.
		new Thread(new Runnable() {
			@Override
			public void run() {
				requestAuth("start");
			}
		}).start();

		// period: second
		startAuth(60, 60);
	}

	void requestAuthEnd() {
		// The periodic requests are stopped first, so no new "play" request is scheduled after the
		// "end".
		stopAuth();

		new Thread(new Runnable() {
			@Override
			public void run() {
				requestAuth("end");
			}
		}).start();
	}

	private void dialogFinishDialog() {
		if (isFinishing()) {
			return;
		}

		// State 2: confirmation before closing; onDialog closes only on result 1.
		dialog = PlayerDialog.getInstance(2,
				MediaPlayerActivity.this);
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
	}

	// 강좌 이어서 보기(대화 상자)
	private void dialogPlayContinue(String jumpTime) {
		if (isFinishing()) {
			return;
		}

		// State 5 with the saved position formatted into the message; onDialog picks resume,
		// restart or close.
		isViewDialog = true;
		dialog = PlayerDialog.getInstance(5,
				0, String.format(getResources().getString(
						R.string.dialog_message_continue_yes_no), jumpTime),
				MediaPlayerActivity.this);
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
	}

	private void dialogError(int errorId) {
		if (isFinishing()) {
			return;
		}

		dialog = PlayerDialog
				.getInstance(4, errorId,
						MediaPlayerActivity.this);
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
	}

	private void dialogError(int errorId, String message) {
		if (isFinishing())
			return;
		
		dialog = PlayerDialog.getInstance(4,
				errorId, message, MediaPlayerActivity.this);
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
	}

	private void dialogNetworkWarning() {
		if (isFinishing()) {
			return;
		}

		dialog = PlayerDialog.getInstance(
				1,
				MediaPlayerActivity.this);
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
	}

	private void dialogNetworkChangeAlert() {
		if (isFinishing()) {
			return;
		}
		
		// 최초 한번만 실행
		if (!mNetworkChangeAlert) {
			dialog = PlayerDialog.getInstance(
					7,
					MediaPlayerActivity.this);
			dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
			
			mNetworkChangeAlert = true;
		}
	}

	private void dialogMediaError() {
		if (isFinishing()) {
			return;
		}

		dialog = PlayerDialog.getInstance(
				9, MediaPlayerActivity.this);
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
	}

	private void dialogMiracastDetect() {
		// 최초 한번만 실행
		if (isViewMiracastAlert) {
			return;
		}
		
		if (isFinishing()) {
			return;
		}

		// Playback pauses before asking; state 12 closes the player whatever the result.
		pausePlay();

		dialog = PlayerDialog.getInstance(
				12,
				MediaPlayerActivity.this);
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
		
		isViewMiracastAlert = true;
	}

	private void dialogCaptureDetect() {
		// 최초 한번만 실행
		if (isViewCaptureAlert) {
			return;
		}

		if (isFinishing()) {
			return;
		}

		// Playback pauses before asking; state 26 also closes the player whatever the result.
		pausePlay();

		dialog = PlayerDialog.getInstance(
				26,
				MediaPlayerActivity.this);
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
		
		isViewCaptureAlert = true;
	}

	private void dialogDRMError(String message) {
		if (isFinishing()) {
			return;
		}

		// 일시정지
		pausePlay();

		// The server's message when given, otherwise the default text; the DRM timer stops after
		// the dialog is shown.
		if (StringUtil.isNotBlank(message)) {
			dialog = PlayerDialog.getInstance(
					21, 0, message,
					MediaPlayerActivity.this);
		} else {
			dialog = PlayerDialog
					.getInstance(21, 0,
							getResources().getString(
									R.string.dialog_message_drm_error),
							MediaPlayerActivity.this);
		}

		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
		stopDRMSend();
	}

	private void dialogEndReached() {
		// The end report and timer stop run before the isFinishing check, so they happen even
		// while the activity is closing.
		int endWbiIndex = currentWbiIndex;

		stopAllTimerScheduler("end", endWbiIndex);

		if (isFinishing()) {
			return;
		}

		// 시청이 완료되었습니다
		if (data.arrayListWbi != null && data.arrayListWbi.size() > 0) {
			// With Wbi entries, state 3 gets 1 when more entries follow and 0 on the last;
			// mPlayCompleteDialog keeps it to a single completion dialog, and onDialog clears it.
			if (currentWbiIndex < data.arrayListWbi.size() - 1) {
				if (!mPlayCompleteDialog) {
					dialog = PlayerDialog.getInstance(
							3, 1,
							MediaPlayerActivity.this);
					dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
					mPlayCompleteDialog = true;
				}
			} else {
				if (!mPlayCompleteDialog) {
					dialog = PlayerDialog.getInstance(
							3, 0,
							MediaPlayerActivity.this);
					dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
					mPlayCompleteDialog = true;
				}
			}
		}

		// The next-contents request always runs; when a completion dialog is already up it only
		// stores tempData for the "next lecture" choice.
		new RequestContentsAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	private void dialogUpdateAlert() {
		if (isFinishing())
			return;

		dialog = PlayerDialog.getInstance(8,
				MediaPlayerActivity.this);
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
	}

	void dialogUseTimeLimit(String message) {
		if (isFinishing())
			return;

		// Pauses and shows state 43, which closes the player whatever the result; a blank message
		// uses the default text.
		pausePlay();

		dialog = PlayerDialog.getInstance(43,
				-1, StringUtil.isBlank(message) ? getString(R.string.dialog_use_time_limit) : message,
				MediaPlayerActivity.this);
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
	}

	private void dialogDecoderSetting() {
		if (isFinishing()) {
			return;
		}

		SingleChoiceDialog dialog = SingleChoiceDialog.getInstance(0,
				ConfigurationManager.getDecoderMode(getApplicationContext()),
				mDecoderSettingListener);
		dialog.show(getSupportFragmentManager(), "SINGLE_CHOICE_DIALOG");
	}

	private void dialogVideoQualitySetting() {
		if (isFinishing()) {
			return;
		}

		// Choices come from data.arrayListMrl with the current index preselected.
		SingleChoiceDialog dialog = SingleChoiceDialog.getInstance(1,
				videoQualityIndex, data.arrayListMrl, videoQualityListener);
		dialog.show(getSupportFragmentManager(), "SINGLE_CHOICE_DIALOG");
	}

	// EditText
	private void dialogSkipSetting() {
		if (isFinishing()) {
			return;
		}

		EditTextDialog dialog = EditTextDialog
				.getInstance(2,
						mSkipSettingListener);
		dialog.show(getSupportFragmentManager(), "EDIT_TEXT_DIALOG");
	}

	// 화면 회전 설정
	private void dialogRotationSetting() {
		if (isFinishing()) {
			return;
		}

		SingleChoiceDialog dialog = SingleChoiceDialog.getInstance(2,
				ConfigurationManager.getRotation(getApplicationContext()),
				mRotationSettingListener);
		dialog.show(getSupportFragmentManager(), "SINGLE_CHOICE_DIALOG");
	}

	// 화면 회전 설정 check
	private void setRotation(int index) {
		// 0 follows the device, 1 and 2 use the sensor within landscape or portrait; other values
		// leave the orientation as it is.
		switch (index) {
		case 0:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			break;
		case 1:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			break;
		case 2:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			break;
		default:
			break;
		}
	}

	private void initList(ArrayList<BookmarkData> listBookmark, ArrayList<Wbi> listWbi) {
		// Rebuilds the bookmarks from listBookmark on each call (message 11); the Wbi list is
		// replaced only when it has entries.
		mBookmarkSimpleList.clear();

		if (listBookmark.size() > 0) {
			for (BookmarkData b : listBookmark) {
				try {
					mBookmarkSimpleList.add(b);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}

		if (listWbi != null && listWbi.size() > 0) {
			wbiAdapter.setList(listWbi);
			// The adapter marks the current Wbi index.
			wbiAdapter.setCurrentIndex(currentWbiIndex);
			wbiAdapter.notifyDataSetChanged();
		}
	}


	private void addBookmark() {
		// At most 20 bookmarks.
		if (mBookmarkSimpleList.size() == 20) {
			toast(String.format(getResources().getString(R.string.toast_message_over_bookmark_max), 20));
			return;
		}

		final long currentTime = player.getCurrentPosition();

		BookmarkData bookmarkData = new BookmarkData();
		bookmarkData.title = getResources().getString(R.string.bookmark);
		// Stored in whole seconds: 95,400 ms becomes "95".
		bookmarkData.startTime = Long.toString(currentTime / 1000);
		bookmarkData.flag = "1";

		// A false return from add gets the "already bookmarked" toast; on success the bookmark is
		// also added to data's list under its lock.
		if (mBookmarkSimpleList.add(bookmarkData)) {
			if (data != null) {
				synchronized (data.arrayListBookmark) {
					data.arrayListBookmark.add(bookmarkData);
				}
			}
			toast(getResources().getString(R.string.toast_message_add_bookmark));

			// 다운로드 컨텐츠 - DB 처리
			if (isDownloadPlay()) {
				// fileID must parse as an int; otherwise this step is skipped with a stack trace.
				try {
					cb.addBookmarkData(Integer.parseInt(data.fileID), bookmarkData);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}

			mBookmarkAdapter.notifyDataSetChanged();
		} else {
			toast(getResources().getString(R.string.toast_message_already_bookmark));
		}
	}

	private void deleteBookmark(int position, BookmarkData bookmarkData) {
		// Removed from data's list, the on-screen list and, for a download play, the stored
		// bookmarks.
		if (data != null) {
			synchronized (data.arrayListBookmark) {
				data.arrayListBookmark.remove(bookmarkData);
			}
		}

		mBookmarkSimpleList.remove(bookmarkData);

		// 다운로드 컨텐츠 - DB 반영
		if (isDownloadPlay()) {
			try {
				cb.deleteBookmarkData(Integer.parseInt(data.fileID), bookmarkData);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		mBookmarkAdapter.notifyDataSetChanged();
	}

    private class RateTimerTask extends TimerTask {
        @Override
        public void run() {
            // Every 400 ms adds 0.4 to both counters while playing, so each grows by about 1 per
            // second; a successful LMS send or saveLmsData zeroes them.
            if (mPlaying && !mFinished && !mPaused) {
                data.mNormalTime += .4f;
                data.mRateTime += .4f;
            }
        }
    }

	private void toggleShowMoreMenu(){
		if(mPwMoreMenu!=null){
			if(mPwMoreMenu.isShowing()){
				mPwMoreMenu.dismiss();
			}else{
				mPwMoreMenu.showAsDropDown(mMore);
			}
		}
	}

	private void toggleShowWbiPopup(){
		if(pwWbi!=null){
			if(pwWbi.isShowing()){
				pwWbi.dismiss();
			}else{
				// Opening scrolls to and marks the current entry.
				pwWbi.showAtLocation(wbiList, Gravity.CENTER,0,0);
				listViewWbi.setSelection(currentWbiIndex);
				wbiAdapter.setCurrentIndex(currentWbiIndex);
			}
		}
	}

	private void toggleShowBookmarkPopup(){
		if(mPwBookmark!=null){
			if(mPwBookmark.isShowing()){
				mPwBookmark.dismiss();
			}else{
				mPwBookmark.showAtLocation(mBookmarkList, Gravity.CENTER,0,0);
			}
		}
	}

	private void resumePlay() {
		// No-op when already playing; the icon and spinner update on the UI thread because
		// receivers, timers and the handler all call this.
		if(player!=null && !player.isPlaying()) {
			mPlaying = true;
			player.start();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopLoadingAnimation();
					mPlayPause.setImageResource(R.drawable.ic_pause);
				}
			});
		}
	}

	private void pausePlay() {
		// No-op when not playing; mPlaying follows so the timers stop counting.
		if(player!=null && player.isPlaying()) {
			mPlaying = false;
			player.pause();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mPlayPause.setImageResource(R.drawable.ic_play);
				}
			});
		}
	}

	private void fastRewind() {
		// Back by mSkipTime seconds, not below 0. Example: 7,000 ms with a 10 s skip seeks to 0.
		int position = player.getCurrentPosition() - mSkipTime * 1000;
		if (position < 0) {
			position = 0;
		}
		seekTo(position);
		setOverlayProgress();
		mTime.setText(Lib.millisToString(position));
	}

	private void fastForward() {
		// Forward by mSkipTime seconds; with the limit on, a target past mMaxTime seeks to the
		// limit and shows a toast. Example: 50,000 plus 10 s with a 55,000 limit seeks to 55,000.
		int tmpPosition = player.getCurrentPosition() + mSkipTime * 1000;

		if(mUseMaxTime) {
			if(tmpPosition > mMaxTime) {
				seekTo((int)mMaxTime);
				toast(getResources().getString(R.string.toast_cannot_over_max_time));
				return;
			}
		}

		seekTo(tmpPosition);
		setOverlayProgress();
		mTime.setText(Lib.millisToString(tmpPosition));
	}

	private void updateStore() {
		// Closes the player, then opens the store URL resource with this package name appended.
		finishActivity();
		Uri uri = Uri.parse(getResources().getString(R.string.url_play_store) + getPackageName());
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	private void setMaxTime(String max) {
		// Turns the forward limit on and converts seconds to ms: "300" gives 300,000; an
		// unparsable value gives 0.
		mUseMaxTime = true;
		try {
			mMaxTime = Long.parseLong(max)*1000;
		}catch(NumberFormatException ex) {
			mMaxTime = 0;
		}
	}

	private void notUseMaxTime() {
		mUseMaxTime = false;
	}

	private void toast(String msg) {
		if (mToast != null) {
			mToast.cancel();
			mToast = null;
		}

		mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		mToast.show();
	}

	private void setPlayReady(String mrl) {

		// reset() returns the player to its idle state so setDataSource is allowed; prepareAsync
		// then finishes in onPrepared. The request carries a fixed "player" header.
		Uri uri = Uri.parse(mrl);
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("player", "zoneplayer");

		try {
			player.reset();
			player.setDataSource(getApplicationContext(),uri, headers);
			player.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
			// Only IOException is caught: the spinner stops and the media error dialog (state 9)
			// closes the player.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopLoadingAnimation();
					dialogMediaError();
				}
			});
		}

		// Each new media may send its own end report.
		sentLastLms = false;

		// Subtitles load in parallel with preparation.
		setSubtitlesBundles2();
	}

	//allow to encode file/dir/path
	public String parseEncodedURL(String url2encode) {
		// Uri.encode escapes every character not listed. Example: "a b/c?x=1" becomes
		// "a%20b/c?x=1"; "%" is listed, so existing escapes are not encoded twice.
		String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";
		return Uri.encode(url2encode, ALLOWED_URI_CHARS);
	}

	String getNormalTime() {
		return Lib.formatRateString(data.mNormalTime);
	}

	String getRateTime() {
		return Lib.formatRateString(data.mRateTime);
	}

	private void startRateTimer() {
		// Restarts the 400 ms timer, with the first tick immediately.
		stopRateTimer();

		if (mTimerRateTime == null) {
			mTimerRateTime = new Timer();
			mTimerRateTime.schedule(new RateTimerTask(), 0, 400);
		}
	}

	private void stopRateTimer() {
		if (mTimerRateTime != null) {
			mTimerRateTime.cancel();
			mTimerRateTime = null;
		}
	}

	void requestAuth(String state) {
		// Callers run this on a new thread or the auth timer's thread; it waits for the reply
		// before parsing it.
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("site-id", data.siteID);
		param.put("user-id", data.userID);
		param.put("status", state);
		param.put("device-id", Lib.getDeviceUUID(getApplicationContext()));
		param.put("device-model", Lib.getModelName());
		param.put("device-os", "Android");
		param.put("os-version", Lib.getOsName());
		param.put("app-version", Lib.getAppVersionName(getApplicationContext()));

		String url_auth = "https://freeauth.example/ZWMS/ZFreeAuth/ZFreeAuthMobile.asp";
		OkHttpResponse response = HttpUrlUtil.with().get2(url_auth, null, param);
		String responseBody = null;
		if(response != null && response.getHttpResponseBody() != null) {
			responseBody = new String(response.getHttpResponseBody());
			if (ConfigurationManager.getDebug(getApplicationContext()))
				Lib.log("request:" + param.toString() + "\nresponse: " + responseBody);
		}else{
			if (ConfigurationManager.getDebug(getApplicationContext()))
				Lib.log("request:" + param.toString() + "\nresponse: no response");
		}

		// A JSON reply goes to parseDRMResponse, where code "0" stops playback; non-JSON or empty
		// replies are ignored.
		if (StringUtil.isNotBlank(responseBody)) {
			JSONObject jsonRes;
			try {
				jsonRes = new JSONObject(responseBody);
			} catch (JSONException e) {
				return;
			}

			parseDRMResponse(jsonRes);
		}
	}

	boolean isUseTimeLimit() {
		// limitUseTime is in minutes and mStudyTime in seconds; 0 or less disables the check.
		// Example: a limit of 30 with 1,860 s (31 min) is over.
		return (data.limitUseTime > 0) && (data.limitUseTime < (mStudyTime/60.0f));
	}

	public void setSubtitlesBundles2() {
		new SubtitlesInitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private String getMediaInfo() {
		return  String.valueOf(player.getVideoWidth() + " x " + player.getVideoHeight());
	}

	private String getPlayerInfo() {
		return Lib.getAppName(getApplicationContext()) + " " + Lib.getAppVersionName(getApplicationContext()) + " ";
	}

	private void setContentsByVideoQuality(MrlData mrlData) {
		// Resumes at the pause progress the quality listener saved in seconds.
		mCurrentSourceURL = mrlData.url;
		preparePlayBack(mCurrentSourceURL, Long.toString(ConfigurationManager.getPauseProgress(getApplicationContext())));
	}

	private void setContentsByWbiIndex(Wbi wbi) {
		// A new Wbi entry always starts at 0.
		mCurrentSourceURL = wbi.url;
		preparePlayBack(mCurrentSourceURL, "0");
	}

	private void showBrightnessDialog(int percent, int duration) {
		// Inflated on first use. Each move re-arms message 4, so with the 100 ms duration the
		// gestures pass, the dialog fades about 100 ms after the last change.
		if (mBrightnessDialog == null) {
			View localView = LayoutInflater.from(this).inflate(R.layout.dialog_brightness, null);
			this.mDialogBrightnessImageView = ((ImageView) localView.findViewById(R.id.brightness_image_tip));
			this.mDialogBrightnessTextView = ((TextView) localView.findViewById(R.id.tv_brightness));

			this.mDialogBrightnessProgressBar = ((ProgressBar)localView.findViewById(R.id.brightness_progressbar));

			mBrightnessDialog = createDialogWithView(localView);
		}
		if (!mBrightnessDialog.isShowing())
			mBrightnessDialog.show();
		if (percent > 100)
			percent = 100;
		else if (percent < 0)
			percent = 0;
		mDialogBrightnessImageView.setBackgroundResource(R.drawable.ic_wb_sunny_white);
		mDialogBrightnessTextView.setText(percent + "%");
		mDialogBrightnessProgressBar.setProgress(percent);
		playerHandler.removeMessages(4);
		playerHandler.sendEmptyMessageDelayed(4, duration);
	}

	private void dismissBrightnessDialog() {
		if (this.mBrightnessDialog != null)
			this.mBrightnessDialog.dismiss();
	}

	private void showVolumeDialog(int percent, int duration) {
		if (mVolumeDialog == null) {
			View localView = LayoutInflater.from(this).inflate(R.layout.dialog_volume, null);

			this.mDialogVolumeImageView = ((ImageView) localView.findViewById(R.id.volume_image_tip));
			this.mDialogVolumeTextView = ((TextView) localView.findViewById(R.id.tv_volume));

			this.mDialogVolumeProgressBar = ((ProgressBar)localView.findViewById(R.id.volume_progressbar));

			mVolumeDialog = createDialogWithView(localView);
		}
		if (!mVolumeDialog.isShowing())
			mVolumeDialog.show();
		// The icon shows muted at 0% and below.
		if (percent <= 0)
			mDialogVolumeImageView.setBackgroundResource(R.drawable.ic_volume_off_white);
		else {
			mDialogVolumeImageView.setBackgroundResource(R.drawable.ic_volume_up_white);
		}
		if (percent > 100)
			percent = 100;
		else if (percent < 0)
			percent = 0;
		mDialogVolumeTextView.setText(percent + "%");
		mDialogVolumeProgressBar.setProgress(percent);
		playerHandler.removeMessages(4);
		playerHandler.sendEmptyMessageDelayed(4, duration);
	}

	private void dismissVolumeDialog() {
		if (this.mVolumeDialog != null)
			this.mVolumeDialog.dismiss();
	}


	private void showProgressDialog(float delta, String current, String target, int duration) {
		if (mProgressDialog == null) {
			View localView = LayoutInflater.from(this).inflate(R.layout.dialog_progress, null);
			this.mDialogCurrentTime = ((TextView) localView.findViewById(R.id.tv_current));
			this.mDialogSeekTime = ((TextView) localView.findViewById(R.id.tv_seek));
			this.mDialogIcon = ((ImageView) localView.findViewById(R.id.duration_image_tip));
			mProgressDialog = createDialogWithView(localView);
		}
		if (!mProgressDialog.isShowing())
			mProgressDialog.show();

		// doSeekTouch passes the target time as current and the signed difference as target; the
		// icon follows the swipe direction.
		mDialogSeekTime.setText(target);
		mDialogCurrentTime.setText(current);

		if (delta > 0)
			mDialogIcon.setImageResource(R.drawable.ic_fast_forward);
		else {
			mDialogIcon.setImageResource(R.drawable.ic_fast_rewind);
		}
		playerHandler.removeMessages(4);
		playerHandler.sendEmptyMessageDelayed(4, duration);
	}

	private void dismissProgressDialog() {
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
	}

	public Dialog createDialogWithView(View paramView) {
		// Not focusable, not touch-modal and not touchable, so the dialog only displays and
		// touches pass to the player below, letting a gesture continue while it shows.
		Dialog localDialog = new Dialog(this, R.style.dialog_control);
		localDialog.setContentView(paramView);
		Window localWindow = localDialog.getWindow();
		localWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		localWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		localWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		localWindow.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		WindowManager.LayoutParams localLayoutParams = localWindow.getAttributes();
		localLayoutParams.gravity = Gravity.CENTER;
		localWindow.setAttributes(localLayoutParams);
		return localDialog;
	}

	public void onRotate(View v) {

		// Toggles between sensor landscape (1) and sensor portrait (2): from 0 or 2 it goes to 1,
		// from 1 to 2.
		int curRotateType = ConfigurationManager.getRotation(getApplicationContext());
		int rotate = 2;
		if(curRotateType == 0 || curRotateType == 2) {
			rotate = 1;
		}

		ConfigurationManager.setRotation(getApplicationContext(), rotate);
		setRotation(rotate);
	}

	private class SubtitlesInitTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Clears the previous media's text before loading.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(mSubtitlesView != null)
						mSubtitlesView.setText("");
				}
			});
		}

		@Override
		protected Void doInBackground(Void... voids) {
			ArrayList<SubtitlesData> retList = new ArrayList<>();

			if(isDownloadPlay()) {	// 다운로드된 파일인 경우
				// Keeps entries with a local path and renumbers their IDs from 0.
				int index = 0;

				for(SubtitlesData subData: data.arrayListSubtitles) {
					if (StringUtil.isNotBlank(subData.subtitlesPath)) {
						subData.subtitlesID = index;
						retList.add(subData);
						index++;
					}
				}
			}else {	// 스트리밍인 경우
				// Each URL is downloaded to a cache file; only errCode 0 keeps the entry, and IDs
				// count kept entries only. Example: three URLs with the second failing keep IDs 0
				// and 1.
				int subID = 0;

				for (SubtitlesData subData : data.arrayListSubtitles) {
					if (StringUtil.isNotBlank(subData.subtitlesURL)) {//init subtitle path
						//캐시 파일을 만든다
						File cacheSubtitles = mSubtitlesFileMgr.createCacheFile(getApplicationContext(), subData.subtitlesURL);
						int errCode = mSubtitlesFileMgr.getSubtitlesFile(subData.subtitlesURL, cacheSubtitles);
						if(errCode == 0) {
							subData.subtitlesID = subID;
							subData.subtitlesPath = cacheSubtitles.getAbsolutePath();
							retList.add(subData);
							subID++;
						}
					}
				}
			}

			// The list is replaced in place with only the usable entries.
			data.arrayListSubtitles.clear();
			data.arrayListSubtitles.addAll(retList);

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			// Loaded subtitles go to the active track, whose onPrepared later sets
			// mExistSubtitles; with none, the subtitle menu rows are hidden.
			if(data.arrayListSubtitles != null && data.arrayListSubtitles.size() > 0) {
				if(ConfigurationManager.getSubtitlesTrack(getApplicationContext())) {
					mediaTimeTrack.setTimeProvider(mediaTimeProvider2, data.arrayListSubtitles);
				}else{
					mSmiTrack.setTimeProvider(mMediaTimeProvider, data.arrayListSubtitles);
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						tvSubtitlesTitle.setText(mSubtitlesAdapter.getItem(data.subtitlesIndex));
						viewSubtitlesAbove.setVisibility(View.VISIBLE);
						layoutSubtitles.setVisibility(View.VISIBLE);
					}
				});

			}else{
				mExistSubtitles = false;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						viewSubtitlesAbove.setVisibility(View.GONE);
						layoutSubtitles.setVisibility(View.GONE);
					}
				});
			}
		}
	}

    private class InitializeAsyncTask extends AsyncTask<String, String, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // On resume the spinner shows while the media reloads.
            if (mPaused) {
                startLoadingAnimation();
            }
            // Cleared so a stale URL is not reused; the paths below set it again.
            mCurrentSourceURL = null;
        }

        @Override
        protected Void doInBackground(String... arg0) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // ACTION_VIEW is a normal launch; "action_return_from_popup" comes back from the popup
            // player with data already set.
            if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
                // Fresh start: data comes from tempData when a next lecture was fetched, otherwise
                // from the intent; a null result stops here.
                if (!mPaused) {
                    data = tempData != null ? tempData : initData(); // tempData: "다음 강의"
                    tempData = null;
                    if (data == null) return null;

                    // Wbi list: the start entry plays from 0 and the list button shows; there is
                    // no continue dialog.
                    if (data.arrayListWbi != null && data.arrayListWbi.size() > 0) {
                        initWbiData(data);
                        preparePlayBack(mCurrentSourceURL, "0");
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (wbiList != null) wbiList.setVisibility(View.VISIBLE);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if(StringUtil.isNotBlank(data.playTitle)) {
                                    mTitle.setText(data.playTitle);
                                }

                                // bookmark blocked contents
                                if (StringUtil.equals(data.bookmarkOff, "1")) {
                                    mOverlayControllerLeft.setVisibility(View.INVISIBLE);
                                }

                                tvVideoQuality.setText(data.arrayListMrl.get(videoQualityIndex).title);

                                if (wbiList != null) wbiList.setVisibility(View.GONE);
                            }
                        });
                        // Single media: the first Mrl entry plays; an app older than reqVersion
                        // gets the update dialog and stops here.
                        mCurrentSourceURL = parseEncodedURL(data.arrayListMrl.get(0).url);
                        if (StringUtil.isNotBlank(data.reqVersion) && Lib.isLowerReqVersion(getApplicationContext(), data.reqVersion)) {
                            MediaPlayerActivity.this.dialogUpdateAlert();
                            return null;
                        }

                        // data.studyTime seeds mStudyTime in seconds; data.progressTime turns the
                        // forward limit on at that many seconds.
                        if (StringUtil.isNotBlank(data.studyTime)) {
                            try {
                                mStudyTime = Long.parseLong(data.studyTime);
                            } catch (NumberFormatException e) {
                                mStudyTime = 0;
                            }
                        } else {
                            mStudyTime = 0;
                        }

                        if (StringUtil.isNotBlank(data.progressTime)) {
                            MediaPlayerActivity.this.setMaxTime(data.progressTime);
                        } else {
                            MediaPlayerActivity.this.notUseMaxTime();
                        }

                        // A saved position other than "0" asks whether to continue; otherwise
                        // playback starts at 0. Example: "95" offers to continue from 95,000 ms,
                        // formatted for the message.
                        if (StringUtil.isNotBlank(data.playCurTime) && !StringUtil.equals(data.playCurTime, "0")) {
                            long playCurTime = 0;
                            try {
                                playCurTime = Long.parseLong(data.playCurTime);
                            } catch (NumberFormatException e) {
                            }

                            String strPlayCurTime = Lib.millisToString(playCurTime * 1000);

                            dialogPlayContinue(strPlayCurTime);
                        } else {
                            preparePlayBack(mCurrentSourceURL, "0");
                        }
                    }
                } else {
                    // Resume: the same data with the saved Wbi entry or the chosen quality, from
                    // the saved pause progress.
                    if (data != null) {
                        if (data.arrayListWbi != null && data.arrayListWbi.size() > 0) {
                            initWbiData(data);
                        } else {
                            mCurrentSourceURL = data.arrayListMrl.get(videoQualityIndex).url;
                        }
                        preparePlayBack(mCurrentSourceURL, String.valueOf(ConfigurationManager.getPauseProgress(IMGApplication.context)));
                    }
                }
            } else if (getIntent().getAction() != null && getIntent().getAction().equals("action_return_from_popup")) {
                if (data == null) return null;

                // Lets the first seek after returning skip the 10 s end clamp.
                mReturnToPopup = true;

                if (data.arrayListWbi != null && data.arrayListWbi.size() > 0) {
                    initWbiData(data);
                    // A Wbi entry plays from 0 on a fresh return and from the pause progress on
                    // resume; a single media starts at data.playCurTime.
                    if (!mPaused) {
                        preparePlayBack(mCurrentSourceURL, "0"); // default to original media
                    } else {
                        preparePlayBack(mCurrentSourceURL, String.valueOf(ConfigurationManager.getPauseProgress(IMGApplication.context)));
                    }
                } else {
                    if(StringUtil.isNotBlank(data.playTitle)) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                mTitle.setText(data.playTitle);
                            }
                        });
                    }

                    mCurrentSourceURL = data.arrayListMrl.get(0).url;

                    if (StringUtil.isNotBlank(data.studyTime)) {
                        try {
                            mStudyTime = Long.parseLong(data.studyTime);
                        } catch (NumberFormatException e) {
                            mStudyTime = 0;
                        }
                    } else {
                        mStudyTime = 0;
                    }

                    if (StringUtil.isNotBlank(data.progressTime)) {
                        setMaxTime(data.progressTime);
                    } else {
                        MediaPlayerActivity.this.notUseMaxTime();
                    }

                    preparePlayBack(mCurrentSourceURL, data.playCurTime);
                }
            }

            return null;
        }
    }

    // Network Connection Request Async Task
    private class RequestContentsAsyncTask extends AsyncTask<Void, Void, ZonePlayerData> {

        @Override
        protected ZonePlayerData doInBackground(Void... voids) {
            // Asks the parser for the contents after data.nextData using infoURL; null means no
            // next contents.
            IntentDataParser parser = new IntentDataParser(getApplicationContext());
            return parser.parseRequestContents(infoURL, data.nextData);
        }

        protected void onPostExecute(ZonePlayerData ret) {
            super.onPostExecute(ret);
            // Found contents wait in tempData for the "next lecture" choice in onDialog; the state
            // 3 dialog shows with 1 or 0 unless one is already up.
            if (ret != null) {
                tempData = ret;
                // next contents exist
                if(!mPlayCompleteDialog) {
                    dialog = PlayerDialog.getInstance(3, 1, MediaPlayerActivity.this);
                    dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
                    mPlayCompleteDialog = true;
                }
            } else {
                if(!mPlayCompleteDialog) {
                    dialog = PlayerDialog.getInstance(3, 0, MediaPlayerActivity.this);
                    dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
                    mPlayCompleteDialog = true;
                }
            }
        }
    }

    private class PlayerMediaTimeProvider implements MediaTimeProvider {

        /**
         * Timing comes from message 13 calling onTimedEvent, so the notify, cancel and time
         * methods are no-ops here.
         */
        @Override
        public void notifyAt(long timeUs, OnMediaTimeListener listener) {
        }

        @Override
        public void scheduleUpdate(OnMediaTimeListener listener, String mediaPath, String subPath, String subCharSet) {
            // With a subtitle path the listener loads that file; otherwise only the media path and
            // charset are passed.
            if (StringUtil.isNotBlank(subPath))
                listener.initialize(mediaPath, subPath, subCharSet);
            else
                listener.initialize(mediaPath, subCharSet);
        }

        @Override
        public void scheduleUpdate(OnMediaTimeListener listener, ArrayList<SubtitlesData> subtitles_data) {
            if (listener != null) {
                listener.initialize(subtitles_data);
            }
        }

        @Override
        public void cancelNotifications(OnMediaTimeListener listener) {
        }

        @Override
        public long getCurrentTimeUs(boolean precise, boolean monotonic)
                throws IllegalStateException {
            return 0;
        }

        @Override
        public void onPrepared(int result_code) {
            if (result_code == 0) {
                mExistSubtitles = true;
            }
        }

        @Override
        public void onPrepared(int result_code, final ArrayList<SubtitlesData> parsedData) {
            // Success marks subtitles as present, fills the language list on the UI thread and
            // starts the 500 ms subtitle ticks.
            if (result_code == 0) {
                mExistSubtitles = true;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<String> arrLang = new ArrayList<>();

                        for (int i = 0; i < parsedData.size(); i++) {
                            arrLang.add(parsedData.get(i).subtitlesTitle);
                        }

                        mSubtitlesAdapter.setSubtitlesList(arrLang);

                        // A stored language index above 0 is applied to the SMI track.
                        if (data.subtitlesIndex > 0) {
                            mSmiTrack.refreshSubtitles(data.subtitlesIndex);
                        }
                    }
                });

                scheduleSubtitleListener();
            }
        }

        @Override
        public void onData(SmiData smiData) {
            // Cue text is HTML and is shown with its markup applied.
            mSubtitlesView.setText(Html.fromHtml(smiData.getText()));
        }
    }

    private class PlayerMediaTimeProvider2 implements kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeProvider {

        @Override
        public void scheduleUpdate(kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeProvider.OnMediaTimeListener listener, ArrayList<SubtitlesData> subtitles_data) {
            // Passes the application context along with the entries to the listener.
            if (listener != null) {
                listener.initialize(getApplicationContext(), subtitles_data);
            }
        }

        @Override
        public void cancelNotifications(kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeProvider.OnMediaTimeListener listener) {
            // Cancelling stops the listener.
            if (listener != null) {
                listener.onStop();
            }
        }

        @Override
        public void onPrepared(int result_code, final ArrayList<String> lang_list) {
            // Same as the SMI provider, but the languages arrive as titles and the index is
            // applied with refreshSubtitlesReserved.
            if (result_code == 0) {
                mExistSubtitles = true;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<String> arrLang = new ArrayList<>();

                        arrLang.addAll(lang_list);

                        mSubtitlesAdapter.setSubtitlesList(arrLang);

                        if (data.subtitlesIndex > 0) {
                            mediaTimeTrack.refreshSubtitlesReserved(data.subtitlesIndex);
                        }
                    }
                });

                scheduleSubtitleListener();
            }
        }

        @Override
        public void onData(SubtitlesCue cue) {
            String _str = cue.getText();
            // API 24 and later use the compact HTML mode; older versions use the single-argument
            // form.
            if (Build.VERSION.SDK_INT >= 24) {
                mSubtitlesView.setText(Html.fromHtml(_str, Html.FROM_HTML_MODE_COMPACT));
            } else {
                mSubtitlesView.setText(Html.fromHtml(_str));
            }
        }
    }

    private class NetworkStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // Ignored while paused and for every action except CONNECTIVITY_ACTION.
                if (!mPaused) {
                    String action = intent.getAction();
                    if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {	// CONNECTIVITY_ACTION 브러드 케스트 발생 때만 처리
                        @SuppressWarnings("static-access")
                        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo netInfo = null;

                        if (conMgr != null)
                            netInfo = conMgr.getActiveNetworkInfo();

                        if (netInfo == null) {
                            // no active network
                            return;
                        }

                        // active network's conn type
                        if (netInfo.getTypeName() != null && !netInfo.getTypeName().equals("WIFI")) {

                            // Any active network whose type name is not "WIFI" pauses play, saves
                            // the position in seconds, shows the spinner and asks once; dialog
                            // state 7 resumes or closes.
                            if (!mNetworkChangeAlert) {
                                pausePlay();

                                // save current time
                                ConfigurationManager.setPauseProgress(
                                        MediaPlayerActivity.this.getApplicationContext(),
                                        (int) (player.getCurrentPosition() / 1000));

                                startLoadingAnimation();

                                dialogNetworkChangeAlert();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Message codes: 1 hide overlay, 2 progress tick, 3 resize surface, 4 fade info and gesture
     * dialogs, 5 and 6 start after prepare, 7 player error, 8 and 9 show and hide the spinner, 10
     * repeat check, 11 fill bookmark and Wbi lists, 12 end reached, 13 subtitle tick, 15 and 16
     * reload, 18 space-bar reset.
     */
    private static class MediaPlayerHandler extends WeakHandler<MediaPlayerActivity> {
        MediaPlayerHandler(MediaPlayerActivity owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            // handleMessage drops the message when getOwner returns null.
            MediaPlayerActivity activity = getOwner();
            if (activity == null) return;

            switch (msg.what) {
                case 1:
                    activity.hideOverlay();
                    break;
                case 2:
                    // Controls 시간 업데이트
                    int pos = activity.setOverlayProgress();
                    // The next tick is aligned to the next whole second of the position. Example:
                    // at 12,345 ms it comes 655 ms later.
                    if (activity.canShowProgress()) {
                        msg = obtainMessage(2);
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                    break;
                case 3:
                    activity.changeSurfaceSize();
                    break;
                case 4:
                    activity.fadeOutInfo();
                    break;
                case 5:
                    // 재생 준비 완료 후 재생 시작
                    if (activity.isViewMiracastAlert) {
                        return;
                    }
                    // Audio focus, playback, spinner and overlay first; then, with data, the seek
                    // range, timers and server sends. Registering for media-button events here
                    // means presses act only once playback has started.
                    activity.changeAudioFocus(true);
                    activity.startPlayBack();
                    activity.stopLoadingAnimation();
                    activity.showOverlay(8000);

                    MediaButtonIntentReceiver.setHeadsetEventListener(activity);

                    if (data != null) {
                        if (activity.player != null) {
                            int length = activity.player.getDuration();
                            activity.mSeekBar.setRangeValues(0, length);
                        }

                        // Bookmark and Wbi lists load 1 s later through message 11, only when data
                        // has a bookmark list.
                        if (data.arrayListBookmark != null) {
                            activity.playerHandler.sendMessageDelayed(activity.playerHandler.obtainMessage(11), 1000);
                        }

                        activity.startStudyTimer();
                        activity.startRateTimer();
                    }
                    activity.startDetectCaptureTimer();
                    if (data != null) {
                        // LMS sends start only for a non-blank lmsTime other than "0"; unparsable
                        // text gives period 0, which startLMSSend ignores.
                        if (StringUtil.isNotBlank(data.lmsTime) && !StringUtil.equals(data.lmsTime, "0")) {
                            int time = 0;
                            try {
                                time = Integer.parseInt(data.lmsTime.trim());
                            } catch (NumberFormatException ignored) {
                            }
                            activity.startLMSSend(time, time);
                        }
                        // Any non-blank drmTime starts DRM checks 5 s in; unparsable text gives a
                        // single check.
                        if (StringUtil.isNotBlank(data.drmTime)) {
                            int time = 0;
                            try {
                                time = Integer.parseInt(data.drmTime.trim());
                            } catch (NumberFormatException ignored) {
                            }
                            activity.startDRMSend(5, time);
                        }
                        // Auth "start" now and "play" every 60 s.
                        activity.requestAuthStart();
                    }
                    break;
                case 6:
                    // 재생 시작 후 이전 위치로 이동
                    boolean isPaused = activity.mPaused;
                    if (activity.isViewMiracastAlert) {
                        return;
                    }
                    activity.changeAudioFocus(true);
                    activity.startPlayBack();
                    activity.stopLoadingAnimation();
                    activity.showOverlay(8000);

                    MediaButtonIntentReceiver.setHeadsetEventListener(activity);

                    if (data != null) {
                        if (activity.player != null) {
                            int length = activity.player.getDuration();
                            activity.mSeekBar.setRangeValues(0, length);
                        }

                        // Unlike message 5, the list load is posted even when data has no bookmark
                        // list.
                        activity.playerHandler.sendMessageDelayed(activity.playerHandler.obtainMessage(11), 1000);

                        activity.startStudyTimer();
                        activity.startRateTimer();
                    }
                    activity.startDetectCaptureTimer();
                    if (data != null) {
                        if (StringUtil.isNotBlank(data.lmsTime) && !StringUtil.equals(data.lmsTime, "0")) {
                            int time = 0;
                            try {
                                time = Integer.parseInt(data.lmsTime.trim());
                            } catch (NumberFormatException ignored) {
                            }
                            activity.startLMSSend(time, time);
                        }
                        if (StringUtil.isNotBlank(data.drmTime)) {
                            int time = 0;
                            try {
                                time = Integer.parseInt(data.drmTime.trim());
                            } catch (NumberFormatException ignored) {
                            }
                            activity.startDRMSend(5, time);
                        }
                        activity.requestAuthStart();
                    }

                    if (activity.player != null) {
                        // The seek to the saved position happens after playback starts.
                        activity.player.seekTo((int) activity.mPlaySeekPosition);
                    }

                    // isPaused was captured before startPlayBack cleared mPaused, so media
                    // prepared while paused is paused again after the seek.
                    if (isPaused) {
                        activity.pausePlay();
                    }
                    break;
                case 7:
                    // Errors after playback started are ignored here. While paused the player is
                    // released and set to null so loadInitializer builds a new one; otherwise an
                    // error dialog shows the URL.
                    if (!activity.mPlaying) {
                        if (activity.mPaused) {
                            if (activity.player != null) {
                                activity.player.release();
                                activity.player = null;
                            }
                        } else {
                            activity.dialogError(MediaPlayer.MEDIA_ERROR_SERVER_DIED, "콘텐츠 URL 오류 " + activity.mCurrentSourceURL);
                        }
                    }
                    break;
                case 8:
                    activity.startLoadingAnimation();
                    break;
                case 9:
                    activity.mBuffering = false;
                    activity.stopLoadingAnimation();
                    break;
                case 10:
                    // 구간 반복
                    if (activity.mRepeatMode) {
                        // Re-posts itself every second while repeat is on; clearing mRepeatMode
                        // ends the loop.
                        activity.monitorRepeatEnd();
                        msg = obtainMessage(10);
                        sendMessageDelayed(msg, 1000);
                    }
                    break;
                case 11:
                    if (activity.player != null) {
                        int length = activity.player.getDuration();
                        activity.mSeekBar.setRangeValues(0, length);
                    }
                    // Rebuilds the bookmark and Wbi lists from data.
                    activity.initList(data.arrayListBookmark, data.arrayListWbi);
                    break;
                case 12:
                    // End of play: releases audio focus, resets the play icon, then runs the end
                    // flow (report and completion dialog).
                    activity.changeAudioFocus(false);
                    activity.mPlaying = false;
                    activity.mPlayPause.setImageResource(R.drawable.ic_play);
                    activity.dialogEndReached();
                    break;
                case 13:
                    // 자막 갱신
                    if (activity.player != null) {
                        // Pushes the position to the active subtitle track and re-posts every 500
                        // ms while the player exists; cancelScheduleSubtitle removes it.
                        if (ConfigurationManager.getSubtitlesTrack(activity)) {
                            activity.mediaTimeTrack.onTimedEvent(data.subtitlesIndex, activity.player.getCurrentPosition());
                        } else {
                            activity.mSmiTrack.onTimedEvent(data.subtitlesIndex, activity.player.getCurrentPosition());
                        }
                        activity.playerHandler.sendEmptyMessageDelayed(13, 500);
                    }
                    break;
                case 15:
                    // Shows the spinner, then prepares the chosen quality from the saved second.
                    activity.playerHandler.sendEmptyMessage(8);
                    activity.setContentsByVideoQuality(data.arrayListMrl.get(activity.videoQualityIndex));
                    break;
                case 16:
                    // Shows the spinner, then prepares the current Wbi entry from 0.
                    activity.playerHandler.sendEmptyMessage(8);
                    activity.setContentsByWbiIndex(data.arrayListWbi.get(activity.currentWbiIndex));
                    break;
                case 18:
                    PRESSED_SPACE_BAR = false;
                    break;
                default:
                    break;
            }
        }
    }

    private class DRMTimerTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the timer thread; ext-info comes from the current Wbi entry when data.isWbi,
            // otherwise from data, URL-encoded as UTF-8.
            HashMap<String, String> params = new HashMap<>();
            params.put("site-id", data.siteID);
            params.put("user-id", data.userID);
            try {
                params.put("ext-info", (data.isWbi ? URLEncoder.encode(StringUtil.isNotBlank(data.arrayListWbi.get(currentWbiIndex).extInfo) ? data.arrayListWbi.get(currentWbiIndex).extInfo : "", "UTF-8") : URLEncoder.encode(StringUtil.isNotBlank(data.extInfo) ? data.extInfo : "", "UTF-8")));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            params.put("status", "1");
            // mode tells a download play ("DRM") apart from streaming.
            params.put("mode", isDownloadPlay() ? "DRM" : "STREAMING");
            params.put("device-id", Lib.getDeviceUUID(getApplicationContext()));
            params.put("device-model", Lib.getModelName());
            params.put("device-os", "Android");
            params.put("os-version", Lib.getOsName());
            params.put("app-version", Lib.getAppVersionName(getApplicationContext()));

            int retry = 0;
            // Up to 5 tries 5 s apart; the first non-blank reply ends the task, parsed as JSON or
            // otherwise as plain text.
            while (retry < 5) {
                OkHttpResponse okHttpResponse = HttpUrlUtil.with().get2(data.drmURL, null, params);
                if (okHttpResponse != null && okHttpResponse.getHttpResponseBody() != null) {
                    final String response = new String(okHttpResponse.getHttpResponseBody());
                    if (StringUtil.isNotBlank(response)) {
                        JSONObject jsonRes;
                        try {
                            jsonRes = new JSONObject(response);
                        } catch (JSONException e) {
                            parseDRMPlainResponse(response);
                            return;
                        }
                        parseDRMResponse(jsonRes);
                        return;
                    }
                }
                retry++;
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // No reply after all tries: the DRM error dialog shows unless non-DRM auth is allowed.
            if (!ConfigurationManager.getAllowNonDRMAuth(getApplicationContext())) {
                dialogDRMError(null);
            }
        }
    }

    class LMSTimerTask2 extends TimerTask {
        @Override
        public void run() {
            // Sends only while a URL exists and the player is actually playing.
            if (data == null || StringUtil.isBlank(data.lmsURL)) {
                return;
            }
            if (player == null || mPaused || mFinished) {
                return;
            }
            if (!player.isPlaying()) {
                return;
            }
            long duration = player.getDuration();
            long current = player.getCurrentPosition();
            // Offline download plays store the record locally; offline streaming still tries the
            // request.
            if (!Lib.isNetworkAvailable(getApplicationContext())) {
                if (isDownloadPlay()) {
                    saveLmsData(duration, current, "play");
                    return;
                }
            }
            // The completion dialog blocks sending.
            if (data != null && !mPlayCompleteDialog) {

                /* 로컬DB에 정보 저장 */
                saveLMSInfoToLocalDB(duration / 1000, current / 1000, mStudyTime, mMaxTime / 1000);

                // Use limit reached: the dialog pauses playback and nothing is sent this tick.
                if (isUseTimeLimit()) {
                    dialogUseTimeLimit(data.useLimitMessage);
                    return;
                }
                HashMap<String, String> params = new HashMap<>();
                try {
                    // mode is "start" for the first send after startLMSSend and "play" afterwards;
                    // firstLmsSend flips before the request, so even a failed first send is
                    // followed by "play".
                    params.put("mode", firstLmsSend ? "play" : "start");
                    params.put("site-id", data.siteID);
                    params.put("user-id", data.userID);
                    params.put("ext-info", (data.isWbi ? URLEncoder.encode(StringUtil.isNotBlank(data.arrayListWbi.get(currentWbiIndex).extInfo) ? data.arrayListWbi.get(currentWbiIndex).extInfo : "", "UTF-8") : URLEncoder.encode(StringUtil.isNotBlank(data.extInfo) ? data.extInfo : "", "UTF-8")));
                    params.put("time-stamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                    params.put("duration-time", String.valueOf(duration / 1000));
                    params.put("play-cur-time", String.valueOf(current / 1000));
                    params.put("normal-time", String.valueOf(getNormalTime()));
                    params.put("rate-time", String.valueOf(getRateTime()));
                    params.put("bookmark-list", makeBookmarkList());
                    params.put("rate", String.valueOf(1.0));
                    params.put("device-id", Lib.getDeviceUUID(getApplicationContext()));
                    params.put("device-model", Lib.getModelName());
                    params.put("device-os", "Android");
                    params.put("os-version", Lib.getOsName());
                    params.put("app-version", Lib.getAppVersionName(getApplicationContext()));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                firstLmsSend = true;
                int retry = 0;
                // Up to 5 tries 5 s apart on the timer thread: code "1" zeroes the counters and
                // "-1" shows the DRM error, and both end the task; the timer runs one task at a
                // time, so later ticks wait.
                while (retry < 5) {
                    OkHttpResponse okHttpResponse = HttpUtil.with().get2(data.lmsURL, null, params);
                    if (ConfigurationManager.getDebug(getApplicationContext())) {
                        Lib.log(params.toString());
                    }
                    if (okHttpResponse != null && okHttpResponse.getHttpResponseBody() != null) {
                        final String response = new String(okHttpResponse.getHttpResponseBody());
                        if (ConfigurationManager.getDebug(getApplicationContext())) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Lib.log("response: " + response);
                                }
                            });
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.has("code")) {
                                String code = jsonObject.getString("code");
                                if (StringUtil.equals(code, "1")) {
                                    data.mNormalTime = 0f;
                                    data.mRateTime = 0f;
                                    return;
                                } else if (StringUtil.equals(code, "-1")) {
                                    if (jsonObject.has("message")) {
                                        String message = jsonObject.getString("message");
                                        dialogDRMError(message);
                                    } else {
                                        dialogDRMError(null);
                                    }
                                    return;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    retry++;
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The normal and rate counters are zeroed here when the send loop ends without code
            // "1" or "-1", or when the completion dialog is up; code "1" zeroes them above.
            if (data != null) {
                data.mNormalTime = 0f;
                data.mRateTime = 0f;
            }
        }
    }
}
