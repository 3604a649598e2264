package kr.ixtevio.lib.zoneplayer.gui.video;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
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
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.BookmarkSimpleList;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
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
 * 동영상 재생 화면 Activity
 */
public class MediaPlayer2Activity extends AppCompatActivity implements
        BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, IntentDataDefine,
        MediaButtonIntentReceiver.HeadsetEventListener {

    // 동영상 재생 View
    private FrameLayout surfaceFrame;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private boolean isViewScale;
    private long mRepeatStart; // 구간반복시작시간
    private long mRepeatEnd; // 구간반복종료시간
    private long previousStudyTime;
    private long mStudyTime; // 학습시간
    private boolean mPlaying; // 동영상을 재생중인지
    private boolean mFinished; // 동영상 재생이 완료됐는지
    private boolean mPaused; // 동영상 일시정지 여부
    private boolean mRepeatMode; // 구간반복중인지
    private boolean mBuffering; // 동영상 버퍼링중인지
    private boolean mReturnToPopup;
    private boolean mNetworkAllowed; // 현재 네트워크로 재생을 허용하는지
    private int mSkipTime;
    private float mCurrentRateMax;
    private AudioManager mAudioManager;
    private long mMaxTime;
    private MediaPlayer player;
    private boolean sentLastLms;
    private boolean needHoldProcess;
    private boolean mExistSubtitles; // 자막 파일이 있는지 여부
    private SubtitlesFileManager mSubtitlesFileMgr;

    /* 모션 사용 변수 */
    private float oldDist; // 이전 손가락간 거리
    private float newDist; // 곧 이전 거리가 될 손가락간 거리
    private double resizeWidth, resizeHeight;
    private float resizeScale;

    /* 애니메이션 */
    private Animation mFadeIn;
    private Animation mFadeOut;
    private Animation mLeftEnter;

    /* 동영상 플레이어 View */
    private View mRotation;
    private View mZoom;
    private StrokeTextView mZoomText;
    private View mBookmarkAdd;
    private View mBookmarkList;
    private View mMore;
    private ImageView mZoomReset;
    private View mFastRewind;
    private ImageView mPlayPause;
    private ImageView mRepeat;
    private View mFastForward;
    private ImageView mFinish;
    private StrokeTextView mTitle;
    private ImageView mLock;
    private ImageView mRatio;
    private TextView mDecoder;
    private TextView mRate;
    private TextView mTvSkipTime;
    private View wbiList;

    private RangeSeekBar<Integer> mSeekBar;
    private StrokeTextView mTime;
    private StrokeTextView mDuration;
    private StrokeTextView mSubtitlesView;
    private ProgressBar mLoading;
    private TextView mInfo;
    private ListView mListViewBookmark;
    private ListView listViewWbi;

    private View mBackgroundLayout;
    private View mOverlayController;
    private View mOverlayControllerLeft;
    private View mOverlayControllerRight;
    private View mOverlayProgress;

    private WbiAdapter wbiAdapter;
    private PopupWindow pwWbi;
    private BookmarkAdapter mBookmarkAdapter;
    private BookmarkSimpleList mBookmarkSimpleList; // 북마크 목록.
    private PopupWindow mPwBookmark;
    private PopupWindow mPwMoreMenu;
    private PopupWindow mPwSubtitles;
    private SubtitlesLangAdapter mSubtitlesAdapter;
    View videoQualityBottom;
    TextView tvVideoQuality;
    View layoutSubtitles;
    View viewSubtitlesAbove;
    TextView tvSubtitlesTitle;
    View layoutVideoQuality;
    View skipPrev;
    View skipNext;

    /* 리스너 */
    private View.OnTouchListener mOnTouch;
    private final SurfaceHolder.Callback mSurfaceCallback;
    private final MediaPlayer.OnVideoSizeChangedListener mVideoSizeChangeListener;
    private final MediaPlayer.OnPreparedListener mPreparedListener;
    private final MediaPlayer.OnErrorListener mErrorListener;
    private final MediaPlayer.OnSeekCompleteListener mSeekCompleteListener;
    private final MediaPlayer.OnCompletionListener mCompletionListener;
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
        surfaceFrame = (FrameLayout) findViewById(R.id.frame_player);
        surfaceView = (SurfaceView) findViewById(R.id.surface_player);

        // setSecure exists only from API 17. When capture is not allowed, it keeps the video
        // surface out of screenshots and off non-secure displays.
        if (Build.VERSION.SDK_INT >= 17) {
            if (!ConfigurationManager.getAllowCapture(getApplicationContext()))
                surfaceView.setSecure(true);
        }
        // The root layout, the overlays, the header and the progress area all share mOnTouch. A
        // gesture is then handled the same way whether it lands on the video or on a control.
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
        // The stored decoder mode is used directly as an index into R.array.decoder_option. It
        // must stay within that array's length, or this throws.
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

        // -2 is WRAP_CONTENT, so the popup height follows its content while the width is fixed by
        // popup_width.
        mPwMoreMenu = new PopupWindow(getResources().getDimensionPixelSize(R.dimen.popup_width), -2);
        View moreMenu = LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_more_menu, null);

        View layoutDecoder = moreMenu.findViewById(R.id.layout_decoder);
        TextView tvDecoderOption = (TextView) moreMenu.findViewById(R.id.tv_decoder_option);
        // The more-menu label reads the same decoder index as mDecoder, so the same range rule
        // applies.
        tvDecoderOption.setText(getResources().getStringArray(R.array.decoder_option)[ConfigurationManager.
                getDecoderMode(getApplicationContext())]);

        layoutDecoder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogDecoderSetting();
                hideOverlay();
            }
        });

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

        View layoutSkipSetting = moreMenu.findViewById(R.id.layout_skip_setting);
        mTvSkipTime = (TextView) moreMenu.findViewById(R.id.tv_skip_setting);
        // The skip setting is stored in seconds. For example, 10 shows as 10 followed by the
        // localized "seconds" string.
        mTvSkipTime.setText(ConfigurationManager.getFastSeekTime(getApplicationContext()) + getResources().getString(R.string.seconds));
        layoutSkipSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogSkipSetting();
                hideOverlay();
            }
        });

        View layoutPopupPlayer = moreMenu.findViewById(R.id.layout_popup_player);
        layoutPopupPlayer.setOnClickListener(mPopupPlayerStartListener);

        mSubtitlesView = (StrokeTextView) findViewById(R.id.subtitles_view);
        viewSubtitlesAbove = moreMenu.findViewById(R.id.view_subtitles_above);
        layoutSubtitles = moreMenu.findViewById(R.id.layout_subtitles);
        layoutSubtitles.setOnClickListener(mSubtitlesMenuListener);
        tvSubtitlesTitle = (TextView) moreMenu.findViewById(R.id.tv_subtitles_title);

        // 자막 리스트 어댑터
        mSubtitlesAdapter = new SubtitlesLangAdapter(getApplicationContext());
        mSubtitlesAdapter.setOnSubtitlesLangSelectListener(mLangSelectedListener);

        mPwSubtitles = new PopupWindow(getResources().getDimensionPixelSize(R.dimen.popup_width), -2);
        View subtitlesView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popup_subtitles, null);
        View subtitlesClose = subtitlesView.findViewById(R.id.iv_close);
        subtitlesClose.setOnClickListener(mSubtitlesListener);

        Switch subtitlesOnOffSwitch = (Switch) subtitlesView.findViewById(R.id.sw_subtitles_on_off);
        subtitlesOnOffSwitch.setChecked(ConfigurationManager.getUseSubtitles(getApplicationContext()));
        // Toggling the switch changes subtitle visibility at once and also persists the choice, so
        // the next playback starts with the same setting.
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
        listViewWbi = (ListView) wbiView.findViewById(R.id.list_wbi);
        listViewWbi.setAdapter(wbiAdapter);
        pwWbi.setContentView(wbiView);

        mBookmarkSimpleList = new BookmarkSimpleList();
        // The adapter is given the bookmark list's ArrayList when the views are built, so the list
        // and the adapter are created together.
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

        // From API 16 the title is laid out to the right of the finish button. Older versions
        // instead get the full-screen window flag (1024 is FLAG_FULLSCREEN).
        if (Build.VERSION.SDK_INT >= 16) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTitle.getLayoutParams();
            params.addRule(RelativeLayout.RIGHT_OF, R.id.player_finish);
            mTitle.setLayoutParams(params);
        } else
            getWindow().setFlags(1024, 1024); // 풀스크린

        // The maximum rate is raised to 4x only when allowed; otherwise this method leaves
        // mCurrentRateMax as it is.
        if (ConfigurationManager.getAllowRate4x(getApplicationContext()))
            mCurrentRateMax = 4f;
        // The skip time is read once here when the views are built.
        mSkipTime = ConfigurationManager.getFastSeekTime(getApplicationContext());
    }

    private void initAnimation() {
        mFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        mFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        mLeftEnter = AnimationUtils.loadAnimation(this, R.anim.left_enter);
    }

    /**
     * Resets pinch-zoom state so a new video starts at scale 1 with no offset. oldDist and newDist
     * at 0 mean no pinch is in progress.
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
        hideZoomMode();
        isViewScale = false;
    }

    /**
     * Resets all playback flags and times to their start state. It also clears the stored pause
     * progress to 0, so a stale resume position is not reused.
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
        ConfigurationManager.setPauseProgress(getApplicationContext(), 0L);
    }

    /**
     * mFinished is set before stopping. stop() is called only while the player is actually
     * playing.
     */
    private void finishActivity() {
        mFinished = true;
        if (player != null && player.isPlaying())
            player.stop();
        finish();
    }

    /**
     * Full teardown. Receivers and the media router callback are stopped first, device settings
     * are restored and audio focus is released. Then the player is stopped, released and nulled so
     * the next loadInitializer builds a fresh one.
     */
    private void completeDestroy() {
        initVariables();

        stopNetworkStateReceiver();
        stopHDMIReceiver();
        stopMediaRouterCallback();

        restoreHardwareSettings();

        changeAudioFocus(false);
        if (mAudioManager != null) mAudioManager = null;
        cancelScheduleSubtitle();
        cancelSchedulePlayAlert();
        // The subtitle cache is deleted only when subtitles exist and the video is streamed. For
        // download playback the subtitle file is kept.
        if (mSubtitlesFileMgr != null && mExistSubtitles) {
            if (!isDownloadPlay()) mSubtitlesFileMgr.deleteCacheFile();
        }
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }

        needHoldProcess = false;
    }

    /**
     * Prepares playback. A resume from pause skips the network check and the one-time setup, while
     * a fresh start performs both.
     */
    private void loadInitializer() {
        surfaceView.setVisibility(View.VISIBLE);
        // An existing player is reused as is, so its listeners are attached only once, when it is
        // created.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(mPreparedListener);
            player.setOnErrorListener(mErrorListener);
            player.setOnVideoSizeChangedListener(mVideoSizeChangeListener);
            player.setOnSeekCompleteListener(mSeekCompleteListener);
            player.setOnCompletionListener(mCompletionListener);
        }
        // On a fresh start, playback is allowed on Wi-Fi, when mobile data is permitted, or for
        // download playback. The receivers, zoom reset and hardware settings are set up only here.
        if (!mPaused) {
            // Wi-Fi, 모바일 네트워크 허용 설정, 다운로드 재생 중 하나면 재생 허용
            mNetworkAllowed = (Lib.isWifi(this) || ConfigurationManager.getAllowDataNetwork(getApplicationContext()) || isDownloadPlay());
            startNetworkStateReceiver();
            startHDMIReceiver();
            startMediaRouterCallback();
            initSurfaceScale();
            getHardwareSettings();
        } else {
            // A resume from pause skips the network check and always proceeds.
            mNetworkAllowed = true;
        }

        if (mNetworkAllowed) {
            // The thread pool executor lets initialization run alongside other AsyncTasks instead
            // of queuing behind them on the serial default.
            new InitializeAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // When playback is not allowed, no initialization runs and the user gets the network
            // warning instead.
            dialogNetworkWarning();
        }
        // The flag is cleared after each use, so every call recomputes it and no earlier
        // permission carries over. sentLastLms is also reset for the new playback.
        mNetworkAllowed = false;
        sentLastLms = false;
    }

    /**
     * Download playback is recognized by the intent data URI host. With no intent data, this
     * returns false and the video is treated as streamed.
     */
    private boolean isDownloadPlay() {
        return (getIntent().getData() != null && StringUtil.equals(getIntent().getData().getHost(), getString(R.string.host_download_play)));
    }
}
