package kr.ixtevio.lib.zoneplayer.gui.video;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.exoplayer2.SimpleExoPlayer;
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

public class ExoPlayer2Activity extends AppCompatActivity implements BaseDialogListener,
										AuthorizationListener,
										IntentDataParserListener,
										BaseInterface,
										IntentDataDefine,
										MediaButtonIntentReceiver.HeadsetEventListener {

	/* 재생 중 LMS 서버로 학습 정보 전송 */
	class LMSTimerTask2 extends TimerTask {

		@Override
		public void run() {
			// LMS URL이 없으면 전송하지 않음.
			if (null == data || StringUtil.isBlank(data.lmsURL)) {
				return;
			}

			if (null == player || mPaused || mFinished) {
				return;
			}

			if (!player.getPlayWhenReady()) {
				return;
			}
			// lms 전송 데이터 호출.
			long totalDuration = player.getDuration();
			long currentPos = player.getCurrentPosition();

			// 네트워크가 닿지 않는 경우 다운로드 컨텐츠는 로컬에 저장.
			if (!Lib.isNetworkAvailable(getApplicationContext()) && isDownloadPlay()) {
				// When offline, downloaded content is only stored locally as "play". The local DB
				// save, the time-limit check and the server send are all skipped.
				saveLmsData(totalDuration, currentPos, "play");
				return;
			}
			if (data == null)
				return;
			if (mPlayCompleteDialog)
				return;

			// 로컬DB 저장.
			saveLMSInfoToLocalDB(totalDuration / 1000
					, currentPos / 1000
					, mStudyTime
					, mMaxTime / 1000);

			// 사용기간 제한 동영상일 경우 시간이 만료되면 체크.
			if (isUseTimeLimit()) {
				dialogUseTimeLimit(data.useLimitMessage);
				return;
			}

			OkHttpResponse okHttpResponse = null;
			HashMap<String, String> data1 = new HashMap<>();
			try {
				// The first request of this activity is sent as "start" and every later one as
				// "play". The flag is set before the request loop, so a start request that fails
				// all five attempts is still followed by "play".
				data1.put("mode", firstLmsSend ? "play" : "start");
				data1.put("site-id", data.siteID);
				data1.put("user-id", data.userID);
				data1.put("ext-info",
						URLEncoder.encode(data.isWbi
										? StringUtil.isNotBlank(data.arrayListWbi.get(currentWbiIndex).extInfo)
										? data.arrayListWbi.get(currentWbiIndex).extInfo
										: ""
										: (StringUtil.isNotBlank(data.extInfo)
										? data.extInfo
										: ""),
								"UTF-8"));
				data1.put("time-stamp",
						new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
				// Milliseconds are truncated to whole seconds, so 125900 ms is sent as "125".
				data1.put("duration-time", String.valueOf(totalDuration / 1000));
				data1.put("play-cur-time", String.valueOf(currentPos / 1000));
				data1.put("normal-time", String.valueOf(getNormalTime()));
				data1.put("rate-time", String.valueOf(getRateTime()));
				data1.put("bookmark-list", makeBookmarkList());
				data1.put("rate", Lib.formatRateString(mCurrentPlayRate));
				data1.put("device-id", Lib.getDeviceUUID(getApplicationContext()));
				data1.put("device-model", Lib.getModelName());
				data1.put("device-os", "Android");
				data1.put("os-version", Lib.getOsName());
				data1.put("app-version", Lib.getAppVersionName(getApplicationContext()));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// 시간 초기화.
			if (data != null) {
				// The interval counters are cleared right after their values are copied into the
				// request. If every attempt fails, that interval is not sent again.
				data.mNormalTime = 0;
				data.mRateTime = 0;
			}


			// 5번 시도하고 실패면 종료.
			int cnt = 0;
			JSONObject json = null;
			String responseValue = null;
			firstLmsSend = true;
			// This makes at most five attempts. Code "1" ends the loop, and code "-1" shows the
			// DRM error and stops. A missing body, unparsable JSON or any other code waits 5 s and
			// retries, so one run can block this timer thread for about 25 s.
			do {

				/* API 22 이하는 HttpUrlUtil 사용 */
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
					okHttpResponse = HttpUrlUtil.with().get2(data.lmsURL, null, data1);
				} else {
					okHttpResponse = HttpUtil.with().get2(data.lmsURL, null, data1);
				}

				if (ConfigurationManager.getDebug(getApplicationContext()))
					Lib.log(data1.toString());
				if (null == okHttpResponse) {
					try {
						Thread.sleep(5000L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}

				byte[] postResult = okHttpResponse.getHttpResponseBody();

				if (null == postResult) {
					try {
						Thread.sleep(5000L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}

				responseValue = new String(postResult);
				if (ConfigurationManager.getDebug(getApplicationContext()))
					Lib.log("response: " + responseValue);
				try {
					json = new JSONObject(responseValue);
					if (json.has("code")) {
						String code = json.getString("code");
						if (StringUtil.equals(code, "1")) {
							break;
						} else if (StringUtil.equals(code, "-1")) {
							if (json.has("message")) {
								String message = json.getString("message");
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
					Thread.sleep(5000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			} while (++cnt < 5);

		}

	}

	/* 학습 시간 및 최대 재생 위치 갱신 */
	private class TimesTimerTask extends TimerTask {

		@Override
		public void run() {

			if (mPlaying && !mFinished && !mPaused) {
				mStudyTime++;
			}

			// 현재 지난 타임 계산.
			if (mUseMaxTime && !mFinished && !mPaused) {
				// mMaxTime stays in milliseconds and is divided by 1000 only when saved.
				int time = (int) player
						.getCurrentPosition();
				if (time > mMaxTime) {
					mMaxTime = time;
				}
			}
		}
	}

	/* 정상 배속 시간과 배속 적용 시간 누적 */
	private class RateTimerTask extends TimerTask {

		@Override
		public void run() {

			if (mPlaying && !mFinished && !mPaused) {
				// Each run adds 0.4 to normal time and rate × 0.4 to rate time. At 1.5x, that is
				// 0.4 and 0.6.
				data.mNormalTime += 0.4F;
				data.mRateTime += mCurrentPlayRate * 0.4F;
			}
		}
	}

	/* 화면 공유/미러링 프로세스 실행 감지 */
	private class DetectCaptureTask extends TimerTask {
		private final String[] detectProcess = {"com.rsupport", "com.ahranta.android.scrd.m", "com.samsung.smartviewad", "com.samsung.smartview"};

		@Override
		public void run() {

			// Once the capture alert has been shown, this task cancels its own timer.
			if (isViewCaptureAlert) {
				stopDetectCaptureTimer();
				return;
			}

			for (String process : detectProcess) {
				if (Lib.isRunningProcess(getApplicationContext(), process)) {
					// Pausing and showing the dialog must run on the UI thread, because this task
					// runs on the timer's thread.
					runOnUiThread(new Runnable() {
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

	private boolean mPaused;
	private boolean mUseMaxTime;
	private boolean mFinished;

	private boolean firstLmsSend;
	private boolean isViewCaptureAlert;
	private long mStudyTime;
	private long mMaxTime;
	private static ZonePlayerData data;

	private float mCurrentPlayRate;
	private boolean mPlaying;
	SimpleExoPlayer player;
	int currentWbiIndex;

	private boolean mPlayCompleteDialog;
}
