package kr.ixtevio.lib.zoneplayer.gui.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import kr.ixtevio.lib.zoneplayer.IMGApplication;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParser;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.Wbi;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.RangeSeekBar;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;

public class MediaPlayer2Activity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {
    /**
     * Static, so this is shared by every instance of this activity.
     */
    private static ZonePlayerData data;

    private MediaPlayer player;
    private DisplayMetrics mScreen;

    private int mCurrentPosition;
    private String mCurrentSourceURL;

    private boolean mRepeatMode;
    private long mRepeatStart;
    private long mRepeatEnd;

    private boolean mPlaySeek;
    private long mPlaySeekPosition;

    private final Handler playerHandler;
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener;

    private boolean mShowing;

    private boolean mUseMaxTime;
    private boolean mDragging;
    private boolean mLocked;
    private boolean mReturnToPopup;
    private boolean mDisplayRemainingTime;
    private boolean mPlaying;
    private boolean mPaused;
    private boolean mBuffering;

    private boolean mExistSubtitles;

    private String infoURL;

    private View mOverlayControllerLeft;
    private View mOverlayController;
    private View mOverlayControllerRight;
    private View mOverlayProgress;
    private ImageView mFinish;
    private ImageView mRatio;
    private ImageView mPlayPause;
    private ImageView mLock;
    private ImageView mRepeat;
    private StrokeTextView mTitle;
    private StrokeTextView mTime;
    private StrokeTextView mDuration;
    private StrokeTextView mSubtitlesView;
    private View mRotation;
    private View mMore;
    private PopupWindow mPwMoreMenu;
    private RangeSeekBar<Integer> mSeekBar;
    private TextView mInfo;

    private View mZoom;
    private StrokeTextView mZoomText;
    private boolean isViewScale;

    private boolean isViewClosedCaption;

