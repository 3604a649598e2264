package kr.ixtevio.lib.zoneplayer.gui.video;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRouter;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import java.util.Timer;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.BookmarkSimpleList;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.BookmarkDeleteListener;
import kr.ixtevio.lib.zoneplayer.interfaces.BookmarkSelectListener;
import kr.ixtevio.lib.zoneplayer.interfaces.EditTextDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.IndexSelectListener;
import kr.ixtevio.lib.zoneplayer.interfaces.SingleChoiceDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.SubtitlesLangSelectListener;
import kr.ixtevio.lib.zoneplayer.interfaces.WbiSelectListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.subtitles.MultiSmiTrack;
import kr.ixtevio.lib.zoneplayer.subtitles.SubtitlesFileManager;
import kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeTrack;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.BookmarkAdapter;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.PlayerDialog;
import kr.ixtevio.lib.zoneplayer.widget.RangeSeekBar;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;
import kr.ixtevio.lib.zoneplayer.widget.SubtitlesLangAdapter;
import kr.ixtevio.lib.zoneplayer.widget.WbiAdapter;

/**
 * Full-screen video player that drives android.media.MediaPlayer into a SurfaceView. It adds
 * overlay controls, touch gestures for volume, brightness and position, subtitles, bookmarks, and
 * headset and HDMI handling.
 */
