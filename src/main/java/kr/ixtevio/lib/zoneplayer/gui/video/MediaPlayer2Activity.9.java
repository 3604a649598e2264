package kr.ixtevio.lib.zoneplayer.gui.video;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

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

public class MediaPlayer2Activity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {

    /**
     * Static, so it outlives this activity instance. The paused and return-from-popup paths read
     * it without reloading and do nothing when it is still null.
     */
    private static ZonePlayerData data;

    protected Dialog mVolumeDialog;
    protected ImageView mDialogVolumeImageView;
    protected TextView mDialogVolumeTextView;
    protected ProgressBar mDialogVolumeProgressBar;
    protected Dialog mProgressDialog;
    protected TextView mDialogCurrentTime;
    protected TextView mDialogSeekTime;
    protected ImageView mDialogIcon;

    View viewSubtitlesAbove;
    View layoutSubtitles;
    TextView tvSubtitlesTitle;
    TextView tvVideoQuality;

    private long mStudyTime;

    // subtitles
    private SubtitlesLangAdapter mSubtitlesAdapter;
    private boolean mExistSubtitles;
    private SubtitlesFileManager mSubtitlesFileMgr;
    private StrokeTextView mSubtitlesView;
    private MultiSmiTrack mSmiTrack;
    private PlayerMediaTimeProvider mMediaTimeProvider;
    private PlayerMediaTimeProvider2 mediaTimeProvider2;
    private MediaTimeTrack mediaTimeTrack;

    private PlayerDialog dialog;
    int videoQualityIndex;

    private String infoURL;
    private String mCurrentSourceURL;
    private boolean mPaused;
    private boolean mPlayCompleteDialog;
    private boolean mReturnToPopup;
    private ZonePlayerData tempData;
    private StrokeTextView mTitle;
    private View mOverlayControllerLeft;
    private View wbiList;

    private final Handler playerHandler;

    private float mCurrentPlayRate;

