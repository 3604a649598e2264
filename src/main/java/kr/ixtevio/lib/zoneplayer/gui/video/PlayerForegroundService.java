/*
 * Runs playback of an ExoPlayer that another component creates, inside a started Android service
 * with an ongoing notification. While it plays, it reports study progress, authorization and DRM
 * status to remote servers. startService() fills the static fields, attaches the end-of-playback
 * listener and sends ACTION_START. onStartCommand() then promotes the service to the foreground,
 * posts the play/pause notification and starts the Timer-based reporters, each on its own thread.
 * The rate counters in data are shared between timer threads and guarded by synchronizing on data.
 * A failed check pauses playback, shows a toast and stops the service, and onDestroy() sends a
 * final report, cancels every timer and releases the player.
 */
package kr.ixtevio.lib.zoneplayer.gui.video;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import kr.ixtevio.lib.zoneplayer.IMGApplication;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.LMSDTO;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.gui.download.LMSDBHelper;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.HttpUrlUtil;
import kr.ixtevio.lib.zoneplayer.util.HttpUtil;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.OkHttpResponse;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started-only service. The authorization server's reply can reach it through onAuthorization(),
 * and the periodic requests it sends itself go through requestAuth() and the TimerTask inner
 * classes.
 */
public class PlayerForegroundService extends Service implements IntentDataDefine, BaseInterface, AuthorizationListener
{
    /**
     * Intent actions handled by onStartCommand(). ACTION_START comes from startService(), and the
     * other two are attached to the notification buttons through PendingIntents.
     */
    private static final String         ACTION_START            = "play-foreground-service-play-start";
    private static final String         ACTION_PLAY_PAUSE       = "play-foreground-service-play-pause";
    private static final String         ACTION_CLOSE            = "play-foreground-service-close";
    /**
     * Id of the custom play/pause notification, used by both notify() and cancel(). The foreground
     * notification posted in onStartCommand() uses startId instead.
     */
    public static final int             NOTIFICATION_ID         = 0x800;

    /**
     * The rate timer ticks every 400 ms, so each tick adds UNIT_RATE_TIME = 400 / 1000 = 0.4
     * seconds of playback.
     */
    private static final int            PERIOD_RATE_TIME        = 400;
    private static final float          UNIT_RATE_TIME          = (float)PERIOD_RATE_TIME / 1000.0f;

    /**
     * Timer tasks and worker threads post notification updates and toasts through this handler, so
     * that work runs on the thread that created the service.
     */
    private Handler                     handler                 = new Handler();

    /**
     * These are static because startService() fills them on whatever instance it is called on, and
     * the service instance that the system creates reads them later.
     */
    private static RemoteViews          notificationLayout;
    private static ZonePlayerData       data;
    private static float                playBackRate;
    private static long                 previousStudyTime;
    /**
     * Study time in seconds, parsed from playerData.studyTime and increased by one for each second
     * TimesTimerTask sees playWhenReady set.
     */
    private static long                 studyTime;
    /**
     * Furthest playback position in milliseconds, parsed from progressTime. It is tracked only
     * when it starts positive and is divided by 1000 before it is stored.
     */
    private static long                 maxTime;
    private static ExoPlayer            player;
    private static DefaultTrackSelector trackSelector;
    private static AdaptiveTrackSelection.Factory videoTrackSelectionFactory;

    private ContentsDatabase2           cb;

    /**
     * A separate Timer for each reporter, so each has its own thread. The start methods cancel or
     * reuse the existing timer so that one task does not run twice.
     */
    Timer                               timerLMS;
    Timer                               timerAuth;
    Timer                               timerTimes;
    Timer                               timerDRM;
    private Timer                       mTimerRateTime;
    private ScreenStatusReceiver        screenStatusReceiver;

