/*
 * Progress bar that paints an optional string centered over the normal bar drawing. setText only
 * stores the string, so it shows on the next redraw, and null draws nothing extra. Measurement
 * sizes each side from the suggested minimum plus padding, limited by the parent's spec.
 */
package com.zensarix.manager.util.customview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Custom view for drawing text inside a progress bar view.
 *
 */
public class TextProgressBar extends ProgressBar {
    private Paint paint;
    private int parentWidth;
    private int parentHeight;
    private float x;
    private float y;
    private String innerText;

    public TextProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTextView();
    }

    private void initTextView() {
        paint = new Paint();
        paint.setColor(Color.BLACK);
        float textSize = 12f;
        Resources r = getResources();
        // Converts 12 dp to pixels for the current screen density, so the text keeps the same
        // physical size across displays.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, r.getDisplayMetrics());
        paint.setTextSize(px);
        paint.setAntiAlias(true);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        parentWidth = this.getWidth();
        parentHeight = this.getHeight();
        if (innerText != null) {
            Rect bounds = new Rect();
            paint.getTextBounds(innerText, 0, innerText.length(), bounds);
            float textHeight = bounds.height();
            float textWidth = bounds.width();
            // The text is centered from its bounds: x is half the width minus half the text width,
            // and the baseline y is half the height plus half the text height. For a 200 x 30 bar
            // and 60 x 12 text bounds, x = 70 and y = 21.
            x = ((parentWidth / 2) - (textWidth / 2));
            y = ((parentHeight / 2) + (textHeight / 2));
            canvas.drawText(innerText, x, y, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mMinWidth = super.getSuggestedMinimumWidth()
                + super.getPaddingLeft() + super.getPaddingRight();
        int mMinHeight = super.getSuggestedMinimumHeight()
                + super.getPaddingTop() + super.getPaddingBottom();

        int width = measureDimension(mMinWidth, widthMeasureSpec);
        int height = measureDimension(mMinHeight, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

    }

    /**
     * EXACTLY returns the spec size, AT_MOST the smaller of the default and the spec size, and
     * UNSPECIFIED the default; with a default of 40 and AT_MOST 100 the result is 40.
     */
    private int measureDimension(int defaultSize, int widthMeasureSpec) {
        int result = 0;
        int specMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int specSize = View.MeasureSpec.getSize(widthMeasureSpec);

        if (specMode == View.MeasureSpec.EXACTLY) {
            // Must be this size
            result = specSize;
        } else if (specMode == View.MeasureSpec.AT_MOST) {
            // Cannot be bigger than...
            result = Math.min(defaultSize, specSize);
        } else {
            // Whatever you want.
            result = defaultSize;
        }
        return result;
    }

    public void setText(String text) {
        this.innerText = text;
    }
}
