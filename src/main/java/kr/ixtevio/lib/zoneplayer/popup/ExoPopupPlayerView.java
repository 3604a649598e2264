/*
 * Plays one video with ExoPlayer in a view added straight to the WindowManager, either as a
 * movable, resizable popup or as a full-screen window, chosen by a stored setting. startPopup adds
 * the view and runs SetContentsTask, which gathers subtitles off the main thread, restores study
 * and progress times and prepares the media. The player's READY callback then posts PREPARED to
 * MediaPlayerHandler, which starts playback and the study, rate, capture-detection, LMS, DRM and
 * auth timers. Those timers run on their own threads and share mPlaying, mPaused, mFinished,
 * mStudyTime, mMaxTime and the rate counters in data with the UI thread. stopPopup sends a last
 * LMS report, stops the timers and releases the player, and many paths end the session by stopping
 * PopupPlayerService.
 */
package kr.ixtevio.lib.zoneplayer.popup;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaRouter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.LMSDTO;
import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.gui.download.LMSDBHelper;
import kr.ixtevio.lib.zoneplayer.gui.video.ExoPlayer2Activity;
import kr.ixtevio.lib.zoneplayer.gui.video.MediaPlayer2Activity;
import kr.ixtevio.lib.zoneplayer.gui.video.MediaPlayerActivity;
import kr.ixtevio.lib.zoneplayer.subtitles.MediaTimeProvider;
import kr.ixtevio.lib.zoneplayer.subtitles.MultiSmiTrack;
import kr.ixtevio.lib.zoneplayer.subtitles.SmiData;
import kr.ixtevio.lib.zoneplayer.subtitles.SubtitlesFileManager;
import kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeTrack;
import kr.ixtevio.lib.zoneplayer.subtitles2.model.SubtitlesCue;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.HttpUtil;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.OkHttpResponse;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.util.WeakHandler;
import kr.ixtevio.lib.zoneplayer.widget.RangeSeekBar;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Root view of the player window; it is its own ResizeMoveMgrListener, so taps that
 * PopupWindowResizeMoveMgr recognises come back through onEvent and toggle the overlay.
 */
public class ExoPopupPlayerView extends RelativeLayout implements BaseInterface, IntentDataDefine, PopupWindowResizeMoveMgr.ResizeMoveMgrListener {
	/**
	 * Action put on the Intent that the back button builds when it hands playback to a full-screen
	 * activity.
	 */
	public static final String ACTION_RETURN_FROM_POPUP = "action_return_from_popup";

	/**
	 * Message codes handled by MediaPlayerHandler's switch; a code with no case there is dropped
	 * without effect.
	 */
	private static final int FADE_OUT = 1;
	private static final int SHOW_OVERLAY = 2;
	private static final int HIDE_OVERLAY = 3;
	private static final int SHOW_PROGRESS = 4;
	private static final int SURFACE_SIZE = 5;
	private static final int PREPARED = 6;
	private static final int PREPARED_ERROR = 7;
	private static final int BUFFERING_END = 9;
	private static final int END_REACHED = 12;
	private static final int SCHEDULE_SUBTITLE = 13;
	private static final int SYSTEM_UI = 40;

	/**
	 * RateTimerTask runs every 400 ms and adds 0.4 to both rate counters, so while playing each
	 * grows by 1.0 per second of wall time; 10 s of playback adds 10.0 to each.
	 */
	static final int PERIOD_RATE_TIME = 400;
	static final float UNIT_RATE_TIME = 0.4f;

	private static final int THRESHOLD = 80;

	/**
	 * Keeps the given data; init builds the views and the player at once, but nothing appears
	 * until startPopup adds this view to the window manager.
	 */
	public ExoPopupPlayerView(Context context, final ZonePlayerData _data) {
		super(context);

		mContext = context;
		data = _data;

		init();
	}

