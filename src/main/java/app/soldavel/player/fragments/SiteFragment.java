package app.soldavel.player.fragments;

import android.content.Intent;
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
import app.soldavel.player.components.DividerItemDecoration;
import app.soldavel.player.components.SiteAdapter;
import app.soldavel.player.interfaces.IBackPressedListener;
import app.soldavel.player.widgets.CustomDialog;
import app.soldavel.player.widgets.ItemTouchHelperCallback;
import app.soldavel.player.widgets.ItemTouchHelperExtension;
import app.soldavel.player.widgets.ProgressDialog;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Objects;

import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.CourseInfoData;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.SiteInfoData;
import kr.ixtevio.lib.zoneplayer.data.Wbi;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentFileManager;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

public class SiteFragment extends Fragment implements BaseInterface, BaseDialogListener, IBackPressedListener, IntentDataDefine, SiteAdapter.SiteAdapterListener {

    ArrayList<SiteInfoData> siteInfoDataArrayList;
    ContentsDatabase2 db;

    RecyclerView recyclerView;
    SiteAdapter siteAdapter;

    View layoutBoxTitle;
    View layoutDownloadTitle;

    View tvNoContents;

    ItemTouchHelperExtension.Callback helperCallback;
    ItemTouchHelperExtension itemTouchHelperExtension;

    ProgressDialog progressDialog;

    /**
     * Holds the single object returned by getInstance, created on first use and then reused, so
     * the same fragment rebuilds its views and fields on each onCreateView.
     */
    static SiteFragment instance = null;

    public static SiteFragment getInstance() {
        if (instance == null)
            instance = new SiteFragment();

        return instance;
    }

    public SiteFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // db must be set before initView, because initList reads the site list from it.
        db = ContentsDatabase2.getInstance(getActivity());
        return initView(inflater, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only redraws rows from the adapter's current list; nothing is reloaded from the database
        // here.
        if (siteAdapter != null)
            siteAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Persists the on-screen order by passing the adapter's list to UpdateItemAsyncTask;
        // siteAdapter is only non-null once onCreateView has run.
        new UpdateItemAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, siteAdapter.getSiteList());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (siteInfoDataArrayList != null)
            siteInfoDataArrayList.clear();

