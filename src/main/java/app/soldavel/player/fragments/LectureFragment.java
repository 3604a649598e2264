/*
 * Lists the downloaded lectures of one course from the local content database, using the site and
 * course IDs in the data URI of an Intent passed in through a Bundle. A single static instance is
 * reused: getInstance(Bundle) swaps in a new Intent, onResume reloads the list from it, and
 * onPause/onResume keep the scroll position. Tapping a lecture checks free space and the
 * certificate end time, then either plays the file directly or goes through DRMAuthAsyncTask,
 * which may query the DRM URL first. Both paths launch the player through a custom-scheme Intent
 * whose query is URL-encoded JSON. Deleting runs through a confirm dialog and DeleteItemAsyncTask,
 * and the send button uploads stored LMS records for the course on a worker thread, with toasts
 * posted back through the Handler.
 */
package app.soldavel.player.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.soldavel.player.MainActivity;
import app.soldavel.player.R;
import app.soldavel.player.components.DividerItemDecoration;
import app.soldavel.player.components.LectureAdapter;
import app.soldavel.player.interfaces.IBackPressedListener;
import app.soldavel.player.widgets.CustomDialog;
import app.soldavel.player.widgets.ItemTouchHelperCallback;
import app.soldavel.player.widgets.ItemTouchHelperExtension;
import app.soldavel.player.widgets.ProgressDialog;

import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import kr.co.ixtevio.lib.zonedrm.CertificateInfo;
import kr.co.ixtevio.lib.zonedrm.LibZoneDRM;
import kr.ixtevio.lib.zoneplayer.IMGApplication;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.BaseProvider;
import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.LMSDTO;
import kr.ixtevio.lib.zoneplayer.data.LMSProvider;
import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.data.Wbi;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentFileManager;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.HttpUrlUtil;
import kr.ixtevio.lib.zoneplayer.util.HttpUtil;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.OkHttpResponse;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.CircleImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the adapter's select and delete listener and as the dialog result listener, so the
 * confirmation raised by dialogDeleteItem comes back here through onDialog.
 */
public class LectureFragment extends Fragment implements IBackPressedListener, IntentDataDefine, BaseInterface, BaseDialogListener, LectureAdapter.LectureAdapterListener {

    /**
     * Handed to the adapter by setCourseList in initView and passed to LmsSendTask, and cleared in
     * onDestroy; onResume gives the adapter a separately queried list instead of this one.
     */
    private ArrayList<ZoneDownloadData> mListLecture = new ArrayList<>();
    /**
     * Set in onResume from the URI; LMS upload filters by it, and UpdateItemAsyncTask passes
     * whether it is blank to updateFileInfoSeq.
     */
    private String mCourseID;
    /**
     * Set in onResume and reused by onBackPressed to build the Intent for the previous screen.
     */
    private String mSiteID;
    private RecyclerView mLectureRecycledView;
    private LectureAdapter mAdapter;

    /**
     * Swipe handling for the list, created and attached to the RecyclerView in initView.
     */
    private ItemTouchHelperExtension.Callback mHelperCallback;
    private ItemTouchHelperExtension mItemTouchHelper;

    /**
     * Holds the dialog from the latest dialogWaiting call; dismissWaiting dismisses it and sets
     * the field to null, so a second dismiss does nothing.
     */
    private ProgressDialog mProgressingDialog;
    /**
     * Obtained in onCreateView, so onResume and UpdateItemAsyncTask can only use it after the view
     * has been created.
     */
    private ContentsDatabase2 mDB;

    View layoutBoxTitle;
    View layoutDownloadTitle;

    /**
     * Shared instance handed out by both getInstance methods, so the fragment's fields outlive a
     * single navigation.
     */
    private static LectureFragment instance;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment;
     * requestSavedLmsData posts its toasts and dialog dismissal through it from a background
     * thread.
     */
    Handler handler = new Handler();

    /**
     * Creates the instance on first call; on later calls it clears mIntent so an earlier course's
     * Intent is not reused by accident.
     */
    public static LectureFragment getInstance() {
        if(instance == null) {
            instance = new LectureFragment();
        } else{
            instance.mIntent = null;
        }

        return instance;
    }

    /**
     * Position of the first visible lecture, saved in onPause and restored in onResume.
     */
    private int mFirstVisiblePosition = 0;

    /**
     * Always resets mIntent through getInstance(), then stores the Bundle's "intent" parcelable;
     * setCourseTitle reads mIntent.getData() without a check, so the Bundle must carry an Intent
     * with a data URI before the view is created.
     */
    public static LectureFragment getInstance(Bundle bun) {

        instance = LectureFragment.getInstance();

        if(bun != null){
            instance.mIntent = bun.getParcelable("intent");
        }

        return instance;
    }

