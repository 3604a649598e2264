package kr.ixtevio.lib.zoneplayer.gui.video;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.data.BookmarkSimpleList;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.MrlData;
import kr.ixtevio.lib.zoneplayer.data.Wbi;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.EditTextDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.SingleChoiceDialogListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.HttpUrlUtil;
import kr.ixtevio.lib.zoneplayer.util.HttpUtil;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.OkHttpResponse;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.BookmarkAdapter;
import kr.ixtevio.lib.zoneplayer.widget.EditTextDialog;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.PlayerDialog;
import kr.ixtevio.lib.zoneplayer.widget.SingleChoiceDialog;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;
import kr.ixtevio.lib.zoneplayer.widget.WbiAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaPlayer2Activity extends AppCompatActivity implements
        BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {

    private PlayerDialog dialog;

    private ContentsDatabase2 cb;

    private MediaPlayer player;
    int currentWbiIndex = 0;
    int videoQualityIndex;

    private String mCurrentSourceURL;
    /*------dialog view-------*/

    private PopupWindow pwWbi;
    private PopupWindow mPwMoreMenu;
    private PopupWindow mPwBookmark;
    private StrokeTextView mTime;
    private View mMore;
    private View wbiList;
    private View mBookmarkList;
    private ListView listViewWbi;
    private ImageView mPlayPause;

    private Toast mToast;
    /**
     * Static, so it is shared by all instances and outlives the activity instance.
     */
    private static ZonePlayerData data;
    private WbiAdapter wbiAdapter;
    private BookmarkAdapter mBookmarkAdapter;
    private BookmarkSimpleList mBookmarkSimpleList;

    private long mStudyTime;

    private Timer mTimerRateTime;

    private boolean mPlayCompleteDialog;
    private boolean mPlaying;
    private int mSkipTime;
    private long mMaxTime;
    private boolean mUseMaxTime;
    private final Handler playerHandler;

    /*------brightness view-------*/
    protected TextView mDialogBrightnessTextView;
    protected ProgressBar mDialogBrightnessProgressBar;
    protected Dialog mBrightnessDialog;
    protected ImageView mDialogBrightnessImageView;

    private boolean sentLastLms = false;

    /**
     * Runs on the Timer thread every 400 ms (see startRateTimer) and counts only while playing,
     * not finished and not paused. Each tick adds 0.4 s to the normal time and 0.4 times the
     * playback rate to the rate time; at rate 1.5, ten ticks (4 s) give 4.0 and 6.0.
     */
    private class RateTimerTask extends TimerTask {
        @Override
        public void run() {
            if (mPlaying && !mFinished && !mPaused) {
                data.mNormalTime += 0.4f;
                data.mRateTime += mCurrentPlayRate * 0.4f;
            }
        }
    }

    private void dialogEndReached() {

        // Copies the index before the timers are stopped, so the stop call is given the item that
        // just ended.
        int endWbiIndex = currentWbiIndex + 0;

        stopAllTimerScheduler("end", endWbiIndex);

        if (isFinishing()) {
            return;
        }
        // With more items after the current one, the completion dialog gets argument 1, and on the
        // last item it gets 0. mPlayCompleteDialog keeps it from showing twice. With a null or
        // empty list no dialog is shown, but the contents task below still runs.
        if (data.arrayListWbi != null && data.arrayListWbi.size() > 0) {
            if (currentWbiIndex < data.arrayListWbi.size() - 1) {
                if (!mPlayCompleteDialog) {
                    dialog = PlayerDialog.getInstance(3, 1, this);
                    dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
                    mPlayCompleteDialog = true;
                }
            } else {
                if (!mPlayCompleteDialog) {
                    dialog = PlayerDialog.getInstance(3, 0, this);
                    dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
                    mPlayCompleteDialog = true;
                }
            }
        }

        // Runs whether or not a dialog was shown; only a finishing activity skips it.
        new RequestContentsAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


    }


    private void dialogUpdateAlert() {
        if (isFinishing()) {
            return;
        }
        dialog = PlayerDialog.getInstance(8, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    private void dialogOverlayPermission() {
        if (isFinishing()) {
            return;
        }
        dialog = PlayerDialog.getInstance(42, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    private void dialogDecoderSetting() {
        if (isFinishing()) {
            return;
        }

        SingleChoiceDialog dialog = SingleChoiceDialog.getInstance(
                0,
                ConfigurationManager.getDecoderMode(getApplicationContext()),
                mDecoderSettingListener);
        dialog.show(getSupportFragmentManager(), "SINGLE_CHOICE_DIALOG");
    }


    private void dialogVideoQualitySetting() {
        if (isFinishing()) {
            return;
        }
        SingleChoiceDialog dialog = SingleChoiceDialog.getInstance(
                1,
                videoQualityIndex,
                data.arrayListMrl,
                videoQualityListener);
        dialog.show(getSupportFragmentManager(), "SINGLE_CHOICE_DIALOG");
    }

    private final SingleChoiceDialogListener mDecoderSettingListener;

    private final SingleChoiceDialogListener videoQualityListener;

    // 시청 제한 관련
    void dialogUseTimeLimit(String msg) {
        if (isFinishing()) {
            return;
        }

        pausePlay();
        // Playback is paused before the dialog opens. A blank message falls back to the default
        // limit text.
        dialog = PlayerDialog.getInstance(43, -1, StringUtil.isBlank(msg) ? getString(R.string.dialog_use_time_limit) : msg, this);
        dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    private void dialogSkipSetting() {
        if (isFinishing()) {
            return;
        }

        EditTextDialog dialog = EditTextDialog.getInstance(2, mSkipSettingListener);
        dialog.show(getSupportFragmentManager(), "EDIT_TEXT_DIALOG");
    }

    private final EditTextDialogListener mSkipSettingListener;


    private void dialogRotationSetting() {
        if (isFinishing()) {
            return;
        }

        SingleChoiceDialog dialog = SingleChoiceDialog.getInstance(
                2,
                ConfigurationManager.getRotation(getApplicationContext()),
                mRotationSettingListener);
        dialog.show(getSupportFragmentManager(), "SINGLE_CHOICE_DIALOG");
    }

    private final SingleChoiceDialogListener mRotationSettingListener;

    /**
     * Values other than 0, 1 and 2 leave the orientation unchanged.
     */
    private void setRotation(int seletedItem) {
        switch (seletedItem) {
            case 0:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
            case 1:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            case 2:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
        }
    }

    private void initList(ArrayList<BookmarkData> listBookmark, ArrayList<Wbi> listWbi) {
        mBookmarkSimpleList.clear();
        // listBookmark must not be null. A bookmark that raises NumberFormatException is skipped,
        // and the rest still load.
        if (listBookmark.size() > 0) {
            for (BookmarkData bookmark : listBookmark) {
                try {
                    mBookmarkSimpleList.add(bookmark);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        if (listWbi != null && listWbi.size() > 0) {
            wbiAdapter.setList(listWbi);
            // wbiStartIndex must be a decimal integer string; a parse failure here is not caught.
            wbiAdapter.setCurrentIndex(Integer.parseInt(data.wbiStartIndex));
            wbiAdapter.notifyDataSetChanged();
        }
    }

    private void addBookmark() {
        // The limit is 20 bookmarks, and the toast text is given the same number.
        if (mBookmarkSimpleList.size() == 20) {
            toast(String.format(getResources().getString(R.string.toast_message_over_bookmark_max), 20));
            return;
        }

        long current = player.getCurrentPosition();
        BookmarkData bookmark = new BookmarkData();
        bookmark.title = getResources().getString(R.string.bookmark);
        // Stored in whole seconds, truncated; 65432 ms becomes "65".
        bookmark.startTime = Long.toString((current / 1000));
        bookmark.flag = "1";

        if (data != null) {
            data.arrayListBookmark.add(bookmark);
        }

        // A false result means the bookmark is already in the list. The database is written only
        // for a newly added bookmark on download playback.
        if (mBookmarkSimpleList.add(bookmark)) {
            toast(getResources().getString(R.string.toast_message_add_bookmark));
            if (isDownloadPlay()) {
                try {
                    // A fileID that is not an integer skips the database write, but the bookmark
                    // stays in memory.
                    cb.addBookmarkData(Integer.parseInt(data.fileID), bookmark);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            mBookmarkAdapter.notifyDataSetChanged();
        } else {
            toast(getResources().getString(R.string.toast_message_already_bookmark));
        }
    }

    private void deleteBookmark(int position, BookmarkData bookmark) {
        if (data != null) {
            data.arrayListBookmark.remove(bookmark);
        }
        mBookmarkSimpleList.remove(bookmark);
        if (isDownloadPlay()) {
            try {
                // As with adding, a non-integer fileID skips only the database delete.
                cb.deleteBookmarkData(Integer.parseInt(data.fileID), bookmark);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        mBookmarkAdapter.notifyDataSetChanged();
    }

    private void toggleShowMoreMenu() {
        if (mPwMoreMenu != null) {
            if (mPwMoreMenu.isShowing()) {
                mPwMoreMenu.dismiss();
            } else {
                mPwMoreMenu.showAsDropDown(mMore);
            }
        }
    }

    private void toggleShowWbiPopup() {
        if (pwWbi != null) {
            if (pwWbi.isShowing()) {
                pwWbi.dismiss();
            } else {
                pwWbi.showAtLocation(wbiList, Gravity.CENTER, 0, 0);
                // Scrolls to and highlights the current item each time the popup opens.
                listViewWbi.setSelection(currentWbiIndex);
                wbiAdapter.setCurrentIndex(currentWbiIndex);
            }
        }
    }

    private void toggleShowBookmarkPopup() {
        if (mPwBookmark != null) {
            if (mPwBookmark.isShowing()) {
                mPwBookmark.dismiss();
            } else {
                mPwBookmark.showAtLocation(mBookmarkList, Gravity.CENTER, 0, 0);
            }
        }
    }

    private void resumePlay() {
        // The isPlaying guard keeps repeated calls from restarting the animation. mPlaying is set
        // before start so the rate timer counts from here. UI work is posted, so this can be
        // called from any thread.
        if (player != null && !player.isPlaying()) {
            mPlaying = true;
            player.start();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopLoadingAnimation();
                    mPlayPause.setImageResource(R.drawable.avd_morph_play_pause);
                    Drawable drawable = mPlayPause.getDrawable();
                    ((Animatable) drawable).start();
                }
            });
        }

    }

    private void pausePlay() {
        // Clearing mPlaying stops the rate timer from counting while paused.
        if (player != null && player.isPlaying()) {
            mPlaying = false;
            player.pause();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPlayPause.setImageResource(R.drawable.avd_morph_pause_play);
                    Drawable drawable = mPlayPause.getDrawable();
                    ((Animatable) drawable).start();
                }
            });
        }
    }

    private void fastRewind() {
        // The skip is in seconds, so it is converted to ms and clamped at zero; at 4000 ms with a
        // 10 s skip, -6000 becomes 0.
        int tmpPosition = player.getCurrentPosition() - mSkipTime * 1000;

        if (tmpPosition < 0) {
            tmpPosition = 0;
        }

        seekTo(tmpPosition);
        setOverlayProgress();
        mTime.setText(Lib.millisToString(tmpPosition));
    }

    private void fastForward() {
        int tmpPosition = player.getCurrentPosition() + mSkipTime * 1000;

        // Only a forward skip is capped; without a max time no upper clamp is applied here.
        // Hitting the cap seeks to the max but leaves the overlay and the time text unchanged.
        if (mUseMaxTime) {
            if (tmpPosition > mMaxTime) {
                seekTo((int) mMaxTime);
                toast(getResources().getString(R.string.toast_cannot_over_max_time));
            } else {
                seekTo(tmpPosition);
                setOverlayProgress();
                mTime.setText(Lib.millisToString(tmpPosition));
            }
        } else {
            seekTo(tmpPosition);
            setOverlayProgress();
            mTime.setText(Lib.millisToString(tmpPosition));
        }
    }

    private void updateStore() {
        finishActivity();
        Uri uri = Uri.parse(getResources().getString(R.string.url_play_store) + getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    private void setMaxTime(String maxTime) {
        mUseMaxTime = true;
        try {
            // Stored in milliseconds, so "120" becomes 120000. An unparsable value leaves the
            // limit on at 0 ms, so every forward skip is then capped at the start.
            mMaxTime = Long.parseLong(maxTime) * 1000;
        } catch (NumberFormatException e) {
            mMaxTime = 0;
        }
    }

    private void notUseMaxTime() {
        mUseMaxTime = false;
    }

    private void toast(String text) {
        // Cancels the previous toast, so quick messages replace each other instead of queueing.
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }

        mToast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        mToast.show();
    }

    private void setPlayReady(String url) {
        Uri url_uri = Uri.parse(url);

        HashMap<String, String> headerStr = new HashMap<String, String>();
        headerStr.put("player", "zoneplayer");

        try {
            // reset() returns the player to the Idle state, the only state where setDataSource is
            // allowed, so a new source can be loaded whatever state the player is in. prepareAsync
            // returns at once, and readiness arrives through the player's listener. On IOException
            // the flag below is still cleared and the subtitle task still starts.
            player.reset();
            player.setDataSource(getApplicationContext(), url_uri, headerStr);
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Cleared for every new source so the last-position report can be sent again.
        sentLastLms = false;

        setSubtitlesBundles2();
    }

    public String parseEncodedURL(String originalURL) {
        // Characters in this set stay unescaped, so separators and existing %-escapes survive; "a
        // b/c?x=1" becomes "a%20b/c?x=1".
        String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";
        return Uri.encode(originalURL, ALLOWED_URI_CHARS);
    }

    String getNormalTime() {
        return Lib.formatRateString(data.mNormalTime);
    }

    String getRateTime() {
        return Lib.formatRateString(data.mRateTime);
    }

    public void showOverlayPermissionWindow() {
        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
        // Request code 9999 must match the one checked when the result comes back.
        startActivityForResult(intent, 9999);
    }

    private void startRateTimer() {
        // Cancels any running timer first, so only one RateTimerTask ever ticks. A cancelled Timer
        // cannot be rescheduled, which is why a new Timer is created each time.
        stopRateTimer();
        if (mTimerRateTime == null) {
            mTimerRateTime = new Timer();
            mTimerRateTime.schedule(new RateTimerTask(), 0, 400);
        }
    }

    private void stopRateTimer() {
        if (mTimerRateTime != null) {
            mTimerRateTime.cancel();
            mTimerRateTime = null;
        }
    }


    /**
     * Sends the DRM authorization request for the given status and parses the response.
     */
    void requestAuth(String status) {

        HashMap<String, String> params = new HashMap<String,String> ();
        params.put("site-id", data.siteID);
        params.put("user-id", data.userID);
        params.put("status", status);

        params.put("device-id", Lib.getDeviceUUID(this.getApplicationContext()));
        params.put("device-model", Lib.getModelName());
        params.put("device-os", "Android");
        params.put("os-version", Lib.getOsName());
        params.put("app-version", Lib.getAppVersionName(getApplicationContext()));

        if (ConfigurationManager.getDebug(this.getApplicationContext())) {
            Lib.log(params.toString());
        }

        String response = null;

        // API 22 and lower go through HttpUrlUtil and newer versions through HttpUtil, with the
        // same URL and parameters. A null, blank or non-JSON response returns without calling
        // parseDRMResponse.
        if (Build.VERSION.SDK_INT <= 22) {
            response = null;
            OkHttpResponse baseOkressResponse = null;
            baseOkressResponse = HttpUrlUtil.with().get2("https://drm-auth.example/ZWMS/ZFreeAuth/ZFreeAuthMobile.asp", null, params);
            if (baseOkressResponse != null) {
                if (null != baseOkressResponse.getHttpResponseBody()) {
                    response = new String(baseOkressResponse.getHttpResponseBody());
                    if (ConfigurationManager.getDebug(this.getApplicationContext())) {
                        Lib.log(response);
                    }
                }
            }
        } else {
            response = null;
            OkHttpResponse baseOkHttpResponse = null;
            baseOkHttpResponse = HttpUtil.with().get2("https://drm-auth.example/ZWMS/ZFreeAuth/ZFreeAuthMobile.asp", null, params);
            if (baseOkHttpResponse != null) {
                if (null != baseOkHttpResponse.getHttpResponseBody()) {
                    response = new String(baseOkHttpResponse.getHttpResponseBody());
                    if (ConfigurationManager.getDebug(this.getApplicationContext())) {
                        Lib.log(response);
                    }
                }
            }
        }

        if (StringUtil.isNotBlank(response)) {
            JSONObject base = null;
            try {
                base = new JSONObject(response);
            } catch (JSONException e) {
                return;
            }
            parseDRMResponse(base);
        }
    }

    boolean isUseTimeLimit() {
        // Zero or a negative limit turns the check off. Otherwise it is true only once mStudyTime
        // / 60 is strictly greater than the limit; with a limit of 30, mStudyTime 1860 gives 31,
        // which is over.
        return data.limitUseTime > 0 && data.limitUseTime < mStudyTime / 60f;
    }

    public void setSubtitlesBundles2() {

        new SubtitlesInitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private String getMediaInfo() {
        String result;
        result = String.valueOf(
                player.getVideoWidth()
                        +
                        " x "
                        +
                        player.getVideoHeight()
        );
        return result;
    }

    private String getPlayerInfo() {
        String result =
                Lib.getAppName(getApplicationContext())
                        + " "
                        +
                        Lib.getAppVersionName(getApplicationContext())
                        +
                        " "
        ;
        return result;
    }

    private void setContentsByVideoQuality(MrlData data) {

        // A quality switch resumes at the stored pause progress, while a playlist switch (below)
        // starts at "0". Both record the URL in mCurrentSourceURL.
        preparePlayBack(
                mCurrentSourceURL = data.url,
                Long.toString(ConfigurationManager.getPauseProgress(getApplicationContext()))
        );


    }

    private void setContentsByWbiIndex(Wbi wbi) {

        preparePlayBack(
                mCurrentSourceURL = wbi.url,
                "0"
        );


    }

    private void showBrightnessDialog(final int percent, int duration) {
        // The dialog is built once and reused on later calls.
        if (null == mBrightnessDialog) {
            View localView = LayoutInflater.from(MediaPlayer2Activity.this).inflate(R.layout.dialog_brightness, null);
            mDialogBrightnessImageView = ((ImageView) localView.findViewById(R.id.brightness_image_tip));
            mDialogBrightnessTextView = ((TextView) localView.findViewById(R.id.tv_brightness));
            mDialogBrightnessProgressBar = ((ProgressBar) localView.findViewById(R.id.brightness_progressbar));
            mBrightnessDialog = createDialogWithView(localView);
        }

        if (!mBrightnessDialog.isShowing()) {
            mBrightnessDialog.show();
        }

        // Clamped to 0..100 before being shown as text and progress.
        int tmpPercent = percent;

        if (tmpPercent > 100) {
            tmpPercent = 100;
        } else if (percent < 0) {
            tmpPercent = 0;
        }

        this.mDialogBrightnessImageView.setBackgroundResource(R.drawable.ic_wb_sunny_white);
        this.mDialogBrightnessTextView.setText(tmpPercent + "%");
        this.mDialogBrightnessProgressBar.setProgress(tmpPercent);

        // The pending message 4 is replaced, so only the latest call's delay counts.
        playerHandler.removeMessages(4);
        playerHandler.sendEmptyMessageDelayed(4, duration);
    }

    private void dismissBrightnessDialog() {
        if (mBrightnessDialog != null)
            mBrightnessDialog.dismiss();
    }

}
