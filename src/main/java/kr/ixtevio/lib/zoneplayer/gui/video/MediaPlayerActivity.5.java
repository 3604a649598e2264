package kr.ixtevio.lib.zoneplayer.gui.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRouter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import java.util.Timer;
import java.util.TimerTask;

import kr.ixtevio.lib.zoneplayer.IMGApplication;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaPlayerActivity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener,
        IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {
    private MediaPlayer player;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private FrameLayout surfaceFrame;
    private ProgressBar mLoading;
    private boolean mPlaying;
    private float mTouchX;
    private float mTouchY;
    private MediaRouter mMediaRouter;
    private MediaRouter.SimpleCallback mMediaRouterCallback;
    private HDMIPluggedReceiver hdmiReceiver;
    private NetworkStateReceiver netStateReceiver;
    private HeadsetStateReceiver headsetReceiver;
    private int restoreVolume;
    private AudioManager mAudioManager;
    private boolean mUseMaxTime;
    private int mVideoWidth;
    private int mVideoHeight;

    private ContentsDatabase2 cb;

    private static ZonePlayerData data;

    private float resizeScale;
    private int mCurrentSize = 0;
    private double resizeWidth;
    private double resizeHeight;

    /**
     * Reacts only to plug-in events (state true) from the standard or the Sony HDMI action;
     * unplugs and other actions are ignored.
     */
    private class HDMIPluggedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null){
                return;
            }

            boolean hdmiPlugged;
            String action = intent.getAction();

            //Android Intent
            if (StringUtil.equals(action, "android.intent.action.HDMI_PLUGGED")){
                hdmiPlugged = intent.getBooleanExtra("state", false);
                if (hdmiPlugged == false){
                    return;
                }
            }
            //Sony HDMI plugin
            else if(StringUtil.equals(action, "com.sonyericsson.intent.action.HDMI_EVENT")){
                hdmiPlugged = intent.getBooleanExtra("state", false);
                if(hdmiPlugged == false){
                    return;
                }
            }
            else {
                return;
            }

            // Only a playing player is paused, but the detect dialog is shown either way.
            if (player != null && player.isPlaying()) {
                pausePlay();
            }
            dialogMiracastDetect();
        }
    }

    /**
     * Becoming noisy pauses playback; a plug event with nonzero state resumes a paused player. An
     * unplug does nothing here, because pausing on removal is left to the noisy broadcast.
     */
    private class HeadsetStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null){
                return;
            }

            String action = intent.getAction();
            // A missing extra reads as 0 and counts as unplugged.
            int state = intent.getIntExtra("state", 0);

            if(action.equalsIgnoreCase(AudioManager.ACTION_AUDIO_BECOMING_NOISY)){
                if(player != null && player.isPlaying()){
                    player.pause();
                }
            }
            else if(action.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)){
                if(state != 0){
                    if(player != null && player.isPlaying() == false){
                        player.start();
                    }
                }
            }
        }
    }

    Timer timerTimes;
    /**
     * Runs once per second on the Timer thread. mStudyTime counts seconds of active playback;
     * mMaxTime keeps the furthest position reached, in milliseconds, and only while mUseMaxTime is
     * set.
     */
    private class TimesTimerTask extends TimerTask {
        @Override
        public void run() {
            if(mPlaying && !mFinished && !mPaused) {
                mStudyTime++;
            }

            if(mUseMaxTime && !mFinished && !mPaused) {
                int current = player.getCurrentPosition();
                if(current > mMaxTime) {
                    mMaxTime = current;
                }
            }
        }
    }

    /**
     * Every run checks the listed package names; a match pauses playback and shows the capture
     * dialog. Once isViewCaptureAlert is set the task cancels its own timer.
     */
    private class DetectCaptureTask extends TimerTask {
        private final String[] detectProcess = { "com.rsupport", "com.ahranta.android.scrd.m", "com.samsung.smartviewad", "com.samsung.smartview" };
        @Override
        public void run() {
            if(isViewCaptureAlert){
                stopDetectCaptureTimer();
                return;
            }

            for(String processName : detectProcess){
                if (Lib.isRunningProcess(getApplicationContext(), processName)){
                    // TimerTask runs off the main thread, so player and dialog work is posted to
                    // the UI thread.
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

    Timer timerDetectCapture;

    /**
     * Fits the video into the decor view according to mCurrentSize and stores the result for
     * changeSurfaceScale. For example, a 1920x1080 landscape window and a 640x480 video give ar
     * 1.333 and dar 1.777; best fit then keeps the height 1080 and sets the width to 1080 * 1.333
     * = 1440.
     */
    private void changeSurfaceSize() {
        int sw = getWindow().getDecorView().getWidth();
        int sh = getWindow().getDecorView().getHeight();
        double dw = sw, dh = sh;
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        // The decor size can still reflect the previous orientation, so width and height are
        // swapped to match the configured orientation.
        if ((sw > sh && isPortrait) || (sw < sh && !isPortrait)) {
            dw = sh;
            dh = sw;
        }

        // sanity check
        if (dw * dh == 0 || mVideoWidth * mVideoHeight == 0) {
            Lib.log("Invalid surface size");
            return;
        }

        double ar = (double) mVideoWidth / (double) mVideoHeight;
        double dar = dw / dh;
        // Modes are 0 best fit, 1 fit width, 2 fit height, 4 forced 16:9, 5 forced 4:3, 6 original
        // pixels; any other value keeps the whole decor size and stretches the picture.
        switch (mCurrentSize) {
            // best fit
            case 0:
                if (dar < ar){
                    dh = dw / ar;
                }
                else{
                    dw = dh * ar;
                }
                break;

            // fit horizontal
            case 1:
                dh = dw / ar;
                break;

            // fit vertical
            case 2:
                dw = dh * ar;
                break;

            // 16:9
            case 4:
                // The forced ratio replaces the video's own ratio, then the same letterbox fit as
                // best fit is applied.
                ar = 16.0 / 9.0;
                if (dar < ar){
                    dh = dw / ar;
                }
                else{
                    dw = dh * ar;
                }
                break;

            // 4:3
            case 5:
                ar = 4.0/3.0;
                if (dar < ar){
                    dh = dw / ar;
                }
                else {
                    dw = dh * ar;
                }
                break;

            // original size
            case 6:
                dh = mVideoHeight;
                dw = mVideoWidth;
                break;
        }

        SurfaceView tmpSurface = surfaceView;
        SurfaceHolder tmpSurfaceHolder = surfaceHolder;
        FrameLayout tmpSurfaceFrame =  surfaceFrame;

        // The unscaled fit is kept so zooming always multiplies from it and repeated zooms don't
        // compound.
        resizeWidth = dw;
        resizeHeight = dh;

        // The buffer stays at the video resolution; only the view size changes and the system
        // scales the picture.
        tmpSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);

        ViewGroup.LayoutParams lp = tmpSurface.getLayoutParams();
        // Rounding up keeps a fractional size such as 1439.6 from losing a pixel and leaving a
        // gap.
        lp.width = (int) Math.ceil(dw);
        lp.height = (int) Math.ceil(dh);
        tmpSurface.setLayoutParams(lp);

        lp = tmpSurfaceFrame.getLayoutParams();
        lp.width = FrameLayout.LayoutParams.WRAP_CONTENT;
        lp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        tmpSurfaceFrame.setLayoutParams(lp);

        tmpSurface.invalidate();
        tmpSurfaceFrame.invalidate();

    }

    /**
     * Zooms from the last fitted size, e.g. resizeScale 1.5 on 1440x1080 gives 2160x1620.
     * changeSurfaceSize must have run first, otherwise the stored size is 0 and the surface
     * collapses.
     */
    private void changeSurfaceScale() {
        double dw = resizeWidth * resizeScale;
        double dh = resizeHeight * resizeScale;

        SurfaceView tmpSurface = surfaceView;
        SurfaceHolder tmpSurfaceHolder = surfaceView.getHolder();
        FrameLayout tmpSurfaceFrame = surfaceFrame;

        tmpSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);

        ViewGroup.LayoutParams lp = tmpSurface.getLayoutParams();
        lp.width = (int) Math.ceil(dw);
        lp.height = (int) Math.ceil(dh);
        tmpSurface.setLayoutParams(lp);

        lp = tmpSurfaceFrame.getLayoutParams();
        // -1 is MATCH_PARENT, so the frame keeps its parent's size while the enlarged surface
        // inside it grows.
        lp.width = -1;
        lp.height = -1;
        tmpSurfaceFrame.setLayoutParams(lp);

        tmpSurface.invalidate();
        tmpSurfaceFrame.invalidate();
    }

    /**
     * Places the surface at the raw pointer offset from mTouchX/mTouchY as an absolute position,
     * not relative to where the surface currently sits.
     */
    private void doPanTouch(MotionEvent event) {
        float x_changed = event.getRawX() - mTouchX;
        float y_changed = event.getRawY() - mTouchY;

        SurfaceView surface = surfaceView;
        SurfaceHolder surfaceHolder = surfaceView.getHolder();

        surfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
        surface.setX(x_changed);
        surface.setY(y_changed);

        surface.invalidate();
    }

    private void startLoadingAnimation() {
        if(mLoading != null) {
            mLoading.setVisibility(View.VISIBLE);
        }
    }

    private void stopLoadingAnimation() {
        if(mLoading != null) {
            mLoading.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Does nothing below API 17 or before startMediaRouterCallback has obtained the router.
     */
    private void mediaRouterAddCallback(boolean add) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if(mMediaRouter == null) {
                return;
            }
            if(add) {
                mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);
            } else {
                mMediaRouter.removeCallback(mMediaRouterCallback);
            }
        }
    }

    /**
     * Registers at most once, and only when mobile data is disallowed and the content is streamed;
     * downloaded playback needs no network watch. The stop method checks the same conditions.
     */
    private void startNetworkStateReceiver() {
        if (netStateReceiver != null) {
            return;
        }
        if (ConfigurationManager.getAllowDataNetwork(IMGApplication.context)) {
            return;
        }

        if (isDownloadPlay()) {
            return;
        }

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);

        netStateReceiver = new NetworkStateReceiver();
        registerReceiver(netStateReceiver, filter);
    }

    private void stopNetworkStateReceiver() {
        if (ConfigurationManager.getAllowDataNetwork(IMGApplication.context)) {
            return;
        }

        if (isDownloadPlay()) {
            return;
        }

        if (netStateReceiver != null) {
            unregisterReceiver(netStateReceiver);
            netStateReceiver = null;
        }
    }

    private void startHeadsetStateReceiver(){
        if(headsetReceiver != null){
            return;
        }

        if(ConfigurationManager.getHeadsetDetect(getApplicationContext()) != true){
            return;
        }

        IntentFilter filter = new IntentFilter();
        // Highest priority so this receiver comes first when the broadcast is delivered in order.
        filter.setPriority(Integer.MAX_VALUE);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

        headsetReceiver = new HeadsetStateReceiver();
        registerReceiver(headsetReceiver, filter);
    }

    private void stopHeadsetStateReceiver(){
        if(ConfigurationManager.getHeadsetDetect(getApplicationContext()) != true){
            return;
        }

        if(headsetReceiver != null){
            unregisterReceiver(headsetReceiver);
            headsetReceiver = null;
        }
    }

    /**
     * Registered only when Miracast is not allowed; stopHDMIReceiver uses the same condition.
     */
    private void startHDMIReceiver() {
        if(hdmiReceiver != null) {
            return;
        }

        if(ConfigurationManager.getAllowMiracast(getApplicationContext()) != false) {
            return;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.HDMI_PLUGGED");
        filter.addAction("com.sonyericsson.intent.action.HDMI_EVENT");
        hdmiReceiver = new HDMIPluggedReceiver();

        registerReceiver(hdmiReceiver, filter);
    }

    private void stopHDMIReceiver() {
        if(ConfigurationManager.getAllowMiracast(getApplicationContext()) != false) {
            return;
        }

        if(hdmiReceiver != null) {
            unregisterReceiver(hdmiReceiver);
            hdmiReceiver = null;
        }
    }

    /**
     * API 17 is JELLY_BEAN_MR1. A presentation display that is already selected is handled
     * immediately, and later changes are handled by the callback. stop() rather than pause() means
     * the player must be prepared again before it can restart.
     */
    private void startMediaRouterCallback() {
        if(Build.VERSION.SDK_INT < 17) {
            return;
        }

        if(mMediaRouter != null && mMediaRouterCallback != null) {
            return;
        }

        if(ConfigurationManager.getAllowMiracast(getApplicationContext()) != false) {
            return;
        }

        mMediaRouter = (MediaRouter) getSystemService(Context.MEDIA_ROUTER_SERVICE);
        if(mMediaRouter != null){
            Display disp = mMediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO).getPresentationDisplay();
            if(disp != null) {
                if (player != null && player.isPlaying()) {
                    player.stop();
                }
                dialogMiracastDetect();
            }
        }

        mMediaRouterCallback = new MediaRouter.SimpleCallback() {
            @Override
            public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
                Display disp = info.getPresentationDisplay();
                if (disp != null) {
                    if (player != null && player.isPlaying()) {
                        player.stop();
                    }
                    dialogMiracastDetect();
                }
            }
        };

        mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);
    }

    private void stopMediaRouterCallback() {
        if(Build.VERSION.SDK_INT < 17) {
            return;
        }

        if(mMediaRouter != null && mMediaRouterCallback != null) {
            return;
        }

        if(ConfigurationManager.getAllowMiracast(getApplicationContext()) != false) {
            return;
        }

        if(mMediaRouter != null) {
            mMediaRouter.removeCallback(null);
        }
    }

    /**
     * Remembers the music volume so restoreHardwareSettings can put it back; both are gated by the
     * same setting.
     */
    private void getHardwareSettings(){
        if(ConfigurationManager.getRestoreHardwareSettings(getApplicationContext()) != false){
            restoreVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
    }

    private void restoreHardwareSettings(){
        if(ConfigurationManager.getRestoreHardwareSettings(getApplicationContext()) != false){
            if(mAudioManager != null){
                // volume setting
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, restoreVolume, 0);
            }
        }
    }

    /**
     * 로컬DB에 최근시작정보 저장
     */
    private void saveLatestInfo(long playMax, long playCur) {
        if(data == null) {
            return;
        }

        // Milliseconds become whole seconds and are truncated, e.g. 125999 becomes "125".
        data.durationTime = Long.toString(playMax / 1000);
        data.playCurTime = Long.toString(playCur / 1000);

        cb.addLatestInfo(data);
    }

    /**
     * 북마크 리스트 생성
     */
    private String makeBookmarkList() {
        // Joins the start times of non-null, non-blank bookmarks in list order, e.g. "10,95,300";
        // an empty list gives "". data must be set.
        StringBuilder buf = new StringBuilder();
        for(BookmarkData item : data.arrayListBookmark) {
            if(item != null && StringUtil.isNotBlank(item.startTime)) {
                if(buf.length() > 0) {
                    buf.append(",");
                }

                try {
                    buf.append(item.startTime);
                } catch(NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        return buf.toString();
    }

    private void parseAuthPlainResponse(String response){
        if(response == null){
            return;
        }
        // Only a body of "0", after trimming, means failure; any other text lets playback
        // continue.
        if(response.trim().equals("0")){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    toast(getResources().getString(R.string.toast_fail_auth_user));
                }
            });
            finishActivity();
        }
    }

    private void parseAuthResponse(JSONObject response){
        if(response == null){
            return;
        }
        String code = null;
        String message = null;
        try {
            // A missing code defaults to "1" so an incomplete response isn't treated as failure; a
            // missing message falls back to the generic failure text.
            if(response.has("code") == true){
                code = response.getString("code");
            }
            else{
                code = "1";
            }
            if(response.has("message") == true){
                message = response.getString("message");
            }
            else{
                message = getResources().getString(R.string.toast_fail_auth_user);
            }
            if(StringUtil.equals(code, "0")) {
                // A final copy is needed for the anonymous Runnable to capture it.
                final String s = message;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toast(s);
                    }
                });
                finishActivity();
            }
        } catch (JSONException e1) {
            Lib.log("auth response json fail: " + response.toString());
        }
    }

    private void parseDRMPlainResponse(String response){
        // Exact match without trimming, unlike the plain auth check.
        if(StringUtil.equals(response, "0")){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialogDRMError(null);
                }
            });
        }
    }

    private void parseDRMResponse(JSONObject response){
        if(response == null){
            return;
        }
        String code = null;
        String message = null;
        try {
            // A missing code never matches "0"; the message may stay null and is passed to the
            // dialog as is.
            if(response.has("code") == true){
                code = response.getString("code");
            }
            if(response.has("message") == true){
                message = response.getString("message");
            }
            if(StringUtil.equals(code, "0")){
                if (player != null && player.isPlaying() == true) {
                    player.stop();
                }
                dialogDRMError(message);
            }
        } catch (JSONException e1) {
        }
    }

    /**
     * 학습실적 성공여부 문자열트 파싱
     *
     * @return = true: 성공, false: 실패
     */
    private boolean parseLMSResponse(String result) {
        // True only for JSON whose "code" is "1"; blank text, invalid JSON, a missing code or any
        // other code gives false.
        if (StringUtil.isNotBlank(result)) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                String code = null;
                if (jsonObject.has("code")) {
                    code = jsonObject.getString("code");
                }
                if (StringUtil.equals(code, "1")) {
                    // success
                    return true;
                } else {
                    // fail
                    return false;
                }
            } catch (JSONException e) {
                // fail
                return false;
            }
        } else {
            // fail
            return false;
        }
    }

    /**
     * 로컬DB에 학습실적 정보 저장
     */
    private void saveLMSInfoToLocalDB(long playMax, long playCur, long studyTime, long progressTime) {
        // 다운로드 컨텐츠 재생일 경우가 아니면 저장하지 않는다.
        if (!isDownloadPlay()) {
            return;
        }
        if (StringUtil.isNotBlank(data.fileID)) {
            // Percentage truncated toward zero, e.g. 45000 of 90000 ms gives 50.
            int progress = (int) (((float) playCur / (float) playMax) * 100);

            // The progress time is stored only while max-time tracking is on; otherwise null is
            // saved.
            if (mUseMaxTime) {
                cb.saveStudyProgress(data.fileID, Long.toString(playCur), Long.toString(studyTime), Long.toString(progressTime), progress);
            } else {
                cb.saveStudyProgress(data.fileID, Long.toString(playCur), Long.toString(studyTime), null, progress);
            }
        }
    }

    /**
     * 모든 타이머, 스케쥴러를 중단
     */
    private void stopAllTimerScheduler(String exitCode, int latestWbiIdx) {
        // Positions are read before anything stops, so the final LMS send, auth end and
        // latest-info save all use the same values. player must be non-null. The pause progress is
        // saved in seconds.
        long playMax = player.getDuration();
        long playCur = player.getCurrentPosition();
        long wbiIndex = latestWbiIdx;
        ConfigurationManager.setPauseProgress(getApplicationContext(), playCur / 1000);

        // The wbi index is saved only when the content has a non-empty wbi list.
        if (data != null && data.arrayListWbi != null && data.arrayListWbi.size() > 0) {
            ConfigurationManager.setPauseWbiIndex(getApplicationContext(), (int) wbiIndex);
        }

        startSingleLMSSend(latestWbiIdx, playMax, playCur);
        requestAuthEnd();
        saveLatestInfo(playMax, playCur);

        stopLMSSend();
        stopDRMSend();
        stopStudyTimer();
        cancelScheduleSubtitle();
        cancelSchedulePlayAlert();
        stopDetectCaptureTimer();
    }

    /**
     * Runs only when capture is not allowed. The first check comes after 3 s, then every 3 s, and
     * only one timer exists at a time.
     */
    private void startDetectCaptureTimer() {
        if (ConfigurationManager.getAllowCapture(getApplicationContext()) != false) {
            return;
        }

        if (timerDetectCapture == null) {
            timerDetectCapture = new Timer();
            timerDetectCapture.schedule(new DetectCaptureTask(), 3000, 3000);
        }
    }

    private void stopDetectCaptureTimer() {
        if (timerDetectCapture != null) {
            // A cancelled Timer can't be rescheduled, so the field is cleared to let the start
            // method create a new one.
            timerDetectCapture.cancel();
            timerDetectCapture = null;
        }
    }

    private void startStudyTimer() {
        // Set on every call, so counting resumes even when the timer is already running.
        mPlaying = true;
        if (timerTimes == null) {
            timerTimes = new Timer();
            timerTimes.schedule(new TimesTimerTask(), 1000L, 1000L);
        }
    }

    private void stopStudyTimer() {
        if (timerTimes != null) {
            timerTimes.cancel();
            timerTimes = null;
        }
    }
}
