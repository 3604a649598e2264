/*
 * Hosts one content area and a bottom menu, swapping full-screen fragments by integer screen id
 * through switchFragment, which records the previous and current ids, installs the new fragment as
 * the back-press handler and updates the highlighted menu button. Deep links that arrive in
 * onCreate or onNewIntent are routed by their URI host to a screen change, a stored user id, an
 * external browser, or a web view layer stacked over the main layout. CURRENT_ID is static and is
 * read by the nested bottom fragment, so the last screen survives re-creation of the activity
 * within the process. When the network is up at creation, saved playback records are sent to their
 * LMS URLs and deleted once the server confirms them.
 */
package app.soldavel.player;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.soldavel.player.fragments.CourseFragment;
import app.soldavel.player.fragments.DownloadManager6;
import app.soldavel.player.fragments.HomeFragment;
import app.soldavel.player.fragments.LectureFragment;
import app.soldavel.player.fragments.SettingsFragment;
import app.soldavel.player.fragments.SiteFragment;
import app.soldavel.player.interfaces.IBackPressedListener;
import app.soldavel.player.utils.PreferenceUtil;
import app.soldavel.player.widgets.CustomWebLayout;
import app.soldavel.player.widgets.Util;

import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import kr.ixtevio.lib.zoneplayer.data.BaseProvider;
import kr.ixtevio.lib.zoneplayer.data.CourseInfoData;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.LMSDTO;
import kr.ixtevio.lib.zoneplayer.data.LMSProvider;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.HttpUtil;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.SimpleHttpResponse;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

/**
 * Main control class
 * <p>
 * 메인 컨트롤 클래스
 */
public class MainActivity extends AppCompatActivity implements IntentDataDefine, AppInterface {

    /**
     * IDs 1 to 4 are the four bottom buttons; 11 to 13 are screens reached from the download
     * button, and setBottomMenu highlights that button for all of them and for ID_DOWNLOAD.
     */
    public static final int ID_HOME = 1;
    public static final int ID_PLAY_LIST = 2;
    public static final int ID_DOWNLOAD = 3;
    public static final int ID_SETTINGS = 4;
    public static final int ID_BOX_SITE = 11;
    public static final int ID_BOX_COURSE = 12;
    public static final int ID_BOX_LECTURE = 13;

    /**
     * Bundle key for the intent parsed from a pending download request; that bundle is handed to
     * DownloadManager6.getInstance.
     */
    public static final String KEY_INTENT = "intent";

    /**
     * Query parameter names used by makeCourseIntent, where both are added with empty values.
     */
    public static final String KEY_REQUEST_URL = "request-url";
    public static final String KEY_DELETE_URL = "delete-url";
    /**
     * Request code passed with the overlay-permission settings screen in
     * startOverlayWindowService.
     */
    public static final int REQUEST_CODE = 1004;

    /**
     * While this is non-null, onBackPressed returns at once, so the back key does nothing until it
     * is cleared.
     */
    public TapTargetSequence tapTargetSequence;

    /**
     * Static, so it outlives this activity instance; onCreate and MainBottomFragment2 both read it
     * to restore or highlight the current screen.
     */
    public static int CURRENT_ID = ID_HOME;
    /**
     * Set from CURRENT_ID on every switchFragment call; goPrevMenu uses it to decide between
     * returning to a tab and asking to exit.
     */
    int PRE_ID = ID_HOME;

    /**
     * Stays false until the first home or play-list switch, so that first one shows no slide
     * animation and later ones do.
     */
    boolean isCreated;

    /**
     * Set true by the course, lecture and download screens and false by home and play list;
     * settings and the site screen leave it as it was.
     */
    public boolean isDownloadMain;

    /**
     * The shown fragment's back handler, replaced on every switchFragment call; when null, back
     * falls through to the default activity behaviour.
     */
    private IBackPressedListener mBackPressedListener;
    public MainBottomFragment2 mainBottomFragment2;

    ViewGroup viewMain;

    public static long TEMP_TIME_STAMP;

    public static final String KEY_URL = "url";

    /**
     * Static holder for saved web view state, shared by every instance of this activity while the
     * process lives.
     */
    private static Bundle mWVState;

