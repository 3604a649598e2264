/*
 * Plays lecture video full screen with android.media.MediaPlayer on a SurfaceView, using a static
 * ZonePlayerData taken from the intent, from content fetched at the end of play, or left by the
 * popup player. onResume calls loadInitializer, which runs InitializeAsyncTask; that task calls
 * preparePlayBack, and when preparation completes onPrepared posts message 5 or 6 to
 * MediaPlayerHandler, which starts playback and the study, rate, capture-check, LMS, DRM and auth
 * timers. Most later UI work goes through numbered handler messages. stopAllTimerScheduler is the
 * shared teardown for pause, chapter change and end of play: it saves the position and sends one
 * final "end" report.
 */
package kr.ixtevio.lib.zoneplayer.gui.video;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRouter;
import android.media.PlaybackParams;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.media.session.MediaSessionCompat;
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
import androidx.media.session.MediaButtonReceiver;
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
 * 동영상 재생 화면 Activity
 * Full-screen video player that drives android.media.MediaPlayer into a SurfaceView. It adds
 * overlay controls, touch gestures for volume, brightness and position, subtitles, bookmarks, and
 * headset and HDMI handling.
 */
@SuppressWarnings("deprecation")
public class MediaPlayer2Activity extends AppCompatActivity implements BaseDialogListener,
        AuthorizationListener, IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener{

    /**
     * Auto-hide delay for the overlay, in milliseconds; the callers of showOverlay pass the same
     * 8000 as a literal.
     */
    private static final int OVERLAY_TIMEOUT = 8000;
    /**
     * One hour in milliseconds; callers pass the literal 3600000 while the seek bar is dragged or
     * a popup menu is open, so in practice the overlay stays up.
     */
    private static final int OVERLAY_INFINITE = 60 * 60 * 1000;

    //min max
    final float RATE_MIN = 0.5f;
    /**
     * mCurrentRateMax starts at RATE_MAX and initView raises it to RATE_MAX_4X when the 4x setting
     * is on; setRateDelta checks 0.5 as its lower bound.
     */
    final float RATE_MAX = 2.0f;
    final float RATE_MAX_4X = 4.0f;

    /**
     * Pinch zoom range; doResizeScale keeps resizeScale between these, so the surface is shown
     * between 50% and 200% of its fitted size.
     */
    final float SCALE_MIN = 0.5f;
    final float SCALE_MAX = 2.0f;

    /**
     * Current speed factor. InitializeAsyncTask reloads it from settings, setRateDelta moves it in
     * 0.1 steps, stopAllTimerScheduler saves it, and RateTimerTask uses it to weight rate time.
     */
    private float mCurrentPlayRate = 1.0f;
    /**
     * Upper speed bound used by setRateDelta; 2.0 unless the 4x setting is on.
     */
    private float mCurrentRateMax = 2.0f;

    /**
     * Message codes of MediaPlayerHandler; the rest of the class posts the literal numbers. 1
     * hides the overlay, 2 refreshes the progress bar and time labels, 4 fades the info text and
     * the gesture dialogs.
     */
    private static final int FADE_OUT = 1;	// Controls
    private static final int SHOW_PROGRESS = 2;
    private static final int FADE_OUT_INFO = 4;

    /**
     * RateTimerTask runs every PERIOD_RATE_TIME ms and adds UNIT_RATE_TIME seconds to normal time
     * and rate times that to rate time; at 1.5x each tick adds 0.4 and 0.6.
     */
    private static final float UNIT_RATE_TIME = 0.4f;
    private static final int PERIOD_RATE_TIME = 400;

    /**
     * 5 starts playback from the beginning, 6 starts and then seeks to mPlaySeekPosition, 7
     * handles a player error. onPrepared and onError post them.
     */
    private static final int PREPARED = 5;
    private static final int PREPARED_SEEK = 6;
    private static final int PREPARED_ERROR = 7;

    /**
     * 8 shows the loading spinner; 9 is posted on seek completion, clears mBuffering and hides the
     * spinner.
     */
    private static final int BUFFERING_START = 8;
    private static final int BUFFERING_END = 9;

    /**
     * 10 re-checks the repeat range every second, 11 fills the bookmark and Wbi lists, 12 handles
     * end of play, 13 is the 500 ms subtitle tick, 14 is only removed by cancelSchedulePlayAlert,
     * 15 and 16 reload for a new quality or a new Wbi entry.
     */
    private static final int REPEAT_MODE = 10;
    private static final int INIT_LIST = 11;
    private static final int END_REACHED = 12;
    private static final int SCHEDULE_SUBTITLE = 13;
    private static final int SCHEDULE_CHECK_PLAY_ALERT = 14;
    private static final int CHANGE_VIDEO_QUALITY = 15;
    private static final int CHANGE_WBI_INDEX = 16;

    /**
     * Posted 4 seconds after a space-bar toggle to clear PRESSED_SPACE_BAR, so repeated space
     * presses within that window are ignored.
     */
    private static final int RESET_PRESSED_SPACE_BAR = 18;

    /**
     * Gesture thresholds in pixels. mOnTouch uses the same numbers as literals: a drag must pass
     * 80 px before a mode is chosen, and gestures starting within 40 px of the top or bottom edge
     * pick no mode.
     */
    private static final int THRESHOLD = 80;
    private static final int SYSTEM_UI = 40;

    /**
     * Static, so one value is shared by every instance of this activity and outlives any single
     * instance. A newly created activity sees what the previous one left here until it assigns its
     * own.
     * This is shared by every instance. The popup hand-off fills it and creates it if it is null.
     * Static, so it outlives this activity instance. The paused and return-from-popup paths read
     * it without reloading and do nothing when it is still null.
     * Static, so it is shared by every instance and read by the static handler.
     */
    private static ZonePlayerData data;

    /**
     * Obtained in onCreate; addLatestInfo, saveStudyProgress and the bookmark add and delete calls
     * go through it.
     */
    private ContentsDatabase2 cb;
    /**
     * The "info-url" query parameter of the launching intent's data; RequestContentsAsyncTask
     * passes it with data.nextData to fetch the content offered after the end of play.
     */
    private String infoURL;

    /**
     * Content fetched by RequestContentsAsyncTask. The next InitializeAsyncTask run uses it
     * instead of parsing the intent, then sets it back to null so it is consumed once.
     */
    private ZonePlayerData tempData;
    /**
     * URL handed to preparePlayBack. InitializeAsyncTask's onPreExecute clears it; the replay,
     * continue and popup paths reuse the last value.
     */
    private String mCurrentSourceURL;
    /**
     * Last position in milliseconds read by setOverlayProgress; the popup hand-off turns it into
     * seconds.
     */
    private int mCurrentPosition;
    /**
     * 이전, 다음 강의 버튼
     **/
    View skipPrev, skipNext;
    /**
     * 자막, 재생품질 아이콘
     */
    TextView tvVideoQuality, tvSubtitlesTitle;
    /**
     * More-menu row for quality selection; initWbiData hides it, so quality choice is offered only
     * outside Wbi mode.
     */
    View layoutVideoQuality;
    View layoutSubtitles, viewSubtitlesAbove;
    View videoQualityBottom;
    /**
     * Index of the playing entry in data.arrayListWbi. The skip buttons, the Wbi list and the end
     * dialog move it; stopAllTimerScheduler stores it as the pause index, and message 16 loads
     * that entry.
     */
    int currentWbiIndex;
    /**
     * 재생품질
     */
    int videoQualityIndex;
    /**
     * List inside pwWbi backed by wbiAdapter; toggleShowWbiPopup scrolls it to currentWbiIndex.
     */
    private ListView listViewWbi;
    private WbiAdapter wbiAdapter;

    /**
     * Set while the continue dialog is shown and cleared by onDialog for any dialog result.
     */
    boolean isViewDialog;
    /**
     * 자막 on/off
     */
    private boolean isViewClosedCaption;

    /**
     * The overlay's left, right and centre control groups; showOverlay and hideOverlay fade them
     * together, and the left group is skipped when data.bookmarkOff is "1".
     */
    private View mOverlayController, mOverlayControllerLeft, mOverlayControllerRight;
    private ImageView mRepeat;
    private long mRepeatStart; // 구간반복시작시간
    private long mRepeatEnd; // 구간반복종료시간
    private boolean mRepeatMode; // 구간반복중인지

    /**
     * Created in onCreate and released in onDestroy; media button events reach
     * mMediaSessionCallback2 through it.
     */
    private MediaSessionCompat mMediaSessionCompat;
    /**
     * Set by startMediaRouterCallback only when Miracast is not allowed; onPause removes the
     * callback and onResume adds it again.
     */
    private MediaRouter mMediaRouter;
    private MediaRouter.SimpleCallback mMediaRouterCallback;

    private ImageView mLock;
    private View mOverlayProgress;
    private StrokeTextView mTitle;
    private StrokeTextView mTime;
    private StrokeTextView mDuration;
    private TextView mInfo;
    /**
     * True while the overlay is visible. showOverlay animates views in only when it is false,
     * hideOverlay animates them out only when it is true, and unlockScreen clears it to force a
     * full show.
     */
    private boolean mShowing;
    /**
     * True while the seek bar is dragged; canShowProgress then returns false, so message 2 stops
     * overwriting the bar under the finger.
     */
    private boolean mDragging;
    /**
     * Toggled by tapping either time label; setOverlayProgress then shows the remaining time with
     * a "- " prefix instead of the duration.
     */
    private boolean mDisplayRemainingTime;
    private boolean mPaused; // 동영상 일시정지 여부
    /**
     * When true, forward seeks by bar, gesture or skip button are capped at mMaxTime; setMaxTime
     * sets it when the content carries a progress time.
     */
    private boolean mUseMaxTime;
    /**
     * Last visibility seen by the pre-API-16 system UI listener, so a repeated value is ignored.
     */
    private int mUiVisibility = -1;
    /**
     * Only reset by initVariables.
     */
    private long previousStudyTime;
    private long mStudyTime; // 학습시간
    /**
     * Pinch zoom factor; changeSurfaceScale multiplies resizeWidth and resizeHeight by it, and
     * initSurfaceScale puts it back to 1.0.
     */
    private float resizeScale;
    /**
     * While true, taps only toggle the lock button and info, back is ignored, and hideOverlay
     * leaves the header controls alone, so lockScreen hides them itself.
     */
    private boolean mLocked;
    /**
     * Window brightness from 0.01 to 1 set by gestures and shift+arrow keys; onPause stores it and
     * onResume reads it back.
     */
    float playerBrightness;

    /**
     * Subtitle text view; the subtitle track callbacks write HTML cue text into it and showOverlay
     * and hideOverlay move it above or to the bottom.
     */
    private StrokeTextView mSubtitlesView;
    /**
     * Surface size computed by changeSurfaceSize for the current aspect mode before zoom;
     * changeSurfaceScale scales from these values.
     */
    private double resizeWidth;
    private double resizeHeight;
    /**
     * Subtitle engine used when the subtitles-track setting is off; mediaTimeTrack is used when it
     * is on. The setting is read each time a tick, language change or prepare happens.
     */
    private MultiSmiTrack mSmiTrack = new MultiSmiTrack();
    /**
     * 터치 스케일 처리
     */
    private boolean isMultiTouch;

    /**
     * Position where the current touch started. While zoomed it is stored relative to the
     * surface's position so doPanTouch moves the surface with the finger.
     */
    private float mTouchX, mTouchY;
    /* 모션 사용 변수 */
    private float oldDist; // 이전 손가락간 거리
    private float newDist; // 곧 이전 거리가 될 손가락간 거리
    /**
     * Volume level used by the d-pad up and down keys before clamping.
     */
    private float mVol;
    /**
     * Brightness at gesture start on a 0 to 255 scale, read from the system setting when the
     * window has no own value.
     */
    private float mGestureDownBrightness;

    // 滑动改变音量相关
    private AudioManager mAudioManager;
    /**
     * Maximum music-stream volume, read once in onCreate and used to clamp key volume changes.
     */
    private int mAudioMax;
    /**
     * Created lazily by changeAudioFocus; the same instance has to be passed to abandonAudioFocus
     * for the release to match the request.
     */
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener;
    /**
     * Receivers stay null until their start method registers them; the stop methods unregister and
     * null them.
     */
    private NetworkStateReceiver netStateReceiver;
    private HeadsetStateReceiver headsetReceiver;
    private HDMIPluggedReceiver hdmiReceiver;
    /**
     * The toast currently shown; toast() cancels it first, so rapid messages replace each other.
     */
    private Toast mToast;
    /**
     * Gesture modes. At most one is chosen per touch, the first time the finger moves past 80 px,
     * and ACTION_DOWN clears them.
     */
    private boolean mChangeVolume;
    private boolean mChangePosition;
    private boolean mChangeBrightness;
    private boolean mNetworkAllowed; // 현재 네트워크로 재생을 허용하는지
    /**
     * True when preparePlayBack got a positive start second; onPrepared then posts message 6,
     * which seeks after starting, instead of message 5.
     */
    private boolean mPlaySeek;
    /**
     * Music-stream volume at the start of a volume gesture; the gesture adds its delta to this
     * value rather than to the live volume.
     */
    private int mGestureDownVolume;
    /**
     * Set when the popup player takes over and cleared in completeDestroy.
     */
    private boolean needHoldProcess;
    /**
     * Set once an end-of-play dialog is shown so dialogEndReached and RequestContentsAsyncTask
     * show only one; the auth and LMS timers skip their work while it is set; onDialog clears it.
     */
    private boolean mPlayCompleteDialog;
    /**
     * Makes dialogNetworkChangeAlert show once until the user answers it; NetworkStateReceiver
     * also checks it.
     */
    private boolean mNetworkChangeAlert;
    /**
     * True while the surface is zoomed or panned; single-finger moves then pan, and
     * onConfigurationChanged keeps the zoom.
     */
    private boolean isViewScale;
    /**
     * Set once the external-display dialog is shown; messages 5 and 6 then return without starting
     * playback.
     */
    private boolean isViewMiracastAlert;

    /**
     * Start position in milliseconds used by message 6; preparePlayBack sets it from seconds.
     */
    private long mPlaySeekPosition;
    /**
     * Seconds moved by fastRewind and fastForward; initView loads it and the skip-setting dialog
     * changes it within 5 to 60.
     */
    private int mSkipTime;

    /**
     * Seek gesture dialog, built on first use by showProgressDialog and dismissed by message 4 or
     * a new touch.
     */
    protected Dialog mProgressDialog;
    protected TextView mDialogCurrentTime;
    protected TextView mDialogSeekTime;
    protected ImageView mDialogIcon;
    /*------brightness view-------*/
    // 亮度控制View
    protected Dialog mBrightnessDialog;
    protected ProgressBar mDialogBrightnessProgressBar;
    protected TextView mDialogBrightnessTextView;
    protected ImageView mDialogBrightnessImageView;

    // 音量控制View
    protected Dialog mVolumeDialog;
    protected ProgressBar mDialogVolumeProgressBar;
    protected TextView mDialogVolumeTextView;
    protected ImageView mDialogVolumeImageView;

    /**
     * Loading spinner; seekTo and message 8 show it, and message 9, message 5 and resumePlay hide
     * it.
     */
    private ProgressBar mLoading;

    private ImageView mFinish;
    private ImageView mPlayPause, mRatio;
    private TextView mRate, mDecoder;

    /**
     * The last PlayerDialog shown; every dialog helper overwrites it and onPause dismisses it.
     */
    private PlayerDialog dialog;

    /**
     * Range bar for position; messages 5, 6 and 11 set its range to 0..duration, and
     * setRepeatSection uses it to mark repeat points.
     */
    private RangeSeekBar<Integer> mSeekBar;
    private boolean mFinished; // 동영상 재생이 완료됐는지
    private boolean mPlaying; // 동영상을 재생중인지
    private boolean mBuffering; // 동영상 버퍼링중인지

    /**
     * Set in onPrepared.
     */
    private boolean mPrepared;
    /**
     * Furthest position reached, in milliseconds; TimesTimerTask raises it, forward seeks are
     * capped at it when mUseMaxTime is on, and reports send it in seconds.
     */
    private long mMaxTime;

    /* 애니메이션 */
    private Animation mFadeIn;
    private Animation mFadeOut;
    private Animation mLeftEnter;

    /**
     * The pop-up window that is displayed in the bookmark list of the icon feature.
     */
    private PopupWindow mPwBookmark;
    /**
     * List inside mPwBookmark backed by mBookmarkAdapter.
     */
    private ListView mListViewBookmark;
    private BookmarkSimpleList mBookmarkSimpleList; // 북마크 목록.
    /**
     * Shares the ArrayList of mBookmarkSimpleList, so notifyDataSetChanged after add or delete
     * shows the change.
     */
    private BookmarkAdapter mBookmarkAdapter;
    /*------dialog view-------*/
    private PopupWindow pwWbi;
    /**
     * Header button that opens pwWbi; InitializeAsyncTask shows it only in Wbi mode.
     */
    private View wbiList;
    /**
     * The pop-up window that is displayed while selecting the closed caption icon.
     */
    private PopupWindow mPwSubtitles;
    // subtitles
    private SubtitlesLangAdapter mSubtitlesAdapter;

    /* 동영상 플레이어 View */
    private View mFastForward, mFastRewind, mBookmarkAdd, mBookmarkList, mMore, mRotation, mZoom;
    /**
     * Resets pinch zoom through mZoomResetListener; it sits in mZoom, which is shown only while
     * zoomed.
     */
    private ImageView mZoomReset;
    private StrokeTextView mZoomText;

    /**
     * Values shown in the more menu; mTvSkipTime is refreshed when the skip setting changes.
     */
    private TextView mTvRotation, mTvSkipTime;

    /**
     * Video surface. initView marks it secure when capture is not allowed, onPause hides it and
     * loadInitializer shows it again.
     */
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    // 동영상 재생 View
    private FrameLayout surfaceFrame;
    /**
     * The single MediaPlayer. surfaceCreated or loadInitializer create it when null;
     * completeDestroy releases it, and message 7 also releases it when an error hits while paused.
     */
    private MediaPlayer player;

    /**
     * More-menu popup holding decoder, quality, skip, popup player and subtitle rows.
     */
    private PopupWindow mPwMoreMenu;

    /**
     * Adapters the two subtitle engines call back into; SubtitlesInitTask picks one by the
     * subtitles-track setting.
     */
    private PlayerMediaTimeProvider mMediaTimeProvider = new PlayerMediaTimeProvider();
    private PlayerMediaTimeProvider2 mediaTimeProvider2 = new PlayerMediaTimeProvider2();
    private MediaTimeTrack mediaTimeTrack = new MediaTimeTrack();

    private boolean mExistSubtitles; // 자막 파일이 있는지 여부
    /**
     * Downloads streamed subtitle files into cache files; completeDestroy deletes them unless the
     * play is a download play.
     */
    private SubtitlesFileManager mSubtitlesFileMgr = new SubtitlesFileManager(this);

    /**
     * Display metrics; doResizeScale divides its zoom step by density.
     */
    private DisplayMetrics mScreen;
    /**
     * Screen size in pixels, read in onResume and onConfigurationChanged; gesture math divides
     * drag distances by these.
     */
    private int mScreenWidth, mScreenHeight;

    /**
     * Video size from onVideoSizeChanged; changeSurfaceSize returns early while either is 0.
     */
    private int mVideoWidth, mVideoHeight;

    /**
     * Music volume saved at start when the restore setting is on; completeDestroy sets it back.
     */
    private int restoreVolume;
    /**
     * Aspect modes; mRatioListener cycles mCurrentSize through 0..6 and changeSurfaceSize switches
     * on the number. Mode 3 has no case there, so the surface keeps the full screen size.
     */
    private static final int SURFACE_BEST_FIT = 0;
    private static final int SURFACE_FIT_HORIZONTAL = 1;
    private static final int SURFACE_FIT_VERTICAL = 2;
    private static final int SURFACE_FILL = 3;
    private static final int SURFACE_16_9 = 4;
    private static final int SURFACE_4_3 = 5;
    private static final int SURFACE_ORIGINAL = 6;
    private static final int SURFACE_SIZE = 3;
    private int mCurrentSize = 0;

    /**
     * Set on return from the popup player; the next seekTo skips its clamp to 10 seconds before
     * the end, then clears it.
     */
    private boolean mReturnToPopup;

    /**
     * False until the first periodic report in a run, so LMSTimerTask2 sends mode "start" once and
     * "play" after that.
     */
    private boolean firstLmsSend;

    /**
     * Stops the final "end" report from being sent twice; startSingleLMSSend sets it, and
     * setPlayReady and loadInitializer clear it for a new run.
     */
    private boolean sentLastLms;

    /**
     * Each timer is created by its start method and cancelled and nulled by its stop method, so a
     * restart never leaves two running.
     */
    Timer timerAuth;
    Timer timerDRM;
    Timer timerDetectCapture;
    Timer timerLMS;
    Timer timerTimes;
    private Timer mTimerRateTime;
    /**
     * Acquired anew in each onResume and released in onPause.
     */
    PowerManager.WakeLock wakeLock;

    /**
     * 플레이어 핸들러
     */
    private final Handler playerHandler = new MediaPlayerHandler(this);

    /**
     * Dark backdrop behind the overlay; d-pad volume keys move focus to it.
     */
    private View mBackgroundLayout;

    /**
     * Static like data, so the flag is shared across instances and is not reset when the activity
     * is recreated. Only an explicit assignment changes it.
     * Static flag cleared by message 18.
     */
    private static boolean PRESSED_SPACE_BAR = false;

    /**
     * The handler, listeners and callbacks declared final take their values from their
     * initialisers.
     */
    private final MediaSessionCompat.Callback mMediaSessionCallback2 = new MediaSessionCompat.Callback() {
        @Override
        public boolean onMediaButtonEvent(Intent intent) {
            // Only ACTION_MEDIA_BUTTON intents are inspected; anything else falls through to the
            // default handling.
            String action = intent.getAction();
            if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event == null) {
                    return super.onMediaButtonEvent(intent);
                }
                int action2 = event.getAction();
                // Only key-down events act, so one press toggles once instead of on both down and
                // up.
                if (KeyEvent.ACTION_DOWN == action2) {
                    switch (event.getKeyCode()) {
                        // Stop, next, previous, fast forward and rewind are reported as handled
                        // with no action, so the system does not forward them elsewhere.
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            return true;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            return true;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            return true;
                        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                            return true;
                        case KeyEvent.KEYCODE_MEDIA_REWIND:
                            return true;
                        // All three play and pause keys toggle according to the player's state
                        // rather than their own meaning.
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            if (player != null) {
                                if (player.isPlaying()) {
                                    pausePlay();
                                } else {
                                    resumePlay();
                                }
                            }
                            return true;
                        default:
                            return false;
                    }
                }
            }
            return super.onMediaButtonEvent(intent);
        }
    };

    /* 리스너 */
    private View.OnTouchListener mOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The overlay views share this listener; touches on them are consumed here without
            // action so they do not reach the views behind.
            if (v.getId() != R.id.layout_player)
                return true;

            // Locked: only a finger lift toggles the overlay, and no gesture is started.
            if (mLocked) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!mShowing) {
                        showOverlay(8000);
                    } else {
                        hideOverlay();
                    }
                }
                return true;
            }

            // A second finger turns the rest of this touch into pinch zoom until ACTION_UP.
            if (event.getPointerCount() == 2) {
                isMultiTouch = true;
            }

            //GET MOVING POSITION
            float moveX = event.getX();
            float moveY = event.getY();

            // Distances from the down point; the mode choice and the volume, brightness and seek
            // amounts use them.
            float gapX = moveX - mTouchX;
            float gapY = moveY - mTouchY;

            float absGapX = Math.abs(gapX);
            float absGapY = Math.abs(gapY);

            switch (event.getAction()) {
                // A new touch closes any gesture dialog and forgets the previous touch's mode.
                case MotionEvent.ACTION_DOWN:
                    dismissBrightnessDialog();
                    dismissVolumeDialog();
                    dismissProgressDialog();
                    mTouchX = moveX;// 手指按下X的坐标
                    mTouchY = moveY;
                    mChangePosition = false;
                    mChangeVolume = false;
                    mChangeBrightness = false;

                    // While zoomed, store the finger's offset from the surface so doPanTouch keeps
                    // that point under the finger.
                    if (isViewScale) {
                        mTouchX -= surfaceView.getX();
                        mTouchY -= surfaceView.getY();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (isMultiTouch) {
                        //ZOOM MODE 출력
                        showZoomMode();
                        doResizeScale(event);
                    } else if (isViewScale) {
                        doPanTouch(event);
                    } else {
                        // The mode is chosen once per touch, on the first move beyond 80 px on
                        // either axis; a horizontal gap of 80 px or more wins over a vertical one.
                        if (!mChangePosition
                                && !mChangeVolume
                                && !mChangeBrightness
                                && (absGapX > 80 || absGapY > 80)) {
                            if (absGapX >= 80) {
                                // Touches that begin within 40 px of the top or bottom edge choose
                                // no mode; on a 1080 px high screen, a start at y=20 or y=1050
                                // does nothing.
                                if (mTouchY > 40
                                        && mTouchY < mScreenHeight - 40) {
                                    mChangePosition = true;
                                }
                            } else {
                                // Vertical drags on the left half change brightness, on the right
                                // half volume.
                                if (mTouchX < mScreenWidth * 0.5f) {// LEFT MOVING
                                    if (mTouchY > 40
                                            && mTouchY < mScreenHeight - 40) {
                                        mChangeBrightness = true;
                                        // 获取系统亮度
                                        WindowManager.LayoutParams lp = getWindow()
                                                .getAttributes();
                                        // A negative window brightness means the window follows
                                        // the system, so the starting value comes from the system
                                        // 0..255 setting.
                                        if (lp.screenBrightness < 0) {
                                            try {
                                                mGestureDownBrightness = Settings.System
                                                        .getInt(getContentResolver(),
                                                                Settings.System.SCREEN_BRIGHTNESS);
                                            } catch (Settings.SettingNotFoundException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            mGestureDownBrightness = lp.screenBrightness * 255;
                                        }
                                    }
                                } else {
                                    if (mTouchY > 40
                                            && mTouchY < mScreenHeight - 40) {
                                        mChangeVolume = true;
                                        mGestureDownVolume =
                                                mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                    }
                                }
                            }
                        }
                        // During the move the seek only previews; the actual seek happens on
                        // ACTION_UP.
                        if (mChangePosition) {
                            doSeekTouch(gapX, false);
                        } else if (mChangeVolume) {
                            // Screen y grows downward, so the sign is flipped to make an upward
                            // drag raise the level.
                            gapY = -gapY;
                            int max = mAudioManager
                                    .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                            // A drag of two thirds of the screen height covers the full range:
                            // with max 15 on a 1080 px screen, 360 px up gives 15*360*1.5/1080 = 7
                            // steps.
                            int delta = (int) (max * gapY * 1.5 / mScreenHeight);
                            int volume = mGestureDownVolume + delta;
                            if (volume > max)
                                volume = max;
                            else if (volume < 0)
                                volume = 0;
                            // 变更进度条
                            int mPercent = (int) ((gapY * 1.5 * 100 / mScreenHeight) + (mGestureDownVolume * 100 / max));
                            // The percent shown adds the drag to the starting level: 360 px on
                            // 1080 px is 50, plus 5 of 15 at start (5*100/15 = 33 in integer
                            // math), giving 83.
                            if (mPercent > 100)
                                mPercent = 100;
                            else if (mPercent < 0)
                                mPercent = 0;
                            showVolumeDialog(mPercent, 100);

                            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                        } else if (mChangeBrightness) {
                            gapY = -gapY;
                            // Same scaling on 0..255: 360 px up on a 1080 px screen adds 127.
                            int delta = (int) (255f * gapY * 1.5 / mScreenHeight);
                            WindowManager.LayoutParams lpa = getWindow()
                                    .getAttributes();
                            // The result is clamped into 0.01..1 as a window brightness fraction;
                            // the floor is 0.01 rather than 0.
                            if ((mGestureDownBrightness + delta) / 255f >= 1) {// 这和声音有区别，必须自己过滤一下负值
                                lpa.screenBrightness = 1f;
                                playerBrightness = 1f;
                            } else if ((mGestureDownBrightness + delta) / 255f <= 0) {
                                lpa.screenBrightness = 0.01f;
                                playerBrightness = 0.01f;
                            } else
                                lpa.screenBrightness = (mGestureDownBrightness + delta) / 255f;
                            // Stored so onPause can save the value the gesture reached.
                            playerBrightness = lpa.screenBrightness;
                            //변경된 진행바
                            int mPercent = (int) (((gapY * 1.5) * 100 / mScreenHeight) + (mGestureDownBrightness * 100 / 255f));
                            // Percent from the drag plus the starting brightness on a 0..100
                            // scale, then clamped.
                            if (mPercent > 100)
                                mPercent = 100;
                            else if (mPercent < 0)
                                mPercent = 0;

                            showBrightnessDialog(mPercent, 100);

                            getWindow().setAttributes(lpa);
                        }
                    }

                    break;
                case MotionEvent.ACTION_UP:
                    // Lifting after a pinch only leaves zoom mode; it neither toggles the overlay
                    // nor seeks.
                    if (isMultiTouch) {
                        isMultiTouch = false;
                    } else {
                        // No mode chosen means a tap, which toggles the overlay.
                        if (!mChangePosition && !mChangeVolume && !mChangeBrightness) {
                            if (!mShowing) {
                                showOverlay(8000);
                            } else {
                                hideOverlay();
                            }
                        }

                        // Commits the seek previewed during the move, using the final horizontal
                        // distance.
                        if (mChangePosition && !isViewScale) {
                            doSeekTouch(gapX, true);
                        }
                    }
                    break;
            }
            return true;
        }
    };

    /**
     * Picking from the Wbi list closes out the old entry with stopAllTimerScheduler before
     * currentWbiIndex changes, so the final report carries the old index; then it stops the player
     * and posts message 16 to load the new URL.
     */
    private final WbiSelectListener wbiSelectListener = new WbiSelectListener() {
        @Override
        public void onSelected(int position, Wbi wbi) {
            int prevIndex = currentWbiIndex;
            stopAllTimerScheduler("end", prevIndex);

            currentWbiIndex = position;
            wbiAdapter.setCurrentIndex(currentWbiIndex);
            wbiAdapter.notifyDataSetChanged();

            // Updates the skip buttons and the "title(n/total)" header, e.g. "Intro(3/10)" for
            // index 2 of 10.
            runOnUiThread(() -> {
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
                    // Sleeps 300 ms on the UI thread so the selection highlight shows before the
                    // popup closes.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                toggleShowWbiPopup();
            });
            // mPaused makes the timers and showOverlay stand down until message 5 or 6 starts the
            // new entry and startPlayBack clears it.
            mPaused = true;
            player.stop();
            playerHandler.sendEmptyMessage(16);
        }
    };
    /**
     * startTime holds whole seconds; "95" seeks to 95000 ms.
     */
    private final BookmarkSelectListener mBookMarkSelectListener = new BookmarkSelectListener() {
        @Override
        public void onSelectedBookmark(int position, BookmarkData bookmarkData) {

            try {
                position = Integer.parseInt(mBookmarkSimpleList.get(position).startTime) * 1000;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            seekTo(position);
        }
    };
    /**
     * Removes the bookmark everywhere and closes the popup once the list is empty.
     */
    private final BookmarkDeleteListener mBookMarkDeleteListener = new BookmarkDeleteListener() {
        @Override
        public void onDeleteBookmark(int size, final BookmarkData bookmarkData, int index) {
            deleteBookmark(index, bookmarkData);
            if (mBookmarkSimpleList.size() < 1)
                mPwBookmark.dismiss();

            toast(getResources().getString(R.string.toast_message_delete_bookmark));
        }
    };

    /**
     * Index entries carry start seconds like bookmarks; "120" seeks to 120000 ms.
     */
    private final IndexSelectListener mIndexSelectListener = new IndexSelectListener() {
        @Override
        public void onSelectIndex(int position, IndexData data) {
            try {
                position = Integer.parseInt(data.startTime) * 1000;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            seekTo(position);
        }
    };

    /**
     * Set once the capture dialog has been shown; DetectCaptureTask then cancels its own timer on
     * its next run.
     */
    private boolean isViewCaptureAlert;

    /**
     * Stores the chosen decoder mode and toasts; the running player is left as it is.
     */
    private final SingleChoiceDialogListener mDecoderSettingListener = new SingleChoiceDialogListener() {
        @Override
        public void onDialog(int state, int selected) {
            ConfigurationManager.setDecoderMode(getApplicationContext(), selected);
            Lib.toaster(getApplicationContext(), R.string.toast_decoder_change);
        }
    };
    /**
     * Saves the position in seconds as pause progress, stops, and posts message 15, which prepares
     * the chosen MrlData URL starting at that saved second.
     */
    private final SingleChoiceDialogListener videoQualityListener = new SingleChoiceDialogListener() {
        @Override
        public void onDialog(int state, int selected) {
            videoQualityIndex = selected;
            tvVideoQuality.setText(data.arrayListMrl.get(selected).title);
            mPaused = true;
            // Saved before stop() so the position read is still the live one.
            ConfigurationManager.setPauseProgress(getApplicationContext(), player.getCurrentPosition() / 1000);
            player.stop();
            playerHandler.sendEmptyMessage(15);
        }
    };
    /**
     * Accepts whole seconds from 5 to 60 inclusive; "4" and "61" are refused, "abc" gets the
     * "actual value" toast.
     */
    private final EditTextDialogListener mSkipSettingListener = new EditTextDialogListener() {
        @Override
        public void onDialog(int state, String input) {
            int value;
            try {
                value = Integer.parseInt(input);
            } catch (NumberFormatException e) {
                Lib.toaster(getApplicationContext(), R.string.value_actually);
                return;
            }
            // Each refusal returns before anything is saved, so the previous skip time stays in
            // effect.
            if (value < 5) {
                Lib.toaster(getApplicationContext(), R.string.value_5sec_over);
                return;
            }
            if (value > 60) {
                Lib.toaster(getApplicationContext(), R.string.value_60sec_under);
                return;
            }
            ConfigurationManager.setFastSeekTime(getApplicationContext(), value);
            mSkipTime = value;
            if (mTvSkipTime != null) {
                mTvSkipTime.setText(input + getResources().getString(R.string.seconds));
            }
        }
    };
    /**
     * Stores the chosen rotation, updates the menu label and applies it through setRotation.
     */
    private final SingleChoiceDialogListener mRotationSettingListener = new SingleChoiceDialogListener() {
        @Override
        public void onDialog(int state, int selected) {
            ConfigurationManager.setRotation(getApplicationContext(), selected);
            mTvRotation.setText(getResources().getTextArray(R.array.rotation_option)[selected]);
            setRotation(selected);
        }
    };

    /**
     * Called off the main thread by MediaPlayer; the new size is stored and message 3 runs
     * changeSurfaceSize on the main thread.
     */
    private final MediaPlayer.OnVideoSizeChangedListener mVideoSizeChangeListener = new MediaPlayer.OnVideoSizeChangedListener() {

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            mVideoWidth = width;
            mVideoHeight = height;

            playerHandler.sendEmptyMessage(3);
        }
    };

    /**
     * Once prepared, a pending resume position picks message 6 after 1 second; otherwise message 5
     * after 0.5 seconds. Either starts playback.
     */
    private final MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mp) {
            mPrepared = true;

            mPlayPause.setImageResource(R.drawable.avd_morph_play_pause);
            Drawable d = mPlayPause.getDrawable();
            ((Animatable) d).start();

            if (mPlaySeek) {
                playerHandler.sendEmptyMessageDelayed(6, 1000);
            } else {
                playerHandler.sendEmptyMessageDelayed(5, 500);
            }
        }
    };

    /**
     * Any error other than -38 goes to message 7, which reports or releases only if playback has
     * not started.
     */
    private final MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // -38 is ignored
            if (what != -38) {
                playerHandler.sendEmptyMessage(7);
            }
            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener for it.
            return true;
        }
    };

    /**
     * The surface is recreated each time onResume makes it visible again, so the player is
     * reattached here each time; when no player exists yet one is built with all listeners.
     */
    private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format,
                                   int width, int height) {
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (player == null) {
                player = new MediaPlayer();

                player.setOnPreparedListener(mPreparedListener);
                player.setOnErrorListener(mErrorListener);
                player.setOnVideoSizeChangedListener(mVideoSizeChangeListener);
                player.setOnSeekCompleteListener(mSeekCompleteListener);
                player.setOnCompletionListener(mCompletionListener);
            }

            // The display has to be set before prepareAsync can render video to this surface.
            player.setDisplay(holder);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    };

    /**
     * End of play acts only when the play-end alert setting is on and the duration is known;
     * message 12 follows 1 second later.
     */
    private final MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (ConfigurationManager.getPlayEndAlert(getApplicationContext())) {
                int dur = mp.getDuration();
                if (dur > 0) {
                    playerHandler.sendEmptyMessageDelayed(12, 1000);
                }
            }
        }
    };

    /**
     * Posts message 9, which ends the buffering state that seekTo started.
     */
    private final MediaPlayer.OnSeekCompleteListener mSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            playerHandler.sendEmptyMessage(9);
        }
    };

    /**
     * Dragging keeps the overlay up for an hour; releasing seeks, capped at mMaxTime when that
     * limit is on, and posts message 8 to show the spinner until the seek completes.
     */
    private final RangeSeekBar.OnRangeSeekBarChangeListener mSeekBarListener = new RangeSeekBar.OnRangeSeekBarChangeListener() {
        @Override
        public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
            mDragging = true;
            showOverlay(3600000);
        }

        @Override
        public void onStopTrackingTouch(RangeSeekBar bar, Object position) {
            mDragging = false;
            showOverlay(8000);
            hideInfo();

            int pos = (Integer) position;
            if (mUseMaxTime) {
                if (pos > mMaxTime) {
                    seekTo((int) mMaxTime);
                    toast(getResources().getString(R.string.toast_cannot_over_max_time));
                } else {
                    seekTo(pos);
                    setOverlayProgress();
                    mTime.setText(Lib.millisToString(pos));
                }
            } else {
                seekTo(pos);
                setOverlayProgress();
                mTime.setText(Lib.millisToString(pos));
            }

            // Shows the spinner; message 9 from onSeekComplete hides it.
            playerHandler.sendEmptyMessage(8);
        }
    };
    /**
     * Same release logic as the range bar listener; while dragging it also shows the time under
     * the finger.
     */
    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                showInfo(Lib.millisToString(progress));
            }
        }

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

            int pos = seekBar.getProgress();
            if (mUseMaxTime) {
                if (pos > mMaxTime) {
                    seekTo((int) mMaxTime);
                    toast(getResources().getString(R.string.toast_cannot_over_max_time));
                } else {
                    seekTo(pos);
                    setOverlayProgress();
                    mTime.setText(Lib.millisToString(pos));
                }
            } else {
                seekTo(pos);
                setOverlayProgress();
                mTime.setText(Lib.millisToString(pos));
            }

            playerHandler.sendEmptyMessage(8);
        }
    };

    /**
     * Keeps the overlay up while the Wbi list is open.
     */
    private final View.OnClickListener wbiListListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(3600000);
            toggleShowWbiPopup();
        }
    };
    /**
     * Keeps the overlay up while the more menu is open.
     */
    private final View.OnClickListener mMoreMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(3600000);
            toggleShowMoreMenu();
        }
    };
    /**
     * 즐겨찾기 옵션 처리
     */
    private final View.OnClickListener mBookmarkAddListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(8000);
            addBookmark();
        }
    };
    /**
     * With no bookmarks a toast replaces the empty popup.
     */
    private final View.OnClickListener mBookmarkListListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(8000);

            if (mBookmarkSimpleList.size() == 0) {
                toast(getResources().getString(R.string.toast_message_no_bookmark));
                return;
            }

            toggleShowBookmarkPopup();
        }
    };
    private final View.OnClickListener skipPrevListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int prevIndex = currentWbiIndex;
            stopAllTimerScheduler("end", prevIndex);

            // Pre-decrement: the index moves back before the entry is read. The visibility code in
            // this class shows this button only while currentWbiIndex > 0.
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
            int prevIndex = currentWbiIndex;
            stopAllTimerScheduler("end", prevIndex);

            // Pre-increment to the next entry; the visibility code shows this button only while a
            // later entry exists.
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
    /**
     * Toggles by the player's actual state and keeps mPlaying in step, since the study and rate
     * timers count only while it is true.
     */
    private final View.OnClickListener mPlayPauseListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (player.isPlaying()) {
                mPlaying = false;
                player.pause();
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // API 23 and later get the animated morph icon; older versions get a
                        // static icon.
                        if (Build.VERSION.SDK_INT >= 23) {
                            mPlayPause.setImageResource(R.drawable.avd_morph_pause_play);
                            Drawable d = mPlayPause.getDrawable();
                            ((Animatable) d).start();
                        } else
                            mPlayPause.setImageResource(R.drawable.ic_play);
                    }
                });
            } else {
                mPlaying = true;
                player.start();
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT >= 23) {
                            mPlayPause.setImageResource(R.drawable.avd_morph_play_pause);
                            Drawable d = mPlayPause.getDrawable();
                            ((Animatable) d).start();
                        } else
                            mPlayPause.setImageResource(R.drawable.ic_pause);
                    }
                });
            }

            showOverlay(8000);
        }
    };
    /**
     * Flips the lock; lockScreen and unlockScreen handle the overlay.
     */
    private final View.OnClickListener mLockListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mLocked) {
                mLocked = false;
                unlockScreen();
            } else {
                mLocked = true;
                lockScreen();
            }
        }
    };
    /**
     * Shows or hides subtitle text for this session only; the popup switch stores the setting.
     */
    private final View.OnClickListener mClosedCaptionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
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

    /**
     * The choice is stored in the shared data, so LMS records and a later return read the same
     * index; the engine named by the setting reloads that language.
     */
    private final SubtitlesLangSelectListener mLangSelectedListener = new SubtitlesLangSelectListener() {
        @Override
        public void onSelectSubtitlesLang(int position, String lang) {
            data.subtitlesIndex = position;
            if (ConfigurationManager.getSubtitlesTrack(getApplicationContext()))
                mediaTimeTrack.refreshSubtitles(data.subtitlesIndex);
            else
                mSmiTrack.refreshSubtitles(data.subtitlesIndex);


            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvSubtitlesTitle.setText(mSubtitlesAdapter.getItem(data.subtitlesIndex));
                }
            });

        }
    };

    /**
     * 확대시 100%
     */
    private final View.OnClickListener mZoomResetListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Acts only while zoomed: clears scale and translation, then recomputes the fitted
            // size.
            if (isViewScale) {
                initSurfaceScale();
                changeSurfaceSize();
                showInfo("100%", 1000);
            }
        }
    };
    /**
     * 팝업플레이어 화면으로 이동
     */
    private final View.OnClickListener mPopupPlayerStartListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The menu row that fired this lives in the more menu, so it is closed first.
            if(mPwMoreMenu != null && mPwMoreMenu.isShowing())
                mPwMoreMenu.dismiss();


            // From API 23 drawing over other apps needs a permission; without it dialog 42 is
            // shown, and its confirm opens the system settings page.
            if (Build.VERSION.SDK_INT >= 23) {
                if (!Settings.canDrawOverlays(getApplicationContext())) {
                    dialogOverlayPermission();
                } else {
                    // finishActivity runs before the static data is filled; data is static, so the
                    // values survive this instance for the popup service.
                    needHoldProcess = true;
                    //팝업 플레이어 화면으로 이동
                    finishActivity();
                    //요청된 동영상 정보 전달
                    if(data == null)
                        data = new ZonePlayerData();

                    // Hands over the current URL and state in seconds: a position of 125400 ms
                    // becomes "125", and mMaxTime becomes the progress time.
                    data.arrayListMrl.get(0).url = mCurrentSourceURL;
                    data.playCurTime = Integer.toString(mCurrentPosition / 1000);
                    data.studyTime = Long.toString(mStudyTime);
                    data.progressTime = Long.toString(mMaxTime / 1000);
                    data.arrayListBookmark = mBookmarkSimpleList.getArrayList();// 책갈피 데이터
                    // The video size is passed only when the window-player setting is off.
                    if (!ConfigurationManager.getWindowPlayer(getApplicationContext()) && player != null) {
                        // 고정팝업에서는 미적용
                        data.videoWidth = player.getVideoWidth();
                        data.videoHeight = player.getVideoHeight();
                    }

                    // 팝업 서비스 시작
                    new PopupPlayerService().startService(getApplicationContext(), data);
                }
            } else {
                //팝업 플레이어 화면으로 이동
                finishActivity();
                //요청된 동영상 정보 전달
                if(data == null)
                    data = new ZonePlayerData();

                data.arrayListMrl.get(0).url = mCurrentSourceURL;
                data.playCurTime = Integer.toString(mCurrentPosition / 1000);
                data.studyTime = Long.toString(mStudyTime);
                data.progressTime = Long.toString(mMaxTime / 1000);
                data.arrayListBookmark = mBookmarkSimpleList.getArrayList();// 책갈피 데이터
                if (!ConfigurationManager.getWindowPlayer(getApplicationContext()) && player != null) {
                    // 고정팝업에서는 미적용
                    data.videoWidth = player.getVideoWidth();
                    data.videoHeight = player.getVideoHeight();
                }

                // 팝업 서비스 시작
                new PopupPlayerService().startService(getApplicationContext(), data);
            }
        }
    };
    private final View.OnClickListener mRatioListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            showOverlay(8000);
            // Zoom is cleared before each mode change so the new mode starts from its fitted size.
            initSurfaceScale();

            // Cycles 0 through 6 and back to 0.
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
    /**
     * Asks for confirmation through dialog 2 instead of closing at once.
     */
    private final View.OnClickListener mFinishListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dialogFinishDialog();
        }
    };
    //반복범위 설정
    private final View.OnClickListener mRepeatListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //반복 범위 셋팅
            showOverlay(8000);
            setRepeatSection();
        }
    };
    private final View.OnClickListener mRemainingTimeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(8000);
            mDisplayRemainingTime = !mDisplayRemainingTime;
        }
    };
    /**
     * Opens the subtitle popup from the more menu and hides the overlay; nothing happens until
     * subtitles exist.
     */
    private final View.OnClickListener mSubtitlesMenuListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            //자막선택 PopupWindow Display
            if (mExistSubtitles && mPwSubtitles != null) {
                if (mPwSubtitles.isShowing()) {
                    mPwSubtitles.dismiss();
                } else {
                    mPwSubtitles.showAtLocation(mMore, Gravity.CENTER, 0, 0);
                    hideOverlay();
                }
            }
        }
    };
    /**
     * Close button inside the subtitle popup; it toggles the same popup.
     */
    private final View.OnClickListener mSubtitlesListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            //자막선택 PopupWindow Display
            if (mExistSubtitles && mPwSubtitles != null) {
                if (mPwSubtitles.isShowing()) {
                    mPwSubtitles.dismiss();
                } else {
                    mPwSubtitles.showAtLocation(mMore, Gravity.CENTER, 0, 0);
                }
            }
        }
    };

    /**
     * Handles headset events registered by startHeadsetStateReceiver.
     */
    private class HeadsetStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                int state = intent.getIntExtra("state", 0);

                // 拔出耳机的动作
                if (action.equalsIgnoreCase(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                    // Becoming noisy pauses a playing video.
                    if (player != null && player.isPlaying()) {
                        player.pause();
                    }
                } else if (action.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)) { // 耳机插入
                    // A plug event with a nonzero state resumes a stopped player.
                    if (state != 0) {
                        if (player != null && !player.isPlaying()) {
                            player.start();
                        }
                    }
                }
            }
        }
    }

    /**
     * Either HDMI plug action with state true pauses playback and shows the external-display
     * dialog; unplug events are ignored.
     */
    private class HDMIPluggedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                final String action = intent.getAction();

                if (StringUtil.equals(action, "android.intent.action.HDMI_PLUGGED") || StringUtil.equals(action, "com.sonyericsson.intent.action.HDMI_EVENT")) {
                    final boolean state = intent.getBooleanExtra("state", false);
                    if (state) {
                        if (player != null) {
                            if (player.isPlaying()) {
                                pausePlay();
                            }
                        }
                        dialogMiracastDetect();
                    }
                }
            }
        }
    }

    /**
     * A session with both media-button and transport-control flags set and active, so hardware
     * play and pause keys reach mMediaSessionCallback2 while this activity lives.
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
     * Lets another component supply the content before this activity starts; it replaces the
     * static value for every instance.
     */
    public static void setContentsData(ZonePlayerData d) {
        data = d;
    }

    /**
     * Builds the session, views, animations and audio setup; playback starts from onResume, not
     * here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player_2);

        // Set up the media session for media button events
        initMediaSession();

        // Set up the user interface.
        initView();

        initAnimation();

        // Volume keys then control the music stream used by gestures and d-pad keys.
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mAudioMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        cb = ContentsDatabase2.getInstance(getApplicationContext());

        // From API 16, whenever the system bars come back the listener hides navigation again with
        // layout flags, sticky from API 19 on.
        if (Build.VERSION.SDK_INT >= 16)
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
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
                    // Before API 16 the listener instead shows the overlay when the system UI
                    // becomes visible, ignoring repeats of the same value.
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

        // Route changes are not watched while paused.
        if (mMediaRouter != null)
            mediaRouterAddCallback(false);

        // Saves the position and sends the final report before the player is touched below; with
        // the seekTo(0) first, the saved position would be 0.
        stopAllTimerScheduler("close", currentWbiIndex);
        mPaused = true;
        mPlaying = false;

        // Hiding the surface destroys it; onResume makes it visible again and surfaceCreated
        // reattaches the player.
        if (surfaceView != null) {
            surfaceView.setVisibility(View.GONE);
        }

        // The player is rewound, and the next onResume resumes from the saved pause progress
        // through the paused path of InitializeAsyncTask.
        if (player != null) {
            player.pause();
            player.seekTo(0);
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        if (wakeLock != null) {
            wakeLock.release();
        }

        // Stored so onResume can restore the brightness the user set during playback.
        ConfigurationManager.setPlayerBrightness(getApplicationContext(), playerBrightness);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // With mPaused left set by onPause, loadInitializer takes the resume path instead of a
        // fresh start.
        loadInitializer();

        if (mMediaRouter != null)
            mediaRouterAddCallback(true);

        final Window window = getWindow();
        // Hides navigation on every resume; the visibility listener in onCreate keeps it hidden.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        mScreen = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mScreen);
        // Gesture math in mOnTouch divides by these sizes.
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = getResources().getDisplayMetrics().heightPixels;

        //KEEP AWAKE 설정
        PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // A new dim wake lock each resume keeps the screen on during playback; onPause releases
        // it.
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "zone-player");
            wakeLock.acquire();
        }

        WindowManager.LayoutParams params = window.getAttributes();
        // The saved brightness is read, with the current window value as the default.
        params.screenBrightness = ConfigurationManager.getPlayerBrightness(getApplicationContext(), params.screenBrightness);
        playerBrightness = params.screenBrightness;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        completeDestroy();
        // The session is released after completeDestroy has stopped and released the player.
        if (mMediaSessionCompat != null) {
            mMediaSessionCompat.release();
            mMediaSessionCompat = null;
        }
    }

    /**
     * Asks before leaving, and does nothing while the screen is locked.
     */
    @Override
    public void onBackPressed() {
        if (!mLocked) {
            dialogFinishDialog();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A rotation drops the zoom unless the user is zoomed in.
        if (!isViewScale) {
            initSurfaceScale();
        }

        // Message 3 refits the surface after layout has taken the new orientation.
        playerHandler.sendEmptyMessage(3);
        if (mPwMoreMenu != null) {
            if (mPwMoreMenu.isShowing()) {
                mPwMoreMenu.dismiss();
            }
        }

        // Gestures use the new width and height from now on.
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * A trackball event only shows the overlay.
     */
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
            // Space toggles play and pause at most once per 4 seconds and only for the physical
            // bar.
            case KeyEvent.KEYCODE_SPACE: {
                // Scan code 57 is the physical space bar; message 18 clears the flag again
                if (!PRESSED_SPACE_BAR && event.getScanCode() == 57) {
                    PRESSED_SPACE_BAR = true;
                    playerHandler.removeMessages(18);
                    playerHandler.sendEmptyMessageDelayed(18, 4000L);

                    mPlayPause.requestFocus();
                    showOverlay(8000);
                    if (player.isPlaying()) {
                        pausePlay();
                    } else {
                        resumePlay();
                    }
                }
                return true;
            }
            // Enter shows the overlay and "=" also resets speed to 1.0.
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
                // With Ctrl or Shift, up and down belong to onKeyDown's speed and brightness
                // handling, so the key-up only consumes them.
                if (event.isCtrlPressed() || event.isShiftPressed()) {
                    return true;
                }
                mBackgroundLayout.requestFocus();
                showOverlay(8000);
                mVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                mVol = mVol + 1;
                // One step per key release, clamped into 0..mAudioMax; at the maximum a further
                // press shows the same level.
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
            // Left and right skip by mSkipTime seconds and move focus to the matching button.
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
                    // Shift+arrow changes brightness by 0.06 per key-down, clamped into 0.01..1,
                    // and stores it in playerBrightness.
                    lp.screenBrightness = Math.min(Math.max(lp.screenBrightness + 0.06f, 0.01f), 1f);
                    playerBrightness = lp.screenBrightness;
                    this.getWindow().setAttributes(lp);

                    // Shown as a level out of 15: 0.5 gives 7.5, which rounds to 8.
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
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    /**
     * All remaining activity touches are consumed; gestures come through mOnTouch.
     */
    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        return true;
    }

    /**
     * Central result handler for PlayerDialog. Types: 1 network warning, 2 finish confirm, 3 end
     * of play, 5 continue, 7 network change, 8 update, 42 overlay permission; the other listed
     * types finish. An unlisted type finishes when which is 1.
     */
    @Override
    public void onDialog(int dialogType, int uid, int which) {
        isViewDialog = false;
        if (dialogType == 1) {
            if (which != 1) {
                finishActivity();
            } else {
                // Network warning "retry" runs the initializer again on the default serial
                // executor; the three null arguments are ignored by doInBackground.
                new InitializeAsyncTask().execute(new String[]{null, null, null});
            }
        } else if (dialogType == 2) {
            // Finish confirm: 1 closes, anything else keeps playing.
            if (which == 1) {
                finishActivity();
            }
        } else if (dialogType == 3) {

            // The dialog is answered, so a later end of play may show it again.
            mPlayCompleteDialog = false;

            // -1 replays the current URL from 0 and resets the counters and flags.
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
            } else if (tempData != null && wbiAdapter.getItem(currentWbiIndex + 1) == null) {
                // 다음 강의: with no next chapter, the lecture fetched at the end starts as the
                // link's lecture does (InitializeAsyncTask takes it from tempData).
                startLoadingAnimation();
                // Stops the old stream before the initializer loads tempData as the new content.
                player.stop();
                initVariables();
                new InitializeAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                //*** Next WBI 재생 **/
                currentWbiIndex += 1;
                final Wbi wbi = (Wbi) wbiAdapter.getItem(currentWbiIndex);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTitle.setText(wbi.title + "(" + (currentWbiIndex + 1) + "/" + data.arrayListWbi.size() + ")");
                    }
                });
                // Message 16 prepares the next entry's URL from its start.
                player.stop();
                playerHandler.sendEmptyMessage(16);
            }
        } else if (dialogType == 5) {
            // Continue dialog: -1 starts at 0, 1 resumes at the saved second, anything else
            // finishes without a final report.
            if (which == -1) {
                preparePlayBack(mCurrentSourceURL, "0");
            } else if (which == 1) {
                preparePlayBack(mCurrentSourceURL, data.playCurTime);
            } else {
                sentLastLms = true;
                finishActivity();
            }
        } else if (dialogType == 7) {
            // Network change: 1 continues on the new network, anything else finishes.
            mNetworkChangeAlert = false;
            if (which == 1) {
                resumePlay();
            } else {
                finishActivity();
            }
        } else if (dialogType == 8) {
            // Update alert: 1 opens the store page, otherwise finishes without a final report.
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
            // sentLastLms blocks the final report that onPause would otherwise send.
            sentLastLms = true;
            finishActivity();
        }
    }

    /**
     * JSON answers go to parseAuthResponse; text that is not JSON goes to parseAuthPlainResponse,
     * where a bare "0" means refusal.
     */
    @Override
    public void onAuthorization(String response) {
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

    /**
     * A parse problem becomes error dialog 4, whose answer finishes the activity.
     */
    @Override
    public void onParseMessage(int dialog, String message) {
        dialogError(dialog, message);
    }

    /**
     * Headset events reported by MediaButtonIntentReceiver, registered as listener by messages 5
     * and 6.
     */
    @Override
    public void onMediaButtonTabbed(String type, int state, int keyCode, int action) {
        if (player != null) {
            // Becoming noisy pauses only.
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
                        // action 0 is key down, so each press toggles once.
                        if (action == 0) {
                            if (player.isPlaying()) {
                                pausePlay();
                            } else {
                                resumePlay();
                            }
                        }
                        break;
                    // Next and previous skip by mSkipTime seconds inside the video; they do not
                    // change the Wbi entry.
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

    /**
     * Looks up views, wires listeners and builds the more menu, subtitle, Wbi and bookmark popups
     * once per activity.
     */
    private void initView() {
        surfaceFrame = (FrameLayout) findViewById(R.id.frame_player);
        surfaceView = (SurfaceView) findViewById(R.id.surface_player);

        // When capture is not allowed, the surface is marked secure so its content is kept out of
        // screenshots and non-secure displays.
        if (Build.VERSION.SDK_INT >= 17) {
            if (!ConfigurationManager.getAllowCapture(getApplicationContext()))
                surfaceView.setSecure(true);
        }
        // The base layout gets the gesture listener; the overlay groups below share it only to
        // swallow touches.
        findViewById(R.id.layout_player).setOnTouchListener(mOnTouch); // 터치 그 자체 리스너
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(mSurfaceCallback);

        mLoading = (ProgressBar) findViewById(R.id.player_loading);
        mInfo = (TextView) findViewById(R.id.player_info);
        mBackgroundLayout = findViewById(R.id.player_background);
        mOverlayControllerLeft = findViewById(R.id.player_controller_left);
        mOverlayControllerRight = findViewById(R.id.player_controller_right);
        mOverlayController = findViewById(R.id.player_controller);
        mOverlayProgress = findViewById(R.id.layout_seek_bar);

        mOverlayControllerLeft.setOnTouchListener(mOnTouch);
        mOverlayControllerRight.setOnTouchListener(mOnTouch);
        mOverlayController.setOnTouchListener(mOnTouch);
        findViewById(R.id.player_header).setOnTouchListener(mOnTouch);
        findViewById(R.id.player_progress).setOnTouchListener(mOnTouch);

        mFinish = (ImageView) findViewById(R.id.player_finish);
        mFinish.setOnClickListener(mFinishListener);
        mTitle = (StrokeTextView) findViewById(R.id.player_title);
        mLock = (ImageView) findViewById(R.id.player_lock);
        mLock.setOnClickListener(mLockListener);
        mRatio = (ImageView) findViewById(R.id.player_ratio);
        mRatio.setOnClickListener(mRatioListener);
        mMore = findViewById(R.id.player_more);
        mDecoder = (TextView) findViewById(R.id.decoder_tv);
        mDecoder.setText(getResources().getStringArray(R.array.decoder_option)[ConfigurationManager.
                getDecoderMode(getApplicationContext())]);
        mZoom = findViewById(R.id.player_zoom);
        mZoomReset = (ImageView) findViewById(R.id.player_zoom_reset);
        mZoomReset.setOnClickListener(mZoomResetListener);
        mZoomText = (StrokeTextView) findViewById(R.id.player_zoom_text);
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
        mFastRewind = findViewById(R.id.player_fast_rewind);
        mFastRewind.setOnClickListener(mFastRewindListener);
        mPlayPause = (ImageView) findViewById(R.id.player_play);
        mPlayPause.setOnClickListener(mPlayPauseListener);

        mFastForward = findViewById(R.id.player_fast_forward);
        mFastForward.setOnClickListener(mFastForwardListener);
        mTime = (StrokeTextView) findViewById(R.id.player_time);
        mTime.setOnClickListener(mRemainingTimeListener);
        mSeekBar = (RangeSeekBar) findViewById(R.id.player_seek_bar);
        mSeekBar.setOnRangeSeekBarListener(mSeekBarListener);

        mDuration = (StrokeTextView) findViewById(R.id.player_length);
        mDuration.setOnClickListener(mRemainingTimeListener);
        mRotation = findViewById(R.id.player_rotation);
        mRepeat = (ImageView) findViewById(R.id.player_repeat);
        mRepeat.setOnClickListener(mRepeatListener);

        mRate = (TextView) findViewById(R.id.player_rate);

        // The more menu is inflated once and attached to mPwMoreMenu later in this method.
        mPwMoreMenu = new PopupWindow(getResources().getDimensionPixelSize(R.dimen.popup_width), -2);
        View moreMenu = LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_more_menu, null);

        View layoutDecoder = moreMenu.findViewById(R.id.layout_decoder);
        TextView tvDecoderOption = (TextView) moreMenu.findViewById(R.id.tv_decoder_option);
        tvDecoderOption.setText(getResources().getStringArray(R.array.decoder_option)[ConfigurationManager.
                getDecoderMode(getApplicationContext())]);

        // Each menu row opens its setting dialog and hides the overlay.
        layoutDecoder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogDecoderSetting();
                hideOverlay();
            }
        });

        // Quality row; tvVideoQuality shows the selected MrlData title.
        layoutVideoQuality = moreMenu.findViewById(R.id.layout_video_quality);
        videoQualityBottom = moreMenu.findViewById(R.id.view_video_quality_bottom);
        tvVideoQuality = (TextView) moreMenu.findViewById(R.id.tv_video_quality);
        layoutVideoQuality.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogVideoQualitySetting();
                hideOverlay();
            }
        });

        // Skip row shows the stored skip seconds followed by the seconds label.
        View layoutSkipSetting = moreMenu.findViewById(R.id.layout_skip_setting);
        mTvSkipTime = (TextView) moreMenu.findViewById(R.id.tv_skip_setting);
        mTvSkipTime.setText(ConfigurationManager.getFastSeekTime(getApplicationContext()) + getResources().getString(R.string.seconds));
        layoutSkipSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogSkipSetting();
                hideOverlay();
            }
        });

        // Opens the popup player.
        View layoutPopupPlayer = moreMenu.findViewById(R.id.layout_popup_player);
        layoutPopupPlayer.setOnClickListener(mPopupPlayerStartListener);

        // The subtitle rows stay hidden until SubtitlesInitTask finds usable subtitles.
        mSubtitlesView = (StrokeTextView) findViewById(R.id.subtitles_view);
        viewSubtitlesAbove = moreMenu.findViewById(R.id.view_subtitles_above);
        layoutSubtitles = moreMenu.findViewById(R.id.layout_subtitles);
        layoutSubtitles.setOnClickListener(mSubtitlesMenuListener);
        tvSubtitlesTitle = (TextView) moreMenu.findViewById(R.id.tv_subtitles_title);

        // 자막 리스트 어댑터
        mSubtitlesAdapter = new SubtitlesLangAdapter(getApplicationContext());
        mSubtitlesAdapter.setOnSubtitlesLangSelectListener(mLangSelectedListener);

        // Subtitle popup with a close button, an on/off switch and the language list.
        mPwSubtitles = new PopupWindow(getResources().getDimensionPixelSize(R.dimen.popup_width), -2);
        View subtitlesView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popup_subtitles, null);
        View subtitlesClose = subtitlesView.findViewById(R.id.iv_close);
        subtitlesClose.setOnClickListener(mSubtitlesListener);

        // The switch starts from the stored setting; toggling it both shows or hides the text and
        // saves the choice.
        Switch subtitlesOnOffSwitch = (Switch) subtitlesView.findViewById(R.id.sw_subtitles_on_off);
        subtitlesOnOffSwitch.setChecked(ConfigurationManager.getUseSubtitles(getApplicationContext()));
        subtitlesOnOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mSubtitlesView.setVisibility(View.VISIBLE);
                } else {
                    mSubtitlesView.setVisibility(View.GONE);
                }
                ConfigurationManager.setUseSubtitles(getApplicationContext(), isChecked);
            }
        });

        ListView subtitlesList = (ListView) subtitlesView.findViewById(R.id.list_subtitles_lang);
        subtitlesList.setAdapter(mSubtitlesAdapter);
        mPwSubtitles.setContentView(subtitlesView);

        mPwMoreMenu.setContentView(moreMenu);
        mMore.setOnClickListener(mMoreMenuListener);

        // The Wbi adapter gets its list later from initList through message 11.
        wbiAdapter = new WbiAdapter(this);
        wbiAdapter.setOnSelectListener(wbiSelectListener);

        // Fixed width and height from dimension resources.
        pwWbi = new PopupWindow(getResources().getDimensionPixelSize(R.dimen.popup_width),
                getResources().getDimensionPixelSize(R.dimen.popup_height_2));

        View wbiView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popup_wbi, null);
        wbiView.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleShowWbiPopup();
            }
        });
        listViewWbi = (ListView) wbiView.findViewById(R.id.list_wbi);
        listViewWbi.setAdapter(wbiAdapter);
        pwWbi.setContentView(wbiView);

        // mBookmarkAdapter shares the list's ArrayList, so changes through mBookmarkSimpleList
        // show after notifyDataSetChanged.
        mBookmarkSimpleList = new BookmarkSimpleList();
        mBookmarkAdapter = new BookmarkAdapter(this, mBookmarkSimpleList.getArrayList());
        mBookmarkAdapter.setOnBookmarkSelectListener(mBookMarkSelectListener);
        mBookmarkAdapter.setOnBookmarkDeleteListener(mBookMarkDeleteListener);

        mPwBookmark = new PopupWindow(getResources().getDimensionPixelSize(R.dimen.popup_width),
                getResources().getDimensionPixelSize(R.dimen.popup_height));

        View bookmarkView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popup_bookmark, null);
        bookmarkView.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleShowBookmarkPopup();
            }
        });

        mListViewBookmark = (ListView) bookmarkView.findViewById(R.id.list_bookmark);
        mListViewBookmark.setAdapter(mBookmarkAdapter);
        mPwBookmark.setContentView(bookmarkView);

        // From API 16 the title is placed right of the finish button; older versions set the
        // window flag instead.
        if (Build.VERSION.SDK_INT >= 16) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTitle.getLayoutParams();
            params.addRule(RelativeLayout.RIGHT_OF, R.id.player_finish);
            mTitle.setLayoutParams(params);
        } else
            getWindow().setFlags(1024, 1024); // 풀스크린

        // Raises the speed ceiling to 4x when that setting is on.
        if (ConfigurationManager.getAllowRate4x(getApplicationContext()))
            mCurrentRateMax = 4f;
        // Skip seconds from settings.
        mSkipTime = ConfigurationManager.getFastSeekTime(getApplicationContext());
    }

    /**
     * Loaded once; the overlay methods reuse these instances.
     */
    private void initAnimation() {
        mFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        mFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        mLeftEnter = AnimationUtils.loadAnimation(this, R.anim.left_enter);
    }

    /**
     * Resets zoom and pan so a new video or aspect change starts from the fitted size.
     */
    private void initSurfaceScale() {
        // 확대된 영상으로 동영상 시작시 초기화시켜두기. 확대 부분을 초기화 시켜 처음부터 다시 확대비율 조정 가능하게.
        resizeScale = 1.0f;
        surfaceView.setTranslationX(0.0f);
        surfaceView.setTranslationY(0.0f);
        oldDist = 0;
        newDist = 0;
        resizeWidth = 0f;
        resizeHeight = 0f;
        // hideZoomMode returns early unless isViewScale is true, so it runs before the flag is
        // cleared.
        hideZoomMode();
        isViewScale = false;
    }

    /**
     * Resets play state and counters for a new play.
     */
    private void initVariables() {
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
        // Clears the saved pause second too, so a later paused resume starts at 0 unless it is
        // saved again.
        ConfigurationManager.setPauseProgress(getApplicationContext(), 0L);
    }

    /**
     * mFinished stops the study, rate and LMS timers from counting before finish() completes.
     */
    private void finishActivity() {
        mFinished = true;
        if (player != null && player.isPlaying())
            player.stop();
        finish();
    }

    /**
     * Full teardown for onDestroy.
     */
    private void completeDestroy() {
        initVariables();

        // Receivers and the route callback go first so no broadcast acts on a player being
        // released.
        stopNetworkStateReceiver();
        stopHDMIReceiver();
        stopMediaRouterCallback();

        // Puts back the volume saved at start when the restore setting is on.
        restoreHardwareSettings();

        // Gives up audio focus before the audio manager reference is dropped.
        changeAudioFocus(false);
        if (mAudioManager != null) mAudioManager = null;
        cancelScheduleSubtitle();
        cancelSchedulePlayAlert();
        // Cached subtitle files exist only for streaming play; download play keeps its own files.
        if (mSubtitlesFileMgr != null && mExistSubtitles) {
            if (!isDownloadPlay()) mSubtitlesFileMgr.deleteCacheFile();
        }
        // The player is released last and nulled so no later callback uses it.
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }

        needHoldProcess = false;
    }

    /**
     * Called from onResume. A fresh start (mPaused false) checks the network and registers
     * receivers; a resume after onPause skips the check.
     */
    private void loadInitializer() {
        surfaceView.setVisibility(View.VISIBLE);
        // Recreates the player if message 7 or onDestroy left none.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(mPreparedListener);
            player.setOnErrorListener(mErrorListener);
            player.setOnVideoSizeChangedListener(mVideoSizeChangeListener);
            player.setOnSeekCompleteListener(mSeekCompleteListener);
            player.setOnCompletionListener(mCompletionListener);
        }
        if (!mPaused) {
            // Wi-Fi, 모바일 네트워크 허용 설정, 다운로드 재생 중 하나면 재생 허용
            mNetworkAllowed = (Lib.isWifi(this) || ConfigurationManager.getAllowDataNetwork(getApplicationContext()) || isDownloadPlay());
            // Registers receivers, route callback, zoom reset and volume capture for a fresh
            // start.
            startNetworkStateReceiver();
            startHDMIReceiver();
            startMediaRouterCallback();
            initSurfaceScale();
            getHardwareSettings();
        } else {
            // A resume after onPause is allowed without a new network check.
            mNetworkAllowed = true;
        }

        // Allowed plays load content on the thread pool; otherwise dialog 1 asks first.
        if (mNetworkAllowed) {
            new InitializeAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            dialogNetworkWarning();
        }
        // Reset so every later call decides again; sentLastLms is cleared for the new run.
        mNetworkAllowed = false;
        sentLastLms = false;
    }

    /**
     * True when the intent's data host equals the download-play host resource; this selects local
     * files, local bookmark storage and offline report saving.
     */
    private boolean isDownloadPlay() {
        return (getIntent().getData() != null && StringUtil.equals(getIntent().getData().getHost(), getString(R.string.host_download_play)));
    }

    // initialize
    // Intent parser
    private ZonePlayerData initData(){
        // The "info-url" parameter is kept for the end-of-play request; parsing errors reach
        // onParseMessage through the listener.
        Intent intent = getIntent();
        IntentDataParser dataParser = new IntentDataParser(getApplicationContext(), intent, this);
        if(intent.getData() != null){
            this.infoURL = intent.getData().getQueryParameter("info-url");
        }
        return (ZonePlayerData) dataParser.parseIntentData();
    }

    /**
     * Picks the starting Wbi entry, updates header and buttons, and sets mCurrentSourceURL to its
     * encoded URL.
     */
    private void initWbiData(ZonePlayerData data){
        // Nothing to do without a Wbi list.
        if (data == null || data.arrayListWbi == null || data.arrayListWbi.size() <= 0) {
            return;
        }

        currentWbiIndex = 0;
        // A resume after onPause restores the stored index; a fresh start uses wbiStartIndex,
        // falling back to 0 when it is missing, unparsable or past the end.
        if(mPaused){
            currentWbiIndex = ConfigurationManager.getPauseWbiIndex(IMGApplication.context);
        }else{
            if(StringUtil.isNotBlank(data.wbiStartIndex)) {
                try{
                    currentWbiIndex = Integer.parseInt(data.wbiStartIndex);
                }catch (NumberFormatException e){
                    e.printStackTrace();
                }
            }
            if (currentWbiIndex >= data.arrayListWbi.size()) {
                currentWbiIndex = 0;
            }
        }
        Wbi wbi = data.arrayListWbi.get(currentWbiIndex);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Quality selection is hidden in Wbi mode.
                if(layoutVideoQuality != null){
                    layoutVideoQuality.setVisibility(View.GONE);
                }
                if(videoQualityBottom != null){
                    videoQualityBottom.setVisibility(View.GONE);
                }
                if(skipPrev != null){
                    if(currentWbiIndex > 0){
                        skipPrev.setVisibility(View.VISIBLE);
                    }else{
                        skipPrev.setVisibility(View.GONE);
                    }
                }
                if(skipNext != null){
                    if(currentWbiIndex < data.arrayListWbi.size() - 1){
                        skipNext.setVisibility(View.VISIBLE);
                    }else{
                        skipNext.setVisibility(View.GONE);
                    }
                }
                if(StringUtil.isNotBlank(wbi.title)){
                    mTitle.setText(wbi.title+"("+(currentWbiIndex+1)+"/"+data.arrayListWbi.size()+")");
                }
            }
        });

        // The Wbi URL is percent-encoded before use.
        this.mCurrentSourceURL = parseEncodedURL(wbi.url);
    }

    // show overlay
    private void showOverlay() {
        // Overlay with the default 8-second timeout; does nothing while paused.
        if(mPaused) return;
        showOverlay(8000);
    }

    /**
     * Shows the overlay and schedules message 1 to hide it after timeout ms.
     */
    private void showOverlay(int timeout) {
        if(mPaused) return;
        // Message 2 starts the progress refresh loop, which stops by itself once canShowProgress
        // returns false.
        playerHandler.sendEmptyMessage(2);
        if (!mShowing) {
            mShowing = true;
            // Locked: only the backdrop and lock button appear.
            if (!mLocked) {
                showHeaderWithoutLock(mFadeIn, View.VISIBLE);
                if(data != null && !StringUtil.equals(data.bookmarkOff, "1")) {
                    mOverlayControllerLeft.startAnimation(mFadeIn);
                    mOverlayControllerLeft.setVisibility(View.VISIBLE);
                }
                mOverlayControllerRight.startAnimation(mFadeIn);
                mOverlayControllerRight.setVisibility(View.VISIBLE);
                mOverlayController.startAnimation(mFadeIn);
                mOverlayController.setVisibility(View.VISIBLE);
                mOverlayProgress.startAnimation(mFadeIn);
                mOverlayProgress.setVisibility(View.VISIBLE);

                if (isViewScale) {
                    mZoom.startAnimation(mFadeIn);
                    mZoom.setVisibility(View.VISIBLE);
                }
                // Removing bottom alignment lets the subtitles sit above the controls.
                if (mExistSubtitles) {
                    RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) mSubtitlesView.getLayoutParams();
                    rp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                    mSubtitlesView.setLayoutParams(rp);
                }
            }
            mBackgroundLayout.startAnimation(mFadeIn);
            mBackgroundLayout.setVisibility(View.VISIBLE);
            mLock.startAnimation(mFadeIn);
            mLock.setVisibility(View.VISIBLE);

        }

        Message msg = playerHandler.obtainMessage(1);
        // A timeout of 0 schedules no hide.
        if (timeout != 0) {
            playerHandler.removeMessages(1);
            playerHandler.sendMessageDelayed(msg, timeout);
        }
    }

    private void hideOverlay() {
        // Subtitles move back to the bottom, even if the overlay was already hidden.
        if (mExistSubtitles) {
            RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) mSubtitlesView.getLayoutParams();
            rp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            mSubtitlesView.setLayoutParams(rp);
        }
        // Stops the progress loop and fades everything out.
        if (mShowing) {
            playerHandler.removeMessages(2);
            if (!mLocked) {
                showHeaderWithoutLock(mFadeOut, View.INVISIBLE);
                if(data != null && !StringUtil.equals(data.bookmarkOff, "1")) {
                    mOverlayControllerLeft.startAnimation(mFadeOut);
                    mOverlayControllerLeft.setVisibility(View.INVISIBLE);
                }
                mOverlayControllerRight.startAnimation(mFadeOut);
                mOverlayControllerRight.setVisibility(View.INVISIBLE);
                mOverlayController.startAnimation(mFadeOut);
                mOverlayController.setVisibility(View.INVISIBLE);
                mOverlayProgress.startAnimation(mFadeOut);
                mOverlayProgress.setVisibility(View.INVISIBLE);

                if (isViewScale) {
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

    /**
     * Header controls other than the lock, shown or hidden together with one animation.
     */
    private void showHeaderWithoutLock(Animation anim, int visibility) {
        mFinish.startAnimation(anim);
        mFinish.setVisibility(visibility);
        mTitle.startAnimation(anim);
        mTitle.setVisibility(visibility);
        mMore.startAnimation(anim);
        mMore.setVisibility(visibility);
        mRatio.startAnimation(anim);
        mRatio.setVisibility(visibility);
        mRotation.startAnimation(anim);
        mRotation.setVisibility(visibility);
        mRepeat.startAnimation(anim);
        mRepeat.setVisibility(visibility);
    }

    /**
     * Requests or abandons music-stream focus; the empty listener does not react to focus changes.
     */
    private void changeAudioFocus(boolean acquire) {
        if (mAudioFocusListener == null) {
            mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
                public void onAudioFocusChange(int focusChange) {
                }
            };
        }

        final AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            if (acquire) am.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            else am.abandonAudioFocus(mAudioFocusListener);
        }
    }

    /**
     * Before API 16 and without a navigation bar nothing changes.
     */
    private void dimStatusBarEx(boolean dim) {
        if ((Build.VERSION.SDK_INT < 16) && (!Lib.hasNavBar())) return;

        if (dim) hideSystemUI();
        else showSystemUI();
    }

    @SuppressLint("InlinedApi")
    private void hideSystemUI() {
        int newUiOptions = 0;

        // Fullscreen and navigation hiding from API 16, sticky immersive from API 19.
        if (Build.VERSION.SDK_INT >= 16) newUiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        if (Build.VERSION.SDK_INT >= 19) newUiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        if (Build.VERSION.SDK_INT >= 16) getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
    }

    @SuppressLint("InlinedApi")
    private void showSystemUI() {
        if (Build.VERSION.SDK_INT >= 16) {
            int newUiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
        }
    }

    /**
     * Locks to the current orientation; from API 18 by SCREEN_ORIENTATION_LOCKED, before that by
     * choosing the sensor variant of the current orientation.
     */
    private void lockScreenOrientation() {
        if (Build.VERSION.SDK_INT >= 18) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else {
            switch(getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_LANDSCAPE: setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE); break;
                case Configuration.ORIENTATION_PORTRAIT: setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT); break;
            }
        }
    }

    private void unlockScreenOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    /**
     * Picks the morph matching the player's state and starts it; skipped while locked.
     */
    private void updateOverlayPausePlay() {
        if (player == null) return;
        if (mLocked) return;

        runOnUiThread(new Runnable() {
            public void run() {
                mPlayPause.setImageResource(player.isPlaying() ? R.drawable.avd_morph_pause_play: R.drawable.avd_morph_play_pause);

                final Drawable drawable = mPlayPause.getDrawable();
                ((Animatable) drawable).start();
            }
        });
    }

    /**
     * Updates bar and labels and returns the position in ms, or 0 with no player, while paused or
     * while a seek is buffering.
     */
    private int setOverlayProgress() {
        if (player == null || mPaused) return 0;

        if(mBuffering){
            return 0;
        }
        mCurrentPosition = (int) player.getCurrentPosition();
        int duration = (int) player.getDuration();

        mSeekBar.setCurrentValue(mCurrentPosition);
        if (mCurrentPosition >= 0) mTime.setText(Lib.millisToString(mCurrentPosition));
        if (duration >= 0){
            // Remaining time mode: duration 600000 at position 125000 shows "- " plus 475000
            // formatted; with an unknown (0) duration the duration itself is shown.
            mDuration.setText(mDisplayRemainingTime && duration > 0 ? "- " + Lib.millisToString(duration - mCurrentPosition) : Lib.millisToString(duration));
        }

        return mCurrentPosition;
    }

    private void monitorRepeatEnd() {
        // Removes any queued message 10; the handler reposts it after this check.
        playerHandler.removeMessages(10);
        if(player == null || !mRepeatMode){
            return;
        }
        int cp = (int) player.getCurrentPosition();
        // Past the end mark, playback jumps back to the start mark.
        if(cp > mRepeatEnd){
            seekTo((int)mRepeatStart);
        }
    }

    /**
     * The bar decides what a press means from the current position and returns a code.
     */
    private void setRepeatSection(){
        int currPosition = (int) player.getCurrentPosition();
        int result;
        if(mSeekBar != null){
            // -2 and -1 are refusals with a toast; 1001 to 1003 change the repeat state.
            result = mSeekBar.setRepeatRange(currPosition);
            switch (result) {
                case -2:
                    toast(getResources().getString(R.string.toast_invalid_repeat));
                    break;
                case -1:
                    toast(getResources().getString(R.string.toast_too_short_repeat));
                    break;
                case 1002: // start of the repeat range
                    mRepeatStart = currPosition;
                    mRepeat.setImageResource(R.drawable.ic_repeat_03);
                    break;
                case 1003: // end of the repeat range
                    mRepeatMode = true;
                    mRepeatEnd = currPosition;
                    playerHandler.sendEmptyMessage(10);
                    mRepeat.setImageResource(R.drawable.ic_repeat_02);
                    break;
                case 1001: // repeat range reset
                    mRepeatMode = false;
                    mRepeatEnd = -1;
                    mRepeatStart = -1;
                    mRepeat.setImageResource(R.drawable.ic_repeat_01);
                    break;
            }
        }

    }

    /**
     * Progress refresh continues only while the overlay shows, the bar is not dragged and the
     * player is playing.
     */
    private boolean canShowProgress() {
        return player != null && !mDragging && mShowing && player.isPlaying();
    }

    /**
     * Shows text for duration ms; blank text is ignored.
     */
    private void showInfo(String text, int duration) {
        if(StringUtil.isBlank(text)) return;

        mInfo.setVisibility(View.VISIBLE);
        mInfo.setText(text);
        playerHandler.removeMessages(4);
        playerHandler.sendEmptyMessageDelayed(4, duration);
    }

    /**
     * Resource variant; it has no blank check.
     */
    private void showInfo(int textid, int duration) {
        mInfo.setVisibility(View.VISIBLE);
        mInfo.setText(textid);
        playerHandler.removeMessages(4);
        playerHandler.sendEmptyMessageDelayed(4, duration);
    }

    /**
     * Shows text with no timeout and cancels any pending fade, so it stays until hideInfo.
     */
    private void showInfo(String text) {
        mInfo.setVisibility(View.VISIBLE);
        mInfo.setText(text);
        playerHandler.removeMessages(4);
    }

    /**
     * Fades the info after the delay through message 4.
     */
    private void hideInfo(int duration) {
        playerHandler.sendEmptyMessageDelayed(4, duration);
    }

    private void hideInfo() {
        hideInfo(0);
    }

    /**
     * Message 4 also closes the brightness, volume and seek dialogs, so one delayed message clears
     * all feedback.
     */
    private void fadeOutInfo() {
        if (mInfo.getVisibility() == View.VISIBLE) {
            mInfo.startAnimation(mFadeOut);
            mInfo.setVisibility(View.INVISIBLE);
        }
        dismissBrightnessDialog();
        dismissVolumeDialog();
        dismissProgressDialog();
    }

    /**
     * hideOverlay skips the header and controls once mLocked is true, so lockScreen fades them out
     * itself first.
     */
    private void lockScreen() {
        showInfo(R.string.locked, 1000);
        mLock.setImageResource(R.drawable.vector_lock_close);

        if (mShowing) {
            showHeaderWithoutLock(mFadeOut, View.INVISIBLE);
            mLock.startAnimation(mFadeOut);
            mLock.setVisibility(View.INVISIBLE);

            // Reads data.bookmarkOff directly; the left group is hidden only when bookmarks are
            // not switched off.
            if(!StringUtil.equals(data.bookmarkOff, "1")) {
                mOverlayControllerLeft.startAnimation(mFadeOut);
                mOverlayControllerLeft.setVisibility(View.INVISIBLE);
            }
            mOverlayControllerRight.startAnimation(mFadeOut);
            mOverlayControllerRight.setVisibility(View.INVISIBLE);
            mOverlayController.startAnimation(mFadeOut);
            mOverlayController.setVisibility(View.INVISIBLE);
            mOverlayProgress.startAnimation(mFadeOut);
            mOverlayProgress.setVisibility(View.INVISIBLE);
        }

        // Hides the backdrop and lock button and clears mShowing.
        hideOverlay();
    }

    private void unlockScreen() {
        showInfo(R.string.unlocked, 1000);
        mLock.setImageResource(R.drawable.vector_lock_open);
        // Clearing mShowing forces showOverlay to animate every control in.
        mShowing = false;
        showOverlay();
    }

    /**
     * Applies the stored on/off choice and starts the 500 ms tick loop at once.
     */
    private void scheduleSubtitleListener() {
        if (mExistSubtitles) {
            Context context = getApplicationContext();
            if(ConfigurationManager.getUseSubtitles(context)) {
                isViewClosedCaption = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSubtitlesView.setVisibility(View.VISIBLE);
                    }
                });
            }else{
                isViewClosedCaption = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSubtitlesView.setVisibility(View.GONE);
                    }
                });

            }
            // Removing first keeps only one tick loop running.
            playerHandler.removeMessages(13);
            playerHandler.sendEmptyMessageDelayed(13, 0);
        }
    }

    /**
     * Stops the tick loop; only needed when subtitles exist.
     */
    private void cancelScheduleSubtitle() {
        if (mExistSubtitles) {
            playerHandler.removeMessages(13);
        }
    }

    /**
     * Removes message 14 when the max-time limit is on.
     */
    private void cancelSchedulePlayAlert() {
        if (mUseMaxTime) playerHandler.removeMessages(14);
    }

    /**
     * Zoom controls slide in the first time a pinch moves.
     */
    private void showZoomMode() {
        if(isViewScale) return;

        mZoom.startAnimation(mLeftEnter);
        mZoom.setVisibility(View.VISIBLE);
    }

    /**
     * Zoom controls fade out only if zoom was on.
     */
    private void hideZoomMode() {
        if(!isViewScale) return;

        mZoom.startAnimation(mFadeOut);
        mZoom.setVisibility(View.INVISIBLE);
    }

    /**
     * seek is a whole-seconds string; "90" becomes 90000 ms and message 6. "0", a negative value
     * or unparsable text start at 0 through message 5.
     */
    private void preparePlayBack(String mrl, String seek) {
        long position = 0;
        try {
            position = Long.parseLong(seek);
        } catch (NumberFormatException e) {
        }

        if (position > 0) {
            mPlaySeek = true;
            mPlaySeekPosition = position * 1000;
        } else {
            mPlaySeek = false;
            mPlaySeekPosition = 0;
        }

        setPlayReady(mrl);
    }

    /**
     * Clears mPaused, which lets the timers and overlay work again.
     */
    private void startPlayBack(){
        mPlaying = true;
        mPaused = false;
        if( player != null){
            player.start();
        }
    }

    /**
     * Shows the spinner, clamps and seeks; message 9 on completion ends buffering.
     */
    private void seekTo(long position) {
        startLoadingAnimation();

        if(null == player)
            return ;
        long duration = player.getDuration();
        // Seeks stop 10 seconds before the end: duration 600000 and target 595000 become 590000. A
        // return from the popup skips this once.
        if(position > duration - 10000 && !mReturnToPopup) position = duration - 10000;
        // While set, setOverlayProgress keeps the bar from jumping back before the seek lands.
        mBuffering = true;
        mReturnToPopup = false;
        player.seekTo((int) position);
    }

    /**
     * Compares finger distance with the previous move event; growing zooms in, shrinking zooms
     * out.
     */
    private void doResizeScale(MotionEvent event) {

        if (event.getPointerCount() == 2) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);

            newDist = (float) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));

            // The first move after a reset only records a distance, because oldDist is 0.
            if (newDist > 0 && oldDist > 0) {
                if (newDist > oldDist) {
                    if(resizeScale < 2.0f) {
                        // Each move event changes the scale by 0.08 divided by screen density; at
                        // density 2 that is 0.04, 4 percentage points.
                        resizeScale += 0.08f / mScreen.density;
                        resizeScale = Lib.formatFloat(resizeScale);
                        // Past a bound only the bound's label shows and the surface is not
                        // resized.
                        if(resizeScale > 2.0f){
                            showInfo("200%", 1000);
                            mZoomText.setText("200%");
                        }else{
                            changeSurfaceScale();
                            showInfo((int)(resizeScale*100)+"%", 1000);
                            mZoomText.setText((int)(resizeScale*100)+"%");
                        }
                        isViewScale = true;
                    }
                } else {
                    if(resizeScale > 0.5f) {
                        resizeScale -= 0.08f / mScreen.density;
                        resizeScale = Lib.formatFloat(resizeScale);
                        if(resizeScale < 0.5f){
                            showInfo("50%", 1000);
                            mZoomText.setText("50%");
                        }else{
                            changeSurfaceScale();
                            showInfo((int)(resizeScale*100)+"%", 1000);
                            mZoomText.setText((int)(resizeScale*100)+"%");
                        }
                        isViewScale = true;
                    }
                }
            }
            // This event's distance becomes the baseline for the next one.
            oldDist = newDist;
        }

    }

	private void doSeekTouch(float coef, boolean seek)	{
		long length = player.getDuration();
		long time = player.getCurrentPosition();		
		// A gesture across the whole screen width moves by 80 seconds
		long target = (long) (time + 80000.0F * coef / mScreenWidth);

		// Keep the target inside the stream
		if (target > length)
			target = length;
		else if (target < 0)
			target = 0;

		// Seeks only on finger lift and only for streams with a known length, capped at mMaxTime
		// when the limit is on.
		if (seek && length > 0) {
			if( mUseMaxTime ) {
				if( target > mMaxTime ) {
					seekTo((int)mMaxTime);
					toast(getResources().getString(R.string.toast_cannot_over_max_time));
				}
				else {
					seekTo((int)target);
				}
			}
			else {
				seekTo((int)target);
			}
		}
		// Show the jump's size
		if( length > 0 ) {
			// A 480 px drag on a 1920 px screen moves 20000 ms; the dialog shows the target and
			// "+00:20".
			String jumpText = Lib.millisToStringWithoutHour(target);	
			String diffText = ((target - time >= 0)?"+":"") + Lib.millisToStringWithoutHour(target - time);

			showProgressDialog(coef, jumpText, diffText, 100);
		}
		else {
			showInfo(R.string.un_seek_able_stream, 1000);
		}
	}	

	/**
	 * Moves the surface so the point grabbed at ACTION_DOWN stays under the finger.
	 */
	private void doPanTouch(MotionEvent event) {
		final float changeX = event.getRawX() - mTouchX;
		final float changeY = event.getRawY() - mTouchY;
		
		SurfaceView lpSurface = surfaceView;
		SurfaceHolder lpSurfaceHolder = surfaceView.getHolder();
		// The buffer keeps the video's own size while the view moves.
		lpSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);		
		lpSurface.setX(changeX);
		lpSurface.setY(changeY);
		lpSurface.invalidate();
	}

    /**
     * Sizes the surface for mCurrentSize from the decor view and video sizes and stores the result
     * for zoom.
     */
    private void changeSurfaceSize() {
        // get screen size
    	int sw = getWindow().getDecorView().getWidth();
        int sh = getWindow().getDecorView().getHeight();
        double dw = sw;
        double dh = sh;
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    	
        // getWindow().getDecorView() doesn't always take orientation into
        // account, we have to correct the values
        if (sw > sh && isPortrait || sw < sh && !isPortrait) {
            // Width and height are swapped when they disagree with the reported orientation.
            dw = sh;
            dh = sw;
        }

        // sanity check
        if (dw * dh == 0 || mVideoWidth * mVideoHeight == 0) {
        	// Nothing is resized until both screen and video sizes are known.
        	Lib.log("Invalid surface size");
            return;
        }

        // compute the aspect ratio
        double ar;
        // Video aspect ratio; 640x480 gives 1.333.
        double density = (double) mVideoWidth / (double) mVideoHeight;
        double dar = dw / dh;

        switch (mCurrentSize) {
            // On a 1920x1080 screen (dar 1.778) with 640x480 video, dar is larger, so the width
            // shrinks to 1080*1.333 = 1440 and the surface is 1440x1080.
            case 0: // best fit
                if (dar < density) {
                    dh = dw / density;
                } else {
                    dw = dh * density;
                }
                break;
            // Horizontal and vertical fit match one side and may overflow the other: 1920/1.333 =
            // 1440 high on a 1080 px screen.
            case 1: // fit horizontal
                dh = dw / density;
                break;
            case 2: // fit vertical
                dw = dh * density;
                break;
            // 16:9 and 4:3 ignore the video ratio and fit the fixed ratio inside the screen.
            case 4: // 16:9
                ar = 16.0 / 9.0;
                if (dar < ar) {
                    dh = dw / ar;
                }
                else {
                    dw = dh * ar;
                }
                break;
            case 5: // 4:3
                ar = 4.0 / 3.0;
                if (dar < ar) {
                    dh = dw / ar;
                }
                else {
                    dw = dh * ar;
                }
                break;
            // Pixel-for-pixel video size.
            case 6: // original size
                dh = mVideoHeight;
                dw = mVideoWidth;
                break;
        }
		
		SurfaceView lpSurface = surfaceView;
		SurfaceHolder lpSurfaceHolder = surfaceHolder;
		FrameLayout lpSurfaceFrame = surfaceFrame;
		
        // use the layout parameters to resize the underlying surface view
        resizeWidth = dw;
        // changeSurfaceScale multiplies these by the zoom factor.
        resizeHeight = dh;
		
		// The buffer keeps the video size; only the view's layout size changes.
		lpSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
		ViewGroup.LayoutParams lp = lpSurface.getLayoutParams();
		lp.width = (int)Math.ceil(dw);
		lp.height = (int)Math.ceil(dh);
		lpSurface.setLayoutParams(lp);
		lp = lpSurfaceFrame.getLayoutParams();
		lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		lpSurfaceFrame.setLayoutParams(lp);
		
        lpSurface.invalidate();
        lpSurfaceFrame.invalidate();
    }			

	/**
	 * Applies resizeScale to the last fitted size: 1440x1080 at 1.2 becomes 1728x1296.
	 */
	private void changeSurfaceScale() {
		double dw = resizeWidth * resizeScale;
		double dh = resizeHeight * resizeScale;

		SurfaceView lpSurface = surfaceView;
		SurfaceHolder lpSurfaceHolder = surfaceView.getHolder();
		FrameLayout lpSurfaceFrame = surfaceFrame;
		lpSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
		ViewGroup.LayoutParams lp = lpSurface.getLayoutParams();
		lp.width = (int)Math.ceil(dw);
		lp.height = (int)Math.ceil(dh);
		lpSurface.setLayoutParams(lp);
		lp = lpSurfaceFrame.getLayoutParams();
		// The frame fills the parent while zoomed so the larger surface is not clipped by a
		// wrapping frame.
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
		lpSurfaceFrame.setLayoutParams(lp);
		
        lpSurface.invalidate();
        lpSurfaceFrame.invalidate();		
	}	

	/**
	 * Null-checked because these run from handler messages as well as setup.
	 */
	private void startLoadingAnimation() {
		if (mLoading != null) {
			mLoading.setVisibility(View.VISIBLE);
		}
	}

	private void stopLoadingAnimation() {
		if (mLoading != null) {
			mLoading.setVisibility(View.INVISIBLE);
		}
	}	

	/**
	 * Steps speed by 0.1, rounds through formatRateString to drop float drift, and applies it only
	 * inside 0.5..mCurrentRateMax; outside it the step is undone.
	 */
	private void setRateDelta(boolean up) {
		if (up) {
			mCurrentPlayRate += 0.1f;
		}
		else {
			mCurrentPlayRate -= 0.1f;
		}
		String rate = Lib.formatRateString(mCurrentPlayRate);
		mCurrentPlayRate = Float.parseFloat(rate);
		// At 2.0 with a 2.0 ceiling, up gives 2.1, which is refused and brought back.
		if (0.5f <= mCurrentPlayRate && mCurrentRateMax >= mCurrentPlayRate) {
			try {
				// PlaybackParams needs API 23; any failure leaves a toast.
				PlaybackParams param = player.getPlaybackParams();
				param.setSpeed(mCurrentPlayRate);
				player.setPlaybackParams(param);
				
				mRate.setText("X " + String.format("%s", mCurrentPlayRate));
			}
			catch(Exception e) {
				e.printStackTrace();
				
				toast(getString(R.string.toast_speed_fail));
			}
		}
		else {
			if (up) {
				mCurrentPlayRate -= 0.1f;
			}
			else {
				mCurrentPlayRate += 0.1f;
			}
		}
	}

	/**
	 * Back to 1.0 with the same failure toast.
	 */
	private void resetRate() {
		try {
			mCurrentPlayRate = 1.0f;
			PlaybackParams param = player.getPlaybackParams();
			param.setSpeed(mCurrentPlayRate);
			player.setPlaybackParams(param);
			
			mRate.setText("X 1.0");				
		}
		catch(Exception e) {
			e.printStackTrace();
			
			toast(getString(R.string.toast_speed_fail));				
		}
	}	

	/**
	 * true adds the live-video route callback, false removes it.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void mediaRouterAddCallback(boolean first_time) {
		if (Build.VERSION.SDK_INT < 17) {
			return;
		}
		if( mMediaRouter == null ) {
			return;
		}
        if (first_time) {
            mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);            
        } else {
            mMediaRouter.removeCallback(mMediaRouterCallback);
        }
    }

	/**
	 * Registers only when mobile data is not allowed, the play is streaming and no receiver exists
	 * yet.
	 */
	private void startNetworkStateReceiver() {
		if( netStateReceiver != null ) {
			return;
		}
		if( ConfigurationManager.getAllowDataNetwork(IMGApplication.context) ) {
			return;
		}
		if( isDownloadPlay() ) {
			return;
		}
		// Connectivity and Wi-Fi state changes; the receiver acts only on the connectivity action.
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction("android.net.wifi.STATE_CHANGE");
		filter.addAction("android.net.wifi.RSSI_CHANGED");
		netStateReceiver = new NetworkStateReceiver();
		registerReceiver(netStateReceiver, filter);
	}

	/**
	 * Mirrors the start conditions before unregistering.
	 */
	private void stopNetworkStateReceiver() {
		if( ConfigurationManager.getAllowDataNetwork(IMGApplication.context) ) {
			return;
		}
		if( isDownloadPlay() ) {
			return;
		}		
		if( netStateReceiver != null ) {
			unregisterReceiver(netStateReceiver);
			netStateReceiver = null;
		}
	}

	/**
	 * Registered only when headset detection is on, with the highest priority.
	 */
	private void startHeadsetStateReceiver() {
		if( headsetReceiver != null ) {
			return;
		}
		if( ConfigurationManager.getHeadsetDetect(getApplicationContext()) ) {
			IntentFilter filter = new IntentFilter();
			filter.setPriority(Integer.MAX_VALUE);
			filter.addAction(Intent.ACTION_HEADSET_PLUG);
			filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);	
			headsetReceiver = new HeadsetStateReceiver();
			registerReceiver(headsetReceiver, filter);
		}		
	}

	/**
	 * Mirrors the start condition.
	 */
	private void stopHeadsetStateReceiver() {
		if( ConfigurationManager.getHeadsetDetect(getApplicationContext()) ) {
			if( headsetReceiver != null ) {
				unregisterReceiver(headsetReceiver);
				headsetReceiver = null;
			}
		}		
	}

	/**
	 * HDMI watching applies only when Miracast is not allowed.
	 */
	private void startHDMIReceiver( ) {
		if( hdmiReceiver != null ) {
			return;
		}
		if( !ConfigurationManager.getAllowMiracast(getApplicationContext()) ) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.intent.action.HDMI_PLUGGED");
			filter.addAction("com.sonyericsson.intent.action.HDMI_EVENT");
			hdmiReceiver = new HDMIPluggedReceiver();
			registerReceiver(hdmiReceiver, filter);
		}
	}

	/**
	 * Mirrors the start condition.
	 */
	private void stopHDMIReceiver( ) {
		if( !ConfigurationManager.getAllowMiracast(getApplicationContext()) ) {
			if( hdmiReceiver != null ) {
				unregisterReceiver(hdmiReceiver);
				hdmiReceiver = null;
			}
		}
	}

	/**
	 * When external display is not allowed, checks the route now and watches for later changes.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void startMediaRouterCallback() {
		if (Build.VERSION.SDK_INT < 17) {
			return;
		}
		// Does nothing if already started.
		if( mMediaRouter != null && mMediaRouterCallback != null ) {
			return;
		}
		if( !ConfigurationManager.getAllowMiracast(getApplicationContext()) ) {
			mMediaRouter = (MediaRouter) getSystemService(Context.MEDIA_ROUTER_SERVICE);
			if( mMediaRouter != null ) {
	        	// A presentation display already attached stops playback and shows the alert at
	        	// once.
	        	MediaRouter.RouteInfo info = mMediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
				if( info.getPresentationDisplay() != null ) {
					if( player != null && player.isPlaying()) {
						player.stop();  	   			   
					}							
					dialogMiracastDetect();
				}					
			}
		
	        // Later route changes that bring a presentation display stop playback and show the
	        // alert.
	        mMediaRouterCallback = new MediaRouter.SimpleCallback() {
	    	    @Override
	    	    public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
	                Display presentationDisplay = info.getPresentationDisplay();
	    	        if (presentationDisplay != null) {
						if( player != null && player.isPlaying()) {
							player.stop();  	   			   
						}							
						dialogMiracastDetect();
	    	        }
	    	    }
	        };
	        mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);
		}
	}

	/**
	 * Removes the route callback when Miracast is not allowed.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void stopMediaRouterCallback() {
		if (Build.VERSION.SDK_INT < 17) {
			return;
		}
		if( mMediaRouter == null || mMediaRouterCallback == null ) {
			return;
		}		
		if( !ConfigurationManager.getAllowMiracast(getApplicationContext()) ) {
			mMediaRouter.removeCallback(mMediaRouterCallback);
			mMediaRouterCallback = null;
		}		
	}	

	/**
	 * Saves the music volume at start when the restore setting is on.
	 */
	private void getHardwareSettings() {  
		if ( ConfigurationManager.getRestoreHardwareSettings(getApplicationContext()) ) {
			restoreVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);  
		}
	}	

	/**
	 * Sets the saved volume back when the restore setting is on.
	 */
	private void restoreHardwareSettings() {
		if ( ConfigurationManager.getRestoreHardwareSettings(getApplicationContext()) ) {
			if (mAudioManager != null) {
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, restoreVolume, 0);
			}  		
		}
	}	

	/**
	 * Stores duration and position as whole seconds in the shared data and in the database.
	 */
	private void saveLatestInfo(long duration, long cur) {
		if( data == null ) {
			return;
		}
		data.durationTime = Long.toString(duration/1000);
		data.playCurTime = Long.toString(cur/1000);
		cb.addLatestInfo(data);
	}	

	/**
	 * Joins bookmark start seconds with commas, e.g. "30,95,410", skipping null entries and blank
	 * times.
	 */
	private String makeBookmarkList() {
		StringBuilder buf = new StringBuilder();
		// Locks the list; report threads read it while the UI thread adds or removes bookmarks
		// under the same lock.
		synchronized (data.arrayListBookmark) {
			for( BookmarkData item : data.arrayListBookmark ) {
				if( item == null ) {
					continue;
				}
				if (StringUtil.isNotBlank(item.startTime)) {
					if ( buf.length() > 0 ) {
						buf.append(",");
					}
					try {
						buf.append(item.startTime);
					}
					catch(NumberFormatException e) {
						e.printStackTrace();
					}
				}			
			}		
		}
		return buf.toString();
	}

	/**
	 * A plain "0" is a refused user: toast and finish.
	 */
	private void parseAuthPlainResponse(String response) {
		if( response != null && response.trim().equals("0") ) {
			runOnUiThread(new Runnable() {
				public void run() {
					toast(getResources().getString(R.string.toast_fail_auth_user));
				}
			});
			finishActivity();			
		}
	}

	/**
	 * code defaults to "1"; only "0" finishes, toasting the server message or the default text.
	 */
	private void parseAuthResponse(JSONObject json) {
		
		if( json == null ) {
			return ;
		}
		try {
			String code = "1";
			String msg = getResources().getString(R.string.toast_fail_auth_user);
			if( json.has("code")) {
				code = json.getString("code");
			}
			if( json.has("message")) {
				msg = json.getString("message");
			}
			if( StringUtil.equals(code, "0")) {
		    	final String msgTemp = msg;
		    	  
		    	runOnUiThread(new Runnable() {
					public void run() { 
						toast(msgTemp );
					}
				});
		    	finishActivity();					
			}
		} catch (JSONException e) {
			Lib.log("auth response json fail: " + json.toString());
		}			
	}

	/**
	 * A plain "0" shows the DRM error dialog on the UI thread.
	 */
	private void parseDRMPlainResponse(String response) {
		if( StringUtil.equals(response, "0")) {
			runOnUiThread(new Runnable() {
				public void run() {
					dialogDRMError(null);
				}
			});
		}
	}

	/**
	 * code "0" stops playback and shows the DRM dialog with the server message, or the default
	 * text when none is given.
	 */
	private void parseDRMResponse(JSONObject json) {
		
		if( json == null ) {
			return ;
		}
		try {
			String code = null;
			String msg = null;
			if( json.has("code")) {
				code = json.getString("code");
			}
			if( json.has("message")) {
				msg = json.getString("message");
			}
			if( StringUtil.equals(code, "0")) {
		    	if( player != null && player.isPlaying()) {
		    		player.stop();   	   			   
		    	}				
				dialogDRMError(msg);
			}
		} catch (JSONException e) {
		}			
	}

	/**
	 * True only for JSON with code "1".
	 */
	private boolean parseLMSResponse(String response) {
		JSONObject json;
		if( StringUtil.isNotBlank(response)) {
			try {
				json = new JSONObject(response);
				String code = null;
				if( json.has("code")) {
					code = json.getString("code");
				}
				if( !StringUtil.equals(code, "1")) {
					return false;
				}
				return true;
				
			} catch (JSONException e) {
				return false;
			}
		}
		return false; 
	}	

	/**
	 * Download play with a file ID saves progress locally; rate is end time over run time in
	 * percent, 300 of 1200 giving 25.
	 */
	private void saveLMSInfoToLocalDB(long runTime, long endTime, long sumTime, long lastViewTime) {
		// 다운로드 플레이
		if( isDownloadPlay() && StringUtil.isNotBlank(data.fileID) ) {
			int rate = (int)(((float)endTime / runTime) * 100.0f);
			// The last viewed time is stored only when the max-time limit is on.
			if(mUseMaxTime) {
				cb.saveStudyProgress(data.fileID, Long.toString(endTime), Long.toString(sumTime), Long.toString(lastViewTime), rate);
			}
			else {
				cb.saveStudyProgress(data.fileID, Long.toString(endTime), Long.toString(sumTime), null, rate);
			}
			
		}
	}	

    /**
     * Periodic "play" auth; skipped without data, while the end dialog is up or after finish.
     */
    private class AuthTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            if (data != null && !mPlayCompleteDialog && !mFinished)
                requestAuth("play");
        }
    }

    /**
     * Shared close-out for pause, chapter change and end. Callers run it before changing index or
     * player state, because it reads the live player position and index.
     */
    private void stopAllTimerScheduler(String mode, int finishWbiIndex)
    {
        // With no player both times are 0, and startSingleLMSSend then sends nothing.
        long totalTime = player != null ? player.getDuration() : 0;
        long curTime = player != null ? player.getCurrentPosition() : 0;

        // Saved in seconds for the paused resume path.
        if (player != null)
            ConfigurationManager.setPauseProgress(getApplicationContext(), curTime / 1000);

        if (data != null && data.arrayListWbi != null)
        {
            if (data.arrayListWbi.size() > 0)
            {
                ConfigurationManager.setPauseWbiIndex(getApplicationContext(), finishWbiIndex);
            }
        }

        ConfigurationManager.setPlayRate(getApplicationContext(), mCurrentPlayRate);

        // One final "end" report per run; sentLastLms prevents repeats.
        startSingleLMSSend(finishWbiIndex, totalTime, curTime);

        // The auth "end" goes only for a play that got its data; a refused reply leaves none.
        if (data != null)
        {
            // Stops periodic auth and sends "end" on its own thread.
            requestAuthEnd();
        }

        saveLatestInfo(totalTime, curTime);

        // Stops all periodic timers and subtitle ticks.
        stopLMSSend();
        stopDRMSend();
        stopStudyTimer();
        stopRateTimer();

        cancelScheduleSubtitle();
        cancelSchedulePlayAlert();

        stopDetectCaptureTimer();
    }

    /**
     * Checks every 3 seconds after a 3-second delay, only when capture is not allowed.
     */
    private void startDetectCaptureTimer()
    {
        if (ConfigurationManager.getAllowCapture(getApplicationContext()))
            return;


        if (timerDetectCapture == null)
        {
            timerDetectCapture = new Timer();
            timerDetectCapture.schedule(new DetectCaptureTask(), 3000, 3000);
        }
    }

    /**
     * Cancels and nulls, so a later start creates a new timer.
     */
    private void stopDetectCaptureTimer()
    {
        if (timerDetectCapture != null)
        {
            timerDetectCapture.cancel();
            timerDetectCapture = null;
        }
    }

    /**
     * Checks a fixed list of process names; a match pauses and shows dialog 26, which finishes the
     * activity.
     */
    private class DetectCaptureTask extends TimerTask
    {
        private final String[] detectProcess = { "com.rsupport", "com.ahranta.android.scrd.m", "com.samsung.smartviewad", "com.samsung.smartview" };

        @Override
        public void run()
        {
            // After the dialog has been shown once, the timer stops itself.
            if (isViewCaptureAlert)
            {
                stopDetectCaptureTimer();
                return;
            }

            // Each check runs on the timer thread; UI work is posted to the UI thread.
            for (String processName : detectProcess)
            {
                if (Lib.isRunningProcess(getApplicationContext(), processName))
                {
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            pausePlay();
                            dialogCaptureDetect();
                        }
                    });
                }
            }
        }
    }

    /**
     * Sets mPlaying and ticks every second; the timer is created once per run.
     */
    private void startStudyTimer()
    {
        mPlaying = true;

        if (timerTimes == null)
        {
            timerTimes = new Timer();
            timerTimes.schedule(new TimesTimerTask(), 1000, 1000);
        }
    }

    /**
     * Cancels and nulls the study timer.
     */
    private void stopStudyTimer()
    {
        if (timerTimes != null)
        {
            timerTimes.cancel();
            timerTimes = null;
        }
    }

    /**
     * perSecond 0 means no reports; shorter periods are raised to 10 seconds, so lmsTime 5 reports
     * every 10 seconds. The first report runs at once.
     */
    private void startLMSSend(long initDelayTime, long perSecond)
    {
        if (perSecond == 0)
            return;


        if (timerLMS != null)
        {
            timerLMS.cancel();
            timerLMS = null;
        }

        // The next report is sent as "start".
        firstLmsSend = false;

        timerLMS = new Timer();

        if (perSecond < 10)
            perSecond = 10;

        timerLMS.schedule(new LMSTimerTask2(), 0, 1000 * perSecond);
    }

    private void stopLMSSend()
    {
        if (timerLMS != null)
        {
            timerLMS.cancel();
            timerLMS = null;
        }
    }

    /**
     * perSecond 0 means a single check after initDelayTime seconds; otherwise repeated at least
     * every 10 seconds. Message 5 passes 5 seconds of delay.
     */
    private void startDRMSend(long initDelayTime, long perSecond)
    {
        stopDRMSend();

        timerDRM = new Timer();

        if (perSecond == 0)
            timerDRM.schedule(new DRMTimerTask(), initDelayTime * 1000);
        else
        {
            if (perSecond < 10)
                perSecond = 10;

            timerDRM.schedule(new DRMTimerTask(), initDelayTime * 1000, perSecond * 1000);
        }
    }

    /**
     * Cancels and nulls the DRM timer.
     */
    private void stopDRMSend()
    {
        if (timerDRM != null)
        {
            timerDRM.cancel();
            timerDRM = null;
        }
    }

    /**
     * Same scheduling as startDRMSend; requestAuthStart passes 60 and 60, so "play" auth goes
     * every minute after the first.
     */
    private void startAuth(long initDelayTime, long perSecond)
    {
        stopAuth();

        timerAuth = new Timer();

        if (perSecond == 0)
        {
            timerAuth.schedule(new AuthTimerTask(), initDelayTime * 1000);
        }
        else
        {
            if (perSecond < 10)
                perSecond = 10;

            timerAuth.schedule(new AuthTimerTask(), initDelayTime * 1000, perSecond * 1000);
        }
    }

    /**
     * Cancels and nulls the auth timer.
     */
    private void stopAuth()
    {
        if (timerAuth != null)
        {
            timerAuth.cancel();
            timerAuth = null;
        }
    }

    /**
     * Offline download play: queues a record in LMSDBHelper instead of sending it, on a new
     * thread.
     */
    private void saveLmsData(final long totalTime, final long curTime, final String playMode)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                LMSDTO dto = new LMSDTO();

                // -1 as the ID of a new row.
                dto.setLmsID(-1);

                dto.setPlayMode(playMode);

                dto.setSiteId(data.siteID);
                dto.setUserId(data.userID);
                dto.setCourseId(data.courseID);
                dto.setLectureId(data.lectureID);
                dto.setLmsUrl(data.lmsURL);
                dto.setLmsTime(data.lmsTime);
                dto.setExtInfo(data.extInfo);
                dto.setDurationTime((int) (totalTime / 1000));
                dto.setCurrentTime((int) (curTime / 1000));
                dto.setProgressTime((int) (mMaxTime / 1000));
                dto.setNormalTime(getNormalTime());
                dto.setRateTime(getRateTime());
                dto.setBookmarkList(makeBookmarkList());
                dto.setRate(String.valueOf(mCurrentPlayRate));
                dto.setVideoQuality(data.arrayListMrl.get(videoQualityIndex).title);
                dto.setSubtitlesTitle(mSubtitlesAdapter.getItem(data.subtitlesIndex));
                dto.setDeviceInfo(Lib.getDeviceUUID(getApplicationContext()));

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                dto.setEndTimeStamp(sdf.format(new Date()));

                if (ConfigurationManager.getDebug(getApplicationContext()))
                    Lib.log(dto.toString());

                // Logged in debug mode only.
                int ret = LMSDBHelper.with(getApplicationContext()).insert(dto);

                if (ConfigurationManager.getDebug(getApplicationContext()))
                    Lib.log("LMSDBHelper.insert: " + ret);

                // Accumulated normal and rate time restart from 0 after each saved record.
                if (data != null)
                {
                    data.mNormalTime = 0;
                    data.mRateTime = 0;
                }
            }
        }).start();
    }

    /**
     * Sends one "end" report for a run, skipped when already sent, without data or with no time
     * played.
     */
    private void startSingleLMSSend(final int finishWbiIndex, final long totalTime, final long curTime)
    {
        if (sentLastLms)
            return;

        if (data == null)
            return;

        // A position of 0 sends nothing, so closing before playback starts reports nothing.
        if (totalTime <= 0 || curTime <= 0)
            return;

        // Marked as sent before the network call, so a second close-out during the retries does
        // nothing.
        sentLastLms = true;

        // Offline download play is saved locally with mode "end"; offline streaming still tries
        // the network below.
        if (!Lib.isNetworkAvailable(getApplicationContext()))
        {
            if (isDownloadPlay())
            {
                saveLmsData(totalTime, curTime, "end");
                return;
            }
        }


        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Local progress is saved first, even when no report URL is set.
                saveLMSInfoToLocalDB(totalTime / 1000, curTime / 1000, mStudyTime, mMaxTime / 1000);


                if (data == null || StringUtil.isBlank(data.lmsURL))
                    return;


                HashMap<String, String> singleParams = new HashMap<>();


                try
                {
                    singleParams.put("mode", "end");
                    singleParams.put("site-id", data.siteID);
                    singleParams.put("user-id", data.userID);
                    // In Wbi mode ext-info comes from the finished entry's extInfo, otherwise from
                    // the content's; both are URL-encoded, blank giving "".
                    singleParams.put("ext-info", (data.isWbi) ? URLEncoder.encode(StringUtil.isNotBlank(data.arrayListWbi.get(finishWbiIndex).extInfo) ? data.arrayListWbi.get(finishWbiIndex).extInfo : "", "UTF-8") : URLEncoder.encode(StringUtil.isNotBlank(data.extInfo) ? data.extInfo : "", "UTF-8"));
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    singleParams.put("time-stamp", sdf.format(new Date()));
                    singleParams.put("duration-time", String.valueOf(totalTime / 1000));
                    singleParams.put("play-cur-time", String.valueOf(curTime / 1000));
                    singleParams.put("normal-time", String.valueOf(getNormalTime()));
                    singleParams.put("rate-time", String.valueOf(getRateTime()));
                    singleParams.put("bookmark-list", makeBookmarkList());
                    singleParams.put("rate", Lib.formatRateString(mCurrentPlayRate));
                    singleParams.put("device-id", Lib.getDeviceUUID(getApplicationContext()));
                    singleParams.put("device-model", Lib.getModelName());
                    singleParams.put("device-os", "Android");
                    singleParams.put("os-version", Lib.getOsName());
                    singleParams.put("app-version", Lib.getAppVersionName(getApplicationContext()));
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }

                // Cleared after the values are in the parameters, so the next period counts from
                // 0.
                if (data != null)
                {
                    data.mNormalTime = 0;
                    data.mRateTime = 0;
                }


                // Up to 5 tries 5 seconds apart. Code "1" ends successfully, "-1" shows the DRM
                // dialog and stops; no body, bad JSON or other codes retry.
                for (int i = 0; i < 5; i++)
                {
                    // API 22 and below use HttpUrlUtil, later versions HttpUtil; both branches
                    // handle the answer the same way.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
                    {
                        OkHttpResponse okHttpResponse = HttpUrlUtil.with().get2(data.lmsURL, null, singleParams);

                        String result = "";

                        if (okHttpResponse != null && okHttpResponse.getHttpResponseBody() != null)
                            result = new String(okHttpResponse.getHttpResponseBody());

                        if (ConfigurationManager.getDebug(getApplicationContext()))
                            Lib.log(singleParams.toString());

                        if (okHttpResponse == null || okHttpResponse.getHttpResponseBody() == null)
                        {
                        }
                        else
                        {
                            String response = new String(okHttpResponse.getHttpResponseBody());
                            if (ConfigurationManager.getDebug(getApplicationContext()))
                                Lib.log("response: " + response);
                            try
                            {
                                JSONObject responseJSONObject = new JSONObject(response);

                                if (responseJSONObject.has("code"))
                                {
                                    final String resultCode = responseJSONObject.getString("code");

                                    if (StringUtil.equals(resultCode, "1"))
                                    {
                                        // 성공
                                        return;
                                    }
                                    else if (StringUtil.equals(resultCode, "-1"))
                                    {
                                        if (responseJSONObject.has("message"))
                                        {
                                            final String resultMessage = responseJSONObject.getString("message");
                                            dialogDRMError(resultMessage);
                                        }
                                        else
                                            dialogDRMError(null);
                                        return;
                                    }
                                }
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                    else
                    {
                        OkHttpResponse okHttpResponse = HttpUtil.with().get2(data.lmsURL, null, singleParams);

                        String result = "";

                        if (okHttpResponse == null || okHttpResponse.getHttpResponseBody() == null)
                            result = "";
                        else
                            result = new String(okHttpResponse.getHttpResponseBody());

                        if (ConfigurationManager.getDebug(getApplicationContext()))
                            Lib.log(singleParams.toString());

                        if (okHttpResponse == null || okHttpResponse.getHttpResponseBody() == null)
                        {

                        }
                        else
                        {
                            String response = new String(okHttpResponse.getHttpResponseBody());
                            if (ConfigurationManager.getDebug(getApplicationContext()))
                                Lib.log("response: " + response);

                            try
                            {
                                JSONObject responseJSONObject = new JSONObject(response);

                                if (responseJSONObject.has("code"))
                                {
                                    final String resultCode = responseJSONObject.getString("code");

                                    if (StringUtil.equals(resultCode, "1"))
                                    {
                                        // 성공
                                        return;
                                    }
                                    else if (StringUtil.equals(resultCode, "-1"))
                                    {
                                        if (responseJSONObject.has("message"))
                                        {
                                            final String resultMessage = responseJSONObject.getString("message");
                                            dialogDRMError(resultMessage);
                                        }
                                        else
                                            dialogDRMError(null);
                                        return;
                                    }
                                }
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Waits 5 seconds before the next try, also after the fifth.
                    try
                    {
                        Thread.sleep(1000 * 5); // 5초 기다림
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }

            }
        }).start();
    }

    /**
     * Runs every second: adds one second of study time while playing and raises mMaxTime to the
     * live position when the limit is on.
     */
    private class TimesTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            // Counts only while playing, not finished and not paused.
            if (mPlaying && !mFinished && !mPaused)
                mStudyTime++;

            if (!mUseMaxTime)
                return;

            if (mFinished || mPaused)
                return;

            // Reads the player from the timer thread.
            int curTime = player.getCurrentPosition();

            if (curTime > mMaxTime)
                mMaxTime = curTime;
        }
    }

    /**
     * Sends "start" on a new thread, then schedules "play" every 60 seconds after 60 seconds.
     */
    void requestAuthStart()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                requestAuth("start");
            }
        }).start();

        startAuth(60, 60);
    }

    /**
     * Stops the periodic auth before sending "end", so no "play" follows it.
     */
    void requestAuthEnd()
    {
        stopAuth();

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                requestAuth("end");
            }
        }).start();
    }

    /**
     * Dialog helpers share the tag and return while finishing; onDialog acts on the type number
     * each one uses.
     */
    private void dialogFinishDialog()
    {
        if (isFinishing())
            return;

        dialog = PlayerDialog.getInstance(2, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    /**
     * Type 5 with the formatted saved time; onDialog resumes, restarts or finishes.
     */
    private void dialogPlayContinue(String currentTime)
    {
        if (isFinishing())
            return;

        isViewDialog = true;

        dialog = PlayerDialog.getInstance(5, 0, String.format(getResources().getString(R.string.dialog_message_continue_yes_no), currentTime), this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    /**
     * Type 4 carries an error code; onDialog finishes for it.
     */
    private void dialogError(int errorCode)
    {
        if (isFinishing())
            return;

        dialog = PlayerDialog.getInstance(4, errorCode, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    private void dialogError(int code, String message)
    {
        if (isFinishing())
            return;

        dialog = PlayerDialog.getInstance(4, code, message, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    /**
     * Type 1; onDialog retries loading or finishes.
     */
    private void dialogNetworkWarning()
    {
        if (isFinishing())
            return;

        dialog = PlayerDialog.getInstance(1, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    /**
     * Type 7, once until answered.
     */
    private void dialogNetworkChangeAlert()
    {
        if (isFinishing())
            return;

        // shown only once
        if (!mNetworkChangeAlert)
        {
            dialog = PlayerDialog.getInstance(7, this);
            dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
            mNetworkChangeAlert = true;
        }
    }

    /**
     * Type 9; onDialog finishes.
     */
    private void dialogMediaError()
    {
        if (isFinishing())
            return;

        dialog = PlayerDialog.getInstance(9, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    /**
     * Type 12 once per activity; pauses first, and messages 5 and 6 refuse to start while the flag
     * is set.
     */
    private void dialogMiracastDetect()
    {
        if (isViewMiracastAlert)
            return;

        if (isFinishing())
            return;

        pausePlay();

        dialog = PlayerDialog.getInstance(12, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");

        isViewMiracastAlert = true;
    }

    /**
     * Type 26 once per activity; onDialog finishes.
     */
    private void dialogCaptureDetect()
    {
        if (isViewCaptureAlert)
            return;

        if (isFinishing())
            return;

        pausePlay();

        dialog = PlayerDialog.getInstance(26, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");

        isViewCaptureAlert = true;
    }

    /**
     * Type 21 with the server message or the default text; onDialog finishes.
     */
    private void dialogDRMError(String message)
    {
        if (isFinishing())
            return;

        // Pausing first stops playback while the dialog waits.
        pausePlay();

        if (StringUtil.isNotBlank(message))
            dialog = PlayerDialog.getInstance(21, 0, message, this);
        else
            dialog = PlayerDialog.getInstance(21, 0, getResources().getString(R.string.dialog_message_drm_error), this);

        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");

        // Stops further DRM checks.
        stopDRMSend();
    }

    private class RateTimerTask extends TimerTask {
        @Override
        public void run() {
            // Counts only while playing, not finished and not paused.
            if (mPlaying && !mFinished && !mPaused) {
                data.mNormalTime += 0.4f;
                data.mRateTime += mCurrentPlayRate * 0.4f;
            }
        }
    }

    private void dialogEndReached() {

        int endWbiIndex = currentWbiIndex + 0;

        // Closes out with the index of the entry that just ended.
        stopAllTimerScheduler("end", endWbiIndex);

        if (isFinishing()) {
            return;
        }
        // With more Wbi entries the dialog offers "next" (argument 1), on the last one it does not
        // (0); without a Wbi list no dialog shows here.
        if (data.arrayListWbi != null && data.arrayListWbi.size() > 0) {
            if (currentWbiIndex < data.arrayListWbi.size() - 1) {
                if (!mPlayCompleteDialog) {
                    dialog = PlayerDialog.getInstance(3, 1, this);
                    dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
                    mPlayCompleteDialog = true;
                }
            } else {
                if (!mPlayCompleteDialog) {
                    dialog = PlayerDialog.getInstance(3, 0, this);
                    dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
                    mPlayCompleteDialog = true;
                }
            }
        }

        // Always requests next content afterwards; RequestContentsAsyncTask shows its dialog only
        // when none was shown here.
        new RequestContentsAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


    }

    /**
     * Type 8; onDialog opens the store page or finishes.
     */
    private void dialogUpdateAlert() {
        if (isFinishing()) {
            return;
        }
        dialog = PlayerDialog.getInstance(8, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    /**
     * Type 42; its confirm opens the overlay permission settings.
     */
    private void dialogOverlayPermission() {
        if (isFinishing()) {
            return;
        }
        dialog = PlayerDialog.getInstance(42, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    /**
     * Single choice 0 with the stored decoder mode.
     */
    private void dialogDecoderSetting() {
        if (isFinishing()) {
            return;
        }

        SingleChoiceDialog dialog = SingleChoiceDialog.getInstance(
                0,
                ConfigurationManager.getDecoderMode(getApplicationContext()),
                mDecoderSettingListener);
        dialog.show(getSupportFragmentManager(), "SINGLE_CHOICE_DIALOG");
    }

    /**
     * Single choice 1 listing the MrlData entries with the current index checked.
     */
    private void dialogVideoQualitySetting() {
        if (isFinishing()) {
            return;
        }
        SingleChoiceDialog dialog = SingleChoiceDialog.getInstance(
                1,
                videoQualityIndex,
                data.arrayListMrl,
                videoQualityListener);
        dialog.show(getSupportFragmentManager(), "SINGLE_CHOICE_DIALOG");
    }

    // 시청 제한 관련
    void dialogUseTimeLimit(String msg) {
        // Type 43 with the server text or a default after pausing; onDialog finishes.
        if (isFinishing()) {
            return;
        }

        pausePlay();
        dialog = PlayerDialog.getInstance(43, -1, StringUtil.isBlank(msg) ? getString(R.string.dialog_use_time_limit) : msg, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    /**
     * Edit dialog 2, checked by mSkipSettingListener.
     */
    private void dialogSkipSetting() {
        if (isFinishing()) {
            return;
        }

        EditTextDialog dialog = EditTextDialog.getInstance(2, mSkipSettingListener);
        dialog.show(getSupportFragmentManager(), "EDIT_TEXT_DIALOG");
    }

    /**
     * Single choice 2 with the stored rotation.
     */
    private void dialogRotationSetting() {
        if (isFinishing()) {
            return;
        }

        SingleChoiceDialog dialog = SingleChoiceDialog.getInstance(
                2,
                ConfigurationManager.getRotation(getApplicationContext()),
                mRotationSettingListener);
        dialog.show(getSupportFragmentManager(), "SINGLE_CHOICE_DIALOG");
    }

    /**
     * 0 follows the system, 1 sensor landscape, 2 sensor portrait; other values change nothing.
     */
    private void setRotation(int seletedItem) {
        switch (seletedItem) {
            case 0:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
            case 1:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            case 2:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
        }
    }

    /**
     * Message 11 rebuilds both lists from the shared data.
     */
    private void initList(ArrayList<BookmarkData> listBookmark, ArrayList<Wbi> listWbi) {
        // Cleared first so a second message 11 does not duplicate bookmarks.
        mBookmarkSimpleList.clear();
        if (listBookmark.size() > 0) {
            for (BookmarkData bookmark : listBookmark) {
                try {
                    mBookmarkSimpleList.add(bookmark);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        // A null or empty Wbi list leaves the adapter unchanged.
        if (listWbi != null && listWbi.size() > 0) {
            wbiAdapter.setList(listWbi);
            // The adapter marks the current Wbi index.
            wbiAdapter.setCurrentIndex(currentWbiIndex);
            wbiAdapter.notifyDataSetChanged();
        }
    }

    /**
     * At most 20 bookmarks; a new one stores the current whole second with flag "1".
     */
    private void addBookmark() {
        if (mBookmarkSimpleList.size() == 20) {
            toast(String.format(getResources().getString(R.string.toast_message_over_bookmark_max), 20));
            return;
        }

        long current = player.getCurrentPosition();
        BookmarkData bookmark = new BookmarkData();
        bookmark.title = getResources().getString(R.string.bookmark);
        bookmark.startTime = Long.toString((current / 1000));
        bookmark.flag = "1";

        // When the list refuses the entry the "already bookmarked" toast shows and nothing else is
        // stored.
        if (mBookmarkSimpleList.add(bookmark)) {
            if (data != null) {
                synchronized (data.arrayListBookmark) {
                    data.arrayListBookmark.add(bookmark);
                }
            }
            toast(getResources().getString(R.string.toast_message_add_bookmark));
            // Download play also stores it in the database under the numeric file ID.
            if (isDownloadPlay()) {
                try {
                    cb.addBookmarkData(Integer.parseInt(data.fileID), bookmark);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            mBookmarkAdapter.notifyDataSetChanged();
        } else {
            toast(getResources().getString(R.string.toast_message_already_bookmark));
        }
    }

    /**
     * Removes from shared data, the list, and the database in download play.
     */
    private void deleteBookmark(int position, BookmarkData bookmark) {
        if (data != null) {
            synchronized (data.arrayListBookmark) {
                data.arrayListBookmark.remove(bookmark);
            }
        }
        mBookmarkSimpleList.remove(bookmark);
        if (isDownloadPlay()) {
            try {
                cb.deleteBookmarkData(Integer.parseInt(data.fileID), bookmark);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        mBookmarkAdapter.notifyDataSetChanged();
    }

    /**
     * Opens below the more button or closes.
     */
    private void toggleShowMoreMenu() {
        if (mPwMoreMenu != null) {
            if (mPwMoreMenu.isShowing()) {
                mPwMoreMenu.dismiss();
            } else {
                mPwMoreMenu.showAsDropDown(mMore);
            }
        }
    }

    /**
     * When opening, scrolls to and marks the current entry.
     */
    private void toggleShowWbiPopup() {
        if (pwWbi != null) {
            if (pwWbi.isShowing()) {
                pwWbi.dismiss();
            } else {
                pwWbi.showAtLocation(wbiList, Gravity.CENTER, 0, 0);
                listViewWbi.setSelection(currentWbiIndex);
                wbiAdapter.setCurrentIndex(currentWbiIndex);
            }
        }
    }

    /**
     * Opens centred over the bookmark button or closes.
     */
    private void toggleShowBookmarkPopup() {
        if (mPwBookmark != null) {
            if (mPwBookmark.isShowing()) {
                mPwBookmark.dismiss();
            } else {
                mPwBookmark.showAtLocation(mBookmarkList, Gravity.CENTER, 0, 0);
            }
        }
    }

    /**
     * No effect unless a player exists and is not already playing.
     */
    private void resumePlay() {
        if (player != null && !player.isPlaying()) {
            mPlaying = true;
            player.start();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopLoadingAnimation();
                    mPlayPause.setImageResource(R.drawable.avd_morph_play_pause);
                    Drawable drawable = mPlayPause.getDrawable();
                    ((Animatable) drawable).start();
                }
            });
        }

    }

    /**
     * No effect unless the player is playing.
     */
    private void pausePlay() {
        if (player != null && player.isPlaying()) {
            mPlaying = false;
            player.pause();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPlayPause.setImageResource(R.drawable.avd_morph_pause_play);
                    Drawable drawable = mPlayPause.getDrawable();
                    ((Animatable) drawable).start();
                }
            });
        }
    }

    /**
     * Moves back mSkipTime seconds, clamped at 0: at 8 s with a 10 s skip the target is 0.
     */
    private void fastRewind() {
        int tmpPosition = player.getCurrentPosition() - mSkipTime * 1000;

        if (tmpPosition < 0) {
            tmpPosition = 0;
        }

        seekTo(tmpPosition);
        setOverlayProgress();
        mTime.setText(Lib.millisToString(tmpPosition));
    }

    /**
     * Moves forward mSkipTime seconds, capped at mMaxTime when the limit is on; seekTo also keeps
     * it 10 seconds before the end.
     */
    private void fastForward() {
        int tmpPosition = player.getCurrentPosition() + mSkipTime * 1000;

        if (mUseMaxTime) {
            if (tmpPosition > mMaxTime) {
                seekTo((int) mMaxTime);
                toast(getResources().getString(R.string.toast_cannot_over_max_time));
            } else {
                seekTo(tmpPosition);
                setOverlayProgress();
                mTime.setText(Lib.millisToString(tmpPosition));
            }
        } else {
            seekTo(tmpPosition);
            setOverlayProgress();
            mTime.setText(Lib.millisToString(tmpPosition));
        }
    }

    /**
     * Finishes and opens the store URL from resources plus this package name.
     */
    private void updateStore() {
        finishActivity();
        Uri uri = Uri.parse(getResources().getString(R.string.url_play_store) + getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * Seconds to ms; unparsable text gives 0 with the limit still on.
     */
    private void setMaxTime(String maxTime) {
        mUseMaxTime = true;
        try {
            mMaxTime = Long.parseLong(maxTime) * 1000;
        } catch (NumberFormatException e) {
            mMaxTime = 0;
        }
    }

    /**
     * Turns the forward-seek limit off.
     */
    private void notUseMaxTime() {
        mUseMaxTime = false;
    }

    /**
     * Cancels the previous toast so only the newest shows.
     */
    private void toast(String text) {
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }

        mToast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        mToast.show();
    }

    /**
     * Resets the player, sets the source with a "player" request header and prepares
     * asynchronously; onPrepared continues the flow.
     */
    private void setPlayReady(String url) {
        Uri url_uri = Uri.parse(url);

        HashMap<String, String> headerStr = new HashMap<String, String>();
        headerStr.put("player", "zoneplayer");

        try {
            // reset() puts the player back to idle so setDataSource is accepted after an earlier
            // play.
            player.reset();
            player.setDataSource(getApplicationContext(), url_uri, headerStr);
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A new stream may send its own final report.
        sentLastLms = false;

        // Subtitles load in parallel with the video.
        setSubtitlesBundles2();
    }

    /**
     * Percent-encodes everything outside the listed characters; spaces become %20, and '%' is kept
     * so existing escapes are not encoded twice.
     */
    public String parseEncodedURL(String originalURL) {
        String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";
        return Uri.encode(originalURL, ALLOWED_URI_CHARS);
    }

    /**
     * Normal and rate time as formatted strings for reports.
     */
    String getNormalTime() {
        return Lib.formatRateString(data.mNormalTime);
    }

    String getRateTime() {
        return Lib.formatRateString(data.mRateTime);
    }

    /**
     * Opens the system page where this package can be granted drawing over other apps.
     */
    public void showOverlayPermissionWindow() {
        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, 9999);
    }

    /**
     * Restarts the rate timer every 400 ms from now.
     */
    private void startRateTimer() {
        stopRateTimer();
        if (mTimerRateTime == null) {
            mTimerRateTime = new Timer();
            mTimerRateTime.schedule(new RateTimerTask(), 0, 400);
        }
    }

    /**
     * Cancels and nulls the rate timer.
     */
    private void stopRateTimer() {
        if (mTimerRateTime != null) {
            mTimerRateTime.cancel();
            mTimerRateTime = null;
        }
    }

    /**
     * Sends the DRM authorization request for the given status and parses the response.
     */
    void requestAuth(String status) {

        // Site, user, status and device details for the auth server.
        HashMap<String, String> params = new HashMap<String,String> ();
        params.put("site-id", data.siteID);
        params.put("user-id", data.userID);
        params.put("status", status);

        params.put("device-id", Lib.getDeviceUUID(this.getApplicationContext()));
        params.put("device-model", Lib.getModelName());
        params.put("device-os", "Android");
        params.put("os-version", Lib.getOsName());
        params.put("app-version", Lib.getAppVersionName(getApplicationContext()));

        if (ConfigurationManager.getDebug(this.getApplicationContext())) {
            Lib.log(params.toString());
        }

        String response = null;

        // API 22 and below use HttpUrlUtil, later versions HttpUtil.
        if (Build.VERSION.SDK_INT <= 22) {
            response = null;
            OkHttpResponse baseOkressResponse = null;
            baseOkressResponse = HttpUrlUtil.with().get2("https://drm-auth.example/ZWMS/ZFreeAuth/ZFreeAuthMobile.asp", null, params);
            if (baseOkressResponse != null) {
                if (null != baseOkressResponse.getHttpResponseBody()) {
                    response = new String(baseOkressResponse.getHttpResponseBody());
                    if (ConfigurationManager.getDebug(this.getApplicationContext())) {
                        Lib.log(response);
                    }
                }
            }
        } else {
            response = null;
            OkHttpResponse baseOkHttpResponse = null;
            baseOkHttpResponse = HttpUtil.with().get2("https://drm-auth.example/ZWMS/ZFreeAuth/ZFreeAuthMobile.asp", null, params);
            if (baseOkHttpResponse != null) {
                if (null != baseOkHttpResponse.getHttpResponseBody()) {
                    response = new String(baseOkHttpResponse.getHttpResponseBody());
                    if (ConfigurationManager.getDebug(this.getApplicationContext())) {
                        Lib.log(response);
                    }
                }
            }
        }

        // Blank or non-JSON answers are ignored; JSON goes to parseDRMResponse, where code "0"
        // stops playback.
        if (StringUtil.isNotBlank(response)) {
            JSONObject base = null;
            try {
                base = new JSONObject(response);
            } catch (JSONException e) {
                return;
            }
            parseDRMResponse(base);
        }
    }

    /**
     * limitUseTime is in minutes against study seconds: a limit of 30 with 1830 seconds gives 30.5
     * and returns true. 0 or below turns the check off.
     */
    boolean isUseTimeLimit() {
        return data.limitUseTime > 0 && data.limitUseTime < mStudyTime / 60f;
    }

    /**
     * Loads subtitles off the main thread.
     */
    public void setSubtitlesBundles2() {

        new SubtitlesInitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Video size as "1280 x 720".
     */
    private String getMediaInfo() {
        String result;
        result = String.valueOf(
                player.getVideoWidth()
                        +
                        " x "
                        +
                        player.getVideoHeight()
        );
        return result;
    }

    /**
     * App name and version followed by a space.
     */
    private String getPlayerInfo() {
        String result =
                Lib.getAppName(getApplicationContext())
                        + " "
                        +
                        Lib.getAppVersionName(getApplicationContext())
                        +
                        " "
        ;
        return result;
    }

    /**
     * Sets the new URL and starts at the saved pause second.
     */
    private void setContentsByVideoQuality(MrlData data) {

        preparePlayBack(
                mCurrentSourceURL = data.url,
                Long.toString(ConfigurationManager.getPauseProgress(getApplicationContext()))
        );


    }

    /**
     * Sets the new entry's URL and starts at 0.
     */
    private void setContentsByWbiIndex(Wbi wbi) {

        preparePlayBack(
                mCurrentSourceURL = wbi.url,
                "0"
        );


    }

    /**
     * Built on first use; shows the clamped percent and hides after duration ms through message 4.
     */
    private void showBrightnessDialog(final int percent, int duration) {
        if (null == mBrightnessDialog) {
            View localView = LayoutInflater.from(MediaPlayer2Activity.this).inflate(R.layout.dialog_brightness, null);
            mDialogBrightnessImageView = ((ImageView) localView.findViewById(R.id.brightness_image_tip));
            mDialogBrightnessTextView = ((TextView) localView.findViewById(R.id.tv_brightness));
            mDialogBrightnessProgressBar = ((ProgressBar) localView.findViewById(R.id.brightness_progressbar));
            mBrightnessDialog = createDialogWithView(localView);
        }

        if (!mBrightnessDialog.isShowing()) {
            mBrightnessDialog.show();
        }

        int tmpPercent = percent;

        if (tmpPercent > 100) {
            tmpPercent = 100;
        } else if (percent < 0) {
            tmpPercent = 0;
        }

        this.mDialogBrightnessImageView.setBackgroundResource(R.drawable.ic_wb_sunny_white);
        this.mDialogBrightnessTextView.setText(tmpPercent + "%");
        this.mDialogBrightnessProgressBar.setProgress(tmpPercent);

        // Each move replaces the pending fade; gestures pass 100 ms, so the dialog goes away soon
        // after movement stops.
        playerHandler.removeMessages(4);
        playerHandler.sendEmptyMessageDelayed(4, duration);
    }

    /**
     * Dismisses only if it was ever built.
     */
    private void dismissBrightnessDialog() {
        if (mBrightnessDialog != null)
            mBrightnessDialog.dismiss();
    }

    /**
     * Builds a small centred dialog used for gesture feedback.
     */
    public Dialog createDialogWithView(View v) {
        Dialog dialog = new Dialog(MediaPlayer2Activity.this, R.style.dialog_control);
        dialog.setContentView(v);
        Window mWindow = dialog.getWindow();
        // Not focusable and not touchable, so the gesture keeps reaching the activity while it
        // shows.
        mWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        mWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        mWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        mWindow.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams mLP = mWindow.getAttributes();
        mLP.gravity = Gravity.CENTER;
        mWindow.setAttributes(mLP);
        return dialog;
    }

    /**
     * Speed up 0.1 and show the overlay.
     */
    public void onRateUp(View v) {
        setRateDelta(true);

        showOverlay();
    }

    /**
     * Speed down 0.1 and show the overlay.
     */
    public void onRateDown(View v) {
        setRateDelta(false);

        showOverlay();
    }

    /**
     * Toggles the stored rotation setting between its two modes and applies it.
     */
    public void onRotate(View v) {
        // 0 or 2 becomes 1 (landscape); 1 becomes 2 (portrait).
        int currentRotate = ConfigurationManager.getRotation(getApplicationContext());
        int rotate = 2;
        if (currentRotate == 0 || currentRotate == 2) {
            rotate = 1;
        }
        ConfigurationManager.setRotation(getApplicationContext(), rotate);
        setRotation(rotate);
    }

    /**
     * Fetches the content that may follow, from infoURL and data.nextData, after end of play.
     */
    private class RequestContentsAsyncTask extends AsyncTask<Void, Void, ZonePlayerData> {

        /**
         * Runs on the thread pool; it reads the static data.
         */
        @Override
        protected ZonePlayerData doInBackground(Void... params) {
            IntentDataParser intentDataParser = new IntentDataParser(getApplicationContext());
            ZonePlayerData ret = intentDataParser.parseRequestContents(infoURL, data.nextData);
            return ret;
        }

        @Override
        protected void onPostExecute(ZonePlayerData playData) {
            super.onPostExecute(playData);
            // Found content is kept in tempData, and the dialog offers "next" (argument 1);
            // without it only finish or replay (0).
            if (playData != null) {
                tempData = playData;

                if (!mPlayCompleteDialog) {
                    dialog = PlayerDialog.getInstance(3, 1, MediaPlayer2Activity.this);
                    dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
                    mPlayCompleteDialog = true;
                }
            } else {
                if (!mPlayCompleteDialog) {
                    dialog = PlayerDialog.getInstance(3, 0, MediaPlayer2Activity.this);
                    dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
                    mPlayCompleteDialog = true;
                }
            }
        }
    }

    /**
     * Builds the usable subtitle list, then hands it to the chosen engine.
     */
    private class SubtitlesInitTask extends AsyncTask<Void, Void, Void> {

        /**
         * Clears old text before loading.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mSubtitlesView != null) {
                        mSubtitlesView.setText("");
                    }
                }
            });
        }

        /**
         * Keeps usable entries and numbers them from 0 in order.
         */
        @Override
        protected Void doInBackground(Void... params) {

            ArrayList<SubtitlesData> retList = new ArrayList<>();
            int SubtitlesID = 0;
            // Download play uses local paths as they are.
            if (isDownloadPlay()) {
                for (SubtitlesData curData : data.arrayListSubtitles) {
                    if (StringUtil.isNotBlank(curData.subtitlesPath)) {
                        curData.subtitlesID = SubtitlesID;
                        retList.add(curData);
                        SubtitlesID++;
                    }
                }

            } else {
                // Streaming downloads each URL into a cache file and keeps entries whose fetch
                // returns 0; with three URLs where the second fails, the IDs become 0 and 1.
                for (SubtitlesData curData : data.arrayListSubtitles) {
                    if (StringUtil.isNotBlank(curData.subtitlesURL)) {
                        File cacheFile = mSubtitlesFileMgr.createCacheFile(getApplicationContext(), curData.subtitlesURL);
                        int retID = mSubtitlesFileMgr.getSubtitlesFile(curData.subtitlesURL, cacheFile);
                        if (retID == 0) {
                            curData.subtitlesID = SubtitlesID;
                            curData.subtitlesPath = cacheFile.getAbsolutePath();
                            retList.add(curData);
                            SubtitlesID++;
                        }
                    }
                }
            }

            // The shared list is replaced with the usable entries only.
            data.arrayListSubtitles.clear();
            data.arrayListSubtitles.addAll(retList);

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);
            // With entries, the engine named by the setting gets them and the menu rows appear;
            // with none, subtitles are marked absent and the rows hidden.
            if (data.arrayListSubtitles != null && data.arrayListSubtitles.size() > 0) {

                if (ConfigurationManager.getSubtitlesTrack(getApplicationContext())) {
                    mediaTimeTrack.setTimeProvider(mediaTimeProvider2, data.arrayListSubtitles);
                } else {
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
            } else {
                // Subtitles are marked absent and the menu rows are hidden.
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

    /**
     * Loads or reloads the content and starts preparation; the path depends on intent action and
     * mPaused.
     */
    private class InitializeAsyncTask extends AsyncTask<String, String, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A resume shows the spinner at once.
            if (mPaused) {
                startLoadingAnimation();
            }

            // The stored speed, normalised through formatRateString.
            mCurrentPlayRate = ConfigurationManager.getPlayRate(getApplicationContext());
            String copy = Lib.formatRateString(mCurrentPlayRate);
            mCurrentPlayRate = Float.parseFloat(copy);

            // Cleared so the chosen path below sets the URL anew.
            mCurrentSourceURL = null;
        }

        /**
         * ZonePlayerData 구성 점검 후 url 설정.
         */
        @Override
        protected Void doInBackground(String... params) {

            // Waits one second before loading.
            try {
                Thread.sleep(1000); // 잠시 대기.
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // A view intent: a fresh start parses the content, a resume after onPause reuses the
            // static data.
            if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
                if (!mPaused) {

                    data = tempData != null ? tempData : initData(); // tempData: "다음 강의"
                    tempData = null;

                    // Nothing is played when parsing fails.
                    if (data == null) {
                        return null;
                    }

                    // Wbi mode starts the chosen entry from 0 and shows the list button.
                    if (data.arrayListWbi != null && data.arrayListWbi.size() > 0) {
                        initWbiData(data);
                        preparePlayBack(mCurrentSourceURL, "0");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (wbiList != null) {
                                    wbiList.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    } else {
                        // Single-content mode: title, bookmark controls, quality label and list
                        // button on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (StringUtil.isNotBlank(data.playTitle)) {
                                    mTitle.setText(data.playTitle);
                                }
                                if (StringUtil.equals(data.bookmarkOff, "1")) {
                                    mOverlayControllerLeft.setVisibility(View.INVISIBLE);
                                }
                                tvVideoQuality.setText(data.arrayListMrl.get(videoQualityIndex).title);
                                if (wbiList != null) {
                                    wbiList.setVisibility(View.GONE);
                                }
                            }
                        });

                        // The first MrlData entry is the starting source.
                        mCurrentSourceURL = parseEncodedURL(data.arrayListMrl.get(0).url);

                        //현재 앱이 지원하는 player버전 이상에서 실행가능.
                        if (StringUtil.isNotBlank(data.reqVersion) && Lib.isLowerReqVersion(getApplicationContext(), data.reqVersion)) {
                            // A content needing a newer player shows the update alert and plays
                            // nothing.
                            dialogUpdateAlert();
                            return null;
                        }

                        // Study seconds from the content, 0 when missing or unparsable.
                        if (StringUtil.isNotBlank(data.studyTime)) {
                            try {
                                mStudyTime = Long.parseLong(data.studyTime);
                            } catch (NumberFormatException e) {
                                mStudyTime = 0;
                            }
                        } else {
                            mStudyTime = 0;
                        }

                        // A progress time turns the max-time limit on; without it the limit is
                        // off.
                        if (StringUtil.isNotBlank(data.progressTime)) {
                            setMaxTime(data.progressTime);
                        } else {
                            notUseMaxTime();
                        }

                        // Offer to continue when a saved playback position (in seconds) exists.
                        if (StringUtil.isNotBlank(data.playCurTime) && !StringUtil.equals(data.playCurTime, "0")) {
                            // Unparsable text gives 0 and a "0:00" prompt; preparation waits for
                            // the dialog answer.
                            long viewTime = 0;
                            try {
                                viewTime = Long.parseLong(data.playCurTime);
                            } catch (NumberFormatException e) {
                            }

                            // Seconds to ms for display.
                            String timeStr = Lib.millisToString(viewTime * 1000);
                            dialogPlayContinue(timeStr);

                        } else {
                            preparePlayBack(mCurrentSourceURL, "0");
                        }
                    }

                } else { // for paused
                    // Resume after onPause: reuse the static data, or play nothing without it.
                    if (data == null) {
                        return null;
                    }

                    // Wbi mode resumes the stored entry at the saved second.
                    if (data.arrayListWbi != null && data.arrayListWbi.size() > 0) {
                        initWbiData(data);
                        preparePlayBack(mCurrentSourceURL, String.valueOf(ConfigurationManager.getPauseProgress(IMGApplication.context)));
                    } else {

                        // The selected quality's URL, not the first one, at the saved second.
                        mCurrentSourceURL = data.arrayListMrl.get(videoQualityIndex).url;
                        preparePlayBack(mCurrentSourceURL, String.valueOf(ConfigurationManager.getPauseProgress(IMGApplication.context)));
                    }
                }
            } else if (getIntent().getAction() != null && getIntent().getAction().equals("action_return_from_popup")) {
                // Return from the popup player: the static data holds the popup's URL and state.
                if (data == null) {
                    return null;
                }

                // Lets the first seek go past the 10-second end margin.
                mReturnToPopup = true;

                // Wbi mode starts at 0 on a fresh return and at the saved second after a pause.
                if (data.arrayListWbi != null && data.arrayListWbi.size() > 0) {
                    if (!mPaused) {
                        preparePlayBack(mCurrentSourceURL, "0");
                    } else {
                        preparePlayBack(mCurrentSourceURL, String.valueOf(ConfigurationManager.getPauseProgress(IMGApplication.context)));
                    }
                } else {
                    if (StringUtil.isNotBlank(data.playTitle)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mTitle.setText(data.playTitle);
                            }
                        });
                    }
                    // The first MrlData URL holds the popup's current source, written by the
                    // hand-off.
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
                        notUseMaxTime();
                    }

                    // Starts at the popup's position in seconds.
                    preparePlayBack(mCurrentSourceURL, data.playCurTime);
                }
            }

            return null;
        }

    }

    /**
     * Dismiss the Dialog
     */
    private void dismissVolumeDialog() {
        // Dismisses only if it was ever built.
        if (mVolumeDialog != null) {
            mVolumeDialog.dismiss();
        }
    }

    private void dismissProgressDialog() {
        // Dismisses only if it was ever built.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Shows the volume overlay, clamped to 0..100, and hides it after the given delay.
     *
     * @param percent volume in percent
     * @param resp    delay in milliseconds before the overlay is hidden
     */
    private void showVolumeDialog(int percent, int resp) {
        // Built on first use with the shared dialog style.
        if (mVolumeDialog == null) {
            View localView = LayoutInflater.from(this).inflate(R.layout.dialog_volume, null);
            mDialogVolumeImageView = (ImageView) localView.findViewById(R.id.volume_image_tip);
            mDialogVolumeTextView = (TextView) localView.findViewById(R.id.tv_volume);
            mDialogVolumeProgressBar = (ProgressBar) localView.findViewById(R.id.volume_progressbar);
            mVolumeDialog = createDialogWithView(localView);
        }

        if (!mVolumeDialog.isShowing()) {
            mVolumeDialog.show();
        }


        // The icon is chosen before clamping, so 0 or below shows the muted icon.
        if (percent <= 0) {
            mDialogVolumeImageView.setBackgroundResource(R.drawable.ic_volume_off_white);
        } else {
            mDialogVolumeImageView.setBackgroundResource(R.drawable.ic_volume_up_white);
        }

        // Clamped into 0..100 for the text and bar.
        if (percent > 100) {
            percent = 100;
        } else if (percent < 0) {
            percent = 0;
        }

        mDialogVolumeTextView.setText(percent + "%");
        mDialogVolumeProgressBar.setProgress(percent);

        playerHandler.removeMessages(4);
        playerHandler.sendEmptyMessageDelayed(4, resp);
    }

    /**
     * Shows the seek overlay and hides it after the given delay.
     *
     * @param respValue   +:앞으로, -:뒤로
     * @param currentTime text for the current time
     * @param seekTime    text for the seek target time
     * @param resp        delay in milliseconds before the overlay is hidden
     */
    private void showProgressDialog(float respValue, String currentTime, String seekTime, int resp) {
        // Built on first use.
        if (mProgressDialog == null) {
            View localView = LayoutInflater.from(this).inflate(R.layout.dialog_progress, null);
            mDialogCurrentTime = (TextView) localView.findViewById(R.id.tv_current);
            mDialogSeekTime = (TextView) localView.findViewById(R.id.tv_seek);
            mDialogIcon = (ImageView) localView.findViewById(R.id.duration_image_tip);
            mProgressDialog = createDialogWithView(localView);
        }

        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }

        mDialogSeekTime.setText(seekTime);
        mDialogCurrentTime.setText(currentTime);

        // A positive drag shows the forward icon, zero or negative the rewind icon.
        if (respValue > 0) {
            mDialogIcon.setImageResource(R.drawable.ic_fast_forward);
        } else {
            mDialogIcon.setImageResource(R.drawable.ic_fast_rewind);
        }

        // Hides after resp ms unless another move replaces the pending fade.
        playerHandler.removeMessages(4);
        playerHandler.sendEmptyMessageDelayed(4, resp);
    }

    /**
     * Registered only when mobile data is not allowed for streaming.
     */
    private class NetworkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignored while paused.
            if (intent != null && !mPaused) {
                String action = intent.getAction();
                if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                    ConnectivityManager conMgr = (ConnectivityManager)
                            getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo netInfo = null;
                    if (conMgr != null) {
                        netInfo = conMgr.getActiveNetworkInfo();
                    }
                    // With no active network nothing happens.
                    if (netInfo == null) {
                        return;
                    }

                    // An active network other than Wi-Fi pauses, saves the second, shows the
                    // spinner and asks once whether to continue.
                    if (netInfo.getTypeName() != null &&
                            !netInfo.getTypeName().equals("WIFI") && !mNetworkChangeAlert) {
                        pausePlay();
                        ConfigurationManager.setPauseProgress(getApplicationContext(), player.getCurrentPosition()/1000);
                        startLoadingAnimation();
                        dialogNetworkChangeAlert();
                    }
                }
            }
        }
    }

    /**
     * Static with a weak owner so queued messages do not keep the activity alive; data is static
     * and read directly.
     */
    private static class MediaPlayerHandler extends WeakHandler<MediaPlayer2Activity> {

        MediaPlayerHandler(MediaPlayer2Activity owner) {

            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            // Drops the message when the activity is gone.
            MediaPlayer2Activity activity = getOwner();
            if (activity == null) return;

            switch (msg.what) {
                // Auto-hide after the overlay timeout.
                case 1: {
                    activity.hideOverlay();
                }
                break;
                // Refreshes the bar and reschedules itself while canShowProgress holds.
                case 2: {
                    int pos = activity.setOverlayProgress();
                    if (activity.canShowProgress()) {
                        msg = obtainMessage(2);
                        // Aligns to the next whole second: at 125400 ms the next refresh is in 600
                        // ms.
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                }
                break;
                // Refits the surface after size or configuration changes.
                case 3: {
                    activity.changeSurfaceSize();
                }
                break;
                // Fades info and closes the gesture dialogs.
                case 4: {
                    activity.fadeOutInfo();
                }
                break;
                // Start from the beginning after prepare.
                case 5: {
                    // No start while the external-display alert is up.
                    if (activity.isViewMiracastAlert) return;

                    activity.changeAudioFocus(true);
                    activity.startPlayBack();
                    activity.stopLoadingAnimation();

                    activity.showOverlay(8000);
                    // Headset events come here from now on.
                    MediaButtonIntentReceiver.setHeadsetEventListener(activity);
                    if (data != null) {
                        if (activity.player != null) {
                            int length = activity.player.getDuration();
                            // The bar covers 0..duration in ms.
                            activity.mSeekBar.setRangeValues(0, length);
                        }
                        if (data.arrayListBookmark != null) {
                            // Lists are filled one second later through message 11.
                            activity.playerHandler.sendMessageDelayed(activity.playerHandler.obtainMessage(11), 1000);
                        }
                        activity.startStudyTimer();
                        activity.startRateTimer();
                    }

                    // Capture checking starts only when capture is not allowed.
                    activity.startDetectCaptureTimer();

                    //LMS 타이머
                    if(data != null) {
                        // lmsTime in seconds; blank or "0" sends no periodic reports, and an
                        // unparsable value gives 0, which startLMSSend also skips.
                        if(StringUtil.isNotBlank(data.lmsTime) && !StringUtil.equals(data.lmsTime, "0")) {
                            int lmsTime = 0;
                            try{
                                lmsTime = Integer.parseInt(data.lmsTime.trim());
                            }catch(NumberFormatException e){
                            }
                            activity.startLMSSend(lmsTime, lmsTime);
                        }
                        // A DRM check 5 seconds in; drmTime 0 or unparsable means that single
                        // check, otherwise it repeats.
                        if(StringUtil.isNotBlank(data.drmTime)) {
                            int drmTime = 0;
                            try {
                                drmTime = Integer.parseInt(data.drmTime.trim());
                            } catch(NumberFormatException e) {

                            }
                            activity.startDRMSend(5, drmTime);
                        }
                        // Auth "start" and then every minute.
                        activity.requestAuthStart();
                    }

                    activity.mRate.setText("X " + Lib.formatRateString(activity.mCurrentPlayRate));
                    // A stored speed other than 1 is applied after start.
                    if(activity.mCurrentPlayRate != 1) {
                        try{
                            PlaybackParams params = activity.player.getPlaybackParams();
                            params.setSpeed(activity.mCurrentPlayRate);
                            activity.player.setPlaybackParams(params);
                        }catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;

                // Start followed by a seek to the saved position.
                case 6: {
                    // Read before startPlayBack clears it, so a resume after onPause can pause
                    // again at the end.
                    boolean isPaused = activity.mPaused;

                    if (activity.isViewMiracastAlert) return;

                    activity.changeAudioFocus(true);
                    activity.startPlayBack();

                    try {
                        if (activity.player != null) {
                            // The stored speed is applied on API 23 and later.
                            if (activity.mPaused && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                PlaybackParams params = activity.player.getPlaybackParams();
                                params.setSpeed(activity.mCurrentPlayRate);
                                activity.player.setPlaybackParams(params);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    activity.stopLoadingAnimation();

                    activity.showOverlay(8000);
                    MediaButtonIntentReceiver.setHeadsetEventListener(activity);
                    if (data != null) {
                        if (activity.player != null) {
                            int length = activity.player.getDuration();
                            activity.mSeekBar.setRangeValues(0, length);
                        }
                        activity.playerHandler.sendMessageDelayed(activity.playerHandler.obtainMessage(11), 1000);
                        activity.startStudyTimer();
                        activity.startRateTimer();
                    }

                    activity.startDetectCaptureTimer();

                    //LMS 타이머
                    if(data != null) {
                        if(StringUtil.isNotBlank(data.lmsTime) && !StringUtil.equals(data.lmsTime, "0")) {
                            int lmsTime = 0;
                            try{
                                lmsTime = Integer.parseInt(data.lmsTime.trim());
                            }catch(NumberFormatException e){
                            }
                            activity.startLMSSend(lmsTime, lmsTime);
                        }
                        if(StringUtil.isNotBlank(data.drmTime)) {
                            int drmTime = 0;
                            try {
                                drmTime = Integer.parseInt(data.drmTime.trim());
                            } catch(NumberFormatException e) {

                            }
                            activity.startDRMSend(5, drmTime);
                        }
                        activity.requestAuthStart();
                    }

                    // Seeks after starting; the prepared stream then moves to mPlaySeekPosition.
                    if (activity.player != null) {
                        activity.player.seekTo((int) activity.mPlaySeekPosition);
                    }

                    activity.mRate.setText("X " + Lib.formatRateString(activity.mCurrentPlayRate));
                    if(activity.mCurrentPlayRate != 1) {
                        try{
                            PlaybackParams params = activity.player.getPlaybackParams();
                            params.setSpeed(activity.mCurrentPlayRate);
                            activity.player.setPlaybackParams(params);
                        }catch(Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // A resume after onPause goes back to pause once positioned.
                    if(isPaused) {
                        activity.pausePlay();
                    }

                }
                break;
                // Errors matter only before playback has started.
                case 7: {
                    if(!activity.mPlaying) {
                        // While paused the player is released; onResume's loadInitializer builds a
                        // new one.
                        if(activity.mPaused) {
                            if(activity.player != null) {
                                activity.player.release();
                                activity.player = null;
                            }
                        } else {
                            // Otherwise a URL error dialog (code 100) shows the failing URL; its
                            // answer finishes.
                            activity.dialogError(100, "콘텐츠 URL 오류 " + activity.mCurrentSourceURL);
                        }
                    }
                }
                break;
                // Spinner until seek completion.
                case 8: {
                    activity.startLoadingAnimation();
                }
                break;

                // Seek done: buffering ends and the spinner hides.
                case 9: {
                    activity.mBuffering = false;
                    activity.stopLoadingAnimation();
                }
                break;

                // Repeat check every second while repeat mode is on.
                case 10: {
                    if(activity.mRepeatMode) {
                        activity.monitorRepeatEnd();
                        msg = obtainMessage(10);
                        sendMessageDelayed(msg, 1000);
                    }
                }
                break;
                // Sets the bar range again and fills bookmark and Wbi lists from the shared data.
                case 11: {
                    if (activity.player != null) {
                        int length = activity.player.getDuration();
                        activity.mSeekBar.setRangeValues(0, length);
                    }
                    activity.initList(data.arrayListBookmark, data.arrayListWbi);
                }
                break;
                // End of play: release focus, run the play-pause morph and show the end dialog.
                case 12 : {
                    activity.changeAudioFocus(false);
                    activity.mPlaying = false;

                    Drawable drawable = activity.mPlayPause.getDrawable();
                    ((Animatable)drawable).start();

                    activity.dialogEndReached();
                }
                break;
                // Feeds the current ms to the chosen engine every 500 ms while a player exists.
                case 13 : {
                    if(activity.player != null) {
                        if (ConfigurationManager.getSubtitlesTrack(activity)) {
                            activity.mediaTimeTrack.onTimedEvent(data.subtitlesIndex, activity.player.getCurrentPosition());
                        } else {
                            activity.mSmiTrack.onTimedEvent(data.subtitlesIndex, activity.player.getCurrentPosition());
                        }
                        activity.playerHandler.sendEmptyMessageDelayed(13, 500);
                    }
                }
                break;
                // Reloads at the chosen quality and saved second.
                case 15 : {
                    activity.playerHandler.sendEmptyMessage(8);
                    activity.setContentsByVideoQuality(data.arrayListMrl.get(activity.videoQualityIndex));
                }
                break;
                // Reloads the current Wbi entry from 0.
                case 16 : {
                    activity.playerHandler.sendEmptyMessage(8);
                    activity.setContentsByWbiIndex(data.arrayListWbi.get(activity.currentWbiIndex));
                }
                break;

                // Allows the next space-bar toggle.
                case 18 : {
                    PRESSED_SPACE_BAR = false;
                }
                break;
            }

        }
    }

    /**
     * Callback for MultiSmiTrack; timing comes from message 13, which calls onTimedEvent with the
     * player position.
     */
    private class  PlayerMediaTimeProvider implements MediaTimeProvider {

        /**
         * Initialises the listener with the file path when one exists, otherwise with the source
         * alone.
         */
        @Override
        public void scheduleUpdate(OnMediaTimeListener timeListener, String source, String filePath, String encode) {
            if(StringUtil.isNotBlank(filePath)) {
                timeListener.initialize(source, filePath, encode);
            }
            else timeListener.initialize(source, encode);
        }

        @Override
        public void scheduleUpdate(OnMediaTimeListener timeListener, final ArrayList<SubtitlesData> parsedData) {
            if(timeListener != null) timeListener.initialize(parsedData);
        }

        @Override
        public void notifyAt(long timeUs, OnMediaTimeListener timeListener) {

        }

        @Override
        public void cancelNotifications(OnMediaTimeListener timeListener) {

        }

        @Override
        public long getCurrentTimeUs(boolean refreshTime, boolean monotonic) throws IllegalStateException {
            return 0;
        }

        @Override
        public void onPrepared(int code) {
            if(code == 0) {
                mExistSubtitles = true;
            }
        }

        /**
         * Code 0: marks subtitles present, fills the language list, reapplies a saved non-zero
         * language and starts the tick loop.
         */
        @Override
        public void onPrepared(int code, final ArrayList<SubtitlesData> parsedData) {
            if(code == 0) {
                mExistSubtitles = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<String> arrLang = new ArrayList<>();
                        for(int i = 0 ; i < parsedData.size() ; i++) {
                            arrLang.add(parsedData.get(i).subtitlesTitle);
                        }
                        mSubtitlesAdapter.setSubtitlesList(arrLang);
                        // Index 0 is the track's default, so only other choices need refreshing.
                        if (data.subtitlesIndex > 0) {
                            mSmiTrack.refreshSubtitles(data.subtitlesIndex);
                        }
                    }
                });
                scheduleSubtitleListener();
            }
        }

        /**
         * Cue text is HTML; it is rendered as styled text.
         */
        @Override
        public void onData(SmiData smiData) {
            mSubtitlesView.setText(Html.fromHtml(smiData.getText()));
        }
    }

    /**
     * Callback for the MediaTimeTrack engine; messages 13 drive it the same way.
     */
    private class  PlayerMediaTimeProvider2 implements kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeProvider {

        @Override
        public void scheduleUpdate(kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeProvider.OnMediaTimeListener timeListener, final ArrayList<SubtitlesData> parsedData) {
            if(timeListener != null) timeListener.initialize(getApplicationContext(), parsedData);
        }
        @Override
        public void cancelNotifications(kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeProvider.OnMediaTimeListener timeListener) {
            if(timeListener != null) timeListener.onStop();
        }
        /**
         * Same flow as the first provider, with languages passed as names.
         */
        @Override
        public void onPrepared(int code, final ArrayList<String> lang_list) {
            if (code == 0) {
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
        /**
         * Renders cue HTML, using compact mode from API 24.
         */
        @Override
        public void onData(SubtitlesCue subtitlesCue) {
            String text = subtitlesCue.getText();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                mSubtitlesView.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT));
            } else{
                mSubtitlesView.setText(Html.fromHtml(text));
            }
        }
    }

	/**
	 * One DRM check: up to 5 tries 5 seconds apart until a non-blank answer arrives.
	 */
	private class DRMTimerTask extends TimerTask {
		@Override
		public void run() {
			HashMap<String, String> params = new HashMap<>();
			params.put("site-id", data.siteID);
			params.put("user-id", data.userID);
			try {
				params.put("ext-info", data.isWbi ? URLEncoder.encode(StringUtil.isNotBlank(data.arrayListWbi.get(currentWbiIndex).extInfo) ? data.arrayListWbi.get(currentWbiIndex).extInfo : "", "UTF-8") : URLEncoder.encode(StringUtil.isNotBlank(data.extInfo) ? data.extInfo : "", "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Status "1", and mode "DRM" for download play or "STREAMING" otherwise.
			params.put("status", "1");
			params.put("mode", isDownloadPlay() ? "DRM" : "STREAMING");
			params.put("device-id", Lib.getDeviceUUID(getApplicationContext()));
			params.put("device-model", Lib.getModelName());
			params.put("device-os", "Android");
			params.put("os-version", Lib.getOsName());
			params.put("app-version", Lib.getAppVersionName(getApplicationContext()));

			// API 22 and below use HttpUrlUtil, later versions HttpUtil; the answer handling is
			// the same.
			for (int i = 0; i < 5; i++) {
				if (Build.VERSION.SDK_INT <= 22) {
					OkHttpResponse r = HttpUrlUtil.with().get2(data.drmURL, null, params);
					if(r != null && r.getHttpResponseBody() != null) {
						String result = new String(r.getHttpResponseBody());
						if(StringUtil.isNotBlank(result)) {
							JSONObject json;
							try {
								json = new JSONObject(result);
							} catch (JSONException e) {
								// Text that is not JSON is checked as a plain "0" refusal.
								parseDRMPlainResponse(result);
								return;
							}
							parseDRMResponse(json);
							return;
						}
					}
				} else {
					OkHttpResponse r = HttpUtil.with().get2(data.drmURL, null, params);
					if(r != null && r.getHttpResponseBody() != null) {
						String result = new String(r.getHttpResponseBody());
						if(StringUtil.isNotBlank(result)) {
							JSONObject json;
							try {
								json = new JSONObject(result);
							} catch (JSONException e) {
								parseDRMPlainResponse(result);
								return;
							}
							parseDRMResponse(json);
							return;
						}
					}
				}
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// Five empty answers show the DRM dialog unless non-DRM auth is allowed.
			if(!ConfigurationManager.getAllowNonDRMAuth(getApplicationContext())) {
				dialogDRMError(null);
			}
		}
	}

	/**
	 * Periodic progress report while the player is playing.
	 */
	class LMSTimerTask2 extends TimerTask {
		@Override
		public void run() {
			if (data == null) return;
			if (StringUtil.isBlank(data.lmsURL)) return;
			// Skipped while paused, finished or without a player.
			if (player == null || mPaused || mFinished)
				return;

			if (!player.isPlaying()) return;

			// LMS이고 네트워크가 연결된 상태가 아니면 진도를 서버로 보내지 않고 저장한다.
			long duration = player.getDuration();
			long current = player.getCurrentPosition();
			// Offline download play saves a "play" record locally instead.
			if (!Lib.isNetworkAvailable(getApplicationContext()) && isDownloadPlay()) {
				saveLmsData(duration, current, "play");
                return;
			}

			if (data != null) {
                // Skipped while the end dialog is up.
                if (mPlayCompleteDialog) return;

                // Local progress is saved before the network attempt.
                saveLMSInfoToLocalDB(duration / 1000, current / 1000, mStudyTime, mMaxTime / 1000);

				// 최대진도 or 시청지속시간을 넘으면 다이얼로그 표시
				if (isUseTimeLimit()) {
					// Past the time limit the dialog pauses and nothing is sent.
					dialogUseTimeLimit(data.useLimitMessage);
					return;
				}

                HashMap<String, String> params = new HashMap<>();
                try {
					// "start" for the first report of a run, "play" after that.
					params.put("mode", firstLmsSend ? "play" : "start");
                    params.put("site-id", data.siteID);
					params.put("user-id", data.userID);
					params.put("ext-info", data.isWbi ? URLEncoder.encode(StringUtil.isNotBlank(data.arrayListWbi.get(currentWbiIndex).extInfo) ? data.arrayListWbi.get(currentWbiIndex).extInfo : "", "UTF-8") : URLEncoder.encode(StringUtil.isNotBlank(data.extInfo) ? data.extInfo : "", "UTF-8"));
					params.put("time-stamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
					params.put("duration-time", String.valueOf(duration / 1000));
					params.put("play-cur-time", String.valueOf(current / 1000));
					params.put("normal-time", String.valueOf(getNormalTime()));
					params.put("rate-time", String.valueOf(getRateTime()));
					params.put("bookmark-list", makeBookmarkList());
					params.put("rate", Lib.formatRateString(mCurrentPlayRate));
					params.put("device-id", Lib.getDeviceUUID(getApplicationContext()));
					params.put("device-model", Lib.getModelName());
					params.put("device-os", "Android");
					params.put("os-version", Lib.getOsName());
					params.put("app-version", Lib.getAppVersionName(getApplicationContext()));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// Accumulators restart from 0 for the next period.
				if(data != null) {
					data.mNormalTime = 0;
					data.mRateTime = 0;
				}
				// Later reports go as "play".
				firstLmsSend = true;

				// Up to 5 tries 5 seconds apart; "1" succeeds, "-1" shows the DRM dialog, anything
				// else retries.
				for (int i = 0; i < 5; i++) {
					if (Build.VERSION.SDK_INT <= 22) {
						OkHttpResponse r = HttpUrlUtil.with().get2(data.lmsURL, null, params);
						if(ConfigurationManager.getDebug(getApplicationContext())) {
							Lib.log(params.toString());
						}
						if (r != null && r.getHttpResponseBody() != null) {
							String result = new String(r.getHttpResponseBody());
							if(ConfigurationManager.getDebug(getApplicationContext())) {
								Lib.log("response: " + result);
							}
							try {
								JSONObject json = new JSONObject(result);
								if(json.has("code")) {
									String code = json.getString("code");
									if (StringUtil.equals(code, "1")) {
										return;
									} else if (StringUtil.equals(code, "-1")) {
										if (json.has("message")) {
											String msg = json.getString("message");
											dialogDRMError(msg);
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
					} else {
						OkHttpResponse r = HttpUtil.with().get2(data.lmsURL, null, params);
						if(ConfigurationManager.getDebug(getApplicationContext())) {
							Lib.log(params.toString());
						}
						if (r != null && r.getHttpResponseBody() != null) {
							String result = new String(r.getHttpResponseBody());
							if(ConfigurationManager.getDebug(getApplicationContext())) {
								Lib.log("response: " + result);
							}
							try {
								JSONObject json = new JSONObject(result);
								if(json.has("code")) {
									String code = json.getString("code");
									if (StringUtil.equals(code, "1")) {
										return;
									} else if (StringUtil.equals(code, "-1")) {
										if (json.has("message")) {
											String msg = json.getString("message");
											dialogDRMError(msg);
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
					}
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
