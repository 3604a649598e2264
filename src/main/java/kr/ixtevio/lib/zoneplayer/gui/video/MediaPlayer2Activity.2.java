package kr.ixtevio.lib.zoneplayer.gui.video;

import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.Gravity;
import android.view.KeyEvent;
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

public class MediaPlayer2Activity extends AppCompatActivity
        implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface,
        IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {

    /**
     * This is shared by every instance. The popup hand-off fills it and creates it if it is null.
     */
    private static ZonePlayerData data;

    private MediaPlayer player;

    private boolean mExistSubtitles;
    private boolean mUseMaxTime;
    private boolean needHoldProcess;
    private boolean mPaused;
    private boolean mShowing;
    private boolean mPrepared;
    private boolean mDragging;
    private boolean mPlaying;
    private boolean mLocked;
    private boolean mPlaySeek;

    private int mCurrentSize = 0;

    private SurfaceView surfaceView;

    private long mStudyTime;
    /**
     * This is in milliseconds. It is compared against seek positions and divided by 1000 for the
     * popup.
     */
    private long mMaxTime;

    private StrokeTextView mTitle;
    private StrokeTextView mTime;
    private StrokeTextView mSubtitlesView;
    private ImageView mPlayPause;
    private ImageView mRatio;
    private View mMore;
    private SubtitlesLangAdapter mSubtitlesAdapter;

    private PopupWindow mPwMoreMenu;
    private PopupWindow mPwBookmark;
    private PopupWindow mPwSubtitles;

    private String mCurrentSourceURL;

    final float RATE_MIN = 0.5f;
    final float RATE_MAX = 2.0f;
    final float RATE_MAX_4X = 4.0f;
    final float SCALE_MIN = 0.5f;
    final float SCALE_MAX = 2.0f;

    private float mCurrentPlayRate = 1.0f;
    private float mCurrentRateMax = 2.0f;

    private int mUiVisibility = -1;
    private int mSkipTime;
    /**
     * This is an index into data.arrayListWbi.
     */
    int currentWbiIndex;
    private BookmarkSimpleList mBookmarkSimpleList;

    private WbiAdapter wbiAdapter;

    private PlayerMediaTimeProvider mMediaTimeProvider = new PlayerMediaTimeProvider();
    private MultiSmiTrack mSmiTrack = new MultiSmiTrack();

    private PlayerMediaTimeProvider2 mediaTimeProvider2 = new PlayerMediaTimeProvider2();
    private MediaTimeTrack mediaTimeTrack = new MediaTimeTrack();

    private SubtitlesFileManager mSubtitlesFileMgr = new SubtitlesFileManager(this);

    private AudioManager mAudioManager;

    private int mVideoWidth;
    private int mVideoHeight;
    private int mScreenWidth;
    private int mScreenHeight;

    /**
     * This is in milliseconds.
     */
    private int mCurrentPosition;

    /**
     * 플레이어 핸들러
     */
    private final Handler playerHandler = new MediaPlayerHandler(this);


    private boolean mDisplayRemainingTime;

    private boolean mChangePosition;
    private boolean mChangeBrightness;
    private boolean mChangeVolume;
    private int mGestureDownVolume;
    private float mGestureDownBrightness;
    private float mTouchX;
    private float mTouchY;

    /**
     * 터치 스케일 처리
     */
    private boolean isMultiTouch;
    /**
     * When true, a one-finger drag pans the surface instead of seeking or changing volume or
     * brightness.
     */
    private boolean isViewScale;

    /**
     * 자막 on/off
     */
    private boolean isViewClosedCaption;

    /**
     * 자막, 재생품질 아이콘
     */
    TextView tvSubtitlesTitle, tvVideoQuality;

    /**
     * 이전, 다음 강의 버튼
     **/
    View skipNext, skipPrev;

    /**
     * 재생품질
     */
    int videoQualityIndex;

    /**
     * This is the last window brightness set by gesture, in the range 0.01..1.
     */
    float playerBrightness;

    private TextView mTvSkipTime;
    private TextView mTvRotation;

    private final MediaSessionCompat.Callback mMediaSessionCallback2 = new MediaSessionCompat.Callback() {
        @Override
        public boolean onMediaButtonEvent(Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event == null) {
                    return super.onMediaButtonEvent(intent);
                }
                int action2 = event.getAction();
                // Only key-down is handled. Stop, next, previous, fast-forward and rewind are
                // consumed with no action so they go no further. Play, pause and play/pause all
                // toggle from the current state, so a PLAY key while playing pauses.
                if (KeyEvent.ACTION_DOWN == action2) {
                    switch (event.getKeyCode()) {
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

    private View.OnTouchListener mOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true for every event keeps this view receiving the rest of the gesture.
            if (v.getId() != R.id.layout_player)
                return true;

            // While locked, all gestures are swallowed and only a release toggles the overlay.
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

            // Once two pointers are seen, the rest of the gesture stays in zoom mode until
            // ACTION_UP clears the flag, even after one finger lifts.
            if (event.getPointerCount() == 2) {
                isMultiTouch = true;
            }

            //GET MOVING POSITION
            float moveX = event.getX();
            float moveY = event.getY();

            // Gaps are measured from the down point, not from the last move, so every handler
            // below receives the total drag so far.
            float gapX = moveX - mTouchX;
            float gapY = moveY - mTouchY;

            float absGapX = Math.abs(gapX);
            float absGapY = Math.abs(gapY);

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    dismissBrightnessDialog();
                    dismissVolumeDialog();
                    dismissProgressDialog();
                    mTouchX = moveX;// 手指按下X的坐标
                    mTouchY = moveY;
                    mChangePosition = false;
                    mChangeVolume = false;
                    mChangeBrightness = false;

                    // While zoomed, the down point is stored relative to the surface offset so
                    // that panning moves the surface from where it was.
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
                        // A drag locks into one mode once it moves more than 80 px from the down
                        // point. A horizontal move of 80 px or more wins and seeks. Otherwise the
                        // left half of the screen sets brightness and the right half sets volume.
                        // A 40 px band at the top and bottom edges starts no mode. The mode flags
                        // are cleared only on ACTION_DOWN.
                        if (!mChangePosition
                                && !mChangeVolume
                                && !mChangeBrightness
                                && (absGapX > 80 || absGapY > 80)) {
                            if (absGapX >= 80) {
                                if (mTouchY > 40
                                        && mTouchY < mScreenHeight - 40) {
                                    mChangePosition = true;
                                }
                            } else {
                                if (mTouchX < mScreenWidth * 0.5f) {// LEFT MOVING
                                    if (mTouchY > 40
                                            && mTouchY < mScreenHeight - 40) {
                                        mChangeBrightness = true;
                                        // 获取系统亮度
                                        WindowManager.LayoutParams lp = getWindow()
                                                .getAttributes();
                                        // A negative screenBrightness means the window follows the
                                        // system setting, so the start value is read from the
                                        // system on its 0..255 scale. Otherwise the window's 0..1
                                        // value is scaled up to match. If the setting is missing,
                                        // the previous start value is kept.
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
                        if (mChangePosition) {
                            doSeekTouch(gapX, false);
                        } else if (mChangeVolume) {
                            // Screen y grows downward, so the gap is inverted to make an upward
                            // swipe raise the value.
                            gapY = -gapY;
                            int max = mAudioManager
                                    .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                            // A swipe of two thirds of the screen height covers the full volume
                            // range. For example, with max 15 and a 400 px upward swipe on a 1600
                            // px screen, the change is 15 * 400 * 1.5 / 1600 = 5.625, which
                            // truncates to 5.
                            int delta = (int) (max * gapY * 1.5 / mScreenHeight);
                            int volume = mGestureDownVolume + delta;
                            if (volume > max)
                                volume = max;
                            else if (volume < 0)
                                volume = 0;
                            // 变更进度条
                            int mPercent = (int) ((gapY * 1.5 * 100 / mScreenHeight) + (mGestureDownVolume * 100 / max));
                            if (mPercent > 100)
                                mPercent = 100;
                            else if (mPercent < 0)
                                mPercent = 0;
                            showVolumeDialog(mPercent, 100);

                            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                        } else if (mChangeBrightness) {
                            gapY = -gapY;
                            // This uses the same 1.5 gain as volume, on a 0..255 scale. For
                            // example, a 400 px upward swipe on a 1600 px screen gives 255 * 400 *
                            // 1.5 / 1600 = 95.
                            int delta = (int) (255f * gapY * 1.5 / mScreenHeight);
                            WindowManager.LayoutParams lpa = getWindow()
                                    .getAttributes();
                            // The result is clamped to 0.01..1. The lower end stays at 0.01, so
                            // the window brightness never reaches 0.
                            if ((mGestureDownBrightness + delta) / 255f >= 1) {// 这和声音有区别，必须自己过滤一下负值
                                lpa.screenBrightness = 1f;
                                playerBrightness = 1f;
                            } else if ((mGestureDownBrightness + delta) / 255f <= 0) {
                                lpa.screenBrightness = 0.01f;
                                playerBrightness = 0.01f;
                            } else
                                lpa.screenBrightness = (mGestureDownBrightness + delta) / 255f;
                            // This runs after every branch, so playerBrightness always ends equal
                            // to the value written to the window.
                            playerBrightness = lpa.screenBrightness;
                            //변경된 진행바
                            int mPercent = (int) (((gapY * 1.5) * 100 / mScreenHeight) + (mGestureDownBrightness * 100 / 255f));
                            if (mPercent > 100)
                                mPercent = 100;
                            else if (mPercent < 0)
                                mPercent = 0;

                            showBrightnessDialog(mPercent, 100);

                            getWindow().setAttributes(lpa);
                        }
                    }

                    break;
                // Releasing a pinch only clears the flag. A plain tap toggles the overlay. A
                // horizontal drag commits its seek here with true, after the moves previewed it
                // with false. No seek is committed while zoomed.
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

                        if (mChangePosition && !isViewScale) {
                            doSeekTouch(gapX, true);
                        }
                    }
                    break;
            }
            return true;
        }
    };

    private final SingleChoiceDialogListener mDecoderSettingListener = new SingleChoiceDialogListener() {
        @Override
        public void onDialog(int state, int selected) {
            ConfigurationManager.setDecoderMode(getApplicationContext(), selected);
            Lib.toaster(getApplicationContext(), R.string.toast_decoder_change);
        }
    };

    private final SingleChoiceDialogListener videoQualityListener = new SingleChoiceDialogListener() {
        @Override
        public void onDialog(int state, int selected) {
            videoQualityIndex = selected;
            tvVideoQuality.setText(data.arrayListMrl.get(selected).title);
            mPaused = true;
            // The position is saved in whole seconds (milliseconds / 1000, truncated) before
            // stop() is called.
            ConfigurationManager.setPauseProgress(getApplicationContext(), player.getCurrentPosition() / 1000);
            player.stop();
            playerHandler.sendEmptyMessage(15);
        }
    };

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
            // Only 5 to 60 seconds inclusive is accepted. The label uses the raw input, so "07" is
            // shown as typed while 7 is stored.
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

    private final SingleChoiceDialogListener mRotationSettingListener = new SingleChoiceDialogListener() {
        @Override
        public void onDialog(int state, int selected) {
            ConfigurationManager.setRotation(getApplicationContext(), selected);
            // The selected index must stay aligned with the rotation_option array.
            mTvRotation.setText(getResources().getTextArray(R.array.rotation_option)[selected]);
            setRotation(selected);
        }
    };

    private final View.OnClickListener mMoreMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 3600000 ms, one hour, keeps the overlay up while the menu is open.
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
    private final View.OnClickListener mBookmarkListListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(8000);

            // With no bookmarks, a toast is shown and the popup stays closed.
            if (mBookmarkSimpleList.size() == 0) {
                toast(getResources().getString(R.string.toast_message_no_bookmark));
                return;
            }

            toggleShowBookmarkPopup();
        }
    };

    private final WbiSelectListener wbiSelectListener = new WbiSelectListener() {
        @Override
        public void onSelected(int position, Wbi wbi) {
            int prevIndex = currentWbiIndex;
            // Timers are stopped with the index of the lecture being left, before currentWbiIndex
            // changes.
            stopAllTimerScheduler("end", prevIndex);

            currentWbiIndex = position;
            wbiAdapter.setCurrentIndex(currentWbiIndex);
            wbiAdapter.notifyDataSetChanged();

            runOnUiThread(() -> {
                // The previous button shows only above index 0, and the next button only below the
                // last index. The skip listeners rely on this to keep the index in range.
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

                // The title shows a 1-based position. For example, index 2 of 5 items reads
                // "(3/5)".
                mTitle.setText(wbi.title + "(" + (currentWbiIndex + 1) + "/" + data.arrayListWbi.size() + ")");
                try {
                    // The 300 ms sleep blocks the UI thread before the popup is toggled.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                toggleShowWbiPopup();
            });
            mPaused = true;
            player.stop();
            playerHandler.sendEmptyMessage(16);
        }
    };

    private final BookmarkSelectListener mBookMarkSelectListener = new BookmarkSelectListener() {
        @Override
        public void onSelectedBookmark(int position, BookmarkData bookmarkData) {

            try {
                // startTime is a string in seconds, converted to milliseconds. For example, "90"
                // becomes 90000.
                position = Integer.parseInt(mBookmarkSimpleList.get(position).startTime) * 1000;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            seekTo(position);
        }
    };
    private final BookmarkDeleteListener mBookMarkDeleteListener = new BookmarkDeleteListener() {
        @Override
        public void onDeleteBookmark(int size, final BookmarkData bookmarkData, int index) {
            deleteBookmark(index, bookmarkData);
            // The popup closes once the last bookmark is deleted.
            if (mBookmarkSimpleList.size() < 1)
                mPwBookmark.dismiss();

            toast(getResources().getString(R.string.toast_message_delete_bookmark));
        }
    };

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

    private final View.OnClickListener skipPrevListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int prevIndex = currentWbiIndex;
            stopAllTimerScheduler("end", prevIndex);

            // This pre-decrements before the lookup. The visibility rule below hides this button
            // at index 0.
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

            // This pre-increments before the lookup. The visibility rule below hides this button
            // at the last index.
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
            if (player.isPlaying()) {
                mPlaying = false;
                player.pause();
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // From API 23 the icon is an animated vector morph, started through
                        // Animatable. Earlier versions use a static icon.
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

    private final View.OnClickListener mClosedCaptionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The toggle is ignored when there is no subtitles view.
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
        public void onSelectSubtitlesLang(int position, String lang) {
            data.subtitlesIndex = position;
            // The stored setting decides which track engine reloads the chosen language. Only one
            // of them is refreshed.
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
            if (isViewScale) {
                // The scale is reset before the surface is resized, so the resize starts from
                // 100%.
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
            if(mPwMoreMenu != null && mPwMoreMenu.isShowing())
                mPwMoreMenu.dismiss();


            if (Build.VERSION.SDK_INT >= 23) {
                // From API 23 the overlay permission is required first. Without it, a dialog is
                // shown and this activity stays open.
                if (!Settings.canDrawOverlays(getApplicationContext())) {
                    dialogOverlayPermission();
                } else {
                    // needHoldProcess is set before finishActivity() runs.
                    needHoldProcess = true;
                    //팝업 플레이어 화면으로 이동
                    finishActivity();
                    //요청된 동영상 정보 전달
                    if(data == null)
                        data = new ZonePlayerData();

                    // Only the first MRL entry's url is replaced. Positions go in whole seconds
                    // (mCurrentPosition and mMaxTime are in milliseconds), while studyTime is
                    // passed unchanged.
                    data.arrayListMrl.get(0).url = mCurrentSourceURL;
                    data.playCurTime = Integer.toString(mCurrentPosition / 1000);
                    data.studyTime = Long.toString(mStudyTime);
                    data.progressTime = Long.toString(mMaxTime / 1000);
                    data.arrayListBookmark = mBookmarkSimpleList.getArrayList();// 책갈피 데이터
                    // The video size is copied only when not in window-player mode and a player
                    // exists.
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
            // Any zoom is dropped before the size mode changes.
            initSurfaceScale();

            // mCurrentSize cycles from 0 to 6 and then wraps back to 0. The labels below assume
            // each value names the mode that changeSurfaceSize applies.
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

    private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format,
                                   int width, int height) {
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The player is created only once, but it is bound again to each new surface holder.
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
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    };

    private final MediaPlayer.OnVideoSizeChangedListener mVideoSizeChangeListener = new MediaPlayer.OnVideoSizeChangedListener() {

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            mVideoWidth = width;
            mVideoHeight = height;

            playerHandler.sendEmptyMessage(3);
        }
    };

    private final MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mp) {
            mPrepared = true;

            mPlayPause.setImageResource(R.drawable.avd_morph_play_pause);
            Drawable d = mPlayPause.getDrawable();
            ((Animatable) d).start();

            // mPlaySeek chooses between message 6 after 1000 ms and message 5 after 500 ms.
            if (mPlaySeek) {
                playerHandler.sendEmptyMessageDelayed(6, 1000);
            } else {
                playerHandler.sendEmptyMessageDelayed(5, 500);
            }
        }
    };

    /**
     * Returning true marks every error as handled, so MediaPlayer will not also call the
     * completion listener. The -38 code is absorbed silently, and every other code posts message
     * 7.
     */
    private final MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // -38 is ignored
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

    private final MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (ConfigurationManager.getPlayEndAlert(getApplicationContext())) {
                int dur = mp.getDuration();
                // The end alert is posted only when the setting is on and the duration is
                // positive.
                if (dur > 0) {
                    playerHandler.sendEmptyMessageDelayed(12, 1000);
                }
            }
        }
    };

    private final RangeSeekBar.OnRangeSeekBarChangeListener mSeekBarListener = new RangeSeekBar.OnRangeSeekBarChangeListener() {
        @Override
        public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
            mDragging = true;
            // While dragging, the overlay is held for 3600000 ms, which is one hour.
            showOverlay(3600000);
        }

        @Override
        public void onStopTrackingTouch(RangeSeekBar bar, Object position) {
            mDragging = false;
            showOverlay(8000);
            hideInfo();

            // When mUseMaxTime is set, a release past mMaxTime (in milliseconds) seeks to mMaxTime
            // instead and shows a toast. Message 8 is posted in every case.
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

            playerHandler.sendEmptyMessage(8);
        }
    };

    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The time preview is shown only for changes made by the user.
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

            // This follows the same max-time rule as the range seek bar.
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

    private final View.OnClickListener wbiListListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverlay(3600000);
            toggleShowWbiPopup();
        }
    };
}
