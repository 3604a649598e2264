package kr.ixtevio.lib.zoneplayer.gui.video;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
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

/**
 * Player screen holding one MediaPlayer, its overlay controls, screen lock, A-B repeat section,
 * pinch zoom and swipe seeking. Overlay timers and repeat and subtitle checks run as numbered
 * messages on playerHandler.
 */
public class MediaPlayerActivity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener, IntentDataParserListener,BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener{

	private DisplayMetrics mScreen;
	private int mScreenWidth = 0;

    private boolean mPaused = false;
    private boolean mReturnToPopup = false;
    private boolean mPlaying = false;

    private long mMaxTime;

    private boolean mShowing;
    private boolean mLocked;//화면 고정 여부
    private boolean mDisplayRemainingTime = false;
    private boolean mExistSubtitles;
    private boolean isViewClosedCaption;
    private boolean isViewScale;

    // UI 관련
    private View mBackgroundLayout;
    private View mMore;
    private View mZoom;
    private TextView mInfo;
    private View mOverlayControllerLeft;
    private View mOverlayController;
    private View mOverlayProgress;
    private PopupWindow mPwMoreMenu;
    private ImageView mFinish;
    private ImageView mRatio;
    private View mRotation;
    private ImageView mLock;
    private ImageView mRepeat;
    private ImageView mPlayPause;
    private StrokeTextView mTime;
    private StrokeTextView mDuration;
    private RangeSeekBar<Integer> mSeekBar;
    private StrokeTextView mSubtitlesView;
    private StrokeTextView mTitle;
    private StrokeTextView mZoomText;

    private static ZonePlayerData data;

    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener;

    private MediaPlayer player;

    private String mCurrentSourceURL;

    private int mCurrentPosition = 0;

    private boolean mUseMaxTime;
    private boolean mDragging;
    private boolean mBuffering;

    private Animation mFadeIn;
    private Animation mFadeOut;
    private Animation mLeftEnter;

    private boolean mRepeatMode;

    private long mRepeatStart;
    private long mRepeatEnd;

    View skipNext;
    View skipPrev;
    View videoQualityBottom;
    View layoutVideoQuality;

    private long mPlaySeekPosition;
    private boolean mPlaySeek;

    int currentWbiIndex;

