/*
 * Shows the downloaded courses stored for one site in a swipeable list and lets the user open or
 * delete each of them. A single static instance is reused: getInstance(Bundle) stores an Intent
 * whose URI carries a "site-id" query parameter. initView reads that ID, loads the site's courses
 * and their downloaded files from ContentsDatabase2, and fills each course's certificate end date
 * and remaining days from its first file. Selecting a course builds a player URI intent and passes
 * it to MainActivity. Deleting asks for confirmation, then a background task removes files,
 * database rows and the adapter item, and onPause writes the adapter's current order back as
 * course sequence numbers.
 */
package app.soldavel.player.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.soldavel.player.MainActivity;
import app.soldavel.player.R;
import app.soldavel.player.components.CourseAdapter;
import app.soldavel.player.components.DividerItemDecoration;
import app.soldavel.player.interfaces.IBackPressedListener;
import app.soldavel.player.widgets.CustomDialog;
import app.soldavel.player.widgets.ItemTouchHelperCallback;
import app.soldavel.player.widgets.ItemTouchHelperExtension;
import app.soldavel.player.widgets.ProgressDialog;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;

import kr.ixtevio.lib.zoneplayer.IMGApplication;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.CourseInfoData;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.Wbi;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentFileManager;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseFragment extends Fragment implements IBackPressedListener, IntentDataDefine
        , BaseInterface, BaseDialogListener, CourseAdapter.CourseAdapterListener {
    RecyclerView mCourseRecyclerView;
    MainActivity activity;
    CourseAdapter mAdapter;
    /**
     * Backing list handed to the adapter in initView, where it is filled, and emptied in
     * onDestroy.
     */
    ArrayList<CourseInfoData> mListCourse = new ArrayList<>();
    ContentsDatabase2 mDB;
    ProgressDialog mProgressingDialog;

    //drag & drop
    ItemTouchHelperExtension.Callback mHelperCallback;
    ItemTouchHelperExtension mItemTouchHelper;

    /**
     * Site ID read from the opening intent's "site-id" query parameter; used in every database
     * query here and in the content intent.
     */
    String mSiteID;

    /**
     * Holds one file list per course that has downloaded files, in course order; courses without
     * files get no entry, so an index here need not equal an adapter position.
     */
    ArrayList<ArrayList<ZoneDownloadData>> mLectureList = new ArrayList<>();

    View layoutBoxTitle;
    View layoutDownloadTitle;
    View tvNoContents ;

    /**
     * Intent handed in through getInstance(Bundle); initView loads courses only when it is set.
     */
    Intent mIntent = null;

    /**
     * Shared instance returned by both getInstance methods, so field values survive between uses
     * of the fragment.
     */
    static CourseFragment instance ;

    /**
     * Reuses the existing instance and clears its stored intent, so a call without a bundle does
     * not reload the previously opened site.
     */
    public static CourseFragment getInstance(){
        if(instance == null){
            instance = new CourseFragment();
        }
        else{
            instance.mIntent = null;
        }

        return instance;
    }

    public static CourseFragment getInstance(Bundle bundle){
        instance = getInstance();
        if(bundle != null){
            // A bundle without an "intent" entry leaves mIntent null, and initView then loads
            // nothing.
            instance.mIntent =  bundle.getParcelable("intent");

        }

        return instance;
    }

    public CourseFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Opened here because initView, called next, queries it.
        mDB = ContentsDatabase2.getInstance(getContext());

        setHasOptionsMenu(true);

        return initView(inflater, container);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds every row on return; mAdapter is null before initView and after onDestroy.
        if(mAdapter != null)
        mAdapter.notifyDataSetChanged();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Persists the adapter's current course order on a pool thread, so pausing does not wait
        // for the database writes.
        new UpdateItemAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mAdapter.getCourseList());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The static instance is reused and initView appends to this list without clearing it, so
        // emptying it here keeps the next view from showing each course twice.
        if(mListCourse != null){
            mListCourse.clear();
        }

        if(mAdapter != null){
            mAdapter = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back navigation goes through MainActivity.switchFragment with ID 11 and no arguments;
        // nothing happens once the fragment is detached.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            ((MainActivity) getActivity()).switchFragment(11, null);
        }
    }

    @Override
    public void onDialog(int dialogID, int position, int button) {
        // Only the delete confirmation created in dialogDeleteItem (ID 16) is handled; position is
        // the adapter position passed through that dialog.
        if(dialogID != 16)
            return;

        // Button value 1 starts the deletion; any other value leaves the course in place.
        if(button == 1){
            new DeleteItemAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position);
        }
    }

    @Override
    public void onItemSelectedListener(int position, boolean isCert, int remainTime) {
        // A course whose remaining-days value is below one is refused with a toast and not opened.
        if(remainTime < 1){
            Lib.toaster(IMGApplication.getContext(), R.string.message_cannot_expired);
        }
        else{
            CourseInfoData data = mAdapter.getItem(position);
            if(data != null){
                Bundle bundle = new Bundle();

                // The row's fields become query parameters of a player URI; the user ID is always
                // sent empty.
                bundle.putParcelable("intent",
                        makeContentIntent(mSiteID, "", data.courseID, data.teacherName
                                , data.courseName, data.isCert, data.endTime, data.remainTime, data.courseImagePath));

                ((MainActivity) getActivity()).switchFragmentDelay(13, bundle);
            }
        }

    }

    @Override
    public void onDeleteSelectedListener(int position) {
        dialogDeleteItem(position);
    }

    /**
     * Inflates the layout, wires the list, adapter and swipe helper, then, when an intent is set,
     * loads the site's courses and decorates each with certificate data before handing the list to
     * the adapter.
     */
    private View initView(LayoutInflater in, final ViewGroup viewGroup){
        View v = in.inflate(R.layout.fragment_box, viewGroup, false);

        activity = (MainActivity) getActivity();


        layoutBoxTitle = v.findViewById(R.id.layout_box_title);
        // Setting a listener makes the title clickable, so taps on it are consumed with no action.
        layoutBoxTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        layoutDownloadTitle = v.findViewById(R.id.layout_download_title);
        layoutDownloadTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fails at once with a NullPointerException if the tap arrives after the fragment
                // is detached.
                MainActivity activity = (MainActivity) Objects.requireNonNull(getActivity());

                activity.switchFragment(3, null);
            }
        });

        mCourseRecyclerView = v.findViewById(R.id.rv_course);
        mCourseRecyclerView.addItemDecoration(new DividerItemDecoration(getContext()));
        mCourseRecyclerView.setHasFixedSize(true);

        tvNoContents = v.findViewById(R.id.tv_no_contents);

        mAdapter = new CourseAdapter(getContext());
        mAdapter.setOnSelectedListener(this);
        mCourseRecyclerView.setAdapter(mAdapter);
        mCourseRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mCourseRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // The swipe/drag helper must be attached after the adapter and layout manager are set so
        // it works on the populated list.
        mHelperCallback =new ItemTouchHelperCallback();
        mItemTouchHelper = new ItemTouchHelperExtension(mHelperCallback);
        mItemTouchHelper.attachToRecyclerView(mCourseRecyclerView);


        // The adapter is given the same list object that the loop below fills; updateList
        // afterwards refreshes it.
        mAdapter.setCourseList(mListCourse);

        if(mIntent != null && mListCourse != null){
            Uri intentUri = mIntent.getData();
            if(intentUri != null){
                mSiteID = intentUri.getQueryParameter("site-id");


                ArrayList<CourseInfoData> listCourse = mDB.getCourseInfoDataBySiteID(mSiteID);

                // An empty or missing result hides the list and shows the no-contents message
                // instead.
                if(listCourse != null && listCourse.size() > 0){
                    tvNoContents.setVisibility(View.GONE);

                    mLectureList.clear();

                    // i counts only courses that have files, so it always indexes the entry just
                    // added to mLectureList; for courses A (files), B (none), C (files), A uses
                    // index 0, B is skipped, C uses index 1.
                    int i = 0;
                    for (CourseInfoData courseInfoData : listCourse) {

                        ArrayList<ZoneDownloadData> listData =
                                mDB.getFileInfoByCourseID(mSiteID, "", courseInfoData.courseID);

                        if(listData != null && listData.size() > 0){

                            mLectureList.add(listData);

                            if(mLectureList != null && mLectureList.size() >0){
                                // The first downloaded file of a course supplies the certificate
                                // flag and end time for the whole course.
                                ZoneDownloadData data = mLectureList.get(i++).get(0);

                                    courseInfoData.isCert = data.isCert > 0;

                                    // For example, a certEndTime of 0 gives a null end date, a
                                    // null remainTime and an intRemainTime of 1.
                                    courseInfoData.endTime = getFormatDate(data.certEndTime);

                                    courseInfoData.intRemainTime = getIntRemainTime(data.certEndTime);
                                    courseInfoData.remainTime = getRemainTime(data.certEndTime);
                            }
                            else{
                                courseInfoData.endTime = "";
                                courseInfoData.remainTime = "";
                            }

                        }
                        else {
                            // Courses with no downloaded files are still listed, but flagged for
                            // the adapter.
                            courseInfoData.noLecture = true;
                        }

                        mListCourse.add(courseInfoData);
                    }


                    mAdapter.updateList(mListCourse);
                }
                else{
                    mCourseRecyclerView.setVisibility(View.GONE);
                    tvNoContents.setVisibility(View.VISIBLE);
                }
            }
        }

        return v;
    }

    /**
     * Converts epoch seconds to a "yyyy.MM.dd" string in the device's default time zone;
     * Calendar.MONTH is zero-based, hence month+1. Zero or negative input returns null.
     */
    private String getFormatDate(long endTime){
        if(endTime > 0){
            Calendar aCalendar = Calendar.getInstance();
            aCalendar.setTimeInMillis(endTime*1000);
            int year = aCalendar.get(Calendar.YEAR);
            int month = aCalendar.get(Calendar.MONTH);
            int day = aCalendar.get(Calendar.DAY_OF_MONTH);
            return String.format("%04d.%02d.%02d", year, month+1 , day);
        }
        else
            return null;
    }

    /**
     * Whole days left, truncated toward zero, plus 2; e.g. an end 129600 s ahead gives
     * 129600/86400 = 1, so 3, and an end 259200 s past gives -3 + 2 = -1. No end time yields 1.
     */
    private int getIntRemainTime(long endTime){
        if(endTime > 0){
            return (int) (((endTime - (System.currentTimeMillis()/1000)) / (3600 * 24))  + 2);
        }
        else{
            return 1;
        }
    }

    /**
     * Same day count as getIntRemainTime but as text, and null rather than 1 when there is no end
     * time.
     */
    private String getRemainTime(long endTime){
        if(endTime > 0){
            return Long.toString(((endTime - (System.currentTimeMillis()/1000)) / (3600 * 24))  + 2);
        }
        else
            return null;
    }

    /**
     * 다운로드된 콘텐츠/강의를 보기 위해 현재 다운로드의 정보를 이용해 Intent를 만든다.
     *
     * @param siteID site id
     * @param userID user id
     * @param courseID course id
     * @param teacherName teacher name
     * @param courseName course name
     * @param isCert cert
     * @param endTime end time
     * @param remainTime remain time
     * @param courseImage course image
     * @return 다운로드 콘텐츠를 재생하는 Intent
     */
    private Intent makeContentIntent(String siteID, String userID, String courseID, String teacherName, String courseName
            , boolean isCert, String endTime, String remainTime, String courseImage){

        // Stays null, and null is returned, if the built URI cannot be parsed.
        Intent intent = null;

        Uri.Builder builder = new Uri.Builder();
        builder.scheme(getString(R.string.scheme_player))
                .authority(getString(R.string.host_lecture_list))
                .appendQueryParameter("site-id", siteID)
                .appendQueryParameter("user-id", userID)
                .appendQueryParameter("course-id", courseID)
                .appendQueryParameter("teacher-name", teacherName)
                .appendQueryParameter("course-name", courseName)
                .appendQueryParameter("is-cert", isCert ?"1":"0")
                .appendQueryParameter("end-time", endTime)
                .appendQueryParameter("remain-time", remainTime)
                .appendQueryParameter("course-image", courseImage);

        try {
            // The scheme and host come from string resources; setPackage below limits resolution
            // to this app's own components.
            intent = Intent.parseUri(builder.toString(), Intent.URI_INTENT_SCHEME);
            intent.addCategory("android.intent.category.BROWSABLE");
            intent.putExtra("com.android.browser.application_id", getActivity().getPackageName());
            intent.setPackage(getActivity().getPackageName());
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return intent;
    }

    /**
     * Called from DeleteItemAsyncTask.doInBackground, so the file deletions and the 400 ms pause
     * per file run off the main thread; a course of 5 files takes at least 2 s. For items flagged
     * isWbi "1", each listed path is deleted instead of filePath, and each item's database row is
     * removed after its files.
     */
    private void deleteAllFileInfoInCourse(final CourseInfoData data){
        ContentsDatabase2 db = ContentsDatabase2.getInstance(getActivity());

        ArrayList<ZoneDownloadData> listData = db.getFileInfoByCourseID(data.siteID, "", data.courseID);

        for (ZoneDownloadData item : listData) {
            //삭제 파일
            if(StringUtil.equals(item.isWbi,"1")){
                for(Wbi wbi_item: item.wbiArrayList)
                {
                    ContentFileManager.getInstance(getActivity()).deleteFile(wbi_item.path);
                }
            }
            else
            {
                ContentFileManager.getInstance(getActivity()).deleteFile(item.filePath);
            }
            ContentsDatabase2.getInstance(getActivity()).deleteFileInfoDetail(item);

            try {
                Thread.sleep(400);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses a lecture response into one ZoneDownloadData. Blank or malformed JSON, a code of "0",
     * a missing or unreadable first entry, or a missing "file-name" each give null; a missing
     * "contents" array also leaves the result null. Site fields come from the root and the rest
     * from the first array element.
     */
    private ZoneDownloadData parseRequestLectureInfo(final String strJSON){

        ZoneDownloadData data = null;

        JSONObject root = null;

        if(StringUtil.isBlank(strJSON))
            return data;

        try {
            root = new JSONObject(strJSON);

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        String strCode = null;
        String siteID = null;
        String userID = null;
        String siteName = null;

        try{
            if(root.has("code"))
                strCode = root.getString("code");
        }catch(JSONException e){

        }

        // Only an explicit code of "0" counts as a refusal; a missing or different code continues
        // to parsing.
        if(StringUtil.equals("0", strCode)){
            String strMessage = null;

            try{
                if(root.has("message"))
                    strMessage = root.getString("message");
            }catch(JSONException e){

            }

            if(strMessage == null)
                strMessage = getString(R.string.message_cannot_service);


           return null;
        }
        else{

            try{
                if(root.has("site-id"))
                    siteID = root.getString("site-id");
            }catch(JSONException e){}
            try{
                if(root.has("user-id"))
                    userID = root.getString("user-id");
            }catch(JSONException e){}
            try{
                if(root.has("site-name"))
                    siteName = root.getString("site-name");
            }catch(JSONException e){}

            JSONArray arrayData = null;

            try{
                if(root.has("contents"))
                    arrayData = root.getJSONArray("contents");
            }catch(JSONException e){}

            if(arrayData != null){
                try {
                    // Only the first element of "contents" is read; an empty array makes
                    // getJSONObject(0) throw, so null is returned.
                    for(int i=0; i<1; i++){
                        data = new ZoneDownloadData();
                        data.siteID = siteID;
                        data.userID = userID;
                        data.siteName = siteName;

                        JSONObject json = null;

                        try {
                            json = arrayData.getJSONObject(i);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            return null;
                        }

                        if(json.has("file-name"))
                            data.fileName = json.getString("file-name");
                        else
                            return null;

                        // Certificate times are read only when "is-cert" is present; an unparsable
                        // value becomes 0 while both times are still read.
                        if(json.has("is-cert")){
                            try{
                                data.isCert = Byte.parseByte(json.getString("is-cert"));
                            }catch(NumberFormatException | JSONException e){
                                e.printStackTrace();
                                data.isCert = 0;
                            }

                            try{
                                if(json.has("cert-start-time"))
                                    data.certStartTime = Long.parseLong(json.getString("cert-start-time"));
                            }catch(NumberFormatException | JSONException e){
                                e.printStackTrace();
                            }

                            try{
                                if(json.has("cert-end-time"))
                                    data.certEndTime = Long.parseLong(json.getString("cert-end-time"));
                            }catch(NumberFormatException | JSONException e){
                                e.printStackTrace();
                            }
                        }
                        else
                            data.isCert = 0;

                        // Optional fields; any that are absent keep their ZoneDownloadData
                        // defaults.
                        if(json.has("course-id"))
                            data.courseID = json.getString("course-id");

                        if(json.has("course-name"))
                            data.courseName = json.getString("course-name");

                        if(json.has("lecture-id"))
                            data.lectureID = json.getString("lecture-id");

                        if(json.has("lecture-name"))
                            data.lectureName = json.getString("lecture-name");

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }

        return data;
    }

    /**
     * 삭제 확인창
     *
     * @param position 삭제할 위치
     */
    private void dialogDeleteItem(int position){
        // No dialog is shown once the fragment is detached, since a fragment manager is needed.
        if(getActivity() == null)
            return ;

        // ID 16 is the value onDialog checks, and the position comes back to onDialog unchanged.
        CustomDialog dialog = CustomDialog.getInstance(16, position, "강좌", this);
        dialog.show(getActivity().getSupportFragmentManager(), "download-dialog");
    }

    /**
     * 처리중 다이얼로그를 보여준다.
     */
    private void dialogWaiting(){
        if(getActivity() == null)
            return;

        // Stored so dismissWaiting can close this same dialog when the task finishes.
        mProgressingDialog = ProgressDialog.getInstance(0);
        mProgressingDialog.show(getActivity().getSupportFragmentManager(), "progress-dialog");
    }

    /**
     * 처리중 다이얼로그를 닫는다.
     */
    private void dismissWaiting(){
        if(getActivity() == null)
            return;

        // Covers finishing without a shown dialog, e.g. when the fragment was detached during
        // onPreExecute.
        if(mProgressingDialog != null){
            mProgressingDialog.dismiss();
            mProgressingDialog = null;
        }
    }

    //===========================================================================//
    // AsyncTask area

    /**
     * 강좌를 삭제한다.
     * 강좌에 해당하는 모든 file info 를 삭제한다.
     */
    private class DeleteItemAsyncTask extends AsyncTask<Integer, Void, ArrayList<CourseInfoData>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialogWaiting();
        }

        /**
         * Runs off the main thread: resolves the course from its adapter position at run time,
         * deletes its files and database rows, then drops its entry from mLectureList. Returns
         * zero or one courses for onPostExecute to remove from the adapter on the main thread.
         */
        @Override
        protected ArrayList<CourseInfoData> doInBackground(Integer... integers) {

            ArrayList<CourseInfoData> listDelete = new ArrayList<>();

            CourseInfoData info = mAdapter.getItem(integers[0]);

            if(info != null)
            {
                deleteAllFileInfoInCourse(info);

                ContentsDatabase2.getInstance(getActivity()).deleteCourseInfo(info.siteID, info.courseID);

                listDelete.add(info);

                // Removes this course's files entry; courses without files have none, so the
                // adapter position is no index into this list.
                for(int i = 0; i < mLectureList.size(); i++){
                    // The match uses courseID against each entry's first file, because the adapter
                    // position cannot index this list.
                    if(StringUtil.equals(mLectureList.get(i).get(0).courseID, info.courseID)){
                        mLectureList.remove(i);
                        break;
                    }
                }
            }

            return listDelete;
        }

        @Override
        protected void onPostExecute(ArrayList<CourseInfoData> list) {
            super.onPostExecute(list);

            // mAdapter is null if the fragment was destroyed while the task ran, and then no rows
            // are removed.
            if(list != null && mAdapter != null){
                for(CourseInfoData info: list){
                    mAdapter.removeItem(info);
                }
            }

            dismissWaiting();

            if(mAdapter != null){
                // Removing the last course shows the no-contents message; the list's own
                // visibility is left unchanged.
                if(mAdapter.getItemCount()<1 )
                    tvNoContents.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 원소의 순서를 업데이트한다.
     */
    private class UpdateItemAsyncTask extends AsyncTask<ArrayList<CourseInfoData>, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


        }

        /**
         * Numbers the courses 0, 1, 2, … in adapter order and writes each one; for a list ordered
         * [C, A, B], C gets 0, A 1 and B 2. The clone is shallow, so the CourseInfoData objects
         * shared with the adapter receive the new courseSeq too.
         */
        @SafeVarargs
        @Override
        protected final Void doInBackground(ArrayList<CourseInfoData>... params) {

           if(params != null && params[0] != null){
               ArrayList<CourseInfoData> list = (ArrayList<CourseInfoData>) params[0].clone();
               int seq = 0;
               for(CourseInfoData data: list){
                   data.courseSeq = seq++;
                   mDB.updateCourseInfo(data);
               }
           }

            return null;
        }
    }

    //===========================================================================//
}
