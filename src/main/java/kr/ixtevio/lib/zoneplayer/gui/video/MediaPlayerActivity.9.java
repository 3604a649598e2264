package kr.ixtevio.lib.zoneplayer.gui.video;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimerTask;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.subtitles.MultiSmiTrack;
import kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeTrack;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.HttpUrlUtil;
import kr.ixtevio.lib.zoneplayer.util.HttpUtil;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.OkHttpResponse;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.util.WeakHandler;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.RangeSeekBar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Video Player using Android MediaPlayer API.
 */
public class MediaPlayerActivity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {
    private MediaPlayer player;

    private boolean mPlaying;
    private boolean mPaused;
    private boolean mFinished;
    private boolean mBuffering;

    private boolean mRepeatMode;

    private ImageView mPlayPause;

    private long mPlaySeekPosition;

    private RangeSeekBar<Integer> mSeekBar;

    private static boolean PRESSED_SPACE_BAR = false;  // 스페이스 키를 눌렀는지 여부
    /**
     * Static, so it is shared across instances and read from timer threads as well as the UI
     * thread.
     */
    private static ZonePlayerData data;

    private boolean isViewMiracastAlert;
    private boolean isViewCaptureAlert;

    private MultiSmiTrack mSmiTrack;
    private MediaTimeTrack mediaTimeTrack;

    // 전달된 재생 URL
    private String mCurrentSourceURL;

    private boolean firstLmsSend;

    private long mMaxTime;
    private long mStudyTime;
    private boolean mUseMaxTime;

    private boolean mPlayCompleteDialog;

    int currentWbiIndex;
    int videoQualityIndex;

    private final Handler playerHandler;