    /**
     * Set to false when the LMS timer starts. The first periodic report then sends mode "start",
     * and every later one sends "play".
     */
    private boolean                     firstLmsSend;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The content database is obtained here so that onDestroy() and saveLMSInfoToLocalDB() can
        // use it.
        cb = ContentsDatabase2.getInstance(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // When the system restarts a sticky service the intent can be null, and in that case
        // nothing is done.
        if(intent != null) {
            final String action = intent.getAction();
            if(StringUtil.isNotBlank(action)) {
                switch(action) {
                    case ACTION_START:
                        // The three runnables run in posting order on the handler's looper: first
                        // foreground promotion, then the custom notification, then the timers.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Notification notification;
                                // On API 26 and above, a foreground notification needs a channel,
                                // so the service channel is created before the builder is used.
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    createNotificationChannel();
                                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), getString(R.string.service_channel_id));
                                    notification = notificationBuilder.setOngoing(true)
                                                                      .setSmallIcon(R.drawable.ic_graphic_eq_white)
                                                                      .setContentTitle(getString(R.string.notification_sound_mode_text))
                                                                      .setPriority(NotificationCompat.PRIORITY_HIGH)
                                                                      .setCategory(Notification.CATEGORY_SERVICE)
                                                                      .build();
                                }
                                else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                    notification = new Notification();
                                    notification.priority = Notification.PRIORITY_HIGH;
                                }
                                else {
                                    notification = new Notification();
                                }
                                // startId is used as the foreground notification id, so this
                                // notification is separate from the NOTIFICATION_ID play/pause
                                // notification.
                                startForeground(startId, notification);
                            }
                        });
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // player is static and can be null, for example after a sticky
                                // restart in which startService() was never called.
                                if(player != null) {
                                    boolean playWhenReady = player.getPlayWhenReady();
                                    startNotification(playWhenReady);
                                }
                            }
                        });
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The LMS and rate timers start only when both the URL and the
                                // interval are set. An interval such as "abc" parses to 0, and
                                // startLMSSend() then returns at once, but the study and rate
                                // timers still start.
                                if(StringUtil.isNotBlank(data.lmsURL) && StringUtil.isNotBlank(data.lmsTime)) {
                                    int time = 0;
                                    try {
                                        time = Integer.parseInt(data.lmsTime.trim());
                                    }
                                    catch(NumberFormatException ignore) {
                                    }
                                    PlayerForegroundService.this.startLMSSend(time, time);
                                    PlayerForegroundService.this.startStudyTimer();
                                    PlayerForegroundService.this.startRateTimer();
                                }
                                if(StringUtil.isNotBlank(data.drmURL) && StringUtil.isNotBlank(data.drmTime)) {
                                    int time = 0;
                                    try {
                                        time = Integer.parseInt(data.drmTime.trim());
                                    }
                                    catch(NumberFormatException ignore) {
                                    }
                                    // The first DRM check runs after 5 seconds. If drmTime is 0 or
                                    // cannot be parsed, the check runs only once.
                                    PlayerForegroundService.this.startDRMSend(5, time);
                                }
                                // The authorization "start" request and its 60-second heartbeat
                                // run whether or not the LMS and DRM URLs are set.
                                PlayerForegroundService.this.requestAuthStart();
                            }
                        });
                        break;
                    case ACTION_PLAY_PAUSE:
                        if(player != null) {
                            // Flips playWhenReady, then reads it back so that the notification
                            // shows the icon for the new state.
                            if(player.getPlayWhenReady()) {
                                player.setPlayWhenReady(false);
                            }
                            else {
                                player.setPlayWhenReady(true);
                            }
                            boolean playWhenReady = player.getPlayWhenReady();
                            startNotification(playWhenReady);
                        }
                        break;
                    case ACTION_CLOSE:
                        // Stops this service and removes the play/pause notification, and
                        // onDestroy() then runs the shutdown steps.
                        stopService(getApplicationContext());
                        break;
                }
            }
        }
        // With START_STICKY_COMPATIBILITY the system may restart the service after it is killed,
        // and the restart can bring a null intent.
        return START_STICKY_COMPATIBILITY;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The final "close" report reads duration and position now, before the player is released
        // below. Its worker thread keeps those copied values.
        if(player != null) {
            long duration = player.getDuration();
            long currentpos = player.getCurrentPosition();
            startSingleLMSSend("close", duration, currentpos);
        }
        // Stops the authorization heartbeat and sends "end" before the other timers are cancelled.
        requestAuthEnd();
        stopLMSSend();
        stopAuth();
        stopDRMSend();
        stopStudyTimer();
        stopRateTimer();

        // The player is stopped, released and cleared only after every timer is cancelled, which
        // lowers the chance that a running task reads a released player.
        if(player != null) {
            player.setPlayWhenReady(false);
            player.stop(true);
            player.release();
            player = null;
        }

        // Records the file's last access time. This needs data to still be set from
        // startService().
        cb.saveFileLastTime(data.fileID);
    }

    @Override
    public void onAuthorization(String result)
    {
        // A reply that is not JSON falls back to plain-text parsing, where only "0" counts as a
        // failure.
        if(StringUtil.isNotBlank(result)) {
            JSONObject res;
            try {
                res = new JSONObject(result);
            }
            catch(JSONException e) {
                e.printStackTrace();
                parseAuthPlainResponse(result);
                return;
            }
            parseAuthResponse(res);
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private void createNotificationChannel()
    {
        CharSequence name = getString(R.string.app_name);
        // The service channel uses IMPORTANCE_NONE and public lockscreen visibility. If no
        // NotificationManager is returned, no channel is created.
        NotificationChannel channel = new NotificationChannel(getString(R.string.service_channel_id), name, NotificationManager.IMPORTANCE_NONE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if(notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    private Notification createCustomNotification(boolean play)
    {
        Intent intent = new Intent(getApplicationContext(), PlayerForegroundService.class);
        intent.setAction(ACTION_PLAY_PAUSE);
        // Both PendingIntents use request code 0, but their intents differ by action, so they stay
        // separate and each one calls back into onStartCommand().
        PendingIntent playPauseIntent = PendingIntent.getService(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        intent = new Intent(getApplicationContext(), PlayerForegroundService.class);
        intent.setAction(ACTION_CLOSE);
        PendingIntent closeIntent = PendingIntent.getService(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // A new RemoteViews object is built on every call, so the title and icon always match the
        // play state passed in.
        notificationLayout = new RemoteViews(getPackageName(), R.layout.notification_sound_mode);
        String title = StringUtil.isNotBlank(data.playTitle) ? data.playTitle : "";
        notificationLayout.setTextViewText(R.id.tv_title, title);
        // While media is playing the button shows the pause icon, and otherwise it shows the play
        // icon.
        int resId = play ? R.drawable.baseline_pause_circle_outline_white : R.drawable.baseline_play_circle_outline_white;
        notificationLayout.setImageViewResource(R.id.view_play_pause, resId);
        notificationLayout.setOnClickPendingIntent(R.id.view_play_pause, playPauseIntent);
        notificationLayout.setOnClickPendingIntent(R.id.view_close, closeIntent);

        // The builder posts on the player channel, which startNotification() creates before
        // calling notify().
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
            return new NotificationCompat.Builder(getApplicationContext(), getString(R.string.player_channel_id))
                    .setSmallIcon(R.drawable.ic_graphic_eq_white)
                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                    .setCustomContentView(notificationLayout)
                    .setContent(notificationLayout)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true).build();
        }
        else {
            // Below Lollipop a different small-icon drawable is used.
            int smallIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_graphic_eq_white : R.drawable.baseline_graphic_eq_white;
            return  new NotificationCompat.Builder(getApplicationContext(), getString(R.string.player_channel_id))
                    .setSmallIcon(smallIcon)
                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                    .setCustomContentView(notificationLayout)
                    .setContent(notificationLayout)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true).build();
        }
    }

    /**
     * Rebuilds the play/pause notification and posts it under NOTIFICATION_ID, which replaces any
     * earlier one. setOnlyAlertOnce keeps later updates silent.
     */
    private void startNotification(boolean play)
    {
        Notification notification = createCustomNotification(play);
        NotificationManager manager = (NotificationManager)IMGApplication.context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(manager != null) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creates the player channel with default importance before each notify() call on
                // API 26 and above.
                NotificationChannel channel = new NotificationChannel(getString(R.string.player_channel_id), getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                manager.createNotificationChannel(channel);
            }
            manager.notify(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Must be called before the service starts, because onStartCommand() reads the static fields
     * set here. studyTime and progressTime must parse as longs, or a NumberFormatException is
     * thrown before the service starts. exoPlayer must not be null.
     */
    public void startService(Context context, ZonePlayerData playerData, float rate, long time, ExoPlayer exoPlayer, AdaptiveTrackSelection.Factory tsFactory, DefaultTrackSelector trSelector)
    {
        Intent intent = new Intent(context, PlayerForegroundService.class);
        intent.setAction(ACTION_START);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        data = playerData;
        playBackRate  = rate;
        player = exoPlayer;
        videoTrackSelectionFactory = tsFactory;
        trackSelector = trSelector;
        previousStudyTime = time;
        studyTime = Long.parseLong(playerData.studyTime);
        maxTime = Long.parseLong(data.progressTime);
        // Attaches the listener that stops the service one second after playback reaches
        // STATE_ENDED.
        player.addListener(playerEventListener);

        context.startService(intent);
    }

    /**
     * Asks the system to stop the service and removes the play/pause notification. Because it
     * takes any Context, timer threads and the player listener can call it.
     */
    public void stopService(Context context)
    {
        Intent intent = new Intent(context, PlayerForegroundService.class);
        context.stopService(intent);

        NotificationManager manager = (NotificationManager)IMGApplication.context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(manager != null) {
            manager.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * Acts only while playWhenReady is set. The notification update is posted to the handler
     * because callers include timer threads.
     */
    void pausePlay()
    {
        if(player != null) {
            if(player.getPlayWhenReady()) {
                player.setPlayWhenReady(false);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        startNotification(false);
                    }
                });
            }
        }
    }

    /**
     * The delay argument is not used, and the first report runs at once. A period of 0 returns
     * without touching any running timer. Periods are at least 10 seconds, so 5 becomes 10000 ms
     * and 30 becomes 30000 ms.
     */
    private void startLMSSend(long delay, long period)
    {
        if(period == 0) {
            return;
        }
        if (timerLMS != null) {
            timerLMS.cancel();
            timerLMS = null;
        }

        // Reset so that the first report from the new timer sends mode "start".
        firstLmsSend = false;
        timerLMS = new Timer();
        long taskPeriod = period < 10 ? 10 : period;
        taskPeriod *= 1000; // msec 로 변환
        timerLMS.schedule(new LMSTimerTask2(), 0, taskPeriod);
    }

    private void stopLMSSend()
    {
        if (timerLMS != null) {
            timerLMS.cancel();
            timerLMS = null;
        }
    }

    /**
     * Cancels any previous DRM timer first. A period of 0 gives one check after the delay, for
     * example 5 becomes 5000 ms. Other periods are at least 10 seconds.
     */
    private void startDRMSend(long delay, long period)
    {
        stopDRMSend();
        timerDRM = new Timer();
        if(period == 0) {
            timerDRM.schedule(new DRMTimerTask(), delay * 1000);
        }
        else {
            long taskPeriod = period < 10 ? 10 : period;
            taskPeriod *= 1000; // msec 로 변환
            timerDRM.schedule(new DRMTimerTask(), delay * 1000, taskPeriod);
        }
    }

    private void stopDRMSend()
    {
        if(timerDRM != null) {
            timerDRM.cancel();
            timerDRM = null;
        }
    }

    /**
     * Uses the same scheduling rules as startDRMSend(). requestAuthStart() passes 60 and 60, so
     * the first "play" heartbeat comes at 60000 ms and then repeats every 60000 ms.
     */
    private void startAuth(long delay, long period)
    {
        stopAuth();
        timerAuth = new Timer();
        if(period == 0) {
            timerAuth.schedule(new AuthTimerTask(), delay * 1000);
        }
        else {
            long taskPeriod = period < 10 ? 10 : period;
            taskPeriod *= 1000; // msec 로 변환
            timerAuth.schedule(new AuthTimerTask(), delay * 1000, taskPeriod);
        }
    }

    private void stopAuth()
    {
        if(timerAuth != null) {
            timerAuth.cancel();
            timerAuth = null;
        }
    }

    /**
     * Creates the timer only when none exists, so a repeated ACTION_START does not count each
     * second twice. It first ticks after 1 second and then every second.
     */
    private void startStudyTimer()
    {
        if(timerTimes == null) {
            timerTimes = new Timer();
            timerTimes.schedule(new TimesTimerTask(), 1000, 1000);
        }
    }

    private void stopStudyTimer()
    {
        if(timerTimes != null) {
            timerTimes.cancel();
            timerTimes = null;
        }
    }

    private void startRateTimer()
    {
        // Any existing timer is cancelled first, so a new timer always starts. It fires at once
        // and then every 400 ms.
        stopRateTimer();
        if(mTimerRateTime == null) {
            mTimerRateTime = new Timer();
            mTimerRateTime.schedule(new RateTimerTask(), 0, PERIOD_RATE_TIME);
        }
    }

    private void stopRateTimer()
    {
        if(mTimerRateTime != null) {
            mTimerRateTime.cancel();
            mTimerRateTime = null;
        }
    }

    /**
     * Blocking network call, so it runs on worker threads or timer threads, never on the handler's
     * thread. The reply goes through parseDRMResponse(), so a JSON reply without code "1" stops
     * playback. A reply that is not JSON is ignored.
     */
    void requestAuth(final String status)
    {
        HashMap<String, String> params = new HashMap<>();
        params.put("site-id", data.siteID);
        params.put("user-id", data.userID);
        params.put("status", status);
        params.put("device-id", Lib.getDeviceUUID(getApplicationContext()));
        params.put("device-model", Lib.getModelName());
        params.put("device-os", "Android");
        params.put("os-version", Lib.getOsName());
        params.put("app-version", Lib.getAppVersionName(getApplicationContext()));

        String response = null;
        // Sends the parameters as a GET request to a fixed authorization endpoint. A null response
        // or an empty body leaves response as null, and nothing else happens.
        OkHttpResponse okHttpResponse = HttpUtil.with().get2("http://auth.example/ZWMS/ZFreeAuth/ZFreeAuthMobile.asp", null, params);
        if(okHttpResponse != null && okHttpResponse.getHttpResponseBody() != null) {
            final String result = new String(okHttpResponse.getHttpResponseBody());
            response = result;

            // In debug mode the request and reply are shown in a toast, which is posted to the
            // handler because this method runs off the main thread.
            if(ConfigurationManager.getDebug(getApplicationContext())) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Lib.toaster(getApplicationContext(), "request:" + params.toString() + "\nresponse: " + result, Toast.LENGTH_LONG);
                    }
                });
            }
        }

        if(StringUtil.isNotBlank(response)) {
            JSONObject res = null;
            try {
                res = new JSONObject(response);
            }
            catch(JSONException e) {
                return;
            }
            parseDRMResponse(res);
        }
    }

    /**
     * All time arguments are in seconds. Saves resume information only for downloaded playback
     * that has a fileID.
     */
    private void saveLMSInfoToLocalDB(long duration, long currentpos, long studyTime, long maxtime)
    {
        if(isDownloadPlay()) {
            if(StringUtil.isNotBlank(data.fileID)) {
                // The rate is a whole percentage, so 30 of 120 seconds gives 25. With a duration
                // of 0 the float division gives Infinity or NaN, and the cast turns them into
                // Integer.MAX_VALUE or 0.
                int rate = (int) ((float) currentpos / (float) (duration) * 100);
                if (cb != null) {
                    // The test reads the static maxTime in milliseconds, but the value stored is
                    // the maxtime argument in seconds. A value of 0 or less stores no furthest
                    // position.
                    if(maxTime > 0) {
                        cb.saveStudyProgress(data.fileID, Long.toString(currentpos), Long.toString(studyTime), Long.toString(maxtime), rate);
                    }
                    else {
                        cb.saveStudyProgress(data.fileID, Long.toString(currentpos), Long.toString(studyTime), null, rate);
                    }
                }
            }
        }
    }

    /**
     * Offline path: stores one report row in the local LMS table on a new thread. lmsID is -1, and
     * times are in whole seconds, so 125400 ms becomes 125.
     */
    private void saveLmsData(long durationTime, long position)
    {
        new Thread(new Runnable() {
                @Override
                public void run() {
                    LMSDTO dto = new LMSDTO();
                    dto.setLmsID(-1);
                    dto.setSiteId(data.siteID);
                    dto.setUserId(data.userID);
                    dto.setCourseId(data.courseID);
                    dto.setLectureId(data.lectureID);
                    dto.setLmsUrl(data.lmsURL);
                    dto.setLmsTime(data.lmsTime);
                    dto.setExtInfo(data.extInfo);
                    dto.setDurationTime((int) (durationTime / 1000));
                    dto.setCurrentTime((int) (position / 1000));
                    dto.setNormalTime(getNormalTime());
                    dto.setRateTime(getRateTime());
                    dto.setBookmarkList(makeBookmarkList());
                    dto.setDeviceInfo(Lib.getDeviceUUID(getApplicationContext()));
                    String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                    dto.setEndTimeStamp(timeStamp);

                    final int ret = LMSDBHelper.with(getApplicationContext()).insert(dto);
                    if(ConfigurationManager.getDebug(getApplicationContext())) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Lib.toaster(getApplicationContext(), "LMSDBHelper.insert: " + ret);
                            }
                        });
                    }

                    // The normal and rate counters are cleared once they are saved, so the next
                    // report counts from zero. The lock matches the one RateTimerTask uses.
                    if(data != null) {
                        synchronized(data) {
                            data.mNormalTime = 0;
                            data.mRateTime = 0;
                        }
                    }
                }
            }
        ).start();
    }

    /**
     * Sends the final report with mode "end". It skips the report when there is no data or when
     * duration or position is 0 or less, which happens before the player knows the media length.
     * Offline downloaded playback is saved to the local DB instead.
     */
    private void startSingleLMSSend(final String status, final long duration, final long position)
    {
        if(data == null) {
            return;
        }

        if(duration <= 0 || position <= 0) {
            return;
        }
        if(!Lib.isNetworkAvailable(getApplicationContext()) && isDownloadPlay()) {
            saveLmsData(duration, position);
            return;
        }

        new Thread(new Runnable() {
            public void run()
            {
                // 이어보기 정보 업데이트
                saveLMSInfoToLocalDB(duration / 1000, position / 1000, studyTime, maxTime / 1000);

                if(data == null) {
                    return;
                }
                if(StringUtil.isBlank(data.lmsURL)) {
                    return;
                }

                HashMap<String, String> params = new HashMap<String, String>();
                try {
                    params.put("mode", "end");
                    params.put("site-id", data.siteID);
                    params.put("user-id", data.userID);
                    // ext-info is URL-encoded as UTF-8, and an empty string is used when it is
                    // blank.
                    params.put("ext-info", URLEncoder.encode(StringUtil.isNotBlank(data.extInfo) ? data.extInfo : "", "UTF-8"));
                    String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                    params.put("time-stamp", timeStamp);
                    params.put("duration-time", String.valueOf(duration / 1000));
                    params.put("play-cur-time", String.valueOf(position / 1000));
                    params.put("normal-time", String.valueOf(getNormalTime()));
                    params.put("rate-time", String.valueOf(getRateTime()));
                    params.put("bookmark-list", makeBookmarkList());
                    params.put("device-id", Lib.getDeviceUUID(getApplicationContext()));
                    params.put("device-model", Lib.getModelName());
                    params.put("device-os", "Android");
                    params.put("os-version", Lib.getOsName());
                    params.put("app-version", Lib.getAppVersionName(getApplicationContext()));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Makes up to 5 requests and waits 5 seconds after each one that does not end the
                // loop. Code "1" ends the loop as success. Code "-1" raises the DRM error and
                // stops the service. Any other code, a non-JSON reply or no reply at all leads to
                // a retry.
                final int RETRY_LIMIT = 5;
                for(int i = 0; i < RETRY_LIMIT; i++) {
                    OkHttpResponse okHttpResponse = HttpUrlUtil.with().get2(data.lmsURL, null, params);
                    if(ConfigurationManager.getDebug(getApplicationContext())) {
                        Lib.log(params.toString());
                    }
                    if (okHttpResponse != null && okHttpResponse.getHttpResponseBody() != null) {
                        String response = new String(okHttpResponse.getHttpResponseBody());
                        if(ConfigurationManager.getDebug(getApplicationContext())) {
                            Lib.log("response: " + response);
                        }
                        try {
                            JSONObject jobj = new JSONObject(response);
                            if(jobj.has("code")) {
                                String code = jobj.getString("code");
                                if(StringUtil.equals(code, "1")) {
                                    break;
                                }
                                else if (StringUtil.equals(code, "-1")) {
                                    if(jobj.has("message")) {
                                        String message = jobj.getString("message");
                                        dialogDRMError(message);
                                    }
                                    else {
                                        dialogDRMError(null);
                                    }
                                    break;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    try {
                        Thread.sleep(5000);
                    }
                    catch(InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }
    
    /**
     * Sends "start" at once on a new thread, because requestAuth() blocks on the network. It then
     * schedules the "play" heartbeat.
     */
    void requestAuthStart()
    {
        new Thread(new Runnable() {
            public void run()
            {
                requestAuth("start");
            }
        }).start();
        startAuth(60, 60);
    }

    void requestAuthEnd()
    {
        // The timer is cancelled first so that no further "play" heartbeat is scheduled once "end"
        // has been sent.
        stopAuth();
        new Thread(new Runnable() {
            public void run()
            {
                requestAuth("end");
            }
        }).start();
    }

    /**
     * True when the media comes from a content URI, a local-host HTTP URL or a file URI. These are
     * the cases treated as downloaded playback.
     */
    private boolean isDownloadPlay()
    {
        return (StringUtil.startsWith(data.mrl, "content") || StringUtil.startsWith(data.mrl, "http://localhost") || StringUtil.startsWith(data.mrl, "file"));
    }

    boolean isUseTimeLimit()
    {
        // limitUseTime is in minutes and studyTime is in seconds. A limit of 30 with 1860 seconds
        // gives 31 minutes and returns true. A limit of 0 or less turns the check off.
        return (data.limitUseTime > 0 && data.limitUseTime < (studyTime / 60.0f));
    }

    /**
     * Joins the startTime of each non-null bookmark with a non-blank startTime, using commas.
     * Bookmarks at "12" and "45" give "12,45", and no bookmarks give "".
     */
    private String makeBookmarkList() {
        StringBuilder buf = new StringBuilder();
        for (BookmarkData bookmarkData : data.arrayListBookmark) {

            if(bookmarkData != null) {
                if(StringUtil.isNotBlank(bookmarkData.startTime)) {
                    if (buf.length() > 0) {
                        buf.append(",");
                    }
                    try {
                        buf.append(bookmarkData.startTime);
                    }
                    catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return buf.toString();
    }

    /**
     * Formats the normal-speed playback seconds counted since the last report.
     */
    String getNormalTime()
    {
        return Lib.formatRateString(data.mNormalTime);
    }

    /**
     * Formats the speed-weighted playback seconds counted since the last report.
     */
    String getRateTime()
    {
        return Lib.formatRateString(data.mRateTime);
    }

    private void parseAuthPlainResponse(final String response)
    {
        // A plain reply of "0", after trimming, fails authorization. The toast is posted and the
        // service stops. Any other text is ignored.
        if(response != null && response.trim().equals("0")) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Lib.toaster(getApplicationContext(), getResources().getString(R.string.toast_fail_auth_user));
                }
            });
            stopService(getApplicationContext());
        }
    }

    private void parseAuthResponse(JSONObject jobj)
    {
        if(jobj != null) {
            try {
                String code = jobj.has("code") ? jobj.getString("code") : "1";  // response에 code가 없을 경우는 성공으로 간주 한다.
                String message = jobj.has("message") ? jobj.getString("message") : getResources().getString(R.string.toast_fail_auth_user);
                // Only code "0" stops the service. Any other code, including a missing one, lets
                // playback go on.
                if(StringUtil.equals(code, "0")) {
                    final String s = message;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Lib.toaster(getApplicationContext(), s);
                        }
                    });
                    stopService(getApplicationContext());
                }
            } catch (JSONException e) {
                Lib.log("auth response json fail: " + jobj.toString());
            }
        }
    }

    private void parseDRMPlainResponse(final String response)
    {
        // A plain DRM reply of "0" raises the DRM error on the handler thread. Any other plain
        // text is ignored.
        if(response != null && response.trim().equals("0")) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dialogDRMError(null);
                }
            });
        }
    }

    private void parseDRMResponse(JSONObject jobj)
    {
        if(jobj != null) {
            String code = null, message = null;
            try {
                if(jobj.has("code")) {
                    code = jobj.getString("code");
                }
                if(jobj.has("message")) {
                    message = jobj.getString("message");
                }

                // Unlike the authorization parser, a missing code counts as a failure here,
                // because null does not equal "1". A running player is stopped and reset before
                // the error is shown.
                if(!StringUtil.equals(code, "1")) {
                    if(player != null && player.getPlayWhenReady()) {
                        player.stop(true);
                    }
                    dialogDRMError(message);
                }
            }
            catch(JSONException e) {
            }
        }
    }

    /**
     * Listens for screen on, screen off and system-dialog-close broadcasts through
     * ScreenStatusReceiver.
     */
    private void registerScreenStatusReceiver() {
        screenStatusReceiver = new ScreenStatusReceiver();
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_SCREEN_OFF);
        iFilter.addAction(Intent.ACTION_SCREEN_ON);
        iFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(screenStatusReceiver, iFilter);
    }

    private void unregisterScreenStatusReceiver()
    {
        // unregisterReceiver() throws IllegalArgumentException for a receiver that is not
        // registered, and that exception is caught here.
        try {
            if(screenStatusReceiver != null) {
                unregisterReceiver(screenStatusReceiver);
            }
        }
        catch ( IllegalArgumentException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Pauses first so that playback halts at once. The toast and the service stop are then posted
     * to the handler.
     */
    void dialogUseTimeLimit(String message)
    {
        pausePlay();

        if(StringUtil.isBlank(message)) {
            message = getString(R.string.dialog_use_time_limit);
        }
        final String s = message;
        handler.post(new Runnable() {
            @Override
            public void run() {
                Lib.toaster(getApplicationContext(), s);
                stopService(getApplicationContext());
            }
        });
    }

    /**
     * Pauses playback, shows the message or the default DRM error text, and stops the service on
     * the handler thread. It also cancels the DRM timer so that no further checks are scheduled.
     */
    private void dialogDRMError(String message)
    {
        pausePlay();

        if(StringUtil.isBlank(message)) {
            message = getString(R.string.dialog_message_drm_error);
        }
        final String s = message;
        handler.post(new Runnable() {
            @Override
            public void run() {
                Lib.toaster(getApplicationContext(), s);
                stopService(getApplicationContext());
            }
        });
        stopDRMSend();
    }

    /**
     * Reads the action of each broadcast. For ACTION_CLOSE_SYSTEM_DIALOGS it also reads the
     * "reason" extra and compares it with "homekey".
     */
    class ScreenStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            if(StringUtil.isNotBlank(intentAction)) {
                switch (intentAction) {
                    case Intent.ACTION_SCREEN_OFF: // 화면 꺼짐
                        break;
                    case Intent.ACTION_SCREEN_ON: // 화면 켜짐
                        break;
                    case Intent.ACTION_CLOSE_SYSTEM_DIALOGS: // "Home" 버튼 클릭
                        String reason = intent.getStringExtra("reason");
                        if (StringUtil.equals(reason, "homekey")) {
                        }
                        break;
                }
            }
        }
    }

    /**
     * Heartbeat that sends status "play" on each tick of the 60-second authorization timer.
     */
    private class AuthTimerTask extends TimerTask {
        @Override
        public void run()
        {
            if(data == null) {
                return;
            }
            requestAuth("play");
        }
    }

    private class TimesTimerTask extends TimerTask {
        @Override
        public void run()
        {
            // Counts one second of study time per 1-second tick, but only while playWhenReady is
            // set.
            if(player.getPlayWhenReady()) {
                studyTime++;
            }
            // Raises maxTime to the furthest position reached, in milliseconds. For example, with
            // maxTime 60000 and position 75000, maxTime becomes 75000. When maxTime starts at 0 it
            // is never tracked.
            if(maxTime > 0) {
                int currentpos = (int)player.getCurrentPosition();
                if(currentpos > maxTime) {
                    maxTime = currentpos;
                }
            }
        }
    }

    private class RateTimerTask extends TimerTask {
        @Override
        public void run()
        {
            // Each 400 ms tick while playing adds 0.4 to the normal time and 0.4 × rate to the
            // rate time. At 1.5× speed one second of play adds about 1.0 and 1.5.
            if(player.getPlayWhenReady()) {
                synchronized(data) {
                    data.mNormalTime += UNIT_RATE_TIME;   // 등배속 재생시간
                    data.mRateTime += (playBackRate * UNIT_RATE_TIME);  // 변경된 배속 재생시간
                }
            }
        }
    }

    /**
     * The periodic LMS report. It does nothing when the URL is missing, the player is gone or
     * playback is paused.
     */
    class LMSTimerTask2 extends TimerTask {
        public void run()
        {
            if(data == null) {
                return;
            }
            if(StringUtil.isBlank(data.lmsURL)) {
                return;
            }
            if(player == null) {
                return;
            }
            if(!player.getPlayWhenReady()) { // 재생상태가 아닌 경우 전송하지 않음
                return;
            }

            final long duration = player.getDuration();
            final long position = player.getCurrentPosition();

            // 오프라인 & 로컬 파일이면 로컬 DB에 저장
            if(!Lib.isNetworkAvailable(getApplicationContext()) && isDownloadPlay()) {
                saveLmsData(duration, position);
                return;
            }

            if(data != null) {
                // 이어보기 정보 업데이트
                saveLMSInfoToLocalDB(duration / 1000, position / 1000, studyTime, maxTime / 1000);

                // The time-limit check runs after the resume save but before the request. Reaching
                // the limit stops the service and skips both the send and the counter reset.
                if(isUseTimeLimit()) {
                    dialogUseTimeLimit(data.useLimitMessage);
                    return;
                }

                HashMap<String, String> params = new HashMap<String, String>();
                try {
                    params.put("mode", firstLmsSend ? "play" : "start");
                    params.put("site-id", data.siteID);
                    params.put("user-id", data.userID);
                    params.put("ext-info", URLEncoder.encode(StringUtil.isNotBlank(data.extInfo) ? data.extInfo : "", "UTF-8"));
                    String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                    params.put("time-stamp", timeStamp);
                    params.put("duration-time", String.valueOf(duration / 1000));
                    params.put("play-cur-time", String.valueOf(position / 1000));
                    params.put("normal-time", String.valueOf(getNormalTime()));
                    params.put("rate-time", String.valueOf(getRateTime()));
                    params.put("bookmark-list", makeBookmarkList());
                    params.put("device-id", Lib.getDeviceUUID(getApplicationContext()));
                    params.put("device-model", Lib.getModelName());
                    params.put("device-os", "Android");
                    params.put("os-version", Lib.getOsName());
                    params.put("app-version", Lib.getAppVersionName(getApplicationContext()));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Set before the request, so later ticks send "play" even when this one fails.
                firstLmsSend = true;
                // Uses the same 5-try loop as the final report. Code "-1" returns without clearing
                // the counters, and any other exit clears them below.
                final int RETRY_LIMIT = 5;
                for(int i = 0; i < RETRY_LIMIT; i++) {
                    OkHttpResponse okHttpResponse = HttpUrlUtil.with().get2(data.lmsURL, null, params);
                    if(ConfigurationManager.getDebug(getApplicationContext())) {
                        Lib.log(params.toString());
                    }
                    if (okHttpResponse != null && okHttpResponse.getHttpResponseBody() != null) {
                        String response = new String(okHttpResponse.getHttpResponseBody());
                        if(ConfigurationManager.getDebug(getApplicationContext())) {
                            Lib.log("response: " + response);
                        }
                        try {
                            JSONObject jobj = new JSONObject(response);
                            if(jobj.has("code")) {
                                String code = jobj.getString("code");
                                if(StringUtil.equals(code, "1")) {
                                    break;
                                }
                                else if (StringUtil.equals(code, "-1")) {
                                    if(jobj.has("message")) {
                                        String message = jobj.getString("message");
                                        dialogDRMError(message);
                                    }
                                    else {
                                        dialogDRMError(null);
                                    }
                                    return;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    try {
                        Thread.sleep(5000);
                    }
                    catch(InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }


            if(data != null) {
                synchronized(data) {
                    data.mNormalTime = 0;
                    data.mRateTime = 0;
                }
            }
        }
    }

    /**
     * Periodic DRM check that sends status "1", with mode "DRM" for downloaded playback and
     * "STREAMING" otherwise.
     */
    private class DRMTimerTask extends TimerTask {
        @Override
        public void run() {
            HashMap<String, String> params = new HashMap<>();
            params.put("site-id", data.siteID);
            params.put("user-id", data.userID);
            try {
                params.put("ext-info", URLEncoder.encode(StringUtil.isNotBlank(data.extInfo) ? data.extInfo : "", "UTF-8"));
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

            OkHttpResponse okHttpResponse = HttpUrlUtil.with().get2(data.drmURL, null, params);
            if(okHttpResponse != null && okHttpResponse.getHttpResponseBody() != null) {
                String response = new String(okHttpResponse.getHttpResponseBody());

                if(StringUtil.isNotBlank(response)) {
                    JSONObject res = null;
                    try {
                        res = new JSONObject(response);
                    }
                    catch(JSONException e) {
                        // A reply that is not JSON is handled as plain text, where "0" raises the
                        // DRM error.
                        parseDRMPlainResponse(response);
                        return;
                    }
                    parseDRMResponse(res);
                }
                else if(data.isDrmAuth > 0 && !ConfigurationManager.getAllowNonDRMAuth(getApplicationContext())) {
                    dialogDRMError(null);
                }
            }
        }
    }

    /**
     * Stops the service one second after playback reaches STATE_ENDED, through the application
     * context. The other callbacks are empty.
     */
    private final Player.EventListener playerEventListener = new Player.EventListener()
    {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState)
        {
            if(playbackState == Player.STATE_ENDED) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopService(IMGApplication.context);
                    }
                }, 1000);
            }
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections)
        {
        }

        @Override
        public void onSeekProcessed()
        {
        }

        @Override
        public void onPositionDiscontinuity(int reason)
        {
        }

        @Override
        public void onPlayerError(ExoPlaybackException error)
        {
        }
    };

}