    /**
     * The window is not focusable and not touchable, so the overlay never takes touches or key
     * focus from the player beneath it. It is sized to its content and centred.
     */
    public Dialog createDialogWithView(View v) {
        Dialog dialog = new Dialog(MediaPlayer2Activity.this, R.style.dialog_control);
        dialog.setContentView(v);
        Window mWindow = dialog.getWindow();
        mWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        mWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        mWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        mWindow.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams mLP = mWindow.getAttributes();
        mLP.gravity = Gravity.CENTER;
        mWindow.setAttributes(mLP);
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

    /**
     * Toggles the stored rotation setting between its two modes and applies it.
     */
    public void onRotate(View v) {
        int currentRotate = ConfigurationManager.getRotation(getApplicationContext());
        // Stored values 0 and 2 switch to 1, and any other value switches to 2, so repeated taps
        // alternate between 1 and 2.
        int rotate = 2;
        if (currentRotate == 0 || currentRotate == 2) {
            rotate = 1;
        }
        ConfigurationManager.setRotation(getApplicationContext(), rotate);
        setRotation(rotate);
    }

    private class RequestContentsAsyncTask extends AsyncTask<Void, Void, ZonePlayerData> {

        @Override
        protected ZonePlayerData doInBackground(Void... params) {
            IntentDataParser intentDataParser = new IntentDataParser(getApplicationContext());
            // Reads the static data, which must already be set by an earlier load.
            ZonePlayerData ret = intentDataParser.parseRequestContents(infoURL, data.nextData);
            return ret;
        }

        @Override
        protected void onPostExecute(ZonePlayerData playData) {
            super.onPostExecute(playData);
            if (playData != null) {
                tempData = playData;

                // Only one completion dialog is shown per activity. The fetched result waits in
                // tempData until the dialog is answered.
                if (!mPlayCompleteDialog) {
                    dialog = PlayerDialog.getInstance(3, 1, MediaPlayer2Activity.this);
                    dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
                    mPlayCompleteDialog = true;
                }
            } else {
                if (!mPlayCompleteDialog) {
                    // Second argument 0 here versus 1 above marks whether next content was
                    // returned.
                    dialog = PlayerDialog.getInstance(3, 0, MediaPlayer2Activity.this);
                    dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
                    mPlayCompleteDialog = true;
                }
            }
        }
    }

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
        protected Void doInBackground(Void... params) {

            // IDs are assigned from 0 only to kept entries, so they match positions in the rebuilt
            // list. For example, if three entries exist and the second fails, the kept ones get
            // IDs 0 and 1.
            ArrayList<SubtitlesData> retList = new ArrayList<>();
            int SubtitlesID = 0;
            // Download play keeps entries that already have a local path. Streaming downloads each
            // URL into a cache file and keeps it only when getSubtitlesFile returns 0.
            if (isDownloadPlay()) {
                for (SubtitlesData curData : data.arrayListSubtitles) {
                    if (StringUtil.isNotBlank(curData.subtitlesPath)) {
                        curData.subtitlesID = SubtitlesID;
                        retList.add(curData);
                        SubtitlesID++;
                    }
                }

            } else {
                for (SubtitlesData curData : data.arrayListSubtitles) {
                    if (StringUtil.isNotBlank(curData.subtitlesURL)) {
                        File cacheFile = mSubtitlesFileMgr.createCacheFile(getApplicationContext(), curData.subtitlesURL);
                        int retID = mSubtitlesFileMgr.getSubtitlesFile(curData.subtitlesURL, cacheFile);
                        if (retID == 0) {
                            curData.subtitlesID = SubtitlesID;
                            curData.subtitlesPath = cacheFile.getAbsolutePath();
                            retList.add(curData);
                            SubtitlesID++;
                        }
                    }
                }
            }

            // Replaced in place, so entries without a usable file are dropped for the rest of the
            // session.
            data.arrayListSubtitles.clear();
            data.arrayListSubtitles.addAll(retList);

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);
            if (data.arrayListSubtitles != null && data.arrayListSubtitles.size() > 0) {

                // The stored setting picks the renderer: true uses MediaTimeTrack with the second
                // provider, false uses MultiSmiTrack.
                if (ConfigurationManager.getSubtitlesTrack(getApplicationContext())) {
                    mediaTimeTrack.setTimeProvider(mediaTimeProvider2, data.arrayListSubtitles);
                } else {
                    mSmiTrack.setTimeProvider(mMediaTimeProvider, data.arrayListSubtitles);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // data.subtitlesIndex must be a valid adapter position.
                        tvSubtitlesTitle.setText(mSubtitlesAdapter.getItem(data.subtitlesIndex));
                        viewSubtitlesAbove.setVisibility(View.VISIBLE);
                        layoutSubtitles.setVisibility(View.VISIBLE);
                    }
                });
            } else {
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

            if (mPaused) {
                startLoadingAnimation();
            }

            // Round-tripped through the formatted string so the stored rate equals the value shown
            // as text.
            mCurrentPlayRate = ConfigurationManager.getPlayRate(getApplicationContext());
            String copy = Lib.formatRateString(mCurrentPlayRate);
            mCurrentPlayRate = Float.parseFloat(copy);

            // Cleared so a URL from an earlier run is not reused before a path below sets it.
            mCurrentSourceURL = null;
        }

        /**
         * ZonePlayerData 구성 점검 후 url 설정.
         */
        @Override
        protected Void doInBackground(String... params) {

            try {
                // Delays every start by one second.
                Thread.sleep(1000); // 잠시 대기.
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // ACTION_VIEW loads fresh or resumes after pause, and "action_return_from_popup"
            // resumes from the popup. Any other action starts nothing.
            if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
                if (!mPaused) {

                    // Replaces the static data. A null result aborts without playback.
                    data = initData();

                    if (data == null) {
                        return null;
                    }

                    if (data.arrayListWbi != null && data.arrayListWbi.size() > 0) {
                        initWbiData(data);
                        preparePlayBack(mCurrentSourceURL, "0");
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
                                // videoQualityIndex must be a valid index into arrayListMrl, even
                                // though playback below always starts from entry 0.
                                tvVideoQuality.setText(data.arrayListMrl.get(videoQualityIndex).title);
                                if (wbiList != null) {
                                    wbiList.setVisibility(View.GONE);
                                }
                            }
                        });

                        // Only this fresh path passes the URL through parseEncodedURL. The paused
                        // and popup paths use url as stored.
                        mCurrentSourceURL = parseEncodedURL(data.arrayListMrl.get(0).url);

                        //현재 앱이 지원하는 player버전 이상에서 실행가능.
                        if (StringUtil.isNotBlank(data.reqVersion) && Lib.isLowerReqVersion(getApplicationContext(), data.reqVersion)) {
                            dialogUpdateAlert();
                            return null;
                        }

                        // A blank or non-numeric studyTime becomes 0.
                        if (StringUtil.isNotBlank(data.studyTime)) {
                            try {
                                mStudyTime = Long.parseLong(data.studyTime);
                            } catch (NumberFormatException e) {
                                mStudyTime = 0;
                            }
                        } else {
                            mStudyTime = 0;
                        }

                        // With progressTime a maximum time is applied; without it the limit is
                        // switched off.
                        if (StringUtil.isNotBlank(data.progressTime)) {
                            setMaxTime(data.progressTime);
                        } else {
                            notUseMaxTime();
                        }

                        // Offer to continue when a saved playback position (in seconds) exists.
                        if (StringUtil.isNotBlank(data.playCurTime) && !StringUtil.equals(data.playCurTime, "0")) {
                            long viewTime = 0;
                            try {
                                viewTime = Long.parseLong(data.playCurTime);
                            } catch (NumberFormatException e) {
                            }

                            String timeStr = Lib.millisToString(viewTime * 1000);
                            dialogPlayContinue(timeStr);

                        } else {
                            // With no saved position, playback starts from 0 without asking.
                            preparePlayBack(mCurrentSourceURL, "0");
                        }
                    }

                } else { // for paused
                    // Resume after pause reuses the static data and restarts at the saved pause
                    // progress.
                    if (data == null) {
                        return null;
                    }

                    if (data.arrayListWbi != null && data.arrayListWbi.size() > 0) {
                        initWbiData(data);
                        preparePlayBack(mCurrentSourceURL, String.valueOf(ConfigurationManager.getPauseProgress(IMGApplication.context)));
                    } else {

                        mCurrentSourceURL = data.arrayListMrl.get(0).url;
                        preparePlayBack(mCurrentSourceURL, String.valueOf(ConfigurationManager.getPauseProgress(IMGApplication.context)));
                    }
                }
            } else if (getIntent().getAction() != null && getIntent().getAction().equals("action_return_from_popup")) {
                if (data == null) {
                    return null;
                }

                // Set before playback starts in either branch.
                mReturnToPopup = true;

                if (data.arrayListWbi != null && data.arrayListWbi.size() > 0) {
                    if (!mPaused) {
                        // Not paused: the Wbi source restarts from 0.
                        preparePlayBack(mCurrentSourceURL, "0");
                    } else {
                        preparePlayBack(mCurrentSourceURL, String.valueOf(ConfigurationManager.getPauseProgress(IMGApplication.context)));
                    }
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

                    // Resumes directly at playCurTime, passed as the raw string, without the
                    // continue dialog.
                    preparePlayBack(mCurrentSourceURL, data.playCurTime);
                }
            }

            return null;
        }

    }

    /**
     * Dismiss the Dialog
     */
    private void dismissVolumeDialog() {
        if (mVolumeDialog != null) {
            mVolumeDialog.dismiss();
        }
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Shows the volume overlay, clamped to 0..100, and hides it after the given delay.
     *
     * @param percent volume in percent
     * @param resp    delay in milliseconds before the overlay is hidden
     */
    private void showVolumeDialog(int percent, int resp) {
        if (mVolumeDialog == null) {
            View localView = LayoutInflater.from(this).inflate(R.layout.dialog_volume, null);
            mDialogVolumeImageView = (ImageView) localView.findViewById(R.id.volume_image_tip);
            mDialogVolumeTextView = (TextView) localView.findViewById(R.id.tv_volume);
            mDialogVolumeProgressBar = (ProgressBar) localView.findViewById(R.id.volume_progressbar);
            mVolumeDialog = createDialogWithView(localView);
        }

        if (!mVolumeDialog.isShowing()) {
            mVolumeDialog.show();
        }


        // The icon is picked before clamping, so any value of 0 or below shows the muted icon.
        if (percent <= 0) {
            mDialogVolumeImageView.setBackgroundResource(R.drawable.ic_volume_off_white);
        } else {
            mDialogVolumeImageView.setBackgroundResource(R.drawable.ic_volume_up_white);
        }

        // Clamp for the text and bar, e.g. 130 becomes 100 and -5 becomes 0.
        if (percent > 100) {
            percent = 100;
        } else if (percent < 0) {
            percent = 0;
        }

        mDialogVolumeTextView.setText(percent + "%");
        mDialogVolumeProgressBar.setProgress(percent);

        // Message 4 is shared with the seek overlay. Removing the pending one restarts the hide
        // timer, so the overlay stays up while updates keep arriving. Showing either overlay also
        // resets the other's timer.
        playerHandler.removeMessages(4);
        playerHandler.sendEmptyMessageDelayed(4, resp);
    }

    /**
     * Shows the seek overlay and hides it after the given delay.
     *
     * @param respValue   +:앞으로, -:뒤로
     * @param currentTime text for the current time
     * @param seekTime    text for the seek target time
     * @param resp        delay in milliseconds before the overlay is hidden
     */
    private void showProgressDialog(float respValue, String currentTime, String seekTime, int resp) {
        if (mProgressDialog == null) {
            View localView = LayoutInflater.from(this).inflate(R.layout.dialog_progress, null);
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

        // A respValue of exactly 0 shows the rewind icon.
        if (respValue > 0) {
            mDialogIcon.setImageResource(R.drawable.ic_fast_forward);
        } else {
            mDialogIcon.setImageResource(R.drawable.ic_fast_rewind);
        }

        // Same shared hide message (4) as the volume overlay; see showVolumeDialog.
        playerHandler.removeMessages(4);
        playerHandler.sendEmptyMessageDelayed(4, resp);
    }

}
