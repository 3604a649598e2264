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
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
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
import kr.ixtevio.lib.zoneplayer.interfaces.BottomSheetListener;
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

/**
 * Full-screen video player built on ExoPlayer. Player events, seek bars, touch gestures and menu
 * taps all end up as numbered messages on playerHandler, so UI work is done by the handler and not
 * inside library callbacks.
 */
public class ExoPlayer2Activity extends AppCompatActivity implements
	BaseDialogListener,
	AuthorizationListener,
	IntentDataParserListener,
	BaseInterface,
	IntentDataDefine,
	MediaButtonIntentReceiver.HeadsetEventListener
{

	/**
	 * Screen ratio mode, always 0 to 6; mRatioListener cycles through it and wraps from 6 back to
	 * 0.
	 */
	private int mCurrentSize = 0;

	private AudioManager mAudioManager;
	private boolean mUseMaxTime = false;
	private long previousStudyTime;
	private long mStudyTime = 0;
	/**
	 * Compared directly with seek bar progress, so it is in milliseconds; it is divided by 1000
	 * when handed to the popup or sound player.
	 */
	private long mMaxTime = 0;

	SimpleExoPlayer  player;
	DefaultTrackSelector trackSelector;
	AdaptiveTrackSelection.Factory videoTrackSelectionFactory;
	private SurfaceView surfaceView;

	TextView tvVideoQuality, tvSubtitlesTitle;
	int currentWbiIndex, videoRendererIndex, videoQualityIndex;
	private WbiAdapter wbiAdapter;
	private SubtitlesLangAdapter mSubtitlesAdapter;

	private PopupWindow mPwBookmark;
	private PopupWindow mPwMoreMenu;
	private PopupWindow mPwSubtitles;

	private StrokeTextView mTitle;
	private StrokeTextView mTime;
	private StrokeTextView mSubtitlesView;

	View skipPrev, skipNext;
	private View mMore;
	private ImageView mPlayPause, mRatio;

	private int mSkipTime;

	private int mCurrentPosition;

	private String mCurrentSourceURL = null;
	private TextView mTvSkipTime;
	private TextView mTvRotation;

	private boolean mShowing;
	private boolean mDisplayRemainingTime = false;
	private int mScreenWidth, mScreenHeight;
	private boolean isViewScale = false;
	private boolean isViewClosedCaption;
	private boolean mExistSubtitles = false;
	private boolean mDragging, mBuffering, mPaused, mPlaying, mLocked;
	private int mVideoWidth, mVideoHeight;
	/**
	 * Static, so it is shared by every instance of this activity and outlives any one of them.
	 */
	private static ZonePlayerData data;
	private BookmarkSimpleList mBookmarkSimpleList;

	final float RATE_MIN = 0.5f;
	final float RATE_MAX = 2.0f;
	/**
	 * Alternative upper playback rate; mCurrentRateMax starts at RATE_MAX.
	 */
	final float RATE_MAX_4X = 4f;

	final float SCALE_MIN = 0.5f;
	final float SCALE_MAX = 2.0f;

	private float mCurrentPlayRate = 1f;
	private float mCurrentRateMax = RATE_MAX;

	private int mUiVisibility = -1;

	// player for touch control
	private boolean isMultiTouch = false;
	private boolean mChangePosition;
	private boolean mChangeBrightness;
	private boolean mChangeVolume;
	private float mTouchX;
	private float mTouchY;
	float playerBrightness;
	private int mGestureDownVolume;
	/**
	 * Brightness captured when a drag gesture starts, on the 0 to 255 scale of the system setting.
	 */
	private float mGestureDownBrightness;

	private PlayerMediaTimeProvider mMediaTimeProvider = new PlayerMediaTimeProvider();
	private MultiSmiTrack mSmiTrack = new MultiSmiTrack();

	private PlayerMediaTimeProvider2 mediaTimeProvider2 = new PlayerMediaTimeProvider2();
	private MediaTimeTrack mediaTimeTrack = new MediaTimeTrack();

	boolean needHoldPlayer = false;
	boolean needHoldProcess = false;

	private SubtitlesFileManager mSubtitlesFileMgr = new SubtitlesFileManager(this);

    private final Handler playerHandler = new MediaPlayerHandler(this);

	private final MediaSessionCompat.Callback mMediaSessionCallback2 = new MediaSessionCompat.Callback()
	{
		@Override
		public boolean onMediaButtonEvent(Intent mediaButtonEvent)
		{
			// Only key-down events toggle playback. Key-up events and other actions go to the
			// default handling.
			if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
				KeyEvent event = (KeyEvent) mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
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

    private View.OnTouchListener mOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Touches on any view other than the player layout are consumed and ignored.
            if (v.getId() != R.id.layout_player) {
                return true;
            }

            // While locked, gestures are off; a release only shows or hides the overlay.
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
            // Once two pointers are seen, the gesture counts as zoom until ACTION_UP clears the
            // flag.
            if (event.getPointerCount() == 2) {
                isMultiTouch = true;
            }

            float x = event.getX();
            float y = event.getY();
            float ex = x - mTouchX;
            float ey = y - mTouchY;
            float absEx = Math.abs(ex);
            float absEy = Math.abs(ey);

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

                    // When the surface is zoomed, the start point is kept relative to the surface
                    // offset so panning moves it from where it already sits.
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

                        // A gesture kind is chosen only once per touch, after the finger has moved
                        // more than 80 px on either axis. Horizontal movement of 80 px or more
                        // means seeking. Otherwise the left half of the screen sets brightness and
                        // the right half sets volume. Touches that started within 40 px of the top
                        // or bottom edge start no gesture.
                        if (!mChangePosition && !mChangeVolume && !mChangeBrightness) {
                            if (absEx > 80 || absEy > 80) {

                                if (absEx >= 80) {
                                    if (mTouchY > 40 && mTouchY < (mScreenHeight - 40)) {
                                        mChangePosition = true;
                                    }
                                } else if (mTouchX < mScreenWidth * 0.5f) {
                                    if (mTouchY > 40 && mTouchY < (mScreenHeight - 40)) {
                                        mChangeBrightness = true;
                                        WindowManager.LayoutParams lp = getWindow().getAttributes();
                                        // A negative value means the window follows the system
                                        // brightness, so the starting level is read from the
                                        // system setting. Otherwise the window value, 0 to 1, is
                                        // scaled to 0 to 255.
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
                            // During the move the seek is passed with false; only the release
                            // passes true.
                            doSeekTouch(ex, false);
                        } else if (mChangeVolume) {
                            // Screen y grows downward, so the sign is flipped and dragging up
                            // raises the level.
                            ey *= -1;
                            int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                            // A drag of the full screen height changes volume by 1.5 times the
                            // maximum. With max 15, height 1000 and a 200 px drag up: 15 * 200 *
                            // 1.5 / 1000 = 4.5, truncated to 4 steps, then clamped to 0..max.
                            int show = (int) (max * ey * 1.5 / mScreenHeight);
                            int change = mGestureDownVolume + show;
                            if (change > max)
                                change = max;
                            else if (change < 0)
                                change = 0;

                            // mGestureDownVolume * 100 / max is integer division. With 7 of 15
                            // that gives 46, plus 200 * 1.5 * 100 / 1000 = 30, so the dialog shows
                            // 76.
                            int percent = (int) (mGestureDownVolume * 100 / max + ey * 1.5 * 100 / mScreenHeight);
                            if (percent > 100)
                                percent = 100;
                            else if (percent < 0)
                                percent = 0;

                            showVolumeDialog(percent, 100);
                            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, change, 0);

                        } else if (mChangeBrightness) {
                            ey *= -1;
                            // Same 1.5 factor on the 0 to 255 scale. With a start of 128, height
                            // 1000 and a 200 px drag up: change = 76, and (128 + 76) / 255 = 0.8
                            // is applied.
                            int change = (int) (ey * 255 * 1.5 / mScreenHeight);
                            WindowManager.LayoutParams params = getWindow().getAttributes();

                            if (((mGestureDownBrightness + change) / 255) >= 1) {
                                params.screenBrightness = 1;
                                playerBrightness = 1;
                            } else if (((mGestureDownBrightness + change) / 255) <= 0) {
                                // The lower bound is 0.01, not 0, and playerBrightness keeps the
                                // value last applied.
                                params.screenBrightness = 0.01f;
                                playerBrightness = params.screenBrightness;
                            } else {
                                params.screenBrightness = (mGestureDownBrightness + change) / 255;
                                playerBrightness = params.screenBrightness;
                            }

                            // With the numbers above: 128 * 100 / 255 = 50.2, plus 30, shows 80
                            // percent.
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
                    // Releasing a zoom gesture only ends zoom mode; it neither toggles the overlay
                    // nor seeks.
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
			ConfigurationManager.setDecoderMode(getApplicationContext(), position);
			Lib.toaster(getApplicationContext(), R.string.toast_decoder_change);
		}
	};

	private final SingleChoiceDialogListener videoQualityListener = new SingleChoiceDialogListener() {
		@Override
		public void onDialog(int which, int position)
		{
			// The chosen position indexes data.arrayListMrl and must be within its range.
			videoQualityIndex = position;
			tvVideoQuality.setText(data.arrayListMrl.get(position).title);
			mPaused = true;
			// Position is saved in seconds before stop(true), because a reset stop clears the
			// player's own position.
			ConfigurationManager.setPauseProgress(getApplicationContext(), player.getCurrentPosition() / 1000L);
			player.stop(true);
			playerHandler.sendEmptyMessage(15);
		}
	};

	private final EditTextDialogListener mSkipSettingListener = new EditTextDialogListener() {
		@Override
		public void onDialog(int which, String value) {
			int seek;
			try {
				seek = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				Lib.toaster(getApplicationContext(), R.string.value_actually);
				return;
			}
			// Accepted skip time is 5 to 60 seconds inclusive. Invalid input leaves the stored
			// value and mSkipTime unchanged.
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
			// The player is created when the surface exists, and must exist before the holder is
			// attached on the next line.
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
			// Size is stored here; the layout change itself runs from the handler.
			mVideoWidth = width;
			mVideoHeight = height;
			playerHandler.sendEmptyMessage(3);
		}

		@Override
		public void onRenderedFirstFrame(EventTime eventTime, Surface surface) {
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
			// Play UI updates only when the player is ready and meant to play. Message 5 is
			// skipped while mBuffering is set.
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
			}

			if (playbackState == Player.STATE_ENDED) {
				// Playback end is reported to the handler after a 300 ms delay.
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
	 * Same state handling as mPlayerEventListener2. It also records which renderer plays video.
	 */
	private final Player.EventListener mPlayerEventListener = new Player.EventListener() {

		@Override
		public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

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
			}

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
			MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
			if (mappedTrackInfo != null) {
				// Takes the first renderer that has at least one track group and is of video type.
				// The sound-only player uses this index to turn video off.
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
            // Error code -38 is the only one that does not send message 7. The error is always
            // reported as handled.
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
			// The end alert is sent only when enabled in settings and the duration is positive,
			// after a 1 s delay.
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
			mDragging = false;
			showOverlay(8000);
			hideInfo();
			int progress = ((Integer) valueStart).intValue();

			// With mUseMaxTime set, a seek past mMaxTime stops at mMaxTime and shows a toast
			// instead.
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
			mDragging = true;
			// 3600000 ms is one hour, which keeps the overlay up while the thumb is dragged;
			// release drops it back to 8 s.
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
			// The timer for the item being left is stopped with its old index, before
			// currentWbiIndex changes.
			int endWbiIndex = currentWbiIndex;
			stopAllTimerScheduler("end", endWbiIndex);
			currentWbiIndex = position;
			wbiAdapter.setCurrentIndex(currentWbiIndex);
			wbiAdapter.notifyDataSetChanged();

			runOnUiThread(() -> {
				// The previous button is shown only when there is an earlier item, and the next
				// button only when there is a later one.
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
				// The title shows a 1-based index: index 2 of 5 items reads "(3/5)".
				mTitle.setText(wbi.title + "(" + (currentWbiIndex + 1) + "/" + data.arrayListWbi.size() + ")" );
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				toggleShowWbiPopup();
			});
			mPaused = true;
			// The current item is stopped with a reset, and the handler loads the new one with
			// message 16.
			player.stop(true);
			playerHandler.sendEmptyMessage(16);
		}
	};

	private final BookmarkSelectListener mBookMarkSelectListener = new BookmarkSelectListener() {
		@Override
		public void onSelectedBookmark(int position, BookmarkData data) {
			try {
				// startTime holds whole seconds, converted to milliseconds: "90" seeks to 90000.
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
			// The bookmark popup is closed once the last bookmark has been deleted.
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

			int endWbiIndex = currentWbiIndex;
			stopAllTimerScheduler("end", endWbiIndex);
			// The index is moved before the item is fetched. The buttons are hidden at the ends of
			// the list, which keeps the index in range.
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
			// getPlayWhenReady decides the toggle, so a player that is buffering but meant to play
			// counts as playing.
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

			data.subtitlesIndex = langIndex;
			// The settings flag picks which subtitle engine is refreshed for the new language.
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
			// Only acts while zoomed; resets scale, then reapplies the current ratio mode.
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

			// From Android M the overlay permission must be granted at run time. Without it, only
			// the permission dialog is shown. Below M no check is made.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

				if (Settings.canDrawOverlays(getApplicationContext())) {
					// Set before finishActivity so the flag is already in place while the activity
					// finishes.
					needHoldProcess = true;
					finishActivity();

                    if (data == null) {
                        data = new ZonePlayerData();
                    }

					data.arrayListMrl.get(0).url = mCurrentSourceURL;
					// playCurTime and progressTime are passed in seconds; studyTime is passed
					// unchanged.
					data.playCurTime = Integer.toString(mCurrentPosition/1000);
					data.studyTime = Long.toString(mStudyTime);
					data.progressTime = Long.toString(mMaxTime/1000);
					data.arrayListBookmark = mBookmarkSimpleList.getArrayList();
					// The video size is passed only when the window player setting is off and a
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

            // Disables the video renderer and clears its overrides, so the player keeps only audio
            // after handover.
            DefaultTrackSelector.ParametersBuilder trParamBuilder = trackSelector.buildUponParameters();
            trParamBuilder.setRendererDisabled(videoRendererIndex, true);
            trParamBuilder.clearSelectionOverrides(videoRendererIndex);
            trackSelector.setParameters(trParamBuilder);

			// Both hold flags are set and this activity's listener is removed before the player is
			// handed to the service and the activity finishes.
			needHoldProcess = true;
			needHoldPlayer = true;
			player.removeListener(mPlayerEventListener);

			data.arrayListMrl.get(0).url = mCurrentSourceURL;
			data.playCurTime = Integer.toString(mCurrentPosition/1000);
			data.studyTime = Long.toString(mStudyTime);
			data.progressTime = Long.toString(mMaxTime/1000);
			data.arrayListBookmark = mBookmarkSimpleList.getArrayList();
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
			// Zoom is reset before each ratio change, so the new mode starts from an unscaled
			// surface.
			initSurfaceScale();
			if (mCurrentSize < 6) {
				mCurrentSize++;
			} else {
				mCurrentSize = 0;
			}
			changeSurfaceSize();

			// Mode order: 0 best fit, 1 fit horizontal, 2 fit vertical, 3 fill, 4 16:9, 5 4:3, 6
			// original size.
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

	/**
	 * These listeners are assigned in the constructor, so they exist before any view is bound to
	 * them.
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
				if (mExistSubtitles && mPwSubtitles != null) {

					if (mPwSubtitles.isShowing()) {
						mPwSubtitles.dismiss();
					}
					else {
						// Unlike mSubtitlesListener, opening from the menu also hides the overlay.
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

}
