/*
 * Runs an Android foreground service that downloads one lecture's media at a time, with or without
 * DRM certificates, and reports progress to a bound client. A client binds, registers callbacks,
 * stores the job with setActiveDownload and then calls startDownload or resumeDownload. The binder
 * posts a message to a handler, which launches an AsyncTask on the thread pool, and the task picks
 * a route by isCert: a downloaded certificate plus a server-side stream, a locally made
 * certificate plus a temporary file encoded by LibZoneDRM, or a plain download resumed with Range
 * requests. Worker loops poll the static mApproveDownload flag, which stopDownload clears, and the
 * download steps write status, result and message into the shared DOWNLOAD_REQ_DATA. On success
 * the task fetches subtitles and a course image, upserts a ContentsDatabase2 row and may post a
 * completion call to downURL; onPostExecute or onCancelled then broadcasts the outcome and clears
 * the active job.
 */
package kr.ixtevio.lib.zoneplayer.gui.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import kr.co.ixtevio.lib.zonedrm.LibZoneDRM;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.Wbi;
import kr.ixtevio.lib.zoneplayer.interfaces.ActiveDownload;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadItemListener;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadService;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadServiceCallback;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;
import kr.ixtevio.lib.zoneplayer.util.HttpUrlUtil;
import kr.ixtevio.lib.zoneplayer.util.HttpUtil;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.OkHttpResponse;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.util.ThumbnailFileManager;
import kr.ixtevio.lib.zoneplayer.util.WeakHandler;

/**
 * Works on a single job. The state that binder threads, the handler and the worker threads all
 * touch lives in static fields, so the static getActiveDownload accessor sees the same job the
 * tasks are working on.
 */
public class DownloadService4 extends Service implements BaseInterface, IntentDataDefine, DownloadInterface {

    /**
     * Handler message codes. START runs startDownloadTask, STOP runs stopDownloadTask, RESUME runs
     * resumeDownloadTask, and CALLBACK_SEND reads the four KEY_CALLBACK_ bundle entries declared
     * below.
     */
    private static final int MSG_DOWNLOAD_START = 0x01;
    private static final int MSG_DOWNLOAD_STOP = 0x02;
    private static final int MSG_DOWNLOAD_RESUME = 0x03;
    private static final int MSG_DOWNLOAD_CALLBACK_SEND = 0x04;

    /**
     * Bundle keys that carry the completion callback's URL, site, user and extra info from a
     * background task to the handler. The handler passes them to sendDownloadCallback in this same
     * order.
     */
    private static final String KEY_CALLBACK_URL = "key-callback-url";
    private static final String KEY_CALLBACK_SITE_ID = "key-callback-site-id";
    private static final String KEY_CALLBACK_USER_ID = "key-callback-user-id";
    private static final String KEY_CALLBACK_EXT_INFO = "key-callback-ext-info";

    /**
     * The one job the service works on. The binder's setActiveDownload writes it, each task reads
     * it when launched, and castTaskComplete resets it to null, so a new job has to be set before
     * every start.
     */
    private static ActiveDownload mActiveDownload;
    /**
     * Run flag. It is set true in each task's onPreExecute and cleared by stopDownloadTask and
     * castTaskComplete. The download loops and most steps re-check it, so clearing it is how a
     * running transfer is stopped; while it is true, the binder's startDownload and resumeDownload
     * schedule nothing.
     */
    private static boolean mApproveDownload;
    /**
     * Holds the latest started task so that stopDownloadTask can cancel it.
     */
    private static AsyncTask mDownloadTask;
    /**
     * Callback list shared by every bound client. A broadcast must be bracketed by beginBroadcast
     * and finishBroadcast, as castTaskComplete does.
     */
    private static RemoteCallbackList<IDownloadServiceCallback> mCallbacks = new RemoteCallbackList<>();
    /**
     * Created in onCreate. It serves certificate saving, certificate making and media encoding for
     * the task routes.
     */
    private LibZoneDRM mDRM;
    /**
     * Connect timeout in milliseconds, 5 s. The temp-file download doubles it to 10 s, and the
     * subtitle and image fetches use a literal 5000.
     */
    private final int TIME_OUT_CONNECTION = 5 * 1000;

    /**
     * Read buffer size, also used as the BufferedOutputStream size on the FileOutputStream paths.
     * Several methods allocate their own 1024-byte arrays instead of using this constant.
     */
    private final int SIZE_BUFFER_TEMP = 1024; // 1KB
    /**
     * Request header names for the content server. getRealContentsURL,
     * getDRMContentDataRandomAccessFile, getRedirectContentData and getThumbnailFile send them,
     * with values taken from DOWNLOAD_REQ_DATA, the device UUID, a built client string and a fixed
     * Auth-Version of 1.
     */
    private final String HEADER_CLIENT_ID = "Client-Id";
    private final String HEADER_USER_ID = "User-Id";
    private final String HEADER_USER_PW = "User-Pw";
    private final String HEADER_USER_KEY = "User-Key";
    private final String HEADER_FILE_NAME = "Filename";
    private final String HEADER_ETC_INFO = "Etcinfo";
    private final String HEADER_DEVICE_INFO = "Device-Info";
    private final String HEADER_APPLICATION = "Application";
    private final String HEADER_AUTH_VERSION = "Auth-Version";

    /**
     * Bound to the thread that constructs the service, which for an Android Service is the main
     * thread. AsyncTask.executeOnExecutor has to be called on that thread, so binder calls, which
     * arrive on binder threads, post messages here instead of starting tasks themselves.
     */
    private final Handler mHandler = new DownloadServiceHandler(this);
    private Toast mToast;
    /**
     * Posts toast work to the main thread. mToast keeps the last toast shown so toast() can cancel
     * it before showing the next one.
     */
    private Handler mToastHandler = new Handler();

