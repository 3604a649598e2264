package kr.ixtevio.lib.zoneplayer.gui.video;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaRouter;
import android.os.Build;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.exoplayer2.SimpleExoPlayer;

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

/**
 * Playback activity built on SimpleExoPlayer. It handles touch seek, pan and zoom of the surface,
 * playback rate, external display and headset broadcasts, and server auth, DRM and LMS responses.
 */
public class ExoPlayer2Activity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener
{
    private MediaRouter mMediaRouter;
    private MediaRouter.SimpleCallback mMediaRouterCallback;

    private AudioManager mAudioManager;
    private NetworkStateReceiver netStateReceiver;
    private HeadsetStateReceiver headsetReceiver;
    private HDMIPluggedReceiver hdmiReceiver;
    private int restoreVolume;
    private static ZonePlayerData data;
    private ContentsDatabase2 cb;

    private ProgressBar mLoading;

    private boolean mUseMaxTime;
    private long mMaxTime;

    private TextView mRate;

    private float mCurrentPlayRate;
    private float mCurrentRateMax;

    SimpleExoPlayer player;
    private int mVideoWidth;
    private int mVideoHeight;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private FrameLayout surfaceFrame;
    private int mScreenWidth = 0;
    private float mTouchX = 0.0f;
    private float mTouchY = 0.0f;
    private int mCurrentSize = 0;
    private double resizeWidth;
    private double resizeHeight;
    private float resizeScale;

    /**
     * Converts a horizontal drag into a seek. When coef equals mScreenWidth the jump is 80000 ms
     * (1:20), and half the width gives 40 s. The target is clamped to 0..duration.
     */
    private void doSeekTouch(float coef, boolean seek)
    {
        long length = player.getDuration();
        long time = player.getCurrentPosition();

        float TOUCH_FACTOR = (float) 80000.0;
        long jump = (long) (time + TOUCH_FACTOR * coef / mScreenWidth);
        jump = (jump > length) ? length : ((jump < 0) ? 0 : jump);

        // A duration of zero or below means the length is unknown. No seek is made, and the else
        // branch below shows the not-seekable message.
        if (seek && length > 0) {
            // With a max time set, a forward drag past mMaxTime stops at mMaxTime and shows a
            // toast instead of seeking further.
            if (mUseMaxTime) {
                if (jump > mMaxTime) {
                    seekTo((int) mMaxTime);
                    toast(getResources().getString(R.string.toast_cannot_over_max_time));
                } else {
                    seekTo((int) jump);
                }
            } else
                seekTo((int) jump);
        }
        if (length > 0) {
            // Show the jump's size
            String timeText = Lib.millisToStringWithoutHour(jump);

            // From here jump is the offset from the starting position. '+' is prefixed only for
            // forward or zero offsets.
            jump = jump - time;
            String jumpText = ((jump >= 0) ? "+" : "") + Lib.millisToStringWithoutHour(jump);
            showProgressDialog(coef, timeText, jumpText, 100);
        } else {
            showInfo(R.string.un_seek_able_stream, 1000);
        }
    }

    /**
     * setX/setY are absolute, so the surface is placed at the raw distance from the touch origin
     * stored in mTouchX/mTouchY. The buffer stays at video size.
     */
    private void doPanTouch(MotionEvent event) {
        float diff = event.getRawX() - mTouchX;
        float diff2 = event.getRawY() - mTouchY;

        SurfaceView surface = surfaceView;
        SurfaceHolder surfaceHolder = surfaceView.getHolder();

        surfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
        surface.setX(diff);
        surface.setY(diff2);


        surface.invalidate();
    }

