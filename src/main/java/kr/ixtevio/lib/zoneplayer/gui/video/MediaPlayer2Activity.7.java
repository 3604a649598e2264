package kr.ixtevio.lib.zoneplayer.gui.video;
import android.media.MediaPlayer;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.LMSDTO;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.download.LMSDBHelper;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.HttpUrlUtil;
import kr.ixtevio.lib.zoneplayer.util.HttpUtil;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.OkHttpResponse;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.PlayerDialog;
import kr.ixtevio.lib.zoneplayer.widget.SubtitlesLangAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaPlayer2Activity extends AppCompatActivity
        implements
        BaseDialogListener,
        AuthorizationListener,
        IntentDataParserListener,
        BaseInterface,
        IntentDataDefine,
        MediaButtonIntentReceiver.HeadsetEventListener
{
    Timer timerLMS;
    Timer timerDRM;
    Timer timerAuth;
    Timer timerTimes;
    Timer timerDetectCapture;


    private static ZonePlayerData data;
    private MediaPlayer player;
    private PlayerDialog dialog;
    private boolean isViewCaptureAlert;
    boolean isViewDialog;
    private boolean sentLastLms = false;
    private boolean firstLmsSend;
    private long mMaxTime;
    private long mStudyTime;
    private boolean mPlaying;
    private boolean isViewMiracastAlert;
    private boolean mNetworkChangeAlert;
    int videoQualityIndex;

    private float mCurrentPlayRate;

    private SubtitlesLangAdapter mSubtitlesAdapter;

    /**
     * Periodic "play" check. It is skipped when there is no session data, the play-complete dialog
     * is up, or playback has finished.
     */
    private class AuthTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            if (data != null && !mPlayCompleteDialog && !mFinished)
                requestAuth("play");
        }
    }

    /**
     * Ends a playback session: saves the resume point, sends the final report and the auth "end",
     * then cancels every timer. Duration and position are read first, while the player still holds
     * them, because every step after uses those two values.
     */
    private void stopAllTimerScheduler(String mode, int finishWbiIndex)
    {
        long totalTime = player.getDuration();
        long curTime = player.getCurrentPosition();

        // Stored in whole seconds, e.g. 93500 ms is saved as 93.
        ConfigurationManager.setPauseProgress(getApplicationContext(), curTime / 1000);

        // The index is saved only when the list has entries, so a stale index is never written for
        // a session without any.
        if (data != null && data.arrayListWbi != null)
        {
            if (data.arrayListWbi.size() > 0)
            {
                ConfigurationManager.setPauseWbiIndex(getApplicationContext(), finishWbiIndex);
            }
        }

        ConfigurationManager.setPlayRate(getApplicationContext(), mCurrentPlayRate);

        // This runs before stopLMSSend, so the final "end" report is queued before the periodic
        // sender is cancelled.
        startSingleLMSSend(finishWbiIndex, totalTime, curTime);

        requestAuthEnd();

        saveLatestInfo(totalTime, curTime);

        stopLMSSend();
        stopDRMSend();
        stopStudyTimer();

        cancelScheduleSubtitle();
        cancelSchedulePlayAlert();

        stopDetectCaptureTimer();
    }


    /**
     * Capture detection is off when capture is allowed. Otherwise a single timer polls every 3 s,
     * starting after 3 s.
     */
    private void startDetectCaptureTimer()
    {
        if (ConfigurationManager.getAllowCapture(getApplicationContext()))
            return;


        if (timerDetectCapture == null)
        {
            timerDetectCapture = new Timer();
            timerDetectCapture.schedule(new DetectCaptureTask(), 3000, 3000);
        }
    }

    private void stopDetectCaptureTimer()
    {
        if (timerDetectCapture != null)
        {
            timerDetectCapture.cancel();
            timerDetectCapture = null;
        }
    }

    /**
     * Checks for the listed package names. The pause and the dialog run on the UI thread.
     */
    private class DetectCaptureTask extends TimerTask
    {
        private final String[] detectProcess = { "com.rsupport", "com.ahranta.android.scrd.m", "com.samsung.smartviewad", "com.samsung.smartview" };

        @Override
        public void run()
        {
            // Once the alert has been shown, the task cancels its own timer.
            if (isViewCaptureAlert)
            {
                stopDetectCaptureTimer();
                return;
            }

            for (String processName : detectProcess)
            {
                // Several matches in one pass post several calls. dialogCaptureDetect still shows
                // the alert only once.
                if (Lib.isRunningProcess(getApplicationContext(), processName))
                {
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            pausePlay();
                            dialogCaptureDetect();
                        }
                    });
                }
            }
        }
    }

    /**
     * mPlaying is set even when the timer already exists. A second timer is never created.
     */
    private void startStudyTimer()
    {
        mPlaying = true;

        if (timerTimes == null)
        {
            timerTimes = new Timer();
            timerTimes.schedule(new TimesTimerTask(), 1000, 1000);
        }
    }

    private void stopStudyTimer()
    {
        if (timerTimes != null)
        {
            timerTimes.cancel();
            timerTimes = null;
        }
    }


    /**
     * A zero interval disables periodic reporting. Any running timer is replaced. The first task
     * runs at once, then repeats every perSecond seconds.
     */
    private void startLMSSend(long initDelayTime, long perSecond)
    {
        if (perSecond == 0)
            return;


        if (timerLMS != null)
        {
            timerLMS.cancel();
            timerLMS = null;
        }

        firstLmsSend = false;

        timerLMS = new Timer();

        // The interval is at least 10 s. For example, 3 becomes 10, which is scheduled as 10000
        // ms.
        if (perSecond < 10)
            perSecond = 10;

        timerLMS.schedule(new LMSTimerTask2(), 0, 1000 * perSecond);
    }

    private void stopLMSSend()
    {
        if (timerLMS != null)
        {
            timerLMS.cancel();
            timerLMS = null;
        }
    }

    /**
     * Times are in seconds. A zero interval gives one run after initDelayTime. Otherwise it
     * repeats with an interval of at least 10 s.
     */
    private void startDRMSend(long initDelayTime, long perSecond)
    {
        timerDRM = new Timer();

        if (perSecond == 0)
            timerDRM.schedule(new DRMTimerTask(), initDelayTime * 1000);
        else
        {
            if (perSecond < 10)
                perSecond = 10;

            timerDRM.schedule(new DRMTimerTask(), initDelayTime * 1000, perSecond * 1000);
        }
    }

    private void stopDRMSend()
    {
        if (timerDRM != null)
        {
            timerDRM.cancel();
            timerDRM = null;
        }
    }


    /**
     * Any earlier auth timer is cancelled first, so only one is ever active. The delay and
     * interval rules match the DRM timer.
     */
    private void startAuth(long initDelayTime, long perSecond)
    {
        stopAuth();

        timerAuth = new Timer();

        if (perSecond == 0)
        {
            timerAuth.schedule(new AuthTimerTask(), initDelayTime * 1000);
        }
        else
        {
            if (perSecond < 10)
                perSecond = 10;

            timerAuth.schedule(new AuthTimerTask(), initDelayTime * 1000, perSecond * 1000);
        }
    }

    private void stopAuth()
    {
        if (timerAuth != null)
        {
            timerAuth.cancel();
            timerAuth = null;
        }
    }

    /**
     * Stores one report row offline on a worker thread. The id -1 is passed for the record. Times
     * are stored in seconds, e.g. 125400 ms becomes 125.
     */
    private void saveLmsData(final long totalTime, final long curTime, final String playMode)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                LMSDTO dto = new LMSDTO();

                dto.setLmsID(-1);

                dto.setPlayMode(playMode);

                dto.setSiteId(data.siteID);
                dto.setUserId(data.userID);
                dto.setCourseId(data.courseID);
                dto.setLectureId(data.lectureID);
                dto.setLmsUrl(data.lmsURL);
                dto.setLmsTime(data.lmsTime);
                dto.setExtInfo(data.extInfo);
                dto.setDurationTime((int) (totalTime / 1000));
                dto.setCurrentTime((int) (curTime / 1000));
                dto.setProgressTime((int) (mMaxTime / 1000));
                dto.setNormalTime(getNormalTime());
                dto.setRateTime(getRateTime());
                dto.setBookmarkList(makeBookmarkList());
                dto.setRate(String.valueOf(mCurrentPlayRate));
                // Requires videoQualityIndex to be a valid index into arrayListMrl and
                // subtitlesIndex to be valid for the adapter.
                dto.setVideoQuality(data.arrayListMrl.get(videoQualityIndex).title);
                dto.setSubtitlesTitle(mSubtitlesAdapter.getItem(data.subtitlesIndex));
                dto.setDeviceInfo(Lib.getDeviceUUID(getApplicationContext()));

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                dto.setEndTimeStamp(sdf.format(new Date()));

                if (ConfigurationManager.getDebug(getApplicationContext()))
                    Lib.log(dto.toString());

                int ret = LMSDBHelper.with(getApplicationContext()).insert(dto);

                if (ConfigurationManager.getDebug(getApplicationContext()))
                    Lib.log("LMSDBHelper.insert: " + ret);

                // After the row is stored, the normal and rate counters restart from zero.
                if (data != null)
                {
                    data.mNormalTime = 0;
                    data.mRateTime = 0;
                }
            }
        }).start();
    }

    /**
     * Sends the final "end" report at most once per activity, because the flag is set before any
     * network work. It does nothing without data, or when either time is zero or negative.
     */
    private void startSingleLMSSend(final int finishWbiIndex, final long totalTime, final long curTime)
    {
        if (sentLastLms)
            return;

        if (data == null)
            return;

        if (totalTime <= 0 || curTime <= 0)
            return;

        sentLastLms = true;

        // When offline, a downloaded title is only stored locally with mode "end". In every other
        // case it goes on to the online send.
        if (!Lib.isNetworkAvailable(getApplicationContext()))
        {
            if (isDownloadPlay())
            {
                saveLmsData(totalTime, curTime, "end");
                return;
            }
        }


        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Written to the local database before the URL check, so it is stored even when no
                // report URL is set.
                saveLMSInfoToLocalDB(totalTime / 1000, curTime / 1000, mStudyTime, mMaxTime / 1000);


                if (data == null || StringUtil.isBlank(data.lmsURL))
                    return;


                HashMap<String, String> singleParams = new HashMap<>();


                try
                {
                    singleParams.put("mode", "end");
                    singleParams.put("site-id", data.siteID);
                    singleParams.put("user-id", data.userID);
                    // For a WBI session the ext info comes from the entry at finishWbiIndex,
                    // otherwise from the session itself. A blank value becomes an empty string,
                    // and the result is URL-encoded as UTF-8.
                    singleParams.put("ext-info", (data.isWbi) ? URLEncoder.encode(StringUtil.isNotBlank(data.arrayListWbi.get(finishWbiIndex).extInfo) ? data.arrayListWbi.get(finishWbiIndex).extInfo : "", "UTF-8") : URLEncoder.encode(StringUtil.isNotBlank(data.extInfo) ? data.extInfo : "", "UTF-8"));
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    singleParams.put("time-stamp", sdf.format(new Date()));
                    singleParams.put("duration-time", String.valueOf(totalTime / 1000));
                    singleParams.put("play-cur-time", String.valueOf(curTime / 1000));
                    singleParams.put("normal-time", String.valueOf(getNormalTime()));
                    singleParams.put("rate-time", String.valueOf(getRateTime()));
                    singleParams.put("bookmark-list", makeBookmarkList());
                    singleParams.put("rate", Lib.formatRateString(mCurrentPlayRate));
                    singleParams.put("device-id", Lib.getDeviceUUID(getApplicationContext()));
                    singleParams.put("device-model", Lib.getModelName());
                    singleParams.put("device-os", "Android");
                    singleParams.put("os-version", Lib.getOsName());
                    singleParams.put("app-version", Lib.getAppVersionName(getApplicationContext()));
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }

                // The counters are cleared once the parameters are built, whatever the request's
                // outcome. The next report starts from zero.
                if (data != null)
                {
                    data.mNormalTime = 0;
                    data.mRateTime = 0;
                }


                // Up to five attempts, with a 5 s sleep after each one, so it gives up after
                // roughly 25 s plus request time. Only code "1" or "-1" ends the loop early. A
                // missing body, another code or unparsable JSON leads to the next attempt.
                for (int i = 0; i < 5; i++)
                {
                    // API 22 and below use HttpUrlUtil and newer versions use HttpUtil. Both
                    // branches handle the response the same way.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
                    {
                        OkHttpResponse okHttpResponse = HttpUrlUtil.with().get2(data.lmsURL, null, singleParams);

                        String result = "";

                        if (okHttpResponse != null && okHttpResponse.getHttpResponseBody() != null)
                            result = new String(okHttpResponse.getHttpResponseBody());

                        if (ConfigurationManager.getDebug(getApplicationContext()))
                            Lib.log(singleParams.toString());

                        if (okHttpResponse == null || okHttpResponse.getHttpResponseBody() == null)
                        {
                        }
                        else
                        {
                            String response = new String(okHttpResponse.getHttpResponseBody());
                            if (ConfigurationManager.getDebug(getApplicationContext()))
                                Lib.log("response: " + response);
                            try
                            {
                                JSONObject responseJSONObject = new JSONObject(response);

                                if (responseJSONObject.has("code"))
                                {
                                    final String resultCode = responseJSONObject.getString("code");

                                    if (StringUtil.equals(resultCode, "1"))
                                    {
                                        // 성공
                                        return;
                                    }
                                    else if (StringUtil.equals(resultCode, "-1"))
                                    {
                                        // A server message is shown if present, otherwise the
                                        // default DRM error text.
                                        if (responseJSONObject.has("message"))
                                        {
                                            final String resultMessage = responseJSONObject.getString("message");
                                            dialogDRMError(resultMessage);
                                        }
                                        else
                                            dialogDRMError(null);
                                        return;
                                    }
                                }
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                    else
                    {
                        OkHttpResponse okHttpResponse = HttpUtil.with().get2(data.lmsURL, null, singleParams);

                        String result = "";

                        if (okHttpResponse == null || okHttpResponse.getHttpResponseBody() == null)
                            result = "";
                        else
                            result = new String(okHttpResponse.getHttpResponseBody());

                        if (ConfigurationManager.getDebug(getApplicationContext()))
                            Lib.log(singleParams.toString());

                        if (okHttpResponse == null || okHttpResponse.getHttpResponseBody() == null)
                        {

                        }
                        else
                        {
                            String response = new String(okHttpResponse.getHttpResponseBody());
                            if (ConfigurationManager.getDebug(getApplicationContext()))
                                Lib.log("response: " + response);

                            try
                            {
                                JSONObject responseJSONObject = new JSONObject(response);

                                if (responseJSONObject.has("code"))
                                {
                                    final String resultCode = responseJSONObject.getString("code");

                                    if (StringUtil.equals(resultCode, "1"))
                                    {
                                        // 성공
                                        return;
                                    }
                                    else if (StringUtil.equals(resultCode, "-1"))
                                    {
                                        if (responseJSONObject.has("message"))
                                        {
                                            final String resultMessage = responseJSONObject.getString("message");
                                            dialogDRMError(resultMessage);
                                        }
                                        else
                                            dialogDRMError(null);
                                        return;
                                    }
                                }
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }

                    try
                    {
                        Thread.sleep(1000 * 5); // 5초 기다림
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }

            }
        }).start();
    }


    /**
     * Ticks once per second. mStudyTime counts only seconds spent actually playing. mMaxTime keeps
     * the furthest position reached, in ms, and is tracked only when mUseMaxTime is set.
     */
    private class TimesTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            if (mPlaying && !mFinished && !mPaused)
                mStudyTime++;

            if (!mUseMaxTime)
                return;

            if (mFinished || mPaused)
                return;

            int curTime = player.getCurrentPosition();

            if (curTime > mMaxTime)
                mMaxTime = curTime;
        }
    }

    /**
     * The "start" request runs on its own thread. The periodic "play" checks begin 60 s later and
     * repeat every 60 s.
     */
    void requestAuthStart()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                requestAuth("start");
            }
        }).start();

        startAuth(60, 60);
    }

    /**
     * The periodic checks are cancelled before "end" is sent.
     */
    void requestAuthEnd()
    {
        stopAuth();

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                requestAuth("end");
            }
        }).start();
    }

    private void dialogFinishDialog()
    {
        if (isFinishing())
            return;

        dialog = PlayerDialog.getInstance(2, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    /**
     * isViewDialog records that the resume prompt is showing.
     */
    private void dialogPlayContinue(String currentTime)
    {
        if (isFinishing())
            return;

        isViewDialog = true;

        dialog = PlayerDialog.getInstance(5, 0, String.format(getResources().getString(R.string.dialog_message_continue_yes_no), currentTime), this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    private void dialogError(int errorCode)
    {
        if (isFinishing())
            return;

        dialog = PlayerDialog.getInstance(4, errorCode, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    private void dialogError(int code, String message)
    {
        if (isFinishing())
            return;

        dialog = PlayerDialog.getInstance(4, code, message, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    private void dialogNetworkWarning()
    {
        if (isFinishing())
            return;

        dialog = PlayerDialog.getInstance(1, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    private void dialogNetworkChangeAlert()
    {
        if (isFinishing())
            return;

        // shown only once
        if (!mNetworkChangeAlert)
        {
            dialog = PlayerDialog.getInstance(7, this);
            dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
            mNetworkChangeAlert = true;
        }
    }

    private void dialogMediaError()
    {
        if (isFinishing())
            return;

        dialog = PlayerDialog.getInstance(9, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    /**
     * Shown once per activity. Playback is paused before the dialog appears.
     */
    private void dialogMiracastDetect()
    {
        if (isViewMiracastAlert)
            return;

        if (isFinishing())
            return;

        pausePlay();

        dialog = PlayerDialog.getInstance(12, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");

        isViewMiracastAlert = true;
    }

    /**
     * The flag also makes the capture polling task stop itself on its next run.
     */
    private void dialogCaptureDetect()
    {
        if (isViewCaptureAlert)
            return;

        if (isFinishing())
            return;

        pausePlay();

        dialog = PlayerDialog.getInstance(26, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");

        isViewCaptureAlert = true;
    }

    /**
     * A blank message falls back to the default DRM error text. The DRM timer is stopped after the
     * dialog is shown.
     */
    private void dialogDRMError(String message)
    {
        if (isFinishing())
            return;

        pausePlay();

        if (StringUtil.isNotBlank(message))
            dialog = PlayerDialog.getInstance(21, 0, message, this);
        else
            dialog = PlayerDialog.getInstance(21, 0, getResources().getString(R.string.dialog_message_drm_error), this);

        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");

        stopDRMSend();
    }
}
