/*
 * Draws the image clipped to a circle centred in the view, with a radius of half its shorter side.
 */
package com.zensarix.manager.util.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view clipped to the largest circle that fits its bounds (the profile picture).
 */
public class CircularImageView extends AppCompatImageView {
    private final Path clipPath = new Path();

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        clipPath.reset();
        // The path is rebuilt on every draw, so a size change is applied at once; a 200 by 100
        // view gets a circle of radius 50 at (100, 50).
        clipPath.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }
}
