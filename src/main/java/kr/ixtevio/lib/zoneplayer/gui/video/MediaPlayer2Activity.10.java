package kr.ixtevio.lib.zoneplayer.gui.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.TimerTask;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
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
import kr.ixtevio.lib.zoneplayer.util.WeakHandler;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.RangeSeekBar;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;
import kr.ixtevio.lib.zoneplayer.widget.SubtitlesLangAdapter;

public class MediaPlayer2Activity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {

    /**
     * Static, so it is shared by every instance and read by the static handler.
     */
    private static ZonePlayerData data;
    private MediaPlayer player;
    private boolean mPlaying;
    private boolean mFinished, mPaused;
    private boolean mExistSubtitles;
    private long mPlaySeekPosition;
    /**
     * Static flag cleared by message 18.
     */
    private static boolean PRESSED_SPACE_BAR = false;

    private StrokeTextView mSubtitlesView;
    private SubtitlesLangAdapter mSubtitlesAdapter;
    private MultiSmiTrack mSmiTrack;
    private MediaTimeTrack mediaTimeTrack;

    private TextView mRate;
    private float mCurrentPlayRate;

    private String mCurrentSourceURL;
    private ImageView mPlayPause;

    private boolean isViewMiracastAlert;
    private boolean mBuffering;

    private boolean mNetworkChangeAlert;
    private boolean mPlayCompleteDialog;
    private boolean mRepeatMode;
    private RangeSeekBar<Integer> mSeekBar;
    int currentWbiIndex;
    int videoQualityIndex;
    private final Handler playerHandler;

