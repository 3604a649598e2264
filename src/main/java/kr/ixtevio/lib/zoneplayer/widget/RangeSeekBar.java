package kr.ixtevio.lib.zoneplayer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import kr.ixtevio.lib.zoneplayer.data.BaseInterface;

/**
 * The players' seek bar: one thumb for the play position between the range values (ms), and the
 * repeat section set step by step with setRepeatRange, drawn over the track. Dragging reports
 * onRangeSeekBarValuesChanged, and lifting the finger reports onStopTrackingTouch with the value
 * as an Integer.
 */
public class RangeSeekBar<T extends Number> extends View implements BaseInterface {

    private static final int MIN_REPEAT_DURATION = 3000;

    private T absoluteMinValue;
    private T absoluteMaxValue;
    private double value;

    private boolean isRepeatStart;
    private boolean isRepeatEnd;
    private long repeatStart;
    private long repeatEnd;

    private boolean isDragging;
    private OnRangeSeekBarChangeListener listener;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private final float lineHeight;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = context.getResources().getDisplayMetrics().density;
        thumbRadius = 8 * density;
        lineHeight = 3 * density;
    }

    public void setOnRangeSeekBarListener(OnRangeSeekBarChangeListener l) {
        listener = l;
    }

    public void setRangeValues(T minValue, T maxValue) {
        absoluteMinValue = minValue;
        absoluteMaxValue = maxValue;
        invalidate();
    }

    /**
     * Moves the thumb, except while the user holds it, so the play position ticks do not pull it
     * away from the finger.
     */
    public void setCurrentValue(int currentValue) {
        if (isDragging) return;
        value = currentValue;
        invalidate();
    }

    /**
     * Same three-step cycle and result codes as BaseSeekBar.setRepeatSection: the first call sets
     * the start, the second sets the end if it is at least MIN_REPEAT_DURATION after the start,
     * and a third clears both.
     */
    public int setRepeatRange(int position) {
        if (!isRepeatStart) {
            repeatStart = position;
            isRepeatStart = true;
            invalidate();
            return BaseSeekBar.RESULT_CODE_STATE_SET_REPEAT_START;
        }

        if (!isRepeatEnd) {
            if (repeatStart > position - MIN_REPEAT_DURATION) {
                if (repeatStart > position) {
                    return BaseSeekBar.RESULT_CODE_EARLY_START_POSITION;
                }
                return BaseSeekBar.RESULT_CODE_TOO_SHORT_DURATION;
            }
            repeatEnd = position;
            isRepeatEnd = true;
            invalidate();
            return BaseSeekBar.RESULT_CODE_STATE_SET_REPEAT_COMPLETE;
        }

        isRepeatStart = false;
        isRepeatEnd = false;
        invalidate();
        return BaseSeekBar.RESULT_CODE_STATE_SET_NONE;
    }

    private double getMin() {
        return absoluteMinValue == null ? 0 : absoluteMinValue.doubleValue();
    }

    private double getMax() {
        return absoluteMaxValue == null ? 0 : absoluteMaxValue.doubleValue();
    }

    /**
     * The value as the players' range type, Integer ms.
     */
    @SuppressWarnings("unchecked")
    private T toValue(double v) {
        return (T) Integer.valueOf((int) Math.round(v));
    }

    private float valueToScreen(double v) {
        double min = getMin();
        double max = getMax();
        double scale = max > min ? (Math.min(Math.max(v, min), max) - min) / (max - min) : 0;
        return (float) (thumbRadius + scale * (getWidth() - 2 * thumbRadius));
    }

    private double screenToValue(float x) {
        float width = getWidth() - 2 * thumbRadius;
        if (width <= 0) return getMin();
        double scale = Math.min(Math.max((x - thumbRadius) / width, 0), 1);
        return getMin() + scale * (getMax() - getMin());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (2 * thumbRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cy = getHeight() / 2f;
        float left = thumbRadius;
        float right = getWidth() - thumbRadius;
        float thumbX = valueToScreen(value);

        paint.setColor(Color.GRAY);
        canvas.drawRect(left, cy - lineHeight / 2, right, cy + lineHeight / 2, paint);
        paint.setColor(Color.WHITE);
        canvas.drawRect(left, cy - lineHeight / 2, thumbX, cy + lineHeight / 2, paint);

        if (isRepeatStart) {
            float start = valueToScreen(repeatStart);
            float end = isRepeatEnd ? valueToScreen(repeatEnd) : start + lineHeight;
            paint.setColor(Color.YELLOW);
            canvas.drawRect(start, cy - lineHeight, end, cy + lineHeight, paint);
        }

        paint.setColor(isDragging ? Color.YELLOW : Color.WHITE);
        canvas.drawCircle(thumbX, cy, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                isDragging = true;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                // the thumb jumps to the finger at once
            case MotionEvent.ACTION_MOVE:
                if (isDragging) {
                    value = screenToValue(event.getX());
                    invalidate();
                    if (listener != null) listener.onRangeSeekBarValuesChanged(this, toValue(value), absoluteMaxValue);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (isDragging) value = screenToValue(event.getX());
                // fall through: a cancelled drag stops at the last position it reached
            case MotionEvent.ACTION_CANCEL:
                if (isDragging) {
                    isDragging = false;
                    invalidate();
                    if (listener != null) listener.onStopTrackingTouch(this, toValue(value));
                }
                break;
        }
        return true;
    }

    /**
     * Used raw by the players: the values are Objects holding the range type (Integer ms).
     */
    public interface OnRangeSeekBarChangeListener {
        void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue);

        void onStopTrackingTouch(RangeSeekBar bar, Object value);
    }
}