    /**
     * Dispatches the numbered player messages on the handler's thread. Several cases re-post
     * themselves to form periodic loops.
     */
    private static class MediaPlayerHandler extends WeakHandler<MediaPlayerActivity> {
        MediaPlayerHandler(MediaPlayerActivity owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            MediaPlayerActivity activity = getOwner();
            // The handler holds the activity weakly. Messages that arrive after the activity is
            // gone are ignored.
            if (activity == null) return;

            switch (msg.what) {
                case 1:
                    activity.hideOverlay();
                    break;
                case 2:
                    // Controls 시간 업데이트
                    int pos = activity.setOverlayProgress();
                    // The update chain re-posts itself only while canShowProgress() is true. Once
                    // it stops, something must send message 2 again to restart it.
                    if (activity.canShowProgress()) {
                        msg = obtainMessage(2);
                        // Waits until the next whole second of playback, so the time label changes
                        // on second boundaries; for example, at pos 12,340 ms the next update
                        // comes 660 ms later, at 13,000.
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                    break;
                case 3:
                    activity.changeSurfaceSize();
                    break;
                case 4:
                    activity.fadeOutInfo();
                    break;
                case 5:
                    // 재생 준비 완료 후 재생 시작
                    if (activity.isViewMiracastAlert) {
                        return;
                    }
                    activity.changeAudioFocus(true);
                    activity.startPlayBack();
                    activity.stopLoadingAnimation();
                    activity.showOverlay(8000);

                    MediaButtonIntentReceiver.setHeadsetEventListener(activity);

                    if (data != null) {
                        if (activity.player != null) {
                            int length = activity.player.getDuration();
                            activity.mSeekBar.setRangeValues(0, length);
                        }

                        // Here the bookmark/WBI list is loaded 1 s later only when bookmarks
                        // exist. Message 6 always schedules it.
                        if (data.arrayListBookmark != null) {
                            activity.playerHandler.sendMessageDelayed(activity.playerHandler.obtainMessage(11), 1000);
                        }

                        activity.startStudyTimer();
                        activity.startRateTimer();
                    }
                    activity.startDetectCaptureTimer();
                    if (data != null) {
                        // A blank or "0" lmsTime turns LMS reporting off. A value that does not
                        // parse as an integer falls back to 0 for both arguments.
                        if (StringUtil.isNotBlank(data.lmsTime) && !StringUtil.equals(data.lmsTime, "0")) {
                            int time = 0;
                            try {
                                time = Integer.parseInt(data.lmsTime.trim());
                            } catch (NumberFormatException ignored) {
                            }
                            activity.startLMSSend(time, time);
                        }
                        // Any non-blank drmTime starts DRM reporting. A value that does not parse
                        // is sent as 0.
                        if (StringUtil.isNotBlank(data.drmTime)) {
                            int time = 0;
                            try {
                                time = Integer.parseInt(data.drmTime.trim());
                            } catch (NumberFormatException ignored) {
                            }
                            activity.startDRMSend(5, time);
                        }
                        activity.requestAuthStart();
                    }
                    break;
                case 6:
                    // 재생 시작 후 이전 위치로 이동
                    boolean isPaused = activity.mPaused;
                    if (activity.isViewMiracastAlert) {
                        return;
                    }
                    activity.changeAudioFocus(true);
                    activity.startPlayBack();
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
                    if (data != null) {
                        if (StringUtil.isNotBlank(data.lmsTime) && !StringUtil.equals(data.lmsTime, "0")) {
                            int time = 0;
                            try {
                                time = Integer.parseInt(data.lmsTime.trim());
                            } catch (NumberFormatException ignored) {
                            }
                            activity.startLMSSend(time, time);
                        }
                        if (StringUtil.isNotBlank(data.drmTime)) {
                            int time = 0;
                            try {
                                time = Integer.parseInt(data.drmTime.trim());
                            } catch (NumberFormatException ignored) {
                            }
                            activity.startDRMSend(5, time);
                        }
                        activity.requestAuthStart();
                    }

                    // The seek to mPlaySeekPosition (milliseconds) happens only after playback has
                    // started and the seek bar range is set.
                    if (activity.player != null) {
                        activity.player.seekTo((int) activity.mPlaySeekPosition);
                    }

                    // Restores the paused state, so a source that was paused before reloading
                    // stays paused at the restored position.
                    if (isPaused) {
                        activity.pausePlay();
                    }
                    break;
                case 7:
                    // This applies only when playback never began. A paused player is released
                    // quietly; otherwise it is treated as a bad content URL.
                    if (!activity.mPlaying) {
                        if (activity.mPaused) {
                            if (activity.player != null) {
                                activity.player.release();
                                activity.player = null;
                            }
                        } else {
                            activity.dialogError(MediaPlayer.MEDIA_ERROR_SERVER_DIED, "콘텐츠 URL 오류 " + activity.mCurrentSourceURL);
                        }
                    }
                    break;
                case 8:
                    activity.startLoadingAnimation();
                    break;
                case 9:
                    activity.mBuffering = false;
                    activity.stopLoadingAnimation();
                    break;
                case 10:
                    // 구간 반복
                    if (activity.mRepeatMode) {
                        activity.monitorRepeatEnd();
                        msg = obtainMessage(10);
                        // Checks the repeat end once a second. Turning mRepeatMode off ends the
                        // chain after the next tick.
                        sendMessageDelayed(msg, 1000);
                    }
                    break;
                case 11:
                    if (activity.player != null) {
                        int length = activity.player.getDuration();
                        activity.mSeekBar.setRangeValues(0, length);
                    }
                    activity.initList(data.arrayListBookmark, data.arrayListWbi);
                    break;
                case 12:
                    activity.changeAudioFocus(false);
                    activity.mPlaying = false;
                    activity.mPlayPause.setImageResource(R.drawable.ic_play);
                    activity.dialogEndReached();
                    break;
                case 13:
                    // 자막 갱신
                    if (activity.player != null) {
                        if (ConfigurationManager.getSubtitlesTrack(activity)) {
                            activity.mediaTimeTrack.onTimedEvent(data.subtitlesIndex, activity.player.getCurrentPosition());
                        } else {
                            activity.mSmiTrack.onTimedEvent(data.subtitlesIndex, activity.player.getCurrentPosition());
                        }
                        // Subtitles refresh every 500 ms while a player exists. The subtitles
                        // setting picks between the two track renderers.
                        activity.playerHandler.sendEmptyMessageDelayed(13, 500);
                    }
                    break;
                case 15:
                    // The loading animation is queued before the source switch, so it shows while
                    // the new quality or WBI item loads.
                    activity.playerHandler.sendEmptyMessage(8);
                    activity.setContentsByVideoQuality(data.arrayListMrl.get(activity.videoQualityIndex));
                    break;
                case 16:
                    activity.playerHandler.sendEmptyMessage(8);
                    activity.setContentsByWbiIndex(data.arrayListWbi.get(activity.currentWbiIndex));
                    break;
                case 18:
                    // Clears the space-bar flag. It is static, so it is shared by every instance
                    // of this activity.
                    PRESSED_SPACE_BAR = false;
                    break;
                default:
                    break;
            }
        }
    }

