package kr.ixtevio.lib.zoneplayer.gui.video;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatActivity;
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
import kr.ixtevio.lib.zoneplayer.data.BookmarkSimpleList;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.LMSDTO;
import kr.ixtevio.lib.zoneplayer.data.Wbi;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.gui.download.LMSDBHelper;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.EditTextDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.SingleChoiceDialogListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.HttpUrlUtil;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.OkHttpResponse;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.BookmarkAdapter;
import kr.ixtevio.lib.zoneplayer.widget.EditTextDialog;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.PlayerDialog;
import kr.ixtevio.lib.zoneplayer.widget.SingleChoiceDialog;
import kr.ixtevio.lib.zoneplayer.widget.SubtitlesLangAdapter;
import kr.ixtevio.lib.zoneplayer.widget.WbiAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaPlayerActivity extends AppCompatActivity implements
		BaseDialogListener, AuthorizationListener,
		IntentDataParserListener, BaseInterface, IntentDataDefine,
		MediaButtonIntentReceiver.HeadsetEventListener {

	boolean isViewDialog = false;

	private static ZonePlayerData data;
	private WbiAdapter wbiAdapter;
	int currentWbiIndex;

	// Media Part
	private MediaPlayer player;

	// 재생시간
	private long mMaxTime; // 최대 재생시간
	private long mStudyTime; // 학습시간

	private PlayerDialog dialog; // AlertDialog

	// Bookmark Part
	private BookmarkAdapter mBookmarkAdapter;
	private BookmarkSimpleList mBookmarkSimpleList;
	private ContentsDatabase2 cb;

	// Caption Part
	private SubtitlesLangAdapter mSubtitlesAdapter;

	// Dialog Part
	private boolean mPlayCompleteDialog;

	// Timer Part
	int videoQualityIndex;
	Timer timerLMS, timerDRM, timerAuth;
	private boolean firstLmsSend;
	private boolean sentLastLms;

	private class AuthTimerTask extends TimerTask {
		@Override
		public void run() {
			// Skipped once the completion dialog has been shown or the activity is finished.
			if ((data != null) && (!mPlayCompleteDialog && !mFinished)) {
				requestAuth("play");
			}
		}
	}

	/**
	 * Only one LMS timer runs at a time; any earlier one is cancelled. A period of 0 disables
	 * sending. The first run starts immediately.
	 */
	private void startLMSSend(long firstPeriod, long period) {
		if (period == 0) {
			return;
		}

		if (timerLMS != null) {
			timerLMS.cancel();
			timerLMS = null;
		}

		firstLmsSend = false;
		
		timerLMS = new Timer();

		// 최소한 10초 보장
		if (period < 10) {
			period = 10;
		}
		
		timerLMS.schedule(new LMSTimerTask2(), 0, period * 1000);
	}

	private void stopLMSSend() {
		if (timerLMS != null) {
			timerLMS.cancel();
			timerLMS = null;
		}
	}

	private void startDRMSend(long firstPeriod, long period) {
		// firstPeriod, period: second
		timerDRM = new Timer();
		if (period == 0) {
			timerDRM.schedule(new DRMTimerTask(), firstPeriod * 1000);
		} else {
			// 최소한 10초 보장
			if (period < 10) {
				period = 10;
			}
			timerDRM.schedule(new DRMTimerTask(), firstPeriod * 1000, period * 1000);
		}
	}

	private void stopDRMSend() {
		if (timerDRM != null) {
			timerDRM.cancel();
			timerDRM = null;
		}
	}

	private void startAuth(long firstPeriod, long period) {
		// firstPeriod, period: second
		stopAuth();

		timerAuth = new Timer();
		if (period == 0) {
			timerAuth.schedule(new AuthTimerTask(), firstPeriod * 1000);
		} else {
			// 최소한 10초 보장
			if (period < 10) {
				period = 10;
			}
			timerAuth.schedule(new AuthTimerTask(), firstPeriod * 1000, period * 1000);
		}
	}

	private void stopAuth() {
		if (timerAuth != null) {
			timerAuth.cancel();
			timerAuth = null;
		}
	}

	/**
	 * Builds and stores an LMS record on a background thread. Millisecond values are stored as
	 * seconds, e.g. 125300 ms becomes 125.
	 */
	private void saveLmsData(final long mDuration, final long mCurTime, final String mode) {
		new Thread(new Runnable() {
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
				lmsDTO.setDurationTime((int) (mDuration / 1000));
				lmsDTO.setCurrentTime((int) (mCurTime / 1000));
				lmsDTO.setProgressTime((int) (mMaxTime / 1000));
				lmsDTO.setNormalTime(getNormalTime());
				lmsDTO.setRateTime(getRateTime());
				lmsDTO.setBookmarkList(makeBookmarkList());
				lmsDTO.setRate(String.valueOf(1.0));
				// videoQualityIndex must be a valid index into arrayListMrl.
				lmsDTO.setVideoQuality(data.arrayListMrl.get(videoQualityIndex).title);

				lmsDTO.setSubtitlesTitle(mSubtitlesAdapter.getItem(data.subtitlesIndex));
				lmsDTO.setDeviceInfo(Lib.getDeviceUUID(getApplicationContext()));
				lmsDTO.setEndTimeStamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

				final int ret = LMSDBHelper.with(getApplicationContext()).insert(lmsDTO);
				if (ConfigurationManager.getDebug(getApplicationContext())) {
					runOnUiThread (new Runnable() {
						@Override
						public void run() {
							Lib.log("LMSDBHelper.insert: " + ret);
						}
					});
				}

				// normal, rate time 초기화
				if (data != null) {
					data.mNormalTime = 0;
					data.mRateTime = 0;
				}
			}
		}).start();
	}

	/**
	 * Sends the final "end" LMS report at most once per activity instance. Duration and position
	 * come in milliseconds and are sent in seconds.
	 */
	private void startSingleLMSSend(final int endWbiIndex, final long duration, final long current) {
		// 단일 LMS 전송은 한번만 전송되어야 함
		if (sentLastLms) {
			return;
		}

		if (data == null) {
			return;
		}
		
		if ((duration <= 0) || (current <= 0)) {
			return;
		}

		// The flag is set only after the guards, so a call with no data or with zero duration or
		// position does not use up the single end report.
		sentLastLms = true;

		// When offline during download playback, the end record is stored locally in "end" mode
		// instead of being sent.
		if (!Lib.isNetworkAvailable(getApplicationContext()) && isDownloadPlay()) {
			saveLmsData(duration, current, "end");
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				saveLMSInfoToLocalDB(duration / 1000, current / 1000, mStudyTime, mMaxTime / 1000);

				if (data != null && !StringUtil.isBlank(data.lmsURL)) {
					int retryLastLMSCount = 5;
					HashMap<String, String> hm = new HashMap<>();

					try {
						
						hm.put("mode", "end");
						hm.put("site-id", data.siteID);
						hm.put("user-id", data.userID);
						// With WBI playback the ext-info of the segment that ended is sent,
						// otherwise the content ext-info. A blank value is sent as an empty
						// string, URL-encoded as UTF-8.
						hm.put("ext-info", URLEncoder.encode(data.isWbi ?
								StringUtil.isNotBlank(data.arrayListWbi.get(endWbiIndex).extInfo) ?
										data.arrayListWbi.get(endWbiIndex).extInfo : "" :
								StringUtil.isNotBlank(data.extInfo) ? data.extInfo : "", "UTF-8"));
						hm.put("time-stamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
						hm.put("duration-time", String.valueOf(duration / 1000));
						hm.put("play-cur-time", String.valueOf(current / 1000));
						hm.put("normal-time", String.valueOf(getNormalTime()));
						hm.put("rate-time", String.valueOf(getRateTime()));
						hm.put("bookmark-list", makeBookmarkList());
						hm.put("rate", String.valueOf(1.0));
						hm.put("device-id", Lib.getDeviceUUID(getApplicationContext()));
						hm.put("device-model", Lib.getModelName());
						hm.put("device-os", "Android");
						hm.put("os-version", Lib.getOsName());
						hm.put("app-version", Lib.getAppVersionName(getApplicationContext()));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					// Up to 5 attempts, 5 seconds apart. Code "1" ends the loop as success, and
					// code "-1" shows the DRM error and ends it. A missing response, an unparsable
					// body or any other code leads to a retry.
					while (retryLastLMSCount > 0) {

						OkHttpResponse okHttpResponse = HttpUrlUtil.with().get2(data.lmsURL, null, hm);

						if (ConfigurationManager.getDebug(getApplicationContext())) {
							Lib.log(hm.toString());
						}

						if (okHttpResponse != null) {
							byte[] buffer = okHttpResponse.getHttpResponseBody();

							if (buffer != null) {
								String response = new String(buffer);

								if (ConfigurationManager.getDebug(getApplicationContext())) {
									Lib.log("response: " + response);
								}

								String message = "";

								try {
									JSONObject jsonObject = new JSONObject(response);

									if (jsonObject.has("code")) {
										String code = jsonObject.getString("code");

										if (StringUtil.equals(code, "1")) {
											break;
										} else if (StringUtil.equals(code, "-1")) {
											if (jsonObject.has("message")) {
												message = jsonObject.getString("message");
												dialogDRMError(message);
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
						}

						retryLastLMSCount--;

						try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}).start();
	}

	void requestAuthStart() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				requestAuth("start");
			}
		}).start();

		// period: second
		startAuth(60, 60);
	}

	void requestAuthEnd() {
		// Stopped before "end" is sent so no periodic "play" request follows it.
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

		dialog = PlayerDialog.getInstance(2,
				MediaPlayerActivity.this);
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
	}

	// 강좌 이어서 보기(대화 상자)
	private void dialogPlayContinue(String jumpTime) {
		if (isFinishing()) {
			return;
		}

		// Marks that the resume-prompt dialog has been shown.
		isViewDialog = true;
		dialog = PlayerDialog.getInstance(5,
				0, String.format(getResources().getString(
						R.string.dialog_message_continue_yes_no), jumpTime),
				MediaPlayerActivity.this);
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
	}

	private void dialogError(int errorId) {
		if (isFinishing()) {
			return;
		}

		dialog = PlayerDialog
				.getInstance(4, errorId,
						MediaPlayerActivity.this);
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
	}

	private void dialogError(int errorId, String message) {
		if (isFinishing())
			return;
		
		dialog = PlayerDialog.getInstance(4,
				errorId, message, MediaPlayerActivity.this);
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
	}

	private void dialogNetworkWarning() {
		if (isFinishing()) {
			return;
		}

		dialog = PlayerDialog.getInstance(
				1,
				MediaPlayerActivity.this);
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
	}
	
	private boolean mNetworkChangeAlert;

	private void dialogNetworkChangeAlert() {
		if (isFinishing()) {
			return;
		}
		
		// 최초 한번만 실행
		if (!mNetworkChangeAlert) {
			dialog = PlayerDialog.getInstance(
					7,
					MediaPlayerActivity.this);
			dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
			
			mNetworkChangeAlert = true;
		}
	}

	private void dialogMediaError() {
		if (isFinishing()) {
			return;
		}

		dialog = PlayerDialog.getInstance(
				9, MediaPlayerActivity.this);
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
	}
	
	private boolean isViewMiracastAlert;

	private void dialogMiracastDetect() {
		// 최초 한번만 실행
		if (isViewMiracastAlert) {
			return;
		}
		
		if (isFinishing()) {
			return;
		}

		pausePlay();

		dialog = PlayerDialog.getInstance(
				12,
				MediaPlayerActivity.this);
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
		
		isViewMiracastAlert = true;
	}
	
	private boolean isViewCaptureAlert;

	private void dialogCaptureDetect() {
		// 최초 한번만 실행
		if (isViewCaptureAlert) {
			return;
		}

		if (isFinishing()) {
			return;
		}

		pausePlay();

		dialog = PlayerDialog.getInstance(
				26,
				MediaPlayerActivity.this);
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
		
		isViewCaptureAlert = true;
	}

	private void dialogDRMError(String message) {
		if (isFinishing()) {
			return;
		}

		// 일시정지
		pausePlay();

		// A blank server message falls back to the generic DRM error text.
		if (StringUtil.isNotBlank(message)) {
			dialog = PlayerDialog.getInstance(
					21, 0, message,
					MediaPlayerActivity.this);
		} else {
			dialog = PlayerDialog
					.getInstance(21, 0,
							getResources().getString(
									R.string.dialog_message_drm_error),
							MediaPlayerActivity.this);
		}

		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
		// No further DRM checks are made after a DRM error.
		stopDRMSend();
	}

	private void dialogEndReached() {
		// Captured before the timers stop so the end report refers to the segment that just
		// finished.
		int endWbiIndex = currentWbiIndex;

		// Runs before the isFinishing check, so the end report goes out even while the activity is
		// closing.
		stopAllTimerScheduler("end", endWbiIndex);

		if (isFinishing()) {
			return;
		}

		// 시청이 완료되었습니다
		if (data.arrayListWbi != null && data.arrayListWbi.size() > 0) {
			// Variant 1 of the completion dialog is used when more WBI segments follow, and 0 on
			// the last one. Nothing is shown when there is no WBI list.
			if (currentWbiIndex < data.arrayListWbi.size() - 1) {
				// Shown only once. The same flag also stops AuthTimerTask from sending further
				// "play" requests.
				if (!mPlayCompleteDialog) {
					dialog = PlayerDialog.getInstance(
							3, 1,
							MediaPlayerActivity.this);
					dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
					mPlayCompleteDialog = true;
				}
			} else {
				if (!mPlayCompleteDialog) {
					dialog = PlayerDialog.getInstance(
							3, 0,
							MediaPlayerActivity.this);
					dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
					mPlayCompleteDialog = true;
				}
			}
		}

		// The thread pool executor keeps this task from queuing behind other AsyncTasks on the
		// default serial executor.
		new RequestContentsAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	private void dialogUpdateAlert() {
		if (isFinishing())
			return;

		dialog = PlayerDialog.getInstance(8,
				MediaPlayerActivity.this);
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
	}

	// SingleChoice
	private final SingleChoiceDialogListener mDecoderSettingListener;

	private final SingleChoiceDialogListener videoQualityListener;

	void dialogUseTimeLimit(String message) {
		if (isFinishing())
			return;

		pausePlay();

		dialog = PlayerDialog.getInstance(43,
				-1, StringUtil.isBlank(message) ? getString(R.string.dialog_use_time_limit) : message,
				MediaPlayerActivity.this);
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
	}

	private void dialogDecoderSetting() {
		if (isFinishing()) {
			return;
		}

		SingleChoiceDialog dialog = SingleChoiceDialog.getInstance(0,
				ConfigurationManager.getDecoderMode(getApplicationContext()),
				mDecoderSettingListener);
		dialog.show(getSupportFragmentManager(), "SINGLE_CHOICE_DIALOG");
	}

	private void dialogVideoQualitySetting() {
		if (isFinishing()) {
			return;
		}

		SingleChoiceDialog dialog = SingleChoiceDialog.getInstance(1,
				videoQualityIndex, data.arrayListMrl, videoQualityListener);
		dialog.show(getSupportFragmentManager(), "SINGLE_CHOICE_DIALOG");
	}

	// EditText
	private void dialogSkipSetting() {
		if (isFinishing()) {
			return;
		}

		EditTextDialog dialog = EditTextDialog
				.getInstance(2,
						mSkipSettingListener);
		dialog.show(getSupportFragmentManager(), "EDIT_TEXT_DIALOG");
	}

	private final EditTextDialogListener mSkipSettingListener;

	// SingleChoice
	private final SingleChoiceDialogListener mRotationSettingListener;

	// 화면 회전 설정
	private void dialogRotationSetting() {
		if (isFinishing()) {
			return;
		}

		SingleChoiceDialog dialog = SingleChoiceDialog.getInstance(2,
				ConfigurationManager.getRotation(getApplicationContext()),
				mRotationSettingListener);
		dialog.show(getSupportFragmentManager(), "SINGLE_CHOICE_DIALOG");
	}

	// 화면 회전 설정 check
	private void setRotation(int index) {
		// 0 follows the device, 1 locks to sensor landscape and 2 to sensor portrait. Any other
		// index leaves the orientation unchanged.
		switch (index) {
		case 0:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			break;
		case 1:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			break;
		case 2:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			break;
		default:
			break;
		}
	}

	private void initList(ArrayList<BookmarkData> listBookmark, ArrayList<Wbi> listWbi) {
		mBookmarkSimpleList.clear();

		if (listBookmark.size() > 0) {
			for (BookmarkData b : listBookmark) {
				// Entries whose add throws NumberFormatException are skipped and the loop
				// continues.
				try {
					mBookmarkSimpleList.add(b);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}

		if (listWbi != null && listWbi.size() > 0) {
			wbiAdapter.setList(listWbi);
			// wbiStartIndex must be a numeric string. Parse failures are not caught here.
			wbiAdapter.setCurrentIndex(Integer.parseInt(data.wbiStartIndex));
			wbiAdapter.notifyDataSetChanged();
		}
	}


	private void addBookmark() {
		// At most 20 bookmarks are allowed.
		if (mBookmarkSimpleList.size() == 20) {
			toast(String.format(getResources().getString(R.string.toast_message_over_bookmark_max), 20));
			return;
		}

		final long currentTime = player.getCurrentPosition();

		BookmarkData bookmarkData = new BookmarkData();
		bookmarkData.title = getResources().getString(R.string.bookmark);
		// Stored as whole seconds in string form, e.g. position 125300 ms becomes "125".
		bookmarkData.startTime = Long.toString(currentTime / 1000);
		bookmarkData.flag = "1";

		if (data != null) {
			data.arrayListBookmark.add(bookmarkData);
		}

		// add returns false for a bookmark already in the list, which triggers the "already
		// bookmarked" toast.
		if (mBookmarkSimpleList.add(bookmarkData)) {
			toast(getResources().getString(R.string.toast_message_add_bookmark));

			// 다운로드 컨텐츠 - DB 처리
			if (isDownloadPlay()) {
				try {
					// For downloaded content the bookmark is also stored in the database under the
					// numeric fileID. A non-numeric fileID skips only this database step.
					cb.addBookmarkData(Integer.parseInt(data.fileID), bookmarkData);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}

			mBookmarkAdapter.notifyDataSetChanged();
		} else {
			toast(getResources().getString(R.string.toast_message_already_bookmark));
		}
	}

	/**
	 * Removes the bookmark from the playback data, the shown list and, for downloaded content, the
	 * database.
	 */
	private void deleteBookmark(int position, BookmarkData bookmarkData) {
		if (data != null) {
			data.arrayListBookmark.remove(bookmarkData);
		}

		mBookmarkSimpleList.remove(bookmarkData);

		// 다운로드 컨텐츠 - DB 반영
		if (isDownloadPlay()) {
			try {
				cb.deleteBookmarkData(Integer.parseInt(data.fileID), bookmarkData);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		mBookmarkAdapter.notifyDataSetChanged();
	}
}
