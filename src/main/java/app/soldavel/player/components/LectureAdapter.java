/*
 * Shows one row per lecture with its lectureName, and reports taps and long presses to a listener
 * by position. The adapter keeps its own list. setCourseList replaces the entries without telling
 * the view, updateList replaces them and redraws every row, and removeItem drops one entry and
 * animates only that row. Positions passed to the listener index the same list that getItem reads,
 * so a listener can look up the entry with getItem.
 */
package app.soldavel.player.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.soldavel.player.R;

import java.util.ArrayList;
import java.util.List;

import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;

/**
 * One row per downloaded lecture of a course. Taps and long presses are reported by position
 * through LectureAdapterListener.
 */
public class LectureAdapter extends RecyclerView.Adapter<LectureAdapter.ItemViewHolder> {
    private final LayoutInflater mLayoutInflater;
    private LectureAdapterListener mListener;

    /**
     * Only the entries are copied in; the caller's list object is never held, so later changes to
     * it are not seen until the next setCourseList or updateList.
     */
    private final List<ZoneDownloadData> mLectureList = new ArrayList<>();

    public LectureAdapter(Context context) {
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(mLayoutInflater.inflate(R.layout.row_lecture, parent, false));
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        holder.tvLectureName.setText(mLectureList.get(position).lectureName);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // The position is read at tap time rather than captured at bind time, so it
                    // stays right after removeItem shifts rows without rebinding them.
                    mListener.onItemSelectedListener(holder.getLayoutPosition());
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mListener != null) {
                    mListener.onDeleteSelectedListener(holder.getLayoutPosition());
                }
                // Returning true consumes the long press, so no click fires after it.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return mLectureList.size();
    }

    public void setOnSelectedListener(LectureAdapterListener listener) {
        mListener = listener;
    }

    /**
     * Copies the entries; does not notify (see updateList).
     */
    public void setCourseList(List<ZoneDownloadData> lectureList) {
        mLectureList.clear();
        mLectureList.addAll(lectureList);
    }

    public void updateList(ArrayList<ZoneDownloadData> lectureList) {
        setCourseList(lectureList);
        notifyDataSetChanged();
    }

    public ZoneDownloadData getItem(int position) {
        return mLectureList.get(position);
    }

    public void removeItem(ZoneDownloadData data) {
        // indexOf finds the first entry equal to data. An absent entry leaves both the list and
        // the view untouched.
        int position = mLectureList.indexOf(data);
        if (position > -1) {
            mLectureList.remove(position);
            notifyItemRemoved(position);
        }
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        final TextView tvLectureName;

        ItemViewHolder(View v) {
            super(v);
            tvLectureName = v.findViewById(R.id.tv_lecture_name);
        }
    }

    public interface LectureAdapterListener {
        void onItemSelectedListener(int position);
        void onDeleteSelectedListener(int position);
    }
}