    /**
     * Picks the current Wbi entry and its source URL. A null or empty list leaves both the index
     * and mCurrentSourceURL untouched.
     */
    private void initWbiData(final ZonePlayerData data) {
        if (data == null 
                || data.arrayListWbi == null
                || data.arrayListWbi.size() <= 0) {
            return ;
        }

        currentWbiIndex = 0;

        // Coming back from pause restores the saved index instead of wbiStartIndex.
        if (mPaused) {
            //pause 상태에서 들어오는경우
            currentWbiIndex = ConfigurationManager.getPauseWbiIndex(IMGApplication.context);
        } else {
            //wbi_start_index 값이 들어 왔을 경우
            if (StringUtil.isNotBlank(data.wbiStartIndex)) {
                try {
                    currentWbiIndex = Integer.parseInt(data.wbiStartIndex);
                } catch (NumberFormatException e) {
                    // A non-numeric wbiStartIndex keeps index 0.
                    e.printStackTrace();
                }
            }

            // An index past the end falls back to the first entry.
            if (currentWbiIndex >= data.arrayListWbi.size()) {
                currentWbiIndex = 0;
            }
        }

        final Wbi wbi = data.arrayListWbi.get(currentWbiIndex);


        //화질 선택창이 보이지 않아야 함
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (layoutVideoQuality != null) {
                    layoutVideoQuality.setVisibility(View.GONE);
                }

                if (videoQualityBottom != null) {
                    videoQualityBottom.setVisibility(View.GONE);
                }

                //이전 다음 버튼 처리
                if (skipPrev != null) {
                    if (currentWbiIndex > 0) {
                        skipPrev.setVisibility(View.VISIBLE);
                    } else {
                        skipPrev.setVisibility(View.GONE);
                    }
                }

                if (skipNext != null) {
                    if (currentWbiIndex < data.arrayListWbi.size() - 1) {
                        skipNext.setVisibility(View.VISIBLE);
                    } else {
                        skipNext.setVisibility(View.GONE);
                    }
                }


                if (StringUtil.isNotBlank(wbi.title)) {
                    // Index 1 of 3 entries shows as "title(2/3)".
                    mTitle.setText(wbi.title + "(" + (currentWbiIndex + 1) + "/" + data.arrayListWbi.size() + ")");
                }
            }
        });

        mCurrentSourceURL = parseEncodedURL(wbi.url);
    }

    private final Handler playerHandler;


    private void showOverlay() {
        if (mPaused)
            return;
        showOverlay(8000);//8 seconds timeout
    }

    /**
     * The full show path runs only when mShowing is false; a later call just re-arms the timer and
     * refreshes the play icon. While locked, only the background and lock button appear.
     */
    private void showOverlay(int timeout) {
        if (mPaused)
            return;
        playerHandler.sendEmptyMessage(2);

        if (!mShowing) {
            mShowing = true;

            if (!mLocked) {//화면 고정 아닐 때만...
                // show the main overlay
                showHeaderWithoutLock(mFadeIn, View.VISIBLE);

                if (!StringUtil.equals(data.bookmarkOff, "1")) {
                    mOverlayControllerLeft.startAnimation(mFadeIn);
                    mOverlayControllerLeft.setVisibility(View.VISIBLE);
                }

                mOverlayController.startAnimation(mFadeIn);
                mOverlayController.setVisibility(View.VISIBLE);

                mOverlayProgress.startAnimation(mFadeIn);
                mOverlayProgress.setVisibility(View.VISIBLE);

                if(isViewScale) {
                    mZoom.startAnimation(mFadeIn);
                    mZoom.setVisibility(View.VISIBLE);
                }
                // subtitles no longer aligned to the bottom while the overlay is shown
                if (mExistSubtitles) {
                    // Dropping the bottom rule moves the subtitles off the bottom so the overlay
                    // does not cover them.
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mSubtitlesView.getLayoutParams();
                    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                    mSubtitlesView.setLayoutParams(lp);
                }
            }
            mBackgroundLayout.startAnimation(mFadeIn);
            mBackgroundLayout.setVisibility(View.VISIBLE);

            mLock.startAnimation(mFadeIn);
            mLock.setVisibility(View.VISIBLE);
        }

        Message msg = playerHandler.obtainMessage(1);
        // A timeout of 0 queues no new message 1, but one queued by an earlier call stays pending.
        if (timeout != 0) {
            playerHandler.removeMessages(1);
            playerHandler.sendMessageDelayed(msg, timeout);
        }
        updateOverlayPausePlay();
    }

    /**
     * The subtitle rule is restored even when the overlay is already hidden.
     */
    private void hideOverlay() {

        //subtitle text show position
        // default should be bottom
        if (mExistSubtitles) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mSubtitlesView.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            mSubtitlesView.setLayoutParams(lp);
        }

        if (mShowing) {
            playerHandler.removeMessages(2);
            if(!mLocked) {
                showHeaderWithoutLock(mFadeOut, View.INVISIBLE);

                if (!StringUtil.equals(data.bookmarkOff, "1")) {
                    mOverlayControllerLeft.startAnimation(mFadeOut);
                    mOverlayControllerLeft.setVisibility(View.INVISIBLE);
                }

                mOverlayController.startAnimation(mFadeOut);
                mOverlayController.setVisibility(View.INVISIBLE);

                mOverlayProgress.startAnimation(mFadeOut);
                mOverlayProgress.setVisibility(View.INVISIBLE);

                if(isViewScale) {
                    mZoom.startAnimation(mFadeOut);
                    mZoom.setVisibility(View.INVISIBLE);
                }
            }
            mBackgroundLayout.startAnimation(mFadeOut);
            // The background becomes GONE while the other controls stay INVISIBLE and keep their
            // layout space.
            mBackgroundLayout.setVisibility(View.GONE);

            mLock.startAnimation(mFadeOut);
            mLock.setVisibility(View.INVISIBLE);
            mShowing = false;

            if (mPwMoreMenu != null && mPwMoreMenu.isShowing()) {
                mPwMoreMenu.dismiss();
            }
        }
    }

    private void showHeaderWithoutLock(Animation animation, int visibility) {
        mFinish.startAnimation(animation);
        mFinish.setVisibility(visibility);
        mTitle.startAnimation(animation);
        mTitle.setVisibility(visibility);
        mMore.startAnimation(animation);
        mMore.setVisibility(visibility);
        mRatio.startAnimation(animation);
        mRatio.setVisibility(visibility);
        mRotation.startAnimation(animation);
        mRotation.setVisibility(visibility);
        mRepeat.startAnimation(animation);
        mRepeat.setVisibility(visibility);
    }

    private void dimStatusBarEx(boolean dim) {
        // Does nothing below API 16 unless the device reports a navigation bar.
        if (Build.VERSION.SDK_INT >= 16 || Lib.hasNavBar()) {
            if(dim) {
                hideSystemUI();
            } else {
                showSystemUI();
            }
        }
    }

    private void hideSystemUI() {
        int flag = 0;
        if (Build.VERSION.SDK_INT >= 16) {
            flag = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }
        // Sticky immersive mode exists only from API 19; it lets a swipe reveal the bars briefly
        // without clearing the flags.
        if (Build.VERSION.SDK_INT >= 19)
            flag |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        if (Build.VERSION.SDK_INT >= 16)
            getWindow().getDecorView().setSystemUiVisibility(flag);
    }

    private void showSystemUI() {
        if (Build.VERSION.SDK_INT >= 16) {
            // The layout flags stay set so content keeps the same layout whether the bars show or
            // hide.
            int flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            getWindow().getDecorView().setSystemUiVisibility(flag);
        }
    }

    private void updateOverlayPausePlay() {
        if (player == null) {
            return;
        }

        // While locked the play button is hidden, so the icon is not updated.
        if (mLocked)
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPlayPause.setImageResource(player.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);
            }
        });

    }

    /**
     * Returns the position in ms, or 0 when there is no player, it is paused or a seek is
     * buffering.
     */
    private int setOverlayProgress() {
        if (player == null || mPaused) {
            return 0;
        }

        // Stop updating when buffering
        if (mBuffering) {
            return 0;
        }

        int time = 0;
        int length = 0;
        mCurrentPosition = player.getCurrentPosition();
        length = player.getDuration();

        time = mCurrentPosition;
        mSeekBar.setCurrentValue(mCurrentPosition);

        if (time >= 0) {
            mTime.setText(Lib.millisToString(time));
        }
        if (length >= 0) {
            // With remaining time on, a 600000 ms length at 150000 ms shows "- " before 450000 ms
            // formatted. A length of 0 always shows the total.
            mDuration.setText(mDisplayRemainingTime && length > 0
                    ? "- " + Lib.millisToString(length - time)
                    : Lib.millisToString(length));
        }
        return time;
    }

    private boolean canShowProgress() {
        return player != null && !mDragging && mShowing && player.isPlaying();
    }

    private void showInfo(String text, int duration) {
        if (StringUtil.isBlank(text)) {
            return;
        }
        mInfo.setVisibility(View.VISIBLE);
        mInfo.setText(text);

        // Message 4 hides the text after duration ms; removing it first restarts the delay on each
        // call.
        playerHandler.removeMessages(4);
        playerHandler.sendEmptyMessageDelayed(4, duration);
    }

    private void showInfo(int textid, int duration) {
        mInfo.setVisibility(View.VISIBLE);
        mInfo.setText(textid);

        playerHandler.removeMessages(4);
        playerHandler.sendEmptyMessageDelayed(4, duration);
    }

    /**
     * With no duration, the pending hide is cancelled and the text stays until hideInfo is called.
     */
    private void showInfo(String text) {
        mInfo.setVisibility(View.VISIBLE);
        mInfo.setText(text);
        playerHandler.removeMessages(4);
    }

    private void hideInfo(int duration) {
        playerHandler.sendEmptyMessageDelayed(4, duration);
    }

    private void hideInfo() {
        hideInfo(0);
    }

    private void fadeOutInfo() {
        if (mInfo.getVisibility() == View.VISIBLE) {
            mInfo.startAnimation(mFadeOut);
            mInfo.setVisibility(View.INVISIBLE);
        }
        dismissBrightnessDialog();
        dismissVolumeDialog();
        dismissProgressDialog();
    }

    private void lockScreen() {
        showInfo(R.string.locked, 1000);
        mLock.setImageResource(R.drawable.vector_lock_close);
        // hideOverlay skips these controls when mLocked is set, so they are faded here directly.
        if (mShowing) {
            showHeaderWithoutLock(mFadeOut, View.INVISIBLE);
            mLock.startAnimation(mFadeOut);
            mLock.setVisibility(View.INVISIBLE);

            if (!StringUtil.equals(data.bookmarkOff, "1")) {
                mOverlayControllerLeft.startAnimation(mFadeOut);
                mOverlayControllerLeft.setVisibility(View.INVISIBLE);
            }

            mOverlayController.startAnimation(mFadeOut);
            mOverlayController.setVisibility(View.INVISIBLE);

            mOverlayProgress.startAnimation(mFadeOut);
            mOverlayProgress.setVisibility(View.INVISIBLE);
        }

        hideOverlay();
    }

    private void unlockScreen() {
        showInfo(R.string.unlocked, 1000);
        mLock.setImageResource(R.drawable.vector_lock_open);
        // Clearing mShowing forces showOverlay through its full show path, now with mLocked clear.
        mShowing = false;
        showOverlay();
    }

    private void lockScreenOrientation() {
        if (Build.VERSION.SDK_INT >= 18) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else {
            // Below API 18 the screen is pinned to the current orientation's sensor variant. Any
            // other orientation value leaves the request unchanged.
            int rotation = getResources().getConfiguration().orientation;
            if (rotation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else if (rotation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        }
    }

    private void unlockScreenOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    private void monitorRepeatEnd() {
        // Removing message 10 first leaves at most one queued.
        playerHandler.removeMessages(10);
        if (player == null || !mRepeatMode) {
            return;
        }
		int time = player.getCurrentPosition();
		// Only going past the end point jumps back to the start point.
		if (time > mRepeatEnd) {
			seekTo((int) mRepeatStart);
		}
    }

    private void setRepeatSection() {
        // player must be set; it is used before any check.
        int currentPosition = player.getCurrentPosition();
        if (mSeekBar != null) {
            int setupFlag = mSeekBar.setRepeatRange(currentPosition);
            // 1002 stores the start, 1003 stores the end and starts the end check, 1001 clears the
            // section. The negative codes only show a toast and keep the current state.
            switch (setupFlag) {
                case 1001:
                    mRepeatMode = false;
                    mRepeatEnd = -1;
                    mRepeatStart = -1;
                    mRepeat.setImageResource(R.drawable.ic_repeat_01);
                    break;
                case -2:
                    toast(getResources().getString(R.string.toast_invalid_repeat));
                    break;
                case -1:
                    toast(getResources().getString(R.string.toast_too_short_repeat));
                    break;
                case 1003:
                    mRepeatMode = true;
                    mRepeatEnd = currentPosition;
                    playerHandler.sendEmptyMessage(10);
                    mRepeat.setImageResource(R.drawable.ic_repeat_02);
                    break;
                case 1002:
                    mRepeatStart = currentPosition;
                    mRepeat.setImageResource(R.drawable.ic_repeat_03);
                    break;
            }
        }
    }

    private void changeAudioFocus(boolean acquire) {
        if (mAudioFocusListener == null) {
            // A single listener instance is reused because abandonAudioFocus only releases focus
            // requested with the same listener. Focus changes are ignored.
            mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
                public void onAudioFocusChange(int focusChange) {}
            };
        }
        final AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (am != null) {
            if (acquire) {
                am.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
            }
            else {
                am.abandonAudioFocus(mAudioFocusListener);
            }
        }
    }

    private void scheduleSubtitleListener() {
        if (mExistSubtitles) {
            if (ConfigurationManager.getUseSubtitles(getApplicationContext())) {
                isViewClosedCaption = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSubtitlesView.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                isViewClosedCaption = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSubtitlesView.setVisibility(View.GONE);
                    }
                });
            }
            // The old message 13 is removed first so two subtitle checks never run at once.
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
        if (mUseMaxTime) {
            playerHandler.removeMessages(14);
        }
    }

    private void showZoomMode(){
        if(!isViewScale) {
            mZoom.startAnimation(mLeftEnter);
            mZoom.setVisibility(View.VISIBLE);
        }
    }

    private void hideZoomMode(){
        if(isViewScale) {
            mZoom.startAnimation(mFadeOut);
            mZoom.setVisibility(View.INVISIBLE);
        }
    }

    /*
    당장 재생하지 않고 시작 위치(초)만 저장한 뒤 재생 준비
     */
    private void preparePlayBack(String media, String seek) {
        // seek is in seconds: "90" becomes 90000 ms. Null, non-numeric, zero or negative input
        // starts from the beginning.
        long seekValue = 0;
        try{
            seekValue = Long.parseLong(seek);
        } catch(NumberFormatException e){
            //can't change to value
        }
        if (seekValue > 0) {
            mPlaySeek = true;
            int time = 1000;//millisecond value set
            mPlaySeekPosition = Long.valueOf(seekValue) * time;
        } else {
            mPlaySeek = false;
            mPlaySeekPosition = 0;
        }
        setPlayReady(media);
    }

    /**
     * 실재 동영상플레이어에서 동영상 재생이 시작되도록
     */
    private void startPlayBack(){
        // The flags change even when there is no player yet.
        mPlaying = true;
        mPaused = false;

        if (player != null) {
            player.start();
        }
    }

    /*
   seek cursor
    */
    private void seekTo(long time){
        startLoadingAnimation();
        if (player != null) {
            long length = player.getDuration();
            long target = time;
            // Seeks are held 10 s before the end: with a 300000 ms length, 295000 becomes 290000.
            // mReturnToPopup skips this once and is cleared by each seek.
            if (target > (length - 10000)) {
                if (!mReturnToPopup) {
                    target = length - 10000;
                }
            }
            // Keeps setOverlayProgress from moving the seek bar until buffering is cleared.
            mBuffering = true;
            mReturnToPopup = false;

            player.seekTo((int) target);
        }
    }

    private float resizeScale;
    private float newDist,oldDist;

    private void doResizeScale(MotionEvent event){
        // Only two-finger events count; the distance is compared with the one from the previous
        // event.
        if (event.getPointerCount() == 2) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            newDist = (float) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
            // The first event after oldDist is 0 only records the distance.
            if(newDist>0 && oldDist >0) {
                if (newDist > oldDist) {
                    if(resizeScale < 2) {
                        // Each move event changes the scale by 0.08 / density, e.g. 0.04 at
                        // density 2, within 50% to 200%.
                        resizeScale +=0.08f/ mScreen.density;
                        resizeScale = Lib.formatFloat(resizeScale);
                        // A step past 200% only shows the label; the surface is not rescaled for
                        // it.
                        if(resizeScale > 2) {
                            showInfo("200%",1000);
                            mZoomText.setText("200%");
                        } else {
                            changeSurfaceScale();
                            showInfo((int)(resizeScale*100)+"%", 1000);
                            mZoomText.setText((int)(resizeScale*100)+"%");
                        }
                        isViewScale = true;
                    }
                } else {
                    if(resizeScale > 0.5f) {
                        resizeScale -=0.08f/ mScreen.density;
                        resizeScale = Lib.formatFloat(resizeScale);
                        // A step below 50% only shows the label; the surface is not rescaled for
                        // it.
                        if(resizeScale < 0.5f) {
                            showInfo("50%",1000);
                            mZoomText.setText("50%");
                        } else {
                            changeSurfaceScale();
                            showInfo((int) (resizeScale * 100) + "%", 1000);
                            mZoomText.setText((int) (resizeScale * 100) + "%");
                        }
                        isViewScale = true;
                    }
                }
            }
            oldDist = newDist;
        }
    }

    private void doSeekTouch(float x, boolean seek) {
        long length = player.getDuration();
        long time = player.getCurrentPosition();

        // A swipe across the full screen width moves 80 s: with a 1080 px width, x = 540 adds
        // 40000 ms.
        long jumpTo = (long) (time + 80000.0F * x / mScreenWidth);

        // The target is clamped to 0 through length.
        if (jumpTo > length) {
            jumpTo = length;
        } else if (jumpTo < 0) {
            jumpTo = 0;
        }

        // With seek false this only previews the target. With the max-time limit on, a target past
        // mMaxTime seeks to mMaxTime.
        if (seek && length > 0) {
            if (mUseMaxTime && jumpTo > mMaxTime) {
                seekTo((int)mMaxTime);
                toast(getResources().getString(R.string.toast_cannot_over_max_time));
            } else {
                seekTo((int) jumpTo);
            }
        }

        // A length of 0 or less is taken as a stream that cannot seek.
        if (length > 0) {
            boolean isMinusPosition = (jumpTo - time) >= 0;
            String stampTo = Lib.millisToStringWithoutHour(jumpTo);
            String dim1 = Lib.millisToStringWithoutHour(jumpTo - time);
            // Forward jumps get an explicit "+".
            String diff = (isMinusPosition ? "+" : "") + dim1;
            showProgressDialog(x, stampTo, diff, 100);
        }
        else {
            // unseekable stream
            showInfo(R.string.un_seek_able_stream, 1000);
        }
    }

}
