/*
 * Shows a list of courses as rows, each with a round thumbnail, teacher name, course name and an
 * end-time line, and reports taps and long-presses to a listener. The adapter keeps its own list,
 * which the setters, add, remove and move methods change, each followed by the matching
 * RecyclerView notification. onBindViewHolder has the holder draw the row through bind, which
 * picks one of five looks from noLecture, isCert and intRemainTime. Click handlers read the
 * holder's current layout position when the tap happens, so they stay correct after inserts or
 * moves. setOnSelectedListener must be called before taps are reported.
 */
package app.soldavel.player.components;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.soldavel.player.R;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kr.ixtevio.lib.zoneplayer.data.CourseInfoData;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.CircleImageView;

/**
 * Holds one list of CourseInfoData, created in the constructor and never replaced. Every view
 * position maps straight to an index in that list.
 */
public class CourseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private CourseAdapterListener mListener;

    /**
     * Always an ArrayList, which is what lets getCourseList cast it without a ClassCastException.
     */
    private List<CourseInfoData> mCourseList;

    private LayoutInflater mLayoutInflater;

    public CourseAdapter(Context context) {
        mContext = context;
        mCourseList = new ArrayList<>();
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = mLayoutInflater.inflate(R.layout.row_course, parent, false);
        return new ItemBaseViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        ItemBaseViewHolder vh = (ItemBaseViewHolder) holder;
        // Drawing is done by the holder. The listeners below are attached again on every bind,
        // replacing those from the row's previous item.
        vh.bind(mCourseList.get(position));

        vh.mLayoutCourse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // The position is read when the tap happens rather than from the bound
                    // position, because inserts and moves shift rows without rebinding them.
                    CourseInfoData course = mCourseList.get(holder.getLayoutPosition());
                    // Courses flagged noLecture only show a toast and are never passed to the
                    // listener.
                    if (course.noLecture) {
                        Lib.toaster(mContext, R.string.message_no_lecture);
                        return;
                    }
                    // isCert and intRemainTime are passed along so the listener can decide what to
                    // open without looking the course up again.
                    mListener.onItemSelectedListener(holder.getLayoutPosition(), course.isCert, course.intRemainTime);
                }
            }
        });
        vh.mLayoutCourse.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mListener != null) {
                    mListener.onDeleteSelectedListener(holder.getLayoutPosition());
                }
                // Returning true consumes the long-press, so the click handler does not also fire
                // when the finger lifts.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return mCourseList.size();
    }

    public void setOnSelectedListener(CourseAdapterListener listener) {
        mListener = listener;
    }

    /**
     * Replaces the contents in place but sends no notification. Callers that need the rows redrawn
     * should use updateList.
     */
    public void setCourseList(List<CourseInfoData> courseList) {
        mCourseList.clear();
        mCourseList.addAll(courseList);
    }

    public void updateList(List<CourseInfoData> courseList) {
        setCourseList(courseList);
        notifyDataSetChanged();
    }

    public ArrayList<CourseInfoData> getCourseList() {
        // Returns the live list, not a copy, so changes made through it bypass the adapter's
        // notifications.
        return (ArrayList<CourseInfoData>) mCourseList;
    }

    public CourseInfoData getItem(int position) {
        return mCourseList.get(position);
    }

    public void addItem(CourseInfoData courseData) {
        mCourseList.add(courseData);
        notifyItemInserted(mCourseList.size() - 1);
    }

    /**
     * A position past the end is clamped so the course is appended. For example, with 3 items and
     * position 7 it is inserted at 3, and 3 is returned so the caller knows where it landed.
     */
    public int addItem(int position, CourseInfoData courseData) {
        if (position > mCourseList.size()) {
            position = mCourseList.size();
        }
        mCourseList.add(position, courseData);
        notifyItemInserted(position);
        return position;
    }

    public void removeItem(CourseInfoData courseData) {
        // The course is found with equals through indexOf and must be present in the list.
        int position = mCourseList.indexOf(courseData);
        mCourseList.remove(position);
        notifyItemRemoved(position);
    }

    public void move(int from, int to) {
        // The two entries swap places rather than one being shifted along the list. With from=2
        // and to=3, the courses at 2 and 3 trade places.
        Collections.swap(mCourseList, from, to);
        notifyItemMoved(from, to);
    }

    /**
     * Caches the row's views. Holders are recycled across courses, so bind must set or reset every
     * property it touches.
     */
    public class ItemBaseViewHolder extends RecyclerView.ViewHolder {
        CircleImageView ivCourseThumb;
        TextView tvTeacher;
        TextView tvCourseName;
        TextView tvEndTime;
        ColorStateList defaultNameColors;
        public View mLayoutCourse;

        ItemBaseViewHolder(View v) {
            super(v);
            ivCourseThumb = (CircleImageView) v.findViewById(R.id.iv_course_thumb);
            tvTeacher = (TextView) v.findViewById(R.id.tv_teacher);
            tvCourseName = (TextView) v.findViewById(R.id.tv_course_name);
            // The layout's own name colors are saved here so bind can restore them after a
            // grayed-out row has switched to font_light.
            defaultNameColors = tvCourseName.getTextColors();
            tvEndTime = (TextView) v.findViewById(R.id.tv_end_time);
            mLayoutCourse = v.findViewById(R.id.row_course);
        }

        void bind(CourseInfoData courseData) {
            // Visibility, color filter and name color are reset first. Otherwise a recycled holder
            // that last showed a grayed or no-lecture row would keep that look.
            tvEndTime.setVisibility(View.VISIBLE);
            ivCourseThumb.clearColorFilter();
            tvCourseName.setTextColor(defaultNameColors);
            // noLecture wins over every other flag: thumbnail grayed, end-time line hidden but
            // still taking up space, and the name in its default color.
            if (courseData.noLecture) {
                tvEndTime.setVisibility(View.INVISIBLE);
                // A positive resource ID shows a bundled image. Otherwise the file at
                // courseImagePath is loaded, with ic_account_circle shown while it loads.
                if(courseData.courseImageResID > 0) {
                    ivCourseThumb.setImageResource(courseData.courseImageResID);
                }
                else {
                    Picasso.with(mContext)
                            .load("file://" + courseData.courseImagePath)
                            .placeholder(AppCompatResources.getDrawable(mContext, R.drawable.ic_account_circle))
                            .into(ivCourseThumb);
                }
                setGrayScale(ivCourseThumb);
                if (StringUtil.isNotBlank(courseData.teacherName)) {
                    tvTeacher.setVisibility(View.VISIBLE);
                    tvTeacher.setText(courseData.teacherName);
                }
                else {
                    tvTeacher.setVisibility(View.GONE);
                }
                tvCourseName.setText(courseData.courseName);
            }
            else if (courseData.isCert) {
                if (courseData.intRemainTime > 0) {
                    if(courseData.courseImageResID > 0) {
                        ivCourseThumb.setImageResource(courseData.courseImageResID);
                    }
                    else {
                        Picasso.with(mContext)
                                .load("file://" + courseData.courseImagePath)
                                .placeholder(AppCompatResources.getDrawable(mContext, R.drawable.ic_account_circle))
                                .into(ivCourseThumb);
                    }
                    if (StringUtil.isNotBlank(courseData.teacherName)) {
                        tvTeacher.setVisibility(View.VISIBLE);
                        tvTeacher.setText(courseData.teacherName);
                    }
                    else {
                        tvTeacher.setVisibility(View.GONE);
                    }
                    tvCourseName.setText(courseData.courseName);

                    // The end-time line is filled only when both endTime and remainTime are
                    // non-blank. With endTime "X" and remainTime "5" it reads end_time, ": X ",
                    // remain_time, ": 5", then the day string with no space before it.
                    if (StringUtil.isNotBlank(courseData.endTime) && StringUtil.isNotBlank(courseData.remainTime)) {
                        tvEndTime.setText(mContext.getString(R.string.end_time) + ": " + courseData.endTime + " "
                                + mContext.getString(R.string.remain_time) + ": " + courseData.remainTime
                                + mContext.getString(R.string.day));
                    }
                    else {
                        tvEndTime.setText("");
                    }
                }
                else {
                    // A certified course with no time left is grayed and its name is shown in
                    // font_light, but it stays selectable.
                    if(courseData.courseImageResID > 0) {
                        ivCourseThumb.setImageResource(courseData.courseImageResID);
                    }
                    else {
                        Picasso.with(mContext)
                                .load("file://" + courseData.courseImagePath)
                                .placeholder(AppCompatResources.getDrawable(mContext, R.drawable.ic_account_circle))
                                .into(ivCourseThumb);
                    }
                    setGrayScale(ivCourseThumb);
                    tvCourseName.setTextColor(ResourcesCompat.getColor(mContext.getResources(), R.color.font_light, mContext.getTheme()));

                    if (StringUtil.isNotBlank(courseData.teacherName)) {
                        tvTeacher.setVisibility(View.VISIBLE);
                        tvTeacher.setText(courseData.teacherName);
                    }
                    else {
                        tvTeacher.setVisibility(View.GONE);
                    }
                    tvCourseName.setText(courseData.courseName);

                    if (StringUtil.isNotBlank(courseData.endTime) && StringUtil.isNotBlank(courseData.remainTime)) {
                        tvEndTime.setText(mContext.getString(R.string.end_time) + ": " + courseData.endTime + " "
                                + mContext.getString(R.string.remain_time) + ": " + courseData.remainTime
                                + mContext.getString(R.string.day));
                    }
                    else {
                        tvEndTime.setText("");
                    }
                }
            }
            else {
                // A non-certified course with time left looks the same as a certified one with
                // time left.
                if(courseData.intRemainTime > 0) {
                    if(courseData.courseImageResID > 0) {
                        ivCourseThumb.setImageResource(courseData.courseImageResID);
                    }
                    else {
                        Picasso.with(mContext)
                                .load("file://" + courseData.courseImagePath)
                                .placeholder(AppCompatResources.getDrawable(mContext, R.drawable.ic_account_circle))
                                .into(ivCourseThumb);
                    }
                    if (StringUtil.isNotBlank(courseData.teacherName)) {
                        tvTeacher.setVisibility(View.VISIBLE);
                        tvTeacher.setText(courseData.teacherName);
                    }
                    else {
                        tvTeacher.setVisibility(View.GONE);
                    }
                    tvCourseName.setText(courseData.courseName);

                    if (StringUtil.isNotBlank(courseData.endTime) && StringUtil.isNotBlank(courseData.remainTime)) {
                        tvEndTime.setText(mContext.getString(R.string.end_time) + ": " + courseData.endTime + " "
                                + mContext.getString(R.string.remain_time) + ": " + courseData.remainTime
                                + mContext.getString(R.string.day));
                    }
                    else {
                        tvEndTime.setText("");
                    }
                }
                else {
                    // A non-certified course with no time left is grayed like the certified case,
                    // but its text shows only the end time without the remaining days.
                    if(courseData.courseImageResID > 0) {
                        ivCourseThumb.setImageResource(courseData.courseImageResID);
                    }
                    else {
                        Picasso.with(mContext)
                                .load("file://" + courseData.courseImagePath)
                                .placeholder(AppCompatResources.getDrawable(mContext, R.drawable.ic_account_circle))
                                .into(ivCourseThumb);
                    }
                    setGrayScale(ivCourseThumb);
                    tvCourseName.setTextColor(ResourcesCompat.getColor(mContext.getResources(), R.color.font_light, mContext.getTheme()));

                    if (StringUtil.isNotBlank(courseData.teacherName)) {
                        tvTeacher.setVisibility(View.VISIBLE);
                        tvTeacher.setText(courseData.teacherName);
                    }
                    else {
                        tvTeacher.setVisibility(View.GONE);
                    }
                    tvCourseName.setText(courseData.courseName);

                    if (StringUtil.isNotBlank(courseData.endTime) && StringUtil.isNotBlank(courseData.remainTime)) {
                        tvEndTime.setText(mContext.getString(R.string.end_time) + ": " + courseData.endTime);
                    }
                    else {
                        tvEndTime.setText("");
                    }
                }
            }
        }
    }

    /**
     * Saturation 0 turns the image gray. The filter stays on the ImageView until it is cleared
     * or another filter replaces it.
     */
    private void setGrayScale(ImageView view) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);

        ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
        view.setColorFilter(cf);
    }

    /**
     * onItemSelectedListener receives taps on any course except noLecture ones.
     * onDeleteSelectedListener receives long-presses on every row.
     */
    public interface CourseAdapterListener {
        void onItemSelectedListener(int position, boolean isCert, int intRemainTime);
        void onDeleteSelectedListener(int position);
    }
}