    private class HDMIPluggedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null){
                String action = intent.getAction();
                // Either action counts as a display being attached.
                if(StringUtil.equals(action, "android.intent.action.HDMI_PLUGGED")     //갤럭시 S6
                        || StringUtil.equals(action, "com.sonyericsson.intent.action.HDMI_EVENT") //핸드폰 케이블과 연결 된 HDMI

                        ) {
                    // A missing extra counts as unplugged.
                    boolean state = intent.getBooleanExtra("state", false);
                    if(state) {
                        if(player != null && player.isPlaying()) {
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
                int state = intent.getIntExtra("state", 0);
                // Becoming noisy calls player.pause directly, not pausePlay, so the activity's
                // pause state is left unchanged.
                if (action.equalsIgnoreCase(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                    // 이어폰을 뽑을 경우
                    if (player != null && player.isPlaying()) {
                        player.pause();
                    }
                } else if (action.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)) {
                    // A nonzero state means a headset was plugged back in, and playback resumes.
                    if (state != 0) {
                        //이어폰을 다시 꼈을 경우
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
            // Broadcasts are ignored while paused, so a change during a pause raises no alert.
            if (intent != null && !mPaused) {
                String action = intent.getAction();
                if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                    ConnectivityManager conMgr = (ConnectivityManager)
                            getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo netInfo = null;
                    if (conMgr != null) {
                        netInfo = conMgr.getActiveNetworkInfo();
                    }
                    // With no active network nothing happens, so a plain disconnect does not raise
                    // the alert.
                    if (netInfo == null) {
                        return;
                    }

                    // Any active network other than WIFI pauses playback. mNetworkChangeAlert
                    // keeps repeat broadcasts from stacking more alerts while it is set.
                    if (netInfo.getTypeName() != null &&
                            !netInfo.getTypeName().equals("WIFI") && !mNetworkChangeAlert) {
                        pausePlay();
                        // getCurrentPosition is in milliseconds, and the stored value is whole
                        // seconds. For example, 125400 ms is stored as 125.
                        ConfigurationManager.setPauseProgress(getApplicationContext(), player.getCurrentPosition()/1000);
                        startLoadingAnimation();
                        dialogNetworkChangeAlert();
                    }
                }
            }
        }
    }

    /**
     * Holds the activity weakly. Messages that arrive after the activity is gone are dropped.
     */
    private static class MediaPlayerHandler extends WeakHandler<MediaPlayer2Activity> {

        MediaPlayerHandler(MediaPlayer2Activity owner) {

            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            MediaPlayer2Activity activity = getOwner();
            if (activity == null) return;

            // Message codes: 1 hides the overlay, 2 ticks progress, 3 resizes the surface, 4 fades
            // the info, 5 starts, 6 restarts with a seek, 7 checks for a failed start, 8 and 9
            // show and hide loading, 10 watches repeat, 11 loads lists, 12 handles the end, 13
            // ticks subtitles, 15 and 16 switch source, 18 clears the space-bar flag.
            switch (msg.what) {
                case 1: {
                    activity.hideOverlay();
                }
                break;
                case 2: {
                    int pos = activity.setOverlayProgress();
                    if (activity.canShowProgress()) {
                        // Rescheduled only while canShowProgress holds, so hiding the progress
                        // ends the loop.
                        msg = obtainMessage(2);
                        // Schedules the next tick on the next whole second of playback, so the
                        // clock changes in step with the video. For example, at pos 3250 the delay
                        // is 750 ms, and the next update lands at 4000.
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                }
                break;
                case 3: {
                    activity.changeSurfaceSize();
                }
                break;
                case 4: {
                    activity.fadeOutInfo();
                }
                break;
                case 5: {
                    // While the Miracast alert is shown, the start is dropped rather than
                    // postponed.
                    if (activity.isViewMiracastAlert) return;

                    activity.changeAudioFocus(true);
                    activity.startPlayBack();
                    activity.stopLoadingAnimation();

                    activity.showOverlay(8000);
                    MediaButtonIntentReceiver.setHeadsetEventListener(activity);
                    if (data != null) {
                        if (activity.player != null) {
                            // Duration is in milliseconds, so the seek bar range is in
                            // milliseconds too.
                            int length = activity.player.getDuration();
                            activity.mSeekBar.setRangeValues(0, length);
                        }
                        // Here the bookmark list is loaded only when one exists. Message 6 always
                        // sends it.
                        if (data.arrayListBookmark != null) {
                            activity.playerHandler.sendMessageDelayed(activity.playerHandler.obtainMessage(11), 1000);
                        }
                        activity.startStudyTimer();
                        activity.startRateTimer();
                    }

                    activity.startDetectCaptureTimer();

                    //LMS 타이머
                    if(data != null) {
                        // An lmsTime of "0" turns the LMS timer off. A value that cannot be parsed
                        // still reaches startLMSSend as 0.
                        if(StringUtil.isNotBlank(data.lmsTime) && !StringUtil.equals(data.lmsTime, "0")) {
                            int lmsTime = 0;
                            try{
                                lmsTime = Integer.parseInt(data.lmsTime.trim());
                            }catch(NumberFormatException e){
                            }
                            activity.startLMSSend(lmsTime, lmsTime);
                        }
                        if(StringUtil.isNotBlank(data.drmTime)) {
                            int drmTime = 0;
                            try {
                                drmTime = Integer.parseInt(data.drmTime.trim());
                            } catch(NumberFormatException e) {

                            }
                            activity.startDRMSend(5, drmTime);
                        }
                        activity.requestAuthStart();
                    }

                    activity.mRate.setText("X " + Lib.formatRateString(activity.mCurrentPlayRate));
                    // Speed is applied only when it differs from 1. Failures are logged, not
                    // rethrown, so the start steps above still stand.
                    if(activity.mCurrentPlayRate != 1) {
                        try{
                            PlaybackParams params = activity.player.getPlaybackParams();
                            params.setSpeed(activity.mCurrentPlayRate);
                            activity.player.setPlaybackParams(params);
                        }catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;

                case 6: {
                    // Read before playback restarts. If the activity was paused, it is started,
                    // seeked and then paused again at the end of this case.
                    boolean isPaused = activity.mPaused;

                    if (activity.isViewMiracastAlert) return;

                    activity.changeAudioFocus(true);
                    activity.startPlayBack();

                    try {
                        if (activity.player != null) {
                            // Speed is set only on API 23 or later, where PlaybackParams exists.
                            // Any failure is logged and playback goes on at the current speed.
                            if (activity.mPaused && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                PlaybackParams params = activity.player.getPlaybackParams();
                                params.setSpeed(activity.mCurrentPlayRate);
                                activity.player.setPlaybackParams(params);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    activity.stopLoadingAnimation();

                    activity.showOverlay(8000);
                    MediaButtonIntentReceiver.setHeadsetEventListener(activity);
                    if (data != null) {
                        if (activity.player != null) {
                            int length = activity.player.getDuration();
                            activity.mSeekBar.setRangeValues(0, length);
                        }
                        activity.playerHandler.sendMessageDelayed(activity.playerHandler.obtainMessage(11), 1000);
                        activity.startStudyTimer();
                        activity.startRateTimer();
                    }

                    activity.startDetectCaptureTimer();

                    //LMS 타이머
                    if(data != null) {
                        if(StringUtil.isNotBlank(data.lmsTime) && !StringUtil.equals(data.lmsTime, "0")) {
                            int lmsTime = 0;
                            try{
                                lmsTime = Integer.parseInt(data.lmsTime.trim());
                            }catch(NumberFormatException e){
                            }
                            activity.startLMSSend(lmsTime, lmsTime);
                        }
                        if(StringUtil.isNotBlank(data.drmTime)) {
                            int drmTime = 0;
                            try {
                                drmTime = Integer.parseInt(data.drmTime.trim());
                            } catch(NumberFormatException e) {

                            }
                            activity.startDRMSend(5, drmTime);
                        }
                        activity.requestAuthStart();
                    }

                    if (activity.player != null) {
                        // Restores the saved position after the restart. The long is cast to int
                        // milliseconds.
                        activity.player.seekTo((int) activity.mPlaySeekPosition);
                    }

                    activity.mRate.setText("X " + Lib.formatRateString(activity.mCurrentPlayRate));
                    if(activity.mCurrentPlayRate != 1) {
                        try{
                            PlaybackParams params = activity.player.getPlaybackParams();
                            params.setSpeed(activity.mCurrentPlayRate);
                            activity.player.setPlaybackParams(params);
                        }catch(Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if(isPaused) {
                        activity.pausePlay();
                    }

                }
                break;
                case 7: {
                    // If playback never began, a paused activity just releases the player.
                    // Otherwise error 100 is shown with the source URL.
                    if(!activity.mPlaying) {
                        if(activity.mPaused) {
                            if(activity.player != null) {
                                activity.player.release();
                                activity.player = null;
                            }
                        } else {
                            activity.dialogError(100, "콘텐츠 URL 오류 " + activity.mCurrentSourceURL);
                        }
                    }
                }
                break;
                case 8: {
                    activity.startLoadingAnimation();
                }
                break;

                case 9: {
                    activity.mBuffering = false;
                    activity.stopLoadingAnimation();
                }
                break;

                case 10: {
                    if(activity.mRepeatMode) {
                        activity.monitorRepeatEnd();
                        // Polls the repeat range every second for as long as mRepeatMode stays on.
                        // Turning it off ends the loop.
                        msg = obtainMessage(10);
                        sendMessageDelayed(msg, 1000);
                    }
                }
                break;
                case 11: {
                    if (activity.player != null) {
                        int length = activity.player.getDuration();
                        activity.mSeekBar.setRangeValues(0, length);
                    }
                    // data must be set here, since its lists are read without a null check.
                    activity.initList(data.arrayListBookmark, data.arrayListWbi);
                }
                break;
                case 12 : {
                    activity.changeAudioFocus(false);
                    activity.mPlaying = false;

                    // The play/pause icon is cast to Animatable. Any other drawable type throws
                    // here.
                    Drawable drawable = activity.mPlayPause.getDrawable();
                    ((Animatable)drawable).start();

                    activity.dialogEndReached();
                }
                break;
                case 13 : {
                    if(activity.player != null) {
                        if (ConfigurationManager.getSubtitlesTrack(activity)) {
                            // The config choice picks the subtitle engine. The check repeats every
                            // 500 ms and stops once player is null.
                            activity.mediaTimeTrack.onTimedEvent(data.subtitlesIndex, activity.player.getCurrentPosition());
                        } else {
                            activity.mSmiTrack.onTimedEvent(data.subtitlesIndex, activity.player.getCurrentPosition());
                        }
                        activity.playerHandler.sendEmptyMessageDelayed(13, 500);
                    }
                }
                break;
                case 15 : {
                    activity.playerHandler.sendEmptyMessage(8);
                    // Shows the loading animation before the switch. videoQualityIndex must be
                    // within arrayListMrl.
                    activity.setContentsByVideoQuality(data.arrayListMrl.get(activity.videoQualityIndex));
                }
                break;
                case 16 : {
                    activity.playerHandler.sendEmptyMessage(8);
                    // currentWbiIndex must be within arrayListWbi.
                    activity.setContentsByWbiIndex(data.arrayListWbi.get(activity.currentWbiIndex));
                }
                break;

                case 18 : {
                    // Cleared on a delay so that one key press is not handled twice.
                    PRESSED_SPACE_BAR = false;
                }
                break;
            }

        }
    }

    private class AuthTimerTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the timer thread. No status is sent once the completion dialog is up or
            // playback has finished.
            if (data != null && !mPlayCompleteDialog && !mFinished) {
                requestAuth("play");        //강의 재생 중의 상태 전송
            }
        }
    }

    private class  PlayerMediaTimeProvider implements MediaTimeProvider {

        @Override
        public void scheduleUpdate(OnMediaTimeListener timeListener, String source, String filePath, String encode) {
            // A blank file path falls back to initializing from the source alone.
            if(StringUtil.isNotBlank(filePath)) {
                timeListener.initialize(source, filePath, encode);
            }
            else timeListener.initialize(source, encode);
        }

        @Override
        public void scheduleUpdate(OnMediaTimeListener timeListener, final ArrayList<SubtitlesData> parsedData) {
            if(timeListener != null) timeListener.initialize(parsedData);
        }

        @Override
        public void notifyAt(long timeUs, OnMediaTimeListener timeListener) {

        }

        @Override
        public void cancelNotifications(OnMediaTimeListener timeListener) {

        }

        /**
         * Always 0. Subtitle timing comes from message 13 polling the player position, not from
         * this provider.
         */
        @Override
        public long getCurrentTimeUs(boolean refreshTime, boolean monotonic) throws IllegalStateException {
            return 0;
        }

        @Override
        public void onPrepared(int code) {
            // Only code 0 marks subtitles as present.
            if(code == 0) {
                mExistSubtitles = true;
            }
        }

        @Override
        public void onPrepared(int code, final ArrayList<SubtitlesData> parsedData) {
            if(code == 0) {
                mExistSubtitles = true;
                // Posted to the UI thread because it updates the adapter.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<String> arrLang = new ArrayList<>();
                        for(int i = 0 ; i < parsedData.size() ; i++) {
                            arrLang.add(parsedData.get(i).subtitlesTitle);
                        }
                        mSubtitlesAdapter.setSubtitlesList(arrLang);
                        // Index 0 leaves the track as it is. Only higher indexes refresh it.
                        if (data.subtitlesIndex > 0) {
                            mSmiTrack.refreshSubtitles(data.subtitlesIndex);
                        }
                    }
                });
                // Called right after posting, so it may run before the language list is set.
                scheduleSubtitleListener();
            }
        }

        @Override
        public void onData(SmiData smiData) {
            // Subtitle text may hold markup, so it is rendered as HTML.
            mSubtitlesView.setText(Html.fromHtml(smiData.getText()));
        }
    }

    private class  PlayerMediaTimeProvider2 implements kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeProvider {

        @Override
        public void scheduleUpdate(kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeProvider.OnMediaTimeListener timeListener, final ArrayList<SubtitlesData> parsedData) {
            if(timeListener != null) timeListener.initialize(getApplicationContext(), parsedData);
        }
        @Override
        public void cancelNotifications(kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeProvider.OnMediaTimeListener timeListener) {
            if(timeListener != null) timeListener.onStop();
        }
        @Override
        public void onPrepared(int code, final ArrayList<String> lang_list) {
            if (code == 0) {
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
        public void onData(SubtitlesCue subtitlesCue) {
            String text = subtitlesCue.getText();
            // FROM_HTML_MODE_COMPACT needs API 24. Older versions use the single-argument form.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                mSubtitlesView.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT));
            } else{
                mSubtitlesView.setText(Html.fromHtml(text));
            }
        }
    }

}
