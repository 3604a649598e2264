package kr.ixtevio.lib.zoneplayer.gui.video;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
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
import com.google.android.exoplayer2.SimpleExoPlayer;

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

public class ExoPlayer2Activity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener,
        IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {

    // player data
    private static ZonePlayerData data;

    private String mCurrentSourceURL;

    private Animation mFadeIn;
    private Animation mFadeOut;

    private Animation mLeftEnter;

    private boolean mPlaying;
    private boolean mPaused;

    // overlays
    private View mBackgroundLayout;
    private View mOverlayProgress;
    private View mOverlayController;
    private View mOverlayControllerLeft;
    private View mOverlayControllerRight;

    private boolean mShowing;

    private View mMore;

    private ImageView mFinish;
    private ImageView mPlayPause;
    private ImageView mLock;
    private ImageView mRatio;
    private ImageView mRepeat;

    private View mRotation;

    private View mZoom;

    private StrokeTextView mTitle;
    private TextView mInfo;

    private PopupWindow mPwMoreMenu;

    private boolean mLocked;
    private boolean mDragging;
    private boolean mDisplayRemainingTime;
    private boolean mUseMaxTime;
    private RangeSeekBar<Integer> mSeekBar;
    private StrokeTextView mTime;
    private StrokeTextView mDuration;
    private int mCurrentPosition;

    private boolean mReturnToPopup;
    private StrokeTextView mSubtitlesView;
    private boolean isViewClosedCaption;

    // repeat section
    private boolean mRepeatMode;
    private long mRepeatStart;
    private long mRepeatEnd;

    private DisplayMetrics mScreen;
    private float oldDist;

    private boolean isViewScale;

    private float newDist;
    private float resizeScale;
    private StrokeTextView mZoomText;

    // video play back
    private boolean mPlaySeek;
    private long mPlaySeekPosition;

    // Player handler
    private final Handler playerHandler;
    SimpleExoPlayer player;
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener;
    private boolean mExistSubtitles;

    private boolean mBuffering;

    int currentWbiIndex;
    View skipPrev;
    View skipNext;
    View layoutVideoQuality;
    View videoQualityBottom;

    private void initWbiData(final ZonePlayerData data) {
        // With no Wbi entries the index, title and source URL are left as they were.
        if (data == null || data.arrayListWbi == null || data.arrayListWbi.size() <= 0) {
            return;
        }

        currentWbiIndex = 0;
        // A paused session resumes from the stored Wbi index instead of wbiStartIndex.
        if (mPaused) {
            currentWbiIndex = ConfigurationManager.getPauseWbiIndex(IMGApplication.context);
        } else {
            if (StringUtil.isNotBlank(data.wbiStartIndex)) {
                try {
                    // An unparsable start index keeps index 0.
                    currentWbiIndex = Integer.parseInt(data.wbiStartIndex);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            // A start index past the list end falls back to the first entry.
            if (currentWbiIndex >= data.arrayListWbi.size()) {
                currentWbiIndex = 0;
            }
        }

        final Wbi wbi = data.arrayListWbi.get(currentWbiIndex);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (layoutVideoQuality != null) {
                    layoutVideoQuality.setVisibility(View.GONE);
                }
                if (videoQualityBottom != null) {
                    videoQualityBottom.setVisibility(View.GONE);
                }

                // Skip buttons appear only where a neighbouring entry exists. With a single entry
                // both are hidden.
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
                    // Title shows the 1-based position, e.g. "Intro(2/5)" for index 1 of 5.
                    mTitle.setText(wbi.title + "(" + (currentWbiIndex + 1) + "/" + data.arrayListWbi.size() + ")");
                }
            }
        });

        // Set on the calling thread, while the title update above runs later on the UI thread.
        mCurrentSourceURL = parseEncodedURL(wbi.url);
    }

    private void showOverlay() {
        if (mPaused)
            return;

        // Default auto-hide delay is 8000 ms.
        showOverlay(8000);
    }

    private void showOverlay(int timeout) {
        if (mPaused)
            return;

        // start progress updates
        playerHandler.sendEmptyMessage(2);
        if (!mShowing) {
            mShowing = true;

            if (!mLocked) {
                showHeaderWithoutLock(mFadeIn, View.VISIBLE);

                // When bookmarkOff is "1" the left controller is never shown or hidden here.
                if (!StringUtil.equals(data.bookmarkOff, "1")) {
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
                    RelativeLayout.LayoutParams textLayoutParams = (RelativeLayout.LayoutParams) mSubtitlesView.getLayoutParams();
                    // While the overlay is shown, the subtitles are detached from the bottom edge
                    // so the progress bar does not cover them. hideOverlay re-attaches them.
                    textLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                    mSubtitlesView.setLayoutParams(textLayoutParams);

                }

            }

            mBackgroundLayout.startAnimation(mFadeIn);
            mBackgroundLayout.setVisibility(View.VISIBLE);
            mLock.startAnimation(mFadeIn);
            mLock.setVisibility(View.VISIBLE);
        }

        // schedule hiding the overlay
        Message msg = playerHandler.obtainMessage(1);
        if (timeout != 0) {
            // Only the latest timeout counts, because an earlier pending hide is dropped first. A
            // timeout of 0 schedules no hide, so the overlay stays until hidden explicitly.
            playerHandler.removeMessages(1);
            playerHandler.sendMessageDelayed(msg, timeout);
        }
    }

    private void hideOverlay() {
        if (mExistSubtitles) {
            RelativeLayout.LayoutParams textLayoutParams = (RelativeLayout.LayoutParams) mSubtitlesView.getLayoutParams();
            textLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            mSubtitlesView.setLayoutParams(textLayoutParams);
        }

        if (mShowing) {
            // Stops the progress refresh before fading out.
            playerHandler.removeMessages(2);
            if (!mLocked) {
                showHeaderWithoutLock(mFadeOut, View.INVISIBLE);

                if (!StringUtil.equals(data.bookmarkOff, "1")) {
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
            mBackgroundLayout.setVisibility(View.GONE);
            mLock.startAnimation(mFadeOut);
            mLock.setVisibility(View.INVISIBLE);
            mShowing = false;
            // The more menu belongs to the overlay and is dismissed with it.
            if (mPwMoreMenu != null && mPwMoreMenu.isShowing()) {
                mPwMoreMenu.dismiss();
            }
        }
    }

    private void showHeaderWithoutLock(Animation animation, int visible) {
        mFinish.startAnimation(animation);
        mFinish.setVisibility(visible);
        mTitle.startAnimation(animation);
        mTitle.setVisibility(visible);
        mMore.startAnimation(animation);
        mMore.setVisibility(visible);
        mRatio.startAnimation(animation);
        mRatio.setVisibility(visible);
        mRotation.startAnimation(animation);
        mRotation.setVisibility(visible);
        mRepeat.startAnimation(animation);
        mRepeat.setVisibility(visible);
    }

    private void dimStatusBarEx(boolean dim) {
        // On API 16 and above the call always proceeds. Below that it proceeds only when a
        // navigation bar is present.
        if (Build.VERSION.SDK_INT >= 16 || Lib.hasNavBar()) {
            if (dim) {
                hideSystemUI();
            } else {
                showSystemUI();
            }
        }
    }

    private void hideSystemUI() {
        int uiOptions = 0;

        if (Build.VERSION.SDK_INT >= 16) {
            uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        }
        if (Build.VERSION.SDK_INT >= 19) {
            // immersive sticky
            uiOptions |= 0x00001000;
        }
        if (Build.VERSION.SDK_INT >= 16) {
            getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        }

    }

    private void showSystemUI() {
        if (Build.VERSION.SDK_INT >= 16) {
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        }
    }

    private void updateOverlayPausePlay() {
        if (player == null)
            return;

        if (mLocked) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // From API 23 the play/pause icon morphs as an animation. The cast requires both
                // drawables to be Animatable.
                if (Build.VERSION.SDK_INT >= 23) {
                    mPlayPause.setImageResource(player.getPlayWhenReady() ? R.drawable.avd_morph_pause_play : R.drawable.avd_morph_play_pause);
                    Drawable drawable = mPlayPause.getDrawable();
                    ((Animatable) drawable).start();
                } else {
                    mPlayPause.setImageResource(player.getPlayWhenReady() ? R.drawable.ic_play : R.drawable.ic_pause);
                }
            }
        });
    }

    private int setOverlayProgress() {
        // Returns 0 when there is no player, playback is paused or a seek is buffering, so callers
        // cannot tell these apart from position 0.
        if (player == null || mPaused) {
            return 0;
        }

        if (mBuffering) {
            return 0;
        }

        mCurrentPosition = (int) player.getCurrentPosition();
        int duration = (int) player.getDuration();
        // set the progress

        mSeekBar.setCurrentValue(mCurrentPosition);

        // set the timer text (progress / duration)
        if (mCurrentPosition >= 0)
            mTime.setText(Lib.millisToString(mCurrentPosition));
        if (duration >= 0) {
            // In remaining-time mode, duration 600000 and position 150000 show "- " followed by
            // 450000 ms formatted. A zero duration falls back to the plain duration.
            mDuration.setText((mDisplayRemainingTime && duration > 0) ? "- " + Lib.millisToString(duration - mCurrentPosition) : Lib.millisToString(duration));
        }
        return mCurrentPosition;
    }

    private boolean canShowProgress() {
        return player != null && !mDragging && mShowing && player.getPlayWhenReady();
    }

    private void showInfo(String text, int duration) {
        if (StringUtil.isBlank(text)) {
            return;
        }
        mInfo.setVisibility(View.VISIBLE);
        mInfo.setText(text);
        // Message 4 hides the info text. Dropping a pending one first makes the newest duration
        // win.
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
     * No hide is scheduled, so the text stays until hideInfo or another showInfo call.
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

        // Fades out the header, lock icon and controllers before hideOverlay, which also hides the
        // background.
        if (mShowing) {
            showHeaderWithoutLock(mFadeOut, View.INVISIBLE);
            mLock.startAnimation(mFadeOut);
            mLock.setVisibility(View.INVISIBLE);

            if (!StringUtil.equals(data.bookmarkOff, "1")) {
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
        hideOverlay();

    }

    private void unlockScreen() {
        showInfo(R.string.unlocked, 1000);
        mLock.setImageResource(R.drawable.vector_lock_open);
        // Forces mShowing false so showOverlay runs the full fade-in even if the overlay was
        // flagged as shown.
        mShowing = false;
        showOverlay();
    }

    private void lockScreenOrientation() {
        // Before API 18 there is no SCREEN_ORIENTATION_LOCKED, so the sensor variant of the
        // current orientation is used. Any other orientation value leaves the request unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else {
            int currentOrientation = getResources().getConfiguration().orientation;
            if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }
    }

    private void unlockScreenOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    private void monitorRepeatEnd() {
        // Clears any queued check first, so repeated scheduling does not stack duplicate checks.
        playerHandler.removeMessages(10);
        if (player == null || !mRepeatMode)
            return;

        long position = player.getCurrentPosition();
        if (position > mRepeatEnd) {
            seekTo((int) mRepeatStart);
            return;
        }
    }

    private void setRepeatSection() {
        long currentPos = player.getCurrentPosition();
        if (mSeekBar != null) {
            // setRepeatRange codes handled here: 1002 sets the start, 1003 sets the end and starts
            // monitoring, 1001 clears the section, and -1 or -2 reject the press with a toast.
            switch (mSeekBar.setRepeatRange((int) currentPos)) {
                case -1:
                    toast(getResources().getString(R.string.toast_too_short_repeat));
                    break;
                case 1001:
                    mRepeatMode = false;
                    mRepeatStart = mRepeatEnd = -1;
                    mRepeat.setImageResource(R.drawable.ic_repeat_01);
                    break;
                case 1003:
                    mRepeatMode = true;
                    mRepeatEnd = currentPos;
                    // Message 10 runs the end check. The check jumps back to mRepeatStart once the
                    // position passes mRepeatEnd.
                    playerHandler.sendEmptyMessage(10);
                    mRepeat.setImageResource(R.drawable.ic_repeat_02);
                    break;
                case -2:
                    toast(getResources().getString(R.string.toast_invalid_repeat));
                    break;
                case 1002:
                    mRepeatStart = currentPos;
                    mRepeat.setImageResource(R.drawable.ic_repeat_03);
                    break;
            }
        }
    }

    private void changeAudioFocus(boolean acquire) {

        if (mAudioFocusListener == null) {
            // One listener instance is kept so abandonAudioFocus releases the same registration
            // that requestAudioFocus made. Focus changes are ignored.
            mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

                @Override
                public void onAudioFocusChange(int focusChange) {

                }

            };

        }

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            if (acquire) {

                am.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            } else {
                am.abandonAudioFocus(mAudioFocusListener);
            }

        }
    }

    private void scheduleSubtitleListener() {
        // Check for media player subtitles track
        if (mExistSubtitles) {
            // Subtitle visibility follows the stored preference each time this runs.
            boolean useSubtitles = ConfigurationManager.getUseSubtitles(getApplicationContext());
            if (useSubtitles) {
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
            playerHandler.removeMessages(13);
            // Message 13 is posted with no delay after any pending one is removed, so only one
            // subtitle update is queued.
            playerHandler.sendEmptyMessageDelayed(13, 0);
        }

    }

    private void cancelScheduleSubtitle() {
        if (mExistSubtitles)
            playerHandler.removeMessages(13);
    }

    private void cancelSchedulePlayAlert() {
        if (mUseMaxTime)
            playerHandler.removeMessages(14);
    }

    private void showZoomMode() {
        // The enter animation runs only when no zoom is active yet, which avoids replaying it.
        if (!isViewScale) {
            mZoom.startAnimation(mLeftEnter);
            mZoom.setVisibility(View.VISIBLE);
        }

    }

    private void hideZoomMode() {
        if (isViewScale) {
            mZoom.startAnimation(mFadeOut);
            mZoom.setVisibility(View.INVISIBLE);
        }
    }

    private void preparePlayBack(String url, String seekTime) {

        long position = 0;
        try {
            position = Long.parseLong(seekTime);
        } catch (NumberFormatException e) {

        }
        if (position > 0) {
            mPlaySeek = true;
            // seekTime is in seconds and the player works in milliseconds, so "90" becomes 90000.
            // Non-numeric, zero or negative input starts playback from 0.
            mPlaySeekPosition = position * 1000;
        } else {
            mPlaySeek = false;
            mPlaySeekPosition = 0;
        }
        setPlayReady(url, mPlaySeekPosition);

    }

    private void startPlayBack() {
        // Marks playback as active before the player starts. mPaused false lets the overlay and
        // progress updates run again.
        mPlaying = true;
        mPaused = false;

        if (player != null) {
            player.setPlayWhenReady(true);
        }

    }

    private void seekTo(long position) {
        startLoadingAnimation();
        if (player != null)
        {
            long duration = player.getDuration();
            // Seeks are capped at 10 seconds before the end, so a 600000 ms clip asked for 595000
            // lands at 590000. A seek returning from the popup skips the cap once, because
            // mReturnToPopup is cleared by that same seek.
            if (position > duration - 10000 && !mReturnToPopup) {
                position = duration - 10000;
            }
            // While mBuffering is true, setOverlayProgress returns 0 and leaves the seek bar and
            // time labels untouched until the flag is cleared.
            mBuffering = true;
            mReturnToPopup = false;
            player.seekTo((int) position);
        }
    }

    private void doResizeScale(MotionEvent event) {
        if (event.getPointerCount() == 2) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            newDist = (float) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
            // A zero distance, as on the first event when oldDist is still 0, only records the
            // distance and does not rescale.
            if ((newDist > 0.0f) && (oldDist > 0.0f)) {
                if (newDist > oldDist) {
                    if (resizeScale < 2f) {
                        // The zoom step shrinks with screen density: at density 2.0 each
                        // two-finger move event changes the scale by 0.04 (4%).
                        resizeScale += (0.08f / (mScreen.density));
                        resizeScale = Lib.formatFloat(resizeScale);
                        // Past the 200% bound the surface is not rescaled, so it keeps its last
                        // scale. Only the label shows the capped value, and further growth stops
                        // because resizeScale is no longer below 2.
                        if (resizeScale > 2.0f) {
                            showInfo("200%", 1000);
                            mZoomText.setText("200%");
                        } else {
                            changeSurfaceScale();
                            showInfo((int) (resizeScale * 100.0f) + "%", 1000);
                            mZoomText.setText((int) (resizeScale * 100.0f) + "%");
                        }
                        isViewScale = true;
                    }
                } else if (resizeScale > 0.5f) {
                    resizeScale -= (0.08f / (mScreen.density));
                    resizeScale = Lib.formatFloat(resizeScale);
                    if (resizeScale < 0.5) {
                        showInfo("50%", 1000);
                        mZoomText.setText("50%");
                    } else {
                        changeSurfaceScale();
                        showInfo((int) (resizeScale * 100.0f) + "%", 1000);
                        mZoomText.setText((int) (resizeScale * 100.0f) + "%");
                    }
                    isViewScale = true;
                }
            }
            // The distance is stored on every two-finger event, so each event is compared with the
            // previous one, not with where the gesture began.
            oldDist = newDist;

        }
    }

}
