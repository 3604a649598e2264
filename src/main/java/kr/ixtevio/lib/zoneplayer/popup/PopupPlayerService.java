/*
 * Runs the floating video player as a started foreground service. A caller invokes startService,
 * which stores the ZonePlayerData and its three time strings in static fields and then starts the
 * service. onStartCommand then, on the main looper, copies those times back into the data, shows
 * the popup player and promotes the service to the foreground with a notification that depends on
 * the API level. While the popup is up, a receiver reacts to screen-off, screen-on and
 * system-dialog-close broadcasts. onDestroy or a new start tears the player and receiver down
 * through hidePopupPlay.
 */
package kr.ixtevio.lib.zoneplayer.popup;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

public class PopupPlayerService extends Service implements IntentDataDefine {

    /**
     * Static because startService runs on a caller-held object, and the values it sets must be
     * visible to the instance the system creates for onStartCommand.
     */
    private static ZonePlayerData data;

    /**
     * Copies of the data's time strings taken in startService; onStartCommand writes them back
     * into data before each show.
     */
    private static String mContinueTime;
    private static String mStudyTime;
    private static String mMaxTime;

    /**
     * Created when the service object is constructed, so posted work runs on that thread's looper.
     */
    private Handler handler = new Handler();
    private ExoPopupPlayerView mExoPopupPlayerView;
    private ScreenStatusReceiver screenStatusReceiver;
    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // Showing the popup and calling startForeground both happen in this posted Runnable, after
        // onStartCommand has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                data.playCurTime 	= mContinueTime;
                data.studyTime      = mStudyTime;
                data.progressTime   = mMaxTime;

                showPopupPlay();

                Notification notification = null;
                // From API 26 a notification must name an existing channel, so the channel is
                // registered before the builder uses its id.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    createNotificationChannel();

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), getString(R.string.service_channel_id));
                    notification = builder.setOngoing(true)
                            .setSmallIcon(R.drawable.ic_notification_play)
                            .setContentTitle(getString(R.string.notification_popup_text))
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .build();
                }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), getString(R.string.service_channel_id));
                    notification = builder.setOngoing(true)
                            .setSmallIcon(R.drawable.ic_notification_play)
                            .setContentTitle(getString(R.string.notification_popup_text))
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .build();
                }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), getString(R.string.service_channel_id));
                    notification = builder.setOngoing(true)
                            .setSmallIcon(R.drawable.baseline_notification_play)
                            .setContentTitle(getString(R.string.notification_popup_text))
                            .build();
                }
                else {
                    notification = new Notification();
                }
                // The start id of this request doubles as the foreground notification id.
                startForeground(startId, notification);
            }
        });
        return  0;
    }

    private void createNotificationChannel() {
        String channelName = getString(R.string.app_name);
        // The channel uses IMPORTANCE_NONE with public lock-screen visibility. Registering an
        // existing channel id again has no effect, so each start can call this.
        NotificationChannel chan = new NotificationChannel(getString(R.string.service_channel_id), channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.createNotificationChannel(chan);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hidePopupPlay();
    }

    /**
     * Must run before the system delivers onStartCommand, which reads data without a null check.
     * Capturing the three time strings here means onStartCommand restores those fields to their
     * values at this call.
     */
    public void startService(Context context, ZonePlayerData _data) {
        Intent intent = new Intent(context, PopupPlayerService.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        data = _data;
        mContinueTime 	= data.playCurTime;
        mStudyTime      = data.studyTime;
        mMaxTime      = data.progressTime;

        context.startService(intent);
    }

    public void stopService(Context context) {
        Intent intent = new Intent(context, PopupPlayerService.class);
        context.stopService(intent);
    }

    /**
     * Hiding first means a repeat start replaces the player window and the screen receiver rather
     * than stacking them.
     */
    private void showPopupPlay(){
        hidePopupPlay();
        mExoPopupPlayerView = new ExoPopupPlayerView(this, data);
        mExoPopupPlayerView.startPopup();

        registerScreenStatusReceiver();
    }

    private void hidePopupPlay(){
        if ( mExoPopupPlayerView != null ) {
            mExoPopupPlayerView.stopPopup();
            mExoPopupPlayerView = null;
        }

        // Runs even when no view exists, so the receiver is released on every hide.
        unregisterScreenStatusReceiver();
    }

    // 스크린 정보를 읽기 위한 리시버 시작
    private void registerScreenStatusReceiver() {
        screenStatusReceiver = new ScreenStatusReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

        registerReceiver(screenStatusReceiver, filter);
    }

    private void unregisterScreenStatusReceiver() {
        // The field is not cleared after unregistering, so a second hide unregisters the same
        // receiver again. The resulting IllegalArgumentException is caught and logged.
        try {
            if ( screenStatusReceiver != null ) {
                unregisterReceiver(screenStatusReceiver);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    class ScreenStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (StringUtil.isNotBlank(action)) {
                switch (action) {

                    case Intent.ACTION_SCREEN_OFF:{
                        Lib.log("Screen Off");

                        // The player is paused on screen off unless the screen-off-play setting is
                        // on.
                        if (!ConfigurationManager.getScreenOffPlay(getApplicationContext())) {
                            if ( mExoPopupPlayerView != null ) {
                                mExoPopupPlayerView.pausePlay();
                            }
                        }
                        break;
                    }

                    case Intent.ACTION_SCREEN_ON:{
                        Lib.log("Screen On");
                        if ( mExoPopupPlayerView != null ) {
                            mExoPopupPlayerView.forceFullScreen();
                        }
                        break;
                    }

                    case Intent.ACTION_CLOSE_SYSTEM_DIALOGS:{
                        Lib.log("ACTION_CLOSE_SYSTEM_DIALOGS");
                        String reason = intent.getStringExtra("reason");

                        // Only the "homekey" reason stops the service, and only when the
                        // home-key-close setting is on; other reasons are ignored.
                        if (StringUtil.equals(reason, "homekey") && ConfigurationManager.getHomeKeyClose(getApplicationContext())) {
                            // This is the class's own stopService helper, which sends a stop
                            // intent for this service; onDestroy then hides the popup.
                            stopService(PopupPlayerService.this);
                        }
                        break;
                    }

                }
            }
        }
    }
}
