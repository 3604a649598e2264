/*
 * Adapts a list of IndexData into rows that show a formatted start time and a title, and forwards
 * row taps to an IndexSelectListener. getView reuses recycled rows through a ViewHolder kept in
 * the view tag. It also stores each row's position in the tag of its clickable layout, so that the
 * one shared click listener can find which item was tapped. A null list counts as empty, and
 * setIndexList only swaps the reference without notifying observers.
 */
package kr.ixtevio.lib.zoneplayer.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.IndexData;
import kr.ixtevio.lib.zoneplayer.interfaces.IndexSelectListener;
import kr.ixtevio.lib.zoneplayer.util.Lib;

public class IndexAdapter extends BaseAdapter {

	private ArrayList<IndexData> indexDataArrayList;
	private LayoutInflater li;

	private IndexSelectListener indexSelectListener;

	public IndexAdapter(Context context) {
		super();
		li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public IndexAdapter(Context context, ArrayList<IndexData> indexDataArrayList) {
		super();
		this.indexDataArrayList = indexDataArrayList;
		li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setIndexList(ArrayList<IndexData> indexDataArrayList) {
		this.indexDataArrayList = indexDataArrayList;
	}

	public void setOnIndexSelectListener(IndexSelectListener listener) {
		indexSelectListener = listener;
	}

	@Override
	public int getCount() {
		return indexDataArrayList == null ? 0 : indexDataArrayList.size();
	}

	@Override
	public Object getItem(int index) {
		// Returns null for positions at or past the end, including every position when the list is
		// null.
		return getCount() > index ? indexDataArrayList.get(index) : null;
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View view;
		View layoutRow;
		TextView tvStartTime;
		TextView tvTitle;		

		if (convertView == null) {
			view = li.inflate(R.layout.row_index, parent, false);

			layoutRow = view.findViewById(R.id.layout_row);
			tvStartTime = (TextView) view.findViewById(R.id.tv_start_time);
			tvTitle = (TextView) view.findViewById(R.id.tv_index_title);
			
			holder = new ViewHolder(layoutRow, tvStartTime, tvTitle);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			view = convertView;
			layoutRow = holder.layoutRow;
			tvStartTime = holder.tvStartTime;
			tvTitle = holder.tvTitle;
		}
		
		// The tag is rewritten on every bind because a recycled row may still carry the position
		// it showed before.
		layoutRow.setTag(position);
		layoutRow.setOnClickListener(selectListener);

		String strStartTime = ((IndexData) getItem(position)).startTime;
		String strTitle = ((IndexData) getItem(position)).title;
		int intStartTime = 0;

		// startTime is taken as whole seconds and turned into milliseconds, so "90" becomes 90000;
		// text that is not an integer leaves 0.
		try {
			intStartTime = Integer.parseInt(strStartTime) * 1000;
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		
		strStartTime = Lib.getHourTimeFormat(intStartTime);

		tvStartTime.setText(strStartTime);
		tvTitle.setText(strTitle);

		return view;
	}

	private View.OnClickListener selectListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (indexSelectListener != null) {
				// The position comes back from the row tag set in getView and picks the same item
				// from the current list.
				indexSelectListener.onSelectIndex((Integer) v.getTag(), indexDataArrayList.get((Integer) v.getTag()));
			}
		}
	};

	private class ViewHolder {
		View layoutRow;
		TextView tvStartTime;
		TextView tvTitle;

		ViewHolder(View row, TextView start, TextView title) {
			layoutRow = row;
			tvStartTime = start;
			tvTitle = title;
		}
	}
}
