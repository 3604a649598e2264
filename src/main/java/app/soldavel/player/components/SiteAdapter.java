/*
 * Shows a reorderable list of sites, each row with a round thumbnail and a name, and reports taps
 * and long-presses to a listener. A selection list runs alongside the site list with one Boolean
 * per site, and updateList, the add methods, move and the remove methods keep the two the same
 * length. Select mode only hides the reorder handle, and toggling it or selecting all redraws
 * every row. Dragging starts from the handle through the ItemTouchHelperExtension, which must be
 * set with setItemTouchHelperExtension before a handle is touched. An isDrag flag on each holder
 * stops a row click from firing while that row is being dragged.
 */
package app.soldavel.player.components;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.soldavel.player.R;
import app.soldavel.player.widgets.ItemTouchHelperExtension;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kr.ixtevio.lib.zoneplayer.data.SiteInfoData;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.CircleImageView;

public class SiteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private SiteAdapterListener mListener;
    private ItemTouchHelperExtension mItemTouchHelperExtension;
    private List<SiteInfoData> mSiteList;
    private boolean mSelectMode;
    /**
     * Parallel to mSiteList, where index i is the selection flag of site i. updateList, addItem,
     * move and the remove methods keep the two lists aligned.
     */
    private ArrayList<Boolean> mSelectedList;

    private LayoutInflater mLayoutInflater;

    public SiteAdapter(Context context) {
        mContext = context;
        mSiteList = new ArrayList<>();
        mSelectedList = new ArrayList<>();
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = mLayoutInflater.inflate(R.layout.row_site, parent, false);
        return new ItemBaseViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        ItemBaseViewHolder vh = (ItemBaseViewHolder) holder;
        vh.bind(mSiteList.get(position));

        // The reorder handle is hidden in select mode, so rows cannot be dragged while sites are
        // being picked.
        if (mSelectMode) {
            vh.mReorder.setVisibility(View.GONE);
        }
        else {
            vh.mReorder.setVisibility(View.VISIBLE);
        }

        // Any touch on the row body clears isDrag, so a flag left over from an earlier drag does
        // not swallow the next tap. Returning false lets click and long-press handling continue.
        vh.mLayoutSite.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                ((ItemBaseViewHolder) holder).isDrag = false;
                return false;
            }
        });

        vh.mLayoutSite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // Taps are ignored while the handle has marked this row as dragging.
                    if (!((ItemBaseViewHolder) holder).isDrag) {
                        SiteInfoData siteInfoData = mSiteList.get(holder.getLayoutPosition());
                        // The position is read when the tap happens, because moves shift rows
                        // without rebinding them.
                        mListener.onItemSelectedListener(holder.getLayoutPosition(), siteInfoData.siteID);
                    }
                }
            }
        });

        vh.mLayoutSite.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mListener != null) {
                    mListener.onDeleteSelectedListener(holder.getLayoutPosition());
                }
                // Returning true consumes the long-press so no click follows it.
                return true;
            }
        });

        // Touching the reorder handle starts a drag; the flag keeps the row click from firing meanwhile
        vh.mReorder.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    mItemTouchHelperExtension.startDrag(holder);
                    ((ItemBaseViewHolder) holder).isDrag = true;
                }
                else if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                    ((ItemBaseViewHolder) holder).isDrag = false;
                }

                // Returning true keeps the whole touch sequence on the handle, so the row body
                // never turns it into a click.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return mSiteList.size();
    }

    public void setOnSelectedListener(SiteAdapterListener listener) {
        mListener = listener;
    }

    public void updateList(List<SiteInfoData> siteList) {
        mSiteList.clear();
        mSiteList.addAll(siteList);
        mSelectedList.clear();
        // One false flag per site, so after a reload nothing is selected and both lists are the
        // same length.
        for (int index = 0; index < mSiteList.size(); index++) {
            mSelectedList.add(false);
        }
        notifyDataSetChanged();
    }

    public ArrayList<SiteInfoData> getSiteList() {
        return (ArrayList<SiteInfoData>) mSiteList;
    }

    public SiteInfoData getItem(int position) {
        return mSiteList.get(position);
    }

    public void setItemTouchHelperExtension(ItemTouchHelperExtension itemTouchHelperExtension) {
        this.mItemTouchHelperExtension = itemTouchHelperExtension;
    }

    public void addItem(SiteInfoData siteData) {
        mSiteList.add(siteData);
        notifyItemInserted(mSiteList.size() - 1);
        // The flag is appended at the same index as the new site, keeping both lists aligned.
        mSelectedList.add(false);
    }

    public int addItem(int position, SiteInfoData siteData) {
        // A position past the end is clamped to an append, so with 2 sites position 5 becomes 2.
        // The clamped position is returned.
        if (position > mSiteList.size()) {
            position = mSiteList.size();
        }
        mSiteList.add(position, siteData);
        notifyItemInserted(position);
        mSelectedList.add(position, false);
        return position;
    }

    public void removeItem(SiteInfoData siteData) {
        int position = mSiteList.indexOf(siteData);
        // A site that is not in the list is ignored.
        if(position > -1) {
            mSiteList.remove(position);
            notifyItemRemoved(position);
            // Rebuilding every flag as false also removes the extra entry left by the removal, so
            // both lists end up the same length and the selection is cleared.
            setSelectedAll(false);
        }
    }

    public void removeItem(int position) {
        mSiteList.remove(position);
        mSelectedList.remove(position);
        notifyItemRemoved(position);
        setSelectedAll(false);
    }

    private void setSelectedAll(boolean isSelected) {
        mSelectedList.clear();
        for (int index = 0; index < mSiteList.size(); index++) {
            mSelectedList.add(isSelected);
        }
    }

    public void move(int from, int to) {
        Collections.swap(mSiteList, from, to);
        // Both lists are swapped with the same indices, so each selection flag stays with its
        // site.
        Collections.swap(mSelectedList, from, to);
        notifyItemMoved(from, to);
    }

    public void releaseSelectMode() {
        setSelectedAll(false);
        mSelectMode = false;

        notifyDataSetChanged();
    }

    public void toggleSelectMode() {
        mSelectMode = !mSelectMode;
        // Every row is redrawn so each reorder handle is shown or hidden to match the new mode.
        notifyDataSetChanged();
    }

    /**
     * Returns the live flag list, so changes made by the caller also change the adapter's
     * selection.
     */
    public ArrayList<Boolean> getSelected() {
        return mSelectedList;
    }

    /**
     * Switches select mode on, then acts as a toggle: if any site is selected all are cleared,
     * otherwise all are selected. For example, [false, true] becomes [false, false] and [false,
     * false] becomes [true, true].
     */
    public void setSelectAll() {
        mSelectMode = true;
        if (mSelectedList.contains(true)) {
            setSelectedAll(false);
        }
        else {
            setSelectedAll(true);
        }
        notifyDataSetChanged();
    }

    /**
     * Unlike toggleSelectMode, this sends no notification, so handle visibility changes only on
     * the next bind.
     */
    public void setSelectMode(boolean isMode) {
        mSelectMode = isMode;
    }

    public boolean getSeleteMode() {
        return mSelectMode;
    }

    private void setSelectItem(int position, ItemBaseViewHolder vh) {
        mSelectedList.set(position, !mSelectedList.get(position));
        if (mSelectedList.get(position)) {
            mSelectedList.set(position, true);
        }
        else {
            mSelectedList.set(position, false);
        }
    }

    private void setGrayScale(ImageView view) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);

        ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
        view.setColorFilter(cf);
    }

    public interface SiteAdapterListener {
        void onItemSelectedListener(int position, String siteId);
        void onDeleteSelectedListener(int position);
    }

    public class ItemBaseViewHolder extends RecyclerView.ViewHolder {
        CircleImageView ivSiteImage;
        TextView tvSiteName;
        View mLayoutSite;
        View mLayoutExtension;
        View mReorder;
        /**
         * Set on ACTION_DOWN on the reorder handle and cleared on ACTION_UP there or on any touch
         * of the row body.
         */
        boolean isDrag;

        ItemBaseViewHolder(View v) {
            super(v);
            ivSiteImage = (CircleImageView) v.findViewById(R.id.iv_site_thumb);
            tvSiteName = (TextView) v.findViewById(R.id.tv_site_name);
            mLayoutSite = v.findViewById(R.id.row_site);
            mReorder = v.findViewById(R.id.iv_reorder);
        }

        /**
         * With a blank image path the default site thumbnail is shown. It is also shown
         * while a file loads.
         */
        void bind(SiteInfoData siteData) {
            if (StringUtil.isNotBlank(siteData.siteImagePath)) {
                Drawable placeHolderDrawable = ResourcesCompat.getDrawable(mContext.getResources(),
                        R.drawable.ic_default_site_thumb, null);

                Picasso.with(mContext)
                        .load("file://" + siteData.siteImagePath)
                        .placeholder(placeHolderDrawable)
                        .into(ivSiteImage);
            }
            else {
                // Any pending file load for this recycled holder is cancelled, so it cannot later
                // replace the default thumbnail set below.
                Picasso.with(mContext).cancelRequest(ivSiteImage);
                ivSiteImage.setImageResource(R.drawable.ic_default_site_thumb);
            }
            tvSiteName.setText(siteData.siteName);
        }
    }
}
