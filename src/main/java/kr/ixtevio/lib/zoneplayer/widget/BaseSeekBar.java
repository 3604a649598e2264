/*
 * Extends SeekBar to draw extra markers over the bar: a repeat-start arrow, a repeat-end arrow, a
 * max-time arrow and any number of bookmark markers. Each marker's left edge is its progress
 * divided by getMax(), times the padded track width, plus a small scaled correction. The progress
 * values are stored so repaintCursor can recompute every position when the view is resized.
 * setRepeatSection drives the repeat arrows as a three-call cycle: set the start, set the end,
 * then clear both.
 */
package kr.ixtevio.lib.zoneplayer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.SeekBar;

import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;

public class BaseSeekBar extends SeekBar implements BaseInterface{

    private Drawable startCur;
    private Drawable endCur;
    private Drawable maxTimeCur;

    /**
     * Parallel to bookmarkProgress: entry i is drawn at the progress stored at index i, so both
     * lists are always added to and removed from together.
     */
    private ArrayList<Drawable> bookmarkCur;
    private ArrayList<Integer> bookmarkProgress;

    /**
     * Pixel shift applied in full at the maximum position and scaled down toward the start; it is
     * 2 until setCorrectionOffset replaces it.
     */
    private int correctionOffset;
    private final int THUMB_WIDTH = 62;

    private final int CORRECTION = 1;
    /**
     * Smallest gap between the repeat start and end positions that setRepeatSection accepts.
     */
    private final int MIN_REPEAT_DURATION = 3000;
    public static final int RESULT_CODE_TOO_SHORT_DURATION = -1;
    public static final int RESULT_CODE_EARLY_START_POSITION = -2;
    public static final int RESULT_CODE_STATE_SET_NONE = 1001;
    public static final int RESULT_CODE_STATE_SET_REPEAT_START = 1002;
    public static final int RESULT_CODE_STATE_SET_REPEAT_COMPLETE = 1003;

    private boolean isViewStartCur;
    private boolean isViewEndCur;
    private boolean isMaxTimeCur;

    /**
     * The position passed to the first setRepeatSection call, kept to check the end position
     * against.
     */
    private long repeatStart;

    private long progressRepeatStart;
    private long progressRepeatEnd;
    private long progressMaxTime;

    private int markGap; // Mark center 기준이기에 바를 기준으로 위치 설정을 위한 gap

    public BaseSeekBar(Context context) {
        super(context);
        bookmarkCur = new ArrayList<Drawable>(20);
        bookmarkProgress = new ArrayList<Integer>(20);
        // In the layout editor init is skipped, so the drawables stay null; the visibility flags
        // start false, so onDraw never touches them there.
        if (!isInEditMode()) {
            init(context);
        }
    }