    /**
     * AIDL object handed to binding clients. Its methods run on binder threads, so the ones that
     * start or stop work only post messages to mHandler.
     */
    private final IDownloadService.Stub mBinder = new IDownloadService.Stub() {

        @Override
        public boolean registerCallback(IDownloadServiceCallback cb) {
            return mCallbacks != null && mCallbacks.register(cb);
        }

        @Override
        public boolean unregisterCallback(IDownloadServiceCallback cb) {
            return mCallbacks != null && mCallbacks.unregister(cb);
        }

        @Override
        public int startDownloadData(ZoneDownloadData zoneDownloadData,
                                     IDownloadItemListener mListener) throws RemoteException {
            return -1;
        }

        @Override
        public void startDownloadReqData(ZoneDownloadReqData zoneDownloadReqData,
                                         IDownloadItemListener mListener) throws RemoteException {

        }

        @Deprecated
        @Override
        public boolean cancelDownload(int downloadId) throws RemoteException {
            return false;
        }

        @Override
        public boolean cancelAllDownload() throws RemoteException {
            return true;
        }

        @Deprecated
        @Override
        public int getDownloadCount() throws RemoteException {
            return -1;
        }

        @Deprecated
        @Override
        public long getDownloadTotalSize() throws RemoteException {
            return -1;
        }

        @Override
        public void setActiveDownload(ActiveDownload ac) throws RemoteException {
            mActiveDownload = ac;
        }

        @Override
        public ActiveDownload getActiveDownload() throws RemoteException {
            return mActiveDownload;
        }

        @Override
        public void startDownload() throws RemoteException {
            // Schedules only when no task has raised the run flag. Removing a pending RESUME
            // before posting a new one means several calls within 200 ms start a single task.
            // startDownload and resumeDownload both end in resumeDownloadTask, which continues
            // from bytes already on disk.
            if (!mApproveDownload) {
                mHandler.removeMessages(MSG_DOWNLOAD_RESUME);
                mHandler.sendEmptyMessageDelayed(MSG_DOWNLOAD_RESUME, 200);
            }
        }

        @Override
        public void stopDownload() throws RemoteException {
            // Sent at once and unconditionally. The handler clears the run flag, cancels the task
            // and drops the foreground notification.
            mHandler.sendEmptyMessage(MSG_DOWNLOAD_STOP);
        }

        @Override
        public void resumeDownload() throws RemoteException {
            if (!mApproveDownload) {
                mHandler.removeMessages(MSG_DOWNLOAD_RESUME);
                mHandler.sendEmptyMessageDelayed(MSG_DOWNLOAD_RESUME, 200);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The service needs mDRM before any task runs. This holds because onCreate precedes both
        // binding and start commands.
        mDRM = new LibZoneDRM(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Puts the service in the foreground on each start so the process keeps running during a
        // download. From API 26 a notification needs a channel, so the channel is created first
        // and the builder uses the same id; on API 18 to 25 an empty notification with high
        // priority is used, and below 18 a bare one.
        Notification notification;
        if (Build.VERSION.SDK_INT >= 26) {
            createNotificationChannel();
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, getString(R.string.service_channel_id));
            notification = notificationBuilder
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_notification_download)
                    .setContentTitle(getString(R.string.notification_service_title))
                    .setContentText(getString(R.string.notification_service_text))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();
        } else if (Build.VERSION.SDK_INT >= 18) {
            notification = new Notification();
            notification.priority = Notification.PRIORITY_HIGH;
        } else {
            notification = new Notification();
        }
        // The id stays the same across calls, so repeated starts replace one notification.
        // START_STICKY_COMPATIBILITY lets the system recreate the service after it is killed.
        startForeground(4098, notification);
        return START_STICKY_COMPATIBILITY;
    }

    @RequiresApi(26)
    private void createNotificationChannel() {
        CharSequence name = getString(R.string.app_name);
        // The channel id comes from the same string resource that onStartCommand's builder uses,
        // so the two must stay in step. IMPORTANCE_NONE keeps the channel silent.
        NotificationChannel channel = new NotificationChannel(
                getString(R.string.service_channel_id),
                name,
                NotificationManager.IMPORTANCE_NONE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the notification is removed here. A running AsyncTask is not cancelled, and
        // mApproveDownload keeps its value.
        stopForeground(true);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Static accessor for code in the same process. It returns null once castTaskComplete has run.
     */
    public static ActiveDownload getActiveDownload() {
        return mActiveDownload;
    }

    /**
     * Handles messages on the main thread. A message that arrives when getOwner() returns null is
     * dropped.
     */
    private static class DownloadServiceHandler extends WeakHandler<DownloadService4> {

        DownloadServiceHandler(DownloadService4 owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            DownloadService4 ds = getOwner();
            if (ds == null) return;
            switch (msg.what) {
                case MSG_DOWNLOAD_START: ds.startDownloadTask(); break;
                case MSG_DOWNLOAD_STOP: ds.stopDownloadTask(); break;
                case MSG_DOWNLOAD_RESUME: ds.resumeDownloadTask(); break;
                // The callback data travels in the message bundle, not in fields, so each
                // completion carries its own URL and identifiers.
                case MSG_DOWNLOAD_CALLBACK_SEND:
                    ds.sendDownloadCallback(
                            msg.getData().getString(KEY_CALLBACK_URL),
                            msg.getData().getString(KEY_CALLBACK_SITE_ID),
                            msg.getData().getString(KEY_CALLBACK_USER_ID),
                            msg.getData().getString(KEY_CALLBACK_EXT_INFO));
                    break;
            }
        }
    }

    /**
     * Runs on the main thread from onPostExecute or onCancelled. Each registered client gets
     * valueChanged with the job's id and final downloadResult, and a RemoteException from one
     * client is printed while the loop goes on. The flag and the active job are then cleared, so
     * the next start needs a fresh setActiveDownload, and finishBroadcast closes the broadcast so
     * a later one can begin.
     */
    private synchronized void castTaskComplete() {
        int count = mCallbacks.beginBroadcast();
        for (int i = 0; i < count; i++) {
            try {
                if (mActiveDownload != null) {
                    mCallbacks.getBroadcastItem(i).valueChanged(
                            mActiveDownload.DOWNLOAD_REQ_DATA.downloadID,
                            mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult);
                }

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        mApproveDownload = false;
        mActiveDownload = null;
        mCallbacks.finishBroadcast();
    }

    /**
     * Runs on the handler's thread. The job reference is captured now, so changing mActiveDownload
     * afterwards does not affect the running task.
     */
    private synchronized void startDownloadTask() {
        mDownloadTask = new DownloadAsyncTask().executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, mActiveDownload);
    }

    /**
     * Clearing the flag first lets loops stop at their next check. cancel(true) also interrupts
     * the worker thread, and AsyncTask then calls onCancelled instead of onPostExecute, which
     * marks result 2 and broadcasts.
     */
    private void stopDownloadTask() {
        mApproveDownload = false;
        if (mDownloadTask != null) {
            mDownloadTask.cancel(true);
        }
        stopForeground(true);
    }

    /**
     * Same as startDownloadTask but runs ResumeAsyncTask. Both the binder's startDownload and
     * resumeDownload end up here.
     */
    private void resumeDownloadTask() {
        mDownloadTask = new ResumeAsyncTask().executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, mActiveDownload);
    }

    /**
     * 인증서 받아온다.
     */
    private int downloadCertificate(ActiveDownload ac) {
        // If the job was stopped before this step, the method writes status 2 and result 2 and
        // returns -1. The tasks treat -1 like any code other than 0 or 2007 and stop.
        if (!mApproveDownload) {
            ac.DOWNLOAD_REQ_DATA.downloadStatus = 2;
            ac.DOWNLOAD_REQ_DATA.downloadResult = 2;
            return -1;
        }

        // 파일 버퍼 파일
        ac.DOWNLOAD_REQ_DATA.filePath = ContentFileManager.getInstance(getApplicationContext())
                .parseCertificateFileName(ac.DOWNLOAD_REQ_DATA.siteID, ac.DOWNLOAD_REQ_DATA.userID,
                        ac.DOWNLOAD_REQ_DATA.courseID, ac.DOWNLOAD_REQ_DATA.lectureID,
                        ac.DOWNLOAD_REQ_DATA.fileName, ac.DOWNLOAD_REQ_DATA.videoQuality, true
                );
        // Client string of the form android/<SDK>/<package>/<versionCode>/<model>. If the package
        // lookup fails it stays null, and saveCertificate receives null.
        String userAgent = null;
        try {
            userAgent = "android" + "/" + Build.VERSION.SDK_INT + "/" + getPackageName()
                    + "/" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + "/" + Lib.getModelName();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            userAgent = null;
        }

        int result;

        // The password argument is an empty literal, and the device UUID and client string
        // identify the device. The return code picks the branch below: 0 reports success through
        // sendCertInfo(true), 2007 goes to sendCertInfo(false), and 3060, 3070 or any other code
        // writes status 2, result 1 and keeps the code in certificateCode.
        result = mDRM.saveCertificate(ac.DOWNLOAD_REQ_DATA.siteID,
                ac.DOWNLOAD_REQ_DATA.userID, "", ac.DOWNLOAD_REQ_DATA.userKey,
                ac.DOWNLOAD_REQ_DATA.etcInfo, Lib.getDeviceUUID(getApplicationContext()),
                userAgent, ac.DOWNLOAD_REQ_DATA.fileName, ac.DOWNLOAD_REQ_DATA.filePath);

        if (result != 0) {
            switch (result) {
                case 3060:
                    ac.DOWNLOAD_REQ_DATA.downloadStatus = 2;
                    ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
                    ac.DOWNLOAD_REQ_DATA.certificateCode = result;
                    ac.DOWNLOAD_REQ_DATA.downloadMsg = "미인증 기기: (" + result + ")";
                    break;

                case 3070:
                    ac.DOWNLOAD_REQ_DATA.downloadStatus = 2;
                    ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
                    ac.DOWNLOAD_REQ_DATA.certificateCode = result;
                    // Only this code also copies mDRM.lastErrorMessage into certificateMsg, which
                    // the tasks forward to the listener when they report the failure.
                    ac.DOWNLOAD_REQ_DATA.certificateMsg = mDRM.lastErrorMessage();
                    ac.DOWNLOAD_REQ_DATA.downloadMsg = "센터오류: (" + result + ")";
                    break;

                case 2007:
                    // No error fields are written for this code. The caller sees 2007 and carries
                    // on with the download, with filePath now ending in .mp4 and isCert set to 0.
                    sendCertInfo(ac, false);
                    break;

                default:
                    ac.DOWNLOAD_REQ_DATA.downloadStatus = 2;
                    ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
                    ac.DOWNLOAD_REQ_DATA.certificateCode = result;
                    ac.DOWNLOAD_REQ_DATA.downloadMsg =  "인증오류: (" + result + ")";
            }
        } else {
            sendCertInfo(ac, true);
        }
        // Returns the raw DRM code, not -1, so callers can tell 0 and 2007 apart from the other
        // codes.
        return result;
    }

    private int makeCertificate(ActiveDownload ac, String certificateFilePath, String fileName) {
        // Builds a certificate locally from site, user and the target media path
        // certificateFilePath/fileName. It writes the certificate to SAVE_CERT_FOLDER +
        // /zcertificate + certificateFilePath/fileName. encorderToFile later receives that same
        // path as its first argument, so the two expressions must be kept identical.
        if (!mApproveDownload) {
            ac.DOWNLOAD_REQ_DATA.downloadStatus = 2;
            ac.DOWNLOAD_REQ_DATA.downloadResult = 2;
            return -1;
        }
        int result = 0;

        String certificate = mDRM.makeCertificate(ac.DOWNLOAD_REQ_DATA.siteID,
                ac.DOWNLOAD_REQ_DATA.userID, certificateFilePath + "/" + fileName);
        // A blank certificate skips the file write and becomes result -1.
        if (StringUtil.isNotBlank(certificate)) {

            File certDir = null;
            File certFile = null;
            FileOutputStream cos = null;
            certDir = ContentFileManager.getInstance(DownloadService4.this)
                    .makeDirs(LibZoneDRM.SAVE_CERT_FOLDER + "/zcertificate" + certificateFilePath);
            try {
                certFile = ContentFileManager.getInstance(DownloadService4.this)
                        .makeFile(certDir, fileName, true);

                // The false argument truncates any earlier certificate at this path instead of
                // appending to it.
                cos = new FileOutputStream(certFile, false);
                // String.getBytes uses the platform charset, which is UTF-8 on Android.
                byte[] certificateBytes = certificate.getBytes();
                cos.write(certificateBytes);
                cos.flush();
            } catch (IOException e) {
                e.printStackTrace();
                ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
                result = -1;
            } finally {
                if (cos != null) {
                    try {
                        cos.close();
                    } catch (IOException e) {
                        // A failure to close also counts as a failure, even after a successful
                        // write.
                        result = -1;
                        e.printStackTrace();
                    }
                }
            }
        } else {
            result = -1;
        }

        // Re-checked after the write. A stop that arrived during the write takes precedence over
        // the write result and gives status 3, result 2.
        if (!mApproveDownload) {
            ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            ac.DOWNLOAD_REQ_DATA.downloadResult = 2;
            return -1;
        } else if (result != 0) {
            ac.DOWNLOAD_REQ_DATA.downloadStatus = 2;
            ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
            ac.DOWNLOAD_REQ_DATA.certificateCode = result;
            // Here certificateCode can only receive -1, because result holds either 0 or -1.
            ac.DOWNLOAD_REQ_DATA.downloadMsg =  "인증오류: (" + result + ")";
        } else {
            sendCertInfo(ac, true);
        }

        return result;
    }

    /**
     * Records that a certificate step finished and tells the listener. With true it writes status
     * 2 and result 4. With false it writes status 3 and result 4, clears isCert to 0, appends .mp4
     * to filePath, stamps createTime and reports it; for example, filePath /d/lec_hd becomes
     * /d/lec_hd.mp4.
     */
    private void sendCertInfo(ActiveDownload ac, boolean isCert) {
        if (ac != null) {
            if (isCert) {
                ac.DOWNLOAD_REQ_DATA.downloadStatus = 2;
                ac.DOWNLOAD_REQ_DATA.downloadResult = 4;

                try {
                    ac.DOWNLOAD_LISTENER.onGetFileInformation(ac.DOWNLOAD_REQ_DATA.downloadID,
                            ac.DOWNLOAD_REQ_DATA.downloadStatus,
                            ac.DOWNLOAD_REQ_DATA.downloadResult, -1, -1, -1, -1);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                ac.DOWNLOAD_REQ_DATA.downloadResult = 4;
                ac.DOWNLOAD_REQ_DATA.isCert = 0;
                ac.DOWNLOAD_REQ_DATA.filePath = ac.DOWNLOAD_REQ_DATA.filePath + ".mp4";
                // Stored in seconds: 12,345 ms since the epoch becomes 12.
                ac.DOWNLOAD_REQ_DATA.createTime = System.currentTimeMillis() / 1000L;
                if (ac.DOWNLOAD_LISTENER != null) {
                    try {
                        ac.DOWNLOAD_LISTENER.onGetFileInformation(ac.DOWNLOAD_REQ_DATA.downloadID,
                                ac.DOWNLOAD_REQ_DATA.downloadStatus,
                                ac.DOWNLOAD_REQ_DATA.downloadResult, -1,
                                ac.DOWNLOAD_REQ_DATA.createTime, -1, -1);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 일반 다운로드
     */
    private int getDirectContentsData(ActiveDownload ac) {

        // Downloads the whole file in one GET without Range, truncating any earlier copy, and
        // succeeds only if the byte count equals Content-Length. For example, a 3,000-byte body
        // with Content-Length 3000 arrives in reads such as 1024, 1024 and 952, so currentProgress
        // is 3000 and the method returns 0. With no header, totLength is -1 and never matches the
        // count.
        if (!mApproveDownload) {
            ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            ac.DOWNLOAD_REQ_DATA.downloadResult = 2;
            return -1;
        }

        URL url = null;
        HttpURLConnection con = null;
        try {
            url = new URL(ac.DOWNLOAD_REQ_DATA.fileName);
            con = (HttpURLConnection) url.openConnection();
        } catch (Exception e) {
            e.printStackTrace();
            ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
            ac.DOWNLOAD_REQ_DATA.downloadMsg = "콘텐츠 주소 오류";
            return -1;
        }

        if (con == null) {
            ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
            ac.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
            ac.DOWNLOAD_REQ_DATA.downloadMsg = "2023-1 : " + url.toString();
            return -1;
        }

        try {
            con.setConnectTimeout(TIME_OUT_CONNECTION);
            con.setRequestMethod("GET");
        } catch (ProtocolException e) {
            e.printStackTrace();
            ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
            ac.DOWNLOAD_REQ_DATA.downloadMsg = "2023-2 : " + e.getMessage();
            return -1;
        }

        // Reading a header sends the request, so the timeout and method have to be set before this
        // call. getContentsLength returns -1 when the header is missing or not a number.
        long totLength = getContentsLength(con);
        ac.DOWNLOAD_REQ_DATA.fileSize = totLength;
        ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
        ac.DOWNLOAD_REQ_DATA.downloadResult = 4;

        try {
            // Reports the expected size before any bytes arrive. Status 3 with result 4 is the
            // state these download methods report while bytes are flowing.
            ac.DOWNLOAD_LISTENER.onGetFileInformation(ac.DOWNLOAD_REQ_DATA.downloadID,
                    ac.DOWNLOAD_REQ_DATA.downloadStatus,
                    ac.DOWNLOAD_REQ_DATA.downloadResult, totLength, -1, -1, -1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        long currentProgress = 0L;

        File downDir = null;
        File downFile = null;
        FileOutputStream fos = null;

        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;

        downDir = ContentFileManager.getInstance(DownloadService4.this)
                .makeSubDirectory(ac.DOWNLOAD_REQ_DATA.siteID,
                        ac.DOWNLOAD_REQ_DATA.userID, ac.DOWNLOAD_REQ_DATA.courseID);
        int len;
        byte[] buf = new byte[SIZE_BUFFER_TEMP];
        try {
            downFile = ContentFileManager.getInstance(DownloadService4.this)
                    .makeFile(downDir, ac.DOWNLOAD_REQ_DATA.lectureID,
                            ContentFileManager.getInstance(DownloadService4.this)
                                    .parseFileName(ac.DOWNLOAD_REQ_DATA.fileName, false),
                            ac.DOWNLOAD_REQ_DATA.videoQuality, true);

            // filePath is set before streaming, so after a failure it still names the partial
            // file.
            ac.DOWNLOAD_REQ_DATA.filePath = downFile.getPath();
            fos = new FileOutputStream(downFile, false);
            bis = new BufferedInputStream(con.getInputStream());
            bos = new BufferedOutputStream(fos, SIZE_BUFFER_TEMP);

            // The loop ends at end of stream or when the run flag has been cleared between reads.
            // A read that is blocked on the network returns only when data arrives or the
            // connection fails.
            while ((len = bis.read(buf, 0, buf.length)) != -1 && mApproveDownload) {

                if (!mApproveDownload) {
                    Thread.interrupted();
                    break;
                }
                bos.write(buf, 0, len);
                currentProgress += len;

                try {
                    // Reported once per buffer read, as part 1 of 1, with the full length and the
                    // running total.
                    ac.DOWNLOAD_LISTENER.onUpdateProgress(ac.DOWNLOAD_REQ_DATA.downloadID,
                            1, 1, totLength, currentProgress);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

        } catch (IOException e) {
            // The failure fields are written, but the method falls through. The cancellation and
            // size checks below decide the return value.
            e.printStackTrace();
            ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
        } finally {
            try {
                if (bos != null) {
                    // Flushing writes the last partial buffer before close. Closing bos also
                    // closes the underlying fos.
                    bos.flush();
                    bos.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // 취소로 종료된 경우.
        if (!mApproveDownload) {
            // Cancellation is tested before the size check, so a stopped download reports result 2
            // even if every byte had arrived.
            ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            ac.DOWNLOAD_REQ_DATA.downloadResult = 2;
            return -1;
        } else {
            // The count must match exactly. For example, 2,048 bytes received against
            // Content-Length 3000 ends as a network error with -1.
            if (totLength != currentProgress) {
                ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
                ac.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
                ac.DOWNLOAD_REQ_DATA.downloadMsg = "2023-3 : " + url.toString();
                return -1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Sends the authenticated GET to strUrl + fileName and returns the address the connection
     * ended at, which differs from the request when HttpURLConnection followed a redirect.
     * Responses of 400 and above yield null. If getResponseCode throws, responseCode stays 0 and
     * the URL is still returned.
     */
    private String getRealContentsURL(String strUrl, ActiveDownload ac) {
        int responseCode = 0;

        if (!mApproveDownload) {
            ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            ac.DOWNLOAD_REQ_DATA.downloadResult = 2;
            return null;
        }

        URL url = null;
        HttpURLConnection con = null;
        try {
            url = new URL(strUrl + ac.DOWNLOAD_REQ_DATA.fileName);
            con = (HttpURLConnection) url.openConnection();
        } catch (Exception e) {
            e.printStackTrace();
            ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
            ac.DOWNLOAD_REQ_DATA.downloadMsg = "콘텐츠 주소 오류";
            return null;
        }

        if (con == null) {
            ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
            ac.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
            ac.DOWNLOAD_REQ_DATA.downloadMsg = "2023-4 : " + url.toString();
            return null;
        }

        try {
            con.setConnectTimeout(TIME_OUT_CONNECTION);
            con.setRequestMethod("GET");
            con.setRequestProperty(HEADER_CLIENT_ID, ac.DOWNLOAD_REQ_DATA.siteID);
            con.setRequestProperty(HEADER_USER_ID, ac.DOWNLOAD_REQ_DATA.userID);
            con.setRequestProperty(HEADER_USER_PW, "");
            con.setRequestProperty(HEADER_FILE_NAME, ac.DOWNLOAD_REQ_DATA.fileName);
            con.setRequestProperty(HEADER_USER_KEY, ac.DOWNLOAD_REQ_DATA.userKey);
            con.setRequestProperty(HEADER_ETC_INFO, ac.DOWNLOAD_REQ_DATA.etcInfo);
            con.setRequestProperty(HEADER_DEVICE_INFO, Lib.getDeviceUUID(getApplicationContext()));

            try {
                // Built the same way as in downloadCertificate. If the package lookup fails, only
                // the Application header is left out.
                String userAgent = "android" + "/" + Build.VERSION.SDK_INT + "/" + getPackageName()
                        + "/" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + "/" + Lib.getModelName();
                con.setRequestProperty(HEADER_APPLICATION, userAgent);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // The request properties above are only staged. Nothing is sent until getResponseCode
            // runs.
            con.setRequestProperty(HEADER_AUTH_VERSION, "1");
        } catch (ProtocolException e) {
            e.printStackTrace();
            ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
            ac.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
            ac.DOWNLOAD_REQ_DATA.downloadMsg = "2023-5 : " + url.toString();
            return null;
        }

        try {
            responseCode = con.getResponseCode();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (responseCode < 400) {
            return con.getURL().toString();
        } else {
            return null;
        }
    }

    /**
     * 헤더에서 콘텐츠 길이를 얻어낸다.
     */
    private long getContentsLength(HttpURLConnection con) {
        // Parses Content-Length as a long. It yields -1 for a null connection, a blank header or a
        // value that fails to parse, such as "12ab". Unlike getContentLength(), it keeps a length
        // above Integer.MAX_VALUE intact.
        long totLength = -1L;
        if (con != null) {
            String header = con.getHeaderField("Content-Length");
            if (StringUtil.isNotBlank(header)) {
                try {
                    totLength = Long.parseLong(header);
                } catch (NumberFormatException ex) {
                    // nothing to do here
                }
            }
        }
        return totLength;
    }

    private long getContentsLength2(HttpsURLConnection con) {
        // Same parsing, for an HTTPS connection, with the header name in lower case.
        long totLength = -1L;
        if (con != null) {
            String header = con.getHeaderField("content-length");
            if (StringUtil.isNotBlank(header)) {
                try {
                    totLength = Long.parseLong(header);
                } catch (NumberFormatException ex) {
                    // nothing to do here
                }
            }
        }
        return totLength;
    }

    /**
     * RandomAccessFile 을 이용한 콘텐츠파일 다운로드
     */
    private int getDRMContentDataRandomAccessFile(String strUrl, ActiveDownload ac) {
        // Resumable authenticated download used by ResumeAsyncTask for certificate content. It
        // opens the target file, seeks to its end, asks for bytes from that offset with a Range
        // header and appends what arrives. For example, 4,096 bytes on disk send bytes=4096-; a
        // Content-Length of 6,000 then sets fileSize and totalSize to 10,096, and the job is
        // complete when currentProgress reaches 10,096.
        long currentProgress = 0; // 이어 받기 포인터
        long totLength = 0; // 콘텐츠 총 길이

        if (!mApproveDownload) {
            ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            ac.DOWNLOAD_REQ_DATA.downloadResult = 2;
            return -1;
        }

        // 파일 버퍼 파일
        File downDir = ContentFileManager.getInstance(this)
                .makeSubDirectory(ac.DOWNLOAD_REQ_DATA.siteID,
                        ac.DOWNLOAD_REQ_DATA.userID, ac.DOWNLOAD_REQ_DATA.courseID);

        File downFile = ContentFileManager.getInstance(DownloadService4.this)
                .makeFile(downDir, ac.DOWNLOAD_REQ_DATA.lectureID,
                        ContentFileManager.getInstance(DownloadService4.this)
                                .parseFileName(ac.DOWNLOAD_REQ_DATA.fileName, true),
                        ac.DOWNLOAD_REQ_DATA.videoQuality, false);
        // A null file from makeFile ends the job with status 3 and result 1.
        if (downFile == null) {
            ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
            ac.DOWNLOAD_REQ_DATA.downloadMsg = "파일 생성 오류";
            return -1;
        }

        RandomAccessFile raDownFile = null;
        long fileLength;
        try {
            raDownFile = new RandomAccessFile(downFile, "rw");
            // Mode rw creates the file if it is absent. The file's current length becomes both the
            // resume offset and the write position.
            fileLength = raDownFile.length();
            raDownFile.seek(fileLength);

            currentProgress = fileLength;
        } catch (IOException e1) {
            e1.printStackTrace();
            ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
            ac.DOWNLOAD_REQ_DATA.downloadMsg = "파일 생성 오류";
            return -1;
        }

        if (!mApproveDownload) {
            // Closes the open file handle on this early exit.
            closeQuietly(raDownFile);
            ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            ac.DOWNLOAD_REQ_DATA.downloadResult = 2;
            return -1;
        }

        // 퍼센트 변환
        String encodeStrUrl = (strUrl + ac.DOWNLOAD_REQ_DATA.fileName).replaceAll(" ", "%20");
        URL url = null;
        HttpURLConnection con = null;
        try {
            // Only spaces were percent-encoded when the string was built, so "lec 1.mp4" becomes
            // "lec%201.mp4". Other characters go into the URL as given.
            url = new URL(encodeStrUrl);
            con = (HttpURLConnection) url.openConnection();
        } catch (Exception e) {
            e.printStackTrace();
            closeQuietly(raDownFile);
            ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
            ac.DOWNLOAD_REQ_DATA.downloadMsg = "콘텐츠 주소 오류";
            return -1;
        }

        if (con == null) {
            ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
            ac.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
            ac.DOWNLOAD_REQ_DATA.downloadMsg = "2023-6 : " + url.toString();
            return -1;
        }

        try {
            con.setConnectTimeout(TIME_OUT_CONNECTION);
            con.setRequestMethod("GET");
            con.setRequestProperty(HEADER_CLIENT_ID, ac.DOWNLOAD_REQ_DATA.siteID);
            con.setRequestProperty(HEADER_USER_ID, ac.DOWNLOAD_REQ_DATA.userID);
            con.setRequestProperty(HEADER_USER_PW, "");
            con.setRequestProperty(HEADER_FILE_NAME, ac.DOWNLOAD_REQ_DATA.fileName);
            con.setRequestProperty(HEADER_USER_KEY, ac.DOWNLOAD_REQ_DATA.userKey);
            con.setRequestProperty(HEADER_ETC_INFO, ac.DOWNLOAD_REQ_DATA.etcInfo);
            // Device-Info carries the device UUID, and the same header set is sent by
            // getRealContentsURL and getRedirectContentData.
            con.setRequestProperty(HEADER_DEVICE_INFO, Lib.getDeviceUUID(getApplicationContext()));

            try {
                String userAgent = "android" + "/" + Build.VERSION.SDK_INT + "/" + getPackageName()
                        + "/" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + "/" + Lib.getModelName();
                con.setRequestProperty(HEADER_APPLICATION, userAgent);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            con.setRequestProperty(HEADER_AUTH_VERSION, "1");
            // Requests only the bytes from currentProgress onward. Content-Length then counts only
            // those remaining bytes, which is why the totals below add fileLength back.
            con.setRequestProperty("Range", "bytes=" + String.valueOf(currentProgress) + "-");
        } catch (ProtocolException e) {
            e.printStackTrace();
            ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
            ac.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
            ac.DOWNLOAD_REQ_DATA.downloadMsg = "2023-7 : " + e.getMessage();
            return -1;
        }

        // Reading the header sends the request with every property set above. fileSize and
        // totalSize combine the remaining length with what is already on disk.
        totLength = getContentsLength(con);
        ac.DOWNLOAD_REQ_DATA.fileSize = totLength + currentProgress;
        ac.DOWNLOAD_REQ_DATA.totalSize = totLength + currentProgress;
        ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
        ac.DOWNLOAD_REQ_DATA.downloadResult = 4;

        try {
            ac.DOWNLOAD_LISTENER.onGetFileInformation(ac.DOWNLOAD_REQ_DATA.downloadID,
                    ac.DOWNLOAD_REQ_DATA.downloadStatus,
                    ac.DOWNLOAD_REQ_DATA.downloadResult, totLength, -1, -1, -1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // A positive length is streamed and appended. A length of zero or -1 reads nothing, and
        // the else branch decides the outcome.
        if (totLength > 0) { // 진행할 데이타가 있는 경우.

            int len;
            byte[] buf = new byte[SIZE_BUFFER_TEMP];
            BufferedInputStream bis = null;
            try {
                bis = new BufferedInputStream(con.getInputStream());
                while ((len = bis.read(buf, 0, buf.length)) != -1 && mApproveDownload) {
                    raDownFile.write(buf, 0, len);
                    currentProgress += len;

                    try {
                        // The total passed is the full size, remaining plus already on disk, and
                        // currentProgress started at fileLength. A resumed job's progress
                        // therefore starts part-way, for example at 4,096 of 10,096.
                        ac.DOWNLOAD_LISTENER.onUpdateProgress(ac.DOWNLOAD_REQ_DATA.downloadID,
                                1, 1, totLength + fileLength, currentProgress);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                // The file is closed here because the return below skips the close that follows
                // the try block. The finally clause still closes the stream and disconnects.
                e.printStackTrace();
                try {
                    raDownFile.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                // 네트워크 오류로 종료
                ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
                ac.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
                ac.DOWNLOAD_REQ_DATA.downloadMsg = "2023-8 : " + url.toString();
                return -1;
            } finally {
                closeQuietly(bis);
                con.disconnect();
            }

            try {
                raDownFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A loop that ended early, whether by end of stream or a cleared run flag, leaves the
            // totals unequal and returns -1 with result 1.
            if ((totLength + fileLength) != currentProgress) {

                // 파일 다운로드 오류
                ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
                ac.DOWNLOAD_REQ_DATA.downloadMsg = "파일 저장 오류";
                return -1;
            }

        } else {
            try {
                raDownFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Here totLength is 0 or -1. With no usable length, totLength is -1, so -1 +
            // fileLength + 1 equals currentProgress and the job counts as complete. A reported
            // length of 0 puts the sum one past currentProgress and takes the error path.
            if ((totLength + fileLength + 1) != currentProgress) {

                // 네트워크 오류로 종료됨
                ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
                ac.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
                ac.DOWNLOAD_REQ_DATA.downloadMsg = "2023-9 : " + url.toString();
                return -1;
            } else {

                ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                ac.DOWNLOAD_REQ_DATA.downloadResult = 4;
                ac.DOWNLOAD_REQ_DATA.downloadMsg = "";
            }
        }
        return 0;
    }

    /**
     * RandomAccessFile 을 이용한 콘텐츠 파일 다운로드( 임시파일용 )
     */
    private int getContentDataRandomAccessTempFile(ActiveDownload ac,
                                                   int index, String src, File downFile) {
        // Appends to a file the caller has already created, resuming from its length with a Range
        // header. The source is src when it is non-blank, otherwise fileName. index is the 1-based
        // part number shown in progress when wbiArrayList has entries; with no list, progress is
        // reported as part 1 of 1.
        long currentProgress = 0; // 이어 받기 포인터
        long totLength = 0; // 콘텐츠 총 길이

        if (!mApproveDownload) {
            ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            ac.DOWNLOAD_REQ_DATA.downloadResult = 2;
            return -1;
        }

        if (downFile == null) {
            ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
            ac.DOWNLOAD_REQ_DATA.downloadMsg = "파일 생성 오류";
            return -1;
        }

        RandomAccessFile raDownFile = null;
        long fileLength;
        try {
            raDownFile = new RandomAccessFile(downFile, "rw");
            fileLength = raDownFile.length();
            raDownFile.seek(fileLength);

            currentProgress = fileLength;

        } catch (IOException e1) {
            e1.printStackTrace();
            ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
            ac.DOWNLOAD_REQ_DATA.downloadMsg = "파일 생성 오류";
            return -1;
        }

        if (!mApproveDownload) {
            closeQuietly(raDownFile);
            ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            ac.DOWNLOAD_REQ_DATA.downloadResult = 2;
            return -1;
        }

        URL url = null;
        HttpURLConnection con = null;

        HostnameVerifier defaultHostnameVerifier = new HostnameVerifier() {
            @Override
            public boolean verify(String s, SSLSession sslSession) {
                return HttpUrlUtil.isHostnameVerifier(s);
            }
        };

        try {
            if( StringUtil.isNotBlank(src) ){
                 url = new URL(src);
                con = (HttpURLConnection) url.openConnection();
            }
            else{
                String sURL =  ac.DOWNLOAD_REQ_DATA.fileName;

                // indexOf equal to 0 is a case-sensitive prefix test. When it is true, the scheme
                // is https and the cast to HttpsURLConnection below holds.
                Boolean bHTTPs = (sURL.indexOf("https://") == 0);

                url = new URL(sURL);
                con = (HttpURLConnection) url.openConnection();
                if( bHTTPs ) {
                    HttpsURLConnection conn = (HttpsURLConnection) con;
                    conn.setHostnameVerifier(defaultHostnameVerifier);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            closeQuietly(raDownFile);
            ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
            ac.DOWNLOAD_REQ_DATA.downloadMsg = "콘텐츠 주소 오류";
            return -1;
        }

        if (con == null) {
            ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
            ac.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
            ac.DOWNLOAD_REQ_DATA.downloadMsg = "2023-10 : " + url.toString();
            return -1;
        }

        try {
            // Double the usual connect timeout, 10 s.
            con.setConnectTimeout(TIME_OUT_CONNECTION * 2);
            con.setRequestMethod("GET");
            con.setRequestProperty("Range", "bytes=" + String.valueOf(currentProgress) + "-");
        } catch (ProtocolException e) {
            e.printStackTrace();
            ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
            ac.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
            ac.DOWNLOAD_REQ_DATA.downloadMsg = "2023-11 : " + url.toString();
            return -1;
        }

        try {
            // This call sends the request, and the status code is only logged. A 4xx or 5xx answer
            // is not turned away at this point.
            int resCode = con.getResponseCode();
            Lib.log("code:" + resCode);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // getContentLength returns an int, which is -1 when the length is unknown or too large for
        // an int, and it is widened to long here.
        totLength = con.getContentLength();
        ac.DOWNLOAD_REQ_DATA.fileSize = totLength + currentProgress;
        ac.DOWNLOAD_REQ_DATA.totalSize = totLength + currentProgress;
        ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
        ac.DOWNLOAD_REQ_DATA.downloadResult = 4;

        try {
            ac.DOWNLOAD_LISTENER.onGetFileInformation(ac.DOWNLOAD_REQ_DATA.downloadID,
                    ac.DOWNLOAD_REQ_DATA.downloadStatus,
                    ac.DOWNLOAD_REQ_DATA.downloadResult,
                    totLength, -1, -1, -1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        if (totLength > 0) { // 진행할 데이타가 있는 경우.

            int len;
            byte[] buf = new byte[1024];
            BufferedInputStream bis = null;
            try {
                bis = new BufferedInputStream(con.getInputStream());
                while ((len = bis.read(buf, 0, buf.length)) != -1 && mApproveDownload) {
                    raDownFile.write(buf, 0, len);
                    currentProgress += len;

                    try {
                        // With parts, progress carries the part count and the 1-based index the
                        // caller passed, so the client can show part i of n. Without parts it
                        // reports 1 of 1.
                        if (ac.DOWNLOAD_REQ_DATA.wbiArrayList != null && ac.DOWNLOAD_REQ_DATA.wbiArrayList.size() > 0) {
                            ac.DOWNLOAD_LISTENER.onUpdateProgress(ac.DOWNLOAD_REQ_DATA.downloadID,
                                    ac.DOWNLOAD_REQ_DATA.wbiArrayList.size(), index, totLength + fileLength, currentProgress);
                        } else {
                            ac.DOWNLOAD_LISTENER.onUpdateProgress(ac.DOWNLOAD_REQ_DATA.downloadID,
                                    1, 1, totLength + fileLength, currentProgress);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    raDownFile.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                // 네트워크 오류로 종료
                ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
                ac.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
                ac.DOWNLOAD_REQ_DATA.downloadMsg = "2023-12 : " + url.toString();
                return -1;
            } finally {
                closeQuietly(bis);
                con.disconnect();
            }

            try {
                raDownFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The on-disk total must equal the server length plus what was already there. For
            // example, 4,096 bytes resumed plus 6,000 received must end at 10,096.
            if ((totLength + fileLength) != currentProgress) {

                // 파일 다운로드 오류
                ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
                ac.DOWNLOAD_REQ_DATA.downloadMsg = "파일 저장 오류";
                return -1;
            }

        } else {
            try {
                raDownFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Here totLength is 0 or -1. A length of 0 matches the bytes on disk and counts as
            // complete, while -1 leaves the sum one short of currentProgress and returns -1.
            if ((totLength + fileLength) != currentProgress) {

                // 네트워크 오류로 종료됨
                ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
                ac.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
                ac.DOWNLOAD_REQ_DATA.downloadMsg = "2023-13 : " + url.toString();
                return -1;
            } else {

                ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                ac.DOWNLOAD_REQ_DATA.downloadResult = 4;
                ac.DOWNLOAD_REQ_DATA.downloadMsg = "";
            }
        }
        return 0;
    }

    /**
     * RandomAccessFile 을 이용한 콘텐츠 파일 다운로드
     */
    private int getContentDataRandomAccessFile(ActiveDownload ac) {
        // Resumable plain download of fileName, used by DownloadAsyncTask when isCert is neither 1
        // nor 2. It follows the temp-file variant but creates the file itself, sends no auth
        // headers, and records filePath before connecting, so after a failure filePath names the
        // partial file.
        long currentProgress = 0; // 이어 받기 포인터
        long totLength = 0; // 콘텐츠 총 길이

        if (!mApproveDownload) {
            ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            ac.DOWNLOAD_REQ_DATA.downloadResult = 2;
            return -1;
        }

        File downDir = ContentFileManager.getInstance(this)
                .makeSubDirectory(ac.DOWNLOAD_REQ_DATA.siteID,
                        ac.DOWNLOAD_REQ_DATA.userID, ac.DOWNLOAD_REQ_DATA.courseID);

        File downFile = ContentFileManager.getInstance(DownloadService4.this)
                .makeFile(downDir, ac.DOWNLOAD_REQ_DATA.lectureID,
                        ContentFileManager.getInstance(DownloadService4.this)
                                .parseFileName(ac.DOWNLOAD_REQ_DATA.fileName, false),
                        ac.DOWNLOAD_REQ_DATA.videoQuality, false);
        if (downFile == null) {
            ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
            ac.DOWNLOAD_REQ_DATA.downloadMsg = "파일 생성 오류";
            return -1;
        }
        ac.DOWNLOAD_REQ_DATA.filePath = downFile.getPath();

        RandomAccessFile raDownFile = null;
        long fileLength;
        try {
            raDownFile = new RandomAccessFile(downFile, "rw");
            fileLength = raDownFile.length();
            raDownFile.seek(fileLength);

            currentProgress = fileLength;

        } catch (IOException e1) {
            e1.printStackTrace();
            ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
            ac.DOWNLOAD_REQ_DATA.downloadMsg = "파일 생성 오류";
            return -1;
        }

        if (!mApproveDownload) {
            closeQuietly(raDownFile);
            ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            ac.DOWNLOAD_REQ_DATA.downloadResult = 2;
            return -1;
        }

        URL url = null;
        HttpURLConnection con = null;
        try {
            url = new URL(ac.DOWNLOAD_REQ_DATA.fileName);
            con = (HttpURLConnection) url.openConnection();
        } catch (Exception e) {
            e.printStackTrace();
            closeQuietly(raDownFile);
            ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
            ac.DOWNLOAD_REQ_DATA.downloadMsg = "콘텐츠 주소 오류";
            return -1;
        }

        if (con == null) {
            ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
            ac.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
            ac.DOWNLOAD_REQ_DATA.downloadMsg = "2023-14 : " + url.toString();
            return -1;
        }

        try {
            con.setConnectTimeout(TIME_OUT_CONNECTION);
            con.setRequestMethod("GET");
            // Ranges from the current length. For an empty file this is bytes=0-, which requests
            // the whole file.
            con.setRequestProperty("Range", "bytes=" + String.valueOf(currentProgress) + "-");
        } catch (ProtocolException e) {
            e.printStackTrace();
            ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
            ac.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
            ac.DOWNLOAD_REQ_DATA.downloadMsg = "2023-15 : " + e.getMessage();
            return -1;
        }

        // Parses the header as a long, unlike the int-based getContentLength used by the temp-file
        // variant.
        totLength = getContentsLength(con);
        ac.DOWNLOAD_REQ_DATA.fileSize = totLength + currentProgress;
        ac.DOWNLOAD_REQ_DATA.totalSize = totLength + currentProgress;
        ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
        ac.DOWNLOAD_REQ_DATA.downloadResult = 4;

        try {
            ac.DOWNLOAD_LISTENER.onGetFileInformation(ac.DOWNLOAD_REQ_DATA.downloadID,
                    ac.DOWNLOAD_REQ_DATA.downloadStatus,
                    ac.DOWNLOAD_REQ_DATA.downloadResult, totLength, -1, -1, -1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        if (totLength > 0) { // 진행할 데이타가 있는 경우.

            int len;
            byte[] buf = new byte[1024];
            BufferedInputStream bis = null;
            try {
                bis = new BufferedInputStream(con.getInputStream());
                while ((len = bis.read(buf, 0, buf.length)) != -1 && mApproveDownload) {
                    raDownFile.write(buf, 0, len);
                    currentProgress += len;

                    try {
                        ac.DOWNLOAD_LISTENER.onUpdateProgress(ac.DOWNLOAD_REQ_DATA.downloadID,
                                1, 1, totLength + fileLength, currentProgress);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    raDownFile.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                // 네트워크 오류로 종료
                ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
                ac.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
                ac.DOWNLOAD_REQ_DATA.downloadMsg = "2023-16 : " + url.toString();
                return -1;
            } finally {
                closeQuietly(bis);
                con.disconnect();
            }

            try {
                raDownFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if ((totLength + fileLength) != currentProgress) {

                // 파일 다운로드 오류
                ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
                ac.DOWNLOAD_REQ_DATA.downloadMsg = "파일 저장 오류";
                return -1;
            }

        } else {
            try {
                raDownFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Same rule as the temp-file variant: 0 bytes remaining counts as complete, and -1
            // fails.
            if ((totLength + fileLength) != currentProgress) {

                // 네트워크 오류로 종료됨
                ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
                ac.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
                ac.DOWNLOAD_REQ_DATA.downloadMsg = "2023-17 : " + url.toString();
                return -1;
            } else {

                ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                ac.DOWNLOAD_REQ_DATA.downloadResult = 4;
                ac.DOWNLOAD_REQ_DATA.downloadMsg = "";
            }
        }
        return 0;
    }

    /**
     * RandomAccessFile 을 이용한 콘텐츠 파일 다운로드( 자막 추가용 )
     */
    private int getContentDataRandomAccessFile2(ActiveDownload ac) {
        // Works in two modes. When wbiArrayList has entries, every part from wbiCurrentItem onward
        // goes into its own file named through makeFileFullPath, and its path is kept in wbi.path;
        // the first failing part returns -1 and later parts are not tried. Without parts it
        // behaves like getContentDataRandomAccessFile on fileName.
        long currentProgress = 0; // 이어 받기 포인터
        long totLength = 0; // 콘텐츠 총 길이

        if (!mApproveDownload) {
            ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            ac.DOWNLOAD_REQ_DATA.downloadResult = 2;
            return -1;
        }

        File downDir = ContentFileManager.getInstance(this)
                .makeSubDirectory(ac.DOWNLOAD_REQ_DATA.siteID,
                        ac.DOWNLOAD_REQ_DATA.userID, ac.DOWNLOAD_REQ_DATA.courseID);

        // wbiCurrentItem is used as the 0-based index to start from, so parts before it are not
        // fetched again.
        if (ac.DOWNLOAD_REQ_DATA.wbiArrayList != null && ac.DOWNLOAD_REQ_DATA.wbiArrayList.size() > 0) {
            int wbiCurrentItem = ac.DOWNLOAD_REQ_DATA.wbiCurrentItem;
            for (int i = wbiCurrentItem; i < ac.DOWNLOAD_REQ_DATA.wbiArrayList.size(); i++) {
                Wbi wbi = ac.DOWNLOAD_REQ_DATA.wbiArrayList.get(i);

                try {
                    // Waits 600 ms before each part. An interrupt, such as the one cancel(true)
                    // sends, only ends the wait early and the loop continues.
                    Thread.sleep(600);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                File downFile = null;
                try {
                    downFile = ContentFileManager.getInstance(DownloadService4.this)
                            .makeFileFullPath(downDir, ac.DOWNLOAD_REQ_DATA.lectureID, wbi.id,
                                    (ac.DOWNLOAD_REQ_DATA.isCert == 1 ? true : false), false);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // If makeFileFullPath threw, downFile is still null and the job ends here with a
                // file error.
                if (downFile == null) {
                    ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                    ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
                    ac.DOWNLOAD_REQ_DATA.downloadMsg = "파일 생성 오류";
                    return -1;
                }
                // Recorded before downloading, so a failed part still carries its path.
                wbi.path = downFile.getPath();

                RandomAccessFile raDownFile = null;
                long fileLength;
                try {
                    raDownFile = new RandomAccessFile(downFile, "rw");
                    fileLength = raDownFile.length();
                    raDownFile.seek(fileLength);

                    // Each part resumes from its own file length, independently of the other
                    // parts.
                    currentProgress = fileLength;

                } catch (IOException e1) {
                    e1.printStackTrace();
                    ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                    ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
                    ac.DOWNLOAD_REQ_DATA.downloadMsg = "파일 생성 오류";
                    return -1;
                }

                if (!mApproveDownload) {
                    closeQuietly(raDownFile);
                    ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                    ac.DOWNLOAD_REQ_DATA.downloadResult = 2;
                    return -1;
                }

                URL url = null;
                HttpURLConnection con = null;
                try {
                    url = new URL(wbi.url);
                    con = (HttpURLConnection) url.openConnection();
                } catch (Exception e) {
                    e.printStackTrace();
                    closeQuietly(raDownFile);
                    ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                    ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
                    ac.DOWNLOAD_REQ_DATA.downloadMsg = "콘텐츠 주소 오류";
                    return -1;
                }

                if (con == null) {
                    ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                    ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
                    ac.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
                    ac.DOWNLOAD_REQ_DATA.downloadMsg = "2023-18 : " + url.toString();
                    return -1;
                }

                try {
                    con.setConnectTimeout(TIME_OUT_CONNECTION);
                    con.setRequestMethod("GET");
                    con.setRequestProperty("Range", "bytes=" + String.valueOf(currentProgress) + "-");
                } catch (ProtocolException e) {
                    e.printStackTrace();
                    ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                    ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
                    ac.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
                    ac.DOWNLOAD_REQ_DATA.downloadMsg = "2023-19 : " + url.toString();
                    return -1;
                }

                totLength = getContentsLength(con);
                // fileSize and totalSize describe only the current part and are overwritten for
                // each one.
                ac.DOWNLOAD_REQ_DATA.fileSize = totLength + currentProgress;
                ac.DOWNLOAD_REQ_DATA.totalSize = totLength + currentProgress;
                ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                ac.DOWNLOAD_REQ_DATA.downloadResult = 4;

                try {
                    ac.DOWNLOAD_LISTENER.onGetFileInformation(ac.DOWNLOAD_REQ_DATA.downloadID,
                            ac.DOWNLOAD_REQ_DATA.downloadStatus,
                            ac.DOWNLOAD_REQ_DATA.downloadResult,
                            totLength, -1, -1, -1);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                if (totLength > 0) { // 진행할 데이타가 있는 경우.

                    int len;
                    byte[] buf = new byte[1024];
                    BufferedInputStream bis = null;
                    try {
                        bis = new BufferedInputStream(con.getInputStream());
                        while ((len = bis.read(buf, 0, buf.length)) != -1 && mApproveDownload) {
                            raDownFile.write(buf, 0, len);
                            currentProgress += len;

                            try {
                                // Passes the 0-based loop index i as the part position, with the
                                // list size as the count.
                                ac.DOWNLOAD_LISTENER.onUpdateProgress(ac.DOWNLOAD_REQ_DATA.downloadID,
                                        ac.DOWNLOAD_REQ_DATA.wbiArrayList.size(), i, totLength + fileLength, currentProgress);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        try {
                            raDownFile.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }

                        // 네트워크 오류로 종료
                        ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                        ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
                        ac.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
                        ac.DOWNLOAD_REQ_DATA.downloadMsg = "2023-20 : " + url.toString();
                        return -1;
                    } finally {
                        closeQuietly(bis);
                        con.disconnect();
                    }

                    try {
                        raDownFile.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if ((totLength + fileLength) != currentProgress) {

                        // 파일 다운로드 오류
                        ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                        ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
                        ac.DOWNLOAD_REQ_DATA.downloadMsg = "파일 저장 오류";
                        return -1;
                    }

                } else {
                    try {
                        raDownFile.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if ((totLength + fileLength) != currentProgress) {

                        // 네트워크 오류로 종료됨
                        ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                        ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
                        ac.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
                        ac.DOWNLOAD_REQ_DATA.downloadMsg = "2023-21 : " + url.toString();
                        return -1;
                    } else {

                        ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                        ac.DOWNLOAD_REQ_DATA.downloadResult = 4;
                        ac.DOWNLOAD_REQ_DATA.downloadMsg = "";
                    }
                }
            }
        } else {

            // Single-file branch, with the same steps as getContentDataRandomAccessFile.
            File downFile = ContentFileManager.getInstance(DownloadService4.this)
                    .makeFile(downDir, ac.DOWNLOAD_REQ_DATA.lectureID,
                            ContentFileManager.getInstance(DownloadService4.this)
                                    .parseFileName(ac.DOWNLOAD_REQ_DATA.fileName, false),
                            ac.DOWNLOAD_REQ_DATA.videoQuality, false);
            if (downFile == null) {
                ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
                ac.DOWNLOAD_REQ_DATA.downloadMsg = "파일 생성 오류";
                return -1;
            }
            ac.DOWNLOAD_REQ_DATA.filePath = downFile.getPath();

            RandomAccessFile raDownFile = null;
            long fileLength;
            try {
                raDownFile = new RandomAccessFile(downFile, "rw");
                fileLength = raDownFile.length();
                raDownFile.seek(fileLength);

                currentProgress = fileLength;

            } catch (IOException e1) {
                e1.printStackTrace();
                ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
                ac.DOWNLOAD_REQ_DATA.downloadMsg = "파일 생성 오류";
                return -1;
            }

            if (!mApproveDownload) {
                closeQuietly(raDownFile);
                ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                ac.DOWNLOAD_REQ_DATA.downloadResult = 2;
                return -1;
            }

            URL url = null;
            HttpURLConnection con = null;
            try {
                url = new URL(ac.DOWNLOAD_REQ_DATA.fileName);
                con = (HttpURLConnection) url.openConnection();
            } catch (Exception e) {
                e.printStackTrace();
                closeQuietly(raDownFile);
                ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
                ac.DOWNLOAD_REQ_DATA.downloadMsg = "콘텐츠 주소 오류";
                return -1;
            }

            if (con == null) {
                ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
                ac.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
                ac.DOWNLOAD_REQ_DATA.downloadMsg = "2023-22 : " + url.toString();
                return -1;
            }

            try {
                con.setConnectTimeout(TIME_OUT_CONNECTION);
                con.setRequestMethod("GET");
                con.setRequestProperty("Range", "bytes=" + String.valueOf(currentProgress) + "-");
            } catch (ProtocolException e) {
                e.printStackTrace();
                ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
                ac.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
                ac.DOWNLOAD_REQ_DATA.downloadMsg = "2023-23 : " + e.getMessage();
                return -1;
            }

            totLength = getContentsLength(con);
            ac.DOWNLOAD_REQ_DATA.fileSize = totLength + currentProgress;
            ac.DOWNLOAD_REQ_DATA.totalSize = totLength + currentProgress;
            ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            ac.DOWNLOAD_REQ_DATA.downloadResult = 4;

            try {
                ac.DOWNLOAD_LISTENER.onGetFileInformation(ac.DOWNLOAD_REQ_DATA.downloadID,
                        ac.DOWNLOAD_REQ_DATA.downloadStatus,
                        ac.DOWNLOAD_REQ_DATA.downloadResult, totLength, -1, -1, -1);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            if (totLength > 0) { // 진행할 데이타가 있는 경우.

                int len;
                byte[] buf = new byte[1024];
                BufferedInputStream bis = null;
                try {
                    bis = new BufferedInputStream(con.getInputStream());
                    while ((len = bis.read(buf, 0, buf.length)) != -1 && mApproveDownload) {
                        raDownFile.write(buf, 0, len);
                        currentProgress += len;

                        try {
                            ac.DOWNLOAD_LISTENER.onUpdateProgress(ac.DOWNLOAD_REQ_DATA.downloadID,
                                    1, 1, totLength + fileLength, currentProgress);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    try {
                        raDownFile.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }

                    // 네트워크 오류로 종료
                    ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                    ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
                    ac.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
                    ac.DOWNLOAD_REQ_DATA.downloadMsg = "2023-24 : " + url.toString();
                    return -1;
                } finally {
                    closeQuietly(bis);
                    con.disconnect();
                }

                try {
                    raDownFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if ((totLength + fileLength) != currentProgress) {

                    // 파일 다운로드 오류
                    ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                    ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
                    ac.DOWNLOAD_REQ_DATA.downloadMsg = "파일 저장 오류";
                    return -1;
                }

            } else {
                try {
                    raDownFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if ((totLength + fileLength) != currentProgress) {

                    // 네트워크 오류로 종료됨
                    ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                    ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
                    ac.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
                    ac.DOWNLOAD_REQ_DATA.downloadMsg = "2023-25 : " + url.toString();
                    return -1;
                } else {

                    ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                    ac.DOWNLOAD_REQ_DATA.downloadResult = 4;
                    ac.DOWNLOAD_REQ_DATA.downloadMsg = "";
                }
            }
        }
        return 0;
    }

    /**
     * RandomAccessFile 을 이용한 콘텐츠 파일 다운로드( 전체 인증용 )
     */
    private int getContentDataRandomAccessFile3(ActiveDownload ac) {
        // Used by ResumeAsyncTask for every isCert value other than 1. For each part, or the
        // single file, it builds a file name, then either makes a certificate, downloads into a
        // .tmp file and has mDRM encode it into the .mp4 (when isCert is 2), or downloads straight
        // into the .mp4. A failure returns -1; on success filePath names the last file processed.
        int result = 0;

        if (!mApproveDownload) {
            ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            ac.DOWNLOAD_REQ_DATA.downloadResult = 2;
            return -1;
        }

        // 콘텐츠 저장 경로
        String fullDirPathName = ContentFileManager.getInstance(getApplicationContext())
                .getFullDirString(ac.DOWNLOAD_REQ_DATA.siteID,
                        ac.DOWNLOAD_REQ_DATA.userID, ac.DOWNLOAD_REQ_DATA.courseID);

        // 웹비티 리스트가 있는지
        if (ac.DOWNLOAD_REQ_DATA.wbiArrayList != null && ac.DOWNLOAD_REQ_DATA.wbiArrayList.size() > 0) {
            // progress reports part i as i + 1, and that is what comes back here
            int wbiCurrentItem = Math.max(ac.DOWNLOAD_REQ_DATA.wbiCurrentItem - 1, 0);

            // 웹비티 갯수만큼 파일을 만든다.
            for (int i = wbiCurrentItem; i < ac.DOWNLOAD_REQ_DATA.wbiArrayList.size(); i++) {
                // For example, a wbiCurrentItem of 3 restarts at index 2, the part that was
                // reported as 3. A value of 0 or 1 starts at index 0.
                Wbi wbi = ac.DOWNLOAD_REQ_DATA.wbiArrayList.get(i);

                try {
                    Thread.sleep(600);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The name comes from lectureID and the part id, with quality left null. The same
                // base supplies both the .tmp download name and the encoded .mp4 name.
                String intacctFileName = ContentFileManager.getInstance(getApplicationContext())
                        .getFileNameString(ac.DOWNLOAD_REQ_DATA.lectureID, wbi.id, null, true);

                String fileNameTempMedia = intacctFileName + ".tmp";
                String fileNameEncode = intacctFileName + ".mp4";

                File downDir = ContentFileManager.getInstance(DownloadService4.this)
                        .makeDirs(fullDirPathName);

                int ret;
                // A certificate is made for each part and keyed to that part's .mp4 path. It has
                // to exist before encorderToFile reads it.
                if (ac.DOWNLOAD_REQ_DATA.isCert == 2) { // 인증가능 콘텐츠입니다.

                    // 인증서 생성
                    ret = makeCertificate(ac, fullDirPathName, fileNameEncode);
                    if (ret != 0) {
                        try {
                            // On failure, this forwards the status, result, message and code that
                            // makeCertificate left, together with certificateMsg as last set, and
                            // then breaks with -1.
                            ac.DOWNLOAD_LISTENER.onNotifyStatus(ac.DOWNLOAD_REQ_DATA.downloadID,
                                    ac.DOWNLOAD_REQ_DATA.downloadStatus,
                                    ac.DOWNLOAD_REQ_DATA.downloadResult,
                                    ac.DOWNLOAD_REQ_DATA.downloadMsg, ret,
                                    ac.DOWNLOAD_REQ_DATA.certificateMsg);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        result = -1;
                        break;
                    }
                    try {
                        // Success is announced with result 4 and code 0 before any media bytes
                        // arrive.
                        ac.DOWNLOAD_LISTENER.onNotifyStatus(ac.DOWNLOAD_REQ_DATA.downloadID,
                                ac.DOWNLOAD_REQ_DATA.downloadStatus,
                                4,
                                ac.DOWNLOAD_REQ_DATA.downloadMsg, ret, null);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                    ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                    ac.DOWNLOAD_REQ_DATA.downloadResult = 4;
                    ac.DOWNLOAD_REQ_DATA.createTime = System.currentTimeMillis() / 1000L;
                    if (ac.DOWNLOAD_LISTENER != null) {
                        try {
                            ac.DOWNLOAD_LISTENER.onGetFileInformation(ac.DOWNLOAD_REQ_DATA.downloadID,
                                    ac.DOWNLOAD_REQ_DATA.downloadStatus,
                                    ac.DOWNLOAD_REQ_DATA.downloadResult, -1,
                                    ac.DOWNLOAD_REQ_DATA.createTime, -1, -1);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }

                    // The temporary file sits beside the final .mp4 in fullDirPathName. Its name
                    // is the one passed as the second encorderToFile argument, so the two must
                    // match.
                    File downFile = ContentFileManager.getInstance(DownloadService4.this)
                            .makeFile(downDir, fileNameTempMedia, true);

                    // 콘텐츠 다운로드
                    ret = getContentDataRandomAccessTempFile(ac, i + 1, wbi.url, downFile);
                    if (ret != 0) {
                        result = -1;
                        break;
                    }

                    // The arguments are the certificate path as makeCertificate wrote it, the
                    // downloaded .tmp and the .mp4 to produce. A non-zero code fails the job and
                    // leaves the .tmp in place.
                    ret = mDRM.encorderToFile(
                            LibZoneDRM.SAVE_CERT_FOLDER + "/zcertificate" + fullDirPathName + "/" + fileNameEncode,
                            fullDirPathName + "/" + fileNameTempMedia,
                            fullDirPathName + "/" + fileNameEncode
                    );

                    try {
                        // Waits 600 ms after encoding before the result is acted on.
                        Thread.sleep(600);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (ret == 0) {
                        ac.DOWNLOAD_REQ_DATA.filePath = fullDirPathName + "/" + fileNameEncode;
                        // Each part records its own encoded path. filePath is overwritten on every
                        // pass, so after the loop it names the last part.
                        wbi.path = ac.DOWNLOAD_REQ_DATA.filePath;

                        // 임시 파일 삭제
                        ContentFileManager.getInstance(DownloadService4.this)
                                .deleteFile(downFile.getPath());
                    } else {
                        result = -1;
                        break;
                    }

                } else {
                    // A part without a certificate reports file information and downloads directly
                    // under the .mp4 name.
                    ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                    ac.DOWNLOAD_REQ_DATA.downloadResult = 4;
                    ac.DOWNLOAD_REQ_DATA.createTime = System.currentTimeMillis() / 1000L;
                    if (ac.DOWNLOAD_LISTENER != null) {
                        try {
                            ac.DOWNLOAD_LISTENER.onGetFileInformation(ac.DOWNLOAD_REQ_DATA.downloadID,
                                    ac.DOWNLOAD_REQ_DATA.downloadStatus,
                                    ac.DOWNLOAD_REQ_DATA.downloadResult, -1,
                                    ac.DOWNLOAD_REQ_DATA.createTime, -1, -1);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    File downFile = ContentFileManager.getInstance(DownloadService4.this)
                            .makeFile(downDir, fileNameEncode, true);

                    // 콘텐츠 다운로드
                    ret = getContentDataRandomAccessTempFile(ac, i + 1, wbi.url, downFile);
                    if (ret != 0) {
                        result = -1;
                        break;
                    }

                    ac.DOWNLOAD_REQ_DATA.filePath = fullDirPathName + "/" + fileNameEncode;
                    wbi.path = ac.DOWNLOAD_REQ_DATA.filePath;
                }
            }

        } else {

            // Single file with isCert 2: the name is built from lecture, fileName and quality, and
            // the steps match the part loop except that a failure just sets result to -1.
            if (ac.DOWNLOAD_REQ_DATA.isCert == 2) {

                String intacctFileName = ContentFileManager.getInstance(getApplicationContext())
                        .getFileNameString(ac.DOWNLOAD_REQ_DATA.lectureID,
                                ac.DOWNLOAD_REQ_DATA.fileName, ac.DOWNLOAD_REQ_DATA.videoQuality, false);
                String intacctCert = intacctFileName + ".cert";
                String fileNameTempMedia = intacctFileName + ".tmp";
                String fileNameEncode = intacctFileName + ".mp4";
                String certificateFilePath = fullDirPathName;

                // 인증서 생성
                int ret;
                ret = makeCertificate(ac, certificateFilePath, fileNameEncode);
                if (ret != 0) {
                    try {
                        ac.DOWNLOAD_LISTENER.onNotifyStatus(ac.DOWNLOAD_REQ_DATA.downloadID,
                                ac.DOWNLOAD_REQ_DATA.downloadStatus,
                                ac.DOWNLOAD_REQ_DATA.downloadResult,
                                ac.DOWNLOAD_REQ_DATA.downloadMsg, ret,
                                ac.DOWNLOAD_REQ_DATA.certificateMsg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    result = -1;
                } else {

                    try {
                        ac.DOWNLOAD_LISTENER.onNotifyStatus(ac.DOWNLOAD_REQ_DATA.downloadID,
                                ac.DOWNLOAD_REQ_DATA.downloadStatus,
                                4,
                                ac.DOWNLOAD_REQ_DATA.downloadMsg, ret, null);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                    ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                    ac.DOWNLOAD_REQ_DATA.downloadResult = 4;
                    ac.DOWNLOAD_REQ_DATA.createTime = System.currentTimeMillis() / 1000L;
                    if (ac.DOWNLOAD_LISTENER != null) {
                        try {
                            ac.DOWNLOAD_LISTENER.onGetFileInformation(ac.DOWNLOAD_REQ_DATA.downloadID,
                                    ac.DOWNLOAD_REQ_DATA.downloadStatus,
                                    ac.DOWNLOAD_REQ_DATA.downloadResult, -1,
                                    ac.DOWNLOAD_REQ_DATA.createTime, -1, -1);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }

                    File downDir = ContentFileManager.getInstance(DownloadService4.this)
                            .makeDirs(fullDirPathName);

                    File downFile = ContentFileManager.getInstance(DownloadService4.this)
                            .makeFile(downDir, fileNameTempMedia, true);

                    // 콘텐츠 다운로드
                    ret = getContentDataRandomAccessTempFile(ac, -1, null, downFile);
                    if (ret != 0) {
                        result = -1;
                    } else {

                        ret = mDRM.encorderToFile(
                                LibZoneDRM.SAVE_CERT_FOLDER + "/zcertificate" + fullDirPathName + "/" + fileNameEncode,
                                fullDirPathName + "/" + fileNameTempMedia,
                                fullDirPathName + "/" + fileNameEncode
                        );

                        try {
                            Thread.sleep(600);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        if (ret == 0) {
                            ac.DOWNLOAD_REQ_DATA.filePath = fullDirPathName + "/" + fileNameEncode;

                            // 임시 파일 삭제
                            ContentFileManager.getInstance(DownloadService4.this)
                                    .deleteFile(downFile.getPath());
                        } else {
                            result = -1;
                        }
                    }
                }
            } else {
                // Single file without a certificate: it downloads straight to the .mp4, and
                // filePath is set only on success.
                String intacctFileName = ContentFileManager.getInstance(getApplicationContext())
                        .getFileNameString(ac.DOWNLOAD_REQ_DATA.lectureID,
                                ac.DOWNLOAD_REQ_DATA.fileName, ac.DOWNLOAD_REQ_DATA.videoQuality, false);
                String fileNameEncode = intacctFileName + ".mp4";

                File downDir = ContentFileManager.getInstance(DownloadService4.this)
                        .makeDirs(fullDirPathName);

                File downFile = ContentFileManager.getInstance(DownloadService4.this)
                        .makeFile(downDir, fileNameEncode, true);

                // 콘텐츠 다운로드
                int ret;
                ret = getContentDataRandomAccessTempFile(ac, -1, null, downFile);
                if (ret != 0) {
                    result = -1;
                } else {

                    ac.DOWNLOAD_REQ_DATA.filePath = fullDirPathName + "/" + fileNameEncode;
                }
            }
        }

        return result;
    }

    /**
     * 인증 서버 주소를 거쳐 콘텐츠 파일을 내려받는다.
     */
    private int getRedirectContentData(String strUrl, ActiveDownload ac) {
        // Fetches the whole media in one authenticated GET to strUrl + fileName; DownloadAsyncTask
        // runs it after downloadCertificate. It truncates the local file and succeeds only when
        // the byte count matches Content-Length. filePath is not changed here, so the path stored
        // later is the one downloadCertificate set, with .mp4 added if sendCertInfo(false) ran.
        long currentProgress = 0; // 이어 받기 포인터
        long totLength = 0; // 콘텐츠 총 길이

        if (!mApproveDownload) {
            ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            ac.DOWNLOAD_REQ_DATA.downloadResult = 2;
            return -1;
        }

        URL url = null;
        HttpURLConnection con = null;
        try {
            url = new URL(strUrl + ac.DOWNLOAD_REQ_DATA.fileName);
            con = (HttpURLConnection) url.openConnection();
        } catch (Exception e) {
            e.printStackTrace();
            ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
            ac.DOWNLOAD_REQ_DATA.downloadMsg = "콘텐츠 주소 오류";
            return -1;
        }

        if (con == null) {
            ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
            ac.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
            ac.DOWNLOAD_REQ_DATA.downloadMsg = "2023-26 : " + url.toString();
            return -1;
        }

        try {
            con.setConnectTimeout(TIME_OUT_CONNECTION);
            con.setRequestMethod("GET");
            con.setRequestProperty(HEADER_CLIENT_ID, ac.DOWNLOAD_REQ_DATA.siteID);
            con.setRequestProperty(HEADER_USER_ID, ac.DOWNLOAD_REQ_DATA.userID);
            con.setRequestProperty(HEADER_USER_PW, "");
            con.setRequestProperty(HEADER_FILE_NAME, ac.DOWNLOAD_REQ_DATA.fileName);
            con.setRequestProperty(HEADER_USER_KEY, ac.DOWNLOAD_REQ_DATA.userKey);
            con.setRequestProperty(HEADER_ETC_INFO, ac.DOWNLOAD_REQ_DATA.etcInfo);
            con.setRequestProperty(HEADER_DEVICE_INFO, Lib.getDeviceUUID(getApplicationContext()));

            try {
                String userAgent = "android" + "/" + Build.VERSION.SDK_INT + "/" + getPackageName()
                        + "/" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + "/" + Lib.getModelName();
                con.setRequestProperty(HEADER_APPLICATION, userAgent);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            con.setRequestProperty(HEADER_AUTH_VERSION, "1");
        } catch (ProtocolException e) {
            e.printStackTrace();
            ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
            ac.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
            ac.DOWNLOAD_REQ_DATA.downloadMsg = "2023-27 : " + e.getMessage();
            return -1;
        }

        totLength = getContentsLength(con);
        ac.DOWNLOAD_REQ_DATA.fileSize = totLength;
        ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
        ac.DOWNLOAD_REQ_DATA.downloadResult = 4;

        try {
            ac.DOWNLOAD_LISTENER.onGetFileInformation(ac.DOWNLOAD_REQ_DATA.downloadID,
                    ac.DOWNLOAD_REQ_DATA.downloadStatus,
                    ac.DOWNLOAD_REQ_DATA.downloadResult, totLength, -1, -1, -1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Progress starts from zero because no Range header is sent. Any earlier partial copy is
        // overwritten.
        currentProgress = 0L;

        File downDir = null;
        File downFile = null;
        FileOutputStream fos = null;

        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;

        downDir = ContentFileManager.getInstance(DownloadService4.this)
                .makeSubDirectory(ac.DOWNLOAD_REQ_DATA.siteID,
                        ac.DOWNLOAD_REQ_DATA.userID, ac.DOWNLOAD_REQ_DATA.courseID);

        int len;
        byte[] buf = new byte[SIZE_BUFFER_TEMP];
        try {
            downFile = ContentFileManager.getInstance(DownloadService4.this)
                    .makeFile(downDir, ac.DOWNLOAD_REQ_DATA.lectureID,
                            ContentFileManager.getInstance(DownloadService4.this)
                                    .parseFileName(ac.DOWNLOAD_REQ_DATA.fileName, true),
                            ac.DOWNLOAD_REQ_DATA.videoQuality, true);

            // The false argument truncates, so bytes from an interrupted earlier attempt are
            // discarded.
            fos = new FileOutputStream(downFile, false);
            bis = new BufferedInputStream(con.getInputStream());
            bos = new BufferedOutputStream(fos, SIZE_BUFFER_TEMP);

            // Each read is written and reported as part 1 of 1. A cleared flag ends the loop and
            // is caught by the cancellation check below.
            while ((len = bis.read(buf, 0, buf.length)) != -1 && mApproveDownload) {
                bos.write(buf, 0, len);
                currentProgress += len;

                try {
                    ac.DOWNLOAD_LISTENER.onUpdateProgress(ac.DOWNLOAD_REQ_DATA.downloadID,
                            1, 1, totLength, currentProgress);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

        } catch (IOException e) {

            e.printStackTrace();
            ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
        } finally {
            try {
                if (bos != null) {
                    bos.flush();
                    bos.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // 취소로 종료된 경우.
        if (!mApproveDownload) {
            // Cancellation is reported as result 2 and takes precedence over the size comparison.
            ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            ac.DOWNLOAD_REQ_DATA.downloadResult = 2;
            return -1;
        }

        // With no Content-Length, totLength is -1, which never equals a byte count, so such
        // responses end as a network error.
        if (totLength != currentProgress) {
            ac.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            ac.DOWNLOAD_REQ_DATA.downloadResult = 1;
            ac.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
            ac.DOWNLOAD_REQ_DATA.downloadMsg = "2023-28 : " + url.toString();
            return -1;
        }

        return 0;
    }

    /**
     * 자막데이타 받아옴
     */
    private void getSubtitlesData(ActiveDownload ac) {
        // Downloads each subtitle URL into the course directory, naming the file after the URL's
        // last path segment, and stores the local path on the subtitle entry. Entries that fail
        // before reading, or report no length, are skipped and get no path. Entries that fail
        // while writing, or whose name resolves outside the directory, are removed from the list,
        // and the job's status is left unchanged.
        int i;

        if (!mApproveDownload) {
            return;
        }

        // size() is read again on every pass because the loop may remove entries.
        for (i = 0; i < ac.DOWNLOAD_REQ_DATA.arrayListSubtitles.size(); i++) {

            URL url = null;
            HttpURLConnection con = null;
            try {
                url = new URL(ac.DOWNLOAD_REQ_DATA.arrayListSubtitles.get(i).subtitlesURL);
                con = (HttpURLConnection) url.openConnection();

                if (con == null) {
                    continue;
                }
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }

            try {
                con.setConnectTimeout(5000);
                con.setRequestMethod("GET");
            } catch (ProtocolException e) {
                e.printStackTrace();
                continue;
            }

            // getContentLength is -1 when the server sends no usable length, and such subtitles
            // are skipped. The call also sends the request.
            long totLength = con.getContentLength();
            if (totLength < 0) {
                continue;
            }

            File downDir = ContentFileManager.getInstance(DownloadService4.this)
                    .makeSubDirectory(ac.DOWNLOAD_REQ_DATA.siteID,
                            ac.DOWNLOAD_REQ_DATA.userID,
                            ac.DOWNLOAD_REQ_DATA.courseID);

            FileOutputStream fos = null;
            BufferedOutputStream bos = null;
            int len;
            byte[] buf = new byte[1024];
            try {
                // resolveChildFile throws an IOException for a segment such as "../x.srt" that
                // resolves outside downDir, which sends the entry to the removal below.
                File subtitleFile = resolveChildFile(downDir, Uri.parse(ac.DOWNLOAD_REQ_DATA
                        .arrayListSubtitles.get(i).subtitlesURL).getLastPathSegment());
                // The path is recorded before writing, but an entry that then fails is removed
                // together with its path.
                ac.DOWNLOAD_REQ_DATA.arrayListSubtitles.get(i).subtitlesPath
                        = subtitleFile.getPath();
                fos = new FileOutputStream(subtitleFile, false);

                BufferedInputStream bis = new BufferedInputStream(con.getInputStream());
                bos = new BufferedOutputStream(fos, 1024);

                while ((len = bis.read(buf, 0, buf.length)) != -1 && mApproveDownload) {
                    if (!mApproveDownload) {
                        Thread.interrupted();
                        break;
                    }
                    bos.write(buf, 0, len);
                }

            } catch (IOException e) {
                e.printStackTrace();
                // The stream is closed, but the partial file stays on disk.
                closeQuietly(fos);

                ac.DOWNLOAD_REQ_DATA.arrayListSubtitles.remove(i);
                // 삭제된 자리로 당겨진 다음 자막을 다시 처리한다.
                i--;
                continue;
            }

            try {
                // Reached only when writing did not throw, so bos and fos are both non-null here.
                bos.flush();
                bos.close();
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 코스 대표 이미지 가져온다.
     */
    private void getCourseImageBitmap(ActiveDownload ac) {
        // Saves the course image as a file in the course directory and records its path in
        // courseImagePath; the bytes are not decoded. A blank URL, a cleared run flag, a
        // connection error or an unknown length returns silently, and the job's result is left
        // unchanged.
        if (StringUtil.isBlank(ac.DOWNLOAD_REQ_DATA.courseImageURL)) {
            return;
        }

        if (!mApproveDownload) {
            return;
        }

        URL url = null;
        HttpURLConnection con = null;
        try {
            url = new URL(ac.DOWNLOAD_REQ_DATA.courseImageURL);
            con = (HttpURLConnection) url.openConnection();

            if (con == null) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        try {
            con.setConnectTimeout(5000);
            con.setRequestMethod("GET");
        } catch (ProtocolException e) {
            e.printStackTrace();
            return;
        }

        // A length of -1 returns before the directory is created.
        long totLength = con.getContentLength();
        if (totLength < 0) {
            return;
        }

        File downDir = ContentFileManager.getInstance(DownloadService4.this)
                .makeSubDirectory(ac.DOWNLOAD_REQ_DATA.siteID,
                        ac.DOWNLOAD_REQ_DATA.userID,
                        ac.DOWNLOAD_REQ_DATA.courseID);

        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        int len;
        byte[] buf = new byte[1024];
        try {
            // Same containment check as for subtitles. An escaping name throws into the catch, and
            // courseImagePath stays unset.
            File courseImageFile = resolveChildFile(downDir, Uri.parse(ac.DOWNLOAD_REQ_DATA
                    .courseImageURL).getLastPathSegment());
            ac.DOWNLOAD_REQ_DATA.courseImagePath = courseImageFile.getPath();
            fos = new FileOutputStream(courseImageFile, false);

            BufferedInputStream bis = new BufferedInputStream(con.getInputStream());
            bos = new BufferedOutputStream(fos, 1024);

            while ((len = bis.read(buf, 0, buf.length)) != -1 && mApproveDownload) {
                if (!mApproveDownload) {
                    Thread.interrupted();
                    break;
                }
                bos.write(buf, 0, len);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {

            try {
                if (bos != null) {
                    bos.flush();
                    bos.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 섬네일 파일 내려받음
     */
    private void getThumbnailFile(String srcImage, ActiveDownload ac) {
        // Fetches srcImage + fileName with the same auth headers as the media requests and writes
        // it to a file obtained from ThumbnailFileManager, named from the site and the final URL.
        // It does not read the run flag. A failed read deletes the thumbnail file.
        URL url = null;
        HttpURLConnection con = null;
        try {
            url = new URL(srcImage + ac.DOWNLOAD_REQ_DATA.fileName);
            con = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        if (con == null) {
            return;
        }

        try {
            con.setConnectTimeout(TIME_OUT_CONNECTION);
            con.setRequestMethod("GET");
        } catch (ProtocolException e) {
            e.printStackTrace();
            return;
        }

        /****************************************************************/
        /* Header 작성 */
        /****************************************************************/
        try {
            con.setConnectTimeout(TIME_OUT_CONNECTION);
            con.setRequestMethod("GET");
            con.setRequestProperty(HEADER_CLIENT_ID, ac.DOWNLOAD_REQ_DATA.siteID);
            con.setRequestProperty(HEADER_USER_ID, ac.DOWNLOAD_REQ_DATA.userID);
            con.setRequestProperty(HEADER_USER_PW, "");
            con.setRequestProperty(HEADER_FILE_NAME, ac.DOWNLOAD_REQ_DATA.fileName);
            con.setRequestProperty(HEADER_USER_KEY, ac.DOWNLOAD_REQ_DATA.userKey);
            con.setRequestProperty(HEADER_ETC_INFO, ac.DOWNLOAD_REQ_DATA.etcInfo);
            con.setRequestProperty(HEADER_DEVICE_INFO, Lib.getDeviceUUID(getApplicationContext()));

            try {
                String userAgent = "android" + "/" + Build.VERSION.SDK_INT + "/" + getPackageName()
                        + "/" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + "/" + Lib.getModelName();
                con.setRequestProperty(HEADER_APPLICATION, userAgent);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            con.setRequestProperty(HEADER_AUTH_VERSION, "1");
        } catch (ProtocolException e) {
            e.printStackTrace();
            return;
        }

        long totLength = con.getContentLength();
        if (totLength < 0) {
            return;
        }

        // con.getURL() is read after the request has been sent, so it reflects any redirect and
        // the file name follows the final address.
        File thumbnailFile = ThumbnailFileManager.createThumbnailFile(getApplicationContext(),
                ac.DOWNLOAD_REQ_DATA.siteID, con.getURL().toString());

        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        int len;
        byte[] buf = new byte[1024];
        try {

            fos = new FileOutputStream(thumbnailFile, false);

            BufferedInputStream bis = new BufferedInputStream(con.getInputStream());
            bos = new BufferedOutputStream(fos, 1024);

            // Reads to end of stream regardless of the run flag.
            while ((len = bis.read(buf, 0, buf.length)) != -1) {
                bos.write(buf, 0, len);
            }

        } catch (IOException e) {
            e.printStackTrace();

            ThumbnailFileManager.deleteThumbnailFile(thumbnailFile);
            // 네트워크 오류로 종료된 경우.
        } finally {

            try {
                if (bos != null) {
                    bos.flush();
                    bos.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Close helper for early exits. null is ignored, and close errors are only printed.
     */
    private void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves name under dir and throws unless the resulting canonical path lies inside dir's
     * canonical path, so .. and symbolic links are resolved before the comparison. For example,
     * dir /data/c with "sub.srt" gives /data/c/sub.srt and passes, while "../x" gives /data/x and
     * throws. With a null dir, no check is made.
     */
    private File resolveChildFile(File dir, String name) throws IOException {
        File file = new File(dir, name);
        if (dir != null) {
            String basePath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            if (!filePath.startsWith(basePath + File.separator)) {
                throw new IOException("invalid file name: " + name);
            }
        }
        return file;
    }

    /**
     * Returns ten digits: four for the year, then two each for month, day and 24-hour hour.
     * Calendar.MONTH is zero-based, so March, stored as 2, prints as 03.
     */
    private String getFormatDateTime() {
        Calendar cal = Calendar.getInstance();

        int year = cal.get(Calendar.YEAR);
        int mon = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);

        return String.format("%04d%02d%02d%02d", year, mon + 1, day, hour);
    }

    /**
     * Runs on a new thread because the handler calls it on the main thread, where network access
     * is not allowed. The request carries site, user, URL-encoded ext-info (empty when blank),
     * device id, model, OS name and app version as parameters. API 22 and lower use HttpUrlUtil,
     * later versions HttpUtil, and the response is only logged.
     */
    private void sendDownloadCallback(final String url, final String siteID,
                                      final String userID, final String extInfo) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> param = new HashMap<>();
                param.put("site-id", siteID);
                param.put("user-id", userID);
                try {
                    // URLEncoder turns spaces into '+' and percent-encodes reserved characters, so
                    // "a b&c" becomes "a+b%26c". If encoding threw, the map would carry no
                    // ext-info key.
                    param.put("ext-info", URLEncoder.encode(StringUtil.isNotBlank(extInfo) ? extInfo : "", "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                param.put("device-id", Lib.getDeviceUUID(getApplicationContext()));
                param.put("device-model", Lib.getModelName());
                param.put("device-os", "Android");
                param.put("os-version", Lib.getOsName());
                param.put("app-version", Lib.getAppVersionName(getApplicationContext()));
                if( Build.VERSION.SDK_INT <= 22 ){
                    OkHttpResponse okRes = HttpUrlUtil.with().get2(url, null, param);
                    if( okRes != null && okRes.getHttpResponseBody() != null ){
                        // new String uses the platform charset. The text only decides which log
                        // line is written.
                        String sResult = new String(okRes.getHttpResponseBody());
                        if( StringUtil.isNotBlank(sResult)){
                            Lib.log("download ok");
                        }
                        else
                            Lib.log("download");
                    }
                }
                else {
                    OkHttpResponse okRes = HttpUtil.with().get2(url, null, param);
                    if( okRes != null && okRes.getHttpResponseBody() != null ){
                        String sResult = new String(okRes.getHttpResponseBody());
                        if( StringUtil.isNotBlank(sResult)){
                            Lib.log("download ok");
                        }
                        else
                            Lib.log("download");
                    }
                }
            }
        }).start();
    }

    /**
     * Appends the callback parameters to downURL, choosing '?' or '&' by whether downURL already
     * contains '?'. For example, "host/done" gets "?site-id=s&user-id=u&ext-info=e&device-id=d",
     * while "host/done?a=1" gets the same string starting with '&'. It returns null when downURL
     * or extInfo is blank, and the values are appended as given.
     */
    private String makeDownURL(String downURL, String siteID,
                               String userID, String extInfo) {

        String downURLWithParam = null;
        String strFirst_Seperator = "?";
        if( StringUtil.isNotBlank(downURL) && StringUtil.isNotBlank(extInfo)) {
            if(StringUtil.contains(downURL, strFirst_Seperator))
                strFirst_Seperator = "&";

            downURLWithParam = downURL +
                    strFirst_Seperator + "site-id=" + siteID +
                    "&user-id=" + userID +
                    "&ext-info=" + extInfo +
                    "&device-id=" + Lib.getDeviceUUID(getApplicationContext());
        }
        return downURLWithParam;
    }

    /**
     * Can be called from any thread because the work is posted to mToastHandler. The previous
     * toast is cancelled first, so only the latest message shows.
     */
    private void toast(final String msg) {
        mToastHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mToast != null) {
                    mToast.cancel();
                    mToast = null;
                }
                mToast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                mToast.show();
            }
        });
    }

    /**
     * Task for a first-time download. onPreExecute raises the run flag on the main thread before
     * doInBackground starts on a pool thread, and onPostExecute or onCancelled hands the outcome
     * to castTaskComplete.
     */
    private class DownloadAsyncTask extends AsyncTask<ActiveDownload, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mApproveDownload = true;
        }

        @Override
        protected Void doInBackground(final ActiveDownload... ac) {
            // A null job ends the task at once. castTaskComplete then skips valueChanged, because
            // mActiveDownload is null as well.
            if (ac[0] == null) {
                return null;
            }

            int getMediaResult;
            // Three routes by isCert: 1 downloads a certificate and then streams the media from
            // the certificate server, 2 makes a certificate locally and encodes a temporary
            // download, and any other value does a plain resumable download.
            if (ac[0].DOWNLOAD_REQ_DATA.isCert == 1) { // 실인증 콘텐츠

                // 인증서 받아 옴.
                try {
                    ac[0].DOWNLOAD_REQ_DATA.downloadMsg = "인증서 조회";
                    // Status 1 with result 4 and code -1 announces the certificate lookup before
                    // it starts.
                    ac[0].DOWNLOAD_LISTENER.onNotifyStatus(ac[0].DOWNLOAD_REQ_DATA.downloadID, 1,
                            4, ac[0].DOWNLOAD_REQ_DATA.downloadMsg, -1, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // Routes on the code: 0 reports result 4 and continues, and 2007 also continues,
                // because sendCertInfo has already set isCert to 0 and appended .mp4 to filePath.
                // Any other code forwards the error fields and ends the task.
                final int certificateResultCode = downloadCertificate(ac[0]);
                if (certificateResultCode == 0) {
                    try {
                        ac[0].DOWNLOAD_LISTENER.onNotifyStatus(ac[0].DOWNLOAD_REQ_DATA.downloadID,
                                ac[0].DOWNLOAD_REQ_DATA.downloadStatus,
                                4,
                                ac[0].DOWNLOAD_REQ_DATA.downloadMsg,
                                certificateResultCode, null);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else if (certificateResultCode != 2007) {
                    try {
                        ac[0].DOWNLOAD_LISTENER.onNotifyStatus(ac[0].DOWNLOAD_REQ_DATA.downloadID,
                                ac[0].DOWNLOAD_REQ_DATA.downloadStatus,
                                ac[0].DOWNLOAD_REQ_DATA.downloadResult,
                                ac[0].DOWNLOAD_REQ_DATA.downloadMsg,
                                certificateResultCode, ac[0].DOWNLOAD_REQ_DATA.certificateMsg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    return null;
                } else {
                    try {
                        ac[0].DOWNLOAD_LISTENER.onNotifyStatus(ac[0].DOWNLOAD_REQ_DATA.downloadID,
                                ac[0].DOWNLOAD_REQ_DATA.downloadStatus,
                                4,
                                ac[0].DOWNLOAD_REQ_DATA.downloadMsg, certificateResultCode,
                                ac[0].DOWNLOAD_REQ_DATA.certificateMsg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                // Fixed base of the certificate server. getRedirectContentData appends fileName to
                // it.
                String contentsURL = "http://api.drm.example/service/certificate_dn/";
                // 콘텐츠 다운로드
                getMediaResult = getRedirectContentData(contentsURL, ac[0]);
            } else if (ac[0].DOWNLOAD_REQ_DATA.isCert == 2) { // 전체인증
                try {
                    // Waits 300 ms before the files are prepared. An interrupt only shortens the
                    // wait.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // fullDirPathName and the .tmp and .mp4 names are built with the same arguments in
                // getContentDataRandomAccessFile3's single-file branch, so a later resume finds
                // the same files.
                String fullDirPathName = ContentFileManager.getInstance(getApplicationContext())
                        .getFullDirString(ac[0].DOWNLOAD_REQ_DATA.siteID,
                                ac[0].DOWNLOAD_REQ_DATA.userID, ac[0].DOWNLOAD_REQ_DATA.courseID);

                String intacctFileName = ContentFileManager.getInstance(getApplicationContext())
                        .getFileNameString(ac[0].DOWNLOAD_REQ_DATA.lectureID,
                                ac[0].DOWNLOAD_REQ_DATA.fileName, ac[0].DOWNLOAD_REQ_DATA.videoQuality, false);
                String intacctCert = intacctFileName + ".cert";
                String fileNameTempMedia = intacctFileName + ".tmp";
                String fileNameEncode = intacctFileName + ".mp4";
                String certificateFilePath = fullDirPathName;

                // The certificate is written before the media is downloaded, because the encoder
                // reads it from the path derived from certificateFilePath and fileNameEncode.
                int retCode = makeCertificate(ac[0], certificateFilePath, fileNameEncode);
                if (retCode != 0) {
                    try {
                        ac[0].DOWNLOAD_LISTENER.onNotifyStatus(ac[0].DOWNLOAD_REQ_DATA.downloadID,
                                ac[0].DOWNLOAD_REQ_DATA.downloadStatus,
                                ac[0].DOWNLOAD_REQ_DATA.downloadResult,
                                ac[0].DOWNLOAD_REQ_DATA.downloadMsg, retCode, ac[0].DOWNLOAD_REQ_DATA.certificateMsg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    return null;
                } else {
                    try {
                        ac[0].DOWNLOAD_LISTENER.onNotifyStatus(ac[0].DOWNLOAD_REQ_DATA.downloadID,
                                ac[0].DOWNLOAD_REQ_DATA.downloadStatus,
                                4,
                                ac[0].DOWNLOAD_REQ_DATA.downloadMsg, retCode, null);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                // File information with createTime is reported before the media transfer, so the
                // client has a timestamp even if the transfer later fails.
                ac[0].DOWNLOAD_REQ_DATA.downloadStatus = 3;
                ac[0].DOWNLOAD_REQ_DATA.downloadResult = 4;
                ac[0].DOWNLOAD_REQ_DATA.createTime = System.currentTimeMillis() / 1000L;
                if (ac[0].DOWNLOAD_LISTENER != null) {
                    try {
                        ac[0].DOWNLOAD_LISTENER.onGetFileInformation(ac[0].DOWNLOAD_REQ_DATA.downloadID,
                                ac[0].DOWNLOAD_REQ_DATA.downloadStatus,
                                ac[0].DOWNLOAD_REQ_DATA.downloadResult, -1,
                                ac[0].DOWNLOAD_REQ_DATA.createTime, -1, -1);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                File downDir = ContentFileManager.getInstance(DownloadService4.this)
                        .makeDirs(fullDirPathName);

                File downFile = ContentFileManager.getInstance(DownloadService4.this)
                        .makeFile(downDir, fileNameTempMedia, true);

                // 콘텐츠 다운로드
                getMediaResult = getContentDataRandomAccessTempFile(ac[0], -1, null,  downFile);
                // Only a finished download is encoded. The encoder's code then replaces
                // getMediaResult, so a non-zero encode result skips the database step below.
                if (getMediaResult == 0) {

                    getMediaResult = mDRM.encorderToFile(
                            LibZoneDRM.SAVE_CERT_FOLDER + "/zcertificate" + fullDirPathName + "/" + fileNameEncode,
                            fullDirPathName + "/" + fileNameTempMedia,
                            fullDirPathName + "/" + fileNameEncode
                    );

                    if (getMediaResult == 0) {
                        ac[0].DOWNLOAD_REQ_DATA.filePath = fullDirPathName + "/" + fileNameEncode;

                        // 임시 파일 삭제
                        ContentFileManager.getInstance(DownloadService4.this)
                                .deleteFile(downFile.getPath());
                    } else {
                        // On an encode failure, filePath is set and the temp file deleted exactly
                        // as on success. The non-zero getMediaResult is what marks the failure.
                        ac[0].DOWNLOAD_REQ_DATA.filePath = fullDirPathName + "/" + fileNameEncode;
                        // 임시 파일 삭제
                        ContentFileManager.getInstance(DownloadService4.this)
                                .deleteFile(downFile.getPath());
                    }
                }
            } else {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                ac[0].DOWNLOAD_REQ_DATA.downloadStatus = 3;
                ac[0].DOWNLOAD_REQ_DATA.downloadResult = 4;
                ac[0].DOWNLOAD_REQ_DATA.createTime = System.currentTimeMillis() / 1000L;
                if (ac[0].DOWNLOAD_LISTENER != null) {
                    try {
                        ac[0].DOWNLOAD_LISTENER.onGetFileInformation(ac[0].DOWNLOAD_REQ_DATA.downloadID,
                                ac[0].DOWNLOAD_REQ_DATA.downloadStatus,
                                ac[0].DOWNLOAD_REQ_DATA.downloadResult, -1,
                                ac[0].DOWNLOAD_REQ_DATA.createTime, -1, -1);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                // Plain route. getContentDataRandomAccessFile creates and resumes the file and
                // also sets filePath.
                getMediaResult = getContentDataRandomAccessFile(ac[0]);
            }

            // Subtitles and the course image are fetched first, so their paths are in
            // DOWNLOAD_REQ_DATA when the row is written. Failures in these two leave
            // getMediaResult unchanged.
            if (getMediaResult == 0) {
                getSubtitlesData(ac[0]); // 자막 내려받기

                getCourseImageBitmap(ac[0]); // 코스 대표 이미지 가져오기

                // 데이터베이스 작업
                ContentsDatabase2 db = ContentsDatabase2
                        .getInstance(getApplicationContext());
                // Upsert keyed by filePath: a negative index adds a row and takes the returned id,
                // otherwise the existing row is updated. Either way, lmsID is then read back from
                // the database.
                int fileId = db.getFileIndexByFilePath(ac[0].DOWNLOAD_REQ_DATA.filePath);
                int nRet;

                if (fileId < 0) {

                    // 파일 정보 추가
                    nRet = db.addFileInfo(ac[0].DOWNLOAD_REQ_DATA);
                    ac[0].DOWNLOAD_REQ_DATA.fileID = nRet;
                    ac[0].DOWNLOAD_REQ_DATA.lmsID = db.getLMSIDofCurrentFileID();
                } else {
                    // 업데이트
                    nRet = db.updateFileInfo(fileId, ac[0].DOWNLOAD_REQ_DATA);
                    ac[0].DOWNLOAD_REQ_DATA.fileID = fileId;
                    ac[0].DOWNLOAD_REQ_DATA.lmsID = db.getLMSIDofCurrentFileID();
                }
                // A database failure keeps the previous result and shows a toast. Otherwise status
                // 3 with result 3 is the completed state sent to the listener next.
                if (nRet < 0) {

                    Lib.toaster(getApplicationContext(), getMediaResult + " :데이터베이스 저장에 실패하였습니다. 고객센터에 문의바랍니다.");
                } else {

                    ac[0].DOWNLOAD_REQ_DATA.downloadStatus = 3;
                    ac[0].DOWNLOAD_REQ_DATA.downloadResult = 3;
                }

                try {
                    ac[0].DOWNLOAD_LISTENER.onNotifyStatus(ac[0].DOWNLOAD_REQ_DATA.downloadID,
                            ac[0].DOWNLOAD_REQ_DATA.downloadStatus,
                            ac[0].DOWNLOAD_REQ_DATA.downloadResult,
                            ac[0].DOWNLOAD_REQ_DATA.downloadMsg,
                            getMediaResult, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                // Posted only when downURL is set, and only after the listener has been told. The
                // handler then starts the network thread.
                if (StringUtil.isNotBlank(ac[0].DOWNLOAD_REQ_DATA.downURL)) {
                    Message message = mHandler.obtainMessage(MSG_DOWNLOAD_CALLBACK_SEND);
                    Bundle bundle = new Bundle();

                    bundle.putString(KEY_CALLBACK_URL, ac[0].DOWNLOAD_REQ_DATA.downURL);
                    bundle.putString(KEY_CALLBACK_SITE_ID, ac[0].DOWNLOAD_REQ_DATA.siteID);
                    bundle.putString(KEY_CALLBACK_USER_ID, ac[0].DOWNLOAD_REQ_DATA.userID);
                    bundle.putString(KEY_CALLBACK_EXT_INFO, ac[0].DOWNLOAD_REQ_DATA.extInfo);

                    message.setData(bundle);

                    mHandler.sendMessage(message);
                }
            } else {
                // A cleared flag means the job was stopped, so no failure is reported here.
                // onCancelled reports result 2 through castTaskComplete instead.
                if (mApproveDownload) {
                    try {
                        ac[0].DOWNLOAD_LISTENER.onNotifyStatus(ac[0].DOWNLOAD_REQ_DATA.downloadID,
                                ac[0].DOWNLOAD_REQ_DATA.downloadStatus,
                                ac[0].DOWNLOAD_REQ_DATA.downloadResult,
                                ac[0].DOWNLOAD_REQ_DATA.downloadMsg, getMediaResult, null);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread after doInBackground, whether the job succeeded or failed.
            castTaskComplete();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // The static job is still set at this point: for a cancelled task onPostExecute does
            // not run, so this castTaskComplete call is what clears it.
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 2;
            castTaskComplete();
        }
    }

    /**
     * Task that both the binder's startDownload and resumeDownload end up running. Certificate
     * content is resumed with a Range request, and other content goes through
     * getContentDataRandomAccessFile3, which handles parts and local encoding. Database rows are
     * looked up by course and lecture when the job has parts, otherwise by filePath.
     */
    private class ResumeAsyncTask extends AsyncTask<ActiveDownload, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mApproveDownload = true;
        }

        @Override
        protected Void doInBackground(final ActiveDownload... reqData) {
            if (reqData[0] == null) {
                return null;
            }

            if (reqData[0].DOWNLOAD_REQ_DATA.isCert == 1) { // 실인증 콘텐츠

                // 인증서 받아 옴.
                try {
                    reqData[0].DOWNLOAD_REQ_DATA.downloadMsg = "인증서 조회";
                    reqData[0].DOWNLOAD_LISTENER.onNotifyStatus(reqData[0].DOWNLOAD_REQ_DATA.downloadID, 1,
                            4, reqData[0].DOWNLOAD_REQ_DATA.downloadMsg, 0, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // Same routing as the first-time task: 0 and 2007 continue, and any other code
                // ends the task after forwarding the error fields.
                int certificateResultCode = downloadCertificate(reqData[0]);
                if (certificateResultCode == 0) {

                    try {
                        reqData[0].DOWNLOAD_LISTENER.onNotifyStatus(reqData[0].DOWNLOAD_REQ_DATA.downloadID,
                                reqData[0].DOWNLOAD_REQ_DATA.downloadStatus,
                                reqData[0].DOWNLOAD_REQ_DATA.downloadResult,
                                reqData[0].DOWNLOAD_REQ_DATA.downloadMsg,
                                certificateResultCode, null);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else if (certificateResultCode != 2007) {
                    try {
                        reqData[0].DOWNLOAD_LISTENER.onNotifyStatus(reqData[0].DOWNLOAD_REQ_DATA.downloadID,
                                reqData[0].DOWNLOAD_REQ_DATA.downloadStatus,
                                reqData[0].DOWNLOAD_REQ_DATA.downloadResult,
                                reqData[0].DOWNLOAD_REQ_DATA.downloadMsg,
                                certificateResultCode, reqData[0].DOWNLOAD_REQ_DATA.certificateMsg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    return null;
                } else {
                    try {
                        reqData[0].DOWNLOAD_LISTENER.onNotifyStatus(reqData[0].DOWNLOAD_REQ_DATA.downloadID,
                                reqData[0].DOWNLOAD_REQ_DATA.downloadStatus,
                                reqData[0].DOWNLOAD_REQ_DATA.downloadResult,
                                reqData[0].DOWNLOAD_REQ_DATA.downloadMsg, certificateResultCode, null);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                String contentsURL = "http://api.drm.example/service/certificate_dn/";
                // 콘텐츠 다운로드
                int getMediaResult = getDRMContentDataRandomAccessFile(contentsURL, reqData[0]);
                // Resumes into the existing partial file with the certificate-server headers. On
                // success, subtitles and the image follow, then result 3 is reported with a fixed
                // completion message before the database row is written.
                if (getMediaResult == 0) {
                    getSubtitlesData(reqData[0]); // 자막 내려받기
                    getCourseImageBitmap(reqData[0]); // 코스 대표 이미지 가져오기

                    reqData[0].DOWNLOAD_REQ_DATA.downloadResult = 3;
                    try {
                        reqData[0].DOWNLOAD_LISTENER.onNotifyStatus(reqData[0].DOWNLOAD_REQ_DATA.downloadID,
                                reqData[0].DOWNLOAD_REQ_DATA.downloadStatus,
                                reqData[0].DOWNLOAD_REQ_DATA.downloadResult,
                                "콘텐츠 저장 완료", getMediaResult, null);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                    int nRet = -1;
                    // 데이터베이스 작업
                    ContentsDatabase2 db = ContentsDatabase2.getInstance(getApplicationContext());
                    if (reqData[0].DOWNLOAD_REQ_DATA.wbiArrayList != null
                            && reqData[0].DOWNLOAD_REQ_DATA.wbiArrayList.size() > 0) {

                        // Jobs with parts are keyed by site, user, course and lecture. The return
                        // of updateFileInfo is not used, and nRet keeps the found index.
                        nRet = db.getFileIndex(reqData[0].DOWNLOAD_REQ_DATA.siteID,
                                reqData[0].DOWNLOAD_REQ_DATA.userID, reqData[0].DOWNLOAD_REQ_DATA.courseID,
                                reqData[0].DOWNLOAD_REQ_DATA.lectureID);

                        if (nRet < 0) {
                            // 파일 정보 추가
                            nRet = db.addFileInfo(reqData[0].DOWNLOAD_REQ_DATA);
                            reqData[0].DOWNLOAD_REQ_DATA.fileID = nRet;
                            reqData[0].DOWNLOAD_REQ_DATA.lmsID = db.getLMSIDofCurrentFileID();
                        } else {
                            // 업데이트
                            db.updateFileInfo(nRet, reqData[0].DOWNLOAD_REQ_DATA);
                            reqData[0].DOWNLOAD_REQ_DATA.fileID = nRet;
                            reqData[0].DOWNLOAD_REQ_DATA.lmsID = db.getLMSIDofCurrentFileID();
                        }

                    } else {

                        // Single files are keyed by filePath, as in the first-time task.
                        nRet = db.getFileIndexByFilePath(reqData[0].DOWNLOAD_REQ_DATA.filePath);
                        if (nRet < 0) {
                            // 파일 정보 추가
                            nRet = db.addFileInfo(reqData[0].DOWNLOAD_REQ_DATA);
                            reqData[0].DOWNLOAD_REQ_DATA.fileID = nRet;
                            reqData[0].DOWNLOAD_REQ_DATA.lmsID = db.getLMSIDofCurrentFileID();
                        } else {
                            // 업데이트
                            db.updateFileInfo(nRet, reqData[0].DOWNLOAD_REQ_DATA);
                            reqData[0].DOWNLOAD_REQ_DATA.fileID = nRet;
                            reqData[0].DOWNLOAD_REQ_DATA.lmsID = db.getLMSIDofCurrentFileID();
                        }
                    }

                    if (StringUtil.isNotBlank(reqData[0].DOWNLOAD_REQ_DATA.downURL)) {
                        Message message = mHandler.obtainMessage(MSG_DOWNLOAD_CALLBACK_SEND);
                        Bundle bundle = new Bundle();

                        bundle.putString(KEY_CALLBACK_URL, reqData[0].DOWNLOAD_REQ_DATA.downURL);
                        bundle.putString(KEY_CALLBACK_SITE_ID, reqData[0].DOWNLOAD_REQ_DATA.siteID);
                        bundle.putString(KEY_CALLBACK_USER_ID, reqData[0].DOWNLOAD_REQ_DATA.userID);
                        bundle.putString(KEY_CALLBACK_EXT_INFO, reqData[0].DOWNLOAD_REQ_DATA.extInfo);

                        message.setData(bundle);

                        mHandler.sendMessage(message);
                    }
                } else {
                    if (mApproveDownload) {
                        try {
                            reqData[0].DOWNLOAD_LISTENER.onNotifyStatus(reqData[0].DOWNLOAD_REQ_DATA.downloadID,
                                    reqData[0].DOWNLOAD_REQ_DATA.downloadStatus,
                                    reqData[0].DOWNLOAD_REQ_DATA.downloadResult,
                                    reqData[0].DOWNLOAD_REQ_DATA.downloadMsg, getMediaResult, null);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (reqData[0].DOWNLOAD_REQ_DATA.isCert == 2) { // 전체인증
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // getContentDataRandomAccessFile3 branches on isCert itself. This isCert 2 branch
                // and the final else therefore take the same steps, including the 300 ms wait.
                int getMediaResult = getContentDataRandomAccessFile3(reqData[0]);
                if (getMediaResult == 0) {
                    getSubtitlesData(reqData[0]); // 자막 내려받기

                    getCourseImageBitmap(reqData[0]); // 코스 대표 이미지 가져오기

                    reqData[0].DOWNLOAD_REQ_DATA.downloadResult = 3;

                    try {
                        reqData[0].DOWNLOAD_LISTENER.onNotifyStatus(reqData[0].DOWNLOAD_REQ_DATA.downloadID,
                                reqData[0].DOWNLOAD_REQ_DATA.downloadStatus,
                                reqData[0].DOWNLOAD_REQ_DATA.downloadResult,
                                "콘텐츠 저장 완료",
                                getMediaResult, null);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                    int nRet = -1;
                    // 데이터베이스 작업
                    ContentsDatabase2 db = ContentsDatabase2.getInstance(getApplicationContext());
                    if (reqData[0].DOWNLOAD_REQ_DATA.wbiArrayList != null
                            && reqData[0].DOWNLOAD_REQ_DATA.wbiArrayList.size() > 0) {

                        nRet = db.getFileIndex(reqData[0].DOWNLOAD_REQ_DATA.siteID,
                                reqData[0].DOWNLOAD_REQ_DATA.userID, reqData[0].DOWNLOAD_REQ_DATA.courseID,
                                reqData[0].DOWNLOAD_REQ_DATA.lectureID);

                        if (nRet < 0) {
                            // 파일 정보 추가
                            nRet = db.addFileInfo(reqData[0].DOWNLOAD_REQ_DATA);
                            reqData[0].DOWNLOAD_REQ_DATA.fileID = nRet;
                            reqData[0].DOWNLOAD_REQ_DATA.lmsID = db.getLMSIDofCurrentFileID();
                        } else {
                            // 업데이트
                            db.updateFileInfo(nRet, reqData[0].DOWNLOAD_REQ_DATA);
                            reqData[0].DOWNLOAD_REQ_DATA.fileID = nRet;
                            reqData[0].DOWNLOAD_REQ_DATA.lmsID = db.getLMSIDofCurrentFileID();
                        }

                    } else {

                        nRet = db.getFileIndexByFilePath(reqData[0].DOWNLOAD_REQ_DATA.filePath);
                        if (nRet < 0) {
                            // 파일 정보 추가
                            nRet = db.addFileInfo(reqData[0].DOWNLOAD_REQ_DATA);
                            reqData[0].DOWNLOAD_REQ_DATA.fileID = nRet;
                            reqData[0].DOWNLOAD_REQ_DATA.lmsID = db.getLMSIDofCurrentFileID();
                        } else {
                            // 업데이트
                            db.updateFileInfo(nRet, reqData[0].DOWNLOAD_REQ_DATA);
                            reqData[0].DOWNLOAD_REQ_DATA.fileID = nRet;
                            reqData[0].DOWNLOAD_REQ_DATA.lmsID = db.getLMSIDofCurrentFileID();
                        }
                    }

                    if (StringUtil.isNotBlank(reqData[0].DOWNLOAD_REQ_DATA.downURL)) {
                        Message message = mHandler.obtainMessage(MSG_DOWNLOAD_CALLBACK_SEND);
                        Bundle bundle = new Bundle();

                        bundle.putString(KEY_CALLBACK_URL, reqData[0].DOWNLOAD_REQ_DATA.downURL);
                        bundle.putString(KEY_CALLBACK_SITE_ID, reqData[0].DOWNLOAD_REQ_DATA.siteID);
                        bundle.putString(KEY_CALLBACK_USER_ID, reqData[0].DOWNLOAD_REQ_DATA.userID);
                        bundle.putString(KEY_CALLBACK_EXT_INFO, reqData[0].DOWNLOAD_REQ_DATA.extInfo);

                        message.setData(bundle);

                        mHandler.sendMessage(message);
                    }
                } else {
                    if (mApproveDownload) {
                        try {
                            reqData[0].DOWNLOAD_LISTENER.onNotifyStatus(reqData[0].DOWNLOAD_REQ_DATA.downloadID,
                                    reqData[0].DOWNLOAD_REQ_DATA.downloadStatus,
                                    reqData[0].DOWNLOAD_REQ_DATA.downloadResult,
                                    reqData[0].DOWNLOAD_REQ_DATA.downloadMsg,
                                    getMediaResult, null);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Same call as in the isCert 2 branch. With any other isCert value, the method
                // downloads without making a certificate.
                int getMediaResult = getContentDataRandomAccessFile3(reqData[0]);

                if (getMediaResult == 0) {
                    getSubtitlesData(reqData[0]); // 자막 내려받기

                    getCourseImageBitmap(reqData[0]); // 코스 대표 이미지 가져오기

                    reqData[0].DOWNLOAD_REQ_DATA.downloadResult = 3;

                    try {
                        reqData[0].DOWNLOAD_LISTENER.onNotifyStatus(reqData[0].DOWNLOAD_REQ_DATA.downloadID,
                                reqData[0].DOWNLOAD_REQ_DATA.downloadStatus,
                                reqData[0].DOWNLOAD_REQ_DATA.downloadResult,
                                "콘텐츠 저장 완료", getMediaResult, null);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                    int nRet = -1;
                    // 데이터베이스 작업
                    ContentsDatabase2 db = ContentsDatabase2.getInstance(getApplicationContext());
                    if (reqData[0].DOWNLOAD_REQ_DATA.wbiArrayList != null
                            && reqData[0].DOWNLOAD_REQ_DATA.wbiArrayList.size() > 0) {

                        nRet = db.getFileIndex(reqData[0].DOWNLOAD_REQ_DATA.siteID,
                                reqData[0].DOWNLOAD_REQ_DATA.userID, reqData[0].DOWNLOAD_REQ_DATA.courseID,
                                reqData[0].DOWNLOAD_REQ_DATA.lectureID);

                        if (nRet < 0) {
                            // 파일 정보 추가
                            nRet = db.addFileInfo(reqData[0].DOWNLOAD_REQ_DATA);
                            reqData[0].DOWNLOAD_REQ_DATA.fileID = nRet;
                            reqData[0].DOWNLOAD_REQ_DATA.lmsID = db.getLMSIDofCurrentFileID();
                        } else {
                            // 업데이트
                            db.updateFileInfo(nRet, reqData[0].DOWNLOAD_REQ_DATA);
                            reqData[0].DOWNLOAD_REQ_DATA.fileID = nRet;
                            reqData[0].DOWNLOAD_REQ_DATA.lmsID = db.getLMSIDofCurrentFileID();
                        }

                    } else {

                        nRet = db.getFileIndexByFilePath(reqData[0].DOWNLOAD_REQ_DATA.filePath);
                        if (nRet < 0) {
                            // 파일 정보 추가
                            nRet = db.addFileInfo(reqData[0].DOWNLOAD_REQ_DATA);
                            reqData[0].DOWNLOAD_REQ_DATA.fileID = nRet;
                            reqData[0].DOWNLOAD_REQ_DATA.lmsID = db.getLMSIDofCurrentFileID();
                        } else {
                            // 업데이트
                            db.updateFileInfo(nRet, reqData[0].DOWNLOAD_REQ_DATA);
                            reqData[0].DOWNLOAD_REQ_DATA.fileID = nRet;
                            reqData[0].DOWNLOAD_REQ_DATA.lmsID = db.getLMSIDofCurrentFileID();
                        }
                    }

                    if (StringUtil.isNotBlank(reqData[0].DOWNLOAD_REQ_DATA.downURL)) {
                        Message message = mHandler.obtainMessage(MSG_DOWNLOAD_CALLBACK_SEND);
                        Bundle bundle = new Bundle();

                        bundle.putString(KEY_CALLBACK_URL, reqData[0].DOWNLOAD_REQ_DATA.downURL);
                        bundle.putString(KEY_CALLBACK_SITE_ID, reqData[0].DOWNLOAD_REQ_DATA.siteID);
                        bundle.putString(KEY_CALLBACK_USER_ID, reqData[0].DOWNLOAD_REQ_DATA.userID);
                        bundle.putString(KEY_CALLBACK_EXT_INFO, reqData[0].DOWNLOAD_REQ_DATA.extInfo);

                        message.setData(bundle);

                        mHandler.sendMessage(message);
                    }
                } else {
                    if (mApproveDownload) {
                        try {
                            reqData[0].DOWNLOAD_LISTENER.onNotifyStatus(reqData[0].DOWNLOAD_REQ_DATA.downloadID,
                                    reqData[0].DOWNLOAD_REQ_DATA.downloadStatus,
                                    reqData[0].DOWNLOAD_REQ_DATA.downloadResult,
                                    reqData[0].DOWNLOAD_REQ_DATA.downloadMsg, getMediaResult, null);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            castTaskComplete();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // As in DownloadAsyncTask, result 2 marks a stopped job before the broadcast.
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 2;
            castTaskComplete();
        }
    }

}
