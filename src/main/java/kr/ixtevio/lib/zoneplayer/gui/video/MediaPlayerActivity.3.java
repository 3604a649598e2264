package kr.ixtevio.lib.zoneplayer.gui.video;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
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

public class MediaPlayerActivity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener,
        IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {

    private MediaPlayer player;
    private SurfaceView surfaceView;
    private FrameLayout surfaceFrame;
    private SurfaceHolder surfaceHolder;

    private long mStudyTime, previousStudyTime, mRepeatStart, mRepeatEnd, mMaxTime;
    private int mSkipTime;

    private ProgressBar mLoading;
    private TextView mInfo;
    private ImageView mFinish, mLock, mPlayPause, mRatio, mRepeat;
    private View mMore, mZoom, mRotation, mOverlayController, mOverlayControllerLeft, mOverlayProgress, mBookmarkAdd, mBookmarkList, mFastForward, mFastRewind;
    private View wbiList;
    View skipPrev, skipNext;
    private StrokeTextView mTitle, mDuration, mTime, mZoomText, mSubtitlesView;
    private ImageView mZoomReset;
    private RangeSeekBar<Integer> mSeekBar;

    // 동영상 크기 변경
    private float resizeScale, oldDist, newDist;
    private double resizeWidth, resizeHeight;

    private boolean mPlaying, mFinished, mPaused, mBuffering, mRepeatMode, mExistSubtitles, mNetworkAllowed;
    private boolean mReturnToPopup, isViewScale, sentLastLms, needHoldProcess;

    private Animation mFadeIn, mFadeOut, mLeftEnter;

    private AudioManager mAudioManager;
    private ComponentName mMediaButtonReceiverComponent;
    private SubtitlesFileManager mSubtitlesFileMgr;
    private SubtitlesLangAdapter mSubtitlesAdapter;

    private BookmarkAdapter mBookmarkAdapter;
    private BookmarkSimpleList mBookmarkSimpleList;
    private WbiAdapter wbiAdapter;
    private ListView mListViewBookmark, listViewWbi;

    private PopupWindow mPwMoreMenu, mPwSubtitles, mPwBookmark, pwWbi;
    private View mBackgroundLayout;
    View layoutVideoQuality, videoQualityBottom, viewSubtitlesAbove, layoutSubtitles;
    private TextView mDecoder, mTvSkipTime;
    TextView tvVideoQuality, tvSubtitlesTitle;
    private String infoURL;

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

    /**
     * Looks up and wires every view, popup and listener. It uses findViewById, so it must run
     * after the activity's content view is set, and before anything reads these fields.
     */
    private void initView() {
        surfaceFrame = findViewById(R.id.frame_player);
        surfaceView = findViewById(R.id.surface_player);
        // When screen capture is not allowed, the video surface is marked secure so screenshots
        // and screen recordings show it blank. setSecure exists only from API 17 (JELLY_BEAN_MR1),
        // hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !ConfigurationManager.getAllowCapture(getApplicationContext()))
            surfaceView.setSecure(true);

        // The root layout, both controller overlays, the header and the progress area share one
        // touch listener, so a touch on any of them reaches the same gesture handling.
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
        // The stored decoder mode is used directly as an index into decoder_option, so it must
        // stay within that array's bounds.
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
        // Inflated with a null parent because the view becomes a PopupWindow's content, not a
        // child of the activity layout.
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
        // Shows the configured seek step followed by the localized "seconds" suffix, e.g. 10
        // becomes "10" plus that string.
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
        subtitlesOnOffSwitch.setChecked(ConfigurationManager.getUseSubtitles(getApplicationContext()));
        subtitlesOnOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The switch hides or shows the subtitle view at once and saves the choice, so it
                // is still applied the next time the player starts.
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

        // The WBI popup uses popup_height_2, while the bookmark popup below uses popup_height.
        // Both use the same width.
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

        // On API 16 and up, the title is placed right of the finish button. Below that, the window
        // is made fullscreen instead.
        if (Build.VERSION.SDK_INT >= 16) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTitle.getLayoutParams();
            params.addRule(RelativeLayout.RIGHT_OF, R.id.player_finish);
            mTitle.setLayoutParams(params);
        } else
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The seek step is read once here, so mSkipTime keeps this value until it is assigned
        // again.
        mSkipTime = ConfigurationManager.getFastSeekTime(getApplicationContext());
    }

    private void initAnimation() {
        mFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        mFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        mLeftEnter = AnimationUtils.loadAnimation(this, R.anim.left_enter);
    }

    /**
     * Resets pinch-zoom and pan to identity: scale 1, no translation, no stored pinch distances or
     * resized size. It then leaves zoom mode.
     */
    private void initSurfaceScale() {
        resizeScale = 1F;

        SurfaceView surface = surfaceView;
        surface.setTranslationX(0F);
        surface.setTranslationY(0F);

        oldDist = 0F;
        newDist = 0F;

        resizeWidth = 0;
        resizeHeight = 0;

        hideZoomMode();
        isViewScale = false;
    }

    /**
     * Clears playback and repeat state, study-time counters and the stored pause position, so a
     * later load starts from zero.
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

    /**
     * mFinished is set before stopping so that callbacks fired during shutdown can see the
     * activity is closing. stop() is called only while playing, which keeps it away from player
     * states where it is not allowed.
     */
    private void finishActivity() {

        mFinished = true;

        if (player != null)
            if (player.isPlaying())
                player.stop();

        finish();
    }

    /**
     * Full teardown: it resets state, unregisters receivers and callbacks, restores hardware
     * settings, releases audio focus and the media-button receiver, cancels subtitle and alert
     * schedules, and releases the player.
     */
    private void completeDestroy() {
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
            // The subtitle cache file is removed only for streamed playback. With download-play,
            // the subtitles stay in place.
            if (mExistSubtitles && !isDownloadPlay())
                mSubtitlesFileMgr.deleteCacheFile();
        }

        // stop() comes before release(). The field is then nulled so that loadInitializer builds a
        // fresh MediaPlayer.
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

    /**
     * Prepares the surface and player, then starts initialization in the background if the network
     * rule allows it. Otherwise it shows the network warning dialog.
     */
    private void loadInitializer() {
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

        // On a fresh load, playback is allowed on Wi-Fi, when mobile data is allowed in settings,
        // or for download-play. Receivers, surface scale and hardware settings are also set up
        // only then. When resuming from pause, the check is skipped and playback is always
        // allowed.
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
            // Runs on the thread-pool executor, so this task does not queue behind other
            // AsyncTasks on the default serial executor.
            new InitializeAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            dialogNetworkWarning();
        }

        // The flag is cleared after use so that each call decides afresh. sentLastLms is also
        // reset for every load.
        mNetworkAllowed = false;
        sentLastLms = false;
    }

    /**
     * Download-play is recognized only by the intent's data URI host matching host_download_play.
     * With no data URI, the result is false.
     */
    private boolean isDownloadPlay() {
        return getIntent().getData() != null && StringUtil.equals(getIntent().getData().getHost(), getString(R.string.host_download_play));
    }

    private ZonePlayerData initData() {
        Intent intent = getIntent();
        IntentDataParser parser = new IntentDataParser(getApplicationContext(), intent, this);

        // infoURL is taken from the "info-url" query parameter only when the intent carries a data
        // URI. Otherwise it keeps its earlier value.
        if (intent.getData() != null)
            infoURL = intent.getData().getQueryParameter("info-url");

        // The parser's result is cast to ZonePlayerData. It is built from the current intent with
        // this activity as the parser listener.
        return (ZonePlayerData) parser.parseIntentData();
    }
}
