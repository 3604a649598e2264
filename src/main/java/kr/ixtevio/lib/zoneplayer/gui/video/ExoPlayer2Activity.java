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
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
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
import kr.ixtevio.lib.zoneplayer.interfaces.BottomSheetListener;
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
 * Full-screen player activity built on SimpleExoPlayer. It also receives dialog, authorization,
 * intent-parsing and headset-button callbacks through the interfaces it implements.
 */
public class ExoPlayer2Activity extends AppCompatActivity implements
        BaseDialogListener,
        AuthorizationListener,
        IntentDataParserListener,
        BaseInterface,
        IntentDataDefine,
        MediaButtonIntentReceiver.HeadsetEventListener {

    /**
     * The event codes in this block are pairwise distinct (1, 2 and 4 to 18), so a new code needs
     * an unused value.
     */
    private static final int SHOW_PROGRESS = 2;
    private final static int FADE_OUT = 1;
    private final static int INIT_LIST = 11;
    private final static int CHANGE_VIDEO_QUALITY = 15;
    /**
     * 3600000 is 60 × 60 × 1000, one hour when counted in milliseconds. That is far beyond
     * OVERLAY_TIMEOUT's 8000.
     */
    private final static int OVERLAY_INFINITE = 3600000;
    private static final int BUFFERING_END = 9;
    private static final int BUFFERING_START = 8;
    private static final int CHANGE_WBI_INDEX = 16;
    private static final int END_REACHED = 12;
    private static final int FADE_OUT_INFO = 4;
    private static final int OVERLAY_TIMEOUT = 8000;
    private static final int PERIOD_RATE_TIME = 400;
    private static final int PLAYER_IDLE = 17;
    private static final int PREPARED = 5;
    private static final int PREPARED_ERROR = 7;
    private static final int PREPARED_SEEK = 6;
    private static final int REPEAT_MODE = 10;
    private static final int RESET_PRESSED_SPACE_BAR = 18;
    private static final int SCHEDULE_CHECK_PLAY_ALERT = 14;
    private static final int SCHEDULE_SUBTITLE = 13;
    /**
     * Surface modes overlap in value with the event codes above: 4 is both SURFACE_16_9 and
     * FADE_OUT_INFO, and 3 is both SURFACE_FILL and SURFACE_SIZE. The two sets must never be
     * passed for one another.
     */
    private static final int SURFACE_16_9 = 4;
    private static final int SURFACE_4_3 = 5;
    private static final int SURFACE_BEST_FIT = 0;
    private static final int SURFACE_FILL = 3;
    private static final int SURFACE_FIT_HORIZONTAL = 1;
    private static final int SURFACE_FIT_VERTICAL = 2;
    private static final int SURFACE_ORIGINAL = 6;
    private static final int SURFACE_SIZE = 3;
    private static final int SYSTEM_UI = 40;
    private static final int THRESHOLD = 80;
    /**
     * 0.4F equals PERIOD_RATE_TIME's 400 divided by 1000, so changing one without the other breaks
     * that match.
     */
    private static final float UNIT_RATE_TIME = 0.4F;
    /**
     * Being static, this one value is shared by every instance of this activity in the process and
     * outlives any single instance.
     */
    private static ZonePlayerData data;
    /**
     * This is static and mutable despite its constant-style name, so a change made by one instance
     * is seen by all of them.
     */
    private static boolean PRESSED_SPACE_BAR = false;
    /**
     * These finals have no initializer, so Java requires each to be assigned exactly once in every
     * constructor.
     */
    final float RATE_MIN;
    final float RATE_MAX;
    final float RATE_MAX_4X;
    final float SCALE_MIN;
    final float SCALE_MAX;
    int currentWbiIndex;
    DefaultTrackSelector trackSelector;
    AdaptiveTrackSelection.Factory videoTrackSelectionFactory;
    int videoRendererIndex;
    MediaSource mediaSource;
    SimpleExoPlayer player;
    private SurfaceView surfaceView;
    private FrameLayout surfaceFrame;
    private SurfaceHolder surfaceHolder;
    private int mVideoWidth;
    private int mVideoHeight;
    private boolean mRepeatMode;
    private boolean mLocked;
    private int mAudioMax;
    private boolean isMultiTouch;
    private boolean firstLmsSend;
    private Toast mToast;
    private PopupWindow mPwMoreMenu;
    private DisplayMetrics mScreen;
    private int mScreenWidth;
    private int mScreenHeight;
    /**
     * New instances start in best-fit mode (0).
     */
    private int mCurrentSize = SURFACE_BEST_FIT;
    private long mPlaySeekPosition;
    private int mCurrentPosition;
    private MediaTimeTrack mediaTimeTrack;
    private String mCurrentSourceURL;
    private MultiSmiTrack mSmiTrack;
    private boolean mExistSubtitles;
    private AudioManager mAudioManager;
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener;
    private StrokeTextView mTime;
    private StrokeTextView mDuration;
    private StrokeTextView mZoomText;
    private StrokeTextView mTitle;
    private View mBackgroundLayout;
    private boolean mNetworkAllowed;
    private int mGestureDownVolume;
    private float mGestureDownBrightness;
    private boolean mUseMaxTime;
    private boolean mDisplayRemainingTime;
    private float mVol;
    private boolean mShowing;
    private boolean mNetworkChangeAlert;
    // fading effects
    private Animation mFadeIn;
    private Animation mFadeOut;
    private Animation mLeftEnter;
    // player lock view
    private ImageView mLock;
    private ImageView mFinish;
    private View mRotation;
    private long previousStudyTime;
    private int restoreVolume;
    private boolean sentLastLms;
    private boolean mBuffering;
    private long mStudyTime;
    // playback repeat view
    private ImageView mRepeat;
    private long mRepeatStart;
    private long mRepeatEnd;
    // subtitles view
    private StrokeTextView mSubtitlesView;
    // scaling view
    private ImageView mRatio;
    private View mZoom;
    private ImageView mZoomReset;
    private TextView mInfo;
    private long mMaxTime;
    private boolean mFinished;
    private NetworkStateReceiver netStateReceiver;
    private HeadsetStateReceiver headsetReceiver;
    private HDMIPluggedReceiver hdmiReceiver;
    private ContentsDatabase2 cb;
    private PlayerDialog dialog;
    private String infoURL;
    private boolean isViewCaptureAlert;
    private boolean isViewClosedCaption;
    boolean isViewDialog;
    private boolean isViewMiracastAlert;
    private boolean isViewScale;
    View layoutSubtitles;
    View layoutVideoQuality;
    private ListView listViewWbi;
    private BookmarkAdapter mBookmarkAdapter;
    private View mBookmarkAdd;
    private View mBookmarkList;
    private BookmarkSimpleList mBookmarkSimpleList;
    protected Dialog mBrightnessDialog;
    private boolean mChangeBrightness;
    private boolean mChangePosition;
    private boolean mChangeVolume;
    private TextView mDecoder;
    protected ImageView mDialogBrightnessImageView;
    protected ProgressBar mDialogBrightnessProgressBar;
    protected TextView mDialogBrightnessTextView;
    protected TextView mDialogCurrentTime;
    protected ImageView mDialogIcon;
    protected TextView mDialogSeekTime;
    protected ImageView mDialogVolumeImageView;
    protected ProgressBar mDialogVolumeProgressBar;
    protected TextView mDialogVolumeTextView;
    private boolean mDragging;
    private View mFastForward;
    private View mFastRewind;
    private ListView mListViewBookmark;
    private ProgressBar mLoading;
    private MediaRouter mMediaRouter;
    private MediaRouter.SimpleCallback mMediaRouterCallback;
    private MediaSessionCompat mMediaSessionCompat;
    private View mMore;
    private View mOverlayController;
    private View mOverlayControllerLeft;
    private View mOverlayControllerRight;
    private View mOverlayProgress;
    private boolean mPaused;
    private boolean mPlayCompleteDialog;
    private ImageView mPlayPause;
    private boolean mPlaySeek;
    private boolean mPlaying;
    private boolean mPrepared;
    protected Dialog mProgressDialog;
    private PopupWindow mPwBookmark;
    private PopupWindow mPwSubtitles;
    private TextView mRate;
    private boolean mReturnToPopup;
    private RangeSeekBar<Integer> mSeekBar;
    private int mSkipTime;
    private SubtitlesLangAdapter mSubtitlesAdapter;
    private Timer mTimerRateTime;
    private float mTouchX;
    private float mTouchY;
    private TextView mTvRotation;
    private TextView mTvSkipTime;
    protected Dialog mVolumeDialog;
    boolean needHoldPlayer;
    boolean needHoldProcess;
    private float newDist;
    private float oldDist;
    float playerBrightness;
    private PopupWindow pwWbi;
    private double resizeHeight;
    private float resizeScale;
    private double resizeWidth;
    View skipNext;
    View skipPrev;
    private ZonePlayerData tempData;
    Timer timerAuth;
    Timer timerDRM;
    Timer timerDetectCapture;
    Timer timerLMS;
    Timer timerTimes;
    TextView tvSubtitlesTitle;
    TextView tvVideoQuality;
    View videoQualityBottom;
    int videoQualityIndex;
    View viewSubtitlesAbove;
    PowerManager.WakeLock wakeLock;
    private WbiAdapter wbiAdapter;
    private View wbiList;
    private float mCurrentPlayRate;
    private float mCurrentRateMax;
    private int mUiVisibility;
    private PlayerMediaTimeProvider mMediaTimeProvider;
    private PlayerMediaTimeProvider2 mediaTimeProvider2;
    private SubtitlesFileManager mSubtitlesFileMgr;
    /**
     * Like the other final handler and listener fields below, this must be assigned in every
     * constructor and cannot be replaced afterwards.
     */
    private final Handler playerHandler;
    private final MediaSessionCompat.Callback mMediaSessionCallback2;
    private View.OnTouchListener mOnTouch;
    private final SingleChoiceDialogListener mDecoderSettingListener;
    private final SingleChoiceDialogListener videoQualityListener;
    private final EditTextDialogListener mSkipSettingListener;
    private final SingleChoiceDialogListener mRotationSettingListener;
    private final SurfaceHolder.Callback mSurfaceCallback;
    AnalyticsListener analyticsListener;
    Player.EventListener mPlayerEventListener2;
    private final Player.EventListener mPlayerEventListener;
    private final MediaPlayer.OnErrorListener mErrorListener;
    private final MediaPlayer.OnSeekCompleteListener mSeekCompleteListener;
    private final MediaPlayer.OnCompletionListener mCompletionListener;
    private final RangeSeekBar.OnRangeSeekBarChangeListener mSeekBarListener;
    private final SeekBar.OnSeekBarChangeListener mSeekListener;
    private final View.OnClickListener wbiListListener;
    private final View.OnClickListener mMoreMenuListener;
    private final View.OnClickListener mBookmarkAddListener;
    private final View.OnClickListener mBookmarkListListener;
    private final WbiSelectListener wbiSelectListener;
    private final BookmarkSelectListener mBookMarkSelectListener;
    private final BookmarkDeleteListener mBookMarkDeleteListener;
    private final IndexSelectListener mIndexSelectListener;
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
    private final View.OnClickListener soundPlayerListener;
    private final BottomSheetListener mMoreBottomSheetListener;
    private final View.OnClickListener mRatioListener;
    private final View.OnClickListener mFinishListener;
    private final View.OnClickListener mRepeatListener;
    private final View.OnClickListener mRemainingTimeListener;
    private final View.OnClickListener mSubtitlesMenuListener;
    private final View.OnClickListener mSubtitlesListener;

    /**
     * Reacts to an external display being connected by pausing playback and showing the mirroring
     * alert. It reads the outer activity's player, which may be null when a broadcast arrives.
     */
    private class HDMIPluggedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent is ignored rather than read.
            if (intent != null) {
                String action = intent.getAction();
                // Two actions are accepted: the platform's own HDMI action and a vendor-specific
                // one. Both carry the boolean "state" extra read below.
                if (StringUtil.equals(action, "android.intent.action.HDMI_PLUGGED")
                        || StringUtil.equals(action, "com.sonyericsson.intent.action.HDMI_EVENT")) {
                    // A missing extra gives false and is treated as a disconnect, which is
                    // ignored. Only a connect (true) pauses and alerts.
                    boolean state = intent.getBooleanExtra("state", false);
                    if (state) {
                        // The player is paused only if it is playing. The alert below is shown on
                        // every connect, even when playback was already paused.
                        if (player != null && player.getPlayWhenReady()) {
                            ExoPlayer2Activity.this.pausePlay();
                        }
                        dialogMiracastDetect();
                    }
                }
            }
        }
    }

    /**
     * Pauses when audio is about to become noisy and resumes when a headset is plugged in. Every
     * player access is null-checked because broadcasts can arrive while player is null.
     */
    private class HeadsetStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent1) {
            if (intent1 != null) {
                String action = intent1.getAction();
                // The state extra is read for every action but only used for HEADSET_PLUG. A
                // missing extra gives 0, which counts as unplugged, so nothing resumes.
                int state = intent1.getIntExtra("state", 0);
                if (action != null) {
                    // AUDIO_BECOMING_NOISY arrives when output is about to move back to the
                    // built-in speaker, so playback is paused before sound leaks out. Clearing
                    // playWhenReady pauses without releasing the player, so the position is kept.
                    if (action.equalsIgnoreCase("android.media.AUDIO_BECOMING_NOISY")) {
                        if (player != null && player.getPlayWhenReady()) {
                            player.setPlayWhenReady(false);
                        }
                    } else if (action.equalsIgnoreCase("android.intent.action.HEADSET_PLUG")) {
                        // a non-zero state means a headset was plugged in
                        if (state != 0) {
                            // This resumes whenever the player is paused, including a pause the
                            // user made by hand. The check stops a repeated plug event from
                            // setting the flag again.
                            if (player != null && !player.getPlayWhenReady()) {
                                player.setPlayWhenReady(true);
                            }
                        }
                    }
                }
            }
        }
    }
}