        if (siteAdapter != null)
            siteAdapter = null;
    }

    @Override
    public void onDialog(int id, int code, int result) {

        // 16: delete dialog, code carries the item position; only button 1 confirms
        if (id == 16 && result == 1) {
            // code is the adapter position that dialogDeleteItem passed to the dialog, so the
            // deleted row is the one the user swiped.
            new DeleteItemAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, code);
        }
    }

    @Override
    public void onBackPressed() {
        ((MainActivity) Objects.requireNonNull(getActivity())).goPrevMenu();
    }

    @Override
    public void onItemSelectedListener(int position, String siteID) {

        if (getActivity() == null)
            return;

        // The item is only checked for existence; the intent is built from the siteID the adapter
        // supplied.
        SiteInfoData item = siteAdapter.getItem(position);
        if (item != null) {
            Bundle data = new Bundle();
            // makeIntent can return null when the activity is gone or the URI fails to parse, and
            // that null is still put in the bundle under "intent" for fragment 12.
            data.putParcelable("intent", makeIntent(siteID));
            ((MainActivity) getActivity()).switchFragmentDelay(12, data);
        }
    }

    @Override
    public void onDeleteSelectedListener(int position) {
        dialogDeleteItem(position);
    }

    private View initView(LayoutInflater in, ViewGroup container) {

        // container is null, so the inflated layout is returned unattached and the fragment
        // manager attaches it.
        View layout = in.inflate(R.layout.fragment_site, container);

        layoutBoxTitle = layout.findViewById(R.id.layout_box_title);
        // The empty listener takes taps on the title box so that they do nothing.
        layoutBoxTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        layoutDownloadTitle = layout.findViewById(R.id.layout_download_title);
        layoutDownloadTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) Objects.requireNonNull(getActivity())).switchFragment(3, null);
            }
        });

        recyclerView = layout.findViewById(R.id.rv_site);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
        recyclerView.setHasFixedSize(true);

        tvNoContents = layout.findViewById(R.id.tv_no_contents);

        siteAdapter = new SiteAdapter(getContext());
        siteAdapter.setOnSelectedListener(this);

        recyclerView.setAdapter(siteAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The swipe helper is attached to the list and also given to the adapter, which can then
        // close rows that were swiped open.
        helperCallback = new ItemTouchHelperCallback();
        itemTouchHelperExtension = new ItemTouchHelperExtension(helperCallback);
        itemTouchHelperExtension.attachToRecyclerView(recyclerView);
        siteAdapter.setItemTouchHelperExtension(itemTouchHelperExtension);

        initList();
        initTapTarget();
        // Closes any row left swiped open, since the helper is new but the fragment instance is
        // reused.
        itemTouchHelperExtension.closeOpened();

        return layout;
    }

    private void initList() {

        if (recyclerView == null)
            return;

        siteInfoDataArrayList = db.getAllSiteInfo();
        // The empty-state view is only hidden when at least one site exists; on a null or empty
        // result it keeps its layout visibility.
        if (siteInfoDataArrayList != null && siteInfoDataArrayList.size() > 0) {
            tvNoContents.setVisibility(View.GONE);
        }

        siteAdapter.updateList(siteInfoDataArrayList);
    }

    private Intent makeIntent(String siteID) {

        if (getActivity() == null)
            return null;

        String scheme = "zoneplayer";
        String strUri = String.format(scheme + "://course-list?site-id=%s", siteID);

        Intent intent = null;
        try {
            intent = Intent.parseUri(strUri, Intent.URI_INTENT_SCHEME).addCategory(Intent.CATEGORY_BROWSABLE);
            intent.putExtra("com.android.browser.application_id", getActivity().getPackageName());

            // Limiting the intent to this app's own package means only this app can resolve it.
            intent.setPackage(getActivity().getPackageName());
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return intent;
    }

    private void dialogDelete() {

        if (getActivity() == null)
            return;

        CustomDialog dialog = CustomDialog.getInstance(16, this);
        dialog.show(getActivity().getSupportFragmentManager(), "download-dialog");
    }

    private void dialogDeleteItem(int position) {

        if (getActivity() == null)
            return;

        // The position is stored in the dialog as its code and comes back to onDialog, together
        // with the button result.
        CustomDialog dialog = CustomDialog.getInstance(16, position, "그룹", this);
        dialog.show(getActivity().getSupportFragmentManager(), "download-dialog");
    }

    private void dialogWaiting() {

        if (getActivity() == null)
            return;

        // The reference is kept so that dismissWaiting can close this dialog later; a second call
        // replaces the reference.
        progressDialog = ProgressDialog.getInstance(0);
        progressDialog.show(getActivity().getSupportFragmentManager(), "progress-dialog");
    }

    private void dismissWaiting() {

        // The null check lets dismissWaiting be called when no dialog is shown, and clearing the
        // field stops a second dismiss.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    void initTapTarget() {

        if (getActivity() == null)
            return;
    }

    /**
     * Runs on a background thread and removes data from the bottom up: files on storage and their
     * file records, then course records, then the site record. When isWbi is "1", a download is
     * stored as several Wbi paths and each one is deleted; otherwise only its filePath is deleted.
     * The pauses add 300 ms per file and 200 ms per course, so a site with 3 files and 2 courses
     * takes at least 1.3 s.
     */
    private void deleteAllFileCourseInfoInSite(SiteInfoData site) {

        ArrayList<ZoneDownloadData> listContentData = db.getFileInfoBySiteID(site.siteID);
        ArrayList<CourseInfoData> listCourseInfo = db.getCourseInfoDataBySiteID(site.siteID);

        for (ZoneDownloadData data :listContentData) {

            if (StringUtil.equals(data.isWbi, "1")) {
                for (Wbi wbi : data.wbiArrayList) {
                    ContentFileManager.getInstance(getActivity()).deleteFile(wbi.path);
                }
            }
            else {
                ContentFileManager.getInstance(getActivity()).deleteFile(data.filePath);
            }

            ContentsDatabase2.getInstance(getActivity()).deleteFileInfoDetail(data);

            try {
                // An interrupted sleep is only logged, and the loop goes on to the next file.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        for (CourseInfoData data : listCourseInfo) {
            db.deleteCourseInfo(site.siteID, data.courseID);

            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        db.deleteSiteInfo(site.siteID);
    }

    private class DeleteItemAsyncTask extends  AsyncTask<Integer, Void, ArrayList<SiteInfoData>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialogWaiting();
        }

        @Override
        protected ArrayList<SiteInfoData> doInBackground(Integer... integers) {
            ArrayList<SiteInfoData> list = new ArrayList<>();
            // The adapter is read from the worker thread, and the returned list holds at most the
            // one site at this position.
            SiteInfoData o = (SiteInfoData) siteAdapter.getItem(integers[0]);
            if (o != null) {
                list.add(o);
            }

            for (SiteInfoData site : list) {
                deleteAllFileCourseInfoInSite(site);
            }
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<SiteInfoData> siteInfoData) {
            super.onPostExecute(siteInfoData);
            for (SiteInfoData site : siteInfoData) {
                // The adapter is checked because onDestroy may have set it to null before the task
                // finished.
                if (siteAdapter != null)
                    siteAdapter.removeItem(site);
            }
            // The waiting dialog is dismissed even when nothing was deleted.
            dismissWaiting();
        }
    }

    /**
     * Deletes every site whose flag in the adapter's selection list is true, matching flags to
     * rows by index. For example, flags [false, true, true] delete rows 1 and 2. It waits an extra
     * 400 ms after each site and then leaves selection mode.
     */
    private class DeleteItemAsyncTask2 extends  AsyncTask<Void, Void, ArrayList<SiteInfoData>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialogWaiting();
        }

        @Override
        protected ArrayList<SiteInfoData> doInBackground(Void... voids) {
            ArrayList<SiteInfoData> list = new ArrayList<>();
            ArrayList<Boolean> select = siteAdapter.getSelected();
            for (int index = 0; index < select.size(); index++) {
                boolean s = select.get(index);
                if (s) {
                    SiteInfoData o = (SiteInfoData) siteAdapter.getItem(index);
                    deleteAllFileCourseInfoInSite(o);
                    list.add(o);

                    try {
                        Thread.sleep(400);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<SiteInfoData> siteInfoData) {
            super.onPostExecute(siteInfoData);

            for (SiteInfoData site : siteInfoData) {
                siteAdapter.removeItem(site);
            }

            // Leaves selection mode after the selected rows are removed from the adapter.
            siteAdapter.toggleSelectMode();
            dismissWaiting();
        }
    }

    private class UpdateItemAsyncTask extends  AsyncTask<ArrayList<SiteInfoData>, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(ArrayList<SiteInfoData>... lists) {

            // lists[0] is the adapter's list that onPause passed in.
            if (lists != null && lists[0] != null) {
                int index = 0;
                // ArrayList.clone is a shallow copy. The loop walks its own list, but sets siteSeq
                // on the same objects the adapter shows. For rows [A, B, C] it stores A=0, B=1,
                // C=2.
                ArrayList<SiteInfoData> list = (ArrayList<SiteInfoData>) lists[0].clone();
                for (SiteInfoData site : list) {
                    site.siteSeq = index++;
                    db.updateSiteSeq(site);
                }
            }

            return null;
        }
    }
}
