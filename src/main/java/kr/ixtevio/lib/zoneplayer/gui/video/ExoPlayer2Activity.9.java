package kr.ixtevio.lib.zoneplayer.gui.video;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;

import java.io.File;
import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.IMGApplication;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParser;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.subtitles.MultiSmiTrack;
import kr.ixtevio.lib.zoneplayer.subtitles.SubtitlesFileManager;
import kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeTrack;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.PlayerDialog;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;
import kr.ixtevio.lib.zoneplayer.widget.SubtitlesLangAdapter;

public class ExoPlayer2Activity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {
	// 모바일 샌드에서 받아온 데이터
	private static ZonePlayerData data;
	private ZonePlayerData tempData;

	// 진도 조정용 다이얼로그 뷰
	protected Dialog mProgressDialog;
	protected TextView mDialogCurrentTime;
	protected TextView mDialogSeekTime;
	protected ImageView mDialogIcon;

	// 자막 관련
	private StrokeTextView mSubtitlesView;
	private MediaTimeTrack mediaTimeTrack;
	private MultiSmiTrack mSmiTrack;
	private PlayerMediaTimeProvider mMediaTimeProvider;
	private PlayerMediaTimeProvider2 mediaTimeProvider2;
	private boolean mExistSubtitles;
	private SubtitlesFileManager mSubtitlesFileMgr;
	View layoutSubtitles;
	TextView tvSubtitlesTitle;
	private SubtitlesLangAdapter mSubtitlesAdapter;
	View viewSubtitlesAbove;

	// 공용 다이얼로그
	private PlayerDialog dialog;

	// 상단 타이틀
	private StrokeTextView mTitle;
	// 플레이어 관련
	private String mCurrentSourceURL;
	private final Handler playerHandler;
	// 팝업 플레이어에서 복귀
	private boolean mReturnToPopup;
	// 일시중지
	private boolean mPaused;
	// 현재 플레이어 재상 속도
	private float mCurrentPlayRate;

	// 볼륨 조절용 다이얼로그
	protected Dialog mVolumeDialog;

	// 엑소플레이어
	SimpleExoPlayer player;

	int videoQualityIndex;
	TextView tvVideoQuality;
	private View mOverlayControllerLeft;
	private long mStudyTime;

	// 컨텐츠 요청 URL
	private String infoURL;

	private View wbiList;

	// 컨텐츠 종료 다이얼로그 표시 여부
	private boolean mPlayCompleteDialog;

	/**
	 * Requests the next content for data.nextData. Whether or not a result comes back, the
	 * completion dialog is shown; the second argument is 1 when a result exists and 0 when it
	 * doesn't.
	 */
	private class RequestContentsAsyncTask extends AsyncTask<Void, Void, ZonePlayerData> {

		@Override
		protected ZonePlayerData doInBackground(Void... params) {
			IntentDataParser parser = new IntentDataParser(getApplicationContext());
			return parser.parseRequestContents(infoURL, data.nextData);
		}

		@Override
		protected void onPostExecute(ZonePlayerData ret) {
			super.onPostExecute(ret);
			if (ret != null) {
				tempData = ret;
				// Once the flag is set, the completion dialog is not shown again, even if the task
				// runs more than once.
				if (!mPlayCompleteDialog) {
					dialog = PlayerDialog.getInstance(3, 1, ExoPlayer2Activity.this);
					dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
					mPlayCompleteDialog = true;
				}
			} else {
				if (!mPlayCompleteDialog) {
					dialog = PlayerDialog.getInstance(3, 0, ExoPlayer2Activity.this);
					dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
					mPlayCompleteDialog = true;
				}
			}
		}
	}

