/*
 * Clips everything the ImageView draws to a circle centred in the view, with a radius of half the
 * shorter side, so a non-square view shows a round picture with the rest cut away.
 */
package kr.ixtevio.lib.zoneplayer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose picture is clipped to the largest circle that fits the view.
 */
public class CircleImageView extends ImageView {

    /**
     * Kept as a field and reset on each draw, so onDraw allocates nothing.
     */
    private final Path circle = new Path();

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();

        circle.reset();
        // For a 200x100 view the centre is (100, 50) and the radius is 50, so the picture's left
        // and right ends fall outside the clip.
        circle.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);

        // The save and restore pair keeps the clip from applying to anything drawn on this canvas
        // after the image.
        canvas.save();
        canvas.clipPath(circle);
        super.onDraw(canvas);
        canvas.restore();
    }
}