    private ContentsDatabase2 mDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Also fetched again in existCourseInfo before it is used.
        mDB = ContentsDatabase2.getInstance(getApplicationContext());

        // Must run before any switchFragment call, because switchFragment ends by calling
        // setBottomMenu on mainBottomFragment2.
        initView();

        // Both callbacks are empty, so granting or refusing storage access does not change the
        // start-up flow; setDeniedMessage only supplies the text used on refusal.
        TedPermission.with(MainActivity.this)
                .setDeniedMessage(getString(R.string.message_permission_alert))
                .setPermissions(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                .setPermissionListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                    }

                    @Override
                    public void onPermissionDenied(List<String> deniedPermissions) {
                    }
                })
                .check();

        final Intent intent = getIntent();

        // the last screen first: a link below may switch to another, or leave it (push, browse, web view)
        switchFragment(CURRENT_ID, null);
        // Each branch compares the URI host with a string resource; a host that matches none of
        // them leaves the restored screen in place.
        if (intent != null && intent.getData() != null) {
            if (StringUtil.equals(intent.getData().getHost(), getString(R.string.host_download_working))) {
                // A pending download request is stored as an intent URI string by
                // DownloadRequestActivity and is consumed here.
                final String downloadReq = DownloadRequestActivity.getDownloadReq(getApplicationContext());
                if (StringUtil.isNotBlank(downloadReq)) {
                    Intent temp = null;
                    try {
                        // If parsing fails, temp stays null and the download screen still opens,
                        // with a null intent in its bundle.
                        temp = Intent.parseUri(downloadReq, Intent.URI_INTENT_SCHEME);
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }

                    final Bundle bundle = new Bundle();
                    bundle.putParcelable(KEY_INTENT, temp);

                    // Clearing the stored request means the same download is opened only once,
                    // even if this link arrives again.
                    DownloadRequestActivity.setDownloadReq(getApplicationContext(), "");

                    switchFragment(ID_DOWNLOAD, bundle);
                } else {
                    switchFragment(ID_DOWNLOAD, null);
                }
            } else if (StringUtil.equals(intent.getData().getHost(), getResources().getString(R.string.host_push_registration))) {
                // Stores the user-id query parameter in preferences and greets the user with it;
                // the screen does not change.
                final String userid = intent.getData().getQueryParameter("user-id");
                PreferenceUtil.getInstance(getApplicationContext()).putString("user-id", userid);
                Lib.toaster(getApplicationContext(), getString(R.string.message_welcome_user, userid));

            } else if (StringUtil.equals(intent.getData().getHost(), getResources().getString(R.string.host_browse))) {
                // Opens the url parameter outside the app; the extra carries this package name as
                // the browser application id.
                final String url = intent.getData().getQueryParameter("url");
                Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                browser.addCategory("android.intent.category.BROWSABLE");
                browser.putExtra("com.android.browser.application_id", getPackageName());
                startActivity(browser);

            } else if (StringUtil.equals(intent.getData().getHost(), getResources().getString(R.string.host_new_webview))) {
                final String url = intent.getData().getQueryParameter("url");
                // Stacks a new web view layer on top of the current screen rather than replacing
                // the fragment.
                showWebView(url);

            } else if (StringUtil.equals(intent.getData().getHost(), getResources().getString(R.string.host_move_parent_webview))) {
                final String url = intent.getData().getQueryParameter("url");
                // Removes the top web view layer, then opens home at the given URL; the
                // host_start_view branch below does the same steps.
                hideWebView();
                final Bundle bundle = new Bundle();
                bundle.putString(KEY_URL, url);
                switchFragment(ID_HOME, bundle);

            } else if (StringUtil.equals(intent.getData().getHost(), getResources().getString(R.string.host_close_webview))) {
                // Only removes the top web view layer if it is one added by showWebView.
                hideWebView();
            } else if (StringUtil.equals(intent.getData().getHost(), getResources().getString(R.string.host_start_view))) {
                final String url = intent.getData().getQueryParameter("url");
                hideWebView();
                final Bundle bundle = new Bundle();
                bundle.putString(KEY_URL, url);
                switchFragment(ID_HOME, bundle);

            }

        }

        // Saved LMS records are sent only when a network is available at creation; otherwise they
        // stay stored for a later start.
        if (Lib.isNetworkAvailable(getApplicationContext())) {
            requestSavedLmsData();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Routes links by host exactly as onCreate does, for a link delivered to this running
        // instance.
        if (intent != null && intent.getData() != null) {
            if (StringUtil.equals(intent.getData().getHost(), getString(R.string.host_download_working))) {
                final String downloadReq = DownloadRequestActivity.getDownloadReq(getApplicationContext());
                if (StringUtil.isNotBlank(downloadReq)) {
                    Intent temp = null;
                    try {
                        temp = Intent.parseUri(downloadReq, Intent.URI_INTENT_SCHEME);
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }

                    final Bundle bundle = new Bundle();
                    bundle.putParcelable(KEY_INTENT, temp);

                    DownloadRequestActivity.setDownloadReq(getApplicationContext(), "");

                    switchFragment(ID_DOWNLOAD, bundle);
                } else {
                    switchFragment(ID_DOWNLOAD, null);
                }
            } else if (StringUtil.equals(intent.getData().getHost(), getResources().getString(R.string.host_push_registration))) {
                final String userid = intent.getData().getQueryParameter("user-id");
                PreferenceUtil.getInstance(getApplicationContext()).putString("user-id", userid);
                Lib.toaster(getApplicationContext(), getString(R.string.message_welcome_user, userid));

            } else if (StringUtil.equals(intent.getData().getHost(), getResources().getString(R.string.host_browse))) {
                final String url = intent.getData().getQueryParameter("url");
                Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                browser.addCategory("android.intent.category.BROWSABLE");
                browser.putExtra("com.android.browser.application_id", getPackageName());
                startActivity(browser);

            } else if (StringUtil.equals(intent.getData().getHost(), getResources().getString(R.string.host_new_webview))) {
                final String url = intent.getData().getQueryParameter("url");
                showWebView(url);

            } else if (StringUtil.equals(intent.getData().getHost(), getResources().getString(R.string.host_move_parent_webview))) {
                final String url = intent.getData().getQueryParameter("url");
                hideWebView();
                final Bundle bundle = new Bundle();
                bundle.putString(KEY_URL, url);
                switchFragment(ID_HOME, bundle);

            } else if (StringUtil.equals(intent.getData().getHost(), getResources().getString(R.string.host_close_webview))) {
                hideWebView();
            } else if (StringUtil.equals(intent.getData().getHost(), getResources().getString(R.string.host_start_view))) {
                final String url = intent.getData().getQueryParameter("url");
                hideWebView();
                final Bundle bundle = new Bundle();
                bundle.putString(KEY_URL, url);
                switchFragment(ID_HOME, bundle);
            }

        } else {
            // An intent without data just re-shows the current screen through a fresh transaction.
            switchFragment(CURRENT_ID, null);
        }
    }

    /**
     * Created on the thread that builds the activity, so posted runnables run on the main thread.
     */
    private Handler mHandler = new Handler();

    @Override
    public void onBackPressed() {
        if (tapTargetSequence != null) {
            return;
        }

        // The current fragment decides what back does; for example, goPrevMenu and
        // finishApplicationProcess are public for such handlers to call.
        if (mBackPressedListener != null) {
            mBackPressedListener.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Home needs the network, so on resume without a connection the site screen is shown in
        // its place.
        if (CURRENT_ID == ID_HOME) {
            if (!Lib.isNetworkAvailable(getApplicationContext())) {
                switchFragment(ID_BOX_SITE, null);
            }
        }
    }

    void initView() {
        viewMain = (ViewGroup) findViewById(R.id.view_main);
        // The bottom bar is placed into layout_bottom and added to the back stack; its views exist
        // only after this transaction runs, which is why setBottomMenu checks them for null.
        mainBottomFragment2 = new MainBottomFragment2();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.replace(R.id.layout_bottom, mainBottomFragment2);
        ft.addToBackStack(null);
        ft.commit();
    }

    public void finishApplicationProcess() {
        // First call shows a snackbar for 4000 ms whose close action finishes the activity; a call
        // while it is still shown only dismisses it.
        if (Util.isSnack()) {
            Util.dismissSnack();
        } else {
            Util.snack(findViewById(R.id.layout_bottom), R.string.message_finish_confirm, 4000, R.string.close, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    public void switchFragmentDelay(final int id, final Bundle bundle) {
        // Runs switchFragment 200 ms later on the main thread; the id and bundle are captured now,
        // so later changes to CURRENT_ID do not alter what is switched to.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                switchFragment(id, bundle);
            }
        }, 200);
    }

    public void switchFragment(int id, Bundle bundle) {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction ftx = fragmentManager.beginTransaction();

        // The old listener is dropped first, so an unknown id leaves no back handler and back then
        // falls through to the activity default.
        if (mBackPressedListener != null) {
            mBackPressedListener = null;
        }

        // For an id with no case below, the ids are still updated and an empty transaction is
        // committed, so the shown fragment stays while CURRENT_ID changes.
        PRE_ID = CURRENT_ID;
        CURRENT_ID = id;

        Fragment fragment;
        switch (id) {
            case ID_HOME:
            case ID_PLAY_LIST:
                isDownloadMain = false;
                String url = null;
                if (bundle != null) {
                    // The literal "url" is the same key as KEY_URL, which the deep-link and
                    // bottom-menu code use to fill this bundle.
                    url = bundle.getString("url");
                }

                if (StringUtil.isNotBlank(url)) {
                    fragment = HomeFragment.getInstance(url);
                } else {
                    fragment = HomeFragment.getInstance();
                }

                // The four animations cover enter, exit, pop enter and pop exit; the first switch
                // after creation is left unanimated.
                if (isCreated) {
                    ftx.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_left);
                }

                isCreated = true;
                ftx.replace(R.id.content, fragment);
                // Each fragment here is cast to IBackPressedListener, so every screen type shown
                // through this method has to implement it.
                mBackPressedListener = (IBackPressedListener) fragment;
                break;
            case ID_SETTINGS:
                fragment = new SettingsFragment();
                // Only enter and exit animations are given, so a pop of this transaction would not
                // animate.
                ftx.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
                ftx.replace(R.id.content, fragment);
                mBackPressedListener = (IBackPressedListener) fragment;
                break;
            case ID_BOX_SITE:
                fragment = SiteFragment.getInstance();
                ftx.replace(R.id.content, fragment);
                mBackPressedListener = (IBackPressedListener) fragment;
                break;
            case ID_BOX_COURSE:
                isDownloadMain = true;
                fragment = CourseFragment.getInstance(bundle);
                ftx.replace(R.id.content, fragment);
                mBackPressedListener = (IBackPressedListener) fragment;
                break;
            case ID_BOX_LECTURE:
                isDownloadMain = true;
                fragment = LectureFragment.getInstance(bundle);
                ftx.replace(R.id.content, fragment);
                mBackPressedListener = (IBackPressedListener) fragment;
                break;
            case ID_DOWNLOAD:
                isDownloadMain = true;
                fragment = DownloadManager6.getInstance(bundle);
                ftx.replace(R.id.content, fragment);
                mBackPressedListener = (IBackPressedListener) fragment;
                break;
        }
        // Allows the commit even after state has been saved, as can happen for delayed or
        // new-intent switches, at the cost of losing the change if the activity is restored.
        ftx.commitAllowingStateLoss();

        // Keeps the bottom highlight in step with CURRENT_ID; if the bar's views are not created
        // yet, its onCreateView applies CURRENT_ID itself.
        mainBottomFragment2.setBottomMenu(CURRENT_ID);
    }

    public void goPrevMenu() {
        // Only home and play list count as screens to return to; from any other previous screen
        // this starts the exit confirmation instead.
        if (PRE_ID == ID_HOME) {
            switchFragment(ID_HOME, null);
        } else if (PRE_ID == ID_PLAY_LIST) {
            switchFragment(ID_PLAY_LIST, null);
        } else {
            finishApplicationProcess();
        }
    }

    public void goHomeProcess() {
        // With a network, home is shown and HomeFragment is told to go to its start page; without
        // one, the offline site screen is shown with a toast.
        if (Lib.isNetworkAvailable(getApplicationContext())) {
            switchFragment(ID_HOME, null);
            HomeFragment.goHome();
        } else {
            switchFragment(ID_BOX_SITE, null);
            Lib.toaster(getApplicationContext(), R.string.message_no_network);
        }
    }

    private Intent makeCourseIntent(String siteID) {
        Intent temp = null;
        Uri.Builder b = new Uri.Builder();
        b.scheme(getString(R.string.scheme_player))
                .authority(getString(R.string.host_course_list))
                .appendQueryParameter("site-id", siteID)
                .appendQueryParameter("user-id", "")
                .appendQueryParameter(KEY_REQUEST_URL, "")
                .appendQueryParameter(KEY_DELETE_URL, "")
                .appendQueryParameter("course-id", "");
        try {
            temp = Intent.parseUri(b.toString(), Intent.URI_INTENT_SCHEME);
            temp.addCategory("android.intent.category.BROWSABLE");
            temp.putExtra("com.android.browser.application_id", getPackageName());
            // Restricting the package keeps this intent within this app; on a parse failure the
            // method returns null instead.
            temp.setPackage(getPackageName());
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return temp;
    }

    public void startOverlayWindowService(Context context) {
        // Before API 23 overlays need no runtime grant, so nothing happens; from 23 on, the system
        // settings page opens only while the grant is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, REQUEST_CODE);
        }
    }

    public static void setWebViewState(Bundle savedInstanceState) {
        // Any instance can store or read this bundle; it is not cleared when an activity is
        // destroyed.
        mWVState = savedInstanceState;
    }

    public static Bundle getWebViewState() {
        return mWVState;
    }

    private void registrationKey(String key) {
    }

    /**
     * A value that does not parse as an integer, such as "abc", is sent as a badge count of 0.
     */
    private void setBadge(String noti) {
        int num = 0;
        try {
            num = Integer.parseInt(noti);
        } catch (NumberFormatException e) {
        }

        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", num);
        intent.putExtra("badge_count_package_name", getPackageName());
        intent.putExtra("badge_count_class_name", getPackageName() + ".SplashActivity");
        sendBroadcast(intent);
    }

    /**
     * Returns true only when the intent's course-id query parameter equals the course id of a
     * stored course; a null intent, no URI or no course-id all give false.
     */
    private boolean existCourseInfo(Intent intent) {
        boolean result = false;
        mDB = ContentsDatabase2.getInstance(getApplicationContext());

        if (intent != null) {
            ArrayList<CourseInfoData> array = mDB.getCourseInfoDataBySiteID("site-id");

            final Uri uri = intent.getData();
            if (uri != null) {
                final String targetCourseID = uri.getQueryParameter("course-id");
                if (targetCourseID != null) {
                    for (int i = 0; i < array.size(); i++) {
                        final CourseInfoData data = array.get(i);
                        if (StringUtil.equals(data.courseID, targetCourseID)) {
                            return true;
                        }
                    }
                }
            }
        }

        return result;
    }

    void requestSavedLmsData() {
        // Each saved record is sent on its own asynchronous request, so several uploads can be in
        // flight at once and finish in any order.
        final LMSProvider provider = new LMSProvider(getApplicationContext());
        provider.get(null, new BaseProvider.ProviderCallback<LMSDTO>() {

            @Override
            public void onResult(List<LMSDTO> lmsDTOS) {
                for (LMSDTO dto : lmsDTOS) {
                    // Records without an LMS URL are skipped and stay stored, since only a
                    // confirmed upload deletes them.
                    if (StringUtil.isBlank(dto.getLmsUrl())) {
                        continue;
                    }

                    HashMap<String, String> param = new HashMap<>();
                    try {
                        param.put("mode", dto.getPlayMode());
                        param.put("site-id", dto.getSiteId());
                        param.put("user-id", dto.getUserId());
                        // The extra info is URL-encoded as EUC-KR, with a blank value sent as an
                        // empty string.
                        param.put("ext-info", URLEncoder
                                .encode(StringUtil.isNotBlank(dto.getExtInfo()) ? dto.getExtInfo() : "", "EUC-KR")
                        );
                        param.put("time-stamp", dto.getEndTimeStamp());
                        param.put("duration-time", String.valueOf(dto.getDurationTime()));
                        param.put("play-cur-time", String.valueOf(dto.getCurrentTime()));
                        param.put("normal-time", String.valueOf(dto.getNormalTime()));
                        param.put("rate-time", String.valueOf(dto.getRateTime()));
                        param.put("bookmark-list", dto.getBookmarkList());
                        param.put("rate", dto.getRate());
                        param.put("video-quality", dto.getVideoQuality());
                        param.put("subtitles-title", dto.getSubtitlesTitle());
                        param.put("device-id", Lib.getDeviceUUID(getApplicationContext()));
                        param.put("device-model", Lib.getModelName());
                        param.put("device-os", "Android");
                        param.put("os-version", Lib.getOsName());
                        param.put("app-version", Lib.getAppVersionName(getApplicationContext()));

                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }

                    // The callback gets the HTTP status in arg1 and the response as a parcelable
                    // under "http-util.async.result".
                    HttpUtil.with().getAsync(new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            final int httpStatusCode = msg.arg1;
                            String res = null;
                            // Any status below 400 with a result counts as a reply to read; a
                            // status of 400 or more leaves res null, so the record is kept.
                            if (httpStatusCode < HttpURLConnection.HTTP_BAD_REQUEST && msg.getData() != null) {
                                if (msg.getData().getParcelable("http-util.async.result") != null) {
                                    final SimpleHttpResponse response = Objects.requireNonNull(msg.getData().getParcelable("http-util.async.result"));
                                    res = response.getHttpResponseBodyAsString();
                                    if (ConfigurationManager.getDebug(getApplicationContext())) {
                                        Lib.log("response:" + res);
                                    }
                                }
                            } else {
                                if (ConfigurationManager.getDebug(getApplicationContext())) {
                                    Lib.log("httpStatusCode:" + httpStatusCode);
                                }
                            }

                            // the server confirms the saved record with "ok"; only then is it removed
                            if (StringUtil.contains(StringUtil.lowerCase(res), "ok")) {
                                new LMSProvider(getApplicationContext()).delete(dto);
                            }
                        }
                    }, dto.getLmsUrl(), null, param);
                }
            }
        });
    }

    /**
     * true hides the system bars and false restores them.
     */
    public void dimStatusBarEx(boolean fullscreen) {
        if (fullscreen) {
            hideSystemUI();
        } else {
            showSystemUI();
        }
    }

    // This snippet hides the system bars.
    private void hideSystemUI() {
        // The layout flags let content draw under the bars so the layout does not jump when they
        // hide.
        int newUiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // Hide navigation bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN // Hide status bar
                | View.SYSTEM_UI_FLAG_LOW_PROFILE;

        // Immersive sticky exists only from API 19; it lets a swipe show the bars briefly without
        // clearing these flags.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            newUiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
    }

    // This snippet shows the system bars by clearing all the flags.
    private void showSystemUI() {
        // Zero clears every flag set in hideSystemUI in one call.
        getWindow().getDecorView().setSystemUiVisibility(0);
    }

    public void showWebView(final String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The tag marks this layer so hideWebView removes only views it added; each call
                // adds one more layer on top.
                final CustomWebLayout root = new CustomWebLayout(MainActivity.this, MainActivity.this);
                root.setTag(10001);

                // Added last and full size, the layer covers everything before it in view_main.
                viewMain.addView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                root.getWebView().loadUrl(url);
            }
        });
    }

    public void hideWebView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (viewMain != null) {
                    // the top web view is the last one added
                    final View view = viewMain.getChildAt(viewMain.getChildCount() - 1);
                    // A view other than a tagged web layer on top is left alone, and one call
                    // removes at most one layer.
                    if (view != null && Integer.valueOf(10001).equals(view.getTag())) {
                        viewMain.removeView(view);
                    }
                }
            }
        });
    }

    /**
     * 1 maps to sensor landscape, 2 to sensor portrait, and any other value, such as 0, lets the
     * system choose.
     */
    public void setScreenOrientation(int orientation) {
        switch (orientation) {
            case 1:
                orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                break;
            case 2:
                orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                break;
            default:
                orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                break;
        }
        setRequestedOrientation(orientation);
    }

    /**
     * Only 1 lets the screen turn off; any other value, including 0, keeps it on.
     */
    public void setScreenOn(int mode) {
        switch (mode) {
            case 1:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            default:
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
        }
    }

    /**
     * Bottom menu bar whose four buttons call back into the hosting MainActivity and highlight the
     * button for the static CURRENT_ID.
     */
    public static class MainBottomFragment2 extends Fragment implements View.OnClickListener {
        View ivHome;
        View ivPlayList;
        View ivDownload;
        View ivSettings;

        public MainBottomFragment2() {
            // Required empty public constructor
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Inflate the layout for this fragment

            final View view = inflater.inflate(R.layout.fragment_bottom_main2, container, false);

            initView(view);
            // Applies the current screen at creation, since switchFragment may have run before
            // these views existed.
            setBottomMenu(CURRENT_ID);

            return view;
        }

        @Override
        public void onClick(View v) {
            // A click after detaching finds no activity and is ignored.
            final MainActivity mainActivity = (MainActivity) getActivity();

            if (mainActivity == null) {
                return;
            }

            switch (v.getId()) {
                case R.id.iv_home:
                    final Bundle bundle = new Bundle();
                    bundle.putString(KEY_URL, getString(R.string.url_home));

                    // Home and play list switch even when already shown, reloading them at their
                    // resource URL.
                    mainActivity.switchFragment(ID_HOME, bundle);
                    break;
                case R.id.iv_play_list:
                    final Bundle bundle2 = new Bundle();
                    bundle2.putString(KEY_URL, getString(R.string.url_play_list));

                    mainActivity.switchFragment(ID_PLAY_LIST, bundle2);
                    break;
                case R.id.iv_download:
                    // The download button opens the site screen, and it is skipped when that
                    // screen is already shown.
                    if (CURRENT_ID != ID_BOX_SITE) {
                        mainActivity.switchFragment(ID_BOX_SITE, null);
                    }
                    break;
                case R.id.iv_settings:
                    if (CURRENT_ID != ID_SETTINGS) {
                        mainActivity.switchFragment(ID_SETTINGS, null);
                    }
                    break;
            }
        }

        private void initView(View view) {
            ivHome = view.findViewById(R.id.iv_home);
            ivPlayList = view.findViewById(R.id.iv_play_list);
            ivDownload = view.findViewById(R.id.iv_download);
            ivSettings = view.findViewById(R.id.iv_settings);

            ivHome.setOnClickListener(this);
            ivPlayList.setOnClickListener(this);
            ivDownload.setOnClickListener(this);
            ivSettings.setOnClickListener(this);
        }

        public void setBottomMenu(int id) {
            // Returns until onCreateView has found all four buttons.
            if (ivHome == null || ivPlayList == null || ivDownload == null || ivSettings == null) {
                return;
            }

            // All buttons are reset to the lighter shade first, so exactly one is highlighted for
            // a known id and none for an unknown one.
            ivHome.setBackgroundResource(R.color.gray_800);
            ivPlayList.setBackgroundResource(R.color.gray_800);
            ivDownload.setBackgroundResource(R.color.gray_800);
            ivSettings.setBackgroundResource(R.color.gray_800);
            // For example, ID_BOX_LECTURE (13) falls into the download case, so the download
            // button is highlighted.
            switch (id) {
                case ID_HOME:
                    this.ivHome.setBackgroundResource(R.color.gray_900);
                    break;
                case ID_PLAY_LIST:
                    ivPlayList.setBackgroundResource(R.color.gray_900);
                    break;
                case ID_BOX_SITE:
                case ID_BOX_COURSE:
                case ID_BOX_LECTURE:
                case ID_DOWNLOAD:
                    ivDownload.setBackgroundResource(R.color.gray_900);
                    break;
                case ID_SETTINGS:
                    ivSettings.setBackgroundResource(R.color.gray_900);
                    break;
            }
        }
    }
}