    /**
     * Sizes the surface view for the mode in mCurrentSize (0..6). The buffer stays at the video's
     * pixel size and the view scales it. Example, best fit: screen 1920x1080 (dar 1.78), video
     * 1440x1080 (1.33); dar is not below density, so dw = 1080 * 1.33 = 1440, giving 1440x1080.
     */
    private void changeSurfaceSize()
    {
        // get screen size
        int sw = getWindow().getDecorView().getWidth();
        int sh = getWindow().getDecorView().getHeight();
        double dw = sw;
        double dh = sh;
        final boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        // getWindow().getDecorView() doesn't always take orientation into
        // account, we have to correct the values
        if (sw > sh && isPortrait || sw < sh && !isPortrait) {
            dw = sh;
            dh = sw;
        }

        // sanity check
        if (dw * dh == 0 || mVideoWidth * mVideoHeight == 0) {
            Lib.log("Invalid surface size");
            return;
        }

        // compute the aspect ratio
        double ar;
        double density = mVideoWidth / (double) mVideoHeight;
        double dar = dw / dh;

        switch (mCurrentSize) {
            case 0: // best fit
                if (dar < density)
                    dh = dw / density;
                else
                    dw = dh * density;
                break;
            case 1: // fit horizontal
                dh = dw / density;
                break;
            case 2: // fit vertical
                dw = dh * density;
                break;
            // The view keeps the full screen size and the video is stretched to it.
            case 3: // fill
                break;
            case 4: // 16:9
                ar = 16.0 / 9.0;
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case 5: // 4:3
                ar = 4.0 / 3.0;
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            // The view is set to the video's pixel size, whatever the screen size.
            case 6: // original
                dh = mVideoHeight;
                dw = mVideoWidth;
                break;
        }

        SurfaceView tmpSurface = surfaceView;
        SurfaceHolder tmpSurfaceHolder = surfaceHolder;

        FrameLayout tmpSurfaceFrame = surfaceFrame;

        // force surface buffer size
        resizeWidth = dw;
        resizeHeight = dh;
        tmpSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);

        // set display size
        ViewGroup.LayoutParams lp = tmpSurface.getLayoutParams();
        // ceil keeps a fractional size from leaving a one-pixel gap.
        lp.width = (int) Math.ceil(dw);
        lp.height = (int) Math.ceil(dh);
        tmpSurface.setLayoutParams(lp);

        // set frame size (crop if necessary)
        lp = tmpSurfaceFrame.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        tmpSurfaceFrame.setLayoutParams(lp);