    private Intent mIntent = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fetching the database here means it is ready for onResume, which runs after
        // onCreateView.
        mDB = ContentsDatabase2.getInstance(getContext());
        return initView(inflater, container);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skips everything when there is no adapter, which is the case before the view exists and
        // after onDestroy.
        if(mAdapter != null) {
            // Reloads the rows from the database on every resume, using the site-id and course-id
            // query parameters of the current Intent.
            if(mIntent != null && mListLecture != null) {
                Uri uriData = mIntent.getData();
                if(uriData != null) {
                    mSiteID = uriData.getQueryParameter("site-id");
                    mCourseID = uriData.getQueryParameter("course-id");
                    ArrayList<ZoneDownloadData> listLecture = mDB.getAllFileInfoDetail(mSiteID, mCourseID, false);
                    mAdapter.updateList(listLecture);
                }
            }

            // Starts at 0, so the first resume shows the top of the list; later resumes return to
            // the row saved in onPause.
            mLectureRecycledView.scrollToPosition(mFirstVisiblePosition);
        }
    }

    @Override
    public void onPause() {

        super.onPause();

        // findFirstVisibleItemPosition gives the adapter position of the first row on screen, or
        // RecyclerView.NO_POSITION when nothing is laid out.
        mFirstVisiblePosition = ((LinearLayoutManager) mLectureRecycledView.getLayoutManager()).findFirstVisibleItemPosition();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clearing the list and dropping the adapter makes onResume and
        // DeleteItemAsyncTask.onPostExecute skip their adapter work from here on.
        if(mListLecture != null) {
            mListLecture.clear();
        }

        if(mAdapter != null) {
            mAdapter = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Navigates to fragment 12 with an Intent for the current site and an empty course-id;
        // DeleteItemAsyncTask also calls this once the last lecture is removed.
        Bundle bundle = new Bundle();

        bundle.putParcelable("intent", makeCourseIntent(mSiteID));
        ((MainActivity)getActivity()).switchFragment(12, bundle);
    }

    @Override
    public void onDialog(int dialogID, int actionID, int result) {
        // Handles only dialog 16, which dialogDeleteItem opens; actionID carries back the adapter
        // position given to that dialog, and only result 1 starts the deletion.
        switch(dialogID) {
            case 16:
                if(result == 1) {
                    new DeleteItemAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, actionID);
                }
                break;
        }
    }


    @Override
    public void onItemSelectedListener(int position) {
        // Takes the row from the adapter, then fetches the database record by fileID, so
        // playContents works from what the database holds for that file.
        ZoneDownloadData data = mAdapter.getItem(position);
        ZoneDownloadData cbData = ContentsDatabase2.getInstance(getActivity()).getFileInfoDetail(data.fileID);

        playContents(cbData);
    }

    @Override
    public void onDeleteSelectedListener(int position) {
        dialogDeleteItem(position);
    }

    private View initView(LayoutInflater inflater, ViewGroup container) {
        // Builds the header, the buttons and the list; setCourseTitle runs here, so mIntent must
        // already be set.
        View view = inflater.inflate(R.layout.fragment_lecture, container, false);

        layoutBoxTitle = view.findViewById(R.id.layout_box_title);
        // Registering a listener makes the title box clickable, so taps on it are consumed and do
        // nothing.
        layoutBoxTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        layoutDownloadTitle = view.findViewById(R.id.layout_download_title);
        // Opens fragment 3 with no bundle; requireNonNull throws if the fragment is no longer
        // attached.
        layoutDownloadTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)Objects.requireNonNull(getActivity())).switchFragment(3, null);
            }
        });

        view.findViewById(R.id.btn_lms_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The task ignores this list argument; the upload reads saved records for
                // mCourseID instead.
                new LmsSendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mListLecture);
            }
        });

        setCourseTitle(view);

        // Holds the lecture rows; onPause and onResume use its LinearLayoutManager to save and
        // restore scrolling.
        mLectureRecycledView = (RecyclerView) view.findViewById(R.id.rv_lecture);
        mLectureRecycledView.addItemDecoration(new DividerItemDecoration(getContext()));
        mLectureRecycledView.setHasFixedSize(true);

        mAdapter = new LectureAdapter(getContext());
        mAdapter.setOnSelectedListener(this);

        mLectureRecycledView.setAdapter(mAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        mLectureRecycledView.setLayoutManager(layoutManager);
        mLectureRecycledView.setItemAnimator(new DefaultItemAnimator());

        mHelperCallback = new ItemTouchHelperCallback();

        // The cast works only because mHelperCallback was just created as an
        // ItemTouchHelperCallback.
        mItemTouchHelper = new ItemTouchHelperExtension((ItemTouchHelperCallback) mHelperCallback);
        mItemTouchHelper.attachToRecyclerView(mLectureRecycledView);

        // The adapter starts on mListLecture; the rows shown come from the database query in
        // onResume.
        mAdapter.setCourseList(mListLecture);

        return view;
    }

    /**
     * Fills the course header from the Intent URI's query parameters: teacher-name, course-name,
     * is-cert, end-time, remain-time and course-image.
     */
    private void setCourseTitle(View parent) {

        CircleImageView ivCourseThumb = (CircleImageView) parent.findViewById(R.id.iv_course_thumb);
        TextView tvTeacher = (TextView) parent.findViewById(R.id.tv_teacher);
        TextView tvCourseName = (TextView) parent.findViewById(R.id.tv_course_name);
        TextView tvEndTime = (TextView) parent.findViewById(R.id.tv_end_time);

        Uri uriData = mIntent.getData();

        String teacherName = uriData.getQueryParameter("teacher-name");
        String courseName = uriData.getQueryParameter("course-name");
        String isCert = uriData.getQueryParameter("is-cert");
        String endTime = uriData.getQueryParameter("end-time");
        String remainTime = uriData.getQueryParameter("remain-time");

        String courseImage = uriData.getQueryParameter("course-image");

        if(StringUtil.isNotBlank(courseImage)) {
            Picasso.with(getContext()).load("file://"+courseImage).placeholder(AppCompatResources.getDrawable(getContext(), R.drawable.ic_account_circle)).into(ivCourseThumb);
        }

        if(StringUtil.isNotBlank(teacherName)) {
            tvTeacher.setText(teacherName);
        } else {
            tvTeacher.setText("");
        }

        tvCourseName.setText(courseName);

        // Both branches show the same text when end-time and remain-time are present; they differ
        // only in the fallback, "-" when is-cert is "1" and empty otherwise. With end-time "X" and
        // remain-time "5", the text is the end_time label, ": X ", the remain_time label, ": 5"
        // and the day suffix.
        if(StringUtil.equals(isCert, "1")) {
            if(StringUtil.isNotBlank(endTime) && StringUtil.isNotBlank(remainTime)) {
                tvEndTime.setText(getString(R.string.end_time)+": "+endTime+" "+getString(R.string.remain_time)+": "+remainTime+getString(R.string.day));
            } else {
                tvEndTime.setText("-");
            }
        } else {
            if(StringUtil.isNotBlank(endTime) && StringUtil.isNotBlank(remainTime)) {
                tvEndTime.setText(getString(R.string.end_time)+": "+endTime+" "+getString(R.string.remain_time)+": "+remainTime+getString(R.string.day));
            } else {
                tvEndTime.setText("");
            }
        }
    }

    /**
     * Treats timestamp as seconds, hence the multiplication by 1000. Calendar.MONTH counts from 0,
     * so the +1 turns month 0 into "01", and %04d/%02d zero-pad each field.
     */
    private String getFormatDate(long timestamp) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(timestamp*1000);
        int year = cal1.get(Calendar.YEAR);
        int mon = cal1.get(Calendar.MONTH);
        int day = cal1.get(Calendar.DAY_OF_MONTH);

        return String.format("%04d.%02d.%02d", year, mon+1, day);
    }

    /**
     * Local midnight at the start of today, in seconds, for comparing against certificate end
     * times stored in seconds.
     */
    private long getTodayZeroHour() {

        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(System.currentTimeMillis());
        int year = cal1.get(Calendar.YEAR);
        int mon = cal1.get(Calendar.MONTH);
        int day = cal1.get(Calendar.DAY_OF_MONTH);

        cal1.set(year, mon, day, 0, 0, 0);
        cal1.set(Calendar.MILLISECOND, 0);

        return cal1.getTimeInMillis()/1000;
    }

    private Intent makeCourseIntent(String siteID) {

        Intent intent = null;
        Uri.Builder intentUriBuilder = new Uri.Builder();
        intentUriBuilder.scheme(getString(R.string.scheme_player)).authority(getString(R.string.host_course_list))
                .appendQueryParameter("site-id", siteID).appendQueryParameter("course-id", "");

        try {
            intent = Intent.parseUri(intentUriBuilder.toString(), Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.putExtra("com.android.browser.application_id", getContext().getPackageName());
            intent.setPackage(getContext().getPackageName());

        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return intent;
    }

    /**
     * 영상 강의 시작
     * @param data 컨텐츠 정보
     */
    private void playContents(ZoneDownloadData data) {
        String path = "";

        // The storage root is the external SD path when filePath contains it, otherwise internal
        // storage; the free-space check runs on that root.
        if(StringUtil.contains(data.filePath, ContentFileManager.getInstance(getContext()).mExtSDCardPath)) {
            path = ContentFileManager.getInstance(getContext()).mExtSDCardPath;
        } else {
            path = ContentFileManager.getInstance(getContext()).mIntSDCardPath;
        }

        if(!ContentFileManager.getInstance(getContext()).isAvailSpace(path)) {
            dialogNoExtSDCard();
            return;
        }

        if(!isValidCert2(data)) {
            dialogInvalidCertTerm();
            return;
        }

        if(data.isCert > 0) {
            if(StringUtil.isNotBlank(data.drmURL)) {
                if(ConfigurationManager.getAllowNonDRMAuth(getContext())) {
                    new DRMAuthAsyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
                } else {
                    //drm 인증 요청을 시도한다. 네트워크 연결상태에 따라 인증 성공 시는 해당 url 로 접속하고, 오류 시에는 다이얼로그 표시를 한다.
                    if(Lib.isNetworkAvailable(getContext())) {
                        new DRMAuthAsyncTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
                    } else {
                        //네트워크가 없으면 인증 없이 재생한다.
                        new DRMAuthAsyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
                    }
                }
            } else {
                // With no DRM URL there is nothing to ask, so the task skips the request and plays
                // through the local HTTP server.
                new DRMAuthAsyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
            }
        } else {
            String filepath = "file://"+data.filePath;
            startPlayIntent(data, filepath);
        }
    }

    /**
     * Reads the certificate stored with the file; it is valid only if one exists and its endDate
     * (seconds) is later than today's local midnight.
     */
    private boolean isValidCert(String filePath) {

        LibZoneDRM libZoneDRM = new LibZoneDRM(getContext());

        CertificateInfo ci = libZoneDRM.getLocalCertificate(filePath);

        if(ci == null) {
            return false;
        }

        long todayZeroHour = getTodayZeroHour();
        if(todayZeroHour < ci.endDate) {
            return true;
        }

        return false;
    }

    /**
     * A certEndTime of 0 is treated as no limit. Otherwise, with today's midnight at T,
     * certEndTime T fails and T+1 passes, so playback stops from the start of the end day.
     */
    private boolean isValidCert2(ZoneDownloadData data) {

        if (data.certEndTime == 0) {
            return true;
        }

        long todayZeroHour = getTodayZeroHour();
        if(todayZeroHour < data.certEndTime) {
            return true;
        }

        return false;
    }

    /**
     * Returns early when detached, because getString, getActivity().getPackageName() and
     * startActivity all need an attached fragment.
     */
    private void startPlayIntent(ZoneDownloadData data, String filepath) {

        if(!isAdded() || getActivity() == null)
            return;

        JSONObject jsonData = new JSONObject();
        String strQuery = null;

        try {
            jsonData.put("code", "1"); //성공(기본값)
            jsonData.put("site-id", data.siteID);
            jsonData.put("course-id", data.courseID);
            jsonData.put("lecture-id", data.lectureID);
            jsonData.put("user-id", data.userID);
            jsonData.put("file-id", data.fileID);
            jsonData.put("lms-url", data.lmsURL);
            jsonData.put("lms-time", data.lmsTime);
            jsonData.put("drm-url", data.drmURL);
            jsonData.put("drm-time", data.drmTime);

            // For isWbi "1", the JSON lists every Wbi entry with its own url plus the start index,
            // and filepath is not used; the other branch sends a single-entry mrls array built
            // from filepath.
            if(StringUtil.equals(data.isWbi, "1")) {
                JSONArray jsonArrayWbi = new JSONArray();
                for (Wbi wbi : data.wbiArrayList) {
                    JSONObject obj = new JSONObject();
                    obj.put("id", wbi.id);
                    obj.put("url", wbi.path);
                    obj.put("title", wbi.title);
                    obj.put("ext-info", wbi.extInfo);
                    obj.put("cert-code", wbi.certCode);
                    jsonArrayWbi.put(obj);
                }
                jsonData.put("wbi", jsonArrayWbi);
                jsonData.put("wbi-start-index", data.wbiStartIndex);
                // The whole JSON text is form-URL-encoded and used as the raw query via
                // encodedQuery, so the query is one encoded JSON string, not key=value pairs. If
                // JSON building or encoding throws, strQuery stays null.
                strQuery = URLEncoder.encode(jsonData.toString(), "UTF-8");
            } else {

                JSONArray jsonArrayMrl = new JSONArray();
                JSONObject jsonMrl = new JSONObject();
                jsonMrl.put("url", filepath);
                // Uses a fixed default title when no video quality name is set.
                jsonMrl.put("title", StringUtil.isNotBlank(data.videoQualityName) ? data.videoQualityName : "일반");
                jsonArrayMrl.put(jsonMrl);

                jsonData.put("mrls", jsonArrayMrl);

                jsonData.put("play-title", data.lectureName);

                //자막 데이터를 처리한다.
                if (data.arrayListSubtitles != null && data.arrayListSubtitles.size() > 0) {
                    JSONArray jsonArraySubtitles = new JSONArray();
                    for (SubtitlesData subtitles : data.arrayListSubtitles) {
                        JSONObject json = new JSONObject();
                        json.put("subtitles-url", subtitles.subtitlesURL);
                        json.put("subtitles-path", subtitles.subtitlesPath);
                        json.put("subtitles-charset", subtitles.subtitlesCharSet);
                        json.put("subtitles-title", subtitles.subtitlesTitle);
                        jsonArraySubtitles.put(json);
                    }

                    jsonData.put("subtitles-list", jsonArraySubtitles);
                }

                jsonData.put("play-cur-time", data.playCurTime);
                jsonData.put("progress-time", data.progressTime);

                //북마크 처리한다.
                if (data.arrayListBookmark != null && data.arrayListBookmark.size() > 0) {
                    JSONArray jsonArrayBookmark = new JSONArray();
                    for (BookmarkData bookmark : data.arrayListBookmark) {
                        JSONObject json = new JSONObject();
                        json.put("title", bookmark.title);
                        json.put("time", bookmark.startTime);
                        jsonArrayBookmark.put(json);
                    }

                    jsonData.put("bookmark-list", jsonArrayBookmark);
                }

                jsonData.put("ext-info", data.extInfo);

                strQuery = URLEncoder.encode(jsonData.toString(), "UTF-8");
            }
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Intent intent = null;
        Uri.Builder intentUriBuilder = new Uri.Builder();
        intentUriBuilder.scheme(getString(R.string.scheme_player)).authority(getString(R.string.host_download_play))
                .encodedQuery(strQuery);

        try {
            // URI_INTENT_SCHEME parses the custom-scheme URI into an Intent; on a syntax error
            // intent stays null and nothing is launched.
            intent = Intent.parseUri(intentUriBuilder.build().toString(), Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        if(intent != null) {
            try {
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.putExtra("com.android.browser.application_id", getActivity().getPackageName());
                // Restricting the package means only this app can handle the Intent. If it has no
                // matching activity, the fallback opens the url_play_store resource with this
                // package name appended.
                intent.setPackage(getActivity().getPackageName());
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Uri uri = Uri.parse(getResources().getString(R.string.url_play_store) + intent.getPackage());
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
            }
        }
    }

    private void dialogDeleteItem(int position) {
        if(getActivity() == null)
            return;

        // The adapter position goes in as the action ID so onDialog can hand it to
        // DeleteItemAsyncTask.
        CustomDialog dialog = CustomDialog.getInstance(16, position, "강의", this);
        dialog.show(getActivity().getSupportFragmentManager(), "download-dialog");
    }

    private void dialogNoExtSDCard() {
        if(getActivity() == null)
            return;

        CustomDialog dialog = CustomDialog.getInstance(25, this);
        dialog.show(getActivity().getSupportFragmentManager(), "download-dialog");
    }

    private void dialogInvalidCertTerm() {
        if(getActivity() == null)
            return;

        CustomDialog dialog = CustomDialog.getInstance(20, this);
        dialog.show(getActivity().getSupportFragmentManager(), "download-dialog");
    }

    /**
     * A blank message from the server is replaced by the invalid-device string resource, so the
     * dialog never opens empty.
     */
    private void dialogDRMError(String message) {

        if(getActivity() == null)
            return;

        CustomDialog dialog = null;

        if(StringUtil.isNotBlank(message)) {
            dialog = CustomDialog.getInstance(21, 0, message, this);
        } else {
            dialog = CustomDialog.getInstance(21, 0, getActivity().getResources().getString(R.string.dialog_message_invalid_device), this);
        }

        dialog.show(getActivity().getSupportFragmentManager(), "download-dialog");
    }

    private void dialogWaiting() {
        if(getActivity() == null)
            return;

        // Replaces any earlier reference without dismissing it; dismissWaiting only acts on the
        // dialog stored here.
        mProgressingDialog = ProgressDialog.getInstance(0);

        mProgressingDialog.show(getActivity().getSupportFragmentManager(), "progress-dialog");
    }

    private void dismissWaiting() {

        if(getActivity() == null)
            return;

        if(mProgressingDialog != null) {
            mProgressingDialog.dismiss();
            mProgressingDialog = null;
        }
    }

    /**
     * With needDRMAuth false it only records the item and the result is null. With true it sends a
     * GET to drmURL and returns the parsed JSON, or null if the request or parsing fails. Either
     * way onPostExecute plays through the local HTTP server unless the auth response rejects the
     * item.
     */
    private class DRMAuthAsyncTask extends AsyncTask<ZoneDownloadData, Void, JSONObject> {
        private ZoneDownloadData data;
        private boolean needDRMAuth;

        DRMAuthAsyncTask(boolean needDRMAuth) {
            this.needDRMAuth = needDRMAuth;
        }

        @Override
        protected JSONObject doInBackground(ZoneDownloadData... params) {
            JSONObject retJson = null;

            if(!needDRMAuth) {
                this.data = params[0];
                return null;
            }

            if(params == null || params[0] == null) {
                return null;
            }

            this.data = params[0];

            HashMap<String, String> parameter = new HashMap<>();

            String strExtInfo = null;

            // For WBI content the ext-info comes from the entry at wbiStartIndex, but only when
            // that index is in range. With 3 entries, index 1 uses entry 1's extInfo, while index
            // 3 or -1 falls back to data.extInfo.
            if(StringUtil.equals(data.isWbi, "1") && data.wbiArrayList != null && data.wbiArrayList.size() > 0 &&data.wbiArrayList.size() > data.wbiStartIndex && data.wbiStartIndex >= 0) {
                if (StringUtil.isNotBlank(data.wbiArrayList.get(data.wbiStartIndex).extInfo)) {
                    try {
                        // Encoded as UTF-8 before going into the parameter map; if the charset is
                        // unsupported, the raw text is sent instead.
                        strExtInfo = URLEncoder.encode(data.wbiArrayList.get(data.wbiStartIndex).extInfo, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        strExtInfo = data.wbiArrayList.get(data.wbiStartIndex).extInfo;
                    }
                }
            } else {
                if (StringUtil.isNotBlank(data.extInfo)) {
                    try {
                        strExtInfo = URLEncoder.encode(data.extInfo, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        strExtInfo = data.extInfo;
                    }
                }
            }

            parameter.put("site-id", data.siteID);
            parameter.put("user-id", data.userID);
            parameter.put("ext-info", strExtInfo);
            parameter.put("device-id", Lib.getDeviceUUID(getContext()));
            parameter.put("device-model", Lib.getModelName());
            parameter.put("device-os", "Android");
            parameter.put("os-version", Lib.getOsName());
            parameter.put("app-version", Lib.getAppVersionName(getContext()));


            String response = "";
            // Devices at API 22 (Lollipop MR1) or lower use HttpUrlUtil, newer ones HttpUtil; both
            // return an OkHttpResponse handled the same way.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
              OkHttpResponse okHttpResponse = HttpUrlUtil.with().get2(data.drmURL, null, parameter);

              if (okHttpResponse != null) {
                if (okHttpResponse.getHttpResponseBody() != null) {
                  response = new String(okHttpResponse.getHttpResponseBody());

                  try {
                    retJson = new JSONObject(response);
                  } catch (JSONException e) {
                    e.printStackTrace();
                  }
                }
              }
            }else{

                OkHttpResponse okHttpResponse = HttpUtil.with().get2(data.drmURL, null, parameter);


                if(okHttpResponse != null) {
                    if(okHttpResponse.getHttpResponseBody() != null) {
                        response = new String(okHttpResponse.getHttpResponseBody());
                    }
                }

                // The HTTP status is not checked here; any body that parses as a JSON object is
                // returned, and a missing or non-JSON body leaves null.
                if(okHttpResponse != null) {
                    if(okHttpResponse.getHttpResponseBody() != null) {
                        response = new String(okHttpResponse.getHttpResponseBody());

                        try {
                            retJson = new JSONObject(response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            return retJson;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);

            parseDRMAuthResponse(jsonObject);
        }

        /**
         * Runs on the main thread. With auth required, null JSON or code "0" shows an error dialog
         * and stops, while any other code, or no code, plays. For example {"code":"1"} and {}
         * play, but {"code":"0","message":"m"} shows m.
         */
        private void parseDRMAuthResponse(JSONObject json) {
            String code = null;
            String message = null;

            if(needDRMAuth) {
                if(json == null) {
                    dialogDRMError(getResources().getString(R.string.dialog_drm_auth_error));
                    return;
                }

                try {
                    if (json.has("code")) {
                        code = json.getString("code");
                    }

                    if (json.has("message")) {
                        message = json.getString("message");
                    }

                    if (StringUtil.equals(code, "0")) {
                        dialogDRMError(message);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // On a JSONException the exception message is appended to the auth-error text
                    // shown in the dialog.
                    dialogDRMError(getResources().getString(R.string.dialog_drm_auth_error)+e.getMessage());
                    return;
                }
            }

            String filepath = "http://localhost:"+ IMGApplication.mZoneHttpDPort+data.filePath;
            startPlayIntent(data, filepath);
        }
    }

    /**
     * Shows the waiting dialog, deletes the item's files and database record off the main thread,
     * then removes the row, leaves the screen if no rows remain, and dismisses the dialog.
     */
    private class DeleteItemAsyncTask extends AsyncTask<Integer, Void, ArrayList<ZoneDownloadData>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialogWaiting();
        }


        @Override
        protected ArrayList<ZoneDownloadData> doInBackground(Integer... arrayList) {
            ArrayList<ZoneDownloadData> listDelete = new ArrayList<>();
            // The single Integer is the adapter position passed through onDialog; a null item
            // leaves the delete list empty and nothing is deleted.
            ZoneDownloadData data = mAdapter.getItem(arrayList[0]);
            if (data != null) {
                listDelete.add(data);
            }

            for (ZoneDownloadData item : listDelete) {
                if(StringUtil.equals(item.isWbi, "1")) {
                    // WBI items store one file per entry, so each path is deleted; other items
                    // have a single filePath.
                    for(Wbi wbi : item.wbiArrayList) {
                        ContentFileManager.getInstance(getActivity()).deleteFile(wbi.path);
                    }
                } else {
                    ContentFileManager.getInstance(getActivity()).deleteFile(item.filePath);
                }

                ContentsDatabase2.getInstance(getActivity()).deleteFileInfoDetail(data);

                try {
                    // Adds a 400 ms pause per deleted item, so the waiting dialog stays up at
                    // least that long.
                    Thread.sleep(400);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return listDelete;
        }

        @Override
        protected void onPostExecute(ArrayList<ZoneDownloadData> arrayList) {
            super.onPostExecute(arrayList);

            if(arrayList != null && mAdapter != null){
                for (ZoneDownloadData data : arrayList) {
                    mAdapter.removeItem(data);
                }
            }

            // When the last lecture is gone, onBackPressed returns to the site's course screen.
            if(mAdapter != null && mAdapter.getItemCount() == 0) {
                onBackPressed();
            }

            dismissWaiting();
        }
    }

    /**
     * Gives every item a lectureSeq from 0 in list order and writes it to the database, so [A, B,
     * C] becomes 0, 1, 2. ArrayList.clone is shallow, so the caller's item objects get the new
     * numbers too.
     */
    private class UpdateItemAsyncTask extends AsyncTask<ArrayList<ZoneDownloadData>, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @SafeVarargs
        @Override
        protected final Void doInBackground(ArrayList<ZoneDownloadData>... params) {
            // A missing list argument makes the task do nothing.
            if(params == null || params[0] == null) {
                return null;
            }

            int seq = 0;
            ArrayList<ZoneDownloadData> list = (ArrayList<ZoneDownloadData>) params[0].clone();
            for(ZoneDownloadData item : list) {
                item.lectureSeq = seq++;
                mDB.updateFileInfoSeq(item, StringUtil.isBlank(mCourseID));
            }

            return null;
        }
    }

    /**
     * Shows the waiting dialog, then runs requestSavedLmsData on a pool thread. The dialog is
     * dismissed by runnables that method posts, not by this task.
     */
    private class LmsSendTask extends AsyncTask<ArrayList<ZoneDownloadData>, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialogWaiting();
        }

        @Override
        protected Void doInBackground(ArrayList<ZoneDownloadData>... params) {

            requestSavedLmsData();

            return null;
        }

    }

    /**
     * Entered from LmsSendTask's background thread, which is why toasts and dismissWaiting go
     * through the handler. Without a network it reports and stops; otherwise it fetches saved LMS
     * records for mCourseID and sends each in turn.
     */
    void requestSavedLmsData() {

        if(!Lib.isNetworkAvailable(getContext())) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    Lib.toaster(getContext(), "인터넷 연결을 먼저 확인하세요.");

                    dismissWaiting();
                }
            });

            return;
        }

        LMSProvider lmsProvider = new LMSProvider(getContext());
        lmsProvider.get(new BaseProvider.ProviderCallback<LMSDTO>() {
            @Override
            public void onResult(List<LMSDTO> resultlist) {
                // An empty result still needs dismissWaiting, or the waiting dialog would stay on
                // screen.
                if(resultlist.size() < 1) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            Lib.toaster(getContext(), "전송할 학습 정보가 없습니다.");

                            dismissWaiting();
                        }
                    });

                    return;
                }

                for(LMSDTO dto : resultlist) {
                    // Records without an LMS URL are skipped and stay in local storage.
                    if(StringUtil.isBlank(dto.getLmsUrl())) {
                        continue;
                    }

                    HashMap<String, String> parameter = new HashMap<>();

                    try {
                        parameter.put("mode", dto.getPlayMode());
                        parameter.put("site-id", dto.getSiteId());
                        parameter.put("user-id", dto.getUserId());
                        String ext_info = "";
                        if(StringUtil.isNotBlank(dto.getExtInfo())) {
                            ext_info = dto.getExtInfo();
                        }

                        // ext-info is encoded as EUC-KR here, unlike the UTF-8 used for the DRM
                        // request, and an empty string when blank.
                        String encode = URLEncoder.encode(ext_info, "EUC-KR");

                        parameter.put("ext-info", encode);

                        parameter.put("time-stamp", dto.getEndTimeStamp());

                        parameter.put("duration-time", String.valueOf(dto.getDurationTime()));
                        parameter.put("play-cur-time", String.valueOf(dto.getCurrentTime()));
                        parameter.put("normal-time", String.valueOf(dto.getNormalTime()));
                        parameter.put("rate-time", String.valueOf(dto.getRateTime()));
                        parameter.put("bookmark-list", dto.getBookmarkList());
                        parameter.put("rate", dto.getRate());
                        parameter.put("video-quality", dto.getVideoQuality());

                        parameter.put("subtitles-title", dto.getSubtitlesTitle());

                        parameter.put("device-id", Lib.getDeviceUUID(getContext()));
                        parameter.put("device-model", Lib.getModelName());
                        parameter.put("device-os", "Android");
                        parameter.put("os-version", Lib.getOsName());
                        parameter.put("app-version", Lib.getAppVersionName(getContext()));

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }


                    if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1){
                        OkHttpResponse okHttpResponse = HttpUrlUtil.with().get2(dto.getLmsUrl(), null, parameter);

                        if (okHttpResponse != null) {
                            if (okHttpResponse.getHttpStatusCode() < 400 && okHttpResponse.getHttpResponseBody() != null) {
                                String response = new String(okHttpResponse.getHttpResponseBody());

                                if (ConfigurationManager.getDebug(getContext())) {
                                    Lib.log("response:" + response);
                                }

                                // A record is deleted locally only after a status below 400 and a
                                // body containing "ok" in any case. "Result: OK" removes it, while
                                // "error" keeps it for the next send.
                                if (StringUtil.contains(StringUtil.lowerCase(response), "ok")) {
                                    new LMSProvider(getContext()).delete(dto);
                                }
                            }
                        }
                    } else {
                        OkHttpResponse okHttpResponse = HttpUtil.with().get2(dto.getLmsUrl(), null, parameter);

                        if (okHttpResponse != null) {
                            if (okHttpResponse.getHttpStatusCode() < 400 && okHttpResponse.getHttpResponseBody() != null) {
                                String response = new String(okHttpResponse.getHttpResponseBody());

                                if (ConfigurationManager.getDebug(getContext())) {
                                    Lib.log("response:" + response);
                                }

                                if (StringUtil.contains(StringUtil.lowerCase(response), "ok")) {
                                    new LMSProvider(getContext()).delete(dto);
                                }
                            }
                        }
                    }

                    // Waits 300 ms between records, so ten records take at least three seconds in
                    // pauses alone.
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // The completion toast appears whether each record was deleted, skipped or kept
                // after a failed send.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Lib.toaster(getContext(), "학습 정보 전송을 완료했습니다.");
                        dismissWaiting();
                    }
                });
            }
        }, mCourseID);
    }
}
