/*
 * Draws a pie chart of three slices (app, data, cache) against a shared maximum. Each slice is a
 * wedge whose sweep is its value's share of maxValue times 360 degrees. Values, colors and the
 * separator width come from XML attributes in the constructor and can be changed through setters;
 * the value and color setters invalidate, so onDraw repaints with the new numbers. onDraw lays the
 * slices end to end clockwise from the top, then strokes white outlines over each non-empty slice
 * so neighbouring wedges stay visibly apart.
 */
package com.zensarix.manager.util.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.zensarix.manager.R;

public class CircleChart extends View {

    private long appValue;
    private long cacheValue;
    private long dataValue;
    private long maxValue;

    private int appColor, dataColor, cacheColor, outLineColor;
    private int inLineWidth;

    public CircleChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        new Handler();
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.CircleChart,
                0, 0
        );

        // The TypedArray is read by position in the R.styleable.CircleChart array, not by
        // attribute name, so each index must match the position of the intended attribute in that
        // array; the defaults give a 50/30/20 split of 100.
        appValue = typedArray.getInteger(1, 50);
        this.cacheValue = typedArray.getInteger(3, 30);
        this.dataValue = typedArray.getInteger(5, 20);
        this.maxValue = typedArray.getInteger(7, 100);

        this.appColor = typedArray.getColor(0, Color.BLACK);
        this.dataColor = typedArray.getColor(4, Color.BLACK);
        this.cacheColor = typedArray.getColor(2, Color.BLACK);
        this.outLineColor = typedArray.getColor(8, Color.BLACK);

        // This is the width in pixels of the white separator stroke drawn around each slice; it is
        // read as an integer, not a dimension, so no unit conversion happens.
        this.inLineWidth = typedArray.getInteger(6, 100);
        typedArray.recycle();
    }

    /**
     * Unlike the value and color setters, this one does not call invalidate, so a new width shows
     * only when the view is next redrawn for another reason.
     */
    public void setLineWidth(int lineWidth) {
        this.inLineWidth = lineWidth;
    }

    public int getLineWidth() {
        return inLineWidth;
    }

    public int getAppColor() {
        return appColor;
    }

    public int getDataColor() {
        return dataColor;
    }

    public int getCacheColor() {
        return cacheColor;
    }

    public int getOutLineColor() {
        return outLineColor;
    }

    public void setAppColor(int appColor) {
        this.appColor = appColor;
        invalidate();
        requestLayout();
    }

    public void setDataColor(int dataColor) {
        this.dataColor = dataColor;
        invalidate();
        requestLayout();
    }

    public void setOutLineColor(int outColor) {
        this.outLineColor = outColor;
        invalidate();
        requestLayout();
    }

    public void setCacheColor(int cacheColor) {
        this.cacheColor = cacheColor;
        invalidate();
        requestLayout();
    }

    public long getAppValue() {
        return appValue;
    }

    public long getDataValue() {
        return dataValue;
    }

    public long getCacheValue() {
        return cacheValue;
    }

    public void setAppValue(long appValue) {
        this.appValue = appValue;
        invalidate();
        requestLayout();
    }

    public void setDataValue(long dataValue) {
        this.dataValue = dataValue;
        invalidate();
        requestLayout();
    }

    public void setCacheValue(long cacheValue) {
        this.cacheValue = cacheValue;
        invalidate();
        requestLayout();
    }


    public long getMaxValue() {
        return maxValue;
    }


    public void setMaxValue(long maxValue) {
        this.maxValue = maxValue;
        invalidate();
        requestLayout();
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);


    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Both measured sides are used, so a view that is not square draws an oval rather than a
        // circle; every arc shares these bounds, inset 10 px from each edge.
        int size = getMeasuredWidth();
        int size_height = getMeasuredHeight();


        Paint paint = new Paint();
        paint.setColor(this.appColor);
        paint.setStrokeWidth(10);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);


        Paint paint1 = new Paint();
        paint1.setColor(this.cacheColor);
        paint1.setStrokeWidth(10);
        paint1.setAntiAlias(true);
        paint1.setStyle(Paint.Style.FILL);

        Paint paint2 = new Paint();
        paint2.setColor(this.dataColor);
        paint2.setStrokeWidth(10);
        paint2.setAntiAlias(true);

        Paint paintBg = new Paint();
        paintBg.setColor(getResources().getColor(android.R.color.white));
        paintBg.setStrokeWidth(inLineWidth);
        paintBg.setAntiAlias(true);
        paintBg.setStyle(Paint.Style.STROKE);

        Paint paintOut = new Paint();
        paintOut.setColor(this.outLineColor);
        paintOut.setStrokeWidth(5);
        paintOut.setAntiAlias(true);
        paintBg.setStyle(Paint.Style.STROKE);

        // Angle 270 is the top in Canvas's clockwise-from-3-o'clock angles, so the chart starts at
        // 12 o'clock.
        canvas.drawArc(new RectF(10, 10, size - 10, size_height - 10), 270, (this.maxValue * 360.0f), true, paintOut);

        // Slices are laid end to end: each start angle is 270 plus the sweeps of the slices before
        // it. With the defaults, app sweeps 50/100*360 = 180 from 270, data starts at 450 (the
        // same as 90) and sweeps 72, and cache starts at 522 and sweeps 108, closing the circle.
        // Data is drawn before cache, so cache is the last wedge.
        canvas.drawArc(new RectF(10, 10, size - 10, size_height - 10), 270, ((float)(this.appValue) / this.maxValue) * 360, true, paint);
        canvas.drawArc(new RectF(10, 10, size - 10, size_height - 10), ((float)this.appValue / this.maxValue) * 360 + 270, ((float)this.dataValue / this.maxValue) * 360, true, paint2);
        canvas.drawArc(new RectF(10, 10, size - 10, size_height - 10), ((float)this.appValue / this.maxValue) * 360 + ((float)this.dataValue / this.maxValue) * 360 + 270, ((float)this.cacheValue / this.maxValue) * 360, true, paint1);

        // The white stroke paint with useCenter true outlines each wedge, drawing its two radii
        // and its arc over the filled slices; a slice whose value is zero is skipped, so no
        // separator is drawn for it.
        if (this.appValue != 0) {
            canvas.drawArc(new RectF(10, 10, size - 10, size_height - 10), 270, ((float)(this.appValue) / this.maxValue) * 360, true, paintBg);
        }
        if (this.dataValue != 0) {
            canvas.drawArc(new RectF(10, 10, size - 10, size_height - 10), ((float)this.appValue / this.maxValue) * 360 + 270, ((float)this.dataValue / this.maxValue) * 360, true, paintBg);
        }
        if (this.cacheValue != 0) {
            canvas.drawArc(new RectF(10, 10, size - 10, size_height - 10), ((float)this.appValue / this.maxValue) * 360 + ((float)this.dataValue / this.maxValue) * 360 + 270, ((float)this.cacheValue / this.maxValue) * 360, true, paintBg);
        }

    }
}
