package kr.ixtevio.lib.zoneplayer.gui.video;
import android.os.AsyncTask;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.LMSDTO;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.download.LMSDBHelper;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.SingleChoiceDialogListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.HttpUrlUtil;
import kr.ixtevio.lib.zoneplayer.util.HttpUtil;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.OkHttpResponse;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.PlayerDialog;
import kr.ixtevio.lib.zoneplayer.widget.SingleChoiceDialog;
import kr.ixtevio.lib.zoneplayer.widget.SubtitlesLangAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class ExoPlayer2Activity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {

	private boolean mPlayCompleteDialog;

	private float mCurrentPlayRate;
	private long mStudyTime;

	private boolean mPlaying;

	private SubtitlesLangAdapter mSubtitlesAdapter;
	private long mMaxTime;

	Timer timerTimes;

	int currentWbiIndex;
	int videoQualityIndex;

	private static ZonePlayerData data;

	private PlayerDialog dialog;

	private boolean isViewMiracastAlert;
	private boolean isViewCaptureAlert;
	Timer timerDRM, timerLMS, timerAuth, timerDetectCapture;
	private boolean sentLastLms;
	private boolean firstLmsSend;
	private boolean mNetworkChangeAlert;
	boolean isViewDialog = false;

	private final SingleChoiceDialogListener mDecoderSettingListener;
	private final SingleChoiceDialogListener videoQualityListener;

	// Pauses playback when a known screen mirroring or recording app is running
	private class DetectCaptureTask extends TimerTask {
		private final String[] detectProcess = {"com.rsupport", "com.ahranta.android.scrd.m", "com.samsung.smartviewad", "com.samsung.smartview"};

		@Override
		public void run() {
			if (isViewCaptureAlert) {
				stopDetectCaptureTimer();
				return;
			}

			for (String process : detectProcess) {

				// Several matching processes post several runnables. The flag in
				// dialogCaptureDetect keeps the dialog to one showing.
				if (Lib.isRunningProcess(getApplicationContext(), process)) {
					runOnUiThread(new Runnable() {
						public void run() {
							pausePlay();
							dialogCaptureDetect();
						}
					});
				}
			}
		}
	}

	private void startDetectCaptureTimer() {

		// When capture is allowed, detection never starts.
		if (ConfigurationManager.getAllowCapture(getApplicationContext())) {
			return;
		}

		// A second start while the timer exists does nothing.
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
		@Override
		public void run() {
			// No auth request is made without data, after the completion dialog, or once finished.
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
		// The flag is set even when the timer already exists, so a later start resumes counting.
		mPlaying = true;
		if (timerTimes == null) {
			timerTimes = new Timer();
			timerTimes.schedule(new TimesTimerTask(), 1000, 1000);
		}
	}

	/**
	 * Runs every second. mStudyTime counts seconds spent playing and not paused. mMaxTime keeps
	 * the furthest position reached, in milliseconds.
	 */
	private class TimesTimerTask extends TimerTask {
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
						// The position in milliseconds is cast to int.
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
		// A total of 0 turns periodic LMS reporting off. Any timer already running is left in
		// place.
		if (total == 0) {
			return;
		}
		// Cancel any earlier LMS timer first so only one schedule sends at a time.
		if (timerLMS != null) {
			timerLMS.cancel();
			timerLMS = null;
		}
		firstLmsSend = false;
		timerLMS = new Timer();
		if (total < 10) {
			total = 10;
		}
		// The first LMS report goes out at once, then every total seconds, never faster than every
		// 10 s (total 4 gives a 10000 ms period). The delay argument is not used here.
		timerLMS.schedule(new LMSTimerTask2(), 0, total * 1000);
	}

	private void stopLMSSend() {
		if (timerLMS != null) {
			timerLMS.cancel();
			timerLMS = null;
		}
	}

	private void startDRMSend(long dalay, long total) {
		timerDRM = new Timer();
		// A total of 0 sends one DRM check after the delay. Otherwise checks repeat, no faster
		// than every 10 s.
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

	private void startAuth(long dalay, long total) {
		// Cancel any earlier auth timer first so repeated starts never stack schedules.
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

	/**
	 * Stores one LMS record in the local database on a new thread. Times go from milliseconds to
	 * seconds, so 125400 ms is stored as 125.
	 */
	private void saveLmsData(final long duration, final long current, final String mode) {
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

				// After the insert the normal and rate counters start again from zero.
				if (data != null) {
					data.mNormalTime = 0;
					data.mRateTime = 0;
				}
			}
		});
		thread.start();
	}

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
		// Set before any sending, so a later call returns early even if this send fails. Zero or
		// negative times return above without setting it, so a later call can still report.
		sentLastLms = true;

		// With no network during download playback, the end report is stored locally instead of
		// sent.
		if (!Lib.isNetworkAvailable(getApplicationContext())) {
			if (isDownloadPlay()) {
				saveLmsData(duration, current, "end");
				return;
			}
		}

		new Thread(new Runnable() {
			public void run() {
				// The local record is written before the URL check, so it is kept even when there
				// is no LMS URL.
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
					// For a file list, ext-info comes from the entry at the given index; otherwise
					// the shared value is used. A blank value is sent as an empty string,
					// URL-encoded as UTF-8.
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

				// The counters are cleared once the parameters are built, before sending, so a
				// failed send does not restore them.
				if (data != null) {
					data.mNormalTime = 0;
					data.mRateTime = 0;
				}

				// Up to 5 attempts, 5 s apart. Code "1" ends the loop, and code "-1" shows the
				// server message and stops. Any other reply, a reply that does not parse, or no
				// reply tries again.
				final int retryConn = 5;
				for (int j = 0; j < retryConn; j++) {
					OkHttpResponse response;
					// API 22 and below use the HttpUrlUtil client. Newer releases use HttpUtil.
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
		new Thread(new Runnable() {

			@Override
			public void run() {
				requestAuth("start");
			}
		}).start();
		// Periodic "play" checks begin 60 s after this call and repeat every 60 s.
		startAuth(60, 60);
	}

	void requestAuthEnd() {
		// Stop the periodic timer before sending "end" so it schedules no further "play" requests.
		stopAuth();
		new Thread(new Runnable() {
			@Override
			public void run() {
				requestAuth("end");
			}
		}).start();
	}

	private void dialogFinishDialog() {
		if (isFinishing()) {
			return;
		}

		dialog = PlayerDialog.getInstance(2, this);
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
	}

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

		// This alert is shown at most once while the flag stays set.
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

	private void dialogMiracastDetect() {
		if (isViewMiracastAlert) {
			return;
		}

		if (isFinishing()) {
			return;
		}

		// Playback pauses before the alert appears. The flag below stops repeat showings.
		pausePlay();

		dialog = PlayerDialog.getInstance(12, this);
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
		isViewMiracastAlert = true;
	}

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
		// After a DRM error, periodic DRM checks stop.
		stopDRMSend();
	}

	private void dialogEndReached() {
		// The index is saved before the timers stop, so the end report uses the file that was
		// playing.
		int endWbiIndex = currentWbiIndex;
		stopAllTimerScheduler("end", endWbiIndex);

		if (isFinishing()) {
			return;
		}

		// The completion dialog appears only for a file list: variant 1 while more files follow,
		// variant 0 after the last. The flag keeps it to one showing and also silences the auth
		// timer.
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

		// The content request is skipped when the activity is finishing, because of the early
		// return above.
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
		SingleChoiceDialog dialog = SingleChoiceDialog.getInstance(1, videoQualityIndex, data.arrayListMrl, videoQualityListener);
		dialog.show(getSupportFragmentManager(), "SINGLE_CHOICE_DIALOG");
	}
}
