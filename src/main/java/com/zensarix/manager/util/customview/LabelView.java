/*
 * Draws a short text label inside a small background shape at fixed pixel positions near the
 * view's top-left, regardless of the view's measured size. The shape follows style: 0 is a rounded
 * rectangle, 1 a plain rectangle and 2 a ribbon with a pointed right end, while any other value
 * draws the text with no background. Colors and style default through the sentinel -2, which
 * onDraw replaces with a white fill, black outline, black text and rounded style. Text wider than
 * the box is cut short before drawing, and setters only store values, so changes appear after the
 * next redraw.
 */
package com.zensarix.manager.util.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * Custom view that draws a text label inside a shaped background.
 *
 */
public class LabelView extends View {

    /**
     * -2 marks a field as unset; because it is also a valid color int, that exact color can never
     * be applied.
     */
    private int  bgColor = -2;
    private int strokeColor = -2;
    private int textColor = -2;
    private int style = -2;

    private String label;

    public LabelView(Context context, String label, int style) {
        super(context);
        this.label = label;
        this.style = style;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // This writes the field itself, so after the first draw getStyle returns 0 instead of -2.
        if (style == -2) style = 0;
        Paint paintColor = new Paint();

        if (bgColor == -2) {
            paintColor.setColor(Color.WHITE);
        } else {
            paintColor.setColor(bgColor);
        }

        paintColor.setStyle(Paint.Style.FILL);
        paintColor.setStrokeMiter(1.5f);
        paintColor.setAntiAlias(true);

        if (style == 0) {
            // rounded
            paintColor.setStrokeCap(Paint.Cap.ROUND);
            paintColor.setStrokeJoin(Paint.Join.ROUND);
        } else {
            // square
            paintColor.setStrokeCap(Paint.Cap.SQUARE);
        }

        Paint paintStroke = new Paint();

        if (strokeColor == -2) {
            paintStroke.setColor(Color.BLACK);
        } else {
            paintStroke.setColor(strokeColor);
        }

        paintStroke.setStyle(Paint.Style.STROKE);
        paintStroke.setStrokeWidth(1.5f);
        paintStroke.setAntiAlias(true);

        if (style == 0) {
            // rounded
            paintStroke.setStrokeCap(Paint.Cap.ROUND);
            paintStroke.setStrokeJoin(Paint.Join.ROUND);
        } else {
            // square
            paintStroke.setStrokeCap(Paint.Cap.SQUARE);
        }

        Paint paintText = new Paint();

        if (textColor == -2) {
            paintText.setColor(Color.BLACK);
        } else {
            paintText.setColor(textColor);
        }

        // The size is 20 raw pixels, not scaled for screen density.
        paintText.setTextSize(20);
        paintText.setAntiAlias(true);

        Rect bounds = new Rect();
        paintText.getTextBounds(label, 0, label.length(), bounds);
        int text_width = bounds.width();
        int text_height = bounds.height();

        // The box spans x from 30 to text_width + 40, capped at 133 once the text reaches 93 px
        // (93 + 40 = 133), and y from 90 to text_height + 105; for text 50 px wide and 14 px tall
        // that is (30, 90, 90, 119).
        int oval_width = 133;
        if (style == 1 || style == 0)
        {
            // rounded rectangle or square
            if (style == 0) {
                RectF rect = new RectF();
                if (text_width < 93) {
                    rect.set(30, 90, text_width + 40, text_height + 105);
                }
                else {
                    rect.set(30, 90, 133, text_height + 105);
                }
                canvas.drawRoundRect(rect, 10, 10, paintColor);
                canvas.drawRoundRect(rect, 10, 10, paintStroke);
            } else {
                Rect rect = new Rect();
                if (text_width < 93) {
                    rect.set(30, 90, text_width + 40, text_height + 105);
                }
                else {
                    rect.set(30, 90, 133, text_height + 105);
                }
                canvas.drawRect(rect, paintColor);
                canvas.drawRect(rect, paintStroke);
            }
        } else if (style == 2) {
            // ribbon
            if (text_width < 93)
                oval_width = text_width + 40;
            Path path = new Path();
            path.moveTo(30, 90);
            path.lineTo(oval_width, 90);
            // The point sits 10 px past the right edge at y = (text_height + 195) / 2, the
            // midpoint of the top at 90 and the bottom at text_height + 105.
            path.lineTo(oval_width + 10, (text_height + 195)/2);
            path.lineTo(oval_width, text_height + 105);
            path.lineTo(30, text_height + 105);
            path.lineTo(30, 90);
            canvas.drawPath(path, paintColor);
            canvas.drawPath(path, paintStroke);
        }

        // Drops one character at a time until the text is no wider than 93 px. This works on a
        // local copy, so the label field keeps the full text. The box was already
        // sized from the original width.
        String drawnLabel = label;
        if (text_width > 93) {
            while(text_width > 93) {
                Rect bound = new Rect();
                drawnLabel = drawnLabel.substring(0, drawnLabel.length() - 1);
                paintText.getTextBounds(drawnLabel, 0, drawnLabel.length(), bound);
                text_width = bound.width();
            }
        }

        // The baseline is the box's vertical midpoint plus half the text height, which centers the
        // text vertically; for a height of 14 that is 209 / 2 = 104 (integer division) plus 7,
        // giving 111. The x of 34 leaves 4 px inside the box's left edge.
        canvas.drawText(drawnLabel, 34, (text_height + 195)/2 + text_height/2, paintText);

    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getStyle() {
        return style;
    }

    public void setStyle(int style) {
        this.style = style;
    }
}