    public BaseSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        bookmarkCur = new ArrayList<Drawable>(20);
        bookmarkProgress = new ArrayList<Integer>(20);
        if (!isInEditMode()) {
            init(context);
        }

    }

    public BaseSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        bookmarkCur = new ArrayList<Drawable>(20);
        bookmarkProgress = new ArrayList<Integer>(20);
        if (!isInEditMode()) {
            init(context);
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Markers are drawn after the SeekBar itself, so they sit on top of the track and thumb,
        // with bookmarks drawn last.
        if( isViewStartCur ) {
            startCur.draw(canvas);
        }
        if( isViewEndCur ) {
            endCur.draw(canvas);
        }
        if( isMaxTimeCur ) {
            maxTimeCur.draw(canvas);
        }

        for (Drawable bookmark : bookmarkCur) {
            bookmark.draw(canvas);
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Marker bounds depend on the width, so every visible marker is repositioned after a
        // resize.
        repaintCursor();
    }

    private void init(Context context) {
        startCur = context.getResources().getDrawable(R.drawable.p_arrow_right_w_s);
        endCur = context.getResources().getDrawable(R.drawable.p_arrow_left_w_s);
        maxTimeCur = context.getResources().getDrawable(R.drawable.p_arrow_up_w_s);
        correctionOffset = 2;
        markGap = (int) context.getResources().getDimension(R.dimen.progress_mark_gap);
    }

    public void setCorrectionOffset(DisplayMetrics dm) {
        // Example: a density of 3.0 gives an offset of 3 pixels.
        correctionOffset = (int) (CORRECTION * dm.density);
    }

    private int getThumbWidth() {
        // getThumb() exists from API 16; older versions fall back to a fixed width.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return super.getThumb().getIntrinsicWidth();
        } else {
            return THUMB_WIDTH;
        }
    }

    private void setRepeatCursor(Drawable cursor, float scale) {
        int thumbAreaWidth = getWidth() - (getPaddingLeft() + getPaddingRight());
        int cursorWidth = cursor.getIntrinsicWidth();
        int cursorHeight = cursor.getIntrinsicHeight();

        // Example: width 500 with padding 20 and 20 gives a track of 460. Scale 0.5 puts the left
        // edge at 230 plus ceil(2 × 0.5) = 1, so 231. Repeat arrows sit markGap below the top.
        int adjustRatio_start = (int) (thumbAreaWidth * scale);
        int adjustRatio_end = (int) Math.ceil(correctionOffset * scale);

        cursor.setBounds(adjustRatio_start + adjustRatio_end, markGap, adjustRatio_start + adjustRatio_end + cursorWidth, cursorHeight + markGap);
    }

    private void setBookmarkCurPos(Drawable cursor, float scale) {
        int thumbAreaWidth = getWidth() - (getPaddingLeft() + getPaddingRight());
        int cursorWidth = cursor.getIntrinsicWidth();
        int cursorHeight = cursor.getIntrinsicHeight();

        int adjustRatio_start = (int) (thumbAreaWidth * scale);
        // Unlike the repeat arrows, bookmarks round the correction and are shifted markGap upward.
        int adjustRatio_end = Math.round(correctionOffset * scale);

        cursor.setBounds(adjustRatio_start + adjustRatio_end, -markGap, adjustRatio_start + adjustRatio_end + cursorWidth, cursorHeight - markGap);
    }

    private void setMaxTimeCurPos(Drawable cursor, float scale) {
        int thumbAreaWidth = getWidth() - (getPaddingLeft() + getPaddingRight());
        int cursorWidth = cursor.getIntrinsicWidth();
        int cursorHeight = cursor.getIntrinsicHeight();

        int adjustRatio_start = (int) (thumbAreaWidth * scale);
        int adjustRatio_end = Math.round(correctionOffset * scale);

        // The max-time arrow sits at the top with no vertical gap.
        cursor.setBounds(adjustRatio_start + adjustRatio_end, 0, adjustRatio_start + adjustRatio_end + cursorWidth, cursorHeight);
    }

    public void resetSeekBar() {
        
        bookmarkProgress.clear();
        bookmarkCur.clear();

        isViewStartCur = false;
        isViewEndCur = false;

        isMaxTimeCur = false;

        progressRepeatStart = 0;
        progressRepeatEnd = 0;
        progressMaxTime = 0;

        invalidate();
    }

    public void addDrawBookmark(Context context, int progress) {
        float scale;
        int max = getMax();

        if( max > 0 ) {
            // A zero max places the marker at the left edge instead of dividing by zero.
            scale = (float) progress / (float) max;;
        } else {
            scale = 0;
        }

        Drawable bookmarkCursor = context.getResources().getDrawable(R.drawable.p_marker_w_s);
        setBookmarkCurPos(bookmarkCursor, scale);
        bookmarkCur.add(bookmarkCursor);
        bookmarkProgress.add(progress);

        invalidate();
    }

    public void removeDrawBookmark(int index) {
        // index must be valid in both lists; removing from both keeps later bookmarks matched to
        // their progress.
        bookmarkCur.remove(index);
        bookmarkProgress.remove(index);
        invalidate();
    }

    public void setMaxTimeCur(long progress) {
        float scale;
        int max = getMax();

        if( max > 0 ) {
            scale = (float) progress / (float) max;;
        } else {
            scale = 0;
        }

        progressMaxTime = progress;

        setMaxTimeCurPos(maxTimeCur, scale);
        isMaxTimeCur = true;

        invalidate();
    }

    // maxTime 내용갱신을 위해....
    public void renewMaxTimeCur(int progress) {
        // Moves the max-time arrow without touching isMaxTimeCur, so a hidden arrow stays hidden
        // until setMaxTimeCur.
        float scale;
        int max = getMax();

        if( max > 0 ) {
            scale = (float) progress / (float) max;;
        } else {
            scale = 0;
        }

        progressMaxTime = progress;

        setMaxTimeCurPos(maxTimeCur, scale);

        invalidate();
    }

    public void unsetMaxTimeCur() {
        // Hiding stores -1 here, while resetSeekBar stores 0; repaintCursor ignores the value
        // while isMaxTimeCur is false.
        progressMaxTime = -1;
        isMaxTimeCur = false;

        invalidate();
    }

    private void setRepeatStartCur() {
        float scale;
        int max = getMax();
        // The cursor is placed from the current progress, not from the position passed to
        // setRepeatSection.
        int progress = getProgress();

        if( max > 0 ) {
            scale = (float) progress / (float) max;;
        } else {
            scale = 0;
        }

        progressRepeatStart = progress;
        setRepeatCursor(startCur, scale);
        // Only reached when the flag is false, so the toggle shows the arrow.
        isViewStartCur = !isViewStartCur;

        invalidate();
    }

    private void setRepeatEndCur() {
        float scale;
        int max = getMax();
        int progress = getProgress();

        if( max > 0 ) {
            scale = (float) progress / (float) max;
        } else {
            scale = 0;
        }

        progressRepeatEnd = progress;
        setRepeatCursor(endCur, scale);
        isViewEndCur = !isViewEndCur;

        invalidate();
    }

    private void cancelRepeatSection() {
        // Only the flags and repeatStart are cleared; progressRepeatStart and progressRepeatEnd
        // keep their old values.
        isViewStartCur = false;
        isViewEndCur = false;
        repeatStart = 0;

        invalidate();
    }

    /**
     * Returns which step ran. With repeatStart 10000, position 8000 gives
     * RESULT_CODE_EARLY_START_POSITION and 12000 gives RESULT_CODE_TOO_SHORT_DURATION, both
     * leaving the end unset. Position 13000, exactly 3000 later, sets the end and returns
     * RESULT_CODE_STATE_SET_REPEAT_COMPLETE. A call with both arrows shown clears them and returns
     * RESULT_CODE_STATE_SET_NONE.
     */
    public int setRepeatSection(long position) {
        int result = RESULT_CODE_STATE_SET_NONE;

        // RepeatStart cursor 설정
        if( !isViewStartCur ) {
            repeatStart = position;
            setRepeatStartCur();

            return RESULT_CODE_STATE_SET_REPEAT_START;
        }

        // RepeatEnd cursor 설정
        if( !isViewEndCur ) {
            // The outer check rejects anything less than MIN_REPEAT_DURATION after the start; the
            // inner one singles out an end before the start.
            if( repeatStart > position - MIN_REPEAT_DURATION ) {
                if( repeatStart > position ) {
                    return RESULT_CODE_EARLY_START_POSITION;
                }

                return RESULT_CODE_TOO_SHORT_DURATION;
            } else {
                setRepeatEndCur();

                return RESULT_CODE_STATE_SET_REPEAT_COMPLETE;
            }
        } else {
            cancelRepeatSection();
        }

        return result;
    }

    /**
     * Recomputes the bounds of visible markers from their stored progress against the current max
     * and width; hidden repeat and max-time arrows are skipped.
     */
    private void repaintCursor() {
        float scale;
        int max = getMax();

        if( isViewStartCur ) {
            if( max > 0 ) {
                scale = (float) progressRepeatStart / (float) max;
            } else {
                scale = 0;
            }
            setRepeatCursor(startCur, scale);
        }

        if( isViewEndCur ) {
            if( max > 0 ) {
                scale = (float) progressRepeatEnd / (float) max;
            } else {
                scale = 0;
            }
            setRepeatCursor(endCur, scale);
        }

        if( isMaxTimeCur ) {
            if( max > 0 ) {
                scale = (float) progressMaxTime / (float) max;
            } else {
                scale = 0;
            }
            setMaxTimeCurPos(maxTimeCur, scale);
        }

        for (int i = 0; i < bookmarkProgress.size(); i++) {
            if( max > 0 ) {
                scale = (float) bookmarkProgress.get(i) / (float) max;
            } else {
                scale = 0;
            }
            setBookmarkCurPos(bookmarkCur.get(i), scale);
        }

        invalidate();
    }
}
