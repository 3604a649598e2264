package kr.ixtevio.lib.zoneplayer.gui.video;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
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
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.BookmarkSimpleList;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParser;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.BookmarkDeleteListener;
import kr.ixtevio.lib.zoneplayer.interfaces.BookmarkSelectListener;
import kr.ixtevio.lib.zoneplayer.interfaces.SubtitlesLangSelectListener;
import kr.ixtevio.lib.zoneplayer.interfaces.WbiSelectListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.subtitles.SubtitlesFileManager;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.BookmarkAdapter;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.RangeSeekBar;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;
import kr.ixtevio.lib.zoneplayer.widget.SubtitlesLangAdapter;
import kr.ixtevio.lib.zoneplayer.widget.WbiAdapter;

/**
 * Full-screen video player activity built on ExoPlayer 2. It acts as the listener for dialogs,
 * authorization, intent parsing and headset media buttons, and owns the player, its surface and
 * the overlay controls.
 */
public class ExoPlayer2Activity extends AppCompatActivity implements BaseDialogListener,
        AuthorizationListener, IntentDataParserListener,
        BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {

    private AudioManager mAudioManager;

    View skipPrev, skipNext;

    private StrokeTextView mTitle;
    private ImageView mFinish;
    private ImageView mPlayPause;
    private ImageView mRepeat, mRatio;
    private ImageView mZoomReset;
    private StrokeTextView mSubtitlesView;

    private View mBackgroundLayout;
    private View mFastForward, mFastRewind;

    private TextView mInfo;
    private ProgressBar mLoading;

    private View mOverlayController, mOverlayControllerLeft, mOverlayControllerRight, mOverlayProgress;
    View layoutSubtitles;
    View videoQualityBottom;
    View viewSubtitlesAbove;

    private boolean mPlaying;
    private boolean mFinished;
    private boolean mPaused;
    private boolean mRepeatMode;
    private boolean mBuffering;
    private boolean mReturnToPopup;

    private long mRepeatStart, mRepeatEnd;
    private long mStudyTime;
    private long previousStudyTime;
    private long mMaxTime;

    private RangeSeekBar<Integer> mSeekBar;
    private StrokeTextView mTime;
    private StrokeTextView mDuration;
    private TextView mRate;
    private TextView mDecoder;
    private TextView mTvSkipTime;
    TextView tvVideoQuality;
    TextView tvSubtitlesTitle;
    private View mRotation;
    private ImageView mLock;

    private View mZoom;
    private StrokeTextView mZoomText;
    private View mMore;
    private float resizeScale;
    private boolean isViewScale;

    private PopupWindow mPwMoreMenu;
    private PopupWindow mPwSubtitles;
    private SubtitlesFileManager mSubtitlesFileMgr;
    private SubtitlesLangAdapter mSubtitlesAdapter;
    private WbiAdapter wbiAdapter;
    private BookmarkAdapter mBookmarkAdapter;

    private PopupWindow pwWbi;
    private View wbiList, mBookmarkAdd, mBookmarkList;
    private ListView listViewWbi, mListViewBookmark;

    private PopupWindow mPwBookmark;

    private Animation mFadeOut, mFadeIn, mLeftEnter;
    private int mSkipTime;

    private BookmarkSimpleList mBookmarkSimpleList;

    private FrameLayout surfaceFrame;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;

    private float oldDist;
    private float newDist;

    private double resizeWidth;
    private double resizeHeight;

    private String infoURL;

    private float mCurrentRateMax;
    private boolean mExistSubtitles;
    private boolean mNetworkAllowed;
    View layoutVideoQuality;

    boolean needHoldPlayer;
    boolean needHoldProcess;
    private boolean sentLastLms;

    private View.OnTouchListener mOnTouch;
    private final SurfaceHolder.Callback mSurfaceCallback;
    AnalyticsListener analyticsListener;
    private final Player.EventListener mPlayerEventListener;
    private final RangeSeekBar.OnRangeSeekBarChangeListener mSeekBarListener;
    private final View.OnClickListener wbiListListener;
    private final View.OnClickListener mMoreMenuListener;
    private final View.OnClickListener mBookmarkAddListener;
    private final View.OnClickListener mBookmarkListListener;
    private final WbiSelectListener wbiSelectListener;
    private final BookmarkSelectListener mBookMarkSelectListener;
    private final BookmarkDeleteListener mBookMarkDeleteListener;
    private final View.OnClickListener skipPrevListener;
    private final View.OnClickListener skipNextListener;
    private final View.OnClickListener mFastRewindListener;
    private final View.OnClickListener mFastForwardListener;
    private final View.OnClickListener mPlayPauseListener;
    private final View.OnClickListener mLockListener;
    private final SubtitlesLangSelectListener mLangSelectedListener;
    private final View.OnClickListener mZoomResetListener;
    private final View.OnClickListener mPopupPlayerStartListener;
    private final View.OnClickListener mRatioListener;
    private final View.OnClickListener mFinishListener;
    private final View.OnClickListener mRepeatListener;
    private final View.OnClickListener mRemainingTimeListener;
    private final View.OnClickListener mSubtitlesMenuListener;
    private final View.OnClickListener mSubtitlesListener;


    private void initView() {
        surfaceFrame = findViewById(R.id.frame_player);
        surfaceView = findViewById(R.id.surface_player);
        // SurfaceView.setSecure needs API 17. It must be called before the view's window is
        // attached to the window manager, or the surface content stays capturable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // When capture is not allowed by configuration, the video surface is kept out of
            // screenshots and screen recordings.
            if (!ConfigurationManager.getAllowCapture(getApplicationContext())) {
                surfaceView.setSecure(true);
            }
        }
        findViewById(R.id.layout_player).setOnTouchListener(mOnTouch);
        surfaceHolder = surfaceView.getHolder();
        // The surface callback is registered before the player is created, so surface events for
        // this holder reach mSurfaceCallback.
        surfaceHolder.addCallback(mSurfaceCallback);
        initPlayer();

        mLoading = findViewById(R.id.player_loading);
        mInfo = findViewById(R.id.player_info);

        mBackgroundLayout = findViewById(R.id.player_background);
        mOverlayControllerLeft = findViewById(R.id.player_controller_left);
        mOverlayControllerRight = findViewById(R.id.player_controller_right);
        mOverlayController = findViewById(R.id.player_controller);
        mOverlayProgress = findViewById(R.id.layout_seek_bar);

        // The overlay layers share mOnTouch with the player layout, so a touch that lands on a
        // visible overlay goes to the same handler as one on the video.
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
        // The stored decoder mode is used directly as an index into decoder_option. A mode outside
        // the array bounds throws here.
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
        // The current time and the total length both use mRemainingTimeListener, so tapping either
        // one toggles the same display.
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
        // This reads the same index into decoder_option as mDecoder above, so the stored mode must
        // also be in range here.
        tvDecoderOption.setText(getResources().getStringArray(R.array.decoder_option)[ConfigurationManager.getDecoderMode(getApplicationContext())]);
        layoutDecoder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each menu entry opens its dialog first and then hides the overlay controls.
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
        // Shows the stored fast-seek time followed by the seconds label, for example 10 becomes
        // "10" + seconds string.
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
        subtitlesOnOffSwitch.setChecked(ConfigurationManager.getUseSubtitles(getApplicationContext()));
        // Toggling the switch shows or hides the subtitle view at once and saves the choice, so
        // the next start reads it back through getUseSubtitles.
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

        // On API 16 and above the title is placed to the right of the finish button. Below that,
        // the window is set to full screen instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTitle.getLayoutParams();
            params.addRule(RelativeLayout.RIGHT_OF, R.id.player_finish);
            mTitle.setLayoutParams(params);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // mCurrentRateMax is raised to 4.0 only when the 4x rate is allowed. Otherwise this method
        // leaves it unchanged.
        if (ConfigurationManager.getAllowRate4x(getApplicationContext())) {
            mCurrentRateMax = 4.0f;
        }

        // The skip step comes from the same setting shown in mTvSkipTime, so the label and the
        // actual seek amount agree.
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

    /**
     * Resets zoom and pan to their neutral state: scale 1, no translation, and zero pinch
     * distances and resize sizes. After this the next pinch starts from scratch.
     */
    private void initSurfaceScale() {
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


    AdaptiveTrackSelection.Factory videoTrackSelectionFactory;
    DefaultTrackSelector trackSelector;
    SimpleExoPlayer player;

    /**
     * Any existing player is released before a new one is built, so only one SimpleExoPlayer is
     * held at a time. The track selector uses adaptive selection.
     */
    private void initPlayer() {
        if (player != null) {
            player.release();
            player = null;
        }

        videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        player = ExoPlayerFactory.newSimpleInstance(getApplicationContext(), trackSelector);
        player.addListener(mPlayerEventListener);
        player.addAnalyticsListener(analyticsListener);
    }

    /**
     * mFinished is set before finish(), so it is already true in any callback that finish() leads
     * to.
     */
    private void finishActivity() {
        mFinished = true;
        finish();
    }

    /**
     * Tears down playback state. Receivers and the media router callback are stopped, hardware
     * settings are restored, and audio focus is given up.
     */
    private void completeDestroy() {
        initVariables();
        stopNetworkStateReceiver();
        stopHDMIReceiver();
        stopMediaRouterCallback();
        restoreHardwareSettings();
        // Audio focus is released before mAudioManager is dropped.
        changeAudioFocus(false);
        if (mAudioManager != null)
            mAudioManager = null;
        cancelScheduleSubtitle();
        cancelSchedulePlayAlert();
        if (mSubtitlesFileMgr != null) {
            // The subtitle cache is deleted only when subtitles existed and playback is not a
            // download play.
            if (mExistSubtitles && !isDownloadPlay()) {
                mSubtitlesFileMgr.deleteCacheFile();
            }
        }
        // When needHoldPlayer is set, the player is neither stopped nor released and stays in the
        // field. Otherwise it is stopped with a reset, released and nulled.
        if (!needHoldPlayer && player != null) {
            player.stop(true);
            player.release();
            player = null;
        }
        if (!needHoldProcess) {
            isDownloadPlay();
        }
        // needHoldProcess is cleared on every teardown, so it affects only the next teardown after
        // it is set.
        needHoldProcess = false;
    }

    /**
     * On a fresh start (not paused), network use is allowed on Wi-Fi, when data networks are
     * permitted, or for download play. Receivers and callbacks are also registered and zoom is
     * reset. On return from pause, the network check and re-registration are skipped.
     */
    private void loadInitializer() {
        surfaceView.setVisibility(View.VISIBLE);
        if (!mPaused) {
            mNetworkAllowed = Lib.isWifi(this) || ConfigurationManager.getAllowDataNetwork(getApplicationContext()) || isDownloadPlay();
            startNetworkStateReceiver();
            startHDMIReceiver();
            startMediaRouterCallback();
            initSurfaceScale();
            getHardwareSettings();
        } else {
            mNetworkAllowed = true;
        }


        // Initialization runs on the AsyncTask thread pool. If the network is not allowed, only
        // the warning dialog is shown and nothing is loaded.
        if (mNetworkAllowed) {
            new InitializeAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            dialogNetworkWarning();
        }

        // mNetworkAllowed holds only for this call's decision. sentLastLms starts false for each
        // load.
        mNetworkAllowed = false;
        sentLastLms = false;
    }

    /**
     * True only when the intent carries a data URI whose host equals host_download_play. With no
     * data URI it is false.
     */
    private boolean isDownloadPlay() {
        return getIntent().getData() != null && StringUtil.equals(getIntent().getData().getHost(), getString(R.string.host_download_play));
    }

    /**
     * infoURL is taken from the "info-url" query parameter only when the intent has a data URI.
     * Otherwise it keeps its previous value.
     */
    private ZonePlayerData initData() {
        Intent intent = getIntent();
        IntentDataParser parser = new IntentDataParser(getApplicationContext(), intent, this);
        if (intent.getData() != null) {
            infoURL = intent.getData().getQueryParameter("info-url");
        }
        // The parse result is cast to ZonePlayerData. Any other type throws ClassCastException
        // here.
        return (ZonePlayerData) parser.parseIntentData();
    }

}
