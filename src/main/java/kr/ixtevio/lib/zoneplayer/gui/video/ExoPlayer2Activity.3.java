package kr.ixtevio.lib.zoneplayer.gui.video;

import android.content.ComponentName;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaRouter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media.session.MediaButtonReceiver;
import com.google.android.exoplayer2.SimpleExoPlayer;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.Wbi;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.RangeSeekBar;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;
import kr.ixtevio.lib.zoneplayer.widget.WbiAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class ExoPlayer2Activity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {
	private ContentsDatabase2 cb;
	private static ZonePlayerData data;
	private static boolean PRESSED_SPACE_BAR = false;
	int currentWbiIndex;
	float playerBrightness;
	SimpleExoPlayer player;
	PowerManager.WakeLock wakeLock;
	private boolean mPlaying;
	private float mVol;
	private boolean mShowing;
	private int mAudioMax;
	boolean isViewDialog;
	private boolean mPaused;
	private DisplayMetrics mScreen;
	private int mScreenWidth;
	private int mScreenHeight;
	private WbiAdapter wbiAdapter;
	private boolean isViewScale;
	private View mBackgroundLayout;
	private String mCurrentSourceURL;
	private boolean mNetworkChangeAlert;
	private SurfaceView surfaceView;
	private boolean mPlayCompleteDialog;
	private boolean sentLastLms;
	private ImageView mPlayPause;
	boolean needHoldPlayer;
	private PopupWindow mPwMoreMenu;
	private boolean mLocked;
	private StrokeTextView mTitle;
	private RangeSeekBar<Integer> mSeekBar;
	private AudioManager mAudioManager;
	private MediaRouter mMediaRouter;
	private MediaSessionCompat mMediaSessionCompat;
	private int mUiVisibility;
	private final Handler playerHandler;
	private final MediaSessionCompat.Callback mMediaSessionCallback2;

	private void initMediaSession() {
		final ComponentName mbr = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);
		mMediaSessionCompat = new MediaSessionCompat(getApplicationContext(), "Tag", mbr, null);
		mMediaSessionCompat.setCallback(mMediaSessionCallback2);
		// These flags let the session receive hardware media buttons and transport controls
		// through the callback.
		mMediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
		mMediaSessionCompat.setActive(true);
	}

	/**
	 * Stored in a static field, so the data must be set before the activity starts and is shared
	 * by every instance.
	 */
	public static void setContentsData(ZonePlayerData playerData) {
		data = playerData;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_media_player_2);
		initMediaSession();
		initView();
		initAnimation();
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The maximum is cached once and used as the upper bound for D-pad volume changes.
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
						// IMMERSIVE_STICKY exists only from KitKat, so older releases get the
						// plain hide flags.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
							id |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
						getWindow().getDecorView().setSystemUiVisibility(id);
					}
				}
			});
		} else {
			getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					// Repeated reports of the same visibility are ignored. The overlay is shown
					// only when the bars become visible, no overlay is up, and the activity is not
					// finishing.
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
		super.onPause();
		if (mMediaRouter != null)
			mediaRouterAddCallback(false);
		stopAllTimerScheduler("close", currentWbiIndex);
		mPaused = true;
		mPlaying = false;
		if (surfaceView != null)
			surfaceView.setVisibility(View.GONE);
		// The player is kept across a pause only when needHoldPlayer is set.
		if (!needHoldPlayer && player != null) {
			player.release();
			player.seekTo(0);
		}
		if (wakeLock != null) {
			wakeLock.release();
		}
		ConfigurationManager.setPlayerBrightness(getApplicationContext(), playerBrightness);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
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
			wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "zone-player");
			wakeLock.acquire();
		}
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = ConfigurationManager.getPlayerBrightness(getApplicationContext(), lp.screenBrightness);
		// The field is seeded from the stored brightness, falling back to the window's current
		// value, so onPause saves a meaningful value.
		playerBrightness = lp.screenBrightness;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		completeDestroy();
		// The session is released after completeDestroy and then nulled, so the release happens
		// only once.
		if (mMediaSessionCompat != null) {
			mMediaSessionCompat.release();
			mMediaSessionCompat = null;
		}
	}

	@Override
	public void onBackPressed() {
		// While the controls are locked, back does nothing.
		if (!mLocked)
			dialogFinishDialog();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The surface is rescaled on a configuration change only while isViewScale is false.
		if (!isViewScale)
			initSurfaceScale();
		playerHandler.sendEmptyMessage(3);
		if (mPwMoreMenu != null && mPwMoreMenu.isShowing())
			mPwMoreMenu.dismiss();
		// Rotation swaps width and height, so both are read again.
		mScreenWidth = getResources().getDisplayMetrics().widthPixels;
		mScreenHeight = getResources().getDisplayMetrics().heightPixels;
	}

	@Override
	@SuppressWarnings("deprecation")
	public boolean onTrackballEvent(MotionEvent event) {
		showOverlay(8000);
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Lib.log("keyCode: " + keyCode + ", event: " + event.toString());
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
				// Ctrl or Shift with Up is handled in onKeyDown as brightness or rate, so the
				// key-up is consumed here and does not also change the volume.
				if (event.isCtrlPressed() || event.isShiftPressed())
					return true;
				mBackgroundLayout.requestFocus();
				showOverlay(8000);
				mVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				mVol += 1;
				// The volume is read from AudioManager on every press, so changes made elsewhere
				// are respected. It is then clamped to 0..mAudioMax: with a maximum of 15,
				// pressing up at 15 stays at 15, and pressing down at 0 stays at 0.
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
				// The static flag lets one space press toggle playback until it is cleared;
				// removing any pending message 18 first keeps a single delayed message, due 4
				// seconds after the latest accepted press.
				if (!PRESSED_SPACE_BAR && event.getScanCode() == 57) {// 57 = scan code of the space key
					PRESSED_SPACE_BAR = true;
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
		float brightness = 0.06f;
		WindowManager.LayoutParams lp;
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
				if (event.isShiftPressed()) {
					lp = getWindow().getAttributes();
					// Each Shift+Up step adds 0.06, and the floor of 0.01 keeps the window from a
					// zero override. If the attribute is still the default -1, the first step
					// gives -0.94, which is raised to 0.01.
					lp.screenBrightness = Math.min(Math.max(lp.screenBrightness + brightness, 0.01f), 1);
					// The value is kept in a field so onPause can store it through
					// ConfigurationManager.
					playerBrightness = lp.screenBrightness;
					getWindow().setAttributes(lp);
					// The brightness is shown on a 0 to 15 scale: 1.0 shows 15, and 0.5 shows 8
					// because 7.5 rounds up.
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
				return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch is consumed here, so touches on this activity never reach the default
		// handling.
		return true;
	}

	// state: which dialog was closed, result: the button that closed it
	@Override
	@SuppressWarnings("deprecation")
	public void onDialog(int state, int code, int result) {
		isViewDialog = false;

		if (state == 1) {
			// For state 1, result 1 restarts initialization; any other result closes the player.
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
					// The index is advanced before the lookup, so the title shows the next item as
					// 1-based: index 2 of a 5-item list reads "(3/5)".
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
			switch (result) {
				case 1:
					preparePlayBack(mCurrentSourceURL, data.playCurTime);
					break;
				case -1:
					preparePlayBack(mCurrentSourceURL, "0");
					break;
				default:
					// sentLastLms is set before finishing, so it is already true while
					// finishActivity runs.
					sentLastLms = true;
					finishActivity();
					break;
			}
		}

		else if (state == 7) {
			mNetworkChangeAlert = false;
			if (result != 1)
				finishActivity();
			else
				resumePlay();
		}

		else if (state == 8) {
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
			// Any state not listed above finishes only when result is 1.
			sentLastLms = true;
			finishActivity();
		}
	}

	@Override
	public void onAuthorization(String result) {
		// A blank response is ignored. A response that is not valid JSON goes to the plain-text
		// parser instead.
		if (StringUtil.isNotBlank(result)) {
			JSONObject jsonRes = null;
			try {
				jsonRes = new JSONObject(result);
			} catch (JSONException e) {
				e.printStackTrace();
				parseAuthPlainResponse(result);
				return;
			}
			// This call sits outside the try, so exceptions it throws are not treated as a parse
			// failure.
			parseAuthResponse(jsonRes);
		}
	}

	@Override
	public void onParseMessage(int code, String message) {
		dialogError(code, message);
	}

	@Override
	public void onMediaButtonTabbed(String action, int state, int keyCode, int keyAction) {
		if (player != null) {
			// A becoming-noisy broadcast only pauses and never resumes playback.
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
}