	/**
	 * Keeps only usable subtitles and renumbers their IDs from 0 in list order. For example, if
	 * three entries come in and the middle one fails, the IDs are 0 and 1.
	 */
	private class SubtitlesInitTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (mSubtitlesView != null) {
						mSubtitlesView.setText("");
					}
				}
			});
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			ArrayList<SubtitlesData> retList = new ArrayList<SubtitlesData>();

			int index = 0;
			//Subtitles Load Start
			if (isDownloadPlay()) {
				for (SubtitlesData subtitlesData : data.arrayListSubtitles) {
					if (StringUtil.isNotBlank(subtitlesData.subtitlesPath)) {
						subtitlesData.subtitlesID = index;
						retList.add(subtitlesData);
						index++;
					}
				}
			} else {
				for (SubtitlesData subtitlesData : data.arrayListSubtitles) {
					if (StringUtil.isNotBlank(subtitlesData.subtitlesURL)) {
						File tempSubFile = mSubtitlesFileMgr.createCacheFile(getApplicationContext(), subtitlesData.subtitlesURL);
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

			// The shared list is replaced in place on the background thread with the filtered
			// entries.
			data.arrayListSubtitles.clear();

			data.arrayListSubtitles.addAll(retList);

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);

			if (data.arrayListSubtitles != null && data.arrayListSubtitles.size() > 0) {
				// The setting picks which track engine runs, and each engine gets its own time
				// provider.
				if(ConfigurationManager.getSubtitlesTrack(getApplicationContext())) {
					mediaTimeTrack.setTimeProvider(mediaTimeProvider2, data.arrayListSubtitles);
				} else {
					mSmiTrack.setTimeProvider(mMediaTimeProvider, data.arrayListSubtitles);
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						tvSubtitlesTitle.setText(mSubtitlesAdapter.getItem(data.subtitlesIndex));
						viewSubtitlesAbove.setVisibility(View.VISIBLE);
						layoutSubtitles.setVisibility(View.VISIBLE);
					}
				});
			} else  {
				// No subtitles were left after filtering, so the flag is cleared and both subtitle
				// views are hidden.
				mExistSubtitles = false;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						viewSubtitlesAbove.setVisibility(View.GONE);
						layoutSubtitles.setVisibility(View.GONE);
					}
				});
			}
		}
	}

	private class InitializeAsyncTask extends AsyncTask<String, String, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// PAUSE 후 복귀 한 경우, 로딩 이미지 먼저 띄움
			if (mPaused) {
				startLoadingAnimation();
			}

			mCurrentPlayRate = ConfigurationManager.getPlayRate(getApplicationContext());
			String strRate = Lib.formatRateString(mCurrentPlayRate);
			// The stored rate is parsed back from its formatted string, so it always equals the
			// value the formatter produces.
			mCurrentPlayRate = Float.parseFloat(strRate);

			// This is cleared before every run. Each branch below must set it again, or playback
			// starts with a null source.
			mCurrentSourceURL = null;
		}

		@Override
		protected Void doInBackground(String... arg0) {

			// 데이터 핸들링용 딜레이 타임
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
				if (!mPaused) {
					// The data is static and shared. It is only re-parsed on a fresh start; a
					// resume after a pause reuses what is already there.
					data = initData();
					if (data != null) {
						if (data.arrayListWbi != null && data.arrayListWbi.size() > 0) {
							initWbiData(data);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (wbiList != null) {
										wbiList.setVisibility(View.VISIBLE);
									}
								}
							});
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (StringUtil.isNotBlank(data.playTitle)) {
										mTitle.setText(data.playTitle);
									}

									if (StringUtil.equals(data.bookmarkOff, "1")) {
										mOverlayControllerLeft.setVisibility(View.INVISIBLE);
									}

									tvVideoQuality.setText(data.arrayListMrl.get(videoQualityIndex).title);
									if (wbiList != null) {
										wbiList.setVisibility(View.GONE);
									}
								}
							});

							// On a fresh ACTION_VIEW start, the first MRL entry goes through
							// parseEncodedURL. The popup-return and paused-resume paths take the
							// url field as stored.
							mCurrentSourceURL = parseEncodedURL(data.arrayListMrl.get(0).url);

							if (StringUtil.isNotBlank(data.reqVersion)) {
								if (Lib.isLowerReqVersion(getApplicationContext(), data.reqVersion)) {
									dialogUpdateAlert();
									// Returning here skips the study time and max time setup.
									// onPostExecute still runs, because data is not null.
									return null;
								}
							}

							// A blank or non-numeric study time becomes 0.
							if (StringUtil.isNotBlank(data.studyTime)) {
								try {
									mStudyTime = Long.parseLong(data.studyTime);
								} catch (NumberFormatException e) {
									mStudyTime = 0;
								}
							} else {
								mStudyTime = 0;
							}

							if (StringUtil.isNotBlank(data.progressTime)) {
								setMaxTime(data.progressTime);
							} else {
								notUseMaxTime();
							}
						}
					}

				} else {
					initWbiData(data);
				}
			} else if (getIntent().getAction() != null && getIntent().getAction().equals("action_return_from_popup")) {
				if (data != null) {
					mReturnToPopup = true;
					if (data.arrayListWbi != null && data.arrayListWbi.size() > 0) {
						initWbiData(data);
					} else {
						if (StringUtil.isNotBlank(data.playTitle)) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mTitle.setText(data.playTitle);
								}
							});
						}

						mCurrentSourceURL = data.arrayListMrl.get(0).url;

						if (StringUtil.isNotBlank(data.studyTime)) {
							try {
								mStudyTime = Long.parseLong(data.studyTime);
							} catch (NumberFormatException e) {
								mStudyTime = 0;
							}
						} else {
							mStudyTime = 0;
						}

						if (StringUtil.isNotBlank(data.progressTime)) {
							setMaxTime(data.progressTime);
						} else {
							notUseMaxTime();
						}
					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void avoid) {
			super.onPostExecute(avoid);
			if (data == null) {
				return;
			}
			if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
				if (data.arrayListWbi != null && data.arrayListWbi.size() > 0) {
					if (!mPaused) {
						// playCurTime is in seconds and is multiplied by 1000 for the dialog text;
						// for example "90" becomes 90000 ms. Blank or "0" starts at 0 without
						// asking. A non-numeric value still opens the dialog, with a time of 0.
						if (StringUtil.isNotBlank(data.playCurTime) && !StringUtil.equals(data.playCurTime, "0")) {
							long longPlayCurTime = 0;
							try {
								longPlayCurTime = Long.parseLong(data.playCurTime);
							} catch (NumberFormatException e) {
								longPlayCurTime = 0;
							}
							String strPlayCurTime = Lib.millisToString(longPlayCurTime * 1000);
							dialogPlayContinue(strPlayCurTime);
						} else {
							preparePlayBack(mCurrentSourceURL, "0");
						}
					} else {
						// A resume after a pause starts from the saved pause progress, not from
						// playCurTime.
						preparePlayBack(mCurrentSourceURL, String.valueOf(ConfigurationManager.getPauseProgress(IMGApplication.context)));
					}
				} else {
					if (!mPaused) {
						if (StringUtil.isNotBlank(data.playCurTime) && !StringUtil.equals(data.playCurTime, "0")) {
							long longPlayCurTime = 0;
							try {
								longPlayCurTime = Long.parseLong(data.playCurTime);
							} catch (NumberFormatException e) {
								longPlayCurTime = 0;
							}
							String strPlayCurTime = Lib.millisToString(longPlayCurTime * 1000);
							dialogPlayContinue(strPlayCurTime);
						} else {
							preparePlayBack(mCurrentSourceURL, "0");
						}
					} else {
						mCurrentSourceURL = data.arrayListMrl.get(0).url;
						preparePlayBack(mCurrentSourceURL, String.valueOf(ConfigurationManager.getPauseProgress(IMGApplication.context)));
					}
				}
			} else if (getIntent().getAction() != null && getIntent().getAction().equals("action_return_from_popup")) {
				if (data.arrayListWbi != null && data.arrayListWbi.size() > 0) {
					// The saved pause WBI index must lie inside arrayListWbi, or get throws.
					mCurrentSourceURL = data.arrayListWbi.get(ConfigurationManager.getPauseWbiIndex(IMGApplication.context)).url;
					if (!mPaused) {
						preparePlayBack(mCurrentSourceURL, "0");
					} else {
						preparePlayBack(mCurrentSourceURL, String.valueOf(ConfigurationManager.getPauseProgress(IMGApplication.context)));
					}
				} else {
					// playCurTime is passed through as given, without the seconds conversion used
					// above.
					preparePlayBack(mCurrentSourceURL, data.playCurTime);
				}
			}
		}
	}

	private void dismissVolumeDialog() {
		if (mVolumeDialog != null) {
			mVolumeDialog.dismiss();
		}
	}

	/**
	 * Inflates the dialog view once and reuses it. A deltaX of zero or below shows the rewind
	 * icon.
	 */
	private void showProgressDialog(float deltaX, String currentTime, String seekTime, int duration) {
		if (mProgressDialog == null) {
			View localView = LayoutInflater.from(ExoPlayer2Activity.this).inflate(R.layout.dialog_progress, null);
			mDialogCurrentTime = (TextView) localView.findViewById(R.id.tv_current);
			mDialogSeekTime = (TextView) localView.findViewById(R.id.tv_seek);
			mDialogIcon = (ImageView) localView.findViewById(R.id.duration_image_tip);
			mProgressDialog = createDialogWithView(localView);
		}
		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
		mDialogSeekTime.setText(seekTime);
		mDialogCurrentTime.setText(currentTime);
		if (deltaX > 0) {
			mDialogIcon.setImageResource(R.drawable.ic_fast_forward);
		} else {
			mDialogIcon.setImageResource(R.drawable.ic_fast_rewind);
		}
		// 일정 시간 후 진도 다이얼로그 닫기 메시지
		playerHandler.removeMessages(4);
		playerHandler.sendEmptyMessageDelayed(4, duration);
	}

	private void dismissProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * The dialog takes neither focus nor touches, so gestures keep reaching the activity beneath
	 * it while it is shown.
	 */
	public Dialog createDialogWithView(View localView) {
		Dialog dialog = new Dialog(this, R.style.dialog_control);
		dialog.setContentView(localView);
		Window window = dialog.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		WindowManager.LayoutParams localLayoutParams = window.getAttributes();
		localLayoutParams.gravity = Gravity.CENTER;
		window.setAttributes(localLayoutParams);
		return dialog;
	}

	public void onRateUp(View v) {
		setRateDelta(true);
		showOverlay();
	}

	public void onRateDown(View v) {
		setRateDelta(false);
		showOverlay();
	}

	public void onRotate(View v) {
		// Toggles the rotation: 0 or 2 becomes 1, and any other value becomes 2. The new value is
		// saved before it is applied.
		int currentRotate = ConfigurationManager.getRotation(getApplicationContext());
		int rotate = 0;
		if (currentRotate == 0 || currentRotate == 2) {
			rotate = 1;
		} else {
			rotate = 2;
		}
		ConfigurationManager.setRotation(getApplicationContext(), rotate);
		setRotation(rotate);
	}

	private void setPlaybackParams(float rate) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && rate > 1) {
			// Only on Android N and later, and only for rates above 1, the requested rate is
			// lowered by a tiny amount before use; 1.0 and slower rates pass unchanged.
			rate = rate - 0.0000001f;
		}
		// If building or applying the parameters throws, the trace is printed and the player keeps
		// its previous speed.
		try {
			PlaybackParameters param = new PlaybackParameters(rate);
			player.setPlaybackParameters(param);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
