package kr.ixtevio.lib.zoneplayer.gui.video;
import android.media.MediaPlayer;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimerTask;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.HttpUrlUtil;
import kr.ixtevio.lib.zoneplayer.util.HttpUtil;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.OkHttpResponse;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaPlayer2Activity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {
	private MediaPlayer player;
	private static ZonePlayerData data;
	int currentWbiIndex;
	private long mStudyTime;
	private long mMaxTime;
	private boolean mUseMaxTime;
	private float mCurrentPlayRate;
	private boolean mPaused;
	private boolean mPlaying;
	private boolean mFinished;
	private boolean firstLmsSend;
	private boolean mPlayCompleteDialog;
	private boolean isViewCaptureAlert;

	private class TimesTimerTask extends TimerTask {

		@Override
		public void run() {
			// 학습시간
			if (mPlaying && !mFinished && !mPaused)
				++mStudyTime;

			// 최대재생시간
			if (mUseMaxTime && !mFinished && !mPaused) {
				// Position is in milliseconds and mMaxTime only ever grows, so it keeps the
				// furthest point reached even after seeking back.
				int curPlayTime = player.getCurrentPosition();
				if (curPlayTime > mMaxTime)
					mMaxTime = curPlayTime;
			}
		}

	}

	private class DRMTimerTask extends TimerTask {
		@Override
		public void run() {
			HashMap<String, String> params = new HashMap<>();
			params.put("site-id", data.siteID);
			params.put("user-id", data.userID);
			try {
				// A blank ext-info is sent as an empty string. If encoding throws, the key is left
				// out of the request entirely.
				params.put("ext-info", data.isWbi ? URLEncoder.encode(StringUtil.isNotBlank(data.arrayListWbi.get(currentWbiIndex).extInfo) ? data.arrayListWbi.get(currentWbiIndex).extInfo : "", "UTF-8") : URLEncoder.encode(StringUtil.isNotBlank(data.extInfo) ? data.extInfo : "", "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			params.put("status", "1");
			params.put("mode", isDownloadPlay() ? "DRM" : "STREAMING");
			params.put("device-id", Lib.getDeviceUUID(getApplicationContext()));
			params.put("device-model", Lib.getModelName());
			params.put("device-os", "Android");
			params.put("os-version", Lib.getOsName());
			params.put("app-version", Lib.getAppVersionName(getApplicationContext()));

			// Up to 5 attempts, 5 seconds apart. A null or blank body counts as a failure and is
			// retried.
			for (int i = 0; i < 5; i++) {
				if (Build.VERSION.SDK_INT <= 22) {
					OkHttpResponse r = HttpUrlUtil.with().get2(data.drmURL, null, params);
					if(r != null && r.getHttpResponseBody() != null) {
						String result = new String(r.getHttpResponseBody());
						if(StringUtil.isNotBlank(result)) {
							JSONObject json;
							try {
								json = new JSONObject(result);
							} catch (JSONException e) {
								// A body that is not JSON is handed to the plain-text parser
								// instead of being treated as an error.
								parseDRMPlainResponse(result);
								return;
							}
							parseDRMResponse(json);
							return;
						}
					}
				} else {
					OkHttpResponse r = HttpUtil.with().get2(data.drmURL, null, params);
					if(r != null && r.getHttpResponseBody() != null) {
						String result = new String(r.getHttpResponseBody());
						if(StringUtil.isNotBlank(result)) {
							JSONObject json;
							try {
								json = new JSONObject(result);
							} catch (JSONException e) {
								parseDRMPlainResponse(result);
								return;
							}
							parseDRMResponse(json);
							return;
						}
					}
				}
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// Reached only after all 5 attempts fail. The error dialog is shown only when non-DRM
			// auth is not allowed.
			if(!ConfigurationManager.getAllowNonDRMAuth(getApplicationContext())) {
				dialogDRMError(null);
			}
		}
	}

	class LMSTimerTask2 extends TimerTask {
		@Override
		public void run() {
			if (data == null) return;
			if (StringUtil.isBlank(data.lmsURL)) return;
			if (player == null || mPaused || mFinished)
				return;

			if (!player.isPlaying()) return;

			// LMS이고 네트워크가 연결된 상태가 아니면 진도를 서버로 보내지 않고 저장한다.
			long duration = player.getDuration();
			long current = player.getCurrentPosition();
			// When offline during download playback, progress is saved locally and nothing is sent
			// this run.
			if (!Lib.isNetworkAvailable(getApplicationContext()) && isDownloadPlay()) {
				saveLmsData(duration, current, "play");
                return;
			}

			if (data != null) {
                // Once the play-complete dialog is up, no further progress is saved or sent.
                if (mPlayCompleteDialog) return;

                // Values go out in seconds except study time; for example, 125400 ms becomes 125.
                saveLMSInfoToLocalDB(duration / 1000, current / 1000, mStudyTime, mMaxTime / 1000);

				// 최대진도 or 시청지속시간을 넘으면 다이얼로그 표시
				if (isUseTimeLimit()) {
					// When over the limit, the dialog is shown and this run sends nothing.
					dialogUseTimeLimit(data.useLimitMessage);
					return;
				}

                HashMap<String, String> params = new HashMap<>();
                try {
					// The first request goes out as "start" and every later one as "play". The
					// flag is set before sending, so a failed first request is not resent as
					// "start".
					params.put("mode", firstLmsSend ? "play" : "start");
                    params.put("site-id", data.siteID);
					params.put("user-id", data.userID);
					params.put("ext-info", data.isWbi ? URLEncoder.encode(StringUtil.isNotBlank(data.arrayListWbi.get(currentWbiIndex).extInfo) ? data.arrayListWbi.get(currentWbiIndex).extInfo : "", "UTF-8") : URLEncoder.encode(StringUtil.isNotBlank(data.extInfo) ? data.extInfo : "", "UTF-8"));
					params.put("time-stamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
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
				if(data != null) {
					// The counters are cleared once their values are in params, so each report
					// carries only the time since the previous one.
					data.mNormalTime = 0;
					data.mRateTime = 0;
				}
				firstLmsSend = true;

				// Code "1" ends the loop and code "-1" shows an error. Any other code, a non-JSON
				// body or no body is retried, up to 5 times with 5 seconds between tries.
				for (int i = 0; i < 5; i++) {
					if (Build.VERSION.SDK_INT <= 22) {
						OkHttpResponse r = HttpUrlUtil.with().get2(data.lmsURL, null, params);
						if(ConfigurationManager.getDebug(getApplicationContext())) {
							Lib.log(params.toString());
						}
						if (r != null && r.getHttpResponseBody() != null) {
							String result = new String(r.getHttpResponseBody());
							if(ConfigurationManager.getDebug(getApplicationContext())) {
								Lib.log("response: " + result);
							}
							try {
								JSONObject json = new JSONObject(result);
								if(json.has("code")) {
									String code = json.getString("code");
									if (StringUtil.equals(code, "1")) {
										return;
									} else if (StringUtil.equals(code, "-1")) {
										if (json.has("message")) {
											String msg = json.getString("message");
											dialogDRMError(msg);
										} else {
											dialogDRMError(null);
										}
										return;
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					} else {
						OkHttpResponse r = HttpUtil.with().get2(data.lmsURL, null, params);
						if(ConfigurationManager.getDebug(getApplicationContext())) {
							Lib.log(params.toString());
						}
						if (r != null && r.getHttpResponseBody() != null) {
							String result = new String(r.getHttpResponseBody());
							if(ConfigurationManager.getDebug(getApplicationContext())) {
								Lib.log("response: " + result);
							}
							try {
								JSONObject json = new JSONObject(result);
								if(json.has("code")) {
									String code = json.getString("code");
									if (StringUtil.equals(code, "1")) {
										return;
									} else if (StringUtil.equals(code, "-1")) {
										if (json.has("message")) {
											String msg = json.getString("message");
											dialogDRMError(msg);
										} else {
											dialogDRMError(null);
										}
										return;
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}


	private class DetectCaptureTask extends TimerTask {
		private final String[] detectProcess = new String[]{"com.rsupport", "com.ahranta.android.scrd.m", "com.samsung.smartviewad", "com.samsung.smartview"};
		@Override
		public void run() {
			// After the capture alert has been shown, this timer cancels itself instead of
			// checking again.
			if(isViewCaptureAlert) {
				stopDetectCaptureTimer();
				return;
			}

			// Each running package that matches posts its own pause and dialog, so several matches
			// queue several dialogs.
			for (String pkg : detectProcess) {
				if (Lib.isRunningProcess(getApplicationContext(), pkg)) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Pausing and the dialog must run on the UI thread, not on the timer
							// thread.
							pausePlay();
							dialogCaptureDetect();
						}
					});
				}
			}
		}
	}

	private class RateTimerTask extends TimerTask {
		@Override
		public void run() {
			if(mPlaying && !mFinished && !mPaused) {
				// Each run adds 0.4 to normal time and 0.4 × rate to rate time; for example, at
				// 1.5x rate time grows by 0.6 per run.
				data.mNormalTime += 0.4f;
				data.mRateTime += (mCurrentPlayRate * 0.4f);
			}
		}
	}
}
