/*
 * Runs a download queue screen. Request data parsed from an incoming intent becomes stored
 * download requests, each shown as one row, and a bound download service works through them one
 * active item at a time. Two static parallel lists hold the requests and their row listeners, and
 * the layout's child rows follow the same order, so index i names the same item in all three. User
 * taps and dialog answers post messages to one static handler, which starts, resumes or stops the
 * service; the service reports progress through the row listeners and ends each item through a
 * callback that picks the next pending entry. The queue is written back to the database when the
 * view is destroyed and read again when rows are restored.
 */
package app.soldavel.player.fragments;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Browser;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;

import app.soldavel.player.MainActivity;
import app.soldavel.player.R;
import app.soldavel.player.interfaces.IBackPressedListener;
import app.soldavel.player.widgets.CustomDialog;
import app.soldavel.player.widgets.Util;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

import kr.ixtevio.lib.zoneplayer.IMGApplication;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParser;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.Wbi;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentFileManager;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.gui.download.DownloadInterface;
import kr.ixtevio.lib.zoneplayer.gui.download.DownloadService4;
import kr.ixtevio.lib.zoneplayer.interfaces.ActiveDownload;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadItemListener;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadService;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadServiceCallback;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.util.WeakHandler;

/**
 * Used as one shared instance through getInstance, with most state static so the queue, the bound
 * service and the active download outlive the fragment's view. The fragment is the listener for
 * its own dialogs, through onDialog, and for intent parse errors, through onParseMessage.
 */
public class DownloadManager6 extends Fragment implements IBackPressedListener, BaseInterface, BaseDialogListener, IntentDataParserListener, IntentDataDefine, DownloadInterface {

    /**
     * Minimum free space in bytes needed to start or resume an item: 500 * 1024 * 1024 =
     * 524,288,000, which still fits an int before it is widened to long.
     */
    private static final long AVAIL_USABLE_SPACE = 500 * 1024 * 1024;
    /**
     * Delay in milliseconds before a queued progress redraw runs; together with mUpdateProgress it
     * limits row progress redraws to about one per 500 ms.
     */
    private static final int TIME_UPDATE_PROGRESS = 500;
    /**
     * Bundle keys for MSG_NOTIFY_STATUS; the handler reads back only the two cert keys.
     */
    private static final String KEY_MSG_STATUS = "status";
    private static final String KEY_MSG_MESSAGE = "message";
    private static final String KEY_CERT_CODE = "cert-code";
    private static final String KEY_CERT_MESSAGE = "cert-message";
    /**
     * Handler message codes. MSG_RESUME_DOWNLOAD and MSG_NEXT_DOWNLOAD share one branch and both
     * carry the list index in arg1.
     */
    private static final int MSG_UPDATE_PROGRESS = 1;
    private static final int MSG_NOTIFY_STATUS = 2;
    private static final int MSG_FILE_INFORMATION = 3;
    private static final int MSG_START_DOWNLOAD_PROGRESS = 4;
    private static final int MSG_END_NOTIFICATION = 5;
    private static final int MSG_RESUME_DOWNLOAD = 6;
    private static final int MSG_STOP_DOWNLOAD = 7;
    private static final int MSG_NEXT_DOWNLOAD = 8;
    private static final int MSG_ADD_ROW_VIEW = 9;
    private static final int MSG_RELEASE_SERVICE_GUARD = 10;
    /**
     * Milliseconds after an accepted pause/resume tap during which further taps are refused; each
     * refused tap restarts the wait.
     */
    private static final int TIME_SERVICE_GUARD = 4000;

    /**
     * Single instance returned by getInstance and used as the owner of the static handler.
     */
    private static DownloadManager6 instance;

    /**
     * Parallel lists: entry i of mListListener is the listener for request i, and child i of
     * mLayoutProgress is its row. Every add and remove in this class changes both lists together
     * so the three stay aligned.
     */
    private static ArrayList<ZoneDownloadReqData> mListDownloadReq = new ArrayList<>();
    private static ArrayList<DownloadItemListener> mListListener = new ArrayList<>();
    /**
     * The item handed to the service, or null when none. It is set before binding so
     * onServiceConnected can start it, and the service callback clears it when an item ends.
     */
    public static ActiveDownload mActiveDownload;

    /**
     * Static message hub; service callbacks, row listeners and taps post here so rows and the
     * service are driven from one place.
     */
    private static Handler handler;

    private static NotificationManager mNotificationManager;
    private boolean mUseDownloadNotification;

    /**
     * True after the service accepted mCallback; startServiceBind and unbindService test it
     * together with mService.
     */
    private static boolean mRegistered;
    /**
     * Set when a progress redraw is queued and cleared when it runs or when an item starts, so at
     * most one redraw is pending at a time.
     */
    private static boolean mUpdateProgress;
    /**
     * Set by the media receiver when external storage goes away. While set, the service callback
     * stops the queue instead of advancing, and statusItemView keeps each item's stored location.
     */
    private static boolean mMediaMountError;

    private static IDownloadService mService;
    /**
     * Row container of the current view, static so handler messages and the service callback can
     * reach it. It stays null until initList runs, and the null checks let the lists change
     * without a view.
     */
    private static LinearLayout mLayoutProgress;

    private ContentsDatabase2 mDB;
    private LayoutInflater mInflater;
    private NetworkStateReceiver mNetworkStateReceiver;
    private MediaMountReceiver mMediaMountReceiver;

    View layoutBoxTitle;
    View layoutDownloadTitle;
    View tvNoContents;

    /**
     * Set after MSG_STOP_DOWNLOAD so releaseNotification does nothing until startNotification
     * clears it.
     */
    private boolean mBlockNotification;
    /**
     * When true, setRemoveAllDownload and stopping the active row return early; resetData clears
     * it.
     */
    private boolean mDownloadServiceRequest;

    /**
     * Debounce flag for the pause/resume buttons, cleared by MSG_RELEASE_SERVICE_GUARD.
     */
    private boolean mServiceGuard = false;

    /**
     * Intent whose data names new downloads. getInstance clears it, getInstance(Bundle) restores
     * it and DataProcessingTask clears it after its results are shown; while it is null
     * startDownloadProgress does nothing.
     */
    private Intent mIntent;

    /**
     * Creates the instance on first use and, on every call, drops any pending intent so a plain
     * call never reprocesses an old one. The handler is created only once, bound to that first
     * instance.
     */
    public static DownloadManager6 getInstance() {
        if (instance == null) {
            instance = new DownloadManager6();
        }
        instance.mIntent = null;
        if (handler == null) {
            handler = new DownloadProgressHandler(instance);
        }
        return instance;
    }

