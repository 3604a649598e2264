/*
 * Shows a list of BookmarkData as rows, each holding the bookmark's start time and a delete icon.
 * Each bound row stores its position in the tags of the row layout and the icon. Two shared click
 * listeners read that tag to pass the position and item to the registered select or delete
 * listener. The adapter keeps the caller's list itself, so removals a delete listener makes on
 * that list appear once notifyDataSetChanged redraws.
 */
package kr.ixtevio.lib.zoneplayer.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.interfaces.BookmarkDeleteListener;
import kr.ixtevio.lib.zoneplayer.interfaces.BookmarkSelectListener;
import kr.ixtevio.lib.zoneplayer.util.Lib;

public class BookmarkAdapter extends BaseAdapter{
    private ArrayList<BookmarkData> bookmarkList;
    private LayoutInflater li;
    private BookmarkSelectListener bookmarkSelectListener;
    private BookmarkDeleteListener bookmarkDeleteListener;

    public void setOnBookmarkSelectListener(BookmarkSelectListener l) {
        this.bookmarkSelectListener = l;
    }

    public void setOnBookmarkDeleteListener(BookmarkDeleteListener l) {
        this.bookmarkDeleteListener = l;
    }

    /**
     * Shared by all rows; the row layout's tag gives the position looked up in bookmarkList.
     */
    private View.OnClickListener selectListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if( bookmarkSelectListener != null ) {
                bookmarkSelectListener.onSelectedBookmark((Integer)v.getTag(), bookmarkList.get((Integer)v.getTag()));
            }
        }
    };

    private View.OnClickListener delListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if( bookmarkDeleteListener != null ) {
                // The count passed is the size at click time, before any removal the listener
                // performs.
                bookmarkDeleteListener.onDeleteBookmark(bookmarkList.size(), bookmarkList.get((Integer)v.getTag()), (Integer)v.getTag());
            }
            // Runs even when no listener is registered.
            notifyDataSetChanged();
        }
    };


    public BookmarkAdapter(Context context, ArrayList<BookmarkData> bookmarkList) {
        this.bookmarkList = bookmarkList;
        li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return bookmarkList == null ? 0 : bookmarkList.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions give null instead of throwing.
        if(getCount() > position) {
            return bookmarkList.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View lr;
        TextView holderBookmarkTime;
        ImageView holderBookmarkDel;

        // A fresh row is inflated once and its child views cached in a ViewHolder; a recycled row
        // reuses them.
        if(convertView == null) {
            convertView = li.inflate(R.layout.row_bookmark, parent, false);
            lr = (View)convertView.findViewById(R.id.layout_row);
            holderBookmarkTime = (TextView) convertView.findViewById(R.id.tv_bookmark_time);
            holderBookmarkDel = (ImageView) convertView.findViewById(R.id.iv_bookmark_del);

            convertView.setTag(new ViewHolder(lr, holderBookmarkTime, holderBookmarkDel));
        } else {
            ViewHolder holder = (ViewHolder) convertView.getTag();
            lr = holder.layoutRow;
            holderBookmarkTime = holder.tvBookmarkTime;
            holderBookmarkDel = holder.ivBookmarkDel;
        }

        // Tags and listeners are set on every bind because a recycled row still carries the
        // position of its previous item.
        lr.setTag(position);
        lr.setOnClickListener(selectListener);

        holderBookmarkDel.setTag(position);
        holderBookmarkDel.setOnClickListener(delListener);

        String startTimeStr = ((BookmarkData) getItem(position)).startTime;

        int startTimes = 0;
        // startTime is parsed as an integer and multiplied by 1000, so "90" becomes 90000; null or
        // non-numeric text leaves 0. The product uses int arithmetic, so values above 2147483
        // wrap.
        try {
            startTimes = 1000 * Integer.parseInt(startTimeStr);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        String timeText = Lib.getHourTimeFormat(startTimes);

        holderBookmarkTime.setText(timeText);
        return convertView;
    }

    /**
     * Kept in the row's tag so findViewById runs only when the row is inflated.
     */
    private class ViewHolder {
        View layoutRow;
        TextView tvBookmarkTime;
        ImageView ivBookmarkDel;

        ViewHolder(View lr, TextView tvTime, ImageView ivDel) {
            layoutRow = lr;
            tvBookmarkTime = tvTime;
            ivBookmarkDel = ivDel;
        }
    }
}
