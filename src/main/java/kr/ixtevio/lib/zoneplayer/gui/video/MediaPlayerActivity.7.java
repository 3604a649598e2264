package kr.ixtevio.lib.zoneplayer.gui.video;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.MrlData;
import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.data.Wbi;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.subtitles.MultiSmiTrack;
import kr.ixtevio.lib.zoneplayer.subtitles.SubtitlesFileManager;
import kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeTrack;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.HttpUrlUtil;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.OkHttpResponse;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;
import kr.ixtevio.lib.zoneplayer.widget.SubtitlesLangAdapter;
import kr.ixtevio.lib.zoneplayer.widget.WbiAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Video player screen built on MediaPlayer: playback controls, an optional forward-seek limit,
 * subtitle loading, playback-time counting and an auth request.
 */
@SuppressWarnings("deprecation")
public class MediaPlayerActivity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener,
		IntentDataParserListener, BaseInterface, IntentDataDefine,
		MediaButtonIntentReceiver.HeadsetEventListener {

	/**
	 * Static, so every instance of this activity in the process reads and writes the same player
	 * data.
	 */
	private static ZonePlayerData data;


	private MediaPlayer player;
	private Timer mTimerRateTime;
	private boolean mUseMaxTime;
	private Toast mToast;
	private long mMaxTime;
	private long mStudyTime;
	private boolean sentLastLms;
	private String mCurrentSourceURL;
	private PopupWindow pwWbi;
	private ListView listViewWbi;
	private WbiAdapter wbiAdapter;
	int currentWbiIndex;
	private View wbiList;

	private PlayerMediaTimeProvider mMediaTimeProvider;
	private MultiSmiTrack mSmiTrack;
	private PlayerMediaTimeProvider2 mediaTimeProvider2;
	private MediaTimeTrack mediaTimeTrack;

	private boolean mExistSubtitles;

	private SubtitlesLangAdapter mSubtitlesAdapter;
	TextView tvSubtitlesTitle;
	View viewSubtitlesAbove, layoutSubtitles;
	private PopupWindow mPwMoreMenu;
	private PopupWindow mPwBookmark;
	private StrokeTextView mSubtitlesView;
	private View mMore;
	private View mBookmarkList;

	private SubtitlesFileManager mSubtitlesFileMgr;

	protected Dialog mVolumeDialog;
	protected ProgressBar mDialogVolumeProgressBar;
	protected TextView mDialogVolumeTextView;
	protected ImageView mDialogVolumeImageView;

	protected Dialog mProgressDialog;
	protected TextView mDialogCurrentTime;
	protected TextView mDialogSeekTime;
	protected ImageView mDialogIcon;

	protected Dialog mBrightnessDialog;
	protected ProgressBar mDialogBrightnessProgressBar;
	protected TextView mDialogBrightnessTextView;
	protected ImageView mDialogBrightnessImageView;

	private StrokeTextView mTime;
	private ImageView mPlayPause;
	private int mSkipTime;
	private boolean mPlaying;

	private final Handler playerHandler;

	private class RateTimerTask extends TimerTask {
		@Override
		public void run() {
			if (mPlaying && !mFinished && !mPaused) {
				// The timer fires every 400 ms, so adding 0.4 per tick counts seconds actually
				// played. Ticks while not playing, paused or finished add nothing.
				data.mNormalTime += 0.4f;
				data.mRateTime += 0.4f;
			}
		}
	}

	private void toggleShowMoreMenu(){
		if(mPwMoreMenu!=null){
			if(mPwMoreMenu.isShowing()){
				mPwMoreMenu.dismiss();
			}else{
				mPwMoreMenu.showAsDropDown(mMore);
			}
		}
	}

	private void toggleShowWbiPopup(){
		if(pwWbi!=null){
			if(pwWbi.isShowing()){
				pwWbi.dismiss();
			}else{
				pwWbi.showAtLocation(wbiList, Gravity.CENTER,0,0);
				// Each time the popup opens, the list scrolls to the current Wbi index and the
				// adapter marks that index.
				listViewWbi.setSelection(currentWbiIndex);
				wbiAdapter.setCurrentIndex(currentWbiIndex);
			}
		}
	}

	private void toggleShowBookmarkPopup(){
		if(mPwBookmark!=null){
			if(mPwBookmark.isShowing()){
				mPwBookmark.dismiss();
			}else{
				mPwBookmark.showAtLocation(mBookmarkList, Gravity.CENTER,0,0);
			}
		}
	}

	private void resumePlay() {
		if(player!=null && !player.isPlaying()) {
			mPlaying = true;
			player.start();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopLoadingAnimation();
					mPlayPause.setImageResource(R.drawable.ic_pause);
				}
			});
		}
	}

	private void pausePlay() {
		if(player!=null && player.isPlaying()) {
			mPlaying = false;
			player.pause();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mPlayPause.setImageResource(R.drawable.ic_play);
				}
			});
		}
	}

	private void fastRewind() {
		// mSkipTime is in seconds. At 5000 ms with a skip of 10 this gives -5000, clamped to 0.
		int position = player.getCurrentPosition() - mSkipTime * 1000;
		if (position < 0) {
			position = 0;
		}
		seekTo(position);
		setOverlayProgress();
		mTime.setText(Lib.millisToString(position));
	}

	private void fastForward() {
		int tmpPosition = player.getCurrentPosition() + mSkipTime * 1000;

		if(mUseMaxTime) {
			// With a limit, a skip past mMaxTime lands exactly on it and shows a toast. This
			// branch returns before the overlay progress and time text are updated.
			if(tmpPosition > mMaxTime) {
				seekTo((int)mMaxTime);
				toast(getResources().getString(R.string.toast_cannot_over_max_time));
				return;
			}
		}

		seekTo(tmpPosition);
		setOverlayProgress();
		mTime.setText(Lib.millisToString(tmpPosition));
	}

	private void updateStore() {
		finishActivity();
		// The activity is finished before the store page opens. The page address is the resource
		// string followed by the package name.
		Uri uri = Uri.parse(getResources().getString(R.string.url_play_store) + getPackageName());
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	private void setMaxTime(String max) {
		mUseMaxTime = true;
		try {
			// The limit arrives in seconds: "90" becomes 90000 ms. An unparsable value gives 0
			// while the limit stays on, so any forward skip lands at 0.
			mMaxTime = Long.parseLong(max)*1000;
		}catch(NumberFormatException ex) {
			mMaxTime = 0;
		}
	}

	private void notUseMaxTime() {
		mUseMaxTime = false;
	}

	private void toast(String msg) {
		// The previous toast is cancelled, so rapid calls show only the latest message instead of
		// queueing.
		if (mToast != null) {
			mToast.cancel();
			mToast = null;
		}

		mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		mToast.show();
	}

	private void setPlayReady(String mrl) {

		Uri uri = Uri.parse(mrl);
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("player", "zoneplayer");

		try {
			// reset returns the player to its idle state, which setDataSource requires when a
			// source was already set. Preparation finishes asynchronously, not here.
			player.reset();
			player.setDataSource(getApplicationContext(),uri, headers);
			player.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Cleared for each new source, so the final report can be sent again for it.
		sentLastLms = false;

		// Subtitles are reloaded for every source that is set.
		setSubtitlesBundles2();
	}

	//allow to encode file/dir/path
	public String parseEncodedURL(String url2encode) {
		// These characters stay as they are, so an existing URL keeps its separators and escapes.
		// '%' is listed so existing escapes are not encoded twice. Spaces and non-ASCII are
		// encoded: "a b/c.mp4" becomes "a%20b/c.mp4".
		String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";
		return Uri.encode(url2encode, ALLOWED_URI_CHARS);
	}

	String getNormalTime() {
		return Lib.formatRateString(data.mNormalTime);
	}

	String getRateTime() {
		return Lib.formatRateString(data.mRateTime);
	}

	private void startRateTimer() {
		// Cancelling first keeps at most one RateTimerTask running, so time is never counted
		// twice. After this the field is always null, so a new Timer is always created.
		stopRateTimer();

		if (mTimerRateTime == null) {
			mTimerRateTime = new Timer();
			mTimerRateTime.schedule(new RateTimerTask(), 0, 400);
		}
	}

	private void stopRateTimer() {
		if (mTimerRateTime != null) {
			// A cancelled Timer cannot be rescheduled, so the field is cleared and a fresh Timer
			// is built on the next start.
			mTimerRateTime.cancel();
			mTimerRateTime = null;
		}
	}

	/**
	 * The response is returned directly from get2. No response, a blank body or invalid JSON all
	 * return silently without calling parseDRMResponse.
	 */
	void requestAuth(String state) {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("site-id", data.siteID);
		param.put("user-id", data.userID);
		param.put("status", state);
		param.put("device-id", Lib.getDeviceUUID(getApplicationContext()));
		param.put("device-model", Lib.getModelName());
		param.put("device-os", "Android");
		param.put("os-version", Lib.getOsName());
		param.put("app-version", Lib.getAppVersionName(getApplicationContext()));

		String url_auth = "https://freeauth.example/ZWMS/ZFreeAuth/ZFreeAuthMobile.asp";
		OkHttpResponse response = HttpUrlUtil.with().get2(url_auth, null, param);
		String responseBody = null;
		if(response != null && response.getHttpResponseBody() != null) {
			responseBody = new String(response.getHttpResponseBody());
			if (ConfigurationManager.getDebug(getApplicationContext()))
				Lib.log("request:" + param.toString() + "\nresponse: " + responseBody);
		}else{
			if (ConfigurationManager.getDebug(getApplicationContext()))
				Lib.log("request:" + param.toString() + "\nresponse: no response");
		}

		if (StringUtil.isNotBlank(responseBody)) {
			JSONObject jsonRes;
			try {
				jsonRes = new JSONObject(responseBody);
			} catch (JSONException e) {
				return;
			}

			parseDRMResponse(jsonRes);
		}
	}

	boolean isUseTimeLimit() {
		// True only when a positive limit is below mStudyTime/60. A limit of 30 with mStudyTime
		// 1860 gives 31.0, so true. A limit of 0 or less never triggers.
		return (data.limitUseTime > 0) && (data.limitUseTime < (mStudyTime/60.0f));
	}

	public void setSubtitlesBundles2() {
		new SubtitlesInitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private String getMediaInfo() {
		// Gives e.g. "1920 x 1080". MediaPlayer reports 0 for both values until the video size is
		// known.
		return  String.valueOf(player.getVideoWidth() + " x " + player.getVideoHeight());
	}

	private String getPlayerInfo() {
		return Lib.getAppName(getApplicationContext()) + " " + Lib.getAppVersionName(getApplicationContext()) + " ";
	}

	private void setContentsByVideoQuality(MrlData mrlData) {
		mCurrentSourceURL = mrlData.url;
		preparePlayBack(mCurrentSourceURL, Long.toString(ConfigurationManager.getPauseProgress(getApplicationContext())));
	}

	private void setContentsByWbiIndex(Wbi wbi) {
		mCurrentSourceURL = wbi.url;
		preparePlayBack(mCurrentSourceURL, "0");
	}

	private void showBrightnessDialog(int percent, int duration) {
		if (mBrightnessDialog == null) {
			View localView = LayoutInflater.from(this).inflate(R.layout.dialog_brightness, null);
			this.mDialogBrightnessImageView = ((ImageView) localView.findViewById(R.id.brightness_image_tip));
			this.mDialogBrightnessTextView = ((TextView) localView.findViewById(R.id.tv_brightness));

			this.mDialogBrightnessProgressBar = ((ProgressBar)localView.findViewById(R.id.brightness_progressbar));

			mBrightnessDialog = createDialogWithView(localView);
		}
		// The dialog is inflated once and reused. Percent is clamped to 0–100, so 120 shows as
		// 100.
		if (!mBrightnessDialog.isShowing())
			mBrightnessDialog.show();
		if (percent > 100)
			percent = 100;
		else if (percent < 0)
			percent = 0;
		mDialogBrightnessImageView.setBackgroundResource(R.drawable.ic_wb_sunny_white);
		mDialogBrightnessTextView.setText(percent + "%");
		mDialogBrightnessProgressBar.setProgress(percent);
		// Any pending message 4 is removed and reposted, so only one is queued, delayed by
		// duration from the latest call. The volume and progress dialogs share the same message.
		playerHandler.removeMessages(4);
		playerHandler.sendEmptyMessageDelayed(4, duration);
	}

	private void dismissBrightnessDialog() {
		if (this.mBrightnessDialog != null)
			this.mBrightnessDialog.dismiss();
	}

	private void showVolumeDialog(int percent, int duration) {
		if (mVolumeDialog == null) {
			View localView = LayoutInflater.from(this).inflate(R.layout.dialog_volume, null);

			this.mDialogVolumeImageView = ((ImageView) localView.findViewById(R.id.volume_image_tip));
			this.mDialogVolumeTextView = ((TextView) localView.findViewById(R.id.tv_volume));

			this.mDialogVolumeProgressBar = ((ProgressBar)localView.findViewById(R.id.volume_progressbar));

			mVolumeDialog = createDialogWithView(localView);
		}
		if (!mVolumeDialog.isShowing())
			mVolumeDialog.show();
		// The icon is chosen before clamping, so 0 and negative values both show the muted icon.
		if (percent <= 0)
			mDialogVolumeImageView.setBackgroundResource(R.drawable.ic_volume_off_white);
		else {
			mDialogVolumeImageView.setBackgroundResource(R.drawable.ic_volume_up_white);
		}
		if (percent > 100)
			percent = 100;
		else if (percent < 0)
			percent = 0;
		mDialogVolumeTextView.setText(percent + "%");
		mDialogVolumeProgressBar.setProgress(percent);
		playerHandler.removeMessages(4);
		playerHandler.sendEmptyMessageDelayed(4, duration);
	}

	private void dismissVolumeDialog() {
		if (this.mVolumeDialog != null)
			this.mVolumeDialog.dismiss();
	}


	private void showProgressDialog(float delta, String current, String target, int duration) {
		if (mProgressDialog == null) {
			View localView = LayoutInflater.from(this).inflate(R.layout.dialog_progress, null);
			this.mDialogCurrentTime = ((TextView) localView.findViewById(R.id.tv_current));
			this.mDialogSeekTime = ((TextView) localView.findViewById(R.id.tv_seek));
			this.mDialogIcon = ((ImageView) localView.findViewById(R.id.duration_image_tip));
			mProgressDialog = createDialogWithView(localView);
		}
		if (!mProgressDialog.isShowing())
			mProgressDialog.show();

		mDialogSeekTime.setText(target);
		mDialogCurrentTime.setText(current);

		// A delta of exactly 0 shows the rewind icon.
		if (delta > 0)
			mDialogIcon.setImageResource(R.drawable.ic_fast_forward);
		else {
			mDialogIcon.setImageResource(R.drawable.ic_fast_rewind);
		}
		playerHandler.removeMessages(4);
		playerHandler.sendEmptyMessageDelayed(4, duration);
	}

	private void dismissProgressDialog() {
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
	}

	public Dialog createDialogWithView(View paramView) {
		Dialog localDialog = new Dialog(this, R.style.dialog_control);
		localDialog.setContentView(paramView);
		Window localWindow = localDialog.getWindow();
		// These flags keep the dialog from taking focus or touches, so gestures keep reaching the
		// activity underneath.
		localWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		localWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		localWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		localWindow.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		WindowManager.LayoutParams localLayoutParams = localWindow.getAttributes();
		localLayoutParams.gravity = Gravity.CENTER;
		localWindow.setAttributes(localLayoutParams);
		return localDialog;
	}

	public void onRotate(View v) {

		int curRotateType = ConfigurationManager.getRotation(getApplicationContext());
		int rotate = 2;
		// A stored rotation of 0 or 2 switches to 1. Any other value switches to 2.
		if(curRotateType == 0 || curRotateType == 2) {
			rotate = 1;
		}

		ConfigurationManager.setRotation(getApplicationContext(), rotate);
		setRotation(rotate);
	}

	private class SubtitlesInitTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(mSubtitlesView != null)
						mSubtitlesView.setText("");
				}
			});
		}

		@Override
		protected Void doInBackground(Void... voids) {
			ArrayList<SubtitlesData> retList = new ArrayList<>();

			// Entries with a blank path are dropped, and IDs are renumbered from 0 over the kept
			// ones so they stay contiguous.
			if(isDownloadPlay()) {	// 다운로드된 파일인 경우
				int index = 0;

				for(SubtitlesData subData: data.arrayListSubtitles) {
					if (StringUtil.isNotBlank(subData.subtitlesPath)) {
						subData.subtitlesID = index;
						retList.add(subData);
						index++;
					}
				}
			}else {	// 스트리밍인 경우
				int subID = 0;

				for (SubtitlesData subData : data.arrayListSubtitles) {
					if (StringUtil.isNotBlank(subData.subtitlesURL)) {//init subtitle path
						//캐시 파일을 만든다
						File cacheSubtitles = mSubtitlesFileMgr.createCacheFile(getApplicationContext(), subData.subtitlesURL);
						int errCode = mSubtitlesFileMgr.getSubtitlesFile(subData.subtitlesURL, cacheSubtitles);
						// Only subtitles whose download returns 0 are kept, each pointing at its
						// cache file.
						if(errCode == 0) {
							subData.subtitlesID = subID;
							subData.subtitlesPath = cacheSubtitles.getAbsolutePath();
							retList.add(subData);
							subID++;
						}
					}
				}
			}

			// The same list object is cleared and refilled, so anything holding it sees only the
			// kept entries.
			data.arrayListSubtitles.clear();
			data.arrayListSubtitles.addAll(retList);

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			// The config flag picks which track implementation is fed. An empty list hides the
			// subtitle views and clears mExistSubtitles. This method never sets mExistSubtitles to
			// true.
			if(data.arrayListSubtitles != null && data.arrayListSubtitles.size() > 0) {
				if(ConfigurationManager.getSubtitlesTrack(getApplicationContext())) {
					mediaTimeTrack.setTimeProvider(mediaTimeProvider2, data.arrayListSubtitles);
				}else{
					mSmiTrack.setTimeProvider(mMediaTimeProvider, data.arrayListSubtitles);
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// data.subtitlesIndex must be a valid position in the adapter.
						tvSubtitlesTitle.setText(mSubtitlesAdapter.getItem(data.subtitlesIndex));
						viewSubtitlesAbove.setVisibility(View.VISIBLE);
						layoutSubtitles.setVisibility(View.VISIBLE);
					}
				});

			}else{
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
	
}