public class MediaPlayer2Activity extends AppCompatActivity implements BaseDialogListener,
        AuthorizationListener, IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener{

    /**
     * 8000 ms is 8 seconds.
     */
    private static final int OVERLAY_TIMEOUT = 8000;
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, one hour, far longer than OVERLAY_TIMEOUT.
     */
    private static final int OVERLAY_INFINITE = 60 * 60 * 1000;

    //min max
    final float RATE_MIN;
    final float RATE_MAX;
    final float RATE_MAX_4X;

    final float SCALE_MIN;
    final float SCALE_MAX;

    private float mCurrentPlayRate;
    private float mCurrentRateMax;

    /**
     * These codes must stay distinct from one another; two equal values could not be told apart
     * wherever they are compared.
     */
    private static final int FADE_OUT = 1;	// Controls
    private static final int SHOW_PROGRESS = 2;
    private static final int FADE_OUT_INFO = 4;

    private static final float UNIT_RATE_TIME = 0.4f;
    /**
     * Numerically the same span as UNIT_RATE_TIME: 0.4 s equals 400 ms.
     */
    private static final int PERIOD_RATE_TIME = 400;

    private static final int PREPARED = 5;
    private static final int PREPARED_SEEK = 6;
    private static final int PREPARED_ERROR = 7;

    private static final int BUFFERING_START = 8;
    private static final int BUFFERING_END = 9;

    private static final int REPEAT_MODE = 10;
    private static final int INIT_LIST = 11;
    private static final int END_REACHED = 12;
    private static final int SCHEDULE_SUBTITLE = 13;
    private static final int SCHEDULE_CHECK_PLAY_ALERT = 14;
    private static final int CHANGE_VIDEO_QUALITY = 15;
    private static final int CHANGE_WBI_INDEX = 16;

    private static final int RESET_PRESSED_SPACE_BAR = 18;

    private static final int THRESHOLD = 80;
    private static final int SYSTEM_UI = 40;

    /**
     * Static, so one value is shared by every instance of this activity and outlives any single
     * instance. A newly created activity sees what the previous one left here until it assigns its
     * own.
     */
    private static ZonePlayerData data;

    private ContentsDatabase2 cb;
    private String infoURL;

    private ZonePlayerData tempData;
    private String mCurrentSourceURL;
    private int mCurrentPosition;
    View skipPrev, skipNext;
    TextView tvVideoQuality, tvSubtitlesTitle;
    View layoutVideoQuality;
    View layoutSubtitles, viewSubtitlesAbove;
    View videoQualityBottom;
    int currentWbiIndex;
    int videoQualityIndex;
    private ListView listViewWbi;
    private WbiAdapter wbiAdapter;

    boolean isViewDialog;
    private boolean isViewClosedCaption;

    private View mOverlayController, mOverlayControllerLeft, mOverlayControllerRight;
    private ImageView mRepeat;
    private long mRepeatStart, mRepeatEnd;
    private boolean mRepeatMode;

    private MediaSessionCompat mMediaSessionCompat;
    private MediaRouter mMediaRouter;
    private MediaRouter.SimpleCallback mMediaRouterCallback;

    private ImageView mLock;
    private View mOverlayProgress;
    private StrokeTextView mTitle;
    private StrokeTextView mTime;
    private StrokeTextView mDuration;
    private TextView mInfo;
    private boolean mShowing;
    private boolean mDragging;
    private boolean mDisplayRemainingTime;
    private boolean mPaused;
    private boolean mUseMaxTime;
    private int mUiVisibility;
    private long mStudyTime, previousStudyTime;
    private float resizeScale;
    private boolean mLocked;
    float playerBrightness;

    private StrokeTextView mSubtitlesView;
    private double resizeWidth;
    private double resizeHeight;
    private MultiSmiTrack mSmiTrack;
    private boolean isMultiTouch;

    private float mTouchX, mTouchY;
    private float oldDist, newDist;
    private float mVol;
    private float mGestureDownBrightness;

    // 滑动改变音量相关
    private AudioManager mAudioManager;
    private int mAudioMax;
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener;
    private NetworkStateReceiver netStateReceiver;
    private HeadsetStateReceiver headsetReceiver;
    private HDMIPluggedReceiver hdmiReceiver;
    private Toast mToast;
    private boolean mChangeVolume;
    private boolean mChangePosition;
    private boolean mChangeBrightness;
    private boolean mNetworkAllowed;
    private boolean mPlaySeek;
    private int mGestureDownVolume;
    private boolean needHoldProcess;
    private boolean mPlayCompleteDialog;
    private boolean mNetworkChangeAlert;
    private boolean isViewScale;
    private boolean isViewMiracastAlert;

    private long mPlaySeekPosition;
    private int mSkipTime;

    protected Dialog mProgressDialog;
    protected TextView mDialogCurrentTime;
    protected TextView mDialogSeekTime;
    protected ImageView mDialogIcon;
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

    private ProgressBar mLoading;

    private ImageView mFinish;
    private ImageView mPlayPause, mRatio;
    private TextView mRate, mDecoder;

    private PlayerDialog dialog;

    private RangeSeekBar<Integer> mSeekBar;
    private boolean mFinished;
    private boolean mPlaying;
    private boolean mBuffering;

    private boolean mPrepared;
    private long mMaxTime;

    private Animation mFadeIn;
    private Animation mFadeOut;
    private Animation mLeftEnter;

    /**
     * The pop-up window that is displayed in the bookmark list of the icon feature.
     */
    private PopupWindow mPwBookmark;
    private ListView mListViewBookmark;
    private BookmarkSimpleList mBookmarkSimpleList;
    private BookmarkAdapter mBookmarkAdapter;
    private PopupWindow pwWbi;
    private View wbiList;
    /**
     * The pop-up window that is displayed while selecting the closed caption icon.
     */
    private PopupWindow mPwSubtitles;
    private SubtitlesLangAdapter mSubtitlesAdapter;

    private View mFastForward, mFastRewind, mBookmarkAdd, mBookmarkList, mMore, mRotation, mZoom;
    private ImageView mZoomReset;
    private StrokeTextView mZoomText;

    private TextView mTvRotation, mTvSkipTime;

    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private FrameLayout surfaceFrame;
    private MediaPlayer player;

    private PopupWindow mPwMoreMenu;

    private PlayerMediaTimeProvider mMediaTimeProvider;
    private PlayerMediaTimeProvider2 mediaTimeProvider2;
    private MediaTimeTrack mediaTimeTrack;

    private boolean mExistSubtitles;
    private SubtitlesFileManager mSubtitlesFileMgr;

    private DisplayMetrics mScreen;
    private int mScreenWidth, mScreenHeight;

    private int mVideoWidth, mVideoHeight;

    private int restoreVolume;
    /**
     * Display modes run from 0 to 6. mCurrentSize starts at 0, which is SURFACE_BEST_FIT.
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

    private boolean mReturnToPopup;

    private boolean firstLmsSend;

    private boolean sentLastLms;

    /**
     * java.util.Timer runs its tasks on its own background thread, so any view change from them
     * must be passed to the main thread. A cancelled Timer accepts no new tasks and has to be
     * replaced.
     */
    Timer timerAuth;
    Timer timerDRM;
    Timer timerDetectCapture;
    Timer timerLMS;
    Timer timerTimes;
    private Timer mTimerRateTime;
    /**
     * An acquired WakeLock must later be released, or the device stays awake after playback ends.
     */
    PowerManager.WakeLock wakeLock;

    private final Handler playerHandler;

    private View mBackgroundLayout;

    /**
     * Static like data, so the flag is shared across instances and is not reset when the activity
     * is recreated. Only an explicit assignment changes it.
     */
    private static boolean PRESSED_SPACE_BAR = false;

    /**
     * The handler, listeners and callbacks declared final without a value are blank finals. Every
     * constructor must assign each one exactly once before it returns, or the class does not
     * compile.
     */
    private final MediaSessionCompat.Callback mMediaSessionCallback2;

    private View.OnTouchListener mOnTouch;

    private final WbiSelectListener wbiSelectListener;
    private final BookmarkSelectListener mBookMarkSelectListener;
    private final BookmarkDeleteListener mBookMarkDeleteListener;

    private final IndexSelectListener mIndexSelectListener;

    private boolean isViewCaptureAlert;

    private final SingleChoiceDialogListener mDecoderSettingListener;
    private final SingleChoiceDialogListener videoQualityListener;
    private final EditTextDialogListener mSkipSettingListener;
    private final SingleChoiceDialogListener mRotationSettingListener;

    private final MediaPlayer.OnVideoSizeChangedListener mVideoSizeChangeListener;

    private final MediaPlayer.OnPreparedListener mPreparedListener;

    private final MediaPlayer.OnErrorListener mErrorListener;

    private final SurfaceHolder.Callback mSurfaceCallback;

    private final MediaPlayer.OnCompletionListener mCompletionListener;

    private final MediaPlayer.OnSeekCompleteListener mSeekCompleteListener;

    private final RangeSeekBar.OnRangeSeekBarChangeListener mSeekBarListener;
    private final SeekBar.OnSeekBarChangeListener mSeekListener;

    private final View.OnClickListener wbiListListener;
    private final View.OnClickListener mMoreMenuListener;
    private final View.OnClickListener mBookmarkAddListener;
    private final View.OnClickListener mBookmarkListListener;
    private final View.OnClickListener skipPrevListener;
    private final View.OnClickListener skipNextListener;
    private final View.OnClickListener mFastRewindListener;
    private final View.OnClickListener mFastForwardListener;
    private final View.OnClickListener mPlayPauseListener;
    private final View.OnClickListener mLockListener;
    private final View.OnClickListener mClosedCaptionListener;

    private final SubtitlesLangSelectListener mLangSelectedListener;

    private final View.OnClickListener mZoomResetListener;
    private final View.OnClickListener mPopupPlayerStartListener;
    private final View.OnClickListener mRatioListener;
    private final View.OnClickListener mFinishListener;
    private final View.OnClickListener mRepeatListener;
    private final View.OnClickListener mRemainingTimeListener;
    private final View.OnClickListener mSubtitlesMenuListener;
    private final View.OnClickListener mSubtitlesListener;

    /**
     * Pauses playback when output is about to become noisy and restarts it when a headset is
     * plugged in.
     */
    private class HeadsetStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                // Read for both actions. The default 0 makes a missing extra count as unplugged,
                // so nothing is started.
                int state = intent.getIntExtra("state", 0);

                // 拔出耳机的动作
                if (action.equalsIgnoreCase(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                    // player may be null when the broadcast arrives; checking first keeps the
                    // receiver from throwing.
                    if (player != null && player.isPlaying()) {
                        player.pause();
                    }
                } else if (action.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)) { // 耳机插入
                    // For ACTION_HEADSET_PLUG, state 0 means unplugged and 1 means plugged.
                    // Playback resumes only on plug-in, and only when a player exists and is not
                    // already playing.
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
     * On an HDMI connection, pauses any running playback and then calls dialogMiracastDetect().
     */
    private class HDMIPluggedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                final String action = intent.getAction();

                // Two action strings are accepted for the same HDMI event, and both are read the
                // same way through a boolean "state" extra.
                if (StringUtil.equals(action, "android.intent.action.HDMI_PLUGGED") || StringUtil.equals(action, "com.sonyericsson.intent.action.HDMI_EVENT")) {
                    // Defaults to false, so a missing extra or a disconnect is ignored; only a
                    // connection triggers a reaction.
                    final boolean state = intent.getBooleanExtra("state", false);
                    if (state) {
                        if (player != null) {
                            if (player.isPlaying()) {
                                pausePlay();
                            }
                        }
                        // Shown on every reported connection, whether or not anything was playing;
                        // pausePlay() runs only while the player is playing.
                        dialogMiracastDetect();
                    }
                }
            }
        }
    }

}
