/*
 * Plays one lecture, or a list of chapters, full screen with ExoPlayer, and runs the overlay
 * controls, touch gestures, bookmarks, subtitles, repeat sections and the study reports sent to
 * LMS, DRM and auth endpoints. onResume calls loadInitializer, whose InitializeAsyncTask fills the
 * static data from the intent and picks a source URL; preparePlayBack and setPlayReady then
 * prepare the media and seek. Player callbacks post numbered messages to MediaPlayerHandler, and
 * message 5, posted when playback becomes ready outside a seek, starts the study, rate, LMS, DRM,
 * auth and capture timers. Leaving an item or the screen goes through stopAllTimerScheduler, which
 * sends the final report and cancels those timers.
 */
package kr.ixtevio.lib.zoneplayer.gui.video;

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
import android.util.Pair;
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
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.ErrorMessageProvider;
import com.google.android.exoplayer2.util.Util;
import java.io.File;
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
import kr.ixtevio.lib.zoneplayer.interfaces.BottomSheetListener;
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

public class ExoPlayer2Activity extends AppCompatActivity implements
        BaseDialogListener,
        AuthorizationListener,
        IntentDataParserListener,
        BaseInterface,
        IntentDataDefine,
        MediaButtonIntentReceiver.HeadsetEventListener {

    /**
     * Handler message code for the progress refresh. MediaPlayerHandler and every sender use the
     * literal numbers, so these names only document the codes; changing a value here changes
     * nothing.
     */
    private static final int SHOW_PROGRESS = 2;
    private final static int FADE_OUT = 1;
    private final static int INIT_LIST = 11;
    private final static int CHANGE_VIDEO_QUALITY = 15;
    /**
     * One hour in milliseconds. It is passed as an overlay timeout so the controls stay up while
     * the seek bar is dragged or a popup menu is open.
     */
    private final static int OVERLAY_INFINITE = 3600000;
    private static final int BUFFERING_END = 9;
    private static final int BUFFERING_START = 8;
    private static final int CHANGE_WBI_INDEX = 16;
    private static final int END_REACHED = 12;
    private static final int FADE_OUT_INFO = 4;
    /**
     * Default overlay auto-hide delay in milliseconds. The showOverlay(8000) calls use the same
     * number as a literal.
     */
    private static final int OVERLAY_TIMEOUT = 8000;
    /**
     * RateTimerTask runs every 400 ms and adds 0.4 s of wall time per tick, which matches these
     * two constants.
     */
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
     * Values of mCurrentSize, read by changeSurfaceSize. mRatioListener steps from 0 to 6 and then
     * wraps to 0, so these numbers set the order in which the ratio button cycles.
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
    /**
     * Swipe distance in pixels that turns a touch into a seek, volume or brightness gesture.
     * mOnTouch uses the literal 80.
     */
    private static final int THRESHOLD = 80;
    private static final float UNIT_RATE_TIME = 0.4F;
    /**
     * Shared description of the content now playing. setContentsData or InitializeAsyncTask sets
     * it, and the timer tasks, the static handler and the popup handoff read it. Because it is
     * static it outlives this activity instance, so a later instance sees what the last one left
     * in it.
     */
    private static ZonePlayerData data;
    /**
     * Debounces the space bar. It is set on the first key-up and cleared by handler message 18
     * four seconds later, so further presses inside that window are ignored.
     */
    private static boolean PRESSED_SPACE_BAR = false;
	/**
	 * Playback rate bounds. setRateDelta checks against 0.5 and mCurrentRateMax, and initView
	 * raises mCurrentRateMax to 4 when 4x playback is allowed.
	 */
	final float RATE_MIN = 0.5f;
	final float RATE_MAX = 2.0f;
	final float RATE_MAX_4X = 4f;
	final float SCALE_MIN = 0.5f;
	final float SCALE_MAX = 2.0f;
    /**
     * Index into data.arrayListWbi of the chapter now playing. After a pause it is restored from
     * the saved pause index.
     */
    int currentWbiIndex;
    DefaultTrackSelector trackSelector;
    AdaptiveTrackSelection.Factory videoTrackSelectionFactory;
    /**
     * Index of the first video renderer that has tracks, found in onTracksChanged. Sound mode
     * disables exactly this renderer.
     */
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
	// player for touch control
	private boolean isMultiTouch = false;
    /**
     * False until the first send of a periodic LMS run. LMSTimerTask2 therefore sends mode "start"
     * once and "play" after that, and startLMSSend resets it for each run.
     */
    private boolean firstLmsSend;
    private Toast mToast;
    private PopupWindow mPwMoreMenu;
    private DisplayMetrics mScreen;
    private int mScreenWidth = 0;
    private int mScreenHeight;
    private int mCurrentSize = SURFACE_BEST_FIT;
    /**
     * Start position in milliseconds. preparePlayBack derives it from a string of whole seconds.
     */
    private long mPlaySeekPosition;
    /**
     * Last position in milliseconds read by setOverlayProgress. The popup and sound-mode handoffs
     * convert it to seconds.
     */
    private int mCurrentPosition;
	/**
	 * Two subtitle engines. ConfigurationManager.getSubtitlesTrack decides which one receives the
	 * parsed files and the timed updates.
	 */
	private MediaTimeTrack mediaTimeTrack = new MediaTimeTrack();
	private String mCurrentSourceURL = null;
	private MultiSmiTrack mSmiTrack = new MultiSmiTrack();
	/**
	 * Set by the subtitle providers when parsing succeeds. It gates subtitle scheduling, the
	 * subtitles popup and the subtitle layout changes made in showOverlay and hideOverlay.
	 */
	private boolean mExistSubtitles = false;
    private AudioManager mAudioManager;
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener;
    private StrokeTextView mTime;
    private StrokeTextView mDuration;
    private StrokeTextView mZoomText;
    private StrokeTextView mTitle;
    private View mBackgroundLayout;
    /**
     * Computed on each load in loadInitializer and reset to false right after it is used.
     */
    private boolean mNetworkAllowed;
    private int mGestureDownVolume;
    private float mGestureDownBrightness;
	/**
	 * When true, forward seeks past mMaxTime are clamped to it. setMaxTime sets it from
	 * data.progressTime.
	 */
	private boolean mUseMaxTime = false;
	private boolean mDisplayRemainingTime = false;
    private float mVol;
    private boolean mShowing;
    private boolean mNetworkChangeAlert = false;
    // fading effects
    private Animation mFadeIn;
    private Animation mFadeOut;
    private Animation mLeftEnter;
    // player lock view
    private ImageView mLock;
    private ImageView mFinish;
    private View mRotation;
    private long previousStudyTime;
    /**
     * Music-stream volume captured at start. completeDestroy writes it back when hardware restore
     * is enabled.
     */
    private int restoreVolume;
    /**
     * Becomes true once the final "end" LMS report has started, so startSingleLMSSend runs at most
     * once per prepared item. setPlayReady and loadInitializer clear it.
     */
    private boolean sentLastLms;
    /**
     * True from seekTo until handler message 9. While it is set, setOverlayProgress returns 0 and
     * a READY state does not repost message 5.
     */
    private boolean mBuffering;
	/**
	 * Seconds of playback counted by TimesTimerTask. It is seeded from data.studyTime and reported
	 * as study time.
	 */
	private long mStudyTime = 0;
    // playback repeat view
    private ImageView mRepeat;
    /**
     * Repeat section bounds in milliseconds, filled by setRepeatSection. Both become -1 when the
     * section is cleared.
     */
    private long mRepeatStart;
    private long mRepeatEnd;
    // subtitles view
    private StrokeTextView mSubtitlesView;
    // scaling view
    private ImageView mRatio;
    private View mZoom;
    private ImageView mZoomReset;
    private TextView mInfo;
	/**
	 * Furthest position reached, in milliseconds. TimesTimerTask raises it, and forward seeks are
	 * clamped to it when mUseMaxTime is set.
	 */
	private long mMaxTime = 0;
    /**
     * Set by finishActivity. Once it is true the timer tasks stop counting and sending.
     */
    private boolean mFinished;
    private NetworkStateReceiver netStateReceiver;
    private HeadsetStateReceiver headsetReceiver;
    private HDMIPluggedReceiver hdmiReceiver;
    private ContentsDatabase2 cb;
    private PlayerDialog dialog;
    private String infoURL;
    private boolean isViewCaptureAlert;
    private boolean isViewClosedCaption;
	boolean isViewDialog = false;
    private boolean isViewMiracastAlert = false;
	/**
	 * True once a pinch has changed the scale. From then on, one-finger moves pan the surface
	 * instead of starting gestures.
	 */
	private boolean isViewScale = false;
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
    /**
     * Set when an end-of-play dialog is shown, so dialogEndReached and RequestContentsAsyncTask do
     * not stack a second one. While it is set, the auth ping and the LMS timer task also skip
     * their sends.
     */
    private boolean mPlayCompleteDialog;
    private ImageView mPlayPause;
    private boolean mPlaySeek;
    private boolean mPlaying;
    private boolean mPrepared;
    protected Dialog mProgressDialog;
    private PopupWindow mPwBookmark;
    private PopupWindow mPwSubtitles;
    private TextView mRate;
    /**
     * Set when playback comes back from the popup player. It lets the next seekTo pass the
     * 10-seconds-from-end clamp once.
     */
    private boolean mReturnToPopup;
    private RangeSeekBar<Integer> mSeekBar;
    /**
     * Fast forward and rewind step in seconds. mSkipSettingListener keeps it between 5 and 60.
     */
    private int mSkipTime;
    private SubtitlesLangAdapter mSubtitlesAdapter;
    private Timer mTimerRateTime;
    /**
     * Touch-down origin. When panning, it is offset by the surface position so the surface follows
     * the finger.
     */
    private float mTouchX = 0.0f;
    private float mTouchY = 0.0f;
    private TextView mTvRotation;
    private TextView mTvSkipTime;
    protected Dialog mVolumeDialog;
	/**
	 * needHoldPlayer keeps onPause and completeDestroy from releasing the player once it has been
	 * handed to the foreground service. needHoldProcess is cleared at the end of completeDestroy.
	 */
	boolean needHoldPlayer = false;
	boolean needHoldProcess = false;
    /**
     * Finger distances from the last two pinch move events. doResizeScale compares them to decide
     * between zooming in and zooming out.
     */
    private float newDist;
    private float oldDist;
    float playerBrightness;
    private PopupWindow pwWbi;
    /**
     * Surface size from the last changeSurfaceSize call. changeSurfaceScale multiplies this base
     * by resizeScale.
     */
    private double resizeHeight;
    private float resizeScale;
    private double resizeWidth;
    View skipNext;
    View skipPrev;
    /**
     * Next lecture fetched by RequestContentsAsyncTask. InitializeAsyncTask uses it instead of
     * parsing the intent, then clears it.
     */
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
	private float mCurrentPlayRate = 1f;
	private float mCurrentRateMax = RATE_MAX;
	private int mUiVisibility = -1;
	private PlayerMediaTimeProvider mMediaTimeProvider = new PlayerMediaTimeProvider();
	private PlayerMediaTimeProvider2 mediaTimeProvider2 = new PlayerMediaTimeProvider2();
	private SubtitlesFileManager mSubtitlesFileMgr = new SubtitlesFileManager(this);
    /**
     * Delivers the numbered messages to MediaPlayerHandler. Timers and callbacks post here rather
     * than touching views themselves.
     */
    private final Handler playerHandler = new MediaPlayerHandler(this);
	/**
	 * Hardware media-button callback registered by initMediaSession. Play, pause and play-pause
	 * all toggle according to getPlayWhenReady, so a play key pressed on a playing player pauses
	 * it.
	 */
	private final MediaSessionCompat.Callback mMediaSessionCallback2 = new MediaSessionCompat.Callback()
	{
		@Override
		public boolean onMediaButtonEvent(Intent mediaButtonEvent)
		{
			if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
				KeyEvent event = (KeyEvent) mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				// Only key-down events act. Key-up and other actions return false, and intents
				// that are not media-button intents fall through to the default handling.
				if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (event.getKeyCode()) {
						case KeyEvent.KEYCODE_MEDIA_PLAY:
						case KeyEvent.KEYCODE_MEDIA_PAUSE:
						case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
							if (player != null) {
								if (player.getPlayWhenReady()) {
									pausePlay();
								} else {
									resumePlay();
								}
							}
							return true;
						// these keys are consumed without any action
						case KeyEvent.KEYCODE_MEDIA_STOP:
						case KeyEvent.KEYCODE_MEDIA_NEXT:
						case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
						case KeyEvent.KEYCODE_MEDIA_REWIND:
						case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
							return true;
						default:
							return false;
					}
				}
			}
			return super.onMediaButtonEvent(mediaButtonEvent);
		}
	};
    /**
     * Registered on the player layout and on the overlay panels, but only touches on layout_player
     * are handled; the others are consumed. While locked, a release only toggles the overlay.
     * Otherwise two fingers mean pinch zoom, a zoomed surface is panned with one finger, and a
     * move past 80 px chooses one gesture for the rest of the touch.
     */
    private View.OnTouchListener mOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (v.getId() != R.id.layout_player) {
                return true;
            }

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
            // Once a second pointer appears, isMultiTouch stays set until the release, so the rest
            // of the touch is treated as a pinch.
            if (event.getPointerCount() == 2) {
                isMultiTouch = true;
            }

            float x = event.getX();
            float y = event.getY();
            // ex and ey are offsets from the touch-down point, because mTouchX and mTouchY change
            // only on ACTION_DOWN.
            float ex = x - mTouchX;
            float ey = y - mTouchY;
            float absEx = Math.abs(ex);
            float absEy = Math.abs(ey);

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    // A new touch closes any gesture feedback dialog and clears the gesture chosen
                    // by the previous touch.
                    dismissBrightnessDialog();
                    dismissVolumeDialog();
                    dismissProgressDialog();

                    mTouchX = x;
                    mTouchY = y;
                    mChangePosition = false;
                    mChangeVolume = false;
                    mChangeBrightness = false;

                    if (isViewScale) {
                        mTouchX -= surfaceView.getX();
                        mTouchY -= surfaceView.getY();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (isMultiTouch) {
                        showZoomMode();
                        doResizeScale(event);
                    } else if (isViewScale) {
                        doPanTouch(event);
                    } else {

                        if (!mChangePosition && !mChangeVolume && !mChangeBrightness) {
                            // The first move past 80 px fixes the gesture. A horizontal offset of
                            // at least 80 means seek; otherwise the touch-down x picks brightness
                            // on the left half or volume on the right half. No gesture starts
                            // within 40 px of the top or bottom edge.
                            if (absEx > 80 || absEy > 80) {

                                if (absEx >= 80) {
                                    if (mTouchY > 40 && mTouchY < (mScreenHeight - 40)) {
                                        mChangePosition = true;
                                    }
                                } else if (mTouchX < mScreenWidth * 0.5f) {
                                    if (mTouchY > 40 && mTouchY < (mScreenHeight - 40)) {
                                        mChangeBrightness = true;
                                        WindowManager.LayoutParams lp = getWindow().getAttributes();
                                        // A negative window brightness means the window follows
                                        // the system setting, so the starting level is read from
                                        // the 0-255 system value. Otherwise the window fraction is
                                        // scaled to the same 0-255 range.
                                        if (lp.screenBrightness < 0) {
                                            try {
                                                mGestureDownBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                                            } catch (Settings.SettingNotFoundException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            mGestureDownBrightness = lp.screenBrightness * 255f;
                                        }
                                    }
                                } else {
                                    if (mTouchY > 40 && mTouchY < (mScreenHeight - 40)) {
                                        mChangeVolume = true;
                                        mGestureDownVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                    }
                                }
                            }
                        }
                        if (mChangePosition) {
                            doSeekTouch(ex, false);
                        } else if (mChangeVolume) {
                            // Screen y grows downward, so the sign is flipped and an upward swipe
                            // raises the volume. One screen height covers 1.5 times the volume
                            // range: with max 15, height 1080 and a 216 px upward swipe, show is
                            // 15*216*1.5/1080 = 4. The starting level rises by 4, clamped to
                            // 0..max.
                            ey *= -1;
                            int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                            int show = (int) (max * ey * 1.5 / mScreenHeight);
                            int change = mGestureDownVolume + show;
                            if (change > max)
                                change = max;
                            else if (change < 0)
                                change = 0;

                            // The dialog percent is computed separately from the same swipe. A
                            // starting volume of 6 of 15 gives 40, the 216 px swipe adds
                            // 216*150/1080 = 30, and 70 is shown.
                            int percent = (int) (mGestureDownVolume * 100 / max + ey * 1.5 * 100 / mScreenHeight);
                            if (percent > 100)
                                percent = 100;
                            else if (percent < 0)
                                percent = 0;

                            showVolumeDialog(percent, 100);
                            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, change, 0);

                        } else if (mChangeBrightness) {
                            // Brightness uses the same 1.5-screens scale on 0-255. A 360 px upward
                            // swipe on a 1080 px screen adds 360*255*1.5/1080 = 127, so from a
                            // start of 100 the window gets 227/255, about 0.89.
                            ey *= -1;
                            int change = (int) (ey * 255 * 1.5 / mScreenHeight);
                            WindowManager.LayoutParams params = getWindow().getAttributes();

                            // A result at or above full is pinned to 1, and one at or below zero
                            // to 0.01, so the window never goes fully dark. playerBrightness keeps
                            // the value that onPause saves.
                            if (((mGestureDownBrightness + change) / 255) >= 1) {
                                params.screenBrightness = 1;
                                playerBrightness = 1;
                            } else if (((mGestureDownBrightness + change) / 255) <= 0) {
                                params.screenBrightness = 0.01f;
                                playerBrightness = params.screenBrightness;
                            } else {
                                params.screenBrightness = (mGestureDownBrightness + change) / 255;
                                playerBrightness = params.screenBrightness;
                            }

                            int percent = (int) (mGestureDownBrightness * 100f / 255f + ey * 1.5 * 100 / (mScreenHeight));
                            if (percent > 100)
                                percent = 100;
                            else if (percent < 0)
                                percent = 0;

                            showBrightnessDialog(percent, 100);
                            getWindow().setAttributes(params);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Releasing a pinch only clears the flag; it neither toggles the overlay nor
                    // seeks.
                    if (isMultiTouch) {
                        isMultiTouch = false;
                    } else {

                        // A touch that never became a gesture counts as a tap and toggles the
                        // overlay.
                        if (!mChangePosition && !mChangeVolume && !mChangeBrightness) {
                            if (!mShowing) {
                                showOverlay(8000);
                            } else {
                                hideOverlay();
                            }
                        }

                        // The seek is committed only on release. During moves, doSeekTouch only
                        // previews the target.
                        if (mChangePosition && !isViewScale) {
                            doSeekTouch(ex, true);
                        }
                    }
                    break;
            }
            return true;
        }
    };
	private final SingleChoiceDialogListener mDecoderSettingListener = new SingleChoiceDialogListener() {
		@Override
		public void onDialog(int which, int position)
		{
			// Only the stored decoder setting changes here; the running player is left as it is.
			ConfigurationManager.setDecoderMode(getApplicationContext(), position);
			Lib.toaster(getApplicationContext(), R.string.toast_decoder_change);
		}
	};
	private final SingleChoiceDialogListener videoQualityListener = new SingleChoiceDialogListener() {
		@Override
		public void onDialog(int which, int position)
		{
			// Switching quality saves the position in seconds as pause progress, stops and resets
			// the player, and posts message 15. Its setContentsByVideoQuality prepares the chosen
			// URL and seeks to that saved progress. mPaused stays set until setPlayReady clears
			// it, which keeps the overlay and timer counting idle during the switch.
			videoQualityIndex = position;
			tvVideoQuality.setText(data.arrayListMrl.get(position).title);
			mPaused = true;
			ConfigurationManager.setPauseProgress(getApplicationContext(), player.getCurrentPosition() / 1000L);
			player.stop(true);
			playerHandler.sendEmptyMessage(15);
		}
	};
	private final EditTextDialogListener mSkipSettingListener = new EditTextDialogListener() {
		@Override
		public void onDialog(int which, String value) {
			// Accepts whole seconds from 5 to 60. Anything else shows a toast and keeps the
			// previous step. A valid value is saved and applies at once to fast forward and
			// rewind.
			int seek;
			try {
				seek = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				Lib.toaster(getApplicationContext(), R.string.value_actually);
				return;
			}
			if (seek < 5) {
				Lib.toaster(getApplicationContext(), R.string.value_5sec_over);
				return;
			} else if (seek > 60) {
				Lib.toaster(getApplicationContext(), R.string.value_60sec_under);
				return;
			}
			ConfigurationManager.setFastSeekTime(getApplicationContext(), seek);
			mSkipTime = seek;
			if (mTvSkipTime != null) mTvSkipTime.setText(value + getResources().getString(R.string.seconds));
		}
	};
	private final SingleChoiceDialogListener mRotationSettingListener = new SingleChoiceDialogListener() {
		@Override
		public void onDialog(int which, int position)
		{
			ConfigurationManager.setRotation(getApplicationContext(), position);
			mTvRotation.setText(getResources().getTextArray(R.array.rotation_option)[position]);
			setRotation(position);
		}
	};
	private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// Each new surface gets a fresh player. initPlayer releases any existing player first,
			// then the holder is attached.
			initPlayer();
			player.setVideoSurfaceHolder(holder);
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		}
	};
	AnalyticsListener analyticsListener = new AnalyticsListener() {

		@Override
		public void onVideoSizeChanged(EventTime eventTime, int width, int height,
									   int unappliedRotationDegrees, float pixelWidthHeightRatio) {
			// Stores the decoded video size and posts message 3, so changeSurfaceSize recomputes
			// the layout with it.
			mVideoWidth = width;
			mVideoHeight = height;
			playerHandler.sendEmptyMessage(3);
		}

		@Override
		public void onRenderedFirstFrame(EventTime eventTime, Object output, long renderTimeMs) {
		}
	};
	Player.EventListener mPlayerEventListener2 = new Player.EventListener()
	{
		@Override
		public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
		}

		@Override
		public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
		}

		@Override
		public void onLoadingChanged(boolean isLoading) {
		}

		@Override
		public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
			if (playbackState == Player.STATE_READY && playWhenReady) {
				if (!mBuffering) {
					playerHandler.sendEmptyMessage(5);
				}

				mPlaying = true;
				playerHandler.sendEmptyMessage(9);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					mPlayPause.setImageResource(R.drawable.avd_morph_play_pause);
					Drawable drawable = mPlayPause.getDrawable();
					((Animatable) drawable).start();
				} else {
					mPlayPause.setImageResource(R.drawable.ic_pause);
				}
			} else if (playbackState == Player.STATE_READY && mBuffering) {
				playerHandler.sendEmptyMessage(9);
			}

			if (playbackState == Player.STATE_ENDED) {
				playerHandler.sendEmptyMessageDelayed(12, 300);
			}
		}

		@Override
		public void onRepeatModeChanged(int repeatMode) {
		}

		@Override
		public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
		}

		@Override
		public void onPlayerError(ExoPlaybackException error) {

		}

		@Override
		public void onPositionDiscontinuity(int reason) {
		}

		@Override
		public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
		}

		@Override
		public void onSeekProcessed() {
		}
	};
	/**
	 * Listener that initPlayer attaches to every new player.
	 */
	private final Player.EventListener mPlayerEventListener = new Player.EventListener() {

		@Override
		public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

			// Message 5 (timers, overlay, audio focus) is posted only when no seek is in progress,
			// because seekTo sets mBuffering. A resume after a pause is not a seek, so message 5
			// can run more than once per item; its start calls replace or keep the existing
			// timers. Message 9 then clears buffering and hides the spinner.
			if(playbackState == Player.STATE_READY && playWhenReady) {
				if(!mBuffering) {
					playerHandler.sendEmptyMessage(5);
				}
                mPlaying = true;
                playerHandler.sendEmptyMessage(9);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					mPlayPause.setImageResource(R.drawable.avd_morph_play_pause);
					Drawable drawable = mPlayPause.getDrawable();
					((Animatable) drawable).start();
				} else
				{
					mPlayPause.setImageResource(R.drawable.ic_pause);
				}
			} else if (playbackState == Player.STATE_READY && mBuffering) {
				playerHandler.sendEmptyMessage(9);
			}

			// End of media triggers message 12, the end-reached handling, 300 ms later.
			if(playbackState == Player.STATE_ENDED) {
				playerHandler.sendEmptyMessageDelayed(12, 300);
			}
		}

		@Override
		public void onPositionDiscontinuity(int reason) {

		}

		@Override
		public void onPlayerError(ExoPlaybackException error) {

		}

		@Override
		public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
			// Picks the first renderer that is a video renderer and has track groups. If there is
			// none, videoRendererIndex keeps its previous value.
			MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
			if (mappedTrackInfo != null) {
				for (int i = 0, length = mappedTrackInfo.getRendererCount(); i < length; i++) {
					TrackGroupArray trackGroupArray = mappedTrackInfo.getTrackGroups(i);
					if (trackGroupArray != null && trackGroupArray.length > 0) {
						if (player.getRendererType(i) == C.TRACK_TYPE_VIDEO) {
							videoRendererIndex = i;
							break;
						}
					}
				}
			}
		}

		@Override
		public void onSeekProcessed() {

		}
	};
    private final MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener()
    {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra)
        {
            if (what != -38) {
				playerHandler.sendEmptyMessage(7);
            }
            return true;
        }
    };
	private final MediaPlayer.OnSeekCompleteListener mSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
		@Override
		public void onSeekComplete(MediaPlayer mp) {
			playerHandler.sendEmptyMessage(9);
		}
	};
	private final MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener()
    {
        @Override
        public void onCompletion(MediaPlayer mp)
        {
			if (ConfigurationManager.getPlayEndAlert(getApplicationContext())) {
				int totalTime = mp.getDuration();
				if (totalTime > 0) {
					playerHandler.sendEmptyMessageDelayed(12, 1000);
				}
			}
		}
    };
	private final RangeSeekBar.OnRangeSeekBarChangeListener mSeekBarListener = new RangeSeekBar.OnRangeSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(RangeSeekBar bar, Object valueStart) {
			// On release the thumb value is a position in milliseconds. With mUseMaxTime, a target
			// past mMaxTime is replaced by mMaxTime and a toast is shown. Message 8 shows the
			// spinner until message 9 ends the seek.
			mDragging = false;
			showOverlay(8000);
			hideInfo();
			int progress = ((Integer) valueStart).intValue();

			if (mUseMaxTime) {
				if (progress > mMaxTime) {
					seekTo((int) mMaxTime);
					toast(getResources().getString(R.string.toast_cannot_over_max_time));
				} else {
					seekTo(progress);
					setOverlayProgress();
					mTime.setText(Lib.millisToString(progress));
				}
			}
			else {
				seekTo(progress);
				setOverlayProgress();
				mTime.setText(Lib.millisToString(progress));
			}
			playerHandler.sendEmptyMessage(8);
		}

		@Override
		public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
			// Keeps the overlay visible for up to an hour while the thumb is moving.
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
			}
			else {
				seekTo(progress);
				setOverlayProgress();
				mTime.setText(Lib.millisToString(progress));
			}
			playerHandler.sendEmptyMessage(8);
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser) showInfo(Lib.millisToString(progress));
		}
	};
	private final View.OnClickListener wbiListListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			showOverlay(3600000);
			toggleShowWbiPopup();
		}
	};
	private final View.OnClickListener mMoreMenuListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			showOverlay(3600000);
			toggleShowMoreMenu();
		}
	};
	private final View.OnClickListener mBookmarkAddListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			showOverlay(8000);
			addBookmark();
		}
	};
	private final View.OnClickListener mBookmarkListListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			showOverlay(8000);
			// An empty bookmark list shows a toast instead of an empty popup.
			if (mBookmarkSimpleList.size() == 0) {
				toast(getResources().getString(R.string.toast_message_no_bookmark));
			}
			else {
				toggleShowBookmarkPopup();
			}
		}
	};
	private final WbiSelectListener wbiSelectListener = new WbiSelectListener() {
		@Override
		public void onSelected(int position, Wbi wbi) {
			// The old chapter's end report is sent through stopAllTimerScheduler before
			// currentWbiIndex changes, so it carries the old index and position. Then the arrows
			// and title are updated, the player is stopped, and message 16 prepares the new
			// chapter from the start.
			int endWbiIndex = currentWbiIndex;
			stopAllTimerScheduler("end", endWbiIndex);
			currentWbiIndex = position;
			wbiAdapter.setCurrentIndex(currentWbiIndex);
			wbiAdapter.notifyDataSetChanged();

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
				mTitle.setText(wbi.title + "(" + (currentWbiIndex + 1) + "/" + data.arrayListWbi.size() + ")" );
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				toggleShowWbiPopup();
			});
			mPaused = true;
			player.stop(true);
			playerHandler.sendEmptyMessage(16);
		}
	};
	private final BookmarkSelectListener mBookMarkSelectListener = new BookmarkSelectListener() {
		@Override
		public void onSelectedBookmark(int position, BookmarkData data) {
			try {
				// Bookmark start times are stored as whole seconds and converted to milliseconds
				// for seekTo; "95" becomes 95000.
				position = Integer.parseInt(mBookmarkSimpleList.get(position).startTime) * 1000;
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			seekTo(position);
		}
	};
	private final BookmarkDeleteListener mBookMarkDeleteListener = new BookmarkDeleteListener() {
		@Override
		public void onDeleteBookmark(int entryId, BookmarkData data, int position) {
			deleteBookmark(position, data);
			if (mBookmarkSimpleList.size() < 1) {
				mPwBookmark.dismiss();
			}
			toast(getResources().getString(R.string.toast_message_delete_bookmark));
		}
	};
	private final IndexSelectListener mIndexSelectListener = new IndexSelectListener() {
		@Override
		public void onSelectIndex(int position, IndexData indexData) {
			try {
				// Index start times are also whole seconds and are converted the same way.
				position = Integer.parseInt(indexData.startTime) * 1000;
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

			seekTo(position);
		}
	};
	private final View.OnClickListener skipPrevListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Same flow as picking from the chapter list, one step back. After each move the
			// arrows are reset: prev shows only above index 0, and next only below the last index.
			int endWbiIndex = currentWbiIndex;
			stopAllTimerScheduler("end", endWbiIndex);
			Wbi wbi = (Wbi) wbiAdapter.getItem(--currentWbiIndex);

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

				mTitle.setText(wbi.title + "(" + (currentWbiIndex + 1) + "/" + data.arrayListWbi.size() + ")" );
			});
			mPaused = true;
			player.stop(true);
			playerHandler.sendEmptyMessage(16);
		}
	};
	private final View.OnClickListener skipNextListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// One chapter forward; otherwise the same as skipPrevListener.
			int endWbiIndex = currentWbiIndex;
			stopAllTimerScheduler("end", endWbiIndex);
			Wbi wbi = (Wbi) wbiAdapter.getItem(++currentWbiIndex);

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
				mTitle.setText(wbi.title + "("
					+ (currentWbiIndex + 1) + "/" + data.arrayListWbi.size() + ")" );
			});
			mPaused = true;
			player.stop(true);
			playerHandler.sendEmptyMessage(16);
		}
	};
	private final View.OnClickListener mFastRewindListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			fastRewind();
		}
	};
	private final View.OnClickListener mFastForwardListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			fastForward();
		}
	};
	private final View.OnClickListener mPlayPauseListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Toggles on getPlayWhenReady, not on mPlaying. On API 23+ the icon is an animated
			// morph; earlier versions get a static icon.
			if (player.getPlayWhenReady()) {
                mPlaying = false;
				player.setPlayWhenReady(false);

				runOnUiThread(() -> {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						mPlayPause.setImageResource(R.drawable.avd_morph_pause_play);
						Drawable drawable = mPlayPause.getDrawable();
						((Animatable) drawable).start();
					} else {
						mPlayPause.setImageResource(R.drawable.ic_play);
					}
				});
			}
			else {
                mPlaying = true;
				player.setPlayWhenReady(true);

				runOnUiThread(() -> {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						mPlayPause.setImageResource(R.drawable.avd_morph_play_pause);
						Drawable drawable = mPlayPause.getDrawable();
						((Animatable) drawable).start();
					} else {
						mPlayPause.setImageResource(R.drawable.ic_pause);
					}
				});
			}

			showOverlay(8000);
		}
	};
	private final View.OnClickListener mLockListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (mLocked) {
				mLocked = false;
				unlockScreen();
			}
			else {
				mLocked = true;
				lockScreen();
			}
		}
	};
	private final View.OnClickListener mClosedCaptionListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Changes only the on-screen visibility. The stored subtitles preference is changed by
			// the switch in the subtitles popup.
			if  (mSubtitlesView != null) {
				isViewClosedCaption = !(isViewClosedCaption);
				if (isViewClosedCaption) {
					mSubtitlesView.setVisibility(View.VISIBLE);
				}
				else {
					mSubtitlesView.setVisibility(View.GONE);
				}
			}
		}
	};
	private final SubtitlesLangSelectListener mLangSelectedListener = new SubtitlesLangSelectListener() {
		@Override
		public void onSelectSubtitlesLang(int langIndex,  String title) {

			// The chosen language index is kept in data, where handler message 13 reads it, and
			// the active subtitle engine reloads its cues for that language.
			data.subtitlesIndex = langIndex;
			if (ConfigurationManager.getSubtitlesTrack(getApplicationContext())) {
				mediaTimeTrack.refreshSubtitles(data.subtitlesIndex);
			}
			else {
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
	private final View.OnClickListener mZoomResetListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Resets only while a zoom is active: scale back to 1, translation cleared, and the
			// current ratio layout applied again.
			if (isViewScale) {
				initSurfaceScale();
				changeSurfaceSize();
                showInfo("100%", 1000);
			}
		}
	};
	private final View.OnClickListener mPopupPlayerStartListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (mPwMoreMenu != null && mPwMoreMenu.isShowing()) {
				mPwMoreMenu.dismiss();
			}

			// From API 23 the popup player needs the draw-over-apps permission; without it, a
			// dialog offers the settings screen. Before PopupPlayerService starts, the current
			// URL, position and study time in seconds, furthest progress and bookmarks are written
			// into data, so the popup continues where this screen stopped.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

				if (Settings.canDrawOverlays(getApplicationContext())) {
					needHoldProcess = true;
					finishActivity();

                    // When no content was loaded, a blank ZonePlayerData is made so these fields
                    // can be set.
                    if (data == null) {
                        data = new ZonePlayerData();
                    }

					data.arrayListMrl.get(0).url = mCurrentSourceURL;
					data.playCurTime = Integer.toString(mCurrentPosition/1000);
					data.studyTime = Long.toString(mStudyTime);
					data.progressTime = Long.toString(mMaxTime/1000);
					data.arrayListBookmark = mBookmarkSimpleList.getArrayList();
					// The video size is passed only when the window-player setting is off and a
					// video format is known.
					if (!ConfigurationManager.getWindowPlayer(getApplicationContext())) {
						if (player != null && player.getVideoFormat() != null) {
							data.videoWidth = player.getVideoFormat().width;
							data.videoHeight = player.getVideoFormat().height;
						}
					}
					new PopupPlayerService().startService(getApplicationContext(), data);
				} else {
					dialogOverlayPermission();
				}
			}
			else {
				finishActivity();

                if (data == null) {
                    data = new ZonePlayerData();
                }

				data.arrayListMrl.get(0).url = mCurrentSourceURL;
				data.playCurTime = Integer.toString(mCurrentPosition/1000);
				data.studyTime = Long.toString(mStudyTime);
				data.progressTime = Long.toString(mMaxTime/1000);
				data.arrayListBookmark = mBookmarkSimpleList.getArrayList();
				if (!ConfigurationManager.getWindowPlayer(getApplicationContext())) {
					if (player != null && player.getVideoFormat() != null) {
						data.videoWidth = player.getVideoFormat().width;
						data.videoHeight = player.getVideoFormat().height;
					}
				}
				new PopupPlayerService().startService(getApplicationContext(), data);
			}
		}
	};
	private final View.OnClickListener soundPlayerListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            if (mPwMoreMenu != null && mPwMoreMenu.isShowing()) mPwMoreMenu.dismiss();

            // Sound mode disables the video renderer so only audio keeps being decoded, then hands
            // the live player and its track selector to PlayerForegroundService.
            DefaultTrackSelector.ParametersBuilder trParamBuilder = trackSelector.buildUponParameters();
            trParamBuilder.setRendererDisabled(videoRendererIndex, true);
            trParamBuilder.clearSelectionOverrides(videoRendererIndex);
            trackSelector.setParameters(trParamBuilder);

			// needHoldPlayer stops onPause and completeDestroy from releasing the player the
			// service now uses. Removing the listener keeps the player's state changes from
			// reaching this closing activity.
			needHoldProcess = true;
			needHoldPlayer = true;
			player.removeListener(mPlayerEventListener);

			data.arrayListMrl.get(0).url = mCurrentSourceURL;
			data.playCurTime = Integer.toString(mCurrentPosition/1000);
			data.studyTime = Long.toString(mStudyTime);
			data.progressTime = Long.toString(mMaxTime/1000);
			data.arrayListBookmark = mBookmarkSimpleList.getArrayList();
			// The current rate and previousStudyTime go to the service with the player, so it can
			// carry on the rate and the study counters.
			new PlayerForegroundService().startService(getApplicationContext(), data, mCurrentPlayRate, previousStudyTime, player, videoTrackSelectionFactory, trackSelector);

			finishActivity();
		}
	};
	private final BottomSheetListener mMoreBottomSheetListener = new BottomSheetListener() {
		@Override
		public void onBottomSheetListen(int type, int which)
		{

		}
	};
	private final View.OnClickListener mRatioListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			showOverlay(8000);
			// Any zoom is dropped before the ratio changes. mCurrentSize steps from 0 to 6 and
			// wraps to 0, and the label and icon for the new mode are then shown.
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
				case 3:
                    showInfo(R.string.surface_fill, 1000);
					mRatio.setImageResource(R.drawable.ic_player_screen_full);
					break;
				case 5:
                    showInfo(R.string.surface_4_3, 1000);
					mRatio.setImageResource(R.drawable.ic_player_screen_43);
					break;
				case 4:
                    showInfo(R.string.surface_16_9, 1000);
					mRatio.setImageResource(R.drawable.ic_player_screen_169);
					break;
				case 6:
                    showInfo(R.string.surface_original, 1000);
					mRatio.setImageResource(R.drawable.ic_player_screen_center);
					break;
				case 2:
					showInfo(R.string.surface_fit_vertical, 1000);
					mRatio.setImageResource(R.drawable.ic_player_screen_vertical);
					break;
				case 1:
					showInfo(R.string.surface_fit_horizontal, 1000);
					mRatio.setImageResource(R.drawable.ic_player_screen_horizon);
					break;
			}

			showOverlay(8000);
		}
	};
	private final View.OnClickListener mFinishListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dialogFinishDialog();
		}
	};
	private final View.OnClickListener mRepeatListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			showOverlay(8000);
			setRepeatSection();
		}
	};
    private final View.OnClickListener mRemainingTimeListener;
    private final View.OnClickListener mSubtitlesMenuListener;
    private final View.OnClickListener mSubtitlesListener;

    private class HDMIPluggedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An HDMI plug event with state true pauses playback and shows the external-display
            // dialog, which refuses to open a second time.
            if (intent != null) {
                String action = intent.getAction();
                if (StringUtil.equals(action, "android.intent.action.HDMI_PLUGGED")
                        || StringUtil.equals(action, "com.sonyericsson.intent.action.HDMI_EVENT")) {
                    boolean state = intent.getBooleanExtra("state", false);
                    if (state) {
                        if (player != null && player.getPlayWhenReady()) {
                            ExoPlayer2Activity.this.pausePlay();
                        }
                        dialogMiracastDetect();
                    }
                }
            }
        }
    }

    private class HeadsetStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent1) {
            if (intent1 != null) {
                String action = intent1.getAction();
                // Becoming noisy pauses directly on the player, without updating mPlaying or the
                // play icon. A plug event resumes the same way.
                int state = intent1.getIntExtra("state", 0);
                if (action != null) {
                    if (action.equalsIgnoreCase("android.media.AUDIO_BECOMING_NOISY")) {
                        if (player != null && player.getPlayWhenReady()) {
                            player.setPlayWhenReady(false);
                        }
                    } else if (action.equalsIgnoreCase("android.intent.action.HEADSET_PLUG")) {
                        // a non-zero state means a headset was plugged in
                        if (state != 0) {
                            if (player != null && !player.getPlayWhenReady()) {
                                player.setPlayWhenReady(true);
                            }
                        }
                    }
                }
            }
        }
    }

	/**
	 * The three listeners below are final fields, assigned here rather than where they are
	 * declared.
	 */
	public ExoPlayer2Activity()
	{
	    mRemainingTimeListener = new View.OnClickListener()
	    {
	        @Override
	        public void onClick(View v)
	        {
	            showOverlay(8000);
	            mDisplayRemainingTime = !mDisplayRemainingTime;
	        }
	    };

		mSubtitlesMenuListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The subtitles popup opens only after a subtitle file has been parsed. Opening it
				// from the menu also hides the overlay; the popup's own close button does not.
				if (mExistSubtitles && mPwSubtitles != null) {

					if (mPwSubtitles.isShowing()) {
						mPwSubtitles.dismiss();
					}
					else {
						mPwSubtitles.showAtLocation(mMore, Gravity.CENTER, 0, 0);
						hideOverlay();
					}
				}
			}
		};

		mSubtitlesListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mExistSubtitles && mPwSubtitles != null) {

					if (mPwSubtitles.isShowing()) {
						mPwSubtitles.dismiss();
					}
					else {
						mPwSubtitles.showAtLocation(mMore, Gravity.CENTER, 0, 0);
					}
				}
			}
		};
	}

	private void initMediaSession() {
		// The session flags route hardware media buttons to mMediaSessionCallback2, and onDestroy
		// releases the session.
		final ComponentName mbr = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);
		mMediaSessionCompat = new MediaSessionCompat(getApplicationContext(), "Tag", mbr, null);
		mMediaSessionCompat.setCallback(mMediaSessionCallback2);
		mMediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
		mMediaSessionCompat.setActive(true);
	}

	/**
	 * Lets another component hand over content before this activity runs. The return-from-popup
	 * path reads data as set here, while the ACTION_VIEW path replaces it.
	 */
	public static void setContentsData(ZonePlayerData playerData) {
		data = playerData;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Views and listeners are built here. Playback starts later, from onResume through
		// loadInitializer.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_media_player_2);
		initMediaSession();
		initView();
		initAnimation();
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mAudioMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		cb = ContentsDatabase2.getInstance(getApplicationContext());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					// hide the navigation bar again whenever the system bars come back
					if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
						int id = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
							id |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
						getWindow().getDecorView().setSystemUiVisibility(id);
					}
				}
			});
		} else {
			// Before API 16, the overlay is shown when the system UI becomes visible, and
			// mUiVisibility filters out repeated reports of the same value.
			getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					if (visibility == mUiVisibility)
						return;

					if (visibility == 0 && !mShowing && !isFinishing()) {
						showOverlay(8000);
					}
					mUiVisibility = visibility;
				}
			});
		}
	}

	@Override
	protected void onPause() {
		// The final report is sent first, while the player still holds its position. mPaused then
		// makes the next onResume take the return-from-pause paths in loadInitializer and
		// InitializeAsyncTask. The player is released unless it was handed to the sound-mode
		// service.
		super.onPause();
		if (mMediaRouter != null)
			mediaRouterAddCallback(false);
		stopAllTimerScheduler("close", currentWbiIndex);
		mPaused = true;
		mPlaying = false;
		if (surfaceView != null)
			surfaceView.setVisibility(View.GONE);
		if (!needHoldPlayer && player != null) {
			player.release();
			player.seekTo(0);
		}
		if (wakeLock != null) {
			wakeLock.release();
		}
		// Saves the brightness chosen with gestures or keys for the next session.
		ConfigurationManager.setPlayerBrightness(getApplicationContext(), playerBrightness);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		// Every resume reloads content. The screen size and wake lock are refreshed here, and the
		// saved player brightness is read into playerBrightness.
		loadInitializer();
		if (mMediaRouter != null)
			mediaRouterAddCallback(true);
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		mScreen = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mScreen);
		mScreenWidth = getResources().getDisplayMetrics().widthPixels;
		mScreenHeight = getResources().getDisplayMetrics().heightPixels;
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (powerManager != null) {
			// SCREEN_DIM_WAKE_LOCK keeps the screen on during playback; onPause releases it.
			wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "zone-player");
			wakeLock.acquire();
		}
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = ConfigurationManager.getPlayerBrightness(getApplicationContext(), lp.screenBrightness);
		playerBrightness = lp.screenBrightness;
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
		// Back asks for confirmation through dialog state 2 and is ignored while the screen is
		// locked.
		if (!mLocked)
			dialogFinishDialog();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A rotation keeps an active zoom but otherwise resets scaling, and message 3 recomputes
		// the surface size. The screen size used by the gestures is also refreshed.
		if (!isViewScale)
			initSurfaceScale();
		playerHandler.sendEmptyMessage(3);
		if (mPwMoreMenu != null && mPwMoreMenu.isShowing())
			mPwMoreMenu.dismiss();
		mScreenWidth = getResources().getDisplayMetrics().widthPixels;
		mScreenHeight = getResources().getDisplayMetrics().heightPixels;
	}

	@Override
	@SuppressWarnings("deprecation")
	public boolean onTrackballEvent(MotionEvent event) {
		showOverlay(8000);
		return true;
	}

	/**
	 * Volume, seek, play and rate-reset keys act on key-up. With Shift or Ctrl, up and down return
	 * early here, because onKeyDown already changed brightness or rate.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Lib.log("keyCode: " + keyCode + ", event: " + event.toString());
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
				if (event.isCtrlPressed() || event.isShiftPressed())
					return true;
				mBackgroundLayout.requestFocus();
				showOverlay(8000);
				// The volume moves one step per press, clamped to 0..mAudioMax, and the new level
				// is shown for a second.
				mVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				mVol += 1;
				int vol = (int) Math.min(Math.max(mVol, 0), mAudioMax);
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
				showInfo(getString(R.string.volume) + "\u00A0" + Integer.toString(vol), 1000);
				return true;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if (event.isCtrlPressed() || event.isShiftPressed())
					return true;
				mBackgroundLayout.requestFocus();
				showOverlay(8000);
				mVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				mVol -= 1;
				vol = (int) Math.min(Math.max(mVol, 0), mAudioMax);
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
				showInfo(getString(R.string.volume) + "\u00A0" + Integer.toString(vol), 1000);
				return true;
			case KeyEvent.KEYCODE_BACK:
				if (!mLocked)
					dialogFinishDialog();
				return true;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				showOverlay(8000);
				fastRewind();
				return true;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				showOverlay(8000);
				fastForward();
				return true;
			case KeyEvent.KEYCODE_ENTER:
				showOverlay(8000);
				return true;
			case KeyEvent.KEYCODE_SPACE:
				if (!PRESSED_SPACE_BAR && event.getScanCode() == 57) {// 57 = scan code of the space key
					PRESSED_SPACE_BAR = true;
					// Removing the pending message before the delayed send keeps exactly one
					// re-arm message queued.
					playerHandler.removeMessages(18);
					playerHandler.sendEmptyMessageDelayed(18, 4000L);
					mPlayPause.requestFocus();
					showOverlay(8000);
					if (player.getPlayWhenReady())
						pausePlay();
					else
						resumePlay();
				}
				return true;
			case KeyEvent.KEYCODE_EQUALS:
				showOverlay(8000);
				resetRate();
				return true;
			case KeyEvent.KEYCODE_ESCAPE:
				dialogFinishDialog();
				return true;
			default:
				return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Lib.log("keyCode: " + keyCode + ", event: " + event.toString());
		// Brightness moves by 0.06 of full and stays within 0.01..1. The info text shows it on a
		// 0-15 scale, so 0.5 is shown as 8. Ctrl with up or down steps the rate instead.
		float brightness = 0.06f;
		WindowManager.LayoutParams lp;
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
				if (event.isShiftPressed()) {
					lp = getWindow().getAttributes();
					lp.screenBrightness = Math.min(Math.max(lp.screenBrightness + brightness, 0.01f), 1);
					playerBrightness = lp.screenBrightness;
					getWindow().setAttributes(lp);
					showInfo(getString(R.string.brightness) + "\u00A0" + Math.round(lp.screenBrightness * 15), 1000);
				} else if (event.isCtrlPressed()) {
					showOverlay(8000);
					setRateDelta(true);
				}
				return true;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if (event.isShiftPressed()) {
					lp = getWindow().getAttributes();
					lp.screenBrightness = Math.min(Math.max(lp.screenBrightness - brightness, 0.01f), 1);
					playerBrightness = lp.screenBrightness;
					getWindow().setAttributes(lp);
					showInfo(getString(R.string.brightness) + "\u00A0" + Math.round(lp.screenBrightness * 15), 1000);
				} else if (event.isCtrlPressed()) {
					showOverlay(8000);
					setRateDelta(false);
				}
				return true;
			default:
				return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

	// state: which dialog was closed, result: the button that closed it
	@Override
	@SuppressWarnings("deprecation")
	public void onDialog(int state, int code, int result) {
		// States match the first argument given to PlayerDialog.getInstance in the dialog methods:
		// 1 network warning, 2 finish, 3 end of play, 5 continue, 7 network change, 8 update
		// alert, 42 overlay permission. The error states listed below close the activity.
		isViewDialog = false;

		// Network warning: result 1 means go on anyway, so loading runs without the network check;
		// any other result closes.
		if (state == 1) {
			if (result != 1) {
				finishActivity();
			} else {
				new InitializeAsyncTask().execute(new String[]{null, null, null});
			}
		}

		else if (state == 2) {
			if (result == 1)
				finishActivity();
		}

		// replay the current item, move on to the next one or quit
		else if (state == 3) {
			// End of play: -1 replays the same URL from 0 with fresh counters, 0 moves to the next
			// chapter or to the fetched next lecture, and anything else closes.
			mPlayCompleteDialog = false;
			switch (result) {
				case -1:
					startLoadingAnimation();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mSeekBar.setCurrentValue(0);
						}
					});
					preparePlayBack(mCurrentSourceURL, "0");
					initVariables();
					break;
				case 0:
					// 다음 강의: with no next chapter, the lecture fetched at the end starts as the
					// link's lecture does (InitializeAsyncTask takes it from tempData).
					if (tempData != null && wbiAdapter.getItem(currentWbiIndex + 1) == null) {
						startLoadingAnimation();
						player.stop(true);
						initVariables();
						new InitializeAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						break;
					}
					// Next chapter: the index advances and message 16 prepares it from the start.
					// No new end report is sent, because dialogEndReached already sent one.
					Wbi wbi = (Wbi) wbiAdapter.getItem(++currentWbiIndex);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mTitle.setText(wbi.title + "(" + (currentWbiIndex + 1) + "/" + data.arrayListWbi.size() + ")");
						}
					});
					player.stop(true);
					playerHandler.sendEmptyMessage(16);
					break;
				default:
					finishActivity();
					break;
			}
		}

		// resume from the saved position, start from the beginning or quit
		else if (state == 5) {
			// Continue dialog: 1 resumes at data.playCurTime seconds, -1 starts over, and anything
			// else closes after setting sentLastLms, so no final report is sent.
			switch (result) {
				case 1:
					preparePlayBack(mCurrentSourceURL, data.playCurTime);
					break;
				case -1:
					preparePlayBack(mCurrentSourceURL, "0");
					break;
				default:
					sentLastLms = true;
					finishActivity();
					break;
			}
		}

		else if (state == 7) {
			// Clearing the flag lets a later network change raise the alert again.
			mNetworkChangeAlert = false;
			if (result != 1)
				finishActivity();
			else
				resumePlay();
		}

		else if (state == 8) {
			// Update alert: 1 closes the player and opens the store page.
			if (result != 1) {
				sentLastLms = true;
				finishActivity();
			} else
				updateStore();
		}

		else if (state == 9)
			finishActivity();

		else if (state == 10)
			finishActivity();

		else if (state == 11)
			finishActivity();

		else if (state == 12)
			finishActivity();

		else if (state == 26)
			finishActivity();

		else if (state == 21)
			finishActivity();

		else if (state == 43)
			finishActivity();

		else if (state == 42) {
			if (result == 1)
				showOverlayPermissionWindow();
		}

		else if (state == 4)
			finishActivity();

		else if (result == 1) {
			// Any other state closes on result 1 and skips the final report.
			sentLastLms = true;
			finishActivity();
		}
	}

	@Override
	public void onAuthorization(String result) {
		// A body that is not JSON is treated as a plain reply, where "0" means refused.
		if (StringUtil.isNotBlank(result)) {
			JSONObject jsonRes = null;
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
		// Callback from MediaButtonIntentReceiver, registered by handler message 5. The previous
		// and next keys map to rewind and fast forward by mSkipTime.
		if (player != null) {
			if (action.equalsIgnoreCase("android.media.AUDIO_BECOMING_NOISY")) {
				if (player.getPlayWhenReady()) {
					pausePlay();
				}
			} else if (action.equalsIgnoreCase("android.intent.action.MEDIA_BUTTON") && keyAction == KeyEvent
					.ACTION_DOWN) {
				if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_HEADSETHOOK
						|| keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
					if (player.getPlayWhenReady()) {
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


    private void initView() {
        surfaceFrame = findViewById(R.id.frame_player);
        surfaceView = findViewById(R.id.surface_player);
        // Unless capture is allowed, the surface is marked secure, so screenshots and screen
        // recordings do not show the video.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (!ConfigurationManager.getAllowCapture(getApplicationContext())) {
                surfaceView.setSecure(true);
            }
        }
        findViewById(R.id.layout_player).setOnTouchListener(mOnTouch);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(mSurfaceCallback);
        // A player exists before any surface does; surfaceCreated replaces it.
        initPlayer();

        mLoading = findViewById(R.id.player_loading);
        mInfo = findViewById(R.id.player_info);

        mBackgroundLayout = findViewById(R.id.player_background);
        mOverlayControllerLeft = findViewById(R.id.player_controller_left);
        mOverlayControllerRight = findViewById(R.id.player_controller_right);
        mOverlayController = findViewById(R.id.player_controller);
        mOverlayProgress = findViewById(R.id.layout_seek_bar);

        // The overlay panels share the touch handler. It acts only on layout_player, so touches on
        // the panels are consumed without starting gestures.
        mOverlayControllerLeft.setOnTouchListener(mOnTouch);
        mOverlayControllerRight.setOnTouchListener(mOnTouch);
        mOverlayController.setOnTouchListener(mOnTouch);
        findViewById(R.id.player_header).setOnTouchListener(mOnTouch);
        findViewById(R.id.player_progress).setOnTouchListener(mOnTouch);


        mFinish = findViewById(R.id.player_finish);
        mFinish.setOnClickListener(mFinishListener);
        mTitle = findViewById(R.id.player_title);
        mLock = findViewById(R.id.player_lock);
        mLock.setOnClickListener(mLockListener);
        mRatio = findViewById(R.id.player_ratio);
        mRatio.setOnClickListener(mRatioListener);

        mMore = findViewById(R.id.player_more);
        mDecoder = findViewById(R.id.decoder_tv);
        // The decoder mode is an index into decoder_option.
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
        mRate = findViewById(R.id.player_rate);

        // More menu
        mPwMoreMenu = new PopupWindow(getResources().getDimensionPixelSize(R.dimen.popup_width), ViewGroup.LayoutParams.WRAP_CONTENT);
        View moreMenu = LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_more_menu, null);

        // 디코더 설정
        View layoutDecoder = moreMenu.findViewById(R.id.layout_decoder);
        TextView tvDecoderOption = moreMenu.findViewById(R.id.tv_decoder_option);
        tvDecoderOption.setText(getResources().getStringArray(R.array.decoder_option)[ConfigurationManager.getDecoderMode(getApplicationContext())]);
        layoutDecoder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogDecoderSetting();
                hideOverlay();
            }
        });

        // 영상 품질 설정
        layoutVideoQuality = moreMenu.findViewById(R.id.layout_video_quality);
        videoQualityBottom = moreMenu.findViewById(R.id.view_video_quality_bottom);
        tvVideoQuality = moreMenu.findViewById(R.id.tv_video_quality);
        layoutVideoQuality.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogVideoQualitySetting();
                hideOverlay();
            }
        });

        // 빨리 감기/되감기 시간 설정
        View layoutSkipSetting = moreMenu.findViewById(R.id.layout_skip_setting);
        mTvSkipTime = moreMenu.findViewById(R.id.tv_skip_setting);
        mTvSkipTime.setText(String.valueOf(ConfigurationManager.getFastSeekTime(getApplicationContext())) + getResources().getString(R.string.seconds));
        layoutSkipSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogSkipSetting();
                hideOverlay();
            }
        });


        // Popup player view 실행
        View layoutPopupPlayer = moreMenu.findViewById(R.id.layout_popup_player);
        layoutPopupPlayer.setOnClickListener(mPopupPlayerStartListener);
        // 소리로만 듣기 (sound mode)
        moreMenu.findViewById(R.id.layout_sound_mode).setOnClickListener(soundPlayerListener);


        mSubtitlesView = findViewById(R.id.subtitles_view);
        viewSubtitlesAbove = moreMenu.findViewById(R.id.view_subtitles_above);
        // 자막 설정
        layoutSubtitles = moreMenu.findViewById(R.id.layout_subtitles);
        layoutSubtitles.setOnClickListener(mSubtitlesMenuListener);

        tvSubtitlesTitle = moreMenu.findViewById(R.id.tv_subtitles_title);

        mSubtitlesAdapter = new SubtitlesLangAdapter(getApplicationContext());
        mSubtitlesAdapter.setOnSubtitlesLangSelectListener(mLangSelectedListener);

        mPwSubtitles = new PopupWindow(getResources().getDimensionPixelSize(R.dimen.popup_width), ViewGroup.LayoutParams.WRAP_CONTENT);
        View subtitlesView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popup_subtitles, null);
        View subtitlesClose = subtitlesView.findViewById(R.id.iv_close);
        subtitlesClose.setOnClickListener(mSubtitlesListener);

        Switch subtitlesOnOffSwitch = subtitlesView.findViewById(R.id.sw_subtitles_on_off);
        // The switch shows and stores the subtitles preference, and shows or hides the subtitle
        // view at once.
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

        ListView subtitlesList = subtitlesView.findViewById(R.id.list_subtitles_lang);
        subtitlesList.setAdapter(mSubtitlesAdapter);

        mPwSubtitles.setContentView(subtitlesView);


        mPwMoreMenu.setContentView(moreMenu);




        mMore.setOnClickListener(mMoreMenuListener);

        wbiAdapter = new WbiAdapter(this);
        wbiAdapter.setOnSelectListener(wbiSelectListener);

        pwWbi = new PopupWindow(getResources().getDimensionPixelSize(R.dimen.popup_width),
                getResources().getDimensionPixelSize(R.dimen.popup_height_2));
        View wbiView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popup_wbi, null);
        wbiView.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleShowWbiPopup();
            }
        });
        listViewWbi = wbiView.findViewById(R.id.list_wbi);
        listViewWbi.setAdapter(wbiAdapter);
        pwWbi.setContentView(wbiView);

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
        mListViewBookmark = bookmarkView.findViewById(R.id.list_bookmark);
        mListViewBookmark.setAdapter(mBookmarkAdapter);
        mPwBookmark.setContentView(bookmarkView);

        // On API 16+ the title is placed to the right of the finish button; older versions set the
        // fullscreen window flag instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTitle.getLayoutParams();
            params.addRule(RelativeLayout.RIGHT_OF, R.id.player_finish);
            mTitle.setLayoutParams(params);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (ConfigurationManager.getAllowRate4x(getApplicationContext())) {
            mCurrentRateMax = 4.0f;
        }

        mSkipTime = ConfigurationManager.getFastSeekTime(getApplicationContext());
    }

    /**
     * 애니메이션 초기화
     */
    private void initAnimation() {
        mFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        mFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        mLeftEnter = AnimationUtils.loadAnimation(this, R.anim.left_enter);
    }

    private void initSurfaceScale() {
        // Undoes pinch zoom and pan. hideZoomMode runs before isViewScale is cleared, because it
        // hides the zoom panel only while the flag is still true.
        resizeScale = 1f;
        surfaceView.setTranslationX(0);
        surfaceView.setTranslationY(0);
        oldDist = 0;
        newDist = 0;
        resizeWidth = 0;
        resizeHeight = 0;
        hideZoomMode();

        isViewScale = false;
    }

    /**
     * 전역 변수 초기화
     */
    private void initVariables() {
        // Resets the per-item playback state and counters. The saved pause progress is cleared
        // too, so a later resume starts from 0 unless something saves a position again.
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

    private void initPlayer() {
        // Any previous player is released first, so only one exists at a time. A new adaptive
        // track selector is made with it, and sound mode later hands both to the service.
        if (player != null) {
            player.release();
            player = null;
        }

        videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        player = new SimpleExoPlayer.Builder(getApplicationContext()).setTrackSelector(trackSelector).build();
        // The timers and the auth/DRM threads call the player off the main thread.
        player.setThrowsWhenUsingWrongThread(false);
        player.addListener(mPlayerEventListener);
        player.addAnalyticsListener(analyticsListener);
    }

    private void finishActivity() {
        // mFinished is set before finish, so timer tasks that are still running stop counting and
        // sending.
        mFinished = true;
        finish();
    }

    private void completeDestroy() {
        // Teardown called from onDestroy: receivers, route callbacks, audio focus and scheduled
        // messages are dropped, and the volume is restored if configured.
        initVariables();
        stopNetworkStateReceiver();
        stopHDMIReceiver();
        stopMediaRouterCallback();
        restoreHardwareSettings();
        changeAudioFocus(false);
        if (mAudioManager != null)
            mAudioManager = null;
        cancelScheduleSubtitle();
        cancelSchedulePlayAlert();
        // Cached subtitle files are deleted only for streamed content, because only the streaming
        // path in SubtitlesInitTask creates cache files.
        if (mSubtitlesFileMgr != null) {
            if (mExistSubtitles && !isDownloadPlay()) {
                mSubtitlesFileMgr.deleteCacheFile();
            }
        }
        if (!needHoldPlayer && player != null) {
            player.stop(true);
            player.release();
            player = null;
        }
        if (!needHoldProcess) {
            isDownloadPlay();
        }
        needHoldProcess = false;
    }

    private void loadInitializer() {
        surfaceView.setVisibility(View.VISIBLE);
        // The first load registers receivers and callbacks and records hardware settings. A return
        // from pause skips that and the network check, because onPause left them in place apart
        // from the media router callback, which onResume adds back.
        if (!mPaused) {
            // Playback is allowed on Wi-Fi, when mobile data is permitted, or for downloaded
            // files. Otherwise dialog state 1 asks first.
            mNetworkAllowed = Lib.isWifi(this) || ConfigurationManager.getAllowDataNetwork(getApplicationContext()) || isDownloadPlay();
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
            dialogNetworkWarning();
        }

        mNetworkAllowed = false;
        sentLastLms = false;
    }

    private boolean isDownloadPlay() {
        // Downloaded play is recognized by the intent data URI's host matching the
        // host_download_play string.
        return getIntent().getData() != null && StringUtil.equals(getIntent().getData().getHost(), getString(R.string.host_download_play));
    }

    private ZonePlayerData initData() {
        Intent intent = getIntent();
        IntentDataParser parser = new IntentDataParser(getApplicationContext(), intent, this);
        // The info-url query parameter is kept so the next lecture can be fetched at the end.
        if (intent.getData() != null) {
            infoURL = intent.getData().getQueryParameter("info-url");
        }
        return (ZonePlayerData) parser.parseIntentData();
    }

    private void initWbiData(final ZonePlayerData data) {
        if (data == null || data.arrayListWbi == null || data.arrayListWbi.size() <= 0) {
            return;
        }

        currentWbiIndex = 0;
        // Returning from a pause restores the saved chapter index. A fresh start uses
        // data.wbiStartIndex and falls back to 0 when it cannot be parsed or is past the last
        // chapter.
        if (mPaused) {
            currentWbiIndex = ConfigurationManager.getPauseWbiIndex(IMGApplication.context);
        } else {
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

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each chapter has a single URL, so the video quality menu is hidden.
                if (layoutVideoQuality != null) {
                    layoutVideoQuality.setVisibility(View.GONE);
                }
                if (videoQualityBottom != null) {
                    videoQualityBottom.setVisibility(View.GONE);
                }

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

        mCurrentSourceURL = parseEncodedURL(wbi.url);
    }

    private void showOverlay() {
        if (mPaused)
            return;

        showOverlay(8000);
    }

    /**
     * Shows the overlay and schedules its auto-hide after timeout ms; a timeout of 0 leaves it
     * shown. Does nothing while mPaused is set, which covers the gap between onPause and the next
     * setPlayReady.
     */
    private void showOverlay(int timeout) {
        if (mPaused)
            return;

        // start progress updates
        playerHandler.sendEmptyMessage(2);
        if (!mShowing) {
            mShowing = true;

            if (!mLocked) {
                showHeaderWithoutLock(mFadeIn, View.VISIBLE);

                // The bookmark column stays hidden when bookmarks are turned off with bookmarkOff
                // set to "1".
                if (data != null && !StringUtil.equals(data.bookmarkOff, "1")) {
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

                if (mExistSubtitles) {
                    // Removing ALIGN_PARENT_BOTTOM lets the subtitles sit where the layout puts
                    // them while the controls are visible; hideOverlay adds the rule back.
                    RelativeLayout.LayoutParams textLayoutParams = (RelativeLayout.LayoutParams) mSubtitlesView.getLayoutParams();
                    textLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                    mSubtitlesView.setLayoutParams(textLayoutParams);

                }

            }

            mBackgroundLayout.startAnimation(mFadeIn);
            mBackgroundLayout.setVisibility(View.VISIBLE);
            mLock.startAnimation(mFadeIn);
            mLock.setVisibility(View.VISIBLE);
        }

        // schedule hiding the overlay
        Message msg = playerHandler.obtainMessage(1);
        // The pending hide is replaced rather than added to, so the most recent call decides when
        // the overlay hides.
        if (timeout != 0) {
            playerHandler.removeMessages(1);
            playerHandler.sendMessageDelayed(msg, timeout);
        }
    }

    private void hideOverlay() {
        if (mExistSubtitles) {
            RelativeLayout.LayoutParams textLayoutParams = (RelativeLayout.LayoutParams) mSubtitlesView.getLayoutParams();
            textLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            mSubtitlesView.setLayoutParams(textLayoutParams);
        }

        // Stops the per-second progress loop, fades the controls out and dismisses the more menu
        // if it is open.
        if (mShowing) {
            playerHandler.removeMessages(2);
            if (!mLocked) {
                showHeaderWithoutLock(mFadeOut, View.INVISIBLE);

                if (data != null && !StringUtil.equals(data.bookmarkOff, "1")) {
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

    private void showHeaderWithoutLock(Animation animation, int visible) {
        mFinish.startAnimation(animation);
        mFinish.setVisibility(visible);
        mTitle.startAnimation(animation);
        mTitle.setVisibility(visible);
        mMore.startAnimation(animation);
        mMore.setVisibility(visible);
        mRatio.startAnimation(animation);
        mRatio.setVisibility(visible);
        mRotation.startAnimation(animation);
        mRotation.setVisibility(visible);
        mRepeat.startAnimation(animation);
        mRepeat.setVisibility(visible);
    }

    private void dimStatusBarEx(boolean dim) {
        // Hides the system bars when dim is true and shows them otherwise, on API 16+ or when
        // Lib.hasNavBar reports a navigation bar.
        if (Build.VERSION.SDK_INT >= 16 || Lib.hasNavBar()) {
            if (dim) {
                hideSystemUI();
            } else {
                showSystemUI();
            }
        }
    }

    private void hideSystemUI() {
        int uiOptions = 0;

        if (Build.VERSION.SDK_INT >= 16) {
            uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        }
        if (Build.VERSION.SDK_INT >= 19) {
            // immersive sticky
            uiOptions |= 0x00001000;
        }
        if (Build.VERSION.SDK_INT >= 16) {
            getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        }

    }

    private void showSystemUI() {
        if (Build.VERSION.SDK_INT >= 16) {
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        }
    }

    private void updateOverlayPausePlay() {
        // The play icon is not updated while locked. The posted runnable reads getPlayWhenReady
        // when it runs, not when this method is called.
        if (player == null)
            return;

        if (mLocked) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (Build.VERSION.SDK_INT >= 23) {
                    mPlayPause.setImageResource(player.getPlayWhenReady() ? R.drawable.avd_morph_pause_play : R.drawable.avd_morph_play_pause);
                    Drawable drawable = mPlayPause.getDrawable();
                    ((Animatable) drawable).start();
                } else {
                    mPlayPause.setImageResource(player.getPlayWhenReady() ? R.drawable.ic_play : R.drawable.ic_pause);
                }
            }
        });
    }

    private int setOverlayProgress() {
        // Returns the position in milliseconds, or 0 while paused, buffering or without a player,
        // and refreshes the seek bar and time labels. When remaining time is chosen, the duration
        // label shows the time left: 90000 ms at position 510000 of 600000.
        if (player == null || mPaused) {
            return 0;
        }

        if (mBuffering) {
            return 0;
        }

        mCurrentPosition = (int) player.getCurrentPosition();
        int duration = (int) player.getDuration();
        // set the progress

        mSeekBar.setCurrentValue(mCurrentPosition);

        // set the timer text (progress / duration)
        if (mCurrentPosition >= 0)
            mTime.setText(Lib.millisToString(mCurrentPosition));
        if (duration >= 0) {
            mDuration.setText((mDisplayRemainingTime && duration > 0) ? "- " + Lib.millisToString(duration - mCurrentPosition) : Lib.millisToString(duration));
        }
        return mCurrentPosition;
    }

    private boolean canShowProgress() {
        // The per-second progress loop continues only while the overlay is shown, no drag is in
        // progress and playback is wanted.
        return player != null && !mDragging && mShowing && player.getPlayWhenReady();
    }

    private void showInfo(String text, int duration) {
        // Shows a short text in mInfo and schedules message 4 to fade it out after duration ms.
        // Blank text is ignored.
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

    /**
     * Shows text without an automatic fade, so hideInfo has to follow, as onStopTrackingTouch
     * does.
     */
    private void showInfo(String text) {
        mInfo.setVisibility(View.VISIBLE);
        mInfo.setText(text);
        playerHandler.removeMessages(4);
    }

    private void hideInfo(int duration) {
        playerHandler.sendEmptyMessageDelayed(4, duration);
    }

    private void hideInfo() {
        hideInfo(0);
    }

    private void fadeOutInfo() {
        // Handler message 4 ends every transient indicator at once: the info text and the
        // brightness, volume and seek dialogs.
        if (mInfo.getVisibility() == View.VISIBLE) {
            mInfo.startAnimation(mFadeOut);
            mInfo.setVisibility(View.INVISIBLE);
        }
        dismissBrightnessDialog();
        dismissVolumeDialog();
        dismissProgressDialog();
    }

    private void lockScreen() {
        // Locking hides every control. Later taps show only the lock button, because showOverlay
        // skips the other controls while mLocked is set.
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

            mOverlayControllerRight.startAnimation(mFadeOut);
            mOverlayControllerRight.setVisibility(View.INVISIBLE);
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
        // mShowing is cleared so showOverlay takes its show branch and fades in the controls that
        // locking hid.
        mShowing = false;
        showOverlay();
    }

    private void lockScreenOrientation() {
        // Pins the current orientation. Before API 18 the matching sensor landscape or sensor
        // portrait mode is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else {
            int currentOrientation = getResources().getConfiguration().orientation;
            if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }
    }

    private void unlockScreenOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    private void monitorRepeatEnd() {
        // Called about once a second by message 10. Once the position is past mRepeatEnd, it seeks
        // back to mRepeatStart.
        playerHandler.removeMessages(10);
        if (player == null || !mRepeatMode)
            return;

        long position = player.getCurrentPosition();
        if (position > mRepeatEnd) {
            seekTo((int) mRepeatStart);
            return;
        }
    }

    private void setRepeatSection() {
        // Each tap passes the current position to the seek bar, which returns 1002 for start
        // marked, 1003 for end marked (looping begins), 1001 for section cleared, -1 for too short
        // and -2 for invalid. Looping is checked once a second, so playback can run about a second
        // past the end mark before it jumps back.
        long currentPos = player.getCurrentPosition();
        if (mSeekBar != null) {
            switch (mSeekBar.setRepeatRange((int) currentPos)) {
                case -1:
                    toast(getResources().getString(R.string.toast_too_short_repeat));
                    break;
                case 1001:
                    mRepeatMode = false;
                    mRepeatStart = mRepeatEnd = -1;
                    mRepeat.setImageResource(R.drawable.ic_repeat_01);
                    break;
                case 1003:
                    mRepeatMode = true;
                    mRepeatEnd = currentPos;
                    playerHandler.sendEmptyMessage(10);
                    mRepeat.setImageResource(R.drawable.ic_repeat_02);
                    break;
                case -2:
                    toast(getResources().getString(R.string.toast_invalid_repeat));
                    break;
                case 1002:
                    mRepeatStart = currentPos;
                    mRepeat.setImageResource(R.drawable.ic_repeat_03);
                    break;
            }
        }
    }

    /**
     * The focus listener ignores focus changes. Focus is requested when playback starts (message
     * 5) and abandoned at the end of play and on destroy.
     */
    private void changeAudioFocus(boolean acquire) {

        if (mAudioFocusListener == null) {
            mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

                @Override
                public void onAudioFocusChange(int focusChange) {

                }

            };

        }

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            if (acquire) {

                am.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            } else {
                am.abandonAudioFocus(mAudioFocusListener);
            }

        }
    }

    /**
     * Applies the saved subtitles visibility and starts the 500 ms subtitle tick, message 13. Does
     * nothing until subtitles have been parsed.
     */
    private void scheduleSubtitleListener() {
        // Check for media player subtitles track
        if (mExistSubtitles) {
            boolean useSubtitles = ConfigurationManager.getUseSubtitles(getApplicationContext());
            if (useSubtitles) {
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
        if (mExistSubtitles)
            playerHandler.removeMessages(13);
    }

    private void cancelSchedulePlayAlert() {
        if (mUseMaxTime)
            playerHandler.removeMessages(14);
    }

    /**
     * The zoom panel slides in only on the first scale step of a zoom; hideZoomMode likewise acts
     * only while a zoom is active.
     */
    private void showZoomMode() {
        if (!isViewScale) {
            mZoom.startAnimation(mLeftEnter);
            mZoom.setVisibility(View.VISIBLE);
        }

    }

    private void hideZoomMode() {
        if (isViewScale) {
            mZoom.startAnimation(mFadeOut);
            mZoom.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * seekTime is a string of whole seconds; values that are unparsable or not positive start from
     * 0. "125" becomes 125000 ms.
     */
    private void preparePlayBack(String url, String seekTime) {

        long position = 0;
        try {
            position = Long.parseLong(seekTime);
        } catch (NumberFormatException e) {

        }
        if (position > 0) {
            mPlaySeek = true;
            mPlaySeekPosition = position * 1000;
        } else {
            mPlaySeek = false;
            mPlaySeekPosition = 0;
        }
        // mPlaySeek records whether a start position was requested; setPlayReady receives the
        // position itself.
        setPlayReady(url, mPlaySeekPosition);

    }

    private void startPlayBack() {
        mPlaying = true;
        mPaused = false;

        if (player != null) {
            player.setPlayWhenReady(true);
        }

    }

    private void seekTo(long position) {
        // A target within the last 10 s moves back to 10 s before the end, unless playback is
        // returning from the popup: with duration 600000, a request for 595000 becomes 590000.
        // mBuffering marks the seek until message 9.
        startLoadingAnimation();
        if (player != null)
        {
            long duration = player.getDuration();
            if (position > duration - 10000 && !mReturnToPopup) {
                position = duration - 10000;
            }
            mBuffering = true;
            mReturnToPopup = false;
            player.seekTo((int) position);
        }
    }

    private void doResizeScale(MotionEvent event) {
        // Each two-finger move changes the scale by 0.08/density, up when the fingers spread and
        // down when they close; with density 2 that is 0.04, four percentage points. Scale steps
        // only from below 2 or above 0.5, and a step that crosses a bound shows the bound text
        // without resizing.
        if (event.getPointerCount() == 2) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            newDist = (float) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
            // The first two-finger event only records the distance, because oldDist starts at 0.
            if ((newDist > 0.0f) && (oldDist > 0.0f)) {
                if (newDist > oldDist) {
                    if (resizeScale < 2f) {
                        resizeScale += (0.08f / (mScreen.density));
                        resizeScale = Lib.formatFloat(resizeScale);
                        if (resizeScale > 2.0f) {
                            showInfo("200%", 1000);
                            mZoomText.setText("200%");
                        } else {
                            changeSurfaceScale();
                            showInfo((int) (resizeScale * 100.0f) + "%", 1000);
                            mZoomText.setText((int) (resizeScale * 100.0f) + "%");
                        }
                        isViewScale = true;
                    }
                } else if (resizeScale > 0.5f) {
                    resizeScale -= (0.08f / (mScreen.density));
                    resizeScale = Lib.formatFloat(resizeScale);
                    if (resizeScale < 0.5) {
                        showInfo("50%", 1000);
                        mZoomText.setText("50%");
                    } else {
                        changeSurfaceScale();
                        showInfo((int) (resizeScale * 100.0f) + "%", 1000);
                        mZoomText.setText((int) (resizeScale * 100.0f) + "%");
                    }
                    isViewScale = true;
                }
            }
            oldDist = newDist;

        }
    }

    /**
     * Maps a horizontal offset to a seek, one screen width being 80 seconds. With width 1080 and
     * coef 540 px, jump is position + 40000 ms, clamped to 0..duration. With seek false the target
     * is only previewed in the progress dialog; true commits it and respects mMaxTime.
     */
    private void doSeekTouch(float coef, boolean seek)
    {
        long length = player.getDuration();
        long time = player.getCurrentPosition();

        float TOUCH_FACTOR = (float) 80000.0;
        long jump = (long) (time + TOUCH_FACTOR * coef / mScreenWidth);
        jump = (jump > length) ? length : ((jump < 0) ? 0 : jump);

        if (seek && length > 0) {
            if (mUseMaxTime) {
                if (jump > mMaxTime) {
                    seekTo((int) mMaxTime);
                    toast(getResources().getString(R.string.toast_cannot_over_max_time));
                } else {
                    seekTo((int) jump);
                }
            } else
                seekTo((int) jump);
        }
        if (length > 0) {
            // Show the jump's size
            String timeText = Lib.millisToStringWithoutHour(jump);

            // The dialog shows the target time and the signed difference, "+" followed by 40 s in
            // the example above.
            jump = jump - time;
            String jumpText = ((jump >= 0) ? "+" : "") + Lib.millisToStringWithoutHour(jump);
            showProgressDialog(coef, timeText, jumpText, 100);
        } else {
            // A zero or unknown duration is treated as a stream that cannot be seeked.
            showInfo(R.string.un_seek_able_stream, 1000);
        }
    }

    private void doPanTouch(MotionEvent event) {
        // Moves the surface so it stays under the finger; mTouchX and mTouchY were offset by the
        // surface position at touch-down.
        float diff = event.getRawX() - mTouchX;
        float diff2 = event.getRawY() - mTouchY;

        SurfaceView surface = surfaceView;
        SurfaceHolder surfaceHolder = surfaceView.getHolder();

        surfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
        surface.setX(diff);
        surface.setY(diff2);


        surface.invalidate();
    }

    /**
     * Sizes the surface for mCurrentSize inside the decor view. Best fit with a 1920x1080 screen
     * and a 640x480 video: the video ratio 1.333 is below the screen ratio 1.778, so the height
     * stays 1080 and the width becomes 1440. Fit horizontal and fit vertical fill one axis only,
     * fill uses the whole screen, 16:9 and 4:3 fit that ratio, and original uses the pixel size.
     * Zero sizes before the first onVideoSizeChanged leave the layout untouched.
     */
    private void changeSurfaceSize()
    {
        // get screen size
        int sw = getWindow().getDecorView().getWidth();
        int sh = getWindow().getDecorView().getHeight();
        double dw = sw;
        double dh = sh;
        final boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        // getWindow().getDecorView() doesn't always take orientation into
        // account, we have to correct the values
        if (sw > sh && isPortrait || sw < sh && !isPortrait) {
            dw = sh;
            dh = sw;
        }

        // sanity check
        if (dw * dh == 0 || mVideoWidth * mVideoHeight == 0) {
            Lib.log("Invalid surface size");
            return;
        }

        // compute the aspect ratio
        double ar;
        double density = mVideoWidth / (double) mVideoHeight;
        double dar = dw / dh;

        switch (mCurrentSize) {
            case 0: // best fit
                if (dar < density)
                    dh = dw / density;
                else
                    dw = dh * density;
                break;
            case 1: // fit horizontal
                dh = dw / density;
                break;
            case 2: // fit vertical
                dw = dh * density;
                break;
            case 3: // fill
                break;
            case 4: // 16:9
                ar = 16.0 / 9.0;
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case 5: // 4:3
                ar = 4.0 / 3.0;
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case 6: // original
                dh = mVideoHeight;
                dw = mVideoWidth;
                break;
        }

        SurfaceView tmpSurface = surfaceView;
        SurfaceHolder tmpSurfaceHolder = surfaceHolder;

        FrameLayout tmpSurfaceFrame = surfaceFrame;

        // force surface buffer size
        resizeWidth = dw;
        // resizeWidth and resizeHeight become the base for pinch scaling.
        resizeHeight = dh;
        // The buffer keeps the video's own size; only the view's layout size changes, so the
        // picture is scaled to the view.
        tmpSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);

        // set display size
        ViewGroup.LayoutParams lp = tmpSurface.getLayoutParams();
        lp.width = (int) Math.ceil(dw);
        lp.height = (int) Math.ceil(dh);
        tmpSurface.setLayoutParams(lp);

        // set frame size (crop if necessary)
        lp = tmpSurfaceFrame.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        tmpSurfaceFrame.setLayoutParams(lp);

        tmpSurface.invalidate();
        tmpSurfaceFrame.invalidate();
    }

    /**
     * Scales the last computed layout size by resizeScale. Here the frame matches its parent,
     * whereas changeSurfaceSize wraps it around the surface.
     */
    private void changeSurfaceScale() {

        double dw = resizeWidth * this.resizeScale;
        double dh = resizeHeight * this.resizeScale;

        SurfaceView tmpSurface = surfaceView;
        SurfaceHolder tmpSurfaceHolder = surfaceView.getHolder();
        FrameLayout tmpSurfaceFrame = surfaceFrame;

        tmpSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);

        // set display size
        ViewGroup.LayoutParams lp = tmpSurface.getLayoutParams();
        lp.width = (int) Math.ceil(dw);
        lp.height = (int) Math.ceil(dh);
        tmpSurface.setLayoutParams(lp);

        // set frame size (crop if necessary)

        lp = tmpSurfaceFrame.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        tmpSurfaceFrame.setLayoutParams(lp);

        tmpSurface.invalidate();
        tmpSurfaceFrame.invalidate();
    }

    private void startLoadingAnimation() {
        if (mLoading != null)
            mLoading.setVisibility(View.VISIBLE);
    }

    private void stopLoadingAnimation() {
        if (mLoading != null)
            mLoading.setVisibility(View.INVISIBLE);
    }

    /**
     * Steps the rate by 0.1 and normalizes it through Lib.formatRateString and back, so float
     * error from repeated steps does not build up. A result outside 0.5..mCurrentRateMax is
     * stepped back: at 2.0 with max 2.0, a step up gives 2.1 and returns to 2.0.
     */
    private void setRateDelta(boolean isUp) {
        if (isUp)
            mCurrentPlayRate += 0.1F;
        else
            mCurrentPlayRate -= 0.1F;
        String rateString = Lib.formatRateString(mCurrentPlayRate);
        mCurrentPlayRate = Float.parseFloat(rateString);
        if (0.5 <= mCurrentPlayRate && mCurrentRateMax >= mCurrentPlayRate) {
            try {
                setPlaybackParams(mCurrentPlayRate);
                mRate.setText("X "+String.format("%s",mCurrentPlayRate));
            } catch (Exception e) {
                e.printStackTrace();
                toast(getString(R.string.toast_speed_fail));
            }
        } else {
            // rate out of the allowed range, undo the step
            if (isUp)
                mCurrentPlayRate -= 0.1F;
            else
                mCurrentPlayRate += 0.1F;
        }
    }

    /**
     * Sets the rate to 1 and updates the label; a failure shows a toast.
     */
    private void resetRate() {
        try {
            mCurrentPlayRate = 1;
            setPlaybackParams(mCurrentPlayRate);
            mRate.setText("X 1.0");
        } catch (Exception e) {
            e.printStackTrace();
            toast(getString(R.string.toast_speed_fail));
        }
    }

    /**
     * Used by onPause and onResume to detach and reattach the route callback. Skipped below API 17
     * or before startMediaRouterCallback has run.
     */
    private void mediaRouterAddCallback(boolean add)
    {
        if (Build.VERSION.SDK_INT < 17)
            return;
        if (mMediaRouter == null)
            return;

        if (add)
            mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);
        else
            mMediaRouter.removeCallback(mMediaRouterCallback);
    }

    /**
     * Registered once. It is skipped entirely when the Miracast setting allows external displays,
     * and stopHDMIReceiver checks the same setting.
     */
    private void startHDMIReceiver()
    {
        if (hdmiReceiver != null) //이미 값이 있음.
            return;

        if (ConfigurationManager.getAllowMiracast(getApplicationContext()) == true)
            return;

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.HDMI_PLUGGED");
        filter.addAction("com.sonyericsson.intent.action.HDMI_EVENT");

        hdmiReceiver = new HDMIPluggedReceiver();
        registerReceiver(hdmiReceiver, filter);
    }

    private void stopHDMIReceiver()
    {
        if (ConfigurationManager.getAllowMiracast(getApplicationContext()) == true)
            return;
        if (hdmiReceiver != null)
        {
            unregisterReceiver(hdmiReceiver);
            hdmiReceiver = null;
        }
    }

    /**
     * At start, a presentation display that is already connected stops playback and shows the
     * detection dialog. The callback does the same for displays connected later.
     */
    private void startMediaRouterCallback()
    {
        if (Build.VERSION.SDK_INT < 17)
            return;
        if (mMediaRouter != null && mMediaRouterCallback != null) //이미 들어있음
            return;

        if (ConfigurationManager.getAllowMiracast(getApplicationContext()) == true)
            return;

        mMediaRouter = (MediaRouter) getSystemService(MEDIA_ROUTER_SERVICE);
        // first detect
        if (mMediaRouter != null)
        {
            MediaRouter.RouteInfo routeInfo = mMediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
            Display presentationDisplay = routeInfo.getPresentationDisplay();
            // presentationDisplay is null
            // no miracast or HDMI device
            // presentationDisplay is not null
            // miracast or HDMI device connected
            if (presentationDisplay != null)
            {
                // app pause
                if (player != null && player.getPlayWhenReady())
                    player.stop(true);
                // hdmi detect
                dialogMiracastDetect();
            }
        }

        mMediaRouterCallback = new MediaRouter.SimpleCallback()
        {
            @Override
            public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo route)
            {
                if (route.getPresentationDisplay() != null)
                { // 미라캐스트가 연결됨
                    // pause
                    if (player != null && player.getPlayWhenReady())
                        player.stop(true);
                    // miracast detect
                    dialogMiracastDetect();
                }
            }
        };
        mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);
    }

    private void stopMediaRouterCallback()
    {
        if (Build.VERSION.SDK_INT < 17)
            return;
        if (mMediaRouter == null || mMediaRouterCallback == null)
            return;

        if (ConfigurationManager.getAllowMiracast(getApplicationContext()) == true)
            return;

        mMediaRouter.removeCallback(mMediaRouterCallback);
        mMediaRouterCallback = null;
    }

    /**
     * Records the music volume only when hardware restore is enabled.
     */
    private void getHardwareSettings() {
        if (ConfigurationManager.getRestoreHardwareSettings(getApplicationContext())) {
            restoreVolume = (int) mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
    }

    private void restoreHardwareSettings() {
        if (ConfigurationManager.getRestoreHardwareSettings(getApplicationContext())
            && mAudioManager != null) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, restoreVolume, 0);
        }
    }

    /**
     * Stores duration and position in seconds in data and saves it as the latest-played entry.
     */
    private void saveLatestInfo(long duration, long current) {
        if(data == null) return;

        data.durationTime = Long.toString(duration / 1000);
        data.playCurTime = Long.toString(current / 1000);
        cb.addLatestInfo(data);
    }

    private String makeBookmarkList() {
        // Builds a comma-separated list of bookmark start seconds, skipping null and blank
        // entries; bookmarks at 12 and 95 give "12,95".
        StringBuilder buf = new StringBuilder();
        // Locks the list because timer threads call this while the UI thread adds and removes
        // bookmarks.
        synchronized (data.arrayListBookmark) {
            for(BookmarkData bookmark : data.arrayListBookmark) {
                if(bookmark == null) {
                    continue;
                }
                else if (StringUtil.isNotBlank(bookmark.startTime)) {
                    if (buf.length() > 0) {
                        buf.append(",");
                    }
                    try {
                        buf.append(bookmark.startTime);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return buf.toString();
    }

    /**
     * A plain-text auth reply of "0" means refused: a toast is shown and the activity closes.
     */
    private void parseAuthPlainResponse(String jsonString) {
        if (jsonString == null)
            return;
        if (jsonString.trim().equals("0")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    toast(getResources().getString(R.string.toast_fail_auth_user));
                }
            });
            finishActivity();
        }
    }

    /**
     * A missing code counts as "1", so only an explicit "0" closes the activity, showing the
     * server message or a default text.
     */
    private void parseAuthResponse(JSONObject json) {
        if (json == null)
            return;
        try {
            String code;
            String message;
            if (json.has("code"))
                code = json.getString("code");
            else
                code = "1";

            if (json.has("message"))
                message = json.getString("message");
            else
                message = getResources().getString(R.string.toast_fail_auth_user);

            if (StringUtil.equals(code, "0")) {
                String toastmsg = message;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toast(toastmsg);
                    }
                });
                finishActivity();
            }
        }
        catch (JSONException e) {
            Lib.log("auth response json fail: " + json.toString());
        }
    }

    private void parseDRMPlainResponse(String jsonString) {
        if (StringUtil.equals(jsonString, "0")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialogDRMError(null);
                }
            });
        }
    }

    /**
     * A DRM or auth reply with code "0" stops the player and shows the DRM error dialog with the
     * server message. Other codes and parse errors are ignored.
     */
    private void parseDRMResponse(JSONObject json) {
        if (json == null)
            return;
        try {
            String code = null;
            String message = null;
            if (json.has("code"))
                code = json.getString("code");
            if (json.has("message"))
                message = json.getString("message");
            if (StringUtil.equals(code, "0")) {
                // pause
                if (player != null && player.getPlayWhenReady())
                    player.stop(true);
                dialogDRMError(message);
            }
        }
        catch (JSONException e) {}
    }

    private boolean parseLMSResponse(String jsonString) {
        // True only for a JSON body whose code is "1".
        if (StringUtil.isNotBlank(jsonString)) {
            try {
                JSONObject lmsMsg = new JSONObject(jsonString);
                String code = null;
                if (lmsMsg.has("code")) {
                    code = lmsMsg.getString("code");
                }
                // "1"은 성공
                if (StringUtil.equals(code, "1")) {
                    return true;
                }
            } catch (JSONException e) {
                return false;
            }
        }
        return false;
    }

    private void saveLMSInfoToLocalDB(long duration, long current, long studyTimeAcc, long progressTime) {
        // Only downloaded items with a file ID keep progress locally, and all values are in
        // seconds. progressAcc is a whole percentage: 300 of 1200 gives 25. The forced progress
        // time is stored only when mUseMaxTime is on.
        if (isDownloadPlay() && StringUtil.isNotBlank(data.fileID)) {
            int progressAcc = (int)((current / (float)duration) * 100);
            // 진도강제조정
            if (mUseMaxTime) {
                cb.saveStudyProgress(data.fileID, Long.toString(current), Long.toString(studyTimeAcc), Long.toString(progressTime), progressAcc);
            } else
                cb.saveStudyProgress(data.fileID, Long.toString(current), Long.toString(studyTimeAcc), null, progressAcc);
        }
    }

    private void stopAllTimerScheduler(String etc, int endWbiIndex) {
        // Ends the current item. It saves resume data (position, chapter index, rate), sends the
        // final LMS report, the auth end and the latest-info record, then cancels every timer and
        // the scheduled subtitle and alert messages. Callers run it before changing
        // currentWbiIndex so the reports describe the item that ended, and it needs a player.
        long duration = player.getDuration();
        long current = player.getCurrentPosition();

        ConfigurationManager.setPauseProgress(getApplicationContext(), current / 1000);
        // The chapter index is saved only when a chapter list exists.
        if (data != null && data.arrayListWbi != null && data.arrayListWbi.size() > 0)
            ConfigurationManager.setPauseWbiIndex(getApplicationContext(), endWbiIndex);
        ConfigurationManager.setPlayRate(getApplicationContext(), mCurrentPlayRate);
        startSingleLMSSend(endWbiIndex, duration, current);
        // The auth "end" goes only for a play that got its data; a refused reply leaves none.
        if (data != null)
            requestAuthEnd();
        saveLatestInfo(duration, current);
        stopLMSSend();
        stopDRMSend();
        stopStudyTimer();
        stopRateTimer();
        cancelScheduleSubtitle();
        cancelSchedulePlayAlert();
        stopDetectCaptureTimer();
    }

    /**
     * Registers the headset receiver once, and only when headset detection is enabled; the
     * matching stop checks the same setting.
     */
    private void startHeadsetStateReceiver()
    {
        if(headsetReceiver != null)
            return;

        if(ConfigurationManager.getHeadsetDetect(getApplicationContext()) == true)
        {
            IntentFilter filter = new IntentFilter();
            filter.setPriority(Integer.MAX_VALUE);
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

            headsetReceiver = new HeadsetStateReceiver();
            registerReceiver(headsetReceiver, filter);
        }
    }

    private void stopHeadsetStateReceiver()
    {
        if(ConfigurationManager.getHeadsetDetect(getApplicationContext()) == true)
        {
            if(headsetReceiver != null)
            {
                unregisterReceiver(headsetReceiver);
                headsetReceiver = null;
            }
        }
    }

    /**
     * Watches connectivity only when mobile data is not allowed and the content is streamed, so a
     * switch away from Wi-Fi can pause playback.
     */
    private void startNetworkStateReceiver() {
        if (netStateReceiver != null)
            return;
        if (ConfigurationManager.getAllowDataNetwork(IMGApplication.context))
            return;
        if (isDownloadPlay()) // download Play
            return;
        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("android.net.wifi.STATE_CHANGE");
        filter.addAction("android.net.wifi.RSSI_CHANGED");

        netStateReceiver = new NetworkStateReceiver();
        registerReceiver(netStateReceiver, filter);
    }

    private void stopNetworkStateReceiver() {
        if (ConfigurationManager.getAllowDataNetwork(IMGApplication.context))
            return;
        if (isDownloadPlay()) // download Play
            return;
        if (netStateReceiver != null) {
            unregisterReceiver(netStateReceiver);
            netStateReceiver = null;
        }
    }

	/**
	 * Unless capture is allowed, checks for screen-sharing processes every 3 s, starting after 3
	 * s.
	 */
	private void startDetectCaptureTimer() {

		if (ConfigurationManager.getAllowCapture(getApplicationContext())) {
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

	private class AuthTimerTask extends TimerTask {
		/**
		 * Periodic auth "play" ping. Skipped without data, after the end dialog or once the
		 * activity is finishing.
		 */
		@Override
		public void run() {
			if (data == null) {
				return;
			}
			if (mPlayCompleteDialog) {
				return;
			}

			if (mFinished) {
				return;
			}
			requestAuth("play");
		}
	}

	private void startStudyTimer() {
		// One study timer per activity; later calls only set mPlaying.
		mPlaying = true;
		if (timerTimes == null) {
			timerTimes = new Timer();
			timerTimes.schedule(new TimesTimerTask(), 1000, 1000);
		}
	}

	private class TimesTimerTask extends TimerTask {
		/**
		 * Runs every second on the timer thread. While playing and not paused it adds a second of
		 * study time, and with mUseMaxTime it raises mMaxTime to the current position.
		 */
		@Override
		public void run() {
			if (mPlaying) {
				if (!mFinished) {
					if (!mPaused) {
						mStudyTime++;
					}
				}
			}
			if (mUseMaxTime) {
				if (!mFinished) {
					if (!mPaused) {
						int seektime = (int) player.getCurrentPosition();
						if (seektime > mMaxTime) {
							mMaxTime = seektime;
						}
					}
				}
			}
		}
	}

	private void stopStudyTimer() {
		if (timerTimes != null) {
			timerTimes.cancel();
			timerTimes = null;
		}
	}

	private void startLMSSend(long dalay, long total) {
		// Starts the periodic LMS report: first run at once, then every total seconds. A total of
		// 0 means no reporting, and firstLmsSend is reset so the run's first send says "start".
		if (total == 0) {
			return;
		}
		if (timerLMS != null) {
			timerLMS.cancel();
			timerLMS = null;
		}
		firstLmsSend = false;
		timerLMS = new Timer();
		// Periods below 10 s are raised to 10: an lmsTime of 30 reports every 30 s, and 5 reports
		// every 10 s.
		if (total < 10) {
			total = 10;
		}
		timerLMS.schedule(new LMSTimerTask2(), 0, total * 1000);
	}

	private void stopLMSSend() {
		if (timerLMS != null) {
			timerLMS.cancel();
			timerLMS = null;
		}
	}

	private void startDRMSend(long dalay, long total) {
		// A total of 0 means a single DRM check after dalay seconds; otherwise it repeats every
		// total seconds, at least 10.
		stopDRMSend();
		timerDRM = new Timer();
		if (total == 0) {
			timerDRM.schedule(new DRMTimerTask(), dalay * 1000);
		} else {
			if (total < 10) {
				total = 10;
			}
			timerDRM.schedule(new DRMTimerTask(), dalay * 1000, total * 1000);
		}
	}

	private void stopDRMSend() {
		if (timerDRM != null) {
			timerDRM.cancel();
			timerDRM = null;
		}
	}

	/**
	 * Same scheduling rules as startDRMSend, for the auth "play" ping.
	 */
	private void startAuth(long dalay, long total) {
		stopAuth();
		timerAuth = new Timer();
		if (total == 0) {
			timerAuth.schedule(new AuthTimerTask(), dalay * 1000);
		} else {
			if (total < 10) {
				total = 10;
			}
			timerAuth.schedule(new AuthTimerTask(), dalay * 1000, total * 1000);
		}
	}

	private void stopAuth() {
		if (timerAuth != null) {
			timerAuth.cancel();
			timerAuth = null;
		}
	}

	private void saveLmsData(final long duration, final long current, final String mode) {
		// Stores one LMS record in the local database on a new thread. The accumulated normal and
		// rate times are reset after the insert, so the next record starts from zero.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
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
				lmsDTO.setDurationTime((int) (duration / 1000));
				lmsDTO.setCurrentTime((int) (current / 1000));
				lmsDTO.setProgressTime((int) (mMaxTime / 1000));
				lmsDTO.setNormalTime(getNormalTime());
				lmsDTO.setRateTime(getRateTime());
				lmsDTO.setBookmarkList(makeBookmarkList());
				lmsDTO.setRate(String.valueOf(mCurrentPlayRate));
				lmsDTO.setVideoQuality(data.arrayListMrl.get(videoQualityIndex).title);
				lmsDTO.setSubtitlesTitle(mSubtitlesAdapter.getItem(data.subtitlesIndex));

				lmsDTO.setDeviceInfo(Lib.getDeviceUUID(getApplicationContext()));

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String timestamp = sdf.format(new java.util.Date());
				lmsDTO.setEndTimeStamp(timestamp);

				if (ConfigurationManager.getDebug(getApplicationContext())) {
					Lib.log(lmsDTO.toString());
				}

				int result = LMSDBHelper.with(getApplicationContext()).insert(lmsDTO);

				if (ConfigurationManager.getDebug(getApplicationContext())) {
					Lib.log("LMSDBHelper.insert: " + result);
				}

				if (data != null) {
					data.mNormalTime = 0;
					data.mRateTime = 0;
				}
			}
		});
		thread.start();
	}

	/**
	 * Sends the final "end" report once per prepared item, and only with a positive duration and
	 * position. Offline downloaded play stores it locally instead. Otherwise a new thread saves
	 * progress locally and, when lmsURL is set, sends up to 5 times, 5 s apart; code "1" stops the
	 * loop and "-1" shows the DRM dialog with the server message.
	 */
	private void startSingleLMSSend(final int index, final long duration, final long current) {

		if (sentLastLms) {
			return;
		}
		if (data == null) {
			return;
		}

		if (duration <= 0 || current <= 0) {
			return;
		}
		// Set before the send starts, so later calls for the same item return early.
		sentLastLms = true;

		if (!Lib.isNetworkAvailable(getApplicationContext())) {
			if (isDownloadPlay()) {
				saveLmsData(duration, current, "end");
				return;
			}
		}

		new Thread(new Runnable() {
			public void run() {
				// Local progress is saved first, even when no LMS URL is set.
				saveLMSInfoToLocalDB(duration / 1000, current / 1000, mStudyTime, mMaxTime / 1000);
				if (data != null) {
					if (StringUtil.isBlank(data.lmsURL)) {
						return;
					}
				} else {
					return;
				}
				HashMap<String, String> params = new HashMap<String, String>();
				try {
					params.put("mode", "end");
					params.put("site-id", data.siteID);
					params.put("user-id", data.userID);
					// ext-info comes from the chapter that ended (index) for chapter lists, or
					// from data otherwise, URL-encoded as UTF-8.
					params.put("ext-info", data.isWbi ? URLEncoder.encode(StringUtil.isNotBlank(data.arrayListWbi.get(index).extInfo) ? data.arrayListWbi.get(index).extInfo : "", "UTF-8") : URLEncoder.encode(StringUtil.isNotBlank(data.extInfo) ? data.extInfo : "", "UTF-8"));
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String timestamp = sdf.format(new java.util.Date());
					params.put("time-stamp", timestamp);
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

				if (data != null) {
					data.mNormalTime = 0;
					data.mRateTime = 0;
				}

				// A retry follows a null response, a missing body, unparsable JSON or a code other
				// than "1" and "-1".
				final int retryConn = 5;
				for (int j = 0; j < retryConn; j++) {
					OkHttpResponse response;
					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
						response = HttpUrlUtil.with().get2(data.lmsURL, null, params);
					} else {
						response = HttpUtil.with().get2(data.lmsURL, null, params);
					}

					if (ConfigurationManager.getDebug(getApplicationContext())) {
						Lib.log(params.toString());
					}

					if (response != null && response.getHttpResponseBody() != null) {
						String responseString = new String(response.getHttpResponseBody());

						if (ConfigurationManager.getDebug(getApplicationContext())) {
							Lib.log("response: " + responseString);
						}

						try {
							JSONObject jsonObject = new JSONObject(responseString);

							if (jsonObject.has("code")) {
								String status = jsonObject.getString("code");
								if (StringUtil.equals(status, "1")) {
									return;
								} else if (StringUtil.equals(status, "-1")) {
									if (jsonObject.has("message")) {
										String msg = jsonObject.getString("message");
										dialogDRMError(msg);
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

					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/**
	 * auth (start, play, end)
	 */
	void requestAuthStart() {
		// Sends auth "start" on a new thread and schedules "play" pings every 60 s, the first
		// after 60 s.
		new Thread(new Runnable() {

			@Override
			public void run() {
				requestAuth("start");
			}
		}).start();
		startAuth(60, 60);
	}

	/**
	 * Cancels the pings, then sends auth "end" on a new thread.
	 */
	void requestAuthEnd() {
		stopAuth();
		new Thread(new Runnable() {
			@Override
			public void run() {
				requestAuth("end");
			}
		}).start();
	}

	/**
	 * Each dialog method returns early while the activity is finishing. The state number passed
	 * here comes back in onDialog.
	 */
	private void dialogFinishDialog() {
		if (isFinishing()) {
			return;
		}

		dialog = PlayerDialog.getInstance(2, this);
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
	}

	/**
	 * date is the saved position, already formatted for display.
	 */
	private void dialogPlayContinue(String date) {
		if (isFinishing()) {
			return;
		}
		isViewDialog = true;
		String message = String.format(getResources().getString(R.string.dialog_message_continue_yes_no), date);
		dialog = PlayerDialog.getInstance(5, 0, message, this);
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
	}

	private void dialogError(int type) {
		if (isFinishing()) {
			return;
		}

		dialog = PlayerDialog.getInstance(4, type, this);
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
	}

	private void dialogError(int code, String msg) {
		if (isFinishing()) {
			return;
		}
		dialog = PlayerDialog.getInstance(4, code, msg, this);
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
	}

	private void dialogNetworkWarning() {
		if (isFinishing()) {
			return;
		}
		dialog = PlayerDialog.getInstance(1, this);
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
	}

	private void dialogNetworkChangeAlert() {
		if (isFinishing()) {
			return;
		}

		if (!mNetworkChangeAlert) {
			dialog = PlayerDialog.getInstance(7, this);
			dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
			mNetworkChangeAlert = true;
		}
	}

	private void dialogMediaError() {
		if (isFinishing()) {
			return;
		}

		dialog = PlayerDialog.getInstance(9, this);
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
	}

	/**
	 * isViewMiracastAlert stays set, so this dialog appears once per activity; handler message 5
	 * also does nothing while it is set.
	 */
	private void dialogMiracastDetect() {
		if (isViewMiracastAlert) {
			return;
		}

		if (isFinishing()) {
			return;
		}

		pausePlay();

		dialog = PlayerDialog.getInstance(12, this);
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
		isViewMiracastAlert = true;
	}

	/**
	 * Same once-only rule through isViewCaptureAlert, which also makes DetectCaptureTask cancel
	 * its timer.
	 */
	private void dialogCaptureDetect() {
		if (isViewCaptureAlert) {
			return;
		}

		if (isFinishing()) {
			return;
		}

		pausePlay();

		dialog = PlayerDialog.getInstance(26, this);
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
		isViewCaptureAlert = true;
	}

	/**
	 * Pauses and shows the DRM error (state 21, which closes the activity), then cancels further
	 * DRM checks.
	 */
	private void dialogDRMError(String msg) {
		if (isFinishing()) {
			return;
		}

		pausePlay();

		if (StringUtil.isNotBlank(msg)) {
			dialog = PlayerDialog.getInstance(21, 0, msg, this);
		} else {
			dialog = PlayerDialog.getInstance(21, 0, getResources().getString(R.string.dialog_message_drm_error), this);
		}
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
		stopDRMSend();
	}

	private void dialogEndReached() {
		// The end report is sent first. With chapters, dialog state 3 is shown with 1 when more
		// chapters follow and 0 on the last one. The next lecture is then requested, and
		// RequestContentsAsyncTask shows its own dialog only if none was shown yet.
		int endWbiIndex = currentWbiIndex;
		stopAllTimerScheduler("end", endWbiIndex);

		if (isFinishing()) {
			return;
		}

		if (data.arrayListWbi != null && data.arrayListWbi.size() > 0) {
			if (currentWbiIndex < data.arrayListWbi.size() - 1) { // 마지막 파일 재생이 아니면
				if (!mPlayCompleteDialog) {
					dialog = PlayerDialog.getInstance(3, 1, this);
					dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
					mPlayCompleteDialog = true;
				}
			} else { // 마지막 파일 재생이면
				if (!mPlayCompleteDialog) {
					dialog = PlayerDialog.getInstance(3, 0, this);
					dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
					mPlayCompleteDialog = true;
				}
			}
		}

		new RequestContentsAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void dialogUpdateAlert() {
		if (isFinishing()) {
			return;
		}

		dialog = PlayerDialog.getInstance(8, this);
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
	}

	private void dialogOverlayPermission() {
		if (isFinishing()) {
			return;
		}

		dialog = PlayerDialog.getInstance(42, this);
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
	}

	private void dialogDecoderSetting() {
		if (isFinishing()) {
			return;
		}
		SingleChoiceDialog dialog = SingleChoiceDialog.getInstance(0, ConfigurationManager.getDecoderMode(getApplicationContext()), mDecoderSettingListener);
		dialog.show(getSupportFragmentManager(), "SINGLE_CHOICE_DIALOG");
	}

	private void dialogVideoQualitySetting() {
		if (isFinishing()) {
			return;
		}
		// The choices are the titles in data.arrayListMrl, with the current index preselected.
		SingleChoiceDialog dialog = SingleChoiceDialog.getInstance(1, videoQualityIndex, data.arrayListMrl, videoQualityListener);
		dialog.show(getSupportFragmentManager(), "SINGLE_CHOICE_DIALOG");
	}

	void dialogUseTimeLimit(String limitMessage) {
		if(isFinishing()) {
			return;
		}
		pausePlay();
		// Pauses and shows the time-limit dialog (state 43, which closes the activity) with the
		// server text or a default one.
		dialog = PlayerDialog.getInstance(43, -1, StringUtil.isBlank(limitMessage) ? getString(R.string.dialog_use_time_limit) : limitMessage, this);
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
	}

	private void dialogSkipSetting() {
		if(isFinishing()) {
			return;
		}
		EditTextDialog dialog = EditTextDialog.getInstance(2, mSkipSettingListener);
		dialog.show(getSupportFragmentManager(), "EDIT_TEXT_DIALOG");
	}

	private void dialogRotationSetting() {
		if(isFinishing()) {
			return;
		}
		SingleChoiceDialog dialog = SingleChoiceDialog.getInstance(2, ConfigurationManager.getRotation(getApplicationContext()), mRotationSettingListener);
		dialog.show(getSupportFragmentManager(), "SINGLE_CHOICE_DIALOG");
	}

	private void setRotation(int rotation) {
		// 0 follows the device, 1 is sensor landscape and 2 sensor portrait; other values leave
		// the orientation unchanged.
		switch (rotation) {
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

	private void initList(ArrayList<BookmarkData> listBookmark, ArrayList<Wbi> listWbi) {
		// Rebuilds the bookmark list from data (message 11, a second after playback starts) and
		// loads the chapter list when there is one.
		mBookmarkSimpleList.clear();
		if(listBookmark.size() > 0) {
			for(BookmarkData bd : listBookmark) {
				try {
					mBookmarkSimpleList.add(bd);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}

		if(listWbi != null && listWbi.size() > 0) {
			wbiAdapter.setList(listWbi);
			// The adapter marks the current Wbi index. A null or empty Wbi list leaves the adapter
			// as it was.
			wbiAdapter.setCurrentIndex(currentWbiIndex);
			wbiAdapter.notifyDataSetChanged();
		}
	}

	private void addBookmark() {
		// Adds a bookmark at the current position in whole seconds, up to 20 of them. A false
		// return from BookmarkSimpleList.add is reported as already bookmarked. The bookmark also
		// goes into data for the reports and, for downloads, into the local database.
		if(mBookmarkSimpleList.size() == 20) {
			toast(String.format(getResources().getString(R.string.toast_message_over_bookmark_max), 20));
			return;
		}
		long current = player.getCurrentPosition();
		BookmarkData item = new BookmarkData();
		item.title = getResources().getString(R.string.bookmark);
		item.startTime = Long.toString(current/1000);
		item.flag = Integer.toString(1);
		if(mBookmarkSimpleList.add(item)) {
			if(data != null) {
				synchronized (data.arrayListBookmark) {
					data.arrayListBookmark.add(item);
				}
			}
			toast(getResources().getString(R.string.toast_message_add_bookmark));
			if(isDownloadPlay()) {
				try {
					cb.addBookmarkData(Integer.parseInt(data.fileID), item);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			mBookmarkAdapter.notifyDataSetChanged();
		} else {
			toast(getResources().getString(R.string.toast_message_already_bookmark));
		}
	}

	private void deleteBookmark(int index, BookmarkData item) {
		// Removes the bookmark from data, from the shown list and, for downloads, from the local
		// database.
		if(data != null) {
			synchronized (data.arrayListBookmark) {
				data.arrayListBookmark.remove(item);
			}
		}
		mBookmarkSimpleList.remove(item);
		if(isDownloadPlay()) {
			try {
				cb.deleteBookmarkData(Integer.parseInt(data.fileID), item);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		mBookmarkAdapter.notifyDataSetChanged();
	}

	private void toggleShowMoreMenu() {
		if(mPwMoreMenu != null) {
			if (mPwMoreMenu.isShowing()) {
				mPwMoreMenu.dismiss();
			} else {
				mPwMoreMenu.showAsDropDown(mMore);
			}
		}
	}

	private void toggleShowWbiPopup() {
		// Opening the chapter popup scrolls to and marks the current chapter.
		if(pwWbi != null) {
			if (pwWbi.isShowing()) {
				pwWbi.dismiss();
			} else {
				pwWbi.showAtLocation(wbiList, Gravity.CENTER, 0, 0);
				listViewWbi.setSelection(currentWbiIndex);
				wbiAdapter.setCurrentIndex(currentWbiIndex);
			}
		}
	}

	private void toggleShowBookmarkPopup() {
		if(mPwBookmark != null) {
			if (mPwBookmark.isShowing()) {
				mPwBookmark.dismiss();
			} else {
				mPwBookmark.showAtLocation(mBookmarkList, Gravity.CENTER, 0, 0);
			}
		}
	}

	private void resumePlay() {
		// Acts only when playback is not already wanted, so repeated calls change nothing. The
		// icon update is posted to the UI thread.
		if (player != null) {
			if (!player.getPlayWhenReady()) {
				mPlaying = true;
				player.setPlayWhenReady(true);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						stopLoadingAnimation();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							mPlayPause.setImageResource(R.drawable.avd_morph_play_pause);
							Drawable drawable = mPlayPause.getDrawable();
							((Animatable) drawable).start();
						} else {
							mPlayPause.setImageResource(R.drawable.ic_pause);
						}
					}
				});
			}
		}
	}

	private void pausePlay() {
		// Counterpart of resumePlay. Clearing mPlaying stops the study and rate counters, and the
		// play icon is shown. Callers include timer-thread paths such as dialogDRMError.
		if(player != null) {
			if (player.getPlayWhenReady()) {
				mPlaying = false;
				player.setPlayWhenReady(false);

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// set icon
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							mPlayPause.setImageResource(R.drawable.avd_morph_pause_play);
							Drawable drawable = mPlayPause.getDrawable();
							((Animatable) drawable).start();
						} else {
							mPlayPause.setImageResource(R.drawable.ic_play);
						}
					}
				});
			}
		}
	}

	private void fastRewind() {
		// Seeks back mSkipTime seconds, not below 0: at 7000 ms with a 10 s step the target is 0.
		// The time label shows the target at once.
		int position = (int) (player.getCurrentPosition() - mSkipTime * 1000);
		if (position < 0) {
			position = 0;
		}
		seekTo(position);
		setOverlayProgress();
		mTime.setText(Lib.millisToString(position));
	}

	private void fastForward() {
		// Seeks forward mSkipTime seconds; with mUseMaxTime, a target beyond mMaxTime goes to
		// mMaxTime with a toast. seekTo may still pull a target near the end back to 10 s before
		// it.
		final int tmpPosition = (int) (player.getCurrentPosition() + mSkipTime * 1000);
		if (mUseMaxTime && (tmpPosition > mMaxTime)) {
			seekTo((int) mMaxTime);
			toast(getResources().getString(R.string.toast_cannot_over_max_time));
		} else {
			seekTo(tmpPosition);
			setOverlayProgress();
			mTime.setText(Lib.millisToString(tmpPosition));
		}
	}

	private void updateStore() {
		finishActivity();
		final Uri uri = Uri.parse(getResources().getString(R.string.url_play_store) + getPackageName());
		final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	private void setMaxTime(String maxTime) {
		// maxTime is in seconds and is stored in milliseconds. An unparsable value gives 0, which
		// with mUseMaxTime set holds forward seeks at the start until TimesTimerTask raises it.
		mUseMaxTime = true;
		try {
			mMaxTime = Long.parseLong(maxTime) * 1000L;
		} catch (NumberFormatException e) {
			mMaxTime = 0;
		}
	}

	private void notUseMaxTime() {
		mUseMaxTime = false;
	}

	public void setSubtitlesBundles2() {
		new SubtitlesInitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void toast(String message) {
		// Cancels the previous toast, so rapid messages replace one another.
		if (mToast != null) {
			mToast.cancel();
			mToast = null;
		}
		mToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		mToast.show();
	}

	private String getMediaInfo() {
		int width;
		int height;

		width = player.getVideoFormat().width;
		height = player.getVideoFormat().height;
		return "" + width + " x " + height;
	}

	private String getPlayerInfo() {
		return Lib.getAppName(getApplicationContext()) + " " + Lib.getAppVersionName(getApplicationContext()) + " ";
	}

	private void setPlayReady(String mrl, long time) {
		// Builds a progressive media source for mrl, prepares the player and applies any rate
		// other than 1. With time > 0 it seeks there and plays unless returning from a pause; in
		// that case playWhenReady is left as it was and the play icon is shown.
		DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
		DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(getApplicationContext(),
				Util.getUserAgent(getApplicationContext(), "zoneplayer"),
				bandwidthMeter);
		mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(Uri.parse(mrl)));

		player.prepare(mediaSource);
		mRate.setText("X " + Lib.formatRateString(mCurrentPlayRate));
		if(mCurrentPlayRate != 1.0f) {
			try {
				setPlaybackParams(mCurrentPlayRate);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if(time > 0) {
			player.seekTo(time);
			if(!mPaused) {
				player.setPlayWhenReady(true);
			} else {
				stopLoadingAnimation();

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					mPlayPause.setImageResource(R.drawable.avd_morph_pause_play);
					Drawable drawable = mPlayPause.getDrawable();
					((Animatable) drawable).start();
				} else {
					mPlayPause.setImageResource(R.drawable.ic_play);
				}
			}
		} else {
			player.setPlayWhenReady(true);
		}
		// Clearing mPaused and sentLastLms re-enables the overlay, timer counting and the final
		// report for this item, and subtitles are loaded for it.
		mPaused = false;
		sentLastLms = false;
		setSubtitlesBundles2();
	}

	public String parseEncodedURL(String url) {
		// Percent-encodes the URL except for the listed reserved characters, slashes and '%', so
		// existing escapes survive: a space becomes %20, while an existing %20 stays as it is.
		String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";
		return Uri.encode(url, ALLOWED_URI_CHARS);
	}

	String getNormalTime() {
		// Accumulated wall time and rate-weighted time, formatted as strings for the LMS reports.
		return Lib.formatRateString(data.mNormalTime);
	}

	String getRateTime() {
		return Lib.formatRateString(data.mRateTime);
	}

	public void showOverlayPermissionWindow() {
		// Opens the overlay permission screen for this package with request code 9999.
		Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + getPackageName()));
		startActivityForResult(intent, 9999);
	}

	private void startRateTimer() {
		// Restarts the 400 ms accumulator.
		stopRateTimer();
		if (mTimerRateTime == null) {
			mTimerRateTime = new Timer();
			mTimerRateTime.schedule(new RateTimerTask(), 400, 400);
		}
	}

	private void stopRateTimer() {
		if (mTimerRateTime != null) {
			mTimerRateTime.cancel();
			mTimerRateTime = null;
		}
	}

	private class RateTimerTask extends TimerTask {
		@Override
		public void run() {
			// Each 400 ms tick while playing adds 0.4 s to normal time and 0.4 times the rate to
			// rate time; at 1.5x that is 0.4 and 0.6. Each LMS report resets both.
			if (mPlaying && !mFinished && !mPaused) {
				data.mNormalTime += 0.4F;
				data.mRateTime += mCurrentPlayRate * 0.4F;
			}
		}
	}

	void requestAuth(String status) {
		// Sends an auth status ("start", "play" or "end") with the user and device fields from a
		// worker thread. The reply is read as a DRM-style JSON answer; a non-JSON reply or a
		// missing body is ignored.
		OkHttpResponse okhttpres = null;
		String authURL = "https://auth-server.example/ZWMS/ZFreeAuth/ZFreeAuthMobile.asp";

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("site-id", data.siteID);
		params.put("user-id", data.userID);
		params.put("status", status);
		params.put("device-id",Lib.getDeviceUUID(getApplicationContext()));
		params.put("device-model", Lib.getModelName());
		params.put("device-os", "Android");
		params.put("os-version", Lib.getOsName());
		params.put("app-version", Lib.getAppVersionName(getApplicationContext()));

		if (ConfigurationManager.getDebug(getApplicationContext())) {
			Lib.log(params.toString());
		}

		// Requests go through HttpUrlUtil up to API 22 and through HttpUtil above it; the LMS and
		// DRM senders use the same split.
		if(Build.VERSION.SDK_INT <= 22) {
			HttpUrlUtil http = HttpUrlUtil.with();
			okhttpres = http.get2(authURL, null, params);
			if (okhttpres != null && okhttpres.getHttpResponseBody() != null) {
				String responseBody = new String(okhttpres.getHttpResponseBody());
				if (ConfigurationManager.getDebug(getApplicationContext())) {
					Lib.log(responseBody);
				}
				if (StringUtil.isNotBlank(responseBody)) {
					JSONObject jsonRes = null;
					try {
						jsonRes = new JSONObject(responseBody);
					} catch(JSONException e) {
						return;
					}
					parseDRMResponse(jsonRes);
				}
			}
		} else {
			HttpUtil http = HttpUtil.with();
			okhttpres = http.get2(authURL, null, params);
			if (okhttpres != null && okhttpres.getHttpResponseBody() != null) {
				String responseBody = new String(okhttpres.getHttpResponseBody());
				if (ConfigurationManager.getDebug(getApplicationContext())) {
					Lib.log(responseBody);
				}
				if (StringUtil.isNotBlank(responseBody)) {
					JSONObject jsonRes = null;
					try {
						jsonRes = new JSONObject(responseBody);
					} catch(JSONException e) {
						return;
					}
					parseDRMResponse(jsonRes);
				}
			}
		}
	}

	boolean isUseTimeLimit() {
		// limitUseTime is in minutes and is compared with study seconds divided by 60; a limit of
		// 0 or less turns the check off. With a 30-minute limit, 1860 s of study (31 minutes) is
		// over the limit.
		return data.limitUseTime > 0 && data.limitUseTime < mStudyTime / 60.0F;
	}

	private void setContentsByVideoQuality(MrlData mrlData) {
		// Switches the source and resumes from the pause progress saved by videoQualityListener.
		mCurrentSourceURL = mrlData.url;
		preparePlayBack(mCurrentSourceURL, Long.toString(ConfigurationManager.getPauseProgress(getApplicationContext())));
	}

	private void setContentsByWbiIndex(Wbi wbi) {
		// A chapter picked this way starts from 0.
		mCurrentSourceURL = wbi.url;
		preparePlayBack(mCurrentSourceURL, "0");
	}

	private void showBrightnessDialog(int due, int delay) {
		// The dialog window is built once and reused. The level is clamped to 0..100, and message
		// 4 hides the dialog delay ms after the last update, 100 ms for gestures.
		if (mBrightnessDialog == null) {
			View localView = LayoutInflater.from(this).inflate(R.layout.dialog_brightness, null);
			mDialogBrightnessImageView = (ImageView) localView.findViewById(R.id.brightness_image_tip);
			mDialogBrightnessTextView = (TextView) localView.findViewById(R.id.tv_brightness);
			mDialogBrightnessProgressBar = (ProgressBar) localView.
					findViewById(R.id.brightness_progressbar);
			mBrightnessDialog = createDialogWithView(localView);
		}

		if (!mBrightnessDialog.isShowing())
			mBrightnessDialog.show();

		if (due > 100) {
			due = 100;
		} else if (due < 0) {
			due = 0;
		}

		mDialogBrightnessImageView.setBackgroundResource(R.drawable.ic_wb_sunny_white);
		mDialogBrightnessTextView.setText(due + "%");
		mDialogBrightnessProgressBar.setProgress(due);

		playerHandler.removeMessages(4);
		playerHandler.sendEmptyMessageDelayed(4, delay);
	}

	private void dismissBrightnessDialog() {
		if (mBrightnessDialog != null)
			mBrightnessDialog.dismiss();
	}

	private void showVolumeDialog(int due, int delay) {
		// Same pattern as showBrightnessDialog; the muted icon is chosen before clamping, for
		// values of 0 or less.
		if (mVolumeDialog == null) {
			View localView = LayoutInflater.from(this).inflate(R.layout.dialog_volume, null);
			mDialogVolumeImageView = (ImageView) localView.findViewById(R.id.volume_image_tip);
			mDialogVolumeTextView = (TextView) localView.findViewById(R.id.tv_volume);
			mDialogVolumeProgressBar = (ProgressBar) localView.
					findViewById(R.id.volume_progressbar);
			mVolumeDialog = createDialogWithView(localView);
		}

		if (!mVolumeDialog.isShowing())
			mVolumeDialog.show();

		if (due <= 0) {
			mDialogVolumeImageView.setBackgroundResource(R.drawable.ic_volume_off_white);
		} else {
			mDialogVolumeImageView.setBackgroundResource(R.drawable.ic_volume_up_white);
		}

		if (due > 100) {
			due = 100;
		} else if (due < 0) {
			due = 0;
		}

		mDialogVolumeTextView.setText(due + "%");
		mDialogVolumeProgressBar.setProgress(due);

		playerHandler.removeMessages(4);
		playerHandler.sendEmptyMessageDelayed(4, delay);
	}

	/**
	 * Fetches the next lecture from infoURL and data.nextData in the background. Back on the main
	 * thread, the end dialog is shown with 1 when a lecture came back and 0 otherwise, unless
	 * dialogEndReached already showed one.
	 */
	private class RequestContentsAsyncTask extends AsyncTask<Void, Void, ZonePlayerData> {

		@Override
		protected ZonePlayerData doInBackground(Void... params) {
			IntentDataParser parser = new IntentDataParser(getApplicationContext());
			return parser.parseRequestContents(infoURL, data.nextData);
		}

		@Override
		protected void onPostExecute(ZonePlayerData ret) {
			super.onPostExecute(ret);
			if (ret != null) {
				tempData = ret;
				if (!mPlayCompleteDialog) {
					dialog = PlayerDialog.getInstance(3, 1, ExoPlayer2Activity.this);
					dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
					mPlayCompleteDialog = true;
				}
			} else {
				if (!mPlayCompleteDialog) {
					dialog = PlayerDialog.getInstance(3, 0, ExoPlayer2Activity.this);
					dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
					mPlayCompleteDialog = true;
				}
			}
		}
	}

	private class SubtitlesInitTask extends AsyncTask<Void, Void, Void> {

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
		 * Resolves subtitle files: downloads use their stored paths, and streams download each URL
		 * into a cache file. Kept entries are renumbered in order, so with three entries where the
		 * second fails to download, the IDs are 0 and 1.
		 */
		@Override
		protected Void doInBackground(Void... arg0) {
			ArrayList<SubtitlesData> retList = new ArrayList<SubtitlesData>();

			int index = 0;
			//Subtitles Load Start
			if (isDownloadPlay()) {
				for (SubtitlesData subtitlesData : data.arrayListSubtitles) {
					if (StringUtil.isNotBlank(subtitlesData.subtitlesPath)) {
						subtitlesData.subtitlesID = index;
						retList.add(subtitlesData);
						index++;
					}
				}
			} else {
				for (SubtitlesData subtitlesData : data.arrayListSubtitles) {
					if (StringUtil.isNotBlank(subtitlesData.subtitlesURL)) {
						File tempSubFile = mSubtitlesFileMgr.createCacheFile(getApplicationContext(), subtitlesData.subtitlesURL);
						int ret = mSubtitlesFileMgr.getSubtitlesFile(subtitlesData.subtitlesURL, tempSubFile);
						if (ret == 0) {
							subtitlesData.subtitlesID = index;
							subtitlesData.subtitlesPath = tempSubFile.getAbsolutePath();
							retList.add(subtitlesData);
							index++;
						}
					}
				}
			}

			// The list is cleared and refilled in place, so every holder of data sees only the
			// kept entries.
			data.arrayListSubtitles.clear();

			data.arrayListSubtitles.addAll(retList);

			return null;
		}

		/**
		 * Hands the files to the active subtitle engine, whose provider reports back through
		 * onPrepared. Without files, the subtitle menu items are hidden.
		 */
		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);

			// An empty list also clears mExistSubtitles, which stops the subtitle tick and the
			// subtitle popup for this item.
			if (data.arrayListSubtitles != null && data.arrayListSubtitles.size() > 0) {
				if(ConfigurationManager.getSubtitlesTrack(getApplicationContext())) {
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
			} else  {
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
	 * Loads content for the current intent. The background step waits 1 s, then for ACTION_VIEW
	 * parses fresh data (or takes the fetched next lecture) unless returning from a pause; for the
	 * popup-return action it reuses data. onPostExecute then starts playback or asks whether to
	 * continue.
	 */
	private class InitializeAsyncTask extends AsyncTask<String, String, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// PAUSE 후 복귀 한 경우, 로딩 이미지 먼저 띄움
			if (mPaused) {
				startLoadingAnimation();
			}

			// The saved rate is reloaded and normalized through its string form.
			mCurrentPlayRate = ConfigurationManager.getPlayRate(getApplicationContext());
			String strRate = Lib.formatRateString(mCurrentPlayRate);
			mCurrentPlayRate = Float.parseFloat(strRate);

			mCurrentSourceURL = null;
		}

		@Override
		protected Void doInBackground(String... arg0) {

			// 데이터 핸들링용 딜레이 타임
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			// The intent action picks the path: ACTION_VIEW for a content link,
			// action_return_from_popup when the popup player hands playback back.
			if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
				if (!mPaused) {
					data = tempData != null ? tempData : initData(); // tempData: "다음 강의"
					tempData = null;
					if (data != null) {
						// A chapter list takes its URL and title from the current chapter; a
						// single item takes the first MRL URL.
						if (data.arrayListWbi != null && data.arrayListWbi.size() > 0) {
							initWbiData(data);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (wbiList != null) {
										wbiList.setVisibility(View.VISIBLE);
									}
								}
							});
						} else {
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

							mCurrentSourceURL = parseEncodedURL(data.arrayListMrl.get(0).url);

							// A required version newer than the app shows the update dialog and
							// stops loading.
							if (StringUtil.isNotBlank(data.reqVersion)) {
								if (Lib.isLowerReqVersion(getApplicationContext(), data.reqVersion)) {
									dialogUpdateAlert();
									return null;
								}
							}

							if (StringUtil.isNotBlank(data.studyTime)) {
								try {
									mStudyTime = Long.parseLong(data.studyTime);
								} catch (NumberFormatException e) {
									mStudyTime = 0;
								}
							} else {
								mStudyTime = 0;
							}

							// A progress time turns on the forward-seek limit; without one,
							// seeking is free.
							if (StringUtil.isNotBlank(data.progressTime)) {
								setMaxTime(data.progressTime);
							} else {
								notUseMaxTime();
							}
						}
					}

				} else {
					initWbiData(data);
				}
			} else if (getIntent().getAction() != null && getIntent().getAction().equals("action_return_from_popup")) {
				if (data != null) {
					// Coming back from the popup, the next seek may land within 10 s of the end.
					mReturnToPopup = true;
					if (data.arrayListWbi != null && data.arrayListWbi.size() > 0) {
						initWbiData(data);
					} else {
						if (StringUtil.isNotBlank(data.playTitle)) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mTitle.setText(data.playTitle);
								}
							});
						}

						// The popup's URL is used as stored, without encoding it again.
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
					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void avoid) {
			super.onPostExecute(avoid);
			if (data == null) {
				return;
			}
			if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
				if (data.arrayListWbi != null && data.arrayListWbi.size() > 0) {
					if (!mPaused) {
						// A saved position other than "0" asks whether to continue from it;
						// otherwise playback starts at 0.
						if (StringUtil.isNotBlank(data.playCurTime) && !StringUtil.equals(data.playCurTime, "0")) {
							long longPlayCurTime = 0;
							try {
								longPlayCurTime = Long.parseLong(data.playCurTime);
							} catch (NumberFormatException e) {
								longPlayCurTime = 0;
							}
							String strPlayCurTime = Lib.millisToString(longPlayCurTime * 1000);
							dialogPlayContinue(strPlayCurTime);
						} else {
							preparePlayBack(mCurrentSourceURL, "0");
						}
					} else {
						// After a pause, chapter lists resume at the saved pause progress on the
						// chapter that initWbiData restored.
						preparePlayBack(mCurrentSourceURL, String.valueOf(ConfigurationManager.getPauseProgress(IMGApplication.context)));
					}
				} else {
					if (!mPaused) {
						if (StringUtil.isNotBlank(data.playCurTime) && !StringUtil.equals(data.playCurTime, "0")) {
							long longPlayCurTime = 0;
							try {
								longPlayCurTime = Long.parseLong(data.playCurTime);
							} catch (NumberFormatException e) {
								longPlayCurTime = 0;
							}
							String strPlayCurTime = Lib.millisToString(longPlayCurTime * 1000);
							dialogPlayContinue(strPlayCurTime);
						} else {
							preparePlayBack(mCurrentSourceURL, "0");
						}
					} else {
						// After a pause, a single item resumes on the URL of the selected quality.
						mCurrentSourceURL = data.arrayListMrl.get(videoQualityIndex).url;
						preparePlayBack(mCurrentSourceURL, String.valueOf(ConfigurationManager.getPauseProgress(IMGApplication.context)));
					}
				}
			} else if (getIntent().getAction() != null && getIntent().getAction().equals("action_return_from_popup")) {
				if (data.arrayListWbi != null && data.arrayListWbi.size() > 0) {
					// Chapter lists returning from the popup take their URL from the saved chapter
					// index.
					mCurrentSourceURL = data.arrayListWbi.get(ConfigurationManager.getPauseWbiIndex(IMGApplication.context)).url;
					if (!mPaused) {
						preparePlayBack(mCurrentSourceURL, "0");
					} else {
						preparePlayBack(mCurrentSourceURL, String.valueOf(ConfigurationManager.getPauseProgress(IMGApplication.context)));
					}
				} else {
					preparePlayBack(mCurrentSourceURL, data.playCurTime);
				}
			}
		}
	}

	private void dismissVolumeDialog() {
		if (mVolumeDialog != null) {
			mVolumeDialog.dismiss();
		}
	}

	private void showProgressDialog(float deltaX, String currentTime, String seekTime, int duration) {
		// deltaX only chooses between the forward and rewind icons.
		if (mProgressDialog == null) {
			View localView = LayoutInflater.from(ExoPlayer2Activity.this).inflate(R.layout.dialog_progress, null);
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
		if (deltaX > 0) {
			mDialogIcon.setImageResource(R.drawable.ic_fast_forward);
		} else {
			mDialogIcon.setImageResource(R.drawable.ic_fast_rewind);
		}
		// 일정 시간 후 진도 다이얼로그 닫기 메시지
		playerHandler.removeMessages(4);
		playerHandler.sendEmptyMessageDelayed(4, duration);
	}

	private void dismissProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	public Dialog createDialogWithView(View localView) {
		// Gesture dialogs are neither focusable nor touchable, so touches keep reaching the player
		// while they are shown.
		Dialog dialog = new Dialog(this, R.style.dialog_control);
		dialog.setContentView(localView);
		Window window = dialog.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		WindowManager.LayoutParams localLayoutParams = window.getAttributes();
		localLayoutParams.gravity = Gravity.CENTER;
		window.setAttributes(localLayoutParams);
		return dialog;
	}

	public void onRateUp(View v) {
		setRateDelta(true);
		showOverlay();
	}

	public void onRateDown(View v) {
		setRateDelta(false);
		showOverlay();
	}

	public void onRotate(View v) {
		// Toggles between landscape and portrait; the follow-the-device setting (0) switches to
		// landscape.
		int currentRotate = ConfigurationManager.getRotation(getApplicationContext());
		int rotate = 0;
		if (currentRotate == 0 || currentRotate == 2) {
			rotate = 1;
		} else {
			rotate = 2;
		}
		ConfigurationManager.setRotation(getApplicationContext(), rotate);
		setRotation(rotate);
	}

	private void setPlaybackParams(float rate) {
		// On API 24+, rates above 1 are lowered by 1e-7 before use. A failure is logged and the
		// player keeps its previous parameters.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && rate > 1) {
			rate = rate - 0.0000001f;
		}
		try {
			PlaybackParameters param = new PlaybackParameters(rate);
			player.setPlaybackParameters(param);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Reports playback to the DRM URL with status "1", mode DRM for downloads and STREAMING
     * otherwise. The first non-blank reply decides: JSON goes to parseDRMResponse and plain text
     * to parseDRMPlainResponse. After 5 attempts 5 s apart with no reply, the error dialog is
     * shown unless non-DRM auth is allowed.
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
            params.put("status", "1");
            params.put("mode", isDownloadPlay() ? "DRM" : "STREAMING");
            params.put("device-id", Lib.getDeviceUUID(getApplicationContext()));
            params.put("device-model", Lib.getModelName());
            params.put("device-os", "Android");
            params.put("os-version", Lib.getOsName());
            params.put("app-version", Lib.getAppVersionName(getApplicationContext()));

            for (int i = 0; i < 5; i++) {
                if (Build.VERSION.SDK_INT <= 22) {
                    OkHttpResponse okHttpResponse = HttpUrlUtil.with().get2(data.drmURL, null, params);
                    if (okHttpResponse != null && okHttpResponse.getHttpResponseBody() != null) {
                        String response = new String(okHttpResponse.getHttpResponseBody());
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
                } else {
                    OkHttpResponse okHttpResponse = HttpUtil.with().get2(data.drmURL, null, params);
                    if (okHttpResponse != null && okHttpResponse.getHttpResponseBody() != null) {
                        String response = new String(okHttpResponse.getHttpResponseBody());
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
                }

                try {
                    Thread.sleep(5 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (!ConfigurationManager.getAllowNonDRMAuth(getApplicationContext())) {
                dialogDRMError(null);
            }
        }
    }

    private class PlayerMediaTimeProvider implements MediaTimeProvider {
        /**
         * Provider for MultiSmiTrack. getCurrentTimeUs returns 0 and notifyAt does nothing; cue
         * timing comes from handler message 13, which passes the player position.
         */
        @Override
        public void notifyAt(long timeUs, OnMediaTimeListener listener) {
        }
        @Override
        public void scheduleUpdate(MediaTimeProvider.OnMediaTimeListener listener, String apiUrl, String language, String encoding) {
            if (StringUtil.isNotBlank(language))
                listener.initialize(apiUrl, language, encoding);
            else
                listener.initialize(apiUrl, encoding);
        }
        @Override
        public void scheduleUpdate(MediaTimeProvider.OnMediaTimeListener listener, ArrayList<SubtitlesData> parsedData) {
            if (listener != null)
                listener.initialize(parsedData);
        }
        @Override
        public void cancelNotifications(OnMediaTimeListener listener) {
        }
        @Override
        public long getCurrentTimeUs(boolean precise, boolean monotonic) throws IllegalStateException {
            return 0;
        }

        @Override
        public void onPrepared(int result) {
            switch (result) {
                case 0 : {
                    mExistSubtitles = true;
                    break;
                }
            }
        }

        /**
         * On success, the language titles fill the subtitles adapter, a language index above 0 is
         * reloaded, and the 500 ms tick starts.
         */
        @Override
        public void onPrepared(int result, final ArrayList<SubtitlesData> parsedData) {
            switch (result) {
                case 0 : {
                    mExistSubtitles = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ArrayList<String> arrLang = new ArrayList<>();
                            for (int i = 0; i < parsedData.size(); i++) {
                                arrLang.add(parsedData.get(i).subtitlesTitle);
                            }

                            mSubtitlesAdapter.setSubtitlesList(arrLang);
                            if (data.subtitlesIndex > 0)
                                mSmiTrack.refreshSubtitles(data.subtitlesIndex);
                        }
                    });

                    scheduleSubtitleListener();
                    break;
                }
            }
        }

        /**
         * Cue text is HTML and is rendered with Html.fromHtml.
         */
        @Override
        public void onData(SmiData data) {
            mSubtitlesView.setText(Html.fromHtml(data.getText()));
        }
    }

    private class PlayerMediaTimeProvider2 implements kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeProvider {
        /**
         * Provider for MediaTimeTrack, the engine used when the subtitles-track setting is on. Its
         * onData uses the compact HTML mode on API 24+.
         */
        @Override
        public void scheduleUpdate(kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeProvider.OnMediaTimeListener listener, ArrayList<SubtitlesData> parsedData) {
            if (listener != null)
                listener.initialize(getApplicationContext(), parsedData);
        }

        @Override
        public void cancelNotifications(kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeProvider.OnMediaTimeListener listener) {
            if (listener != null)
                listener.onStop();
        }

        @Override
        public void onPrepared(int result, final ArrayList<String> lang_list) {
            switch (result) {
                case 0 : {
                    mExistSubtitles = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ArrayList<String> arrLang = new ArrayList<>();
                            arrLang.addAll(lang_list);
                            mSubtitlesAdapter.setSubtitlesList(arrLang);
                            if (data.subtitlesIndex > 0)
                                mediaTimeTrack.refreshSubtitlesReserved(data.subtitlesIndex);
                        }
                    });

                    scheduleSubtitleListener();
                    break;
                }
            }
        }

        @Override
        public void onData(SubtitlesCue subtitlesCue) {
            String subText = subtitlesCue.getText();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mSubtitlesView.setText(Html.fromHtml(subText, Html.FROM_HTML_MODE_COMPACT));
            } else {
                mSubtitlesView.setText(Html.fromHtml(subText));
            }
        }
    }

    private class NetworkStateReceiver extends BroadcastReceiver {
        /**
         * Any active network whose type name is not WIFI pauses playback, saves the position as
         * pause progress and shows the network change dialog once until it is answered. Ignored
         * while paused.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            if (mPaused) {
                return;
            }

            String action = intent.getAction();

            if (action == null) {
                return;
            }

            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                NetworkInfo netInfo = null;
                ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                if (conMgr != null) {
                    netInfo = conMgr.getActiveNetworkInfo();
                }

                if (netInfo == null) {
                    return;
                }

                if (netInfo.getTypeName() != null) {
                    if (!netInfo.getTypeName().equals("WIFI")) {
                        if (!mNetworkChangeAlert) {
                            pausePlay();
                            ConfigurationManager.setPauseProgress(getApplicationContext(), player.getCurrentPosition() / 1000);
                            startLoadingAnimation();
                            dialogNetworkChangeAlert();
                        }
                    }

                }
            }
        }
    }

    /**
     * Static, so queued messages do not reference the activity directly; when getOwner gives null
     * the message is dropped. Static fields such as data are read directly.
     */
    private static class MediaPlayerHandler extends WeakHandler<ExoPlayer2Activity> {

        MediaPlayerHandler(ExoPlayer2Activity owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            ExoPlayer2Activity activity = getOwner();
            if (activity == null){
                return;
            }

            switch (msg.what) {
                // hide the control overlay
                case 1: {
                    activity.hideOverlay();
                    break;
                }

                // refresh the overlay progress on each second boundary
                case 2: {
                    // Schedules the next refresh at the next whole second of position: at 12340 ms
                    // the delay is 660 ms.
                    int pos = activity.setOverlayProgress();
                    if (activity.canShowProgress()) {
                        msg = obtainMessage(2);
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                    break;
                }

                case 3: {
                    activity.changeSurfaceSize();
                    break;
                }

                case 4: {
                    activity.fadeOutInfo();
                    break;
                }

                // playback started
                case 5: {
                    // Playback start is ignored while the external-display dialog is up.
                    if (activity.isViewMiracastAlert) {
                        return;
                    }
                    activity.changeAudioFocus(true);
                    activity.stopLoadingAnimation();
                    activity.showOverlay(8000);
                    MediaButtonIntentReceiver.setHeadsetEventListener(activity);

                    if (data != null) {
                        if (activity.player != null) {
                            int duration = (int) activity.player.getDuration();
                            activity.mSeekBar.setRangeValues(0, duration);
                        }

                        if (data.arrayListBookmark != null) {
                            msg = activity.playerHandler.obtainMessage(11);
                            activity.playerHandler.sendMessageDelayed(msg, 1000);
                        }

                        activity.startStudyTimer();
                        activity.startRateTimer();
                    }

                    activity.startDetectCaptureTimer();

                    // An unparsable lmsTime gives 0, and startLMSSend then does nothing. An
                    // unparsable drmTime gives 0, which means a single DRM check 5 s later.
                    if (data != null) {
                        if (StringUtil.isNotBlank(data.lmsTime) && !StringUtil.equals(data.lmsTime, "0")) {
                            int longTime = 0;
                            try {
                                longTime = Integer.parseInt(data.lmsTime.trim());
                            } catch (NumberFormatException e) {
                            }
                            activity.startLMSSend(longTime, longTime);
                        }

                        if (StringUtil.isNotBlank(data.drmTime)) {
                            int longTime = 0;
                            try {
                                longTime = Integer.parseInt(data.drmTime.trim());
                            } catch (NumberFormatException e) {
                            }

                            activity.startDRMSend(5, longTime);
                        }

                        activity.requestAuthStart();
                    }
                    break;
                }

                // media error
                case 7: {
                    // A media error before playback: after a pause the player is released,
                    // otherwise the URL error dialog is shown.
                    if (!activity.mPlaying) {
                        if (activity.mPaused) {
                            if (activity.player != null) {
                                activity.player.release();
                                activity.player = null;
                            }
                        } else {
                            activity.dialogError(100, "콘텐츠 URL 오류 " + activity.mCurrentSourceURL);
                        }
                    }
                    break;
                }

                // buffering started
                case 8: {
                    activity.startLoadingAnimation();
                    break;
                }

                // buffering stopped
                case 9: {
                    activity.mBuffering = false;
                    activity.stopLoadingAnimation();
                    break;
                }

                case 10: {
                    if (activity.mRepeatMode) {
                        activity.monitorRepeatEnd();
                        msg = obtainMessage(10);
                        sendMessageDelayed(msg, 1000);
                    }
                    break;
                }

                // fill the bookmark and chapter lists
                case 11: {
                    activity.initList(data.arrayListBookmark, data.arrayListWbi);
                    break;
                }

                // playback reached the end
                case 12: {
                    activity.changeAudioFocus(false);
                    activity.mPlaying = false;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Drawable drawable = activity.mPlayPause.getDrawable();
                        if (drawable instanceof Animatable) {
                            ((Animatable) drawable).start();
                        }
                    } else {
                        activity.mPlayPause.setImageResource(R.drawable.ic_play);
                    }

                    activity.dialogEndReached();
                    break;
                }

                // subtitles update tick
                case 13: {
                    // Subtitle tick every 500 ms while a player exists; the active engine gets the
                    // chosen language and the current position.
                    if (activity.player != null) {
                        if (ConfigurationManager.getSubtitlesTrack(activity)) {
                            activity.mediaTimeTrack.onTimedEvent(data.subtitlesIndex, activity.player.getCurrentPosition());
                        } else {
                            activity.mSmiTrack.onTimedEvent(data.subtitlesIndex, activity.player.getCurrentPosition());
                        }
                        activity.playerHandler.sendEmptyMessageDelayed(13, 500);
                    }
                    break;
                }

                // video quality change
                case 15: {
                    // Both source-switch messages show the spinner first; message 9 hides it when
                    // the new source is ready.
                    activity.playerHandler.sendEmptyMessage(8);
                    activity.setContentsByVideoQuality(data.arrayListMrl.get(activity.videoQualityIndex));
                    break;
                }

                // chapter selected
                case 16: {
                    activity.playerHandler.sendEmptyMessage(8);
                    activity.setContentsByWbiIndex(data.arrayListWbi.get(activity.currentWbiIndex));
                    break;
                }

                // network unavailable
                case 17: {
                    if (activity.isDownloadPlay()) {
                        activity.dialogError(0, "영상 로에 문제가 있습니다. 확인 후 다시 시청하시기 바랍니다.");
                    } else {
                        activity.dialogError(0, "통신 연결에 문제가 있습니다. 연결 확인 후 다시 시청하시기 바랍니다.");
                    }
                    break;
                }

                // release the space bar lock
                case 18: {
                    PRESSED_SPACE_BAR = false;
                    break;
                }

                default:
                    break;
            }
        }
    }

    private class PlayerErrorMessageProvider implements ErrorMessageProvider<ExoPlaybackException> {
        @Override
        public Pair<Integer, String> getErrorMessage(ExoPlaybackException throwable) {
            return null;
        }
    }

	/* 재생 중 LMS 서버로 학습 정보 전송 */
	class LMSTimerTask2 extends TimerTask {

		/**
		 * Skips without an LMS URL or a player, while paused, while finishing, while playback is
		 * not wanted, or after the end dialog. Offline downloads are stored locally instead.
		 * Otherwise progress is saved locally, the time limit is checked, and the report is sent
		 * up to 5 times, 5 s apart; code "1" ends the loop and "-1" shows the DRM error and
		 * returns.
		 */
		@Override
		public void run() {
			// LMS URL이 없으면 전송하지 않음.
			if (null == data || StringUtil.isBlank(data.lmsURL)) {
				return;
			}

			if (null == player || mPaused || mFinished) {
				return;
			}

			if (!player.getPlayWhenReady()) {
				return;
			}
			// lms 전송 데이터 호출.
			long totalDuration = player.getDuration();
			long currentPos = player.getCurrentPosition();

			// 네트워크가 닿지 않는 경우 다운로드 컨텐츠는 로컬에 저장.
			if (!Lib.isNetworkAvailable(getApplicationContext()) && isDownloadPlay()) {
				saveLmsData(totalDuration, currentPos, "play");
				return;
			}
			if (data == null)
				return;
			if (mPlayCompleteDialog)
				return;

			// 로컬DB 저장.
			saveLMSInfoToLocalDB(totalDuration / 1000
					, currentPos / 1000
					, mStudyTime
					, mMaxTime / 1000);

			// 사용기간 제한 동영상일 경우 시간이 만료되면 체크.
			if (isUseTimeLimit()) {
				dialogUseTimeLimit(data.useLimitMessage);
				return;
			}

			OkHttpResponse okHttpResponse = null;
			HashMap<String, String> data1 = new HashMap<>();
			try {
				data1.put("mode", firstLmsSend ? "play" : "start");
				data1.put("site-id", data.siteID);
				data1.put("user-id", data.userID);
				data1.put("ext-info",
						URLEncoder.encode(data.isWbi
										? StringUtil.isNotBlank(data.arrayListWbi.get(currentWbiIndex).extInfo)
										? data.arrayListWbi.get(currentWbiIndex).extInfo
										: ""
										: (StringUtil.isNotBlank(data.extInfo)
										? data.extInfo
										: ""),
								"UTF-8"));
				data1.put("time-stamp",
						new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
				data1.put("duration-time", String.valueOf(totalDuration / 1000));
				data1.put("play-cur-time", String.valueOf(currentPos / 1000));
				data1.put("normal-time", String.valueOf(getNormalTime()));
				data1.put("rate-time", String.valueOf(getRateTime()));
				data1.put("bookmark-list", makeBookmarkList());
				data1.put("rate", Lib.formatRateString(mCurrentPlayRate));
				data1.put("device-id", Lib.getDeviceUUID(getApplicationContext()));
				data1.put("device-model", Lib.getModelName());
				data1.put("device-os", "Android");
				data1.put("os-version", Lib.getOsName());
				data1.put("app-version", Lib.getAppVersionName(getApplicationContext()));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// 시간 초기화.
			if (data != null) {
				data.mNormalTime = 0;
				data.mRateTime = 0;
			}


			// 5번 시도하고 실패면 종료.
			int cnt = 0;
			JSONObject json = null;
			String responseValue = null;
			// Set before the first attempt, so even when that send fails, later reports use
			// "play".
			firstLmsSend = true;
			do {

				/* API 22 이하는 HttpUrlUtil 사용 */
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
					okHttpResponse = HttpUrlUtil.with().get2(data.lmsURL, null, data1);
				} else {
					okHttpResponse = HttpUtil.with().get2(data.lmsURL, null, data1);
				}

				if (ConfigurationManager.getDebug(getApplicationContext()))
					Lib.log(data1.toString());
				if (null == okHttpResponse) {
					try {
						Thread.sleep(5000L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}

				byte[] postResult = okHttpResponse.getHttpResponseBody();

				if (null == postResult) {
					try {
						Thread.sleep(5000L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}

				responseValue = new String(postResult);
				if (ConfigurationManager.getDebug(getApplicationContext()))
					Lib.log("response: " + responseValue);
				try {
					json = new JSONObject(responseValue);
					if (json.has("code")) {
						String code = json.getString("code");
						if (StringUtil.equals(code, "1")) {
							break;
						} else if (StringUtil.equals(code, "-1")) {
							if (json.has("message")) {
								String message = json.getString("message");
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

				try {
					Thread.sleep(5000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			} while (++cnt < 5);

		}

	}

	/* 화면 공유/미러링 프로세스 실행 감지 */
	private class DetectCaptureTask extends TimerTask {
		/**
		 * Process names checked on each run. A match pauses playback and shows the capture dialog,
		 * and once that dialog has been shown the task cancels its own timer.
		 */
		private final String[] detectProcess = {"com.rsupport", "com.ahranta.android.scrd.m", "com.samsung.smartviewad", "com.samsung.smartview"};

		@Override
		public void run() {

			if (isViewCaptureAlert) {
				stopDetectCaptureTimer();
				return;
			}

			for (String process : detectProcess) {
				if (Lib.isRunningProcess(getApplicationContext(), process)) {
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
}
