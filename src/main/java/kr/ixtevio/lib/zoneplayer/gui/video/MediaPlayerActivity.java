package kr.ixtevio.lib.zoneplayer.gui.video;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.data.BookmarkSimpleList;
import kr.ixtevio.lib.zoneplayer.data.IndexData;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.Wbi;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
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
import kr.ixtevio.lib.zoneplayer.subtitles.MultiSmiTrack;
import kr.ixtevio.lib.zoneplayer.subtitles.SubtitlesFileManager;
import kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeTrack;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.RangeSeekBar;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;
import kr.ixtevio.lib.zoneplayer.widget.SubtitlesLangAdapter;
import kr.ixtevio.lib.zoneplayer.widget.WbiAdapter;

public class MediaPlayerActivity extends	AppCompatActivity implements BaseDialogListener, AuthorizationListener,
        IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener{
    // 画面比率の種類(0〜6)
    private int mCurrentSize = 0;

    final float SCALE_MIN = 0.5f;
    final float SCALE_MAX = 2.0f;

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
    private MediaPlayer player;
    private AudioManager mAudioManager;

    private PlayerMediaTimeProvider mMediaTimeProvider = new PlayerMediaTimeProvider();
    private MultiSmiTrack           mSmiTrack = new MultiSmiTrack();
    private PlayerMediaTimeProvider2 mediaTimeProvider2 = new PlayerMediaTimeProvider2();
    private MediaTimeTrack mediaTimeTrack = new MediaTimeTrack();
    private SubtitlesFileManager mSubtitlesFileMgr = new SubtitlesFileManager(this);

	// handlers
    private final Handler playerHandler = new MediaPlayerHandler(this);

    /*****************************************************************************
	 * Check Value
	 ********************************************************************************/
	private boolean mPrepared = false; // 再生準備が完了したか
	private boolean mPaused = false; // 一時停止ならtrueとする.
	private boolean mDragging = false; // シークバーをタッチ中か
	private boolean mExistSubtitles = false; // 簡易字幕が存在するか
	private boolean mPlaying = false; // playerが再生中か確認する
	private boolean mPlaySeek = false; // メディアの途中から再生
	private boolean mLocked = false; // 画面ロック中か
	private boolean mShowing; // オーバーレイ表示中か
	private boolean needHoldProcess = false; // ポップアップ再生へ移行するときにtrue
	private boolean isViewClosedCaption = false; // 字幕を表示しているか
	private boolean mDisplayRemainingTime = false; // 残り時間を表示するか

    /**
     * Index into data.arrayListWbi of the item being played.
     */
    int currentWbiIndex;
    private String mCurrentSourceURL;
    /**
     * Last window brightness set by the gesture, from 0.01 to 1.0.
     */
    float playerBrightness;
/*********************************************************************
	 * 画面タッチ時などの滑らかな動作のための要素
	 *******************************************************************/
    // 画面の高さと横幅
    private int mScreenWidth;
    private int mScreenHeight;

    // Playerの高さと横幅
    private int mVideoHeight;
    private int mVideoWidth;

    // タッチ位置の保存
    private float mTouchX;
    private float mTouchY;
    /** 画像拡大モード */
    private boolean isViewScale;
    private boolean isMultiTouch;

    // スクロールの判定値
    private boolean mChangePosition;
    private boolean mChangeVolume;
    private boolean mChangeBrightness;
    /**
     * Stream volume level at press time, on the 0..max scale of STREAM_MUSIC.
     */
    private int mGestureDownVolume;
    /**
     * Brightness at press time on a 0–255 scale.
     */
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
    private int mSkipTime;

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

    /** 画面タッチの処理(オーバーレイ表示、拡大、シーク、音量、明るさ) */
    private View.OnTouchListener mOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Returning true for every event keeps this listener receiving the rest of the
            // gesture; events from any view other than the player layout are consumed without
            // effect.
            if (view.getId() != R.id.layout_player) {
                return true;
            }
            // 画面ロック中はオーバーレイの表示切替のみ行う
            if (mLocked) {
                // While the screen is locked, every gesture is swallowed. Only the finger lifting
                // toggles the overlay.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!mShowing) {
                        showOverlay(8000);
                    } else {
                        hideOverlay();
                    }
                }
                return true;
            }
            // The flag stays set for the rest of the gesture, even after one finger lifts. The
            // final ACTION_UP then only clears it, so a pinch never toggles the overlay or seeks.
            if (event.getPointerCount() == 2) {
                isMultiTouch = true;
            }
            float x = event.getX();
            float y = event.getY();
            // The deltas are measured from the press point saved on ACTION_DOWN. mTouchX and
            // mTouchY are not updated on MOVE outside zoom mode, so each delta is the total travel
            // since the finger went down, not the step since the last event.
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
                    // In zoom mode the press point is stored relative to the surface's current
                    // position rather than the screen, so it becomes an offset into the scaled
                    // surface.
                    if (isViewScale) {
                        mTouchX = mTouchX - surfaceView.getX();
                        mTouchY = mTouchY - surfaceView.getY();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (isMultiTouch) {
                        isMultiTouch = false;
                    } else {
                        if (!mChangePosition && !mChangeVolume && !mChangeBrightness) {
                            if (!mShowing) {
                                showOverlay(8000);
                            } else {
                                hideOverlay();
                            }
                        }
                        // On release, deltaX is the whole horizontal travel of the gesture. The
                        // true argument marks the final call, while MOVE events pass false. In
                        // zoom mode horizontal drags pan instead and never seek.
                        if (mChangePosition && !isViewScale) {
                            doSeekTouch(deltaX, true);
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (isMultiTouch) {
                        showZoomMode();
                        doResizeScale(event);
                    } else if (isViewScale) {
                        doPanTouch(event);
                    } else {
                        // 操作の種類が未決定なら、移動方向とタッチ位置から決める
                        if (!mChangePosition && !mChangeVolume && !mChangeBrightness
                                && (absDeltaX > 80.0f || absDeltaY > 80.0f)) {
                            if (absDeltaX >= 80.0f) {
                                if (mTouchY > 40.0f && mTouchY < mScreenHeight - 40) {
                                    mChangePosition = true;
                                }
                            } else if (mTouchX < mScreenWidth * 0.5f) {
                                if (mTouchY > 40.0f && mTouchY < mScreenHeight - 40) {
                                    mChangeBrightness = true;
                                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                                    // A negative window brightness means the window follows the
                                    // system setting, so the start value is read from the system
                                    // on its 0–255 scale. Otherwise the window's 0–1 value is
                                    // scaled to 0–255. If the setting is missing, the value left
                                    // from the previous gesture is kept.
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
                            // The sign is flipped so an upward swipe raises the volume. A swipe of
                            // two thirds of the screen height covers the full range. Example: max
                            // 15, height 1080, start 5, swipe up 360 px gives deltaV =
                            // 15*360*1.5/1080 = 7.5, truncated to 7, so volume becomes 12 before
                            // clamping to 0..max.
                            deltaY = -deltaY;
                            int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                            int deltaV = (int) (max * deltaY * 1.5 / mScreenHeight);
                            int volume = mGestureDownVolume + deltaV;
                            if (volume > max) {
                                volume = max;
                            } else if (volume < 0) {
                                volume = 0;
                            }
                            // The percent shown is computed separately from the level that is set.
                            // mGestureDownVolume*100/max is integer division, so with start 5 of
                            // 15 and a 360 px swipe on a 1080 px screen the display reads 33 + 50
                            // = 83, clamped to 0..100.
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
                            // Same scale as volume, on 0–255. Example: start 128, swipe up 540 px
                            // on a 1080 px screen gives deltaV = 191, and (128+191)/255 = 1.25,
                            // which is clamped to 1.0. The floor is 0.01, not 0. playerBrightness
                            // always mirrors the value applied to the window.
                            int deltaV = (int) (deltaY * 255.0f * 1.5 / mScreenHeight);
                            WindowManager.LayoutParams params = getWindow().getAttributes();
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
                            // The displayed percent is computed independently of the applied
                            // value. For the example above it gives 50 + 75 = 125, which is shown
                            // as 100.
                            int brightnessPercent = (int) (mGestureDownBrightness * 100.0f / 255.0f + deltaY * 1.5 * 100.0 / mScreenHeight);
                            if (brightnessPercent > 100) {
                                brightnessPercent = 100;
                            } else if (brightnessPercent < 0) {
                                brightnessPercent = 0;
                            }
                            showBrightnessDialog(brightnessPercent, 100);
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
			ConfigurationManager.setDecoderMode(getApplicationContext(), position);
			Lib.toaster(getApplicationContext(), R.string.toast_decoder_change);
		}
	};

    TextView tvVideoQuality;

    /** ビデオ画質選択時の処理 */
    private final SingleChoiceDialogListener videoQualityListener = new SingleChoiceDialogListener() {
        @Override
        public void onDialog(int code, int position) {
            videoQualityIndex = position;
            tvVideoQuality.setText(data.arrayListMrl.get(position).title);
            // The position is saved in whole seconds before the player is stopped. For example,
            // 83500 ms is stored as 83. Message 15 is then handled by playerHandler.
            ConfigurationManager.setPauseProgress(getApplicationContext(), player.getCurrentPosition() / 1000);
            player.stop();
            playerHandler.sendEmptyMessage(15);
        }
    };

    /** スキップ時間の設定 */
    private final EditTextDialogListener mSkipSettingListener = new EditTextDialogListener() {
        @Override
        public void onDialog(int code, String value) {
            int time;
            try {
                time = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                Lib.toaster(getApplicationContext(), R.string.value_actually);
                return;
            }
            // Only whole seconds from 5 to 60 inclusive are stored. Invalid input leaves the
            // previous skip time unchanged.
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
                // The label shows the typed text as entered, so "05" is displayed as "05" while 5
                // is stored.
                mTvSkipTime.setText(value + getResources().getString(R.string.seconds));
            }
        }
    };

    /** 画面回転の処理 */
    private final SingleChoiceDialogListener mRotationSettingListener = new SingleChoiceDialogListener() {
		@Override
        public void onDialog(int code, int position) {
            ConfigurationManager.setRotation(getApplicationContext(), position);
            // The same position indexes rotation_option, is stored in the configuration, and is
            // applied.
            mTvRotation.setText(getResources().getTextArray(R.array.rotation_option)[position]);
            setRotation(position);
		}
    };

    private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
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
            // Stores the new video size, then sends message 3.
            mVideoWidth = width;
            mVideoHeight = height;
            playerHandler.sendEmptyMessage(3);
        }
    };

    private final MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            mPrepared = true;
            // A start from the middle of the media waits 1 second and sends message 6. Otherwise
            // it waits 500 ms and sends message 5.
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
                playerHandler.sendEmptyMessage(7);
            }
            return true;
        }
    };

    // シーク完了時
    private final MediaPlayer.OnSeekCompleteListener mSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            playerHandler.sendEmptyMessage(9);
        }
    };

    private final MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // The end alert is scheduled only when the setting is on and the player reports a
            // positive duration.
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
            mDragging = false;
            showOverlay(8000);
            hideInfo();
			// minvalue must be an Integer holding milliseconds, or the cast throws.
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
			playerHandler.sendEmptyMessage(8);
		}

		@Override
        public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minvalue, Object maxValue) {
            mDragging = true;
            showOverlay(3600000);
        }
    };

    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // The overlay is held for an hour while dragging so it cannot time out mid-seek. It
            // falls back to 8 seconds on release.
            mDragging = true;
            showOverlay(3600000);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mDragging = false;
            showOverlay(8000);
            hideInfo();
            int progress = seekBar.getProgress();
            // When the seek limit is on, a release past mMaxTime (milliseconds) seeks to the limit
            // instead. In that case the overlay progress and time text are not updated here.
            // Message 8 is sent whatever the outcome.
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
            showOverlay(3600000);
            toggleShowWbiPopup();
        }
    };

    private final View.OnClickListener mMoreMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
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
            // With no bookmarks a toast is shown instead of an empty popup.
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
            // Timers are stopped with the index of the item being left, before currentWbiIndex
            // moves to the new one.
            int end = currentWbiIndex;

            stopAllTimerScheduler("end", end);

            currentWbiIndex = position;
            wbiAdapter.setCurrentIndex(currentWbiIndex);
            wbiAdapter.notifyDataSetChanged();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The previous button is shown only when an earlier item exists, and the next
                    // button only when a later one exists. skipPrevListener and skipNextListener
                    // rely on this to keep the index inside the list.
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
                    // The counter is 1-based. For example, index 2 in a list of 5 shows "(3/5)".
                    mTitle.setText(wbi.title + "(" + (currentWbiIndex + 1) + "/" + data.arrayListWbi.size() + ")");
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    toggleShowWbiPopup();
                }
            });

            // mPaused is set before stop(), and the next item is requested through message 16.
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
            int time = position;
            try {
                // startTime is in seconds and seekTo takes milliseconds. For example, "90" becomes
                // 90000.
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
            deleteBookmark(position, mBData);
            // The popup is closed once the last bookmark is removed.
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
            int time = position;
            try {
                // startTime is in seconds. For example, "90" seeks to 90000 ms.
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
            stopAllTimerScheduler("end", end);

            // The index is moved before the UI update reads it. The button's visibility rule keeps
            // it at or above 0.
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
            stopAllTimerScheduler("end", end);

            // The index is moved before the UI update reads it. The button's visibility rule keeps
            // it below the list size.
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
            // mPlaying is updated alongside the player. The button shows the action the next tap
            // will take.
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
            // The flag is flipped before the lock or unlock call runs.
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
            if (mSubtitlesView != null) {
                // Does nothing when there is no subtitle view.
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
            data.subtitlesIndex = langKey;
            // The configuration decides which of the two subtitle tracks is refreshed. The other
            // keeps its old language.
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
            // Only acts in zoom mode. Otherwise the tap does nothing.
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
            // The flag is raised before finishActivity() runs.
            needHoldProcess = true;
            finishActivity();
            // data is static, so the popup player receives the same shared object. Only the first
            // MRL's url is replaced with the source currently playing.
            if (data == null)
                data = new ZonePlayerData();
            data.arrayListMrl.get(0).url = mCurrentSourceURL;
            // Times are handed over in seconds as strings. For example, 125400 ms becomes "125".
            // studyTime is passed unconverted.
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
            showOverlay(8000);
            // Any zoom is cleared first so the new ratio applies at 100%.
            initSurfaceScale();
            // The size index cycles 0..6 and wraps from 6 back to 0. Each value matches one case
            // below.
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
            mDisplayRemainingTime = !mDisplayRemainingTime;
        }
    };

    private final View.OnClickListener mSubtitlesMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {// 簡易字幕
            // Ignored when there are no simple subtitles or no popup.
            if (mExistSubtitles) {
                if (mPwSubtitles != null) {
                    if (mPwSubtitles.isShowing())
                        mPwSubtitles.dismiss();
                    else {
                        // Opening from the menu also hides the overlay. mSubtitlesListener opens
                        // it without doing so.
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

}