    /**
     * Turns queued messages into UI and service actions; the owner from WeakHandler is the
     * fragment instance, and each branch acts on it or on the shared static state.
     */
    private static class DownloadProgressHandler extends WeakHandler<DownloadManager6> {
        DownloadProgressHandler(DownloadManager6 owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            DownloadManager6 owner = getOwner();
            switch (msg.what) {
                // Clearing the flag after drawing lets the next onUpdateProgress queue another
                // redraw.
                case MSG_UPDATE_PROGRESS:
                    owner.progressItemView((View) msg.obj, msg.arg1);
                    mUpdateProgress = false;
                    break;

                case MSG_NOTIFY_STATUS:
                    owner.statusItemView((View) msg.obj, msg.arg1);
                    Bundle bundle = msg.getData();
                    int certCode = bundle.getInt(KEY_CERT_CODE);
                    String certMesg = bundle.getString(KEY_CERT_MESSAGE);
                    if (certCode == 3070 && StringUtil.isNotBlank(certMesg) && IMGApplication.context != null) {
                        Util.snack(owner.getView(), certMesg, 4000);
                    }
                    break;

                case MSG_FILE_INFORMATION:
                    owner.infoItemView((View) msg.obj, msg.arg1);
                    break;

                case MSG_START_DOWNLOAD_PROGRESS:
                    owner.startDownloadProgress();
                    break;

                case MSG_END_NOTIFICATION:
                    if (owner != null) {
                        owner.releaseNotification();
                    }
                    break;

                // The notification is released now, the binding is released, and later
                // notification releases are blocked until startNotification clears the flag.
                case MSG_STOP_DOWNLOAD:
                    if (mService != null) {
                        try {
                            mService.stopDownload();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        owner.releaseNotification();
                        owner.unbindService();
                        owner.mBlockNotification = true;
                    }
                    break;

                // The existing binding is reused when present. Otherwise binding starts the item
                // from onServiceConnected using mActiveDownload.
                // arg1 indexes both parallel lists. Nothing starts when usable space is under the
                // limit.
                case MSG_RESUME_DOWNLOAD:
                case MSG_NEXT_DOWNLOAD:
                    // Checked first, so with too little space the active download is left as it
                    // was and only the space dialog and a delayed notification release follow.
                    if (owner.isUsableSpace() == false) {
                        owner.dialogUnusableSpace();
                        return;
                    }
                    // Example: a tap on row 2 posts arg1 = 2, so the request and listener at index
                    // 2 become the active pair handed to the service.
                    mActiveDownload = new ActiveDownload(mListDownloadReq.get(msg.arg1), mListListener.get(msg.arg1));
                    mUpdateProgress = false;
                    if (mService != null) {
                        try {
                            mService.setActiveDownload(mActiveDownload);
                            mService.resumeDownload();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        owner.startNotification();
                    } else {
                        owner.startServiceBind();
                    }
                    break;

                // Rows are attached here rather than in addDownloadItem, so they appear in the
                // order their messages were queued; with no container the row is dropped.
                case MSG_ADD_ROW_VIEW:
                    if (mLayoutProgress != null) {
                        View view = (View) msg.obj;
                        mLayoutProgress.addView(view);
                    }
                    break;

                case MSG_RELEASE_SERVICE_GUARD:
                    owner.mServiceGuard = false;
                    break;
            }
        }
    }

    /**
     * Binding callbacks. A new connection registers mCallback, then starts whatever
     * mActiveDownload was set to before bindService was called.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service == null) {
                return;
            }
            mService = IDownloadService.Stub.asInterface(service);
            if (mService == null) {
                return;
            }
            try {
                // mRegistered takes the service's answer; a RemoteException leaves it unchanged.
                mRegistered = mService.registerCallback(mCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // This is the path taken when MSG_RESUME_DOWNLOAD found no service: the item chosen
            // there starts here, with the notification shown after it.
            if (mActiveDownload != null) {
                mUpdateProgress = false;
                try {
                    mService.setActiveDownload(mActiveDownload);
                    mService.resumeDownload();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                startNotification();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Runs when the connection to the service is lost; the callback is unregistered first,
            // and if that throws, mService and mRegistered keep their values.
            if (mService != null) {
                try {
                    mService.unregisterCallback(mCallback);
                    mService = null;
                    mRegistered = false;
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * End-of-item callback from the service, static so it survives the fragment's view; it reaches
     * the fragment through instance and handler. result is the item's final code: 2 stops here, 3
     * removes the item, any other value moves past it.
     */
    private static IDownloadServiceCallback mCallback = new IDownloadServiceCallback.Stub() {
        @Override
        public void valueChanged(int downloadID, final int result) throws RemoteException {
            final int key = downloadID;
            // Cleared first, so from here on the pause/resume buttons see no active item.
            mActiveDownload = null;

            // If the external card is gone, storage falls back to internal in both the saved
            // setting and the file manager.
            if (ContentFileManager.getInstance(IMGApplication.context).availExtSDCard() == false) {
                ConfigurationManager.setUseExtSDCard(IMGApplication.context, false);
                ContentFileManager.getInstance(IMGApplication.context).setUseExtSDCard(false);
            }

            // a paused download does not move on to the next item
            if (result == 2) {
                Lib.log("paused download");
                return;
            }

            if (mMediaMountError == true) {
                handler.sendEmptyMessage(MSG_STOP_DOWNLOAD);
                return;
            }

            // The rows and lists are changed on the handler's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // index is the finished item's position, or -1 if it is no longer listed.
                    int index = instance.getIndexByDownloadID(key);

                    // Removing an item shifts later items down, so after a deletion index already
                    // names the next one; otherwise index is stepped past the finished item. The
                    // row is removed only when the database reports a deleted record.
                    if (result == 3) {
                        int ret = instance.mDB.deleteDownloadReq(key);
                        instance.mDB.deleteWbiDownloadReq(key);
                        if (ret > 0) {
                            instance.removeDownloadItem(index);
                        }
                    } else {
                        index ++;
                    }

                    // Example: with three items and index 3 after the step nothing remains, so the
                    // queue stops and, if the list is empty, the empty text is shown.
                    if (index > mListDownloadReq.size() -1) {
                        handler.sendEmptyMessage(MSG_STOP_DOWNLOAD);
                        if (mListDownloadReq.size() == 0) {
                            instance.tvNoContents.setVisibility(View.VISIBLE);
                        }
                        return;
                    }

                    // Picks the first item at or after index whose result is below 3; for example
                    // results [1, 3, 2] with index 1 pick index 2. Any pending resume is dropped
                    // so only this next start runs, 1000 ms later.
                    int nextIndex = -1;
                    for (int i = index; i<mListDownloadReq.size(); i++) {
                        if (mListDownloadReq.get(i).downloadResult < 3) {
                            nextIndex = i;
                            break;
                        }
                    }
                    if (nextIndex > -1) {
                        Lib.log("next download index: "+ nextIndex);
                        handler.removeMessages(MSG_RESUME_DOWNLOAD);
                        Message msg = handler.obtainMessage(MSG_NEXT_DOWNLOAD, nextIndex, -1);
                        handler.sendMessageDelayed(msg, 1000);
                    } else {
                        handler.sendEmptyMessage(MSG_STOP_DOWNLOAD);
                    }
                }
            });
        }
    };

    /**
     * Same as getInstance, then restores the intent saved under "intent" so a recreated screen
     * still processes it.
     */
    public static DownloadManager6 getInstance(Bundle savedInstanceState) {
        instance = getInstance();
        if (savedInstanceState != null) {
            instance.mIntent = savedInstanceState.getParcelable("intent");
        }
        return instance;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inf, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The database handle and inflater are kept for restoreList and addDownloadItem, which
        // startDownloadManager also reaches without a view.
        mDB = ContentsDatabase2.getInstance(IMGApplication.context);
        mInflater = inf;
        return mInflater.inflate(R.layout.fragment_download, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initList finds the row container that restoreList later fills in onResume.
        initList(view);
        startMediaMountReceiver();
        mNetworkStateReceiver = new NetworkStateReceiver();
        // Registered on the application context and unregistered in onDestroyView, so each created
        // view registers once.
        IMGApplication.context.registerReceiver(mNetworkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        ((MainActivity) Objects.requireNonNull(getActivity())).mainBottomFragment2.setBottomMenu(3);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Finished items are dropped and the queue rewritten to the database while the lists still
        // hold it; resetData then clears the per-view flags.
        saveLastDownloadReqStatus();
        resetData();
        stopMediaMountReceiver();
        IMGApplication.context.unregisterReceiver(mNetworkStateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Same external-card fallback as in the service callback, done when the screen returns so
        // rows record the current location.
        if (ContentFileManager.getInstance(IMGApplication.context).availExtSDCard() == false) {
            ConfigurationManager.setUseExtSDCard(IMGApplication.context, false);
            ContentFileManager.getInstance(IMGApplication.context).setUseExtSDCard(false);
        }
        // Rows are rebuilt from memory or the database first, then any pending intent is processed
        // and its new rows are appended after them.
        restoreList();
        startDownloadProgress();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (ContentFileManager.getInstance(IMGApplication.context).availExtSDCard() == false) {
            ConfigurationManager.setUseExtSDCard(IMGApplication.context, false);
            ContentFileManager.getInstance(IMGApplication.context).setUseExtSDCard(false);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onBackPressed() {
        ((MainActivity)Objects.requireNonNull(getActivity())).goPrevMenu();
    }

    @Override
    public void onDialog(int offset, int param, int result) {
        switch (offset) {
            case 1:
                if (result == 1) {
                    // Binds the service; whatever mActiveDownload holds then starts in
                    // onServiceConnected.
                    startServiceBind();
                }
                break;

            case 33:
                if (result == 1) {
                    // The network is checked again, so a retry without a network reopens the same
                    // dialog with the same index.
                    if (Lib.isNetworkAvailable(IMGApplication.context) == false) {
                        dialogNoNetwork(param);
                        return;
                    }
                    Message msg = handler.obtainMessage(MSG_RESUME_DOWNLOAD, param, -1);
                    handler.sendMessageDelayed(msg, 1000);
                }
                break;

            case 14:
                if (result == 1) {
                    try {
                        mService.cancelDownload(param);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                break;

            case 29:
                if (result != 1) {
                    break;
                }

                // param is a download ID here, from a row's long press, and is mapped back to that
                // row's index.
                int index = getIndexByDownloadID(param);
                ZoneDownloadReqData data = mListDownloadReq.get(index);
                // The active item is not deleted directly; a second confirmation of kind 27 is
                // shown with its index. Any other item has its files deleted, each non-blank part
                // path when isWbi is "1", otherwise the single file unless its result is 3, and
                // its row is removed.
                if (mActiveDownload != null) {
                    if (mActiveDownload.DOWNLOAD_REQ_DATA.downloadID == param) {
                        dialogConfirmDeleteDownload(index);
                        break;
                    }
                    if (StringUtil.equals(data.isWbi, "1")) {
                        for (Wbi wbi : data.wbiArrayList)
                            if (StringUtil.isNotBlank(wbi.path))
                                ContentFileManager.getInstance(IMGApplication.context).deleteFile(wbi.path);
                    } else if (StringUtil.isNotBlank(data.filePath) && data.downloadResult != 3) {
                        ContentFileManager.getInstance(IMGApplication.context).deleteFile(data.filePath);
                    }
                    removeDownloadItem(index);
                } else {
                    // With no active download the same deletion and row removal apply.
                    if (StringUtil.equals(data.isWbi, "1")) {
                        for (Wbi wbi : data.wbiArrayList)
                            if (StringUtil.isNotBlank(wbi.path))
                                ContentFileManager.getInstance(IMGApplication.context).deleteFile(wbi.path);
                    } else if (StringUtil.isNotBlank(data.filePath) && data.downloadResult != 3) {
                        ContentFileManager.getInstance(IMGApplication.context).deleteFile(data.filePath);
                    }
                    removeDownloadItem(index);
                }
                break;

            case 13:
                if (result == 1) {
                    setRemoveAllDownload();
                }
                break;

            case 27:
                if (result != 1) {
                    break;
                }
                // param is a list index here; the stop is posted to the handler rather than run in
                // this branch.
                handler.sendEmptyMessage(MSG_STOP_DOWNLOAD);
                ZoneDownloadReqData downloadReqData = mListDownloadReq.get(param);
                // The file is kept when the list entry's result is 3; otherwise the active item's
                // file path is deleted.
                if (downloadReqData.downloadResult != 3) {
                    ContentFileManager.getInstance(IMGApplication.context).deleteFile(mActiveDownload.DOWNLOAD_REQ_DATA.filePath);
                }

                if (StringUtil.equals(mActiveDownload.DOWNLOAD_REQ_DATA.isWbi, "1")) {
                    for (Wbi wbi : mActiveDownload.DOWNLOAD_REQ_DATA.wbiArrayList)
                        if (StringUtil.isNotBlank(wbi.path))
                            ContentFileManager.getInstance(IMGApplication.context).deleteFile(wbi.path);
                } else {
                    if (downloadReqData.downloadResult != 3)
                        ContentFileManager.getInstance(IMGApplication.context).deleteFile(mActiveDownload.DOWNLOAD_REQ_DATA.filePath);
                }
                // mActiveDownload is cleared after the row goes, so a later tap starts fresh
                // rather than targeting the deleted item.
                removeDownloadItem(param);
                mActiveDownload = null;
                break;

            case 28:
                if (result != 1) {
                    break;
                }
                // Stops the active item and empties the queue; setRemoveAllDownload keeps the
                // files of items whose result is 3.
                handler.sendEmptyMessage(MSG_STOP_DOWNLOAD);
                setRemoveAllDownload();
                mActiveDownload = null;
                break;

            default:
                break;
        }
    }

    @Override
    public void onParseMessage(final int type, final String msg) {
        // The toast is posted to the handler thread; type 1 gets the first prefix and any other
        // type the second.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (type == 1) {
                    Lib.toaster(IMGApplication.context, "응답 오류: "+ msg, 1);
                } else {
                    Lib.toaster(IMGApplication.context, "파싱 오류: "+ msg, 1);
                }
            }
        });
    }

    /**
     * The service is started as well as bound, so it keeps running until unbindService stops it;
     * the guard keeps a second call from binding again while a connection is live.
     */
    private void startServiceBind() {
        if (mService == null && mRegistered == false) {
            IMGApplication.context.startService(new Intent(IMGApplication.context, DownloadService4.class));
            IMGApplication.context.bindService(new Intent(IMGApplication.context, DownloadService4.class), mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Acts only when a registered binding exists; it both unbinds and stops the service, then
     * clears the two fields startServiceBind tests.
     */
    private void unbindService() {
        if (mService != null && mRegistered == true) {
            IMGApplication.context.unbindService(mConnection);
            IMGApplication.context.stopService(new Intent(IMGApplication.context, DownloadService4.class));
            mService = null;
            mRegistered = false;
        }
    }

    /**
     * Entry point for use without onCreateView: it sets up the database and an inflater from the
     * app context, then restores rows and processes the intent as onResume does.
     */
    public void startDownloadManager() {
        mDB = ContentsDatabase2.getInstance(IMGApplication.context);
        mInflater = (LayoutInflater) IMGApplication.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        startMediaMountReceiver();
        restoreList();
        startDownloadProgress();
    }

    /**
     * Listens only when external storage is configured, and at most one receiver is registered.
     * The "file" data scheme is needed because media broadcasts carry a file URI.
     */
    private void startMediaMountReceiver() {
        if (IMGApplication.context == null) {
            return;
        }
        if (ConfigurationManager.getUseExtSDCard(IMGApplication.context) == false) {
            return;
        }

        if (mMediaMountReceiver != null) {
            return;
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        intentFilter.addDataScheme("file");
        mMediaMountReceiver = new MediaMountReceiver();
        IMGApplication.context.registerReceiver(mMediaMountReceiver, intentFilter);
    }

    private void stopMediaMountReceiver() {
        if (IMGApplication.context == null) {
            return;
        }
        if (mMediaMountReceiver != null) {
            IMGApplication.context.unregisterReceiver(mMediaMountReceiver);
            mMediaMountReceiver = null;
        }
    }

    private void startDownloadProgress() {
        // MainActivity.TEMP_TIME_STAMP is shared, so a call within 1000 ms of the last start, from
        // here or elsewhere, is ignored; for example onResume right after startDownloadManager
        // does nothing.
        if (Math.abs(System.currentTimeMillis() - MainActivity.TEMP_TIME_STAMP) < 1000) {
            return;
        }
        if (mIntent != null) {
            MainActivity.TEMP_TIME_STAMP = System.currentTimeMillis();
            // Parsing and database work run on the thread pool; the results return to the UI
            // thread in onPostExecute.
            new DataProcessingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Returns the parsed requests, or null without an intent; parse errors reach onParseMessage
     * because this fragment is passed as the parser's listener.
     */
    private ArrayList<ZoneDownloadReqData> initData() {
        if (mIntent != null) {
            IntentDataParser parser = new IntentDataParser(IMGApplication.context, mIntent, this);
            return (ArrayList) parser.parseIntentData();
        }
        return null;
    }

    /**
     * The first title opens menu 11 in MainActivity; the second title's click does nothing.
     */
    private void initList(View view) {
        layoutBoxTitle = view.findViewById(R.id.layout_box_title);
        layoutBoxTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)Objects.requireNonNull(getActivity())).switchFragment(11, null);
            }
        });

        layoutDownloadTitle = view.findViewById(R.id.layout_download_title);
        layoutDownloadTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // The static container reference is replaced for each view, so rows and handler messages
        // target the current layout.
        mLayoutProgress = view.findViewById(R.id.layout_download);

        tvNoContents = view.findViewById(R.id.tv_no_contents);
        // Hidden at start; restoreList, removeDownloadItem, the service callback and
        // DataProcessingTask show it when the queue is empty.
        tvNoContents.setVisibility(View.GONE);
    }

    private void restoreList() {
        // Stored requests and their part lists are loaded on every call, though they are used only
        // when the in-memory list is empty.
        ArrayList<ZoneDownloadReqData> list = mDB.getDownloadReqInfo();
        for (ZoneDownloadReqData data : list) {
            if (StringUtil.equals(data.isWbi, "1")) {
                data.wbiArrayList = mDB.getWbiDownloadReqInfo(data.downloadID);
            }
        }

        if (mLayoutProgress != null) {
            // All rows are dropped and rebuilt so the container stays aligned with the lists.
            mLayoutProgress.removeAllViews();
        }

        // When the static lists survived, their rows are rebuilt without appending (add is false)
        // and each saved listener is reused, so a running listener redraws the new row through
        // setView. A missing listener is replaced by a new one that is not stored.
        if (mListDownloadReq.size() > 0) {
            for (int i=0; i<mListDownloadReq.size(); i++) {
                ZoneDownloadReqData data = mListDownloadReq.get(i);
                DownloadItemListener listener;
                if (mListListener.size() > i) {
                    listener = mListListener.get(i);
                } else {
                    listener = new DownloadItemListener();
                }
                addDownloadItem(data, listener, false);
            }
        } else if (list.size() > 0) {
            for (ZoneDownloadReqData data : list) {
                DownloadItemListener listener = new DownloadItemListener();
                addDownloadItem(data, listener, true);
            }
        } else {
            // The empty text is held back while an intent waits, since DataProcessingTask decides
            // it.
            if (mIntent == null) {
                tvNoContents.setVisibility(View.VISIBLE);
            }
        }
    }

    private void resetData() {
        mDownloadServiceRequest = false;
        mMediaMountError = false;
    }

    private String getFormatRateDouble(double size) {
        // Locale.US keeps a dot as the decimal mark, so 2.04 becomes "2.0" in any device locale.
        String rate = String.format(Locale.US, "%.1f", size);
        return rate;
    }

    /**
     * date is in seconds, hence the * 1000, and Calendar months start at 0, hence mon+1; the
     * result has the form yyyy.MM.dd in the device's time zone.
     */
    private String getFormatDate(long date) {
        int year = 0, mon = 0, day = 0;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date * 1000);
        year = calendar.get(Calendar.YEAR);
        mon = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        String source = String.format("%04d.%02d.%02d", year, mon+1, day);
        return source;
    }

    /**
     * Drops every item whose result is 3, then rewrites both tables from the remaining list, using
     * each position as its order value. Example: results [3, 1, 3, 2] leave two items, saved at
     * positions 0 and 1.
     */
    private void saveLastDownloadReqStatus() {
        for (int i=0; i<mListDownloadReq.size(); i++) {
            ZoneDownloadReqData data = mListDownloadReq.get(i);
            if (data.downloadResult == 3) {
                removeDownloadItem(i);
                // The list shifted down after the removal, so the same index is checked again.
                i--;
            }
        }

        mDB.deleteAllDownloadReq();
        mDB.deleteAllWbiDownloadReq();

        for (int i=0; i<mListDownloadReq.size(); i++) {
            ZoneDownloadReqData data = mListDownloadReq.get(i);
            mDB.addDownloadReqInfo(data, data.downloadID, i, data.downloadTime);
            mDB.addWbiDownloadReqInfo(data.downloadID, data);
        }
    }

    /**
     * Linear search by ID; returns -1 when absent, and the first match wins if an ID repeats.
     */
    private int getIndexByDownloadID(int downloadID) {
        int index = -1;
        for (int i=0; i<mListDownloadReq.size(); i++) {
            if (downloadID == mListDownloadReq.get(i).downloadID) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Builds one row for data and wires its buttons. add is true for new requests, which are also
     * appended to both lists, and false when rebuilding rows for requests already listed; the row
     * reaches the layout through MSG_ADD_ROW_VIEW.
     */
    private void addDownloadItem(ZoneDownloadReqData data, DownloadItemListener listener, boolean add) {
        synchronized (this) {
            View view = mInflater.inflate(R.layout.row_download6, null);
            TextView tvCourseName = (TextView) view.findViewById(R.id.tv_course_name);
            TextView tvLectureName = (TextView) view.findViewById(R.id.tv_lecture_seq_name);
            ImageView ivPauseResume = (ImageView) view.findViewById(R.id.iv_pause_resume);
            TextView tvProgress = (TextView) view.findViewById(R.id.tv_progress);
            TextView tvRate = (TextView) view.findViewById(R.id.tv_rate);
            ProgressBar pbProgress = (ProgressBar) view.findViewById(R.id.pb_progress);
            // Progress is shown in percent, so the bar's maximum is 100.
            pbProgress.setMax(100);

            tvCourseName.setText(data.courseName);
            tvLectureName.setText(data.lectureName);

            ivPauseResume.setOnClickListener(new DownloadStopResumeListener(data.downloadID, ivPauseResume));
            view.setOnLongClickListener(new RemoveItemListener(data.downloadID));

            double fileSize = data.fileSize;
            // Only result codes 1 to 4 change the row; any other code leaves the inflated
            // defaults.
            switch (data.downloadResult) {
                case 1:
                case 2:
                case 4:
                    double downloadSize = data.downloadSize;
                    // Example: 512,000 of 2,048,000 bytes gives 25; with both sizes 0 the division
                    // yields NaN, which casts to 0.
                    int percent = (int) (downloadSize / fileSize * 100);
                    String currSize = "";
                    if (data.fileSize > 0) {
                        // Sizes divide by 1024 and then by 1000, so 2,048,000 bytes shows as "2.0
                        // MB"; the size text is set only for a positive total.
                        currSize += getFormatRateDouble(data.downloadSize / 1024.0 / 1000.0);
                        currSize += " MB / ";
                        currSize += getFormatRateDouble(data.fileSize / 1024.0 / 1000.0);
                        currSize += " MB";
                        tvProgress.setText(currSize);
                    }
                    // Result 1 shows the service's message; results 2 and 4 show the part counter
                    // and percent, for example "[1 / 3] 25 %".
                    if (data.downloadResult == 1) {
                        tvRate.setText(data.downloadMsg);
                    } else {
                        tvRate.setText("["+ data.wbiCurrentItem +" / "+ data.wbiItemSize +"] "+ percent +" %");
                    }
                    pbProgress.setProgress(percent);
                    break;

                case 3:
                    currSize = String.format("%s MB", getFormatRateDouble(fileSize / 1024.0 / 1000.0));
                    tvProgress.setText(currSize);
                    tvRate.setVisibility(View.GONE);
                    pbProgress.setVisibility(View.GONE);
                    ivPauseResume.setVisibility(View.GONE);
                    break;
            }

            // The pause icon marks the active item; every other row gets the download icon.
            if (mActiveDownload != null) {
                if (mActiveDownload.DOWNLOAD_REQ_DATA.downloadID == data.downloadID) {
                    ivPauseResume.setImageResource(R.drawable.ic_pause_circle_outline);
                } else {
                    ivPauseResume.setImageResource(R.drawable.ic_file_download_black);
                }
            } else {
                ivPauseResume.setImageResource(R.drawable.ic_file_download_black);
            }

            if (add) {
                mListDownloadReq.add(data);
                mListListener.add(listener);
            }

            // The listener keeps this row so its callbacks redraw the right view.
            listener.setView(view);

            Message msg = handler.obtainMessage(MSG_ADD_ROW_VIEW, 0, 0, view);
            handler.sendMessage(msg);
        }
    }

    /**
     * Removes one item from both lists, its row at the same index and its database record, and
     * shows the empty text when the last row goes. index must be valid for the lists and, when a
     * view exists, for the rows.
     */
    private synchronized void removeDownloadItem(int index) {
        int downloadID = mListDownloadReq.get(index).downloadID;
        mListDownloadReq.remove(index);
        mListListener.remove(index);

        if (mLayoutProgress != null) {
            mLayoutProgress.removeViewAt(index);
            if (mLayoutProgress.getChildCount() < 1) {
                tvNoContents.setVisibility(View.VISIBLE);
            }
        }
        mDB.deleteDownloadReq(downloadID);
    }

    /**
     * Redraws sizes, part counter and bar from the values onUpdateProgress stored; rows with
     * result 3 or 1 are left as they are, and only indexes below the list size are drawn.
     */
    private void progressItemView(View view, int index) {
        if (mListDownloadReq.size() > index) {
            ZoneDownloadReqData data = mListDownloadReq.get(index);
            if (data.downloadResult == 3 || data.downloadResult == 1) {
                return;
            }

            TextView tvProgress = (TextView) view.findViewById(R.id.tv_progress);
            TextView tvRate = (TextView) view.findViewById(R.id.tv_rate);
            ProgressBar pbProgress = (ProgressBar) view.findViewById(R.id.pb_progress);
            double downloadSize = data.downloadSize;
            double fileSize = data.fileSize;
            int percent = (int) (downloadSize / fileSize * 100);
            String currSize = "";
            currSize += getFormatRateDouble(data.downloadSize / 1024.0 / 1000.0);
            currSize += " MB / ";
            currSize += getFormatRateDouble(data.fileSize / 1024.0 / 1000.0);
            currSize += " MB";
            tvProgress.setText(currSize);
            tvRate.setText("["+ data.wbiCurrentItem +" / "+ data.wbiItemSize +"] "+ percent +" %");
            pbProgress.setProgress(percent);
        }
    }

    /**
     * Redraws a row after a status change. Without a media error it also records the current
     * storage choice on the item, 2 for external and 1 for internal, which the pause/resume tap
     * later compares against.
     */
    private void statusItemView(View view, int index) {
        if (mListDownloadReq.size() > index) {
            ZoneDownloadReqData data = mListDownloadReq.get(index);
            if (mMediaMountError == false) {
                if (ConfigurationManager.getUseExtSDCard(IMGApplication.context)) {
                    data.downloadLocation = 2;
                } else {
                    data.downloadLocation = 1;
                }
            }
            TextView tvProgress = (TextView) view.findViewById(R.id.tv_progress);
            TextView tvRate = (TextView) view.findViewById(R.id.tv_rate);
            ProgressBar pbProgress = (ProgressBar) view.findViewById(R.id.pb_progress);
            ImageView ivPauseResume = (ImageView) view.findViewById(R.id.iv_pause_resume);
            double downloadSize = 0d, fileSize = 0d;
            int percent = 0;
            String currSize = "";
            // Result 1 shows the message instead of a percent, 2 shows the plain percent without
            // the part counter, 3 hides progress and button, and 4 only switches to the pause
            // icon.
            switch (data.downloadResult) {
                case 1:
                    downloadSize = data.downloadSize;
                    fileSize = data.fileSize;
                    percent = (int) (downloadSize / fileSize * 100);
                    currSize = "";
                    currSize += getFormatRateDouble(data.downloadSize / 1024.0 / 1000.0);
                    currSize += " MB / ";
                    currSize += getFormatRateDouble(data.fileSize / 1024.0 / 1000.0);
                    currSize += " MB";
                    tvProgress.setText(currSize);
                    pbProgress.setProgress(percent);
                    ivPauseResume.setImageResource(R.drawable.ic_file_download_black);
                    tvRate.setText(data.downloadMsg);
                    break;

                case 2:
                    downloadSize = data.downloadSize;
                    fileSize = data.fileSize;
                    percent = (int) (downloadSize / fileSize * 100);
                    currSize = "";
                    currSize += getFormatRateDouble(data.downloadSize / 1024.0 / 1000.0);
                    currSize += " MB / ";
                    currSize += getFormatRateDouble(data.fileSize / 1024.0 / 1000.0);
                    currSize += " MB";
                    tvProgress.setText(currSize);
                    tvRate.setText(percent+" %");
                    pbProgress.setProgress(percent);
                    ivPauseResume.setImageResource(R.drawable.ic_file_download_black);
                    break;

                case 3:
                    currSize = String.format("%s MB", getFormatRateDouble(data.fileSize / 1024.0 / 1000.0));
                    tvProgress.setText(currSize);
                    tvRate.setVisibility(View.GONE);
                    pbProgress.setVisibility(View.GONE);
                    ivPauseResume.setVisibility(View.GONE);
                    break;

                case 4:
                    ivPauseResume.setImageResource(R.drawable.ic_pause_circle_outline);
                    break;
            }
        }
    }

    /**
     * Lighter redraw after file information arrives: only the icon changes, or for result 3 the
     * final size is shown.
     */
    private void infoItemView(View view, int index) {
        if (mListDownloadReq.size() > index) {
            ZoneDownloadReqData data = mListDownloadReq.get(index);
            ImageView ivPauseResume = (ImageView) view.findViewById(R.id.iv_pause_resume);
            TextView tvProgress = (TextView) view.findViewById(R.id.tv_progress);
            String currSize = "";
            switch (data.downloadResult) {
                case 1:
                case 2:
                    ivPauseResume.setImageResource(R.drawable.ic_file_download_black);
                    break;

                case 3:
                    currSize = String.format("%s MB", getFormatRateDouble(data.fileSize / 1024.0 / 1000.0));
                    tvProgress.setText(currSize);
                    break;

                case 4:
                    ivPauseResume.setImageResource(R.drawable.ic_pause_circle_outline);
                    break;
            }
        }
    }

    /**
     * Shows the download notification only while the user setting is on, and clears
     * mBlockNotification so the next release can cancel it. Tapping the notification opens the URI
     * built by makeDownloadProgressIntent.
     */
    private void startNotification() {
        mUseDownloadNotification = ConfigurationManager.getUseDownloadNotification(IMGApplication.context);
        if (!mUseDownloadNotification) {
            return;
        }

        mBlockNotification = false;
        mNotificationManager = (NotificationManager) IMGApplication.context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = makeDownloadProgressIntent();

        PendingIntent pendingDownloadManagerIntent;
        try {
            // A mutability flag is required by recent Android versions; if the pending intent
            // cannot be built, no notification is shown.
            pendingDownloadManagerIntent = PendingIntent.getActivity(IMGApplication.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // Channels exist only from Android O; creating one whose ID already exists does not add a
        // second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannelMessage = new NotificationChannel(IMGApplication.context.getString(R.string.notification_channel_id), IMGApplication.context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            mChannelMessage.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mNotificationManager.createNotificationChannel(mChannelMessage);
        }

        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(IMGApplication.context, IMGApplication.context.getString(R.string.notification_channel_id));
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(IMGApplication.context.getString(R.string.notification_content_title));
        bigTextStyle.bigText(IMGApplication.context.getString(R.string.notification_content_text));
        notiBuilder.setStyle(bigTextStyle);

        notiBuilder.setSmallIcon(R.drawable.ic_notification_download)
                .setContentTitle(IMGApplication.context.getString(R.string.notification_content_title))
                .setContentText(IMGApplication.context.getString(R.string.notification_content_text))
                .setContentIntent(pendingDownloadManagerIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        Notification notification = notiBuilder.build();
        // The fixed ID lets releaseNotification cancel this same notification.
        mNotificationManager.notify(4098, notification);
    }

    /**
     * Cancels the notification only when it was enabled and is not blocked, and then re-allows
     * progress redraws.
     */
    private void releaseNotification() {
        if (!mUseDownloadNotification) {
            return;
        }
        if (mBlockNotification) {
            return;
        }

        if (mNotificationManager != null) {
            mNotificationManager.cancel(4098);
        }
        mUpdateProgress = false;
    }

    private Intent makeDownloadProgressIntent() {
        if (getActivity() == null) {
            return null;
        }
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme(getString(R.string.scheme_player))
                .authority(getString(R.string.host_download_working))
                .query("data=blank");

        Intent intent = null;
        try {
            String url = URLDecoder.decode(uriBuilder.build().toString(), "UTF-8");
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, IMGApplication.context.getPackageName());
            intent.setPackage(IMGApplication.context.getPackageName());
        } catch (URISyntaxException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return intent;
    }

    /**
     * True when the file manager's current usable space is at least 524,288,000 bytes; exactly the
     * limit is enough.
     */
    private boolean isUsableSpace() {
        if (ContentFileManager.getInstance(IMGApplication.context).getCurrentUsableSpace() >= AVAIL_USABLE_SPACE)
            return true;
        return false;
    }

    /**
     * Deletes the files of every item whose result is not 3, then clears both tables, both lists
     * and all rows, so the three stay aligned at empty.
     */
    private void setRemoveAllDownload() {
        if (mDownloadServiceRequest) {
            Lib.log("download-service request status");
            return;
        }
        for (ZoneDownloadReqData data : mListDownloadReq) {
            if (data.downloadResult != 3) {
                ContentFileManager.getInstance(IMGApplication.context).deleteFile(data.filePath);
            }
        }
        mDB.deleteAllDownloadReq();
        mDB.deleteAllWbiDownloadReq();
        mListDownloadReq.clear();
        mListListener.clear();
        if (mLayoutProgress != null) {
            mLayoutProgress.removeAllViews();
        }
    }

    private void dialogRemoveAllDownload() {
        Lib.toaster(IMGApplication.context, "remove all download");
    }

    /**
     * A long press on a row asks to delete its item by download ID; returning true consumes the
     * press.
     */
    private class RemoveItemListener implements View.OnLongClickListener {
        private int downloadID;

        RemoveItemListener(int id) {
            downloadID = id;
        }

        @Override
        public boolean onLongClick(View v) {
            dialogConfirmDelete(downloadID);
            return true;
        }
    }

    /**
     * Pause/resume button of one row. It knows its item by download ID rather than index, so it
     * still finds the item after other rows are removed.
     */
    private class DownloadStopResumeListener implements View.OnClickListener {
        private int downloadID;
        private ImageView viewStopResume;

        DownloadStopResumeListener(int id, View view) {
            downloadID = id;
            viewStopResume = (ImageView) view;
        }

        @Override
        public void onClick(View v) {
            // Within 4000 ms of the last accepted tap a tap is refused, and removing the queued
            // release before sending a new one restarts the wait.
            if (mServiceGuard == true) {
                handler.removeMessages(MSG_RELEASE_SERVICE_GUARD);
                handler.sendEmptyMessageDelayed(MSG_RELEASE_SERVICE_GUARD, TIME_SERVICE_GUARD);
                Lib.toaster(IMGApplication.context, R.string.dialog_message_waiting);
                return;
            }
            // The guard releases itself 4000 ms after an accepted tap.
            handler.sendEmptyMessageDelayed(MSG_RELEASE_SERVICE_GUARD, TIME_SERVICE_GUARD);
            mServiceGuard = true;
            int index = getIndexByDownloadID(downloadID);
            // With an active item, its own row stops it and shows the download icon, while any
            // other row shows a dialog. If no service is bound, the tap only sets the guard.
            if (mActiveDownload != null) {
                if (mService != null) {
                    if (mActiveDownload.DOWNLOAD_REQ_DATA.downloadID == downloadID) {
                        if (mDownloadServiceRequest) {
                            Lib.log("download-service request status");
                            return;
                        }
                        handler.sendEmptyMessage(MSG_STOP_DOWNLOAD);
                        viewStopResume.setImageResource(R.drawable.ic_file_download_black);
                    } else {
                        dialogExistActiveDownload();
                    }
                }
            } else {
                // With nothing active the item is resumed after network and storage checks; an
                // item whose stored location differs from the current storage setting is refused
                // with a dialog naming that location.
                if (Lib.isNetworkAvailable(IMGApplication.context) == false) {
                    dialogNoNetwork(index);
                    return;
                }
                if (ConfigurationManager.getUseExtSDCard(IMGApplication.context)) {
                    if (mListDownloadReq.get(index).downloadLocation == 1) {
                        dialogNotMatchingLocation(getString(R.string.internal));
                        return;
                    }
                } else {
                    if (mListDownloadReq.get(index).downloadLocation == 2) {
                        dialogNotMatchingLocation(getString(R.string.external));
                        return;
                    }
                }
                // The resume runs 1000 ms later through the handler, which also checks free space.
                Message msg = handler.obtainMessage(MSG_RESUME_DOWNLOAD, index, -1);
                handler.sendMessageDelayed(msg, 1000);
            }
        }
    }

    /**
     * Receives one item's progress from the service and forwards it to the UI. Reports are matched
     * to data by download ID, and the row redrawn is whichever view setView last gave, so a
     * listener keeps working after its row is rebuilt.
     */
    private class DownloadItemListener implements IDownloadItemListener {
        private int position;
        private View view;

        public DownloadItemListener() {}

        public void setView(int index, View v) {
            position = index;
            view = v;
        }
        public void setView(View v) { view = v; }

        @Override
        public void onUpdateProgress(int downloadID, int itemSize, int currItem, long fileSize, long progressSize) {
            // Reports are ignored until a row is attached.
            if (view == null) {
                return;
            }
            int key = downloadID;
            int index = getIndexByDownloadID(key);
            if (index > -1) {
                ZoneDownloadReqData data = mListDownloadReq.get(index);
                // The data is updated on every report, but a redraw is queued only when none is
                // pending; the redraw reads the latest data, so skipped reports still show.
                data.fileSize = fileSize;
                data.downloadSize = progressSize;
                data.wbiItemSize = itemSize;
                data.wbiCurrentItem = currItem;
            } else {
                return;
            }

            if (mUpdateProgress == false) {
                mUpdateProgress = true;
                Message msg = handler.obtainMessage(MSG_UPDATE_PROGRESS, index, -1, view);
                handler.sendMessageDelayed(msg, TIME_UPDATE_PROGRESS);
            }
        }

        @Override
        public void onNotifyStatus(int downloadID, int status, int result, String message, int certCode, String certMessage) {
            if (view == null) {
                return;
            }
            int key = downloadID;
            int index = getIndexByDownloadID(key);

            if (index > -1) {
                ZoneDownloadReqData data = mListDownloadReq.get(index);
                data.downloadStatus = status;
                data.downloadResult = result;
                data.downloadMsg = message;
            } else {
                return;
            }
            // arg2 carries the status, and the bundle adds the message and cert fields for the
            // handler.
            Message msg = handler.obtainMessage(MSG_NOTIFY_STATUS, index, status, view);
            Bundle bundle = new Bundle();
            bundle.putInt(KEY_MSG_STATUS, status);
            bundle.putString(KEY_MSG_MESSAGE, message);
            bundle.putInt(KEY_CERT_CODE, certCode);
            bundle.putString(KEY_CERT_MESSAGE, certMessage);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }

        @Override
        public void onGetFileInformation(int downloadID, int status, int result, long fileSize, long createTime, long startTime, long endTime) {
            if (view == null) {
                return;
            }
            int key = downloadID;
            int index = getIndexByDownloadID(key);
            if (index > -1) {
                ZoneDownloadReqData data = mListDownloadReq.get(index);
                data.downloadStatus = status;
                data.downloadResult = result;
                // Non-positive sizes or times keep the values already stored.
                if (fileSize > 0) {
                    data.fileSize = fileSize;
                }
                if (createTime > 0) {
                    data.createTime = createTime;
                }
            } else {
                return;
            }

            Message msg = handler.obtainMessage(MSG_FILE_INFORMATION, index, status, view);
            handler.sendMessage(msg);
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    private void dialogNoDownload() {
        if (getActivity() != null) {
            CustomDialog dialog = CustomDialog.getInstance(23, this);
            dialog.show(getActivity().getSupportFragmentManager(), "download-dialog");
        }
    }

    private void dialogNoExtSDCard() {
        if (getActivity() != null) {
            CustomDialog dialog = CustomDialog.getInstance(25, this);
            dialog.show(getActivity().getSupportFragmentManager(), "download-dialog");
        }
    }

    private void dialogExistActiveDownload() {
        if (getActivity() != null) {
            CustomDialog dialog = CustomDialog.getInstance(32, this);
            dialog.show(getActivity().getSupportFragmentManager(), "download-dialog");
        }
    }

    private void dialogNoNetwork(int param) {
        if (getActivity() != null) {
            CustomDialog dialog = CustomDialog.getInstance(33, param, this);
            dialog.show(getActivity().getSupportFragmentManager(), "download-dialog");
        }
    }

    private void dialogMediaMountError() {
        if (getActivity() != null) {
            CustomDialog dialog = CustomDialog.getInstance(34, this);
            dialog.show(getActivity().getSupportFragmentManager(), "download-dialog");
        }
    }

    private void dialogNotMatchingLocation(String error) {
        if (getActivity() != null) {
            String message = getString(R.string.message_check_storage, error);
            CustomDialog dialog = CustomDialog.getInstance(35, 0, message, this);
            dialog.show(getActivity().getSupportFragmentManager(), "download-dialog");
        }
    }

    private void dialogConfirmDeleteDownload(int index) {
        if (getActivity() != null) {
            CustomDialog dialog = CustomDialog.getInstance(27, index, this);
            dialog.show(getActivity().getSupportFragmentManager(), "download-dialog");
        }
    }

    private void dialogConfirmDeleteAllDownload() {
        if (getActivity() != null) {
            CustomDialog dialog = CustomDialog.getInstance(28, this);
            dialog.show(getActivity().getSupportFragmentManager(), "download-dialog");
        }
    }

    private void dialogConfirmDelete(int key) {
        if (getActivity() == null) {
            return;
        }
        CustomDialog dialog = CustomDialog.getInstance(29, key, this);
        dialog.show(getActivity().getSupportFragmentManager(), "download-dialog");
    }

    /**
     * The notification release is scheduled 1000 ms later whether or not a dialog is shown; during
     * a media error no space dialog appears.
     */
    private void dialogUnusableSpace() {
        handler.sendEmptyMessageDelayed(MSG_END_NOTIFICATION, 1000);
        if (getActivity() != null) {
            if (mMediaMountError) {
                return;
            }
            CustomDialog dialog = CustomDialog.getInstance(31, this);
            dialog.show(getActivity().getSupportFragmentManager(), "download-dialog");
        }
    }

    private void dialogNetworkAlert() {
        if (getActivity() != null) {
            CustomDialog dialog = CustomDialog.getInstance(1, this);
            dialog.show(getActivity().getSupportFragmentManager(), "download-dialog");
        }
    }

    /**
     * Example: 5 requests with 2 duplicates give message_add_download_1 with 3, 5 and 2; no
     * duplicates pass the total twice to message_add_download_0; all duplicates show the
     * already-exist message.
     */
    private void dialogDownloadCount(int totalCount, int duplicedCount) {
        if (getActivity() != null) {
            String msg;
            if (duplicedCount == 0) {
                msg = getString(R.string.message_add_download_0, Integer.toString(totalCount), Integer.toString(totalCount));
            } else {
                if (totalCount == duplicedCount) {
                    msg = IMGApplication.context.getString(R.string.dialog_already_exist);
                } else {
                    msg = getString(R.string.message_add_download_1, Integer.toString(totalCount - duplicedCount), Integer.toString(totalCount), Integer.toString(duplicedCount));
                }
            }
            CustomDialog dialog = CustomDialog.getInstance(30, -1, msg, this);
            dialog.show(getActivity().getSupportFragmentManager(), "download-dialog");
        }
    }

    /**
     * Turns the pending intent into stored requests on a worker thread, then adds their rows and
     * may start the first new one on the UI thread. The counters are filled in doInBackground and
     * read in onPostExecute.
     */
    private class DataProcessingTask extends AsyncTask<Void, Void, ArrayList<ZoneDownloadReqData>> {
        private int startIndex = -1;
        private int duplicedCount = 0;
        private int totalCount = 0;
        private ArrayList<ZoneDownloadReqData> listNewItem = new ArrayList<>();
        @Override
        protected ArrayList<ZoneDownloadReqData> doInBackground(Void... params) {
            ArrayList<ZoneDownloadReqData> list = initData();
            if (list != null) {
                totalCount = list.size();
                for (ZoneDownloadReqData data : list) {
                    // A request counts as a duplicate if the database already holds it or its
                    // file; duplicates are counted, not stored.
                    if (mDB.existDownloadReqInfo(data) == false && mDB.existFileByDownloadReq(data) == false) {
                        // Each new request takes the last stored index plus one as both its
                        // download ID and its order, then its part rows are stored.
                        int index = mDB.getLastIndexDownloadReq();
                        // startIndex is the stored count before the first insert; as new rows are
                        // appended after existing ones, it is the list index of the first new item
                        // when the list matches the stored queue. Example: 3 stored requests give
                        // startIndex 3.
                        if (startIndex < 0) {
                            startIndex = mDB.getDownloadReqInfoCount();
                        }
                        mDB.addDownloadReqInfo(data, index +1, index +1, System.currentTimeMillis());
                        mDB.addWbiDownloadReqInfo(data.downloadID, data);
                        listNewItem.add(data);
                    } else {
                        duplicedCount ++;
                    }
                }
            }
            // The full stored queue is returned, not just the new items.
            list = mDB.getDownloadReqInfo();
            for (ZoneDownloadReqData data : list) {
                if (StringUtil.equals(data.isWbi, "1")) {
                    data.wbiArrayList = mDB.getWbiDownloadReqInfo(data.downloadID);
                }
            }
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<ZoneDownloadReqData> list) {
            super.onPostExecute(list);
            if (list == null) {
                // For a null result the empty text follows whether any row is shown.
                if (mLayoutProgress.getChildCount() > 0) {
                    tvNoContents.setVisibility(View.GONE);
                } else {
                    tvNoContents.setVisibility(View.VISIBLE);
                }
                return;
            } else {
                tvNoContents.setVisibility(View.GONE);
            }

            // Only new items get rows and are appended; existing ones already have theirs.
            for (ZoneDownloadReqData data : listNewItem) {
                DownloadItemListener listener = new DownloadItemListener();
                addDownloadItem(data, listener, true);
            }

            // Nothing further happens when the intent held no requests.
            if (totalCount > 0) {
                dialogDownloadCount(totalCount, duplicedCount);
                // If the service already runs an item, its listener is pointed at that item's
                // current row instead of starting another; otherwise the first new item is resumed
                // 300 ms later.
                mActiveDownload = DownloadService4.getActiveDownload();
                if (mActiveDownload != null) {
                    for (int i=0; i<mListDownloadReq.size(); i++) {
                        int key = mListDownloadReq.get(i).downloadID;
                        if (mActiveDownload.DOWNLOAD_REQ_DATA.downloadID == key) {
                            DownloadItemListener listener =(DownloadItemListener) mActiveDownload.DOWNLOAD_LISTENER;
                            listener.setView(mListListener.get(i).view);
                            mUpdateProgress = false;
                            break;
                        }
                    }
                } else {
                    if (startIndex > -1) {
                        handler.removeMessages(MSG_RESUME_DOWNLOAD);
                        Message msg = handler.obtainMessage(MSG_RESUME_DOWNLOAD, startIndex, -1);
                        handler.sendMessageDelayed(msg, 300);
                    }
                }
            }
            // Cleared so the same requests are not added again on the next resume.
            mIntent = null;
            if (getActivity() != null) {
                ((MainActivity) getActivity()).mainBottomFragment2.setBottomMenu(3);
            }
        }
    }

    /**
     * Shows a short snackbar when there is no active network or it is unavailable; an available
     * network shows nothing.
     */
    private class NetworkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || IMGApplication.context == null) {
                return;
            }
            if (!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                return;
            }
            ConnectivityManager cm = (ConnectivityManager) IMGApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = null;
            if (cm != null) {
                info = cm.getActiveNetworkInfo();
            }
            if (info == null) {
                Util.snack(getView(), R.string.network_error, 2000);
            } else {
                if (!info.isAvailable()) {
                    Util.snack(getView(), R.string.network_error, 2000);
                }
            }
        }
    }

    /**
     * Reacts to external storage events: eject, unmount and removal set the error flag, switch
     * storage back to internal and stop the queue, with eject also showing a dialog; mount clears
     * the flag.
     */
    private class MediaMountReceiver extends BroadcastReceiver {

        public MediaMountReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String strAction = intent.getAction();

            if (IMGApplication.context == null) {
                return;
            }

            if (strAction.compareTo(Intent.ACTION_MEDIA_SCANNER_FINISHED) == 0) {
                Lib.toaster(IMGApplication.context, "media-scan finished");
            } else if (strAction.compareTo(Intent.ACTION_MEDIA_EJECT) == 0) {
                mMediaMountError = true;
                dialogMediaMountError();
                ConfigurationManager.setUseExtSDCard(IMGApplication.context, false);
                ContentFileManager.getInstance(IMGApplication.context).setUseExtSDCard(false);
                handler.sendEmptyMessage(MSG_STOP_DOWNLOAD);
            } else if (strAction.compareTo(Intent.ACTION_MEDIA_MOUNTED) == 0) {
                Lib.toaster(IMGApplication.context, "media mounted");
                mMediaMountError = false;
            } else if (strAction.compareTo(Intent.ACTION_MEDIA_UNMOUNTED) == 0) {
                mMediaMountError = true;
                ConfigurationManager.setUseExtSDCard(IMGApplication.context, false);
                ContentFileManager.getInstance(IMGApplication.context).setUseExtSDCard(false);
                Lib.toaster(IMGApplication.context, "media unmounted");
                handler.sendEmptyMessage(MSG_STOP_DOWNLOAD);
            } else if (strAction.compareTo(Intent.ACTION_MEDIA_REMOVED) == 0) {
                mMediaMountError = true;
                ConfigurationManager.setUseExtSDCard(IMGApplication.context, false);
                ContentFileManager.getInstance(IMGApplication.context).setUseExtSDCard(false);
                Lib.toaster(IMGApplication.context, "media removed");
                handler.sendEmptyMessage(MSG_STOP_DOWNLOAD);
            }
        }
    }
}