	/**
	 * data starts as a fresh ZonePlayerData, which setContents later reads for the media URL,
	 * times and subtitles.
	 */
	public ExoPopupPlayerView(Context context) {
		super(context);

		mContext = context;
		data = new ZonePlayerData();

		init();
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		// In popup mode the resize manager re-clamps the window to the new screen bounds and
		// resizes it before the cached screen size is refreshed below.
		if (!ConfigurationManager.getWindowPlayer(getContext())) {
			// popup mode
			mResizeMoveMgr.checkMovingRange();
			mResizeMoveMgr.resizePopupPlayView();
		}

		WindowManager wm = (WindowManager) getContext().getSystemService(Activity.WINDOW_SERVICE);
		if (wm != null) {
			// screenWidth and screenHeight feed the drag gestures in touchDragEvent, so they must
			// follow every rotation.
			Point point = new Point();
			wm.getDefaultDisplay().getSize(point);
			screenWidth = point.x;
			screenHeight = point.y;

			// Landscape, where width is greater than height, uses subtitles_text; portrait uses
			// popup_subtitles_text.
			if (point.x > point.y) {
				subtitlesView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.subtitles_text));
			} else {
				subtitlesView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.popup_subtitles_text));
			}
		}

		// The immersive flags are reapplied on every configuration change, in both popup and
		// full-window mode.
		forceFullScreen();
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if (ConfigurationManager.getWindowPlayer(getContext())) {
			// getAction() AND getActionMasked() equals getActionMasked(), because the masked value
			// is already the low bits of the action; pointer index bits are dropped, which lets
			// ACTION_POINTER_DOWN and ACTION_POINTER_UP match in the popup branch below.
			final int action = event.getAction() & event.getActionMasked();
			switch (action) {
				case MotionEvent.ACTION_DOWN:
					touchDragEvent(event);
					break;
				case MotionEvent.ACTION_MOVE:
					touchDragEvent(event);
					break;
				case MotionEvent.ACTION_UP:
					// On lift in full-window mode the resize manager still sees the up event, and
					// both level bars from the drag gesture are hidden.
					mResizeMoveMgr.touchUp(event);
					progress_brightness.setVisibility(View.GONE);
					progress_volume.setVisibility(View.GONE);
					break;
			}
		} else {
			final int action = event.getAction() & event.getActionMasked();
			switch (action) {
				case MotionEvent.ACTION_DOWN:
					// In popup mode every pointer event goes to the resize/move manager, which
					// handles move, pinch resize and tap detection; returning true below keeps the
					// whole gesture coming to this view.
					mResizeMoveMgr.touchDown(event);
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					mResizeMoveMgr.touchPointerDown(event);
					break;
				case MotionEvent.ACTION_MOVE:
					mResizeMoveMgr.touchMove(event);
					break;
				case MotionEvent.ACTION_POINTER_UP:
					mResizeMoveMgr.touchPointerUp(event);
					break;
				case MotionEvent.ACTION_UP:
					mResizeMoveMgr.touchUp(event);
					break;
			}
		}
		return true;
	}

	/**
	 * Called by the resize/move manager for a tap; the event, mode and size arguments are not
	 * used, only the overlay visibility is flipped through handler messages.
	 */
	@Override
	public void onEvent(final MotionEvent e, final int mode, final int width, final int height) {
		if (!mShowing)
			showOverlay();
		else
			hideOverlay();
	}

	/**
	 * Vertical drag in full-window mode: the side where the finger went down picks brightness on
	 * the left half or volume on the right half, and the choice stays fixed until the next down.
	 * Every level is computed from the value captured when the gesture locked in plus the total
	 * drag since the down point, never added up step by step.
	 */
	void touchDragEvent(final MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		// dy is measured from the down position, so it grows with the total drag and is not a
		// per-event delta.
		float dy = y - touchY;
		double dd;

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A new down resets both flags, so the next move decides afresh which level to
				// change.
				touchX = x;
				touchY = y;

				changeVolume = false;
				changeBrightness = false;

				break;
			case MotionEvent.ACTION_MOVE:
				// 영상 좌측 1/2 영역은 밝기, 우측은 음량 조절
				if (!changeBrightness && !changeVolume) {
					// A drag locks in only after moving more than 40 px vertically, and a touch
					// that starts within 40 px of the top or bottom edge never starts a level
					// change.
					if (touchX < screenWidth * 0.5f) {
						if (touchY > 40 && touchY < (screenHeight - 40) && Math.abs(dy) > 40) {
							changeBrightness = true;
							// A negative screenBrightness means the window follows the system
							// setting, so the start level is read from Settings on its 0–255
							// scale; otherwise the window's own 0–1 value is scaled by 255 to the
							// same scale.
							if (layoutParams.screenBrightness < 0) {
								try {
									gestureDownBrightness = android.provider.Settings.System.getInt(getContext().getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS);
								} catch (Settings.SettingNotFoundException e) {
									// If the setting cannot be read, gestureDownBrightness keeps
									// whatever value it had from an earlier gesture.
									e.printStackTrace();
								}
							} else {
								gestureDownBrightness = layoutParams.screenBrightness * 255;
							}
						}
					} else {
						if (touchY > 40 && touchY < (screenHeight - 40) && Math.abs(dy) > 40) {
							changeVolume = true;
							// The starting volume is captured once when the gesture locks in, and
							// every later move is applied relative to it.
							gestureDownVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
						}
					}
				}

				// 음량 조절
				if (changeVolume) {
					progress_volume.setVisibility(VISIBLE);
					dy = -dy;  // 위로 드래그해야 양수값을 리턴하도록 한다
					// The full screen height maps to 1.2 times the stream maximum: with max 15 and
					// screenHeight 1000, dragging up 500 px gives 500*15/1000*1.2 = 9 steps added
					// to the start volume, then clamped to 0..max.
					int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					dd = dy * max;
					dd = dd / (double) screenHeight; // 1픽셀당 곱하기 값
					dd = dd * 1.2;
					int volume = gestureDownVolume + (int) dd;
					if (volume > max) {
						volume = max;
					} else if (volume < 0) {
						volume = 0;
					}

					// The bar uses a steeper 1.5 factor than the volume: starting at 5 of 15 gives
					// 33 percent, and the same 500 px drag adds 500*100*1.5/1000 = 75, clamped to
					// 100, so the bar can fill before the volume reaches its maximum.
					int vsp = gestureDownVolume * 100 / max;

					dd = dy * 100;
					dd = dd * 1.5;
					dd = dd / (double) screenHeight;
					vsp = vsp + (int) dd;

					if (vsp > 100)
						vsp = 100;
					else if (vsp < 0)
						vsp = 0;

					// The level bar is a half-screen-wide block whose height is that percentage of
					// the screen height; requestLayout makes the new size take effect.
					RelativeLayout.LayoutParams fl = (RelativeLayout.LayoutParams) progress_volume.getLayoutParams();
					fl.width = screenWidth / 2;
					fl.height = (int) (screenHeight * (vsp / 100f));
					progress_volume.setLayoutParams(fl);
					progress_volume.requestLayout();

					// Flags 0 means the system volume panel is not shown, so only this view's bar
					// reports the level.
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
				} else if (changeBrightness) {
					progress_brightness.setVisibility(VISIBLE);
					dy = -dy;   // 위로 드래그해야 양수값을 리턴하도록 한다
					// Brightness uses the 0–255 scale with the same 1.2 factor: start 128 and a
					// 500 px drag up on a 1000 px screen adds 153, and 281/255 is at least 1, so
					// full brightness is set. The division is in float because
					// gestureDownBrightness is a float.
					dd = 255 * dy;
					dd = dd / (double) screenHeight; // 1픽셀당 곱하기 값
					dd = dd * 1.2;

					if ((gestureDownBrightness + (int) dd) / 255 >= 1) {
						layoutParams.screenBrightness = 1f;
					} else if ((gestureDownBrightness + (int) dd) / 255 <= 0) {
						// The floor is 0.01, so dragging fully down dims the window without
						// writing zero or a negative value, which would hand brightness back to
						// the system.
						layoutParams.screenBrightness = 0.01f;
					} else {
						layoutParams.screenBrightness = (gestureDownBrightness + (int) dd) / 255;
					}

					// The brightness bar starts from the captured level as a percentage and moves
					// with the same 1.5 factor used for the volume bar.
					float bsp = gestureDownBrightness * 100 / (float) 255;

					dd = dy * 100;
					dd = dd * 1.5;
					dd = dd / (double) screenHeight;
					int vsp = (int) (bsp + dd);

					if (vsp > 100)
						vsp = 100;
					else if (vsp < 0)
						vsp = 0;

					RelativeLayout.LayoutParams fl = (RelativeLayout.LayoutParams) progress_brightness.getLayoutParams();
					fl.width = screenWidth / 2;
					fl.height = (int) (screenHeight * (vsp / 100f));
					progress_brightness.setLayoutParams(fl);
					progress_brightness.requestLayout();

					// The new brightness only takes effect once the window params are pushed back;
					// layoutParams is the same object that startPopup passed to addView.
					WindowManager wm = (WindowManager) getContext().getSystemService(Activity.WINDOW_SERVICE);
					if (wm != null)
						wm.updateViewLayout(this, layoutParams);
				}

				break;
		}
	}

	/**
	 * Inflates the layout into this view, wires the controls and surface, and creates the player.
	 * The resize manager is built from data's video size, so data must be assigned before init,
	 * which both constructors do.
	 */
	void init() {
		inflate(getContext(), R.layout.popup_exo_player, this);

		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setClickable(true);

		mResizeMoveMgr = new PopupWindowResizeMoveMgr(this, data.videoWidth, data.videoHeight, this);

		mHeader = findViewById(R.id.player_header);
		view_layout = findViewById(R.id.view_layout);
		mBack = (ImageView) findViewById(R.id.player_back);
		mFinish = (ImageView) findViewById(R.id.player_finish);
		mLoading = findViewById(R.id.player_loading);
		mFastRewind = findViewById(R.id.player_fast_rewind);
		mPlayPause = (ImageView) findViewById(R.id.player_play);
		mFastForward = findViewById(R.id.player_fast_forward);
		mPlayerControlRight = findViewById(R.id.player_controller_right);
		mRate = (TextView) findViewById(R.id.player_rate);

		View mRateUp = findViewById(R.id.rate_up);
		View mRateDown = findViewById(R.id.rate_down);

		subtitlesView = (StrokeTextView) findViewById(R.id.subtitles_view);

		mBack.setOnClickListener(mBackListener);
		mFinish.setOnClickListener(mFinishListener);
		mFastRewind.setOnClickListener(mFastRewindListener);
		mPlayPause.setOnClickListener(mPlayPauseListener);
		mFastForward.setOnClickListener(mFastForwardListener);

		mRateUp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				onRateUp();
			}
		});

		mRateDown.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				onRateDown();
			}
		});

		surfaceView = (SurfaceView) findViewById(R.id.surface_player);
		// Unless capture is allowed, the surface is marked secure on API 17 and later, which keeps
		// its content out of screenshots and non-secure displays.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			if (!ConfigurationManager.getAllowCapture(getContext())) {
				surfaceView.setSecure(true);
			}
		}
		surfaceHolder = surfaceView.getHolder();
		// The player is bound to the surface in mSurfaceCallback.surfaceCreated rather than here,
		// since the surface only exists once the view is in a window.
		surfaceHolder.addCallback(mSurfaceCallback);

		layout_seek_bar = findViewById(R.id.layout_seek_bar);

		currentTime = (StrokeTextView) findViewById(R.id.player_time);
		rangeSeekBar = (RangeSeekBar<Integer>) findViewById(R.id.player_seek_bar);
		rangeSeekBar.setOnRangeSeekBarListener(seekBarChangeListener);
		durationTime = (StrokeTextView) findViewById(R.id.player_length);

		progress_brightness = (ViewGroup) findViewById(R.id.progress_brightness);
		progress_volume = (ViewGroup) findViewById(R.id.progress_volume);

		cb = ContentsDatabase2.getInstance(getContext());
		// Skip length in seconds for the rewind and forward buttons, read once when the view is
		// built.
		mSkipTime = ConfigurationManager.getFastSeekTime(getContext());

		audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);

		initPlayer();
	}

	/**
	 * Creates a player with a default track selector and hooks the state and video-size listeners;
	 * called from init and again from surfaceCreated after stopPopup has released the player.
	 */
	void initPlayer() {
		TrackSelector trackSelector = new DefaultTrackSelector();
		player = new SimpleExoPlayer.Builder(getContext()).setTrackSelector(trackSelector).build();
		// The timers and the auth/DRM/LMS threads call the player off the main thread.
		player.setThrowsWhenUsingWrongThread(false);
		player.addListener(mPlayerEventListener);
		player.addVideoListener(mVideoListener);
	}

	/**
	 * Reads the screen size, builds window params and adds this view to the window manager, then
	 * registers the HDMI and media-route watchers and starts loading content. layoutParams is set
	 * here and must exist before any brightness drag, which mutates the same object.
	 */
	public void startPopup() {
		WindowManager wm = (WindowManager) getContext().getSystemService(Activity.WINDOW_SERVICE);
		if (wm != null) {
			Point point = new Point();
			wm.getDefaultDisplay().getSize(point);
			screenWidth = point.x;
			screenHeight = point.y;

			if (point.x > point.y) {
				subtitlesView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.subtitles_text));
			} else {
				subtitlesView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.popup_subtitles_text));
			}

			// Full-window mode takes the manager's params but forces a match-parent, full-screen
			// window, shown over the lock screen, locked to sensor landscape, with immersive
			// system UI; popup mode uses the manager's params unchanged.
			if (ConfigurationManager.getWindowPlayer(getContext())) {
				layoutParams = mResizeMoveMgr.getLayoutParam();
				layoutParams.format = PixelFormat.RGBA_8888;
				layoutParams.flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_FULLSCREEN
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
				layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
				layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
				layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					final int i = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
					setSystemUiVisibility(i);
				}
			} else {
				layoutParams = mResizeMoveMgr.getLayoutParam();
			}

			wm.addView(this, layoutParams);

			setKeepScreenOn(true);

			startHDMIReceiver();
			startMediaRouterCallback();

			if (mPaused)
				startLoadingAnimation();

			// Loading is asynchronous: setContents only prepares the media, and playback and
			// timers start when the PREPARED message runs.
			if (data != null)
				setContents(data);
		}
	}

	/**
	 * Tears down in a set order: saves the current rate for the next session, removes the window,
	 * unregisters watchers, then stopAllTimerScheduler runs while the player still exists so it
	 * can read duration and position for the closing LMS report, and only then is the player
	 * released.
	 */
	public void stopPopup() {
		ConfigurationManager.setPlayRate(getContext(), mCurrentPlayRate);

		WindowManager wm = (WindowManager) getContext().getSystemService(Activity.WINDOW_SERVICE);
		if (wm != null)
			wm.removeView(this);

		setKeepScreenOn(false);

		stopHDMIReceiver();
		stopMediaRouterCallback();

		stopAllTimerScheduler();
		// initVariables clears the play flags and the stored pause progress, so a later session
		// starts clean.
		initVariables();

		if (player != null) {
			player.release();
			player = null;
		}

		// Records the last playback time for this file in the contents database once the session
		// is over.
		cb.saveFileLastTime(data.fileID);
	}

	/**
	 * Immersive sticky mode on API 19 and later: status and navigation bars stay hidden, reappear
	 * briefly on an edge swipe, and the layout does not shift when they do.
	 */
	public void forceFullScreen() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			final int i = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			setSystemUiVisibility(i);
		}
	}

	/**
	 * Hands playback to a full-screen activity: copies the current position and study time into
	 * data in seconds, and the furthest allowed position only while the max-time rule is active
	 * (otherwise an empty string), then stops the popup service.
	 */
	final OnClickListener mBackListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			data.playCurTime = Long.toString(player.getCurrentPosition() / 1000);
			data.studyTime = Long.toString(mStudyTime);

			if (mUseMaxTime)
				data.progressTime = Long.toString(mMaxTime / 1000);
			else
				data.progressTime = "";

			PopupPlayerService popup = new PopupPlayerService();
			popup.stopService(getContext());

			Intent i;

			// rateOff equal to 1 always picks MediaPlayerActivity; otherwise decoder mode 0 picks
			// MediaPlayer2Activity on API 23 and later or MediaPlayerActivity below, and any other
			// mode picks ExoPlayer2Activity. Data travels through each activity's static
			// setContentsData, not through Intent extras.
			if (StringUtil.equals(data.rateOff, "1")) {
				MediaPlayerActivity.setContentsData(data);
				i = new Intent(mContext, MediaPlayerActivity.class);
			} else {
				final int mode = ConfigurationManager.getDecoderMode(mContext);
				switch (mode) {
					case 0:
						if (Build.VERSION.SDK_INT >= 23) {
							MediaPlayer2Activity.setContentsData(data);
							i = new Intent(mContext, MediaPlayer2Activity.class);
						} else {
							MediaPlayerActivity.setContentsData(data);
							i = new Intent(mContext, MediaPlayerActivity.class);
						}
						break;
					default:
						ExoPlayer2Activity.setContentsData(data);
						i = new Intent(mContext, ExoPlayer2Activity.class);
						break;
				}
			}

			i.setAction(ACTION_RETURN_FROM_POPUP);
			// NEW_TASK is needed to start an activity from a context that is not an Activity,
			// which mContext may be here.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(i);
		}
	};

	/**
	 * Closes the popup only by stopping PopupPlayerService; unlike the back button, no position is
	 * handed to another activity.
	 */
	final OnClickListener mFinishListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			PopupPlayerService popup = new PopupPlayerService();
			popup.stopService(getContext());
		}
	};

	/**
	 * Skips back mSkipTime seconds, clamped at 0; seekTo ignores the request while an earlier seek
	 * is still buffering.
	 */
	final OnClickListener mFastRewindListener = new OnClickListener() {
		public void onClick(View v) {
			long position = player.getCurrentPosition() - (mSkipTime * 1000);
			if (position < 0) position = 0;
			seekTo(position);
		}
	};

	/**
	 * Under the max-time rule a forward skip cannot pass mMaxTime, the furthest point reached in
	 * ms: at 30 000 ms with a 10 s skip and mMaxTime 35 000, playback jumps to 35 000 and a toast
	 * explains why.
	 */
	final OnClickListener mFastForwardListener = new OnClickListener() {
		public void onClick(View v) {
			long tmpPosition = player.getCurrentPosition() + (mSkipTime * 1000);

			if (mUseMaxTime) {
				if (tmpPosition > mMaxTime) {
					seekTo((int) mMaxTime);
					toast(getResources().getString(R.string.toast_cannot_over_max_time));
				} else {
					seekTo(tmpPosition);
				}
			} else {
				seekTo(tmpPosition);
			}
		}
	};

	/**
	 * Toggles by the player's playWhenReady rather than mPlaying, then posts the icon change; API
	 * 23 and later start an animated morph, older versions swap a static icon. Either way the
	 * overlay is shown again afterwards.
	 */
	final OnClickListener mPlayPauseListener = new OnClickListener() {
		public void onClick(View v) {
			if (player.getPlayWhenReady()) {
				mPlaying = false;
				player.setPlayWhenReady(false);

				mAsyncTaskHandler.post(new Runnable() {
					@Override
					public void run() {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							mPlayPause.setImageResource(R.drawable.avd_morph_pause_play);
							Drawable drawable = mPlayPause.getDrawable();
							((Animatable) drawable).start();
						} else {
							mPlayPause.setImageResource(R.drawable.ic_play);
						}
					}
				});
			} else {
				mPlaying = true;
				player.setPlayWhenReady(true);
				mAsyncTaskHandler.post(new Runnable() {
					@Override
					public void run() {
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

			showOverlay();
		}
	};

	final Player.EventListener mPlayerEventListener = new Player.EventListener() {
		@Override
		public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
		}

		@Override
		public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
			// READY with playWhenReady sends PREPARED only when no seek started by seekTo is
			// pending; BUFFERING_END then clears the seek flag and hides the spinner.
			if ((playbackState == Player.STATE_READY) && playWhenReady) {
				if (!mBuffering)
					mMediaPlayerHandler.sendEmptyMessage(PREPARED);
				mPlaying = true;
				mMediaPlayerHandler.sendEmptyMessage(BUFFERING_END);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					mPlayPause.setImageResource(R.drawable.avd_morph_play_pause);
					Drawable drawable = mPlayPause.getDrawable();
					((Animatable) drawable).start();
				} else {
					mPlayPause.setImageResource(R.drawable.ic_pause);
				}
			} else if ((playbackState == Player.STATE_READY) && mBuffering) {
				mMediaPlayerHandler.sendEmptyMessage(BUFFERING_END);
			} else if (playbackState == Player.STATE_IDLE) {
				PopupPlayerService popup = new PopupPlayerService();
				popup.stopService(getContext());
				if (mediaUri != null) {
					Lib.toaster(getContext(), "media error: " + mediaUri.toString(), Toast.LENGTH_LONG);
				} else {
					Lib.toaster(getContext(), "media error");
				}
			} else if (playbackState == Player.STATE_ENDED) {
				// The ended state is handled 300 ms later through the handler, which updates the
				// icon and opens the end dialog.
				mMediaPlayerHandler.sendEmptyMessageDelayed(END_REACHED, 300);
			}
		}

		@Override
		public void onPlayerError(ExoPlaybackException error) {
		}

		@Override
		public void onPositionDiscontinuity(int reason) {
			
		}

		@Override
		public void onSeekProcessed() {
		}
	};

	final VideoListener mVideoListener = new VideoListener() {
		@Override
		public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
			// Stores the decoded video size that changeSurfaceView uses to fit the surface in
			// full-window mode.
			mVideoWidth = width;
			mVideoHeight = height;
			mMediaPlayerHandler.sendEmptyMessage(SURFACE_SIZE);
		}

		@Override
		public void onRenderedFirstFrame() {
		}
	};

	final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceCreated(SurfaceHolder surfaceHolder) {
			// Recreates the player if stopPopup released it, then binds it to the new surface
			// holder.
			if (player == null)
				initPlayer();

			player.setVideoSurfaceHolder(surfaceHolder);
		}

		@Override
		public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i2, int i3) {

		}

		@Override
		public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		}
	};

	/**
	 * Runs player-driven UI work from handler messages; getOwner can return null, and then every
	 * message is dropped.
	 */
	static class MediaPlayerHandler extends WeakHandler<ExoPopupPlayerView> {

		MediaPlayerHandler(ExoPopupPlayerView owner) {
			super(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			ExoPopupPlayerView playerView = getOwner();
			if (playerView == null)
				return;

			int position;

			switch (msg.what) {
				case FADE_OUT:
					playerView.hideOverlay();
					break;

				// Showing is idempotent: the controls are made visible only when hidden, and the
				// play/pause icon is set statically to match the player's playWhenReady.
				case SHOW_OVERLAY:
					if (!playerView.mShowing) {
						playerView.mShowing = true;
						if (playerView.player != null && playerView.player.getPlayWhenReady()) {
							playerView.mPlayPause.setImageResource(R.drawable.ic_pause);
						} else {
							playerView.mPlayPause.setImageResource(R.drawable.ic_play);
						}
						playerView.mHeader.setVisibility(View.VISIBLE);
						playerView.view_layout.setVisibility(View.VISIBLE);
						playerView.mPlayerControlRight.setVisibility(View.VISIBLE);
						playerView.layout_seek_bar.setVisibility(View.VISIBLE);
					}
					break;

				case HIDE_OVERLAY:
					if (playerView.mShowing) {
						playerView.mHeader.setVisibility(View.GONE);
						playerView.view_layout.setVisibility(View.GONE);
						playerView.mPlayerControlRight.setVisibility(View.GONE);
						playerView.layout_seek_bar.setVisibility(View.GONE);
						playerView.mShowing = false;
					}
					break;

				// Re-posts itself to land just after the next whole second of media time: at
				// position 12 340 ms the next update comes 660 ms later. hideOverlay removes these
				// messages to stop the loop.
				case SHOW_PROGRESS:
					position = playerView.setOverlayProgress();
					sendMessageDelayed(obtainMessage(SHOW_PROGRESS), 1000 - (position % 1000));
					break;

				case PREPARED:
					// Full-window mode fits the surface to the video before playback starts; in
					// popup mode the resize manager owns the size.
					if (ConfigurationManager.getWindowPlayer(playerView.getContext())) {
						// 전체화면 모드일때는 surfaceView 크기조정해줌
						playerView.changeSurfaceView();
					}

					// 재생준비가 완료되었다면
					playerView.startPlayBack();
					playerView.stopLoadingAnimation();

					if (playerView.data != null) {
						// schedule timers
						playerView.startStudyTimer();
						// The seek bar range is 0 to the player's duration in ms, cast to int.
						playerView.startRateTimer();

						if (playerView.player != null) {
							int length = (int) playerView.player.getDuration();
							playerView.rangeSeekBar.setRangeValues(0, length);
						}
					}

					playerView.startDetectCaptureTimer();

					// LMS reports start at once and repeat every lmsTime seconds with a 10 s
					// floor; a blank lmsURL or lmsTime, a value of 0, or an unparsable value
					// (period 0) turns them off.
					if (StringUtil.isNotBlank(playerView.data.lmsURL) && StringUtil.isNotBlank(playerView.data.lmsTime)) {
						if (!StringUtil.equals(playerView.data.lmsTime, "0")) {
							int lmsPeriod = 0;
							try {
								lmsPeriod = Integer.parseInt(playerView.data.lmsTime.trim());
							} catch (NumberFormatException ignored) {
							}

							playerView.startLMSSend(0, lmsPeriod);
						}
					}

					// DRM checks first run after drmTime seconds and then repeat with a 10 s
					// floor: drmTime 5 gives a first check at 5 s and then one every 10 s; the off
					// cases match the LMS ones.
					if (StringUtil.isNotBlank(playerView.data.drmURL) && StringUtil.isNotBlank(playerView.data.drmTime)) {
						if (!StringUtil.equals(playerView.data.drmTime, "0")) {
							int drmPeriod = 0;
							try {
								drmPeriod = Integer.parseInt(playerView.data.drmTime.trim());
							} catch (NumberFormatException ignored) {
							}
							playerView.startDRMSend(drmPeriod, drmPeriod);
						}
					}

					// Sends an auth start request now and schedules play requests every 60 s.
					playerView.requestAuthStart();

					break;

				case PREPARED_ERROR:
					// Error code 100 is toasted only if playback never reached the playing state.
					if (!playerView.mPlaying) {
						playerView.dialogError(100);
					}
					break;
				case BUFFERING_END:
					playerView.mBuffering = false;
					playerView.stopLoadingAnimation();
					break;
				case END_REACHED:
					// Playback ended: the play icon is restored before dialogEndReached stops
					// reporting and asks whether to replay.
					playerView.mPlaying = false;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						playerView.mPlayPause.setImageResource(R.drawable.avd_morph_pause_play);
						Drawable drawable = playerView.mPlayPause.getDrawable();
						((Animatable) drawable).start();
					} else {
						playerView.mPlayPause.setImageResource(R.drawable.ic_play);
					}
					playerView.dialogEndReached();
					break;
				// Every 500 ms, pushes the current position to whichever subtitle track the
				// subtitles-track setting selects; the loop ends when the player is null or
				// cancelScheduleSubtitle removes the message.
				case SCHEDULE_SUBTITLE:
					if (playerView.player != null) {
						if (ConfigurationManager.getSubtitlesTrack(playerView.getContext())) {
							playerView.mediaTimeTrack.onTimedEvent(playerView.data.subtitlesIndex, playerView.player.getCurrentPosition());
						} else {
							playerView.mSmiTrack.onTimedEvent(playerView.data.subtitlesIndex, playerView.player.getCurrentPosition());
						}

						playerView.mMediaPlayerHandler.sendEmptyMessageDelayed(SCHEDULE_SUBTITLE, 500);
					}
					break;
			}
		}
	}

	/**
	 * When an HDMI broadcast arrives with state true, playing media is paused and
	 * dialogMiracastDetect ends the popup; a broadcast with state false is ignored.
	 */
	class HDMIPluggedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null)
				return;

			String action = intent.getAction();
			if ((StringUtil.equals(action, "android.intent.action.HDMI_PLUGGED")) || StringUtil.equals(action, "com.sonyericsson.intent.action.HDMI_EVENT")) {
				boolean state = intent.getBooleanExtra("state", false);
				if (state) {
					if (player != null && player.getPlayWhenReady())
						pausePlay();
					dialogMiracastDetect();
				}
			}
		}
	}

	/**
	 * Returns 0 without touching the views while there is no player, while paused or while a seek
	 * buffers, so the SHOW_PROGRESS loop then waits a full second. Position and duration are cast
	 * to int ms and each label is set only for a non-negative value.
	 */
	private int setOverlayProgress() {
		if (player == null || mPaused)
			return 0;

		if (mBuffering)
			return 0;

		int position = (int) player.getCurrentPosition();
		int duration = (int) player.getDuration();
		rangeSeekBar.setCurrentValue(position);
		if (position >= 0)
			currentTime.setText(Lib.millisToString(position));

		if (duration >= 0)
			durationTime.setText(Lib.millisToString(duration));

		return position;
	}

	/**
	 * Sets the flags the timer tasks check before counting, then asks the player to play.
	 */
	void startPlayBack() {
		mPlaying = true;
		mPaused = false;
		if (player != null) {
			player.setPlayWhenReady(true);
		}
	}

	/**
	 * Fits the video inside this view: if the view is narrower in ratio than the video, the width
	 * is kept and the height reduced, otherwise the height is kept. A 1920x1200 view with a
	 * 1280x720 video gives 1920x1080.
	 */
	void changeSurfaceView() {
		ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();

		double dw = getWidth();
		double dh = getHeight();
		double ar = (double) mVideoWidth / (double) mVideoHeight;
		double dar = dw / dh;

		if (dar < ar)
			dh = dw / ar;
		else
			dw = dh * ar;

		lp.width = (int) Math.ceil(dw);
		lp.height = (int) Math.ceil(dh);
		surfaceView.setLayoutParams(lp);
	}

	void startLoadingAnimation() {
		if (mLoading != null)
			mLoading.setVisibility(VISIBLE);
	}

	void stopLoadingAnimation() {
		if (mLoading != null)
			mLoading.setVisibility(GONE);
	}

	/**
	 * Ignored while an earlier seek is still buffering. Targets within the last 10 s of the
	 * duration are moved back 10 s: with a duration of 600 000 ms, a request for 595 000 becomes
	 * 585 000. mBuffering stays true until READY sends BUFFERING_END.
	 */
	void seekTo(long position) {
		if (mBuffering)
			return;

		startLoadingAnimation();

		if (player != null) {
			if (position > player.getDuration() - 10000)
				position = position - 10000;

			mBuffering = true;
			player.seekTo((int) position);
		}
	}

	/**
	 * Acts only when the player is actually paused, so repeated calls don't replay the icon
	 * animation; the icon change is posted to mAsyncTaskHandler and runs on that handler's thread.
	 */
	void resumePlay() {
		if (player != null && !player.getPlayWhenReady()) {
			mPlaying = true;
			player.setPlayWhenReady(true);
			mAsyncTaskHandler.post(new Runnable() {
				@Override
				public void run() {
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

	/**
	 * Acts only when the player is set to play, so the capture, HDMI and DRM paths can call it
	 * freely; the icon change is posted like in resumePlay.
	 */
	void pausePlay() {
		if (player != null && player.getPlayWhenReady()) {
			mPlaying = false;
			player.setPlayWhenReady(false);
			mAsyncTaskHandler.post(new Runnable() {
				@Override
				public void run() {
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

	/**
	 * Removes a pending SHOW_OVERLAY before sending, so at most one is queued, then starts the
	 * once-a-second progress loop.
	 */
	void showOverlay() {
		mMediaPlayerHandler.removeMessages(SHOW_OVERLAY);
		mMediaPlayerHandler.sendEmptyMessage(SHOW_OVERLAY);
		mMediaPlayerHandler.sendEmptyMessage(SHOW_PROGRESS);
	}

	/**
	 * Stopping SHOW_PROGRESS here ends the progress loop until the next showOverlay.
	 */
	void hideOverlay() {
		mMediaPlayerHandler.removeMessages(HIDE_OVERLAY);
		mMediaPlayerHandler.sendEmptyMessage(HIDE_OVERLAY);

		mMediaPlayerHandler.removeMessages(SHOW_PROGRESS);
	}

	/* ========================================================================================
	 * Timers
	 * ======================================================================================== */
	class TimesTimerTask extends TimerTask {
		/**
		 * Runs once a second on the Timer thread: counts a second of study time while playing, and
		 * under the max-time rule raises mMaxTime to the furthest position reached, so forward
		 * seeks can't pass what was already watched.
		 */
		@Override
		public void run() {
			if (mPlaying && !mFinished && !mPaused)
				mStudyTime += 1;

			// 전체재생시간 체크
			if (mUseMaxTime && !mFinished && !mPaused) {
				long time = player.getCurrentPosition();
				if (time > mMaxTime) {
					mMaxTime = time;
				}
			}
		}
	}

	/**
	 * Creates the timer only when none exists, so a repeated PREPARED keeps the one timer and
	 * study seconds are not double-counted.
	 */
	void startStudyTimer() {
		mPlaying = true;
		if (timerTimes == null) {
			timerTimes = new Timer();
			timerTimes.schedule(new TimesTimerTask(), 1000, 1000);
		}
	}

	void stopStudyTimer() {
		if (timerTimes != null) {
			timerTimes.cancel();
			timerTimes = null;
		}
	}

	/**
	 * period 는 second 단위이며 10 미만은 강제로 10으로 만든다
	 */
	void startLMSSend(long delay, final long period) {
		// A period of 0 disables sending. Any running timer is replaced and firstLmsSend reset, so
		// the first report of the new timer goes out with mode start and later ones with play; the
		// first run is immediate.
		if (period == 0)
			return;

		if (timerLMS != null) {
			timerLMS.cancel();
			timerLMS = null;
		}

		firstLmsSend = false;

		timerLMS = new Timer();
		long timerPeriod = period < 10 ? 10 : period;
		timerLMS.schedule(new LMSTimerTask2(), 0, 1000 * timerPeriod);
	}

	void stopLMSSend() {
		if (timerLMS != null) {
			timerLMS.cancel();
			this.timerLMS = null;
		}
	}

	/**
	 * Skipped when capture is allowed; otherwise the check runs every 3 s, the first after 3 s,
	 * and only one timer exists at a time.
	 */
	void startDetectCaptureTimer() {
		if (ConfigurationManager.getAllowCapture(getContext()))
			return;

		if (timerDetectCapture == null) {
			timerDetectCapture = new Timer();
			timerDetectCapture.schedule(new DetectCaptureTask(), 3000, 3000);
		}
	}

	void stopDetectCaptureTimer() {
		if (timerDetectCapture != null) {
			timerDetectCapture.cancel();
			timerDetectCapture = null;
		}
	}

	/**
	 * Polls a fixed list of process names on the timer thread; for each one found it posts a pause
	 * and the capture dialog to the main handler, and that dialog stops this timer and ends the
	 * popup.
	 */
	class DetectCaptureTask extends TimerTask {
		final String[] detectProcess = {"com.rsupport", "com.ahranta.android.scrd.m", "com.samsung.smartviewad", "com.samsung.smartview"};

		@Override
		public void run() {
			for (final String process : detectProcess) {
				if (Lib.isRunningProcess(getContext(), process)) {
					mAsyncTaskHandler.post(new Runnable() {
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

	/**
	 * delay and period are seconds; the period has a 10 s floor but the delay does not, and any
	 * earlier DRM timer is cancelled first.
	 */
	void startDRMSend(long delay, final long period) {
		if (period == 0)
			return;

		stopDRMSend();
		timerDRM = new Timer();

		long timerPeriod = period < 10 ? 10 : period;
		timerDRM.schedule(new DRMTimerTask(), delay * 1000, timerPeriod * 1000);
	}

	void stopDRMSend() {
		if (timerDRM != null) {
			timerDRM.cancel();
			this.timerDRM = null;
		}
	}

	/**
	 * Cancels any earlier auth timer so only one runs. A period of 0 schedules a single request
	 * after delay; otherwise requests repeat with a 10 s floor.
	 */
	private void startAuth(long delay, long period) {
		stopAuth();

		timerAuth = new Timer();
		if (period == 0) {
			timerAuth.schedule(new AuthTimerTask(), delay * 1000);
		} else {
			long timerPeriod = period < 10 ? 10 : period;
			timerAuth.schedule(new AuthTimerTask(), delay * 1000, timerPeriod * 1000);
		}
	}

	private void stopAuth() {
		if (timerAuth != null) {
			timerAuth.cancel();
			timerAuth = null;
		}
	}

	void scheduleSubtitleListener() {
		// Nothing happens until a subtitle track reports a successful parse; then the view is
		// shown or hidden per the setting and the 500 ms loop restarts at once, with any queued
		// message removed so only one loop runs.
		if (mExistSubtitles) {
			if (ConfigurationManager.getUseSubtitles(getContext())) {
				mAsyncTaskHandler.post(new Runnable() {
					@Override
					public void run() {
						subtitlesView.setVisibility(VISIBLE);
					}
				});
			} else {
				mAsyncTaskHandler.post(new Runnable() {
					@Override
					public void run() {
						subtitlesView.setVisibility(View.GONE);
					}
				});
			}

			// The loop keeps feeding positions even when the setting hides the view.
			mMediaPlayerHandler.removeMessages(SCHEDULE_SUBTITLE);
			mMediaPlayerHandler.sendEmptyMessageDelayed(SCHEDULE_SUBTITLE, 0);
		}
	}

	void cancelScheduleSubtitle() {
		if (mExistSubtitles)
			mMediaPlayerHandler.removeMessages(SCHEDULE_SUBTITLE);
	}

	void startRateTimer() {
		// Any running rate timer is replaced, so counting restarts without a second timer adding
		// to the counters.
		stopRateTimer();

		if (mTimerRateTime == null) {
			mTimerRateTime = new Timer();
			mTimerRateTime.schedule(new RateTimerTask(), 0, PERIOD_RATE_TIME);
		}
	}

	void stopRateTimer() {
		if (mTimerRateTime != null) {
			mTimerRateTime.cancel();
			mTimerRateTime = null;
		}
	}

	void stopAllTimerScheduler() {
		// Sends the closing LMS report and the auth end request before stopping the timers; the
		// player must still exist for the report to carry a duration and position.
		if (player != null) {
			long duration = player.getDuration();
			long current = player.getCurrentPosition();
			startSingleLMSSend("close", duration, current);
		}
		requestAuthEnd();

		stopLMSSend();
		stopDRMSend();

		stopStudyTimer();
		stopRateTimer();
		stopDetectCaptureTimer();

		cancelScheduleSubtitle();
	}

	/**
	 * Resets the play flags and stored pause progress; mStudyTime and mMaxTime are left for
	 * SetContentsTask to reload.
	 */
	void initVariables() {
		mPlaying = false;
		mFinished = false;
		mPaused = false;

		previousStudyTime = 0;

		ConfigurationManager.setPauseProgress(getContext(), 0);
	}

	class RateTimerTask extends TimerTask {
		@Override
		public void run() {
			// Counts only while playing, not finished and not paused, so time spent in menus or
			// dialogs is not added.
			if (mPlaying && !mFinished && !mPaused) {
				data.mNormalTime += UNIT_RATE_TIME;
				data.mRateTime += UNIT_RATE_TIME;
			}
		}
	}

	private class AuthTimerTask extends TimerTask {
		@Override
		public void run() {
			// Auth play requests stop once mFinished is set, even though the timer keeps firing.
			if (data != null && !mFinished)
				requestAuth("play");
		}
	}

	/**
	 * Runs on the DRM timer thread and makes a blocking GET. A JSON reply goes to
	 * parseDRMResponse, a non-JSON reply to parseDRMPlainResponse, and an empty body is treated as
	 * an error only when the content needs DRM auth and non-DRM auth is not allowed; a null
	 * response or body changes nothing.
	 */
	class DRMTimerTask extends TimerTask {
		@Override
		public void run() {
			HashMap<String, String> params = new HashMap<>();
			params.put("site-id", data.siteID);
			params.put("user-id", data.userID);
			try {
				// A blank extInfo is sent as an empty string.
				params.put("ext-info", URLEncoder.encode(StringUtil.isNotBlank(data.extInfo) ? data.extInfo : "", "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			params.put("status", "1");
			// Local playback, as judged by isDownloadPlay, reports DRM; anything else reports
			// STREAMING.
			params.put("mode",  isDownloadPlay() ? "DRM" : "STREAMING"); // DRM, STREAMING
			params.put("device-id", Lib.getDeviceUUID(getContext()));
			params.put("device-model", Lib.getModelName());
			params.put("device-os", "Android");
			params.put("os-version", Lib.getOsName());
			params.put("app-version", Lib.getAppVersionName(getContext()));

			OkHttpResponse okHttpResponse = HttpUtil.with().get2(data.drmURL, null, params);
			if (okHttpResponse != null) {
				byte[] httpRes = okHttpResponse.getHttpResponseBody();
				if (httpRes != null) {
					String responseString = new String(httpRes);

					if (StringUtil.isNotBlank(responseString)) {
						JSONObject jsonRes;
						try {
							jsonRes = new JSONObject(responseString);
						} catch (JSONException e) {
							parseDRMPlainResponse(responseString);
							return;
						}

						parseDRMResponse(jsonRes);
					} else {
						// 빈 응답이면 DRM 인증이 필요한 경우 오류 처리
						if (data.isDrmAuth > 0 && !ConfigurationManager.getAllowNonDRMAuth(getContext()))
							dialogDRMError(null);
					}
				}
			}
		}
	}


	/**
	 * Periodic progress report. It skips while paused, finished, not playing or without a URL,
	 * queues the report offline for local playback without network, checks the use-time limit,
	 * then sends up to five attempts 5 s apart.
	 */
	class LMSTimerTask2 extends TimerTask {
		/**
		 * Initial values are read when the task is constructed in startLMSSend; run overwrites
		 * them before each use.
		 */
		long duration = player.getDuration();
		long current = player.getCurrentPosition();

		@Override
		public void run() {
			if (data == null || StringUtil.isBlank(data.lmsURL))
				return;

			if (player == null)
				return;

			if (mPaused || mFinished)
				return;

			if (!player.getPlayWhenReady())
				return;

			// 전송 시점의 재생 위치로 갱신
			duration = player.getDuration();
			current = player.getCurrentPosition();

			// Offline local playback queues the report in the LMS database and ends this tick,
			// skipping the local save and the time-limit check.
			if (!Lib.isNetworkAvailable(getContext()) && isDownloadPlay()) {
				saveLmsData(duration, current);

				return;
			}

			if (data == null)
				return;

			// Local progress is saved in seconds on every tick before any network request.
			saveLMSInfoToLocalDB(duration / 1000, current / 1000, mStudyTime, mMaxTime / 1000);

			// 사용시간 초과 체크
			if (isUseTimeLimit()) {
				dialogUseTimeLimit(data.useLimitMessage);
				return;
			}

			HashMap<String, String> params = new HashMap<>();
			try {
				// firstLmsSend flips only after the params are built, so retries inside this run
				// still send start and the next run sends play.
				params.put("mode", firstLmsSend ? "play" : "start");
				params.put("site-id", data.siteID);
				params.put("user-id", data.userID);
				params.put("ext-info", URLEncoder.encode(StringUtil.isNotBlank(data.extInfo) ? data.extInfo : "", "UTF-8"));
				params.put("time-stamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

				params.put("duration-time", String.valueOf(duration / 1000));
				params.put("play-cur-time", String.valueOf(current / 1000));

				params.put("normal-time", String.valueOf(getNormalTime()));    // 정배속
				params.put("rate-time", String.valueOf(getRateTime())); // 배속학습

				params.put("bookmark-list", makeBookmarkList());
				params.put("device-id", Lib.getDeviceUUID(getContext()));
				params.put("device-model", Lib.getModelName());
				params.put("device-os", "Android");
				params.put("os-version", Lib.getOsName());
				params.put("app-version", Lib.getAppVersionName(getContext()));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			firstLmsSend = true;

			// Up to five attempts with 5 s waits can block this Timer's only thread for about 25
			// s, which pushes the next scheduled report back.
			for (int i = 0; i < 5; i++) {
				OkHttpResponse httpResponse = HttpUtil.with().get2(data.lmsURL, null, params);
				if (httpResponse == null || httpResponse.getHttpResponseBody() == null) {
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					// Any reply other than code 1 or -1, including invalid JSON, counts as a
					// failed attempt and is retried after 5 s.
					String response = new String(httpResponse.getHttpResponseBody());
					try {
						JSONObject jsonObject = new JSONObject(response);
						if (jsonObject.has("code")) {
							String code = jsonObject.getString("code");
							// Code 1 is success and -1 ends the popup with the server's message;
							// both return at once, so the counters below are not reset on those
							// paths.
							if (StringUtil.equals(code, "1")) { // success
								return;
							} else if (StringUtil.equals(code, "-1")) {
								if (jsonObject.has("message")) {
									String message = jsonObject.getString("message");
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
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			// Reached only after all five attempts fail; the rate counters are zeroed here.
			if (data != null) {
				data.mNormalTime = 0;
				data.mRateTime = 0;
			}
		}
	}

	/**
	 * The start request runs on its own thread because requestAuth blocks on the network; play
	 * requests follow every 60 s, the first one 60 s from now.
	 */
	void requestAuthStart() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				requestAuth("start");
			}
		}).start();

		startAuth(60, 60);
	}

	/**
	 * The end request is sent on a new thread even when no auth timer was running.
	 */
	void requestAuthEnd() {
		stopAuth();
		// 타이머를 먼저 중지한 후 종료 요청을 보낸다
		new Thread(new Runnable() {
			@Override
			public void run() {
				requestAuth("end");
			}
		}).start();
	}

	/**
	 * Queues an offline report on a background thread with lmsID -1 and the same times in seconds
	 * as the online request, then zeroes the rate counters; with debug on, the insert result is
	 * toasted on the main thread.
	 */
	private void saveLmsData(final long duration, final long current) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				LMSDTO dto = new LMSDTO();

				dto.setLmsID(-1);
				dto.setSiteId(data.siteID);
				dto.setUserId(data.userID);
				dto.setCourseId(data.courseID);
				dto.setLectureId(data.lectureID);

				dto.setLmsUrl(data.lmsURL);
				dto.setLmsTime(data.lmsTime);
				dto.setExtInfo(data.extInfo);

				dto.setDurationTime((int) (duration / 1000));
				dto.setCurrentTime((int) (current / 1000));
				dto.setProgressTime((int) (mMaxTime / 1000));

				dto.setNormalTime(getNormalTime());
				dto.setRateTime(getRateTime());

				dto.setBookmarkList(makeBookmarkList());

				dto.setDeviceInfo(Lib.getDeviceUUID(getContext()));
				dto.setEndTimeStamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

				final int ret = LMSDBHelper.with(getContext()).insert(dto);

				if (ConfigurationManager.getDebug(getContext())) {
					mAsyncTaskHandler.post(new Runnable() {
						@Override
						public void run() {
							Lib.toaster(getContext(), "LMSDBHelper.insert: " + ret);
						}
					});
				}

				if (data != null) {
					data.mNormalTime = 0;
					data.mRateTime = 0;
				}
			}
		}).start();
	}

	/**
	 * One-shot closing report. It returns without sending when duration or position is not
	 * positive; offline local playback queues the report, otherwise a thread saves local progress
	 * and sends mode end with the same five-attempt, 5 s retry rule as the periodic report.
	 */
	void startSingleLMSSend(final String mode, final long duration, final long current) {
		if (data == null || getContext() == null) {
			return;
		}

		if (duration <= 0 || current <= 0) {
			return;
		}

		if (!Lib.isNetworkAvailable(getContext()) && isDownloadPlay()) {
			saveLmsData(duration, current);
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Local progress is saved before the URL check, so it is stored even when no LMS
				// URL is set.
				saveLMSInfoToLocalDB(duration / 1000, current / 1000, mStudyTime, mMaxTime / 1000);

				if (data == null || StringUtil.isBlank(data.lmsURL)) {
					return;
				}

				HashMap<String, String> params = new HashMap<>();
				try {
					params.put("mode", "end");
					params.put("site-id", data.siteID);
					params.put("user-id", data.userID);
					params.put("ext-info", URLEncoder.encode(StringUtil.isNotBlank(data.extInfo) ? data.extInfo : "", "UTF-8"));
					params.put("time-stamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

					params.put("duration-time", String.valueOf(duration / 1000));
					params.put("play-cur-time", String.valueOf(current / 1000));

					params.put("normal-time", String.valueOf(getNormalTime()));    // 정배속
					params.put("rate-time", String.valueOf(getRateTime()));        // 배속학습

					params.put("bookmark-list", makeBookmarkList());
					params.put("device-id", Lib.getDeviceUUID(getContext()));
					params.put("device-model", Lib.getModelName());
					params.put("device-os", "Android");
					params.put("os-version", Lib.getOsName());
					params.put("app-version", Lib.getAppVersionName(getContext()));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				for (int i = 0; i < 5; i++) {
					OkHttpResponse httpResponse = HttpUtil.with().get2(data.lmsURL, null, params);

					if (ConfigurationManager.getDebug(getContext())) {
						Lib.log(params.toString());
					}

					if (httpResponse == null || httpResponse.getHttpResponseBody() == null) {
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						String response = new String(httpResponse.getHttpResponseBody());
						if (ConfigurationManager.getDebug(getContext())) {
							Lib.log("response: " + response);
						}

						try {
							JSONObject jsonObject = new JSONObject(response);
							if (jsonObject.has("code")) {
								String code = jsonObject.getString("code");
								if (StringUtil.equals(code, "1")) { // success
									return;
								} else if (StringUtil.equals(code, "-1")) {
									if (jsonObject.has("message")) {
										String message = jsonObject.getString("message");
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
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				if (data != null) {
					data.mNormalTime = 0;
					data.mRateTime = 0;
				}
			}
		}).start();
	}

	/**
	 * Blocking GET to the fixed auth endpoint with status set to the mode (start, play or end), so
	 * it must run off the main thread. Empty or non-JSON replies are ignored; JSON replies go
	 * through parseDRMResponse, where code 0 pauses and ends the popup.
	 */
	void requestAuth(String mode) {
		HashMap<String, String> params = new HashMap<>();
		params.put("site-id", data.siteID);
		params.put("user-id", data.userID);
		params.put("status", mode);
		params.put("device-id", Lib.getDeviceUUID(getContext()));
		params.put("device-model", Lib.getModelName());
		params.put("device-os", "Android");
		params.put("os-version", Lib.getOsName());
		params.put("app-version", Lib.getAppVersionName(getContext()));

		OkHttpResponse okHttpResponse = HttpUtil.with().get2("https://auth.example/ZWMS/ZFreeAuth/ZFreeAuthMobile.asp", null, params);
		String responseString = null;
		if (okHttpResponse != null) {
			byte[] httpRes = okHttpResponse.getHttpResponseBody();
			if (httpRes != null) {
				final String finalResponseString = new String(httpRes);
				responseString = finalResponseString;
				// With debug on, the request params and the reply are toasted through handler on
				// the main thread.
				if (ConfigurationManager.getDebug(getContext()))
				handler.post(new Runnable() {
					@Override
					public void run() {
						Lib.toaster(getContext(), "request:" + params.toString() + "\nresponse: " + finalResponseString, Toast.LENGTH_LONG);
					}
				});
			}
		}

		if (StringUtil.isNotBlank(responseString)) {
			JSONObject jsonRes;
			try {
				jsonRes = new JSONObject(responseString);
			} catch (JSONException e) {
				return;
			}

			parseDRMResponse(jsonRes);
		}
	}

	/**
	 * Joins the non-blank bookmark start times with commas in list order: bookmarks at 30, blank
	 * and 95 give "30,95", and an empty list gives an empty string.
	 */
	String makeBookmarkList() {
		StringBuilder buf = new StringBuilder();

		for (BookmarkData bookmarkData : data.arrayListBookmark) {
			if (bookmarkData != null && StringUtil.isNotBlank(bookmarkData.startTime)) {
				if (buf.length() > 0)
					buf.append(",");

				try {
					buf.append(bookmarkData.startTime);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}

		return buf.toString();
	}

	/**
	 * Runs only for local playback with a fileID; arguments are in seconds. rate is the percent
	 * watched, so 300 of 1200 s gives 25; the progress time is stored only under the max-time
	 * rule, otherwise null is passed.
	 */
	void saveLMSInfoToLocalDB(long duration, long current, long studyTime, long progressTime) {
		if (!isDownloadPlay())
			return;

		if (StringUtil.isNotBlank(data.fileID)) {
			int rate = (int) (((float) current / (float) duration) * 100);

			if (mUseMaxTime)
				cb.saveStudyProgress(data.fileID, Long.toString(current), Long.toString(studyTime), Long.toString(progressTime), rate);
			else
				cb.saveStudyProgress(data.fileID, Long.toString(current), Long.toString(studyTime), null, rate);
		}
	}

	/**
	 * True only for a JSON object whose code is the string 1; blank text, invalid JSON or a
	 * missing code give false.
	 */
	boolean parseLMSResponse(String jsonString) {
		boolean ret = false;

		if (StringUtil.isNotBlank(jsonString)) {
			try {
				JSONObject json = new JSONObject(jsonString);
				String code = null;

				if (json.has("code")) {
					code = json.getString("code");
				}

				ret = StringUtil.equals(code, "1");
			} catch (JSONException ignored) {
				ret = false;
			}
		}

		return ret;
	}

	/**
	 * Handles a non-JSON DRM reply; any text other than exactly "0" is accepted without action.
	 */
	private void parseDRMPlainResponse(final String result) {
		if (StringUtil.equals(result, "0")) { // 응답이 "0"이면 재생하지 않는다
			mAsyncTaskHandler.post(new Runnable() {
				@Override
				public void run() {
					dialogDRMError(null);
				}
			});
		}
	}

	/**
	 * Code 0 pauses the player at once on the calling thread, then shows the error and ends the
	 * popup; any other code, or none, leaves playback alone. A message field, when present,
	 * replaces the default error text.
	 */
	void parseDRMResponse(JSONObject json) {
		if (json == null)
			return;

		String code = null;
		String message = null;

		try {
			if (json.has("code"))
				code = json.getString("code");

			if (json.has("message"))
				message = json.getString("message");

			if (StringUtil.equals(code, "0")) {  // 에러, 사용불가
				if (player != null && player.getPlayWhenReady())
					player.setPlayWhenReady(false);

				dialogDRMError(message);
			}
		} catch (JSONException e) {
			Lib.log("drm auth response json fail: " + json.toString());
		}
	}

	/* ========================================================================================
	 * Subtitles
	 * ======================================================================================== */
	class PlayerMediaTimeProvider implements MediaTimeProvider {
		/**
		 * Bridge for the SMI track: it passes subtitle sources on and marks subtitles present when
		 * parsing returns 0. Time notifications do nothing and getCurrentTimeUs returns 0, because
		 * timing comes from the SCHEDULE_SUBTITLE loop calling onTimedEvent.
		 */
		@Override
		public void scheduleUpdate(MediaTimeProvider.OnMediaTimeListener listener, String mrl, String subtitlesPath, String subtitlesCharset) {
			if (StringUtil.isNotBlank(subtitlesPath)) {
				listener.initialize(mrl, subtitlesPath, subtitlesCharset);
			} else {
				listener.initialize(mrl, subtitlesCharset);
			}
		}

		@Override
		public void scheduleUpdate(MediaTimeProvider.OnMediaTimeListener listener, ArrayList<SubtitlesData> arrSubtitlesData) {
			if (listener != null)
				listener.initialize(arrSubtitlesData);
		}

		@Override
		public void notifyAt(long timeUs, MediaTimeProvider.OnMediaTimeListener listener) {
		}

		@Override
		public void cancelNotifications(MediaTimeProvider.OnMediaTimeListener listener) {
		}

		@Override
		public long getCurrentTimeUs(boolean precise, boolean monotonic) throws java.lang.IllegalStateException {
			return 0;
		}

		@Override
		public void onPrepared(int parseResult) {
			if (parseResult == 0) {
				mExistSubtitles = true;
			}
		}

		@Override
		public void onPrepared(int parseResult, final ArrayList<SubtitlesData> parsedData) {
			// A saved subtitlesIndex above 0 is reselected on the main thread, then the position
			// loop starts.
			if (parseResult == 0) {
				mExistSubtitles = true;
				mAsyncTaskHandler.post(new Runnable() {
					@Override
					public void run() {
						ArrayList<String> arrLang = new ArrayList<>();
						for (int i = 0; i < parsedData.size(); i++) {
							arrLang.add(parsedData.get(i).subtitlesTitle);
						}

						if (data.subtitlesIndex > 0)
							mSmiTrack.refreshSubtitles(data.subtitlesIndex);
					}
				});

				scheduleSubtitleListener();
			}
		}

		@Override
		public void onData(SmiData smiData) {
			// Each cue's text is rendered as HTML into the subtitle view.
			subtitlesView.setText(Html.fromHtml(smiData.getText()));
		}
	}

	/**
	 * Same role for MediaTimeTrack, used when the subtitles-track setting is on; the track is
	 * initialised with the view's context.
	 */
	private class PlayerMediaTimeProvider2 implements kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeProvider {
		@Override
		public void scheduleUpdate(kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeProvider.OnMediaTimeListener listener, ArrayList<SubtitlesData> arrSubtitlesData) {
			if (listener != null)
				listener.initialize(getContext(), arrSubtitlesData);
		}

		@Override
		public void cancelNotifications(kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeProvider.OnMediaTimeListener listener) {
		}

		@Override
		public void onPrepared(int parseResult, final ArrayList<String> lang_list) {
			if (parseResult == 0) {
				mExistSubtitles = true;

				mAsyncTaskHandler.post(new Runnable() {
					@Override
					public void run() {
						ArrayList<String> arrLang = new ArrayList<>();
						arrLang.addAll(lang_list);
						if (data.subtitlesIndex > 0)
							mediaTimeTrack.refreshSubtitlesReserved(data.subtitlesIndex);
					}
				});

				scheduleSubtitleListener();
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onData(SubtitlesCue cue) {
			String str = cue.getText();

			// API 24 and later render cues in compact HTML mode; older versions use the
			// single-argument form.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				subtitlesView.setText(Html.fromHtml(str, Html.FROM_HTML_MODE_COMPACT));
			} else {
				subtitlesView.setText(Html.fromHtml(str));
			}
		}
	}

	/**
	 * Clears the subtitle text, then on a pool thread waits 1 s and, if subtitles are enabled,
	 * gathers subtitle files. Back on the main thread it restores study time and the max-time
	 * rule, reloads the saved play rate and prepares the media.
	 */
	private class SetContentsTask extends AsyncTask<ZonePlayerData, Void, Void> {
		ZonePlayerData playerData;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			subtitlesView.setText("");
		}

		@Override
		protected Void doInBackground(ZonePlayerData... datas) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			playerData = datas[0];

			if (ConfigurationManager.getUseSubtitles(getContext()))
				setSubtitlesBundles2();

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);

			try {
				// An unparsable value keeps the previous mStudyTime or mMaxTime, which matters
				// when the end dialog replays the same data.
				mStudyTime = Long.parseLong(playerData.studyTime);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

			try {
				mMaxTime = Long.parseLong(playerData.progressTime);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

			// progressTime is in seconds and setMaxTime converts it to ms: 120 becomes 120 000; 0
			// or less turns the rule off.
			if (mMaxTime > 0) {
				setMaxTime(mMaxTime);
			} else {
				notUseMaxTime();
			}

			mCurrentPlayRate = ConfigurationManager.getPlayRate(getContext());
			// Only the first MRL entry is played, starting at playCurTime seconds.
			preparePlayBack(playerData.arrayListMrl.get(0).url, playerData.playCurTime);
		}
	}

	/**
	 * 사용 가능한 자막만 남기고 subtitlesID 를 0부터 연속된 값으로 부여한다 <br/>
	 * 스트리밍 재생이면 자막 파일을 캐시 파일로 받는다
	 */
	public void setSubtitlesBundles2() {
		// Runs on the SetContentsTask pool thread because streamed subtitle files are downloaded
		// synchronously. With entries A lacking a URL, B and C downloading fine, B gets ID 0 and C
		// ID 1; failed downloads are dropped.
		ArrayList<SubtitlesData> retList = new ArrayList<>();
		if (isDownloadPlay()) {
			int index = 0;
			for (SubtitlesData subtitlesData : data.arrayListSubtitles) {
				if (StringUtil.isNotBlank(subtitlesData.subtitlesPath)) {
					subtitlesData.subtitlesID = index;
					retList.add(subtitlesData);

					index++;
				}
			}
		} else {
			int index = 0;
			for (SubtitlesData subtitlesData : data.arrayListSubtitles) {
				if (StringUtil.isNotBlank(subtitlesData.subtitlesURL)) {
					final File tempSubFile = mSubtitlesFileMgr.createCacheFile(getContext(), subtitlesData.subtitlesURL);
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

		/* 자막파일 정보 재구성 */
		data.arrayListSubtitles.clear();
		data.arrayListSubtitles.addAll(retList);

		// 자막이 있으면 트랙에 연결하고, 없으면 mExistSubtitles 를 false 로 둔다
		if (data.arrayListSubtitles != null && data.arrayListSubtitles.size() > 0) {
			// The subtitles-track setting picks MediaTimeTrack with the second provider, otherwise
			// the SMI track with the first.
			if (ConfigurationManager.getSubtitlesTrack(getContext()))
				mediaTimeTrack.setTimeProvider(mediaTimeProvider2, data.arrayListSubtitles);
			else
				mSmiTrack.setTimeProvider(mMediaTimeProvider, data.arrayListSubtitles);
		} else {
			mExistSubtitles = false;
		}
	}

	private boolean isDownloadPlay() {
		// mrl이 content, http://localhost, file 로 시작하면 다운로드 재생
		return StringUtil.startsWith(data.mrl, "content") ||
				StringUtil.startsWith(data.mrl, "http://localhost") ||
				StringUtil.startsWith(data.mrl, "file");
	}

	/**
	 * Cancels the previous toast, so rapid messages replace each other instead of queueing.
	 */
	void toast(String msg) {
		if (getContext() == null)
			return;

		if (mToast != null) {
			mToast.cancel();
			mToast = null;
		}

		mToast = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT);
		mToast.show();
	}

	/**
	 * Both values are formatted through Lib.formatRateString before they go into LMS requests or
	 * offline records.
	 */
	String getNormalTime() {
		return Lib.formatRateString(data.mNormalTime);
	}

	String getRateTime() {
		return Lib.formatRateString(data.mRateTime);
	}

	/**
	 * Steps the rate by 0.1 and applies it only if the formatted value lies within 0.5 to
	 * mCurrentRateMax; out of range the step is undone, so at 2.0 pressing up gives 2.1, which is
	 * reverted to 2.0.
	 */
	void setRateDelta(boolean isUp) {
		if (isUp) {
			mCurrentPlayRate += 0.1f;
		} else {
			mCurrentPlayRate -= 0.1f;
		}

		String strRate = Lib.formatRateString(mCurrentPlayRate);
		float formatRate = Float.parseFloat(strRate);
		if ((RATE_MIN <= formatRate) && (mCurrentRateMax >= formatRate)) {
			try {
				setPlaybackParams(formatRate);
				mRate.setText("X " + String.format("%s", formatRate));
			} catch (Exception e) {
				e.printStackTrace();
				toast(getContext().getString(R.string.toast_speed_fail));
			}
		} else {
			if (isUp) {
				mCurrentPlayRate -= 0.1f;
			} else {
				mCurrentPlayRate += 0.1f;
			}
		}
	}

	public void onRateUp() {
		setRateDelta(true);
		showOverlay();
	}

	public void onRateDown() {
		setRateDelta(false);
		showOverlay();
	}

	/**
	 * On API 24 and later speeds above 1 are lowered by a tiny amount; player exceptions are
	 * caught and printed here, so the callers' own catch blocks never see them.
	 */
	void setPlaybackParams(float speed) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			if (speed > 1) {
				speed = speed - 0.0000001f;
			}
		}

		try {
			PlaybackParameters param = new PlaybackParameters(speed);
			player.setPlaybackParameters(param);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * max is in seconds and is stored in ms, the unit the seek bar and forward button compare
	 * against.
	 */
	void setMaxTime(long max) {
		mUseMaxTime = true;
		mMaxTime = max * 1000;
	}

	void notUseMaxTime() {
		mUseMaxTime = false;
	}

	/**
	 * Builds a progressive source with a default data source using the zoneplayer user agent and
	 * prepares it; the saved rate is applied before any seek.
	 */
	void setPlayReady(String mrl, long time) {
		DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
		DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(getContext(), Util.getUserAgent(getContext(), "zoneplayer"), bandwidthMeter);
		mediaUri = Uri.parse(mrl);

		mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
				.createMediaSource(MediaItem.fromUri(mediaUri));
		player.prepare(mediaSource);

		mRate.setText("X " + Lib.formatRateString(mCurrentPlayRate));

		// 배속으로 설정
		if (mCurrentPlayRate != 1.0f) {
			try {
				setPlaybackParams(mCurrentPlayRate);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// With a start time the player seeks there and plays unless paused, in which case the
		// spinner is hidden and the play icon shown; mPaused is cleared at the end either way.
		if (time > 0) {
			player.seekTo(time);
			if (!mPaused) {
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

		mPaused = false;
	}

	/**
	 * time is whole seconds as a string; blank, invalid or non-positive values start at 0, and
	 * "90" starts at 90 000 ms.
	 */
	void preparePlayBack(String mrl, String time) {
		long timeL = 0;
		try {
			timeL = Long.parseLong(time);
		} catch (NumberFormatException ignored) {
		}

		// 재생 시작 위치(초)를 밀리초로 변환
		if (timeL > 0) {
			mPlaySeekPosition = timeL * 1000;
		} else {
			mPlaySeekPosition = 0;
		}

		setPlayReady(mrl, mPlaySeekPosition);
	}

	/**
	 * Registered at most once, and only when mirroring is not allowed.
	 */
	void startHDMIReceiver() {
		if (hdmiReceiver != null)
			return;

		if (!ConfigurationManager.getAllowMiracast(getContext())) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.intent.action.HDMI_PLUGGED");
			filter.addAction("com.sonyericsson.intent.action.HDMI_EVENT");

			hdmiReceiver = new HDMIPluggedReceiver();
			getContext().registerReceiver(hdmiReceiver, filter);
		}
	}

	/**
	 * Unregisters only in the same not-allowed case that startHDMIReceiver registered in.
	 */
	void stopHDMIReceiver() {
		if (ConfigurationManager.getAllowMiracast(getContext()))
			return;

		if (hdmiReceiver != null) {
			getContext().unregisterReceiver(hdmiReceiver);
			hdmiReceiver = null;
		}
	}

	/**
	 * On API 17 and later, when mirroring is not allowed, a live-video presentation display
	 * already present pauses playback and ends the popup at once, and the callback does the same
	 * whenever one appears later.
	 */
	void startMediaRouterCallback() {
		if (Build.VERSION.SDK_INT < 17)
			return;

		if (mMediaRouter != null && mMediaRouterCallback != null)
			return;

		if (!ConfigurationManager.getAllowMiracast(getContext())) {
			// MediaRouter
			mMediaRouter = (MediaRouter) getContext().getSystemService(Context.MEDIA_ROUTER_SERVICE);
			if (mMediaRouter != null && mMediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO).getPresentationDisplay() != null) {
				if (player != null && player.getPlayWhenReady())
					player.setPlayWhenReady(false);

				dialogMiracastDetect();
			}

			mMediaRouterCallback = new MediaRouter.SimpleCallback() {
				@Override
				public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
					if (info.getPresentationDisplay() != null) {
						if (player != null && player.getPlayWhenReady()) {
							player.setPlayWhenReady(false);
						}

						dialogMiracastDetect();
					}
				}
			};

			mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);
		}
	}

	/**
	 * Clearing the callback lets startMediaRouterCallback register again in a later session.
	 */
	void stopMediaRouterCallback() {
		if (Build.VERSION.SDK_INT < 17)
			return;

		if (mMediaRouter == null || mMediaRouterCallback == null)
			return;

		if (!ConfigurationManager.getAllowMiracast(getContext())) {
			mMediaRouter.removeCallback(mMediaRouterCallback);
			mMediaRouterCallback = null;
		}
	}

	/**
	 * Runs SetContentsTask on the thread pool so it does not wait behind other AsyncTasks on the
	 * serial executor.
	 */
	void setContents(ZonePlayerData data) {
		SetContentsTask task = new SetContentsTask();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
	}

	/**
	 * Callable from any thread: the toast, pause and service stop are posted to handler; a blank
	 * message falls back to the default DRM error text.
	 */
	void dialogDRMError(final String message) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (StringUtil.isNotBlank(message)) {
					toast(message);
				} else {
					toast(getResources().getString(R.string.dialog_message_drm_error));
				}

				pausePlay();
				PopupPlayerService popup = new PopupPlayerService();
				popup.stopService(getContext());
			}
		});

	}

	/**
	 * Posted to handler, so HDMI, media-route and DRM paths on any thread end the popup the same
	 * way.
	 */
	void dialogMiracastDetect() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				toast(getResources().getString(R.string.dialog_message_miracast_detect));
				pausePlay();
				PopupPlayerService popup = new PopupPlayerService();
				popup.stopService(getContext());
			}
		});
	}

	/**
	 * Stops the capture timer before pausing and closing, so no further checks run for this
	 * session.
	 */
	void dialogCaptureDetect() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				toast(getResources().getString(R.string.dialog_message_detect_capture));
				stopDetectCaptureTimer();
				pausePlay();
				PopupPlayerService popup = new PopupPlayerService();
				popup.stopService(getContext());
			}
		});
	}

	/**
	 * Stops periodic reporting and the study timer, sends a closing LMS report and asks whether to
	 * replay. Replay (result 0) resets flags and reloads data from position 0 through setContents;
	 * close (result 1) or cancel stops the popup service.
	 */
	void dialogEndReached() {
		cancelScheduleSubtitle();
		stopLMSSend();
		stopDRMSend();
		stopStudyTimer();

		if (player != null) {
			long duration = player.getDuration();
			long current = player.getCurrentPosition();
			startSingleLMSSend("end", duration, current);
		}

		PopupDialog.with(getContext(), 0, 0, getResources().getString(R.string.dialog_message_end_reached), getResources().getString(R.string.replay_first), getResources().getString(R.string.close), this, new PopupDialogListener() {
			@Override
			public void onDialog(int state, int code, int result) {
				if (result == 0) {
					initVariables();
					if (data != null) {
						data.playCurTime = "0";
						setContents(data);
					}
				} else if (result == 1) {
					PopupPlayerService popup = new PopupPlayerService();
					popup.stopService(getContext());
				}
			}

			@Override
			public void onCancel() {
				PopupPlayerService popup = new PopupPlayerService();
				popup.stopService(getContext());
			}
		});
	}

	/**
	 * Only shows a toast with the error code; the popup stays open.
	 */
	void dialogError(int errCode) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				toast(errCode + " " + getResources().getString(R.string.dialog_message_error_finish));
			}
		});
	}

	/**
	 * Posted to handler because it is called from the LMS timer thread; shows the message or a
	 * default, pauses and ends the popup.
	 */
	void dialogUseTimeLimit(final String message) {
		if (getContext() == null)
			return;

		handler.post(new Runnable() {
			@Override
			public void run() {
				if (StringUtil.isNotBlank(message)) {
					toast(message);
				} else {
					toast(getContext().getString(R.string.dialog_use_time_limit));
				}

				pausePlay();
				PopupPlayerService popup = new PopupPlayerService();
				popup.stopService(getContext());
			}
		});

	}

	/**
	 * limitUseTime is compared in minutes against mStudyTime in seconds: a limit of 30 trips once
	 * study time exceeds 1800 s, and a limit of 0 or less disables the check.
	 */
	boolean isUseTimeLimit() {
		return data.limitUseTime > 0 && data.limitUseTime < mStudyTime / (float) 60;
	}

	/**
	 * Seeks only when the user lifts the thumb; values are ms.
	 */
	final RangeSeekBar.OnRangeSeekBarChangeListener seekBarChangeListener = new RangeSeekBar.OnRangeSeekBarChangeListener() {
		@Override
		public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {

		}

		@Override
		public void onStopTrackingTouch(RangeSeekBar bar, Object value) {
			int progress = (Integer) value;

			// Under the max-time rule a target past mMaxTime is clamped to it with a toast.
			if (mUseMaxTime) {
				if (progress > mMaxTime) {
					seekTo((int) mMaxTime);
					toast(getResources().getString(R.string.toast_cannot_over_max_time));
				} else {
					seekTo(progress);
					setOverlayProgress();
					// The time label is set directly to the target, since setOverlayProgress
					// returns early while the seek is buffering.
					currentTime.setText(Lib.millisToString(progress));
				}
			} else {
				seekTo(progress);
				setOverlayProgress();
				currentTime.setText(Lib.millisToString(progress));
			}
		}
	};

	/**
	 * Context passed to the constructor, used to start the activity from the back button.
	 */
	Context mContext;
	ZonePlayerData data;

	ContentsDatabase2 cb;

	private boolean changeVolume;
	private boolean changeBrightness;
	private float touchX;
	private float touchY;
	int screenWidth;
	int screenHeight;
	private AudioManager audioManager;
	/**
	 * Brightness at gesture lock-in on the 0–255 scale.
	 */
	private float gestureDownBrightness;
	private int gestureDownVolume;
	/**
	 * Window params passed to addView; touchDragEvent changes screenBrightness on this same
	 * object.
	 */
	private WindowManager.LayoutParams layoutParams;
	PopupWindowResizeMoveMgr mResizeMoveMgr;

	View mHeader;
	View view_layout;
	ImageView mBack;
	ImageView mFinish;
	View mLoading;
	View mFastRewind;
	ImageView mPlayPause;
	View mFastForward;
	View mPlayerControlRight;
	TextView mRate;

	StrokeTextView subtitlesView;

	View layout_seek_bar;
	StrokeTextView currentTime;
	RangeSeekBar<Integer> rangeSeekBar;
	StrokeTextView durationTime;

	ViewGroup progress_brightness;
	ViewGroup progress_volume;

	/**
	 * Stored in ms after setMaxTime; the study timer raises it as playback moves forward.
	 */
	long mMaxTime; // 0.2 실제 허용된 전체강좌시청시간
	boolean mUseMaxTime; //0.3 전체강좌시청시간 사용여부
	boolean mShowing; // 5. Overlay 보여지고 있는지 여부
	boolean mFinished; // 7. 수강완료상태 여부
	boolean mPlaying; // 8. 재생중 상태 여부
	boolean mPaused; // 9. 일시정지 상태 여부
	boolean mBuffering; // 10. 버퍼링 재생이므로, 탐색(Seek) 불가능 상태 여부

	long previousStudyTime;

	/**
	 * Whether the current LMS timer has already built its first report, which picks mode start or
	 * play.
	 */
	private boolean firstLmsSend;
	private boolean mLastLMSSend;
	int mSkipTime; // 2.1 건너뛰기 시간
	long mPlaySeekPosition; // 1.1 재생 시작 위치 (ms)

	/**
	 * Lower and upper bounds for setRateDelta; mCurrentRateMax starts at RATE_MAX.
	 */
	final float RATE_MIN = 0.5f;
	final float RATE_MAX = 2.0f;
	/**
	 * Loaded from settings in SetContentsTask and saved back in stopPopup.
	 */
	float mCurrentPlayRate = 1.0f;
	float mCurrentRateMax = RATE_MAX;

	/**
	 * Study time in seconds, counted by TimesTimerTask and restored from data.studyTime.
	 */
	long mStudyTime; //4. 학습시간

	/**
	 * Both handlers are bound to the looper of the thread that builds the view, so posts from
	 * timer and network threads run there.
	 */
	Handler mAsyncTaskHandler = new Handler();
	final Handler mMediaPlayerHandler = new MediaPlayerHandler(this);
	boolean mExistSubtitles; // 수강할는(video play) 컨텐츠가 자막정보가 있는지 여부
	private PlayerMediaTimeProvider mMediaTimeProvider = new PlayerMediaTimeProvider();
	private MultiSmiTrack mSmiTrack = new MultiSmiTrack();
	private PlayerMediaTimeProvider2 mediaTimeProvider2 = new PlayerMediaTimeProvider2();
	private MediaTimeTrack mediaTimeTrack = new MediaTimeTrack();
	/**
	 * Field initializers run after super(context), so getContext() already returns the view's
	 * context here.
	 */
	SubtitlesFileManager mSubtitlesFileMgr = new SubtitlesFileManager(getContext());

	/**
	 * Each Timer owns one thread; null means stopped, and every start method either checks for
	 * null or cancels the old timer first.
	 */
	Timer timerTimes;
	Timer timerLMS;
	Timer timerDRM;
	Timer timerAuth;
	Timer mTimerRateTime;
	Timer timerDetectCapture;

	Handler handler = new Handler();
	Toast mToast;

	SurfaceHolder surfaceHolder;
	SurfaceView surfaceView;

	Uri mediaUri;
	MediaSource mediaSource;
	SimpleExoPlayer player;

	HDMIPluggedReceiver hdmiReceiver;

	MediaRouter mMediaRouter;
	MediaRouter.SimpleCallback mMediaRouterCallback;

	/**
	 * Decoded video size in pixels, set by mVideoListener and read by changeSurfaceView.
	 */
	int mVideoWidth;
	int mVideoHeight;
}
