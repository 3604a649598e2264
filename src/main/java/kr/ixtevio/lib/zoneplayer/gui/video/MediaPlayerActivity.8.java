package kr.ixtevio.lib.zoneplayer.gui.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.IMGApplication;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParser;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.subtitles.MediaTimeProvider;
import kr.ixtevio.lib.zoneplayer.subtitles.MultiSmiTrack;
import kr.ixtevio.lib.zoneplayer.subtitles.SmiData;
import kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeTrack;
import kr.ixtevio.lib.zoneplayer.subtitles2.model.SubtitlesCue;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.PlayerDialog;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;
import kr.ixtevio.lib.zoneplayer.widget.SubtitlesLangAdapter;

public class MediaPlayerActivity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener,
        IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {

    // Data
    private static ZonePlayerData data;
    private PlayerDialog dialog;
    // Request Info URL from Intent Data
    private String infoURL;
    private String mCurrentSourceURL;
    private boolean mExistSubtitles;
    private boolean mNetworkChangeAlert;
    private View mOverlayControllerLeft;
    private boolean mPaused;
    private boolean mPlayCompleteDialog;
    private boolean mReturnToPopup;
    private long mStudyTime;
    private SubtitlesLangAdapter mSubtitlesAdapter;
    private StrokeTextView mSubtitlesView;
    private StrokeTextView mTitle;
    private MediaPlayer player;
    private ZonePlayerData tempData;
    TextView tvVideoQuality;
    int videoQualityIndex;
    private View wbiList;
    private MultiSmiTrack mSmiTrack;
    private MediaTimeTrack mediaTimeTrack;

    /**
     * Prepares playback for two intent actions: ACTION_VIEW, as a fresh start or a resume from
     * pause, and "action_return_from_popup".
     */
    private class InitializeAsyncTask extends AsyncTask<String, String, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading animation is shown only when resuming from a pause.
            if (mPaused) {
                startLoadingAnimation();
            }
            // Cleared so every run derives the source URL again for its own path.
            mCurrentSourceURL = null;
        }

        @Override
        protected Void doInBackground(String... arg0) {
            try {
                // Delays the work by one second. An interrupt is only logged, and the work goes
                // on.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
                // data is static, so it outlives this activity instance. It is rebuilt from the
                // intent only on a fresh start, not on resume.
                if (!mPaused) {
                    data = initData();
                    if (data == null) return null;

                    // A non-empty wbi list takes precedence over arrayListMrl and always starts at
                    // "0".
                    if (data.arrayListWbi != null && data.arrayListWbi.size() > 0) {
                        initWbiData(data);
                        preparePlayBack(mCurrentSourceURL, "0");
                        // View changes are posted to the UI thread because doInBackground runs on
                        // a worker thread.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (wbiList != null) wbiList.setVisibility(View.VISIBLE);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if(StringUtil.isNotBlank(data.playTitle)) {
                                    mTitle.setText(data.playTitle);
                                }

                                // bookmark blocked contents
                                if (StringUtil.equals(data.bookmarkOff, "1")) {
                                    mOverlayControllerLeft.setVisibility(View.INVISIBLE);
                                }

                                // arrayListMrl must be non-empty here, and videoQualityIndex must
                                // be a valid index into it.
                                tvVideoQuality.setText(data.arrayListMrl.get(videoQualityIndex).title);

                                if (wbiList != null) wbiList.setVisibility(View.GONE);
                            }
                        });
                        mCurrentSourceURL = parseEncodedURL(data.arrayListMrl.get(0).url);
                        // A required version higher than the installed app shows the update dialog
                        // and returns before any playback is prepared.
                        if (StringUtil.isNotBlank(data.reqVersion) && Lib.isLowerReqVersion(getApplicationContext(), data.reqVersion)) {
                            MediaPlayerActivity.this.dialogUpdateAlert();
                            return null;
                        }

                        // A blank or non-numeric studyTime falls back to 0.
                        if (StringUtil.isNotBlank(data.studyTime)) {
                            try {
                                mStudyTime = Long.parseLong(data.studyTime);
                            } catch (NumberFormatException e) {
                                mStudyTime = 0;
                            }
                        } else {
                            mStudyTime = 0;
                        }

                        // A present progressTime enables setMaxTime. Otherwise notUseMaxTime is
                        // applied.
                        if (StringUtil.isNotBlank(data.progressTime)) {
                            MediaPlayerActivity.this.setMaxTime(data.progressTime);
                        } else {
                            MediaPlayerActivity.this.notUseMaxTime();
                        }

                        // playCurTime is in seconds and is multiplied by 1000 for millisToString.
                        // "90" becomes 90,000 ms. A non-numeric value stays 0. Playback is not
                        // prepared here, because dialogPlayContinue takes over that choice. Blank
                        // or "0" starts from the beginning.
                        if (StringUtil.isNotBlank(data.playCurTime) && !StringUtil.equals(data.playCurTime, "0")) {
                            long playCurTime = 0;
                            try {
                                playCurTime = Long.parseLong(data.playCurTime);
                            } catch (NumberFormatException e) {
                            }

                            String strPlayCurTime = Lib.millisToString(playCurTime * 1000);

                            dialogPlayContinue(strPlayCurTime);
                        } else {
                            preparePlayBack(mCurrentSourceURL, "0");
                        }
                    }
                } else {
                    // Resuming after a pause reuses the static data and seeks to the saved pause
                    // progress. That value is whole seconds, written by NetworkStateReceiver as
                    // position / 1000, so 125,400 ms is stored as 125.
                    if (data != null) {
                        if (data.arrayListWbi != null && data.arrayListWbi.size() > 0) {
                            initWbiData(data);
                        } else {
                            mCurrentSourceURL = data.arrayListMrl.get(0).url;
                        }
                        preparePlayBack(mCurrentSourceURL, String.valueOf(ConfigurationManager.getPauseProgress(IMGApplication.context)));
                    }
                }
            } else if (getIntent().getAction() != null && getIntent().getAction().equals("action_return_from_popup")) {
                // Returning from the popup needs data left by an earlier run. Without it nothing
                // is played.
                if (data == null) return null;

                mReturnToPopup = true;

                if (data.arrayListWbi != null && data.arrayListWbi.size() > 0) {
                    if (!mPaused) {
                        preparePlayBack(mCurrentSourceURL, "0"); // default to original media
                    } else {
                        preparePlayBack(mCurrentSourceURL, String.valueOf(ConfigurationManager.getPauseProgress(IMGApplication.context)));
                    }
                } else {
                    if(StringUtil.isNotBlank(data.playTitle)) {
                        runOnUiThread(new Runnable() {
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
                        MediaPlayerActivity.this.notUseMaxTime();
                    }

                    // The popup return resumes directly at data.playCurTime, with no continue
                    // dialog.
                    preparePlayBack(mCurrentSourceURL, data.playCurTime);
                }
            }

            return null;
        }
    }

    // Network Connection Request Async Task
    private class RequestContentsAsyncTask extends AsyncTask<Void, Void, ZonePlayerData> {

        @Override
        protected ZonePlayerData doInBackground(Void... voids) {
            IntentDataParser parser = new IntentDataParser(getApplicationContext());
            return parser.parseRequestContents(infoURL, data.nextData);
        }

        /**
         * Runs on the UI thread. The second dialog argument is 1 when next contents were returned
         * and 0 when not. mPlayCompleteDialog limits this to one dialog while it stays true.
         */
        protected void onPostExecute(ZonePlayerData ret) {
            super.onPostExecute(ret);
            if (ret != null) {
                // Keeps the fetched contents for the dialog's follow-up.
                tempData = ret;
                // next contents exist
                if(!mPlayCompleteDialog) {
                    dialog = PlayerDialog.getInstance(3, 1, MediaPlayerActivity.this);
                    dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
                    mPlayCompleteDialog = true;
                }
            } else {
                if(!mPlayCompleteDialog) {
                    dialog = PlayerDialog.getInstance(3, 0, MediaPlayerActivity.this);
                    dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
                    mPlayCompleteDialog = true;
                }
            }
        }
    }

    private class PlayerMediaTimeProvider implements MediaTimeProvider {

        @Override
        public void notifyAt(long timeUs, OnMediaTimeListener listener) {
        }

        @Override
        public void scheduleUpdate(OnMediaTimeListener listener, String mediaPath, String subPath, String subCharSet) {
            // Without a subtitle path, the listener is initialized from the media path alone.
            if (StringUtil.isNotBlank(subPath))
                listener.initialize(mediaPath, subPath, subCharSet);
            else
                listener.initialize(mediaPath, subCharSet);
        }

        @Override
        public void scheduleUpdate(OnMediaTimeListener listener, ArrayList<SubtitlesData> subtitles_data) {
            if (listener != null) {
                listener.initialize(subtitles_data);
            }
        }

        @Override
        public void cancelNotifications(OnMediaTimeListener listener) {
        }

        @Override
        public long getCurrentTimeUs(boolean precise, boolean monotonic)
                throws IllegalStateException {
            return 0;
        }

        @Override
        public void onPrepared(int result_code) {
            // A result code of 0 marks subtitles as present.
            if (result_code == 0) {
                mExistSubtitles = true;
            }
        }

        @Override
        public void onPrepared(int result_code, final ArrayList<SubtitlesData> parsedData) {
            if (result_code == 0) {
                mExistSubtitles = true;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<String> arrLang = new ArrayList<>();

                        for (int i = 0; i < parsedData.size(); i++) {
                            arrLang.add(parsedData.get(i).subtitlesTitle);
                        }

                        // An index of 0 keeps the default track. Only a higher stored index is
                        // reapplied after the list is filled.
                        mSubtitlesAdapter.setSubtitlesList(arrLang);

                        if (data.subtitlesIndex > 0) {
                            mSmiTrack.refreshSubtitles(data.subtitlesIndex);
                        }
                    }
                });

                // This call runs on the calling thread, without waiting for the posted list
                // update.
                scheduleSubtitleListener();
            }
        }

        @Override
        public void onData(SmiData smiData) {
            mSubtitlesView.setText(Html.fromHtml(smiData.getText()));
        }
    }

    private class PlayerMediaTimeProvider2 implements kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeProvider {

        @Override
        public void scheduleUpdate(kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeProvider.OnMediaTimeListener listener, ArrayList<SubtitlesData> subtitles_data) {
            if (listener != null) {
                listener.initialize(getApplicationContext(), subtitles_data);
            }
        }

        @Override
        public void cancelNotifications(kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeProvider.OnMediaTimeListener listener) {
            if (listener != null) {
                listener.onStop();
            }
        }

        @Override
        public void onPrepared(int result_code, final ArrayList<String> lang_list) {
            if (result_code == 0) {
                mExistSubtitles = true;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<String> arrLang = new ArrayList<>();

                        arrLang.addAll(lang_list);

                        mSubtitlesAdapter.setSubtitlesList(arrLang);

                        if (data.subtitlesIndex > 0) {
                            mediaTimeTrack.refreshSubtitlesReserved(data.subtitlesIndex);
                        }
                    }
                });

                scheduleSubtitleListener();
            }
        }

        @Override
        public void onData(SubtitlesCue cue) {
            String _str = cue.getText();
            // API 24 and up uses the flags overload. Older devices use the single-argument form.
            if (Build.VERSION.SDK_INT >= 24) {
                mSubtitlesView.setText(Html.fromHtml(_str, Html.FROM_HTML_MODE_COMPACT));
            } else {
                mSubtitlesView.setText(Html.fromHtml(_str));
            }
        }
    }

    /**
     * On either HDMI action with state true, playback is paused if it is running. The dialog is
     * shown even when nothing was playing.
     */
    private class HDMIPluggedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (StringUtil.equals(action, "android.intent.action.HDMI_PLUGGED") || StringUtil.equals(action, "com.sonyericsson.intent.action.HDMI_EVENT")) {
                    boolean state = intent.getBooleanExtra("state", false);
                    if (state) {
                        if (player != null && player.isPlaying()) {
                            pausePlay();
                        }

                        dialogMiracastDetect();
                    }
                }
            }
        }
    }

    private class HeadsetStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                // A missing state extra reads as 0, which is treated as unplugged.
                int state = intent.getIntExtra("state", 0);

                // Becoming noisy pauses playback. A plug event with a nonzero state resumes it if
                // stopped.
                if (action.equalsIgnoreCase(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                    if (player != null && player.isPlaying()) {
                        player.pause();
                    }
                } else if (action.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)) {
                    if (state != 0) {	// headset is plugged
                        if (player != null && !player.isPlaying()) {
                            player.start();
                        }
                    }
                }
            }
        }
    }

    private class NetworkStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // Connectivity changes are ignored while paused.
                if (!mPaused) {
                    String action = intent.getAction();
                    if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {	// CONNECTIVITY_ACTION 브러드 케스트 발생 때만 처리
                        @SuppressWarnings("static-access")
                        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo netInfo = null;

                        if (conMgr != null)
                            netInfo = conMgr.getActiveNetworkInfo();

                        // Losing every network does nothing. Only a switch to a non-WIFI network
                        // reacts.
                        if (netInfo == null) {
                            // no active network
                            return;
                        }

                        // active network's conn type
                        if (netInfo.getTypeName() != null && !netInfo.getTypeName().equals("WIFI")) {

                            // Switching to any active network whose type name is not "WIFI" pauses
                            // playback and saves the position. mNetworkChangeAlert suppresses this
                            // while it is true.
                            if (!mNetworkChangeAlert) {
                                pausePlay();

                                // save current time
                                ConfigurationManager.setPauseProgress(
                                        MediaPlayerActivity.this.getApplicationContext(),
                                        (int) (player.getCurrentPosition() / 1000));

                                startLoadingAnimation();

                                dialogNetworkChangeAlert();
                            }
                        }
                    }
                }
            }
        }
    }
}
