/*
 * Clips the drawn image to a rounded rectangle. onSizeChanged rebuilds one shared path that covers
 * the whole view each time the size changes, and onDraw clips the canvas to that path before the
 * image view draws.
 */
package com.telvavo.workoutwoman.weightloss.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Image view whose content is clipped to a rectangle with rounded corners (card images of the
 * routine list and the recommended plan).
 */
public class ShapedImageView extends AppCompatImageView {
    private static final float CORNER_RADIUS_DP = 8f;

    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();
    private float radius;

    public ShapedImageView(Context context) {
        this(context, null);
    }

    public ShapedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShapedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The radius is fixed at 8 dp converted to pixels, for example 24 px on a screen with
        // density 3.
        radius = CORNER_RADIUS_DP * context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bounds.set(0, 0, w, h);
        clipPath.reset();
        clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Saving first and restoring to the saved count afterwards means drawing done on this
        // canvas after onDraw is not clipped.
        int saveCount = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
