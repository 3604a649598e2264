package kr.ixtevio.lib.zoneplayer.gui.video;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.data.BookmarkSimpleList;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.MrlData;
import kr.ixtevio.lib.zoneplayer.data.Wbi;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.EditTextDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.SingleChoiceDialogListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.HttpUrlUtil;
import kr.ixtevio.lib.zoneplayer.util.HttpUtil;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.OkHttpResponse;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.BookmarkAdapter;
import kr.ixtevio.lib.zoneplayer.widget.EditTextDialog;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.PlayerDialog;
import kr.ixtevio.lib.zoneplayer.widget.SingleChoiceDialog;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;
import kr.ixtevio.lib.zoneplayer.widget.WbiAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class ExoPlayer2Activity extends AppCompatActivity implements
		BaseDialogListener, AuthorizationListener, IntentDataParserListener,
		BaseInterface, IntentDataDefine,
		MediaButtonIntentReceiver.HeadsetEventListener {

	private View mMore;

	private PopupWindow pwWbi;
	private PopupWindow mPwBookmark;
	private PopupWindow mPwMoreMenu;

	private TextView mRate;

	private ImageView mPlayPause;

	// widget
	private StrokeTextView mTime;

	private Timer mTimerRateTime;

	private boolean mPlaying;
	private boolean mPaused;
	private boolean sentLastLms;

	// skip
	private int mSkipTime;

	// volume
	protected Dialog mVolumeDialog;
	protected ImageView mDialogVolumeImageView;
	protected TextView mDialogVolumeTextView;
	protected ProgressBar mDialogVolumeProgressBar;

	// brightness
	protected Dialog mBrightnessDialog;
	protected ImageView mDialogBrightnessImageView;
	protected TextView mDialogBrightnessTextView;
	protected ProgressBar mDialogBrightnessProgressBar;

	private long mMaxTime;
	private boolean mUseMaxTime;

	// Guide Data
	private static ZonePlayerData data;

	private long mStudyTime;
	private float mCurrentPlayRate;

	int currentWbiIndex;

	private String mCurrentSourceURL;

	private ContentsDatabase2 cb;

	SimpleExoPlayer player;
	MediaSource mediaSource;

	private ListView listViewWbi;
	private WbiAdapter wbiAdapter;
	private View wbiList;
	private BookmarkAdapter mBookmarkAdapter;
	private View mBookmarkList;
	private BookmarkSimpleList mBookmarkSimpleList;
	private PlayerDialog dialog;
	private Toast mToast;

	private final EditTextDialogListener mSkipSettingListener;

	/**
	 * Pauses playback before showing the limit dialog, so the video does not keep running behind
	 * it. A blank message falls back to the default limit text.
	 */
	void dialogUseTimeLimit(String limitMessage) {
		if(isFinishing()) {
			return;
		}
		pausePlay();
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

	private final SingleChoiceDialogListener mRotationSettingListener;

	private void dialogRotationSetting() {
		if(isFinishing()) {
			return;
		}
		SingleChoiceDialog dialog = SingleChoiceDialog.getInstance(2, ConfigurationManager.getRotation(getApplicationContext()), mRotationSettingListener);
		dialog.show(getSupportFragmentManager(), "SINGLE_CHOICE_DIALOG");
	}

	/**
	 * Maps the stored setting 0, 1 and 2 to free, landscape and portrait orientation. Any other
	 * value leaves the current orientation unchanged.
	 */
	private void setRotation(int rotation) {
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

	private final Handler playerHandler;

	/**
	 * The bookmark list must not be null. It is cleared first, so calling this again replaces the
	 * entries instead of adding to them.
	 */
	private void initList(ArrayList<BookmarkData> listBookmark, ArrayList<Wbi> listWbi) {
		mBookmarkSimpleList.clear();
		if(listBookmark.size() > 0) {
			for(BookmarkData bd : listBookmark) {
				// An entry that throws NumberFormatException is skipped and the remaining entries
				// are still loaded.
				try {
					mBookmarkSimpleList.add(bd);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}

		if(listWbi != null && listWbi.size() > 0) {
			wbiAdapter.setList(listWbi);
			// wbiStartIndex must be numeric here, because parseInt throws on anything else. A null
			// or empty Wbi list leaves the adapter as it was.
			wbiAdapter.setCurrentIndex(Integer.parseInt(data.wbiStartIndex));
			wbiAdapter.notifyDataSetChanged();
		}
	}

	private void addBookmark() {
		// At most 20 bookmarks are allowed. The same number is passed into the warning text.
		if(mBookmarkSimpleList.size() == 20) {
			toast(String.format(getResources().getString(R.string.toast_message_over_bookmark_max), 20));
			return;
		}
		long current = player.getCurrentPosition();
		BookmarkData item = new BookmarkData();
		item.title = getResources().getString(R.string.bookmark);
		// Stored in whole seconds and truncated, so a position of 65432 ms becomes "65".
		item.startTime = Long.toString(current/1000);
		item.flag = Integer.toString(1);
		if(data != null) {
			data.arrayListBookmark.add(item);
		}
		// A false result from add is reported as a duplicate bookmark. Nothing is written to the
		// database or the adapter in that case.
		if(mBookmarkSimpleList.add(item)) {
			toast(getResources().getString(R.string.toast_message_add_bookmark));
			// Downloaded content also keeps its bookmarks in the local database, keyed by the
			// numeric fileID. A non-numeric ID skips that write.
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
		if(data != null) {
			data.arrayListBookmark.remove(item);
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
		if (player != null) {
			// Acts only when the play state actually changes, so the morph animation is not
			// replayed. The UI work is posted with runOnUiThread, so this can be called from a
			// non-UI thread.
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
		if(player != null) {
			// Same guard as resumePlay: a second pause does nothing.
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
		// mSkipTime is in seconds. The result is clamped at 0, so a 10 s skip from 7000 ms seeks
		// to 0 instead of -3000.
		int position = (int) (player.getCurrentPosition() - mSkipTime * 1000);
		if (position < 0) {
			position = 0;
		}
		seekTo(position);
		setOverlayProgress();
		mTime.setText(Lib.millisToString(position));
	}

	private void fastForward() {
		final int tmpPosition = (int) (player.getCurrentPosition() + mSkipTime * 1000);
		// When a max time is set, a jump past it lands exactly on mMaxTime and only shows a toast.
		// The overlay and time label are not updated in that branch.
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
		// The activity is finished before the store page is opened, so the user does not return to
		// this player.
		finishActivity();
		final Uri uri = Uri.parse(getResources().getString(R.string.url_play_store) + getPackageName());
		final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	private void setMaxTime(String maxTime) {
		mUseMaxTime = true;
		try {
			// Converts seconds to milliseconds, for example "120" becomes 120000. An unparsable
			// value still turns the limit on, with a max of 0.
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
		// Cancels the previous toast so that quick messages replace each other instead of queuing.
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

		// Must be called only once the player knows a video format.
		width = player.getVideoFormat().width;
		height = player.getVideoFormat().height;
		return "" + width + " x " + height;
	}

	private String getPlayerInfo() {
		return Lib.getAppName(getApplicationContext()) + " " + Lib.getAppVersionName(getApplicationContext()) + " ";
	}

	private void setPlayReady(String mrl, long time) {
		DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
		DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(getApplicationContext(),
				Util.getUserAgent(getApplicationContext(), "zoneplayer"),
				bandwidthMeter);
		mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(mrl));

		player.prepare(mediaSource);
		mRate.setText("X " + Lib.formatRateString(mCurrentPlayRate));
		// A speed is applied only when it differs from normal, and a failure there leaves playback
		// at the default speed.
		if(mCurrentPlayRate != 1.0f) {
			try {
				setPlaybackParams(mCurrentPlayRate);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Seeks only for a positive start time. In that case mPaused decides whether playback
		// starts or stays paused with the play icon shown. mPaused and sentLastLms are then reset
		// for the new source.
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
		mPaused = false;
		sentLastLms = false;
		setSubtitlesBundles2();
	}

	/**
	 * Characters in this set, plus the unreserved ones, are left alone. Keeping '%' means existing
	 * escapes are not encoded twice, so "a b/%20" becomes "a%20b/%20".
	 */
	public String parseEncodedURL(String url) {
		String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";
		return Uri.encode(url, ALLOWED_URI_CHARS);
	}

	String getNormalTime() {
		return Lib.formatRateString(data.mNormalTime);
	}

	String getRateTime() {
		return Lib.formatRateString(data.mRateTime);
	}

	public void showOverlayPermissionWindow() {
		Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + getPackageName()));
		// Request code 9999 identifies this request when the result comes back.
		startActivityForResult(intent, 9999);
	}

	private void startRateTimer() {
		// Any running timer is stopped first, so only one RateTimerTask ever runs.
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

	/**
	 * Runs on the Timer thread every 400 ms while playback is active. Normal time grows by real
	 * seconds and rate time grows by speed times seconds. At 1.5x, ten ticks add 4.0 to normal
	 * time and 6.0 to rate time.
	 */
	private class RateTimerTask extends TimerTask {
		@Override
		public void run() {
			if (mPlaying && !mFinished && !mPaused) {
				data.mNormalTime += 0.4F;
				data.mRateTime += mCurrentPlayRate * 0.4F;
			}
		}
	}

	void requestAuth(String status) {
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

		// API 22 and below use HttpUrlUtil and newer versions use HttpUtil. The two branches are
		// otherwise identical.
		if(Build.VERSION.SDK_INT <= 22) {
			HttpUrlUtil http = HttpUrlUtil.with();
			okhttpres = http.get2(authURL, null, params);
			if (okhttpres != null && okhttpres.getHttpResponseBody() != null) {
				String responseBody = new String(okhttpres.getHttpResponseBody());
				if (ConfigurationManager.getDebug(getApplicationContext())) {
					Lib.log(responseBody);
				}
				// A missing or blank body, or JSON that does not parse, ends the request without
				// calling parseDRMResponse.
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
		// A limit of 0 or less disables the check. Otherwise mStudyTime / 60 is compared with the
		// limit, so a limit of 30 with mStudyTime 1860 gives 31 and returns true.
		return data.limitUseTime > 0 && data.limitUseTime < mStudyTime / 60.0F;
	}

	private void setContentsByVideoQuality(MrlData mrlData) {
		mCurrentSourceURL = mrlData.url;
		// A quality change resumes from the stored pause position, while a Wbi change always
		// starts at 0.
		preparePlayBack(mCurrentSourceURL, Long.toString(ConfigurationManager.getPauseProgress(getApplicationContext())));
	}

	private void setContentsByWbiIndex(Wbi wbi) {
		mCurrentSourceURL = wbi.url;
		preparePlayBack(mCurrentSourceURL, "0");
	}

	private void showBrightnessDialog(int due, int delay) {
		// The dialog is inflated once and then reused.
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

		// Clamped to 0..100 for the label and the progress bar.
		if (due > 100) {
			due = 100;
		} else if (due < 0) {
			due = 0;
		}

		mDialogBrightnessImageView.setBackgroundResource(R.drawable.ic_wb_sunny_white);
		mDialogBrightnessTextView.setText(due + "%");
		mDialogBrightnessProgressBar.setProgress(due);

		// Clearing the pending message first means the hide message fires `delay` ms after the
		// last change, not after the first.
		playerHandler.removeMessages(4);
		playerHandler.sendEmptyMessageDelayed(4, delay);
	}

	private void dismissBrightnessDialog() {
		if (mBrightnessDialog != null)
			mBrightnessDialog.dismiss();
	}

	private void showVolumeDialog(int due, int delay) {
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

		// The icon is chosen before clamping, so any value of 0 or less shows the muted icon.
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

}
