/*
 * Backs an Android list with Wbi items, showing each row as "[position/total] title" and drawing
 * the row at currentIndex in bold indigo while the others stay normal gray. Each row's clickable
 * area shares one click listener, which reads the row's position from its view tag and passes that
 * index and its item to the registered WbiSelectListener. The setters only store values, so
 * changes show when rows are next bound.
 */
package kr.ixtevio.lib.zoneplayer.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.Wbi;
import kr.ixtevio.lib.zoneplayer.interfaces.WbiSelectListener;

public class WbiAdapter extends BaseAdapter {

    private WbiSelectListener wbiSelectListener;

    /**
     * Defaults to 0, so the first row is highlighted until setCurrentIndex is called.
     */
    private int currentIndex;

    private View.OnClickListener selectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(wbiSelectListener != null) {
                // The tag is the position written in getView, so both the index and the item come
                // from it.
                wbiSelectListener.onSelected((Integer)v.getTag(), (Wbi)wbiArrayList.get((Integer)v.getTag()));
            }
        }
    };

    private Context context;
    private LayoutInflater li;
    private ArrayList<Wbi> wbiArrayList;

    public WbiAdapter(Context ctx, ArrayList<Wbi> arrayList) {
        this.context = ctx;
        this.wbiArrayList = arrayList;
        li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Leaves the list null, so getCount reports 0 until setList is called.
     */
    public WbiAdapter(Context ctx) {
        this.context = ctx;
        li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setOnSelectListener(WbiSelectListener l) {
        wbiSelectListener = l;
    }

    public void setList(ArrayList<Wbi> arrayList) {
        wbiArrayList = arrayList;
    }

    @Override
    public int getCount() {
        return (wbiArrayList == null) ? 0 : wbiArrayList.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns null when i is at or past the end of the list.
        return (getCount() > i) ? wbiArrayList.get(i) : null;
    }

    public void setCurrentIndex(int index) {
        this.currentIndex = index;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        View layoutRow;
        TextView tvTitle;
        // Recycled rows keep their child views in a ViewHolder tag, which avoids repeated
        // findViewById lookups.
        if (view == null) {
            view = li.inflate(R.layout.row_wbi, viewGroup, false);
            layoutRow = view.findViewById(R.id.layout_row);
            tvTitle = view.findViewById(R.id.tv_title);
            view.setTag(new ViewHolder(layoutRow, tvTitle));
        } else {
            ViewHolder holder = (ViewHolder)view.getTag();
            layoutRow = holder.layoutRow;
            tvTitle = holder.tvTitle;
        }

        // Set on every bind because a recycled row may now show a different position.
        layoutRow.setTag(i);
        layoutRow.setOnClickListener(selectListener);
        // For example, i = 2 in a five-item list shows "[3/5] " followed by the title.
        tvTitle.setText("[" + (i + 1) + "/" + wbiArrayList.size() + "] " + ((Wbi)getItem(i)).title);
        // Style is reset first because a recycled view may still carry the highlight.
        tvTitle.setTypeface(null, Typeface.NORMAL);
        tvTitle.setTextColor(context.getResources().getColor(R.color.gray_900));

        if(currentIndex == i) {
            tvTitle.setTextColor(context.getResources().getColor(R.color.indigo_700));
            tvTitle.setTypeface(null, Typeface.BOLD);
        }

        return view;
    }

    private static class ViewHolder {
        View layoutRow;
        TextView tvTitle;

        ViewHolder(View layoutRow, TextView tvTitle) {
            this.layoutRow = layoutRow;
            this.tvTitle = tvTitle;
        }
    }
}