        tmpSurface.invalidate();
        tmpSurfaceFrame.invalidate();
    }

    /**
     * Zoom applies resizeScale to the last size from changeSurfaceSize. Example: 1440x1080 at
     * scale 1.5 gives 2160x1620.
     */
    private void changeSurfaceScale() {

        double dw = resizeWidth * this.resizeScale;
        double dh = resizeHeight * this.resizeScale;

        SurfaceView tmpSurface = surfaceView;
        SurfaceHolder tmpSurfaceHolder = surfaceView.getHolder();
        FrameLayout tmpSurfaceFrame = surfaceFrame;

        tmpSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);

        // set display size
        ViewGroup.LayoutParams lp = tmpSurface.getLayoutParams();
        lp.width = (int) Math.ceil(dw);
        lp.height = (int) Math.ceil(dh);
        tmpSurface.setLayoutParams(lp);

        // set frame size (crop if necessary)

        lp = tmpSurfaceFrame.getLayoutParams();
        // The frame fills its parent, so a surface larger than the screen is clipped by it.
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        tmpSurfaceFrame.setLayoutParams(lp);

        tmpSurface.invalidate();
        tmpSurfaceFrame.invalidate();
    }

    private void startLoadingAnimation() {
        if (mLoading != null)
            mLoading.setVisibility(View.VISIBLE);
    }

    private void stopLoadingAnimation() {
        if (mLoading != null)
            mLoading.setVisibility(View.INVISIBLE);
    }

    /**
     * Steps the rate by 0.1 within 0.5..mCurrentRateMax. formatRateString followed by parseFloat
     * removes float drift from repeated 0.1F steps, such as 1.2000000476 becoming 1.2.
     */
    private void setRateDelta(boolean isUp) {
        if (isUp)
            mCurrentPlayRate += 0.1F;
        else
            mCurrentPlayRate -= 0.1F;
        String rateString = Lib.formatRateString(mCurrentPlayRate);
        mCurrentPlayRate = Float.parseFloat(rateString);
        if (0.5 <= mCurrentPlayRate && mCurrentRateMax >= mCurrentPlayRate) {
            try {
                setPlaybackParams(mCurrentPlayRate);
                mRate.setText("X "+String.format("%s",mCurrentPlayRate));
            } catch (Exception e) {
                e.printStackTrace();
                toast(getString(R.string.toast_speed_fail));
            }
        } else {
            // rate out of the allowed range, undo the step
            if (isUp)
                mCurrentPlayRate -= 0.1F;
            else
                mCurrentPlayRate += 0.1F;
        }
    }

    private void resetRate() {
        try {
            mCurrentPlayRate = 1;
            setPlaybackParams(mCurrentPlayRate);
            mRate.setText("X 1.0");
        } catch (Exception e) {
            e.printStackTrace();
            toast(getString(R.string.toast_speed_fail));
        }
    }

    private void mediaRouterAddCallback(boolean add)
    {
        // getPresentationDisplay, used with this router, needs API 17.
        if (Build.VERSION.SDK_INT < 17)
            return;
        if (mMediaRouter == null)
            return;

        if (add)
            mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);
        else
            mMediaRouter.removeCallback(mMediaRouterCallback);
    }

    private class HDMIPluggedReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent != null)
            {
                String action = intent.getAction();
                // Both the platform action and the Sony-specific action carry the plugged flag in
                // the "state" extra. Unplug events are ignored.
                if (StringUtil.equals(action, "android.intent.action.HDMI_PLUGGED")
                || StringUtil.equals(action, "com.sonyericsson.intent.action.HDMI_EVENT"))
                { // hdmi plugged state
                    boolean plugged = intent.getBooleanExtra("state", false);
                    if (plugged)
                    {
                        // app pause
                        if (player != null && player.getPlayWhenReady())
                            pausePlay();
                        // hdmi detect
                        dialogMiracastDetect();
                    }
                }
            }
        }
    }

    private void startHDMIReceiver()
    {
        if (hdmiReceiver != null) //이미 값이 있음.
            return;

        // When Miracast is allowed, no external display watching is done. The stop method checks
        // the same setting, so it never unregisters a receiver it never registered.
        if (ConfigurationManager.getAllowMiracast(getApplicationContext()) == true)
            return;

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.HDMI_PLUGGED");
        filter.addAction("com.sonyericsson.intent.action.HDMI_EVENT");

        hdmiReceiver = new HDMIPluggedReceiver();
        registerReceiver(hdmiReceiver, filter);
    }

    private void stopHDMIReceiver()
    {
        if (ConfigurationManager.getAllowMiracast(getApplicationContext()) == true)
            return;
        if (hdmiReceiver != null)
        {
            unregisterReceiver(hdmiReceiver);
            hdmiReceiver = null;
        }
    }

    private void startMediaRouterCallback()
    {
        if (Build.VERSION.SDK_INT < 17)
            return;
        if (mMediaRouter != null && mMediaRouterCallback != null) //이미 들어있음
            return;

        if (ConfigurationManager.getAllowMiracast(getApplicationContext()) == true)
            return;

        // The callback fires only on changes, so a display that is already connected is checked
        // once here.
        mMediaRouter = (MediaRouter) getSystemService(MEDIA_ROUTER_SERVICE);
        // first detect
        if (mMediaRouter != null)
        {
            MediaRouter.RouteInfo routeInfo = mMediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
            Display presentationDisplay = routeInfo.getPresentationDisplay();
            // presentationDisplay is null
            // no miracast or HDMI device
            // presentationDisplay is not null
            // miracast or HDMI device connected
            if (presentationDisplay != null)
            {
                // app pause
                if (player != null && player.getPlayWhenReady())
                    player.stop(true);
                // hdmi detect
                dialogMiracastDetect();
            }
        }

        mMediaRouterCallback = new MediaRouter.SimpleCallback()
        {
            @Override
            public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo route)
            {
                if (route.getPresentationDisplay() != null)
                { // 미라캐스트가 연결됨
                    // pause
                    if (player != null && player.getPlayWhenReady())
                        player.stop(true);
                    // miracast detect
                    dialogMiracastDetect();
                }
            }
        };
        mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);
    }

    private void stopMediaRouterCallback()
    {
        if (Build.VERSION.SDK_INT < 17)
            return;
        if (mMediaRouter != null && mMediaRouterCallback != null) //이미 들어있음
            return;

        if (ConfigurationManager.getAllowMiracast(getApplicationContext()) == true)
            return;

        if (mMediaRouter != null)
            mMediaRouter.removeCallback(null);
    }

    /**
     * Records the music stream volume so that restoreHardwareSettings can put it back.
     */
    private void getHardwareSettings() {
        if (ConfigurationManager.getRestoreHardwareSettings(getApplicationContext())) {
            restoreVolume = (int) mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
    }

    private void restoreHardwareSettings() {
        if (ConfigurationManager.getRestoreHardwareSettings(getApplicationContext())
            && mAudioManager != null) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, restoreVolume, 0);
        }
    }

    private void saveLatestInfo(long duration, long current) {
        if(data == null) return;

        // Stored in whole seconds, truncated. For example, 125900 ms is stored as "125".
        data.durationTime = Long.toString(duration / 1000);
        data.playCurTime = Long.toString(current / 1000);
        cb.addLatestInfo(data);
    }

    /**
     * Joins the non-blank bookmark start times with commas, e.g. "10,65". Null entries are
     * skipped, and an empty list gives "".
     */
    private String makeBookmarkList() {
        StringBuilder buf = new StringBuilder();
        for(BookmarkData bookmark : data.arrayListBookmark) {
            if(bookmark == null) {
                continue;
            }
            else if (StringUtil.isNotBlank(bookmark.startTime)) {
                if (buf.length() > 0) {
                    buf.append(",");
                }
                try {
                    buf.append(bookmark.startTime);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return buf.toString();
    }

    private void parseAuthPlainResponse(String jsonString) {
        if (jsonString == null)
            return;
        // A body of exactly "0", ignoring surrounding whitespace, means auth failed. The toast
        // goes through runOnUiThread, while finishActivity runs on the calling thread.
        if (jsonString.trim().equals("0")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    toast(getResources().getString(R.string.toast_fail_auth_user));
                }
            });
            finishActivity();
        }
    }

    private void parseAuthResponse(JSONObject json) {
        if (json == null)
            return;
        try {
            String code;
            String message;
            // A missing code counts as "1", so only an explicit "0" ends playback.
            if (json.has("code"))
                code = json.getString("code");
            else
                code = "1";

            if (json.has("message"))
                message = json.getString("message");
            else
                message = getResources().getString(R.string.toast_fail_auth_user);

            if (StringUtil.equals(code, "0")) {
                String toastmsg = message;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toast(toastmsg);
                    }
                });
                finishActivity();
            }
        }
        catch (JSONException e) {
            Lib.log("auth response json fail: " + json.toString());
        }
    }

    private void parseDRMPlainResponse(String jsonString) {
        // Unlike the auth check, the body is not trimmed here. Only an exact "0" shows the DRM
        // error.
        if (StringUtil.equals(jsonString, "0")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialogDRMError(null);
                }
            });
        }
    }

    private void parseDRMResponse(JSONObject json) {
        if (json == null)
            return;
        try {
            String code = null;
            String message = null;
            if (json.has("code"))
                code = json.getString("code");
            if (json.has("message"))
                message = json.getString("message");
            // A missing code never triggers the error. The message may be null, the same as on the
            // plain-text path.
            if (StringUtil.equals(code, "0")) {
                // pause
                if (player != null && player.getPlayWhenReady())
                    player.stop(true);
                dialogDRMError(message);
            }
        }
        catch (JSONException e) {}
    }

    /**
     * Returns true only when the JSON "code" is "1". A blank body, invalid JSON or a missing code
     * all give false.
     */
    private boolean parseLMSResponse(String jsonString) {
        if (StringUtil.isNotBlank(jsonString)) {
            try {
                JSONObject lmsMsg = new JSONObject(jsonString);
                String code = null;
                if (lmsMsg.has("code")) {
                    code = lmsMsg.getString("code");
                }
                // "1"은 성공
                if (StringUtil.equals(code, "1")) {
                    return true;
                }
            } catch (JSONException e) {
                return false;
            }
        }
        return false;
    }

    private void saveLMSInfoToLocalDB(long duration, long current, long studyTimeAcc, long progressTime) {
        if (isDownloadPlay() && StringUtil.isNotBlank(data.fileID)) {
            // Percent watched: 45000 of 180000 ms gives 25. With a duration of 0 the float result
            // is NaN or Infinity, which casts to 0 or Integer.MAX_VALUE.
            int progressAcc = (int)((current / (float)duration) * 100);
            // 진도강제조정
            if (mUseMaxTime) {
                cb.saveStudyProgress(data.fileID, Long.toString(current), Long.toString(studyTimeAcc), Long.toString(progressTime), progressAcc);
            } else
                cb.saveStudyProgress(data.fileID, Long.toString(current), Long.toString(studyTimeAcc), null, progressAcc);
        }
    }

    private void stopAllTimerScheduler(String etc, int endWbiIndex) {
        // The position is captured once, before anything stops, so every save and report below
        // uses the same values.
        long duration = player.getDuration();
        long current = player.getCurrentPosition();

        ConfigurationManager.setPauseProgress(getApplicationContext(), current / 1000);
        // The WBI index is saved only when the content has WBI entries.
        if (data != null && data.arrayListWbi != null && data.arrayListWbi.size() > 0)
            ConfigurationManager.setPauseWbiIndex(getApplicationContext(), endWbiIndex);
        ConfigurationManager.setPlayRate(getApplicationContext(), mCurrentPlayRate);
        // The final LMS report is issued before the periodic sender is stopped.
        startSingleLMSSend(endWbiIndex, duration, current);
        requestAuthEnd();
        saveLatestInfo(duration, current);
        stopLMSSend();
        stopDRMSend();
        stopStudyTimer();
        cancelScheduleSubtitle();
        cancelSchedulePlayAlert();
        stopDetectCaptureTimer();
    }

    private class HeadsetStateReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent == null)
                return;
            String action = intent.getAction();
            // A missing "state" extra reads as 0, the same as unplugged.
            int state = intent.getIntExtra("state", 0);

            if(action != null)
            {
                if (action.equalsIgnoreCase(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) //헤드셋, 이어폰 제거?
                {
                    if (player != null && player.getPlayWhenReady())
                        player.setPlayWhenReady(false);
                }
                else if (action.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG))
                {
                    // An unplug is left to ACTION_AUDIO_BECOMING_NOISY, which pauses. A plug
                    // resumes playback.
                    if(state == 0) //없음
                        return;
                    if (player != null && !player.getPlayWhenReady())
                        player.setPlayWhenReady(true);
                }
            }
        }
    }

    private void startHeadsetStateReceiver()
    {
        if(headsetReceiver != null)
            return;

        if(ConfigurationManager.getHeadsetDetect(getApplicationContext()) == true)
        {
            IntentFilter filter = new IntentFilter();
            // The highest priority, so this filter is ordered first among ordered broadcasts.
            filter.setPriority(Integer.MAX_VALUE);
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

            headsetReceiver = new HeadsetStateReceiver();
            // ACTION_HEADSET_PLUG is sticky, so registering delivers the current plug state at
            // once, and a connected headset can start playback here.
            registerReceiver(headsetReceiver, filter);
        }
    }

    private void stopHeadsetStateReceiver()
    {
        if(ConfigurationManager.getHeadsetDetect(getApplicationContext()) == true)
        {
            if(headsetReceiver != null)
            {
                unregisterReceiver(headsetReceiver);
                headsetReceiver = null;
            }
        }
    }

    private void startNetworkStateReceiver() {
        if (netStateReceiver != null)
            return;
        // Network changes are watched only when mobile data is disallowed and the content streams.
        // stopNetworkStateReceiver checks the same two conditions.
        if (ConfigurationManager.getAllowDataNetwork(IMGApplication.context))
            return;
        if (isDownloadPlay()) // download Play
            return;
        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("android.net.wifi.STATE_CHANGE");
        filter.addAction("android.net.wifi.RSSI_CHANGED");

        netStateReceiver = new NetworkStateReceiver();
        registerReceiver(netStateReceiver, filter);
    }

    private void stopNetworkStateReceiver() {
        if (ConfigurationManager.getAllowDataNetwork(IMGApplication.context))
            return;
        if (isDownloadPlay()) // download Play
            return;
        if (netStateReceiver != null) {
            unregisterReceiver(netStateReceiver);
            netStateReceiver = null;
        }
    }
}