    private class AuthTimerTask extends TimerTask {
        @Override
        public void run() {
            // No auth request is made once playback has finished or the completion dialog is
            // shown.
            if (!mPlayCompleteDialog && !mFinished) {
                if (data != null) {
                    requestAuth("play");
                }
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
                // When isWbi is set, ext-info comes from the current WBI entry; otherwise it comes
                // from data.extInfo. A blank value is sent as an empty string, URL-encoded as
                // UTF-8.
                params.put("ext-info", (data.isWbi ? URLEncoder.encode(StringUtil.isNotBlank(data.arrayListWbi.get(currentWbiIndex).extInfo) ? data.arrayListWbi.get(currentWbiIndex).extInfo : "", "UTF-8") : URLEncoder.encode(StringUtil.isNotBlank(data.extInfo) ? data.extInfo : "", "UTF-8")));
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

            int retry = 0;
            // Tries up to 5 times with 5 s sleeps, so this timer thread can block for about 25 s.
            // An empty or missing body counts as a failed attempt.
            while (retry < 5) {
                OkHttpResponse okHttpResponse = HttpUrlUtil.with().get2(data.drmURL, null, params);
                if (okHttpResponse != null && okHttpResponse.getHttpResponseBody() != null) {
                    final String response = new String(okHttpResponse.getHttpResponseBody());
                    if (StringUtil.isNotBlank(response)) {
                        JSONObject jsonRes;
                        try {
                            // A non-JSON body goes to the plain-text parser instead of being
                            // retried. Either parser ends the task.
                            jsonRes = new JSONObject(response);
                        } catch (JSONException e) {
                            parseDRMPlainResponse(response);
                            return;
                        }
                        parseDRMResponse(jsonRes);
                        return;
                    }
                }
                retry++;
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // This point is reached only after all 5 attempts fail. The error dialog appears
            // unless non-DRM auth is allowed.
            if (!ConfigurationManager.getAllowNonDRMAuth(getApplicationContext())) {
                dialogDRMError(null);
            }
        }
    }

    class LMSTimerTask2 extends TimerTask {
        @Override
        public void run() {
            if (data == null || StringUtil.isBlank(data.lmsURL)) {
                return;
            }
            // Reports only during active playback; paused, finished or stopped states send
            // nothing.
            if (player == null || mPaused || mFinished) {
                return;
            }
            if (!player.isPlaying()) {
                return;
            }
            long duration = player.getDuration();
            long current = player.getCurrentPosition();
            // Offline with downloaded content, progress is stored locally and nothing is sent.
            // Offline streaming still goes on to the network attempts.
            if (!Lib.isNetworkAvailable(getApplicationContext())) {
                if (isDownloadPlay()) {
                    saveLmsData(duration, current, "play");
                    return;
                }
            }
            if (data != null && !mPlayCompleteDialog) {

                /* 로컬DB에 정보 저장 */
                saveLMSInfoToLocalDB(duration / 1000, current / 1000, mStudyTime, mMaxTime / 1000);

                if (isUseTimeLimit()) {
                    dialogUseTimeLimit(data.useLimitMessage);
                    return;
                }
                HashMap<String, String> params = new HashMap<>();
                try {
                    // The first request uses mode "start" and later ones "play". The flag is set
                    // before sending, so even a failed first send turns later requests into
                    // "play".
                    params.put("mode", firstLmsSend ? "play" : "start");
                    params.put("site-id", data.siteID);
                    params.put("user-id", data.userID);
                    params.put("ext-info", (data.isWbi ? URLEncoder.encode(StringUtil.isNotBlank(data.arrayListWbi.get(currentWbiIndex).extInfo) ? data.arrayListWbi.get(currentWbiIndex).extInfo : "", "UTF-8") : URLEncoder.encode(StringUtil.isNotBlank(data.extInfo) ? data.extInfo : "", "UTF-8")));
                    // Uses the device's default time zone and locale.
                    params.put("time-stamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                    params.put("duration-time", String.valueOf(duration / 1000));
                    params.put("play-cur-time", String.valueOf(current / 1000));
                    params.put("normal-time", String.valueOf(getNormalTime()));
                    params.put("rate-time", String.valueOf(getRateTime()));
                    params.put("bookmark-list", makeBookmarkList());
                    params.put("rate", String.valueOf(1.0));
                    params.put("device-id", Lib.getDeviceUUID(getApplicationContext()));
                    params.put("device-model", Lib.getModelName());
                    params.put("device-os", "Android");
                    params.put("os-version", Lib.getOsName());
                    params.put("app-version", Lib.getAppVersionName(getApplicationContext()));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                firstLmsSend = true;
                int retry = 0;
                // Code "1" ends the task. Code "-1" shows the DRM error with the server message
                // when present. Any other code, a bad JSON body or no body retries up to 5 times,
                // 5 s apart.
                while (retry < 5) {
                    OkHttpResponse okHttpResponse = HttpUtil.with().get2(data.lmsURL, null, params);
                    if (ConfigurationManager.getDebug(getApplicationContext())) {
                        Lib.log(params.toString());
                    }
                    if (okHttpResponse != null && okHttpResponse.getHttpResponseBody() != null) {
                        final String response = new String(okHttpResponse.getHttpResponseBody());
                        if (ConfigurationManager.getDebug(getApplicationContext())) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Lib.log("response: " + response);
                                }
                            });
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.has("code")) {
                                String code = jsonObject.getString("code");
                                if (StringUtil.equals(code, "1")) {
                                    return;
                                } else if (StringUtil.equals(code, "-1")) {
                                    if (jsonObject.has("message")) {
                                        String message = jsonObject.getString("message");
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
                    }
                    retry++;
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The normal and rate counters are zeroed only when the send loop ends without code
            // "1" or "-1", or when the completion dialog is up.
            if (data != null) {
                data.mNormalTime = 0f;
                data.mRateTime = 0f;
            }
        }
    }

    private class TimesTimerTask extends TimerTask {
        @Override
        public void run() {
            if (mPlaying && !mFinished && !mPaused) {
                // mStudyTime counts ticks of this task while actually playing. mMaxTime keeps the
                // furthest playback position reached, in ms.
                mStudyTime++;
            }
            // Max-position tracking is off unless mUseMaxTime is set, and it pauses with playback.
            if (!mUseMaxTime || mFinished || mPaused) {
                return;
            }
            int current = player.getCurrentPosition();
            if (current > mMaxTime) {
                mMaxTime = current;
            }
        }
    }

    private class DetectCaptureTask extends TimerTask {
        private final String[] detectProcess = new String[]{"com.rsupport", "com.ahranta.android.scrd.m", "com.samsung.smartviewad", "com.samsung.smartview"};

        @Override
        public void run() {
            // Once the capture alert has been shown, this timer cancels itself instead of checking
            // again.
            if (isViewCaptureAlert) {
                stopDetectCaptureTimer();
                return;
            }
            // There is no break, so every matching process posts its own pause and dialog in the
            // same run.
            for (String s : detectProcess) {
                boolean detected = Lib.isRunningProcess(getApplicationContext(), s);
                if (detected) {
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

    private class RateTimerTask extends TimerTask {
        @Override
        public void run() {
            if (mPlaying && !mFinished && !mPaused) {
                // Both counters grow by 0.4 per tick only while playing; the LMS request always
                // reports rate as 1.0.
                data.mNormalTime += .4f;
                data.mRateTime += .4f;
            }
        }
    }
}
