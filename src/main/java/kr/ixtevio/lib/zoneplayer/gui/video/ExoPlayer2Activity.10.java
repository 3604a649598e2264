package kr.ixtevio.lib.zoneplayer.gui.video;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Pair;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.util.ErrorMessageProvider;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimerTask;
import kr.ixtevio.lib.zoneplayer.R;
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
import kr.ixtevio.lib.zoneplayer.util.HttpUrlUtil;
import kr.ixtevio.lib.zoneplayer.util.HttpUtil;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.OkHttpResponse;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.util.WeakHandler;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.RangeSeekBar;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;
import kr.ixtevio.lib.zoneplayer.widget.SubtitlesLangAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class ExoPlayer2Activity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {
    private static ZonePlayerData data;
    private static boolean PRESSED_SPACE_BAR = false;

    private class HeadsetStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            final String action = intent.getAction();
            // A missing "state" extra reads as 0, which this receiver treats as unplugged.
            final int state = intent.getIntExtra("state", 0);
            if (action == null) {
                return;
            }
            // Output becoming noisy pauses playback. A plug event with a non-zero state resumes
            // it.
            if (action.equalsIgnoreCase(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                if (player != null) {
                    if (player.getPlayWhenReady()) {
                        player.setPlayWhenReady(false);
                    }
                }
            } else if (action.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)) {
                if (state != 0) {
                    if (player != null) {
                        if (!player.getPlayWhenReady()) {
                            player.setPlayWhenReady(true);
                        }
                    }
                }
            }
        }
    }

    private class HDMIPluggedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            final String action = intent.getAction();
            if (StringUtil.equals(action, "android.intent.action.HDMI_PLUGGED") || StringUtil.equals(action, "com.sonyericsson.intent.action.HDMI_EVENT")) {
                final boolean state = intent.getBooleanExtra("state", false);

                // On connect, playback is paused only if it was running, but the Miracast dialog
                // is shown either way.
                if (state) {
                    if (player != null) {
                        if (player.getPlayWhenReady()) {
                            pausePlay();
                        }
                    }
                    dialogMiracastDetect();
                }
            }
        }
    }

    private StrokeTextView mSubtitlesView;

    private boolean mBuffering; // Can be used to check if the player is caching data
    private boolean mRepeatMode;    // Is MediaPlayer repeat mode
    private boolean mPaused;    // Is the current state of the MediaPlayer paused.
    private boolean mPlaying;		// Is the current state of the MediaPlayer playing.
    private boolean mFinished;
    private ImageView mPlayPause;
    private boolean mPlayCompleteDialog;
    private RangeSeekBar<Integer> mSeekBar;

    private boolean mExistSubtitles = false;
    private SubtitlesLangAdapter mSubtitlesAdapter;
    private MultiSmiTrack mSmiTrack;

    private MediaTimeTrack mediaTimeTrack;
    private boolean mNetworkChangeAlert = false;
    private boolean isViewMiracastAlert = false;

    SimpleExoPlayer player;

    int videoQualityIndex;
    int currentWbiIndex;

    private String mCurrentSourceURL;

    private final Handler playerHandler;

    private class AuthTimerTask extends TimerTask {
        @Override
        public void run() {
            if (data == null) return;
            // No re-authorization is requested once the end-of-play dialog is up or the activity
            // is finishing.
            if (mPlayCompleteDialog || mFinished) return;
            requestAuth("play");
        }
    }

    private class DRMTimerTask extends TimerTask {
        @Override
        public void run() {
            HashMap<String, String> params = new HashMap<>();
            params.put("site-id", data.siteID);
            params.put("user-id", data.userID);

            try {
                // Chapter playback (isWbi) sends the current chapter's extInfo; other playback
                // sends the content-level extInfo. A blank value is sent as an empty string. If
                // encoding throws, the ext-info key is left out of the request.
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

            // Makes up to five attempts. The loop returns on the first non-blank body. An attempt
            // with no response or a blank body falls through to a 5 s sleep, so total failure is
            // reported about 25 s after start. This runs on the timer thread, so the sleeps do not
            // block the UI.
            for (int i = 0; i < 5; i++) {
                // API 22 and below use HttpUrlUtil; newer versions use HttpUtil. Both branches
                // handle the response identically.
                if (Build.VERSION.SDK_INT <= 22) {
                    OkHttpResponse okHttpResponse = HttpUrlUtil.with().get2(data.drmURL, null, params);
                    if (okHttpResponse != null && okHttpResponse.getHttpResponseBody() != null) {
                        String response = new String(okHttpResponse.getHttpResponseBody());
                        if (StringUtil.isNotBlank(response)) {
                            JSONObject jsonRes;
                            try {
                                // A body that is not JSON is still accepted and handed to the
                                // plain-text parser rather than retried.
                                jsonRes = new JSONObject(response);
                            } catch (JSONException e) {
                                parseDRMPlainResponse(response);
                                return;
                            }
                            parseDRMResponse(jsonRes);
                            return;
                        }
                    }
                } else {
                    OkHttpResponse okHttpResponse = HttpUtil.with().get2(data.drmURL, null, params);
                    if (okHttpResponse != null && okHttpResponse.getHttpResponseBody() != null) {
                        String response = new String(okHttpResponse.getHttpResponseBody());
                        if (StringUtil.isNotBlank(response)) {
                            JSONObject jsonRes;
                            try {
                                jsonRes = new JSONObject(response);
                            } catch (JSONException e) {
                                parseDRMPlainResponse(response);
                                return;
                            }
                            parseDRMResponse(jsonRes);
                            return;
                        }
                    }
                }

                try {
                    Thread.sleep(5 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // After all attempts fail, the error dialog is shown only when non-DRM authorization
            // is not allowed. Otherwise playback continues silently.
            if (!ConfigurationManager.getAllowNonDRMAuth(getApplicationContext())) {
                dialogDRMError(null);
            }
        }
    }

    private class PlayerMediaTimeProvider implements MediaTimeProvider {
        @Override
        public void notifyAt(long timeUs, OnMediaTimeListener listener) {
        }
        @Override
        public void scheduleUpdate(MediaTimeProvider.OnMediaTimeListener listener, String apiUrl, String language, String encoding) {
            if (StringUtil.isNotBlank(language))
                listener.initialize(apiUrl, language, encoding);
            else
                listener.initialize(apiUrl, encoding);
        }
        @Override
        public void scheduleUpdate(MediaTimeProvider.OnMediaTimeListener listener, ArrayList<SubtitlesData> parsedData) {
            if (listener != null)
                listener.initialize(parsedData);
        }
        @Override
        public void cancelNotifications(OnMediaTimeListener listener) {
        }
        @Override
        public long getCurrentTimeUs(boolean precise, boolean monotonic) throws IllegalStateException {
            return 0;
        }

        @Override
        public void onPrepared(int result) {
            // Only result 0 marks subtitles as present; any other result leaves mExistSubtitles
            // unchanged.
            switch (result) {
                case 0 : {
                    mExistSubtitles = true;
                    break;
                }
            }
        }

        @Override
        public void onPrepared(int result, final ArrayList<SubtitlesData> parsedData) {
            switch (result) {
                case 0 : {
                    mExistSubtitles = true;
                    // The adapter is updated on the UI thread. scheduleSubtitleListener() runs
                    // right away on the calling thread, so it may run before the list is filled.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ArrayList<String> arrLang = new ArrayList<>();
                            for (int i = 0; i < parsedData.size(); i++) {
                                arrLang.add(parsedData.get(i).subtitlesTitle);
                            }

                            mSubtitlesAdapter.setSubtitlesList(arrLang);
                            // Only a positive saved index is re-applied; index 0 is left as the
                            // adapter sets it.
                            if (data.subtitlesIndex > 0)
                                mSmiTrack.refreshSubtitles(data.subtitlesIndex);
                        }
                    });

                    scheduleSubtitleListener();
                    break;
                }
            }
        }

        @Override
        public void onData(SmiData data) {
            mSubtitlesView.setText(Html.fromHtml(data.getText()));
        }
    }

    private class PlayerMediaTimeProvider2 implements kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeProvider {
        @Override
        public void scheduleUpdate(kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeProvider.OnMediaTimeListener listener, ArrayList<SubtitlesData> parsedData) {
            if (listener != null)
                listener.initialize(getApplicationContext(), parsedData);
        }

        @Override
        public void cancelNotifications(kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeProvider.OnMediaTimeListener listener) {
            if (listener != null)
                listener.onStop();
        }

        @Override
        public void onPrepared(int result, final ArrayList<String> lang_list) {
            switch (result) {
                case 0 : {
                    mExistSubtitles = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ArrayList<String> arrLang = new ArrayList<>();
                            arrLang.addAll(lang_list);
                            mSubtitlesAdapter.setSubtitlesList(arrLang);
                            if (data.subtitlesIndex > 0)
                                mediaTimeTrack.refreshSubtitlesReserved(data.subtitlesIndex);
                        }
                    });

                    scheduleSubtitleListener();
                    break;
                }
            }
        }

        @Override
        public void onData(SubtitlesCue subtitlesCue) {
            String subText = subtitlesCue.getText();
            // The two-argument fromHtml with a mode exists only from API 24; older versions use
            // the single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mSubtitlesView.setText(Html.fromHtml(subText, Html.FROM_HTML_MODE_COMPACT));
            } else {
                mSubtitlesView.setText(Html.fromHtml(subText));
            }
        }
    }

    private class NetworkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            // Connectivity changes are ignored while paused.
            if (mPaused) {
                return;
            }

            String action = intent.getAction();

            if (action == null) {
                return;
            }

            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                NetworkInfo netInfo = null;
                ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                if (conMgr != null) {
                    netInfo = conMgr.getActiveNetworkInfo();
                }

                if (netInfo == null) {
                    return;
                }

                if (netInfo.getTypeName() != null) {
                    // Any active network whose type name is not "WIFI" pauses playback.
                    // mNetworkChangeAlert keeps the alert from being raised again.
                    if (!netInfo.getTypeName().equals("WIFI")) {
                        if (!mNetworkChangeAlert) {
                            pausePlay();
                            // Saved in whole seconds: a position of 125400 ms is stored as 125.
                            ConfigurationManager.setPauseProgress(getApplicationContext(), player.getCurrentPosition() / 1000);
                            startLoadingAnimation();
                            dialogNetworkChangeAlert();
                        }
                    }

                }
            }
        }
    }

    /**
     * Holds the activity through WeakHandler, so a message arriving after the activity is gone is
     * dropped by the null check below.
     */
    private static class MediaPlayerHandler extends WeakHandler<ExoPlayer2Activity> {

        MediaPlayerHandler(ExoPlayer2Activity owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            ExoPlayer2Activity activity = getOwner();
            if (activity == null){
                return;
            }

            switch (msg.what) {
                // hide the control overlay
                case 1: {
                    activity.hideOverlay();
                    break;
                }

                // refresh the overlay progress on each second boundary
                case 2: {
                    int pos = activity.setOverlayProgress();
                    if (activity.canShowProgress()) {
                        msg = obtainMessage(2);
                        // Aligns the next tick with the next whole second of playback. For
                        // example, pos 2350 gives a delay of 650 ms, so the next refresh lands at
                        // 3000. The loop stops once canShowProgress() returns false.
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                    break;
                }

                case 3: {
                    activity.changeSurfaceSize();
                    break;
                }

                case 4: {
                    activity.fadeOutInfo();
                    break;
                }

                // playback started
                case 5: {
                    // While the Miracast alert is showing, none of the playback-start work below
                    // runs.
                    if (activity.isViewMiracastAlert) {
                        return;
                    }
                    activity.changeAudioFocus(true);
                    activity.stopLoadingAnimation();
                    activity.showOverlay(8000);
                    MediaButtonIntentReceiver.setHeadsetEventListener(activity);

                    if (data != null) {
                        if (activity.player != null) {
                            // The duration in milliseconds becomes the seek bar's upper bound.
                            int duration = (int) activity.player.getDuration();
                            activity.mSeekBar.setRangeValues(0, duration);
                        }

                        if (data.arrayListBookmark != null) {
                            // The bookmark and chapter lists are filled one second later via
                            // message 11, not inline.
                            msg = activity.playerHandler.obtainMessage(11);
                            activity.playerHandler.sendMessageDelayed(msg, 1000);
                        }

                        activity.startStudyTimer();
                        activity.startRateTimer();
                    }

                    activity.startDetectCaptureTimer();

                    if (data != null) {
                        // A blank or "0" lmsTime disables LMS reporting. A non-numeric value still
                        // starts it, with an interval of 0.
                        if (StringUtil.isNotBlank(data.lmsTime) && !StringUtil.equals(data.lmsTime, "0")) {
                            int longTime = 0;
                            try {
                                longTime = Integer.parseInt(data.lmsTime.trim());
                            } catch (NumberFormatException e) {
                            }
                            activity.startLMSSend(longTime, longTime);
                        }

                        // Only a blank drmTime skips DRM reporting. A value that fails to parse is
                        // passed on as 0.
                        if (StringUtil.isNotBlank(data.drmTime)) {
                            int longTime = 0;
                            try {
                                longTime = Integer.parseInt(data.drmTime.trim());
                            } catch (NumberFormatException e) {
                            }

                            activity.startDRMSend(5, longTime);
                        }

                        activity.requestAuthStart();
                    }
                    break;
                }

                // media error
                case 7: {
                    // Errors are acted on only before playback has started. When paused, the
                    // player is released and cleared instead of showing the URL error dialog.
                    if (!activity.mPlaying) {
                        if (activity.mPaused) {
                            if (activity.player != null) {
                                activity.player.release();
                                activity.player = null;
                            }
                        } else {
                            activity.dialogError(100, "콘텐츠 URL 오류 " + activity.mCurrentSourceURL);
                        }
                    }
                    break;
                }

                // buffering started
                case 8: {
                    activity.startLoadingAnimation();
                    break;
                }

                // buffering stopped
                case 9: {
                    activity.mBuffering = false;
                    activity.stopLoadingAnimation();
                    break;
                }

                case 10: {
                    // Reschedules itself every second only while repeat mode is on, so turning
                    // repeat off ends the loop.
                    if (activity.mRepeatMode) {
                        activity.monitorRepeatEnd();
                        msg = obtainMessage(10);
                        sendMessageDelayed(msg, 1000);
                    }
                    break;
                }

                // fill the bookmark and chapter lists
                case 11: {
                    activity.initList(data.arrayListBookmark, data.arrayListWbi);
                    break;
                }

                // playback reached the end
                case 12: {
                    activity.changeAudioFocus(false);
                    activity.mPlaying = false;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Drawable drawable = activity.mPlayPause.getDrawable();
                        if (drawable instanceof Animatable) {
                            ((Animatable) drawable).start();
                        }
                    } else {
                        activity.mPlayPause.setImageResource(R.drawable.ic_play);
                    }

                    activity.dialogEndReached();
                    break;
                }

                // subtitles update tick
                case 13: {
                    if (activity.player != null) {
                        // The configuration flag chooses between the subtitles2 track and the SMI
                        // track. Both are fed the same index and position in ms.
                        if (ConfigurationManager.getSubtitlesTrack(activity)) {
                            activity.mediaTimeTrack.onTimedEvent(data.subtitlesIndex, activity.player.getCurrentPosition());
                        } else {
                            activity.mSmiTrack.onTimedEvent(data.subtitlesIndex, activity.player.getCurrentPosition());
                        }
                        // Polls every 500 ms for as long as the player exists; a null player ends
                        // the loop.
                        activity.playerHandler.sendEmptyMessageDelayed(13, 500);
                    }
                    break;
                }

                // video quality change
                case 15: {
                    // The loading animation is started before the source is switched.
                    // videoQualityIndex must be a valid index into arrayListMrl.
                    activity.playerHandler.sendEmptyMessage(8);
                    activity.setContentsByVideoQuality(data.arrayListMrl.get(activity.videoQualityIndex));
                    break;
                }

                // chapter selected
                case 16: {
                    // currentWbiIndex must be a valid index into arrayListWbi. The DRM task reads
                    // the same index for its ext-info.
                    activity.playerHandler.sendEmptyMessage(8);
                    activity.setContentsByWbiIndex(data.arrayListWbi.get(activity.currentWbiIndex));
                    break;
                }

                // network unavailable
                case 17: {
                    if (activity.isDownloadPlay()) {
                        activity.dialogError(0, "영상 로에 문제가 있습니다. 확인 후 다시 시청하시기 바랍니다.");
                    } else {
                        activity.dialogError(0, "통신 연결에 문제가 있습니다. 연결 확인 후 다시 시청하시기 바랍니다.");
                    }
                    break;
                }

                // release the space bar lock
                case 18: {
                    // Clears the flag so the space bar can toggle playback again.
                    PRESSED_SPACE_BAR = false;
                    break;
                }

                default:
                    break;
            }
        }
    }

    private class PlayerErrorMessageProvider implements ErrorMessageProvider<ExoPlaybackException> {
        @Override
        public Pair<Integer, String> getErrorMessage(ExoPlaybackException throwable) {
            return null;
        }
    }
}