    private Animation mFadeOut;
    private Animation mFadeIn;
    private Animation mLeftEnter;
    private View mBackgroundLayout;
    private float newDist;
    private float oldDist;
    private float resizeScale;
    // initialize
    // Intent parser
    private ZonePlayerData initData(){
        Intent intent = getIntent();
        IntentDataParser dataParser = new IntentDataParser(getApplicationContext(), intent, this);
        if(intent.getData() != null){
            this.infoURL = intent.getData().getQueryParameter("info-url");
        }
        return (ZonePlayerData) dataParser.parseIntentData();
    }
    int currentWbiIndex;
    View layoutVideoQuality;
    View videoQualityBottom;
    View skipPrev;
    View skipNext;
    private void initWbiData(ZonePlayerData data){
        if (data == null || data.arrayListWbi == null || data.arrayListWbi.size() <= 0) {
            return;
        }

        currentWbiIndex = 0;
        // When resuming from pause, the saved index is used as is; only the start index from the
        // intent is bounded to the list size.
        if(mPaused){
            currentWbiIndex = ConfigurationManager.getPauseWbiIndex(IMGApplication.context);
        }else{
            if(StringUtil.isNotBlank(data.wbiStartIndex)) {
                try{
                    currentWbiIndex = Integer.parseInt(data.wbiStartIndex);
                }catch (NumberFormatException e){
                    e.printStackTrace();
                }
            }
            // An out-of-range start index falls back to the first item.
            if (currentWbiIndex >= data.arrayListWbi.size()) {
                currentWbiIndex = 0;
            }
        }
        Wbi wbi = data.arrayListWbi.get(currentWbiIndex);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(layoutVideoQuality != null){
                    layoutVideoQuality.setVisibility(View.GONE);
                }
                if(videoQualityBottom != null){
                    videoQualityBottom.setVisibility(View.GONE);
                }
                if(skipPrev != null){
                    if(currentWbiIndex > 0){
                        skipPrev.setVisibility(View.VISIBLE);
                    }else{
                        skipPrev.setVisibility(View.GONE);
                    }
                }
                if(skipNext != null){
                    if(currentWbiIndex < data.arrayListWbi.size() - 1){
                        skipNext.setVisibility(View.VISIBLE);
                    }else{
                        skipNext.setVisibility(View.GONE);
                    }
                }
                if(StringUtil.isNotBlank(wbi.title)){
                    // For example, index 2 of 5 items gives "(3/5)".
                    mTitle.setText(wbi.title+"("+(currentWbiIndex+1)+"/"+data.arrayListWbi.size()+")");
                }
            }
        });

        // This is set at once on the calling thread, before the queued UI update runs.
        this.mCurrentSourceURL = parseEncodedURL(wbi.url);
    }

    // show overlay
    private void showOverlay() {
        if(mPaused) return;
        showOverlay(8000);
    }

    private void showOverlay(int timeout) {
        if(mPaused) return;
        playerHandler.sendEmptyMessage(2);
        // The guard makes repeated calls while shown only restart the timer rather than replay the
        // fade-in.
        if (!mShowing) {
            mShowing = true;
            // When locked, only the background and the lock button appear.
            if (!mLocked) {
                showHeaderWithoutLock(mFadeIn, View.VISIBLE);
                if(!StringUtil.equals(data.bookmarkOff, "1")) {
                    mOverlayControllerLeft.startAnimation(mFadeIn);
                    mOverlayControllerLeft.setVisibility(View.VISIBLE);
                }
                mOverlayControllerRight.startAnimation(mFadeIn);
                mOverlayControllerRight.setVisibility(View.VISIBLE);
                mOverlayController.startAnimation(mFadeIn);
                mOverlayController.setVisibility(View.VISIBLE);
                mOverlayProgress.startAnimation(mFadeIn);
                mOverlayProgress.setVisibility(View.VISIBLE);

                if (isViewScale) {
                    mZoom.startAnimation(mFadeIn);
                    mZoom.setVisibility(View.VISIBLE);
                }
                if (mExistSubtitles) {
                    // A rule value of 0 removes bottom alignment while the overlay is up;
                    // hideOverlay restores it.
                    RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) mSubtitlesView.getLayoutParams();
                    rp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                    mSubtitlesView.setLayoutParams(rp);
                }
            }
            mBackgroundLayout.startAnimation(mFadeIn);
            mBackgroundLayout.setVisibility(View.VISIBLE);
            mLock.startAnimation(mFadeIn);
            mLock.setVisibility(View.VISIBLE);

        }

        // A zero timeout schedules nothing and leaves any earlier message 1 in the queue. A
        // non-zero timeout replaces the earlier one, so only the latest call's delay counts.
        Message msg = playerHandler.obtainMessage(1);
        if (timeout != 0) {
            playerHandler.removeMessages(1);
            playerHandler.sendMessageDelayed(msg, timeout);
        }
    }

    private void hideOverlay() {
        // This runs even when the overlay is already hidden, so subtitles always return to the
        // bottom.
        if (mExistSubtitles) {
            RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) mSubtitlesView.getLayoutParams();
            rp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            mSubtitlesView.setLayoutParams(rp);
        }
        if (mShowing) {
            playerHandler.removeMessages(2);
            if (!mLocked) {
                showHeaderWithoutLock(mFadeOut, View.INVISIBLE);
                if(!StringUtil.equals(data.bookmarkOff, "1")) {
                    // With bookmarkOff set to "1", the left controller is never animated, so it
                    // stays as it was.
                    mOverlayControllerLeft.startAnimation(mFadeOut);
                    mOverlayControllerLeft.setVisibility(View.INVISIBLE);
                }
                mOverlayControllerRight.startAnimation(mFadeOut);
                mOverlayControllerRight.setVisibility(View.INVISIBLE);
                mOverlayController.startAnimation(mFadeOut);
                mOverlayController.setVisibility(View.INVISIBLE);
                mOverlayProgress.startAnimation(mFadeOut);
                mOverlayProgress.setVisibility(View.INVISIBLE);

                if (isViewScale) {
                    mZoom.startAnimation(mFadeOut);
                    mZoom.setVisibility(View.INVISIBLE);
                }
            }
            mBackgroundLayout.startAnimation(mFadeOut);
            // The background becomes GONE while the other controls stay INVISIBLE.
            mBackgroundLayout.setVisibility(View.GONE);
            mLock.startAnimation(mFadeOut);
            mLock.setVisibility(View.INVISIBLE);
            mShowing = false;

            // An open more-menu is closed together with the overlay.
            if (mPwMoreMenu != null && mPwMoreMenu.isShowing()) {
                mPwMoreMenu.dismiss();
            }
        }
    }

    private void showHeaderWithoutLock(Animation anim, int visibility) {
        mFinish.startAnimation(anim);
        mFinish.setVisibility(visibility);
        mTitle.startAnimation(anim);
        mTitle.setVisibility(visibility);
        mMore.startAnimation(anim);
        mMore.setVisibility(visibility);
        mRatio.startAnimation(anim);
        mRatio.setVisibility(visibility);
        mRotation.startAnimation(anim);
        mRotation.setVisibility(visibility);
        mRepeat.startAnimation(anim);
        mRepeat.setVisibility(visibility);
    }

    private void changeAudioFocus(boolean acquire) {
        // The listener is made once and reused, because abandonAudioFocus only releases focus
        // requested with the same listener instance. Focus changes are ignored.
        if (mAudioFocusListener == null) {
            mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
                public void onAudioFocusChange(int focusChange) {
                }
            };
        }

        final AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            if (acquire) am.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            else am.abandonAudioFocus(mAudioFocusListener);
        }
    }

    private void dimStatusBarEx(boolean dim) {
        // Below API 16 with no navigation bar, the bars are left untouched.
        if ((Build.VERSION.SDK_INT < 16) && (!Lib.hasNavBar())) return;

        if (dim) hideSystemUI();
        else showSystemUI();
    }

    @SuppressLint("InlinedApi")
    private void hideSystemUI() {
        int newUiOptions = 0;

        if (Build.VERSION.SDK_INT >= 16) newUiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        // Sticky immersive mode, from API 19, lets swiped-in bars hide again on their own.
        if (Build.VERSION.SDK_INT >= 19) newUiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        if (Build.VERSION.SDK_INT >= 16) getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
    }

    @SuppressLint("InlinedApi")
    private void showSystemUI() {
        if (Build.VERSION.SDK_INT >= 16) {
            // The layout flags are kept so content does not shift when the bars reappear.
            int newUiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
        }
    }

    private void lockScreenOrientation() {
        // API 18 and later can freeze the current rotation directly. Older versions pin the sensor
        // variant of the current orientation, and an undefined orientation is left unchanged.
        if (Build.VERSION.SDK_INT >= 18) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else {
            switch(getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_LANDSCAPE: setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE); break;
                case Configuration.ORIENTATION_PORTRAIT: setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT); break;
            }
        }
    }

    private void unlockScreenOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    private void updateOverlayPausePlay() {
        if (player == null) return;
        if (mLocked) return;

        runOnUiThread(new Runnable() {
            public void run() {
                // The morph drawable is chosen from the current state and must be Animatable for
                // the cast below.
                mPlayPause.setImageResource(player.isPlaying() ? R.drawable.avd_morph_pause_play: R.drawable.avd_morph_play_pause);

                final Drawable drawable = mPlayPause.getDrawable();
                ((Animatable) drawable).start();
            }
        });
    }

    private int setOverlayProgress() {
        // This returns 0 without touching the views while paused or buffering.
        if (player == null || mPaused) return 0;

        if(mBuffering){
            return 0;
        }
        mCurrentPosition = (int) player.getCurrentPosition();
        int duration = (int) player.getDuration();

        mSeekBar.setCurrentValue(mCurrentPosition);
        if (mCurrentPosition >= 0) mTime.setText(Lib.millisToString(mCurrentPosition));
        if (duration >= 0){
            // With remaining time on, a 90000 ms duration at position 30000 shows "- " followed by
            // 60000 ms formatted. A zero duration falls back to the total.
            mDuration.setText(mDisplayRemainingTime && duration > 0 ? "- " + Lib.millisToString(duration - mCurrentPosition) : Lib.millisToString(duration));
        }

        return mCurrentPosition;
    }

    private void monitorRepeatEnd() {
        playerHandler.removeMessages(10);
        if(player == null || !mRepeatMode){
            return;
        }
        int cp = (int) player.getCurrentPosition();
        // Once playback passes the end mark it jumps back to the start mark. Pending message 10 is
        // removed first, so at most one check is queued.
        if(cp > mRepeatEnd){
            seekTo((int)mRepeatStart);
        }
    }

    private void setRepeatSection(){
        int currPosition = (int) player.getCurrentPosition();
        int result;
        if(mSeekBar != null){
            result = mSeekBar.setRepeatRange(currPosition);
            switch (result) {
                case -2:
                    toast(getResources().getString(R.string.toast_invalid_repeat));
                    break;
                case -1:
                    toast(getResources().getString(R.string.toast_too_short_repeat));
                    break;
                // RangeSeekBar decides the phase. Successive calls go from setting the start to
                // setting the end to resetting.
                case 1002: // start of the repeat range
                    mRepeatStart = currPosition;
                    mRepeat.setImageResource(R.drawable.ic_repeat_03);
                    break;
                case 1003: // end of the repeat range
                    mRepeatMode = true;
                    mRepeatEnd = currPosition;
                    // Repeat mode turns on only after both ends are set, and monitoring starts at
                    // once.
                    playerHandler.sendEmptyMessage(10);
                    mRepeat.setImageResource(R.drawable.ic_repeat_02);
                    break;
                case 1001: // repeat range reset
                    mRepeatMode = false;
                    // -1 marks both ends as unset.
                    mRepeatEnd = -1;
                    mRepeatStart = -1;
                    mRepeat.setImageResource(R.drawable.ic_repeat_01);
                    break;
            }
        }

    }

    private boolean canShowProgress() {
        return player != null && !mDragging && mShowing && player.isPlaying();
    }

    private void showInfo(String text, int duration) {
        // Blank text is ignored and leaves the current info as it is.
        if(StringUtil.isBlank(text)) return;

        mInfo.setVisibility(View.VISIBLE);
        mInfo.setText(text);
        playerHandler.removeMessages(4);
        playerHandler.sendEmptyMessageDelayed(4, duration);
    }

    private void showInfo(int textid, int duration) {
        mInfo.setVisibility(View.VISIBLE);
        mInfo.setText(textid);
        playerHandler.removeMessages(4);
        playerHandler.sendEmptyMessageDelayed(4, duration);
    }

    private void showInfo(String text) {
        mInfo.setVisibility(View.VISIBLE);
        mInfo.setText(text);
        // No hide is queued, and any pending one is cancelled, so this text stays until hideInfo
        // is called.
        playerHandler.removeMessages(4);
    }

    private void hideInfo(int duration) {
        playerHandler.sendEmptyMessageDelayed(4, duration);
    }

    private void hideInfo() {
        // A zero delay still goes through the handler, so hiding happens after the current call
        // returns.
        hideInfo(0);
    }

    private void fadeOutInfo() {
        if (mInfo.getVisibility() == View.VISIBLE) {
            mInfo.startAnimation(mFadeOut);
            mInfo.setVisibility(View.INVISIBLE);
        }
        // Fading the info also closes the brightness, volume and progress dialogs.
        dismissBrightnessDialog();
        dismissVolumeDialog();
        dismissProgressDialog();
    }

    private void lockScreen() {
        showInfo(R.string.locked, 1000);
        mLock.setImageResource(R.drawable.vector_lock_close);

        if (mShowing) {
            showHeaderWithoutLock(mFadeOut, View.INVISIBLE);
            mLock.startAnimation(mFadeOut);
            mLock.setVisibility(View.INVISIBLE);

            if(!StringUtil.equals(data.bookmarkOff, "1")) {
                mOverlayControllerLeft.startAnimation(mFadeOut);
                mOverlayControllerLeft.setVisibility(View.INVISIBLE);
            }
            mOverlayControllerRight.startAnimation(mFadeOut);
            mOverlayControllerRight.setVisibility(View.INVISIBLE);
            mOverlayController.startAnimation(mFadeOut);
            mOverlayController.setVisibility(View.INVISIBLE);
            mOverlayProgress.startAnimation(mFadeOut);
            mOverlayProgress.setVisibility(View.INVISIBLE);
        }

        // hideOverlay then hides the background and lock button and clears mShowing.
        hideOverlay();
    }

    private void unlockScreen() {
        showInfo(R.string.unlocked, 1000);
        mLock.setImageResource(R.drawable.vector_lock_open);
        // Clearing mShowing forces showOverlay through the full show path instead of only
        // restarting the timer.
        mShowing = false;
        showOverlay();
    }

    private void scheduleSubtitleListener() {
        if (mExistSubtitles) {
            Context context = getApplicationContext();
            // Subtitle visibility follows the stored user setting.
            if(ConfigurationManager.getUseSubtitles(context)) {
                isViewClosedCaption = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSubtitlesView.setVisibility(View.VISIBLE);
                    }
                });
            }else{
                isViewClosedCaption = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSubtitlesView.setVisibility(View.GONE);
                    }
                });

            }
            // Any queued message 13 is removed before one is posted, so only one is ever pending.
            playerHandler.removeMessages(13);
            playerHandler.sendEmptyMessageDelayed(13, 0);
        }
    }

    private void cancelScheduleSubtitle() {
        if (mExistSubtitles) {
            playerHandler.removeMessages(13);
        }
    }

    private void cancelSchedulePlayAlert() {
        if (mUseMaxTime) playerHandler.removeMessages(14);
    }

    private void showZoomMode() {
        if(isViewScale) return;

        mZoom.startAnimation(mLeftEnter);
        mZoom.setVisibility(View.VISIBLE);
    }

    private void hideZoomMode() {
        if(!isViewScale) return;

        mZoom.startAnimation(mFadeOut);
        mZoom.setVisibility(View.INVISIBLE);
    }
    private void preparePlayBack(String mrl, String seek) {
        long position = 0;
        try {
            position = Long.parseLong(seek);
        } catch (NumberFormatException e) {
        }

        if (position > 0) {
            mPlaySeek = true;
            // The seek value is in seconds, while the player works in milliseconds; "95" becomes
            // 95000. A null, non-numeric, zero or negative value means no initial seek.
            mPlaySeekPosition = position * 1000;
        } else {
            mPlaySeek = false;
            mPlaySeekPosition = 0;
        }

        setPlayReady(mrl);
    }
    private void startPlayBack(){
        // The flags change even when there is no player to start.
        mPlaying = true;
        mPaused = false;
        if( player != null){
            player.start();
        }
    }
    private void seekTo(long position) {
        // The loading animation starts before the null check, so it shows even when there is no
        // player.
        startLoadingAnimation();

        if(null == player)
            return ;
        long duration = player.getDuration();
        // Clamps the target to 10 seconds before the end unless returning from the popup player;
        // for example a 600000 ms duration turns a 595000 request into 590000. mReturnToPopup
        // lasts for one seek only, since it is cleared right after.
        if(position > duration - 10000 && !mReturnToPopup) position = duration - 10000;
        // While mBuffering is set, setOverlayProgress leaves the seek bar and time labels alone.
        mBuffering = true;
        mReturnToPopup = false;
        player.seekTo((int) position);
    }

    private void doResizeScale(MotionEvent event) {

        if (event.getPointerCount() == 2) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);

            newDist = (float) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));

            if (newDist > 0 && oldDist > 0) {
                if (newDist > oldDist) {
                    if(resizeScale < 2.0f) {
                        // The step shrinks on denser screens; at density 2.0 each move event adds
                        // 0.04.
                        resizeScale += 0.08f / mScreen.density;
                        resizeScale = Lib.formatFloat(resizeScale);
                        // Past 200% the label is pinned and changeSurfaceScale is not called for
                        // this step.
                        if(resizeScale > 2.0f){
                            showInfo("200%", 1000);
                            mZoomText.setText("200%");
                        }else{
                            changeSurfaceScale();
                            // The percentage is truncated, so 1.37 shows "137%".
                            showInfo((int)(resizeScale*100)+"%", 1000);
                            mZoomText.setText((int)(resizeScale*100)+"%");
                        }
                        isViewScale = true;
                    }
                } else {
                    if(resizeScale > 0.5f) {
                        resizeScale -= 0.08f / mScreen.density;
                        resizeScale = Lib.formatFloat(resizeScale);
                        if(resizeScale < 0.5f){
                            showInfo("50%", 1000);
                            mZoomText.setText("50%");
                        }else{
                            changeSurfaceScale();
                            showInfo((int)(resizeScale*100)+"%", 1000);
                            mZoomText.setText((int)(resizeScale*100)+"%");
                        }
                        isViewScale = true;
                    }
                }
            }
            // The first two-finger event only records a baseline, because oldDist is still 0.
            oldDist = newDist;
        }

    }


}
