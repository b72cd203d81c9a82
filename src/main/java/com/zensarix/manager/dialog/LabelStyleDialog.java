/*
 * Lets the user pick a folder label style and three label colors (background, stroke, text) while
 * a 144-pixel preview of the icon with its label is redrawn after each change. Callers set any
 * starting values through the setters before the dialog is shown, because onCreate replaces every
 * field still at -2 with a default and then paints the spinner, swatches, captions and preview
 * from the fields. The spinner and the three color buttons write into the same fields that
 * getLabelDrawable reads. Only the confirm button reports the final style and colors to the
 * registered LabelStyleListener; cancel just closes.
 */
package com.zensarix.manager.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zensarix.manager.R;
import com.zensarix.manager.util.Util;
import com.zensarix.manager.util.customview.LabelView;

public class LabelStyleDialog extends BottomDialog implements View.OnClickListener {
    /**
     * Called at most once per confirm, with the style index (0, 1 or 2 when set by the spinner)
     * and the three colors as ARGB ints.
     */
    public interface LabelStyleListener {
        void onChangedStyle(int style, int bgColor, int strokeColor, int textColor);
    }

    /**
     * Optional; when it is null, confirm only dismisses the dialog.
     */
    private LabelStyleListener mCallback;

    private Spinner spinner_labelStyle;
    private ImageView imageView_labelIcon;
    private RelativeLayout btn_bgColor, btn_strokeColor, btn_textColor;
    private TextView textView_bg, textView_stroke, textView_text;

    // -2 marks a value that has not been set yet
    private int defaultStyle = -2, bgColor = -2, strokeColor = -2, textColor = -2;
    private TextView btn_confirm, btn_cancel;
    /**
     * Both values are reused by every preview redraw, so they must stay unchanged after onCreate
     * has normalized the text.
     */
    private Drawable folderIcon;
    private String labelText;
    private ColorSelectorDialog colorSelectorDialog;

    /**
     * These setters only take effect on the first paint if they are called before onCreate runs; a
     * later call changes what confirm reports but does not repaint the swatch or the preview.
     */
    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setDefaultStyle(int defaultStyle) {
        this.defaultStyle = defaultStyle;
    }

    public LabelStyleDialog(Context context, Drawable icon, String text) {
        super(context);
        this.folderIcon = icon;
        this.labelText = text;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_labelstyle);
        onBottomDraw();

        // A null or empty label becomes "Folder", so getLabelDrawable always draws text in the
        // preview.
        if (labelText == null) {
            labelText = "Folder";
        } else if (labelText.isEmpty()) labelText = "Folder";

        spinner_labelStyle = findViewById(R.id.spinner_labelStyle);
        btn_confirm = findViewById(R.id.confirm);
        btn_cancel = findViewById(R.id.cancel);

        btn_bgColor = findViewById(R.id.btn_bgColor);
        btn_strokeColor = findViewById(R.id.btn_strokeColor);
        btn_textColor = findViewById(R.id.btn_textColor);

        imageView_labelIcon = findViewById(R.id.imageView_labelIcon);

        textView_bg = findViewById(R.id.textView_bg);
        textView_stroke = findViewById(R.id.textView_stroke);
        textView_text = findViewById(R.id.textView_text);

        btn_confirm.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);

        btn_bgColor.setOnClickListener(this);
        btn_strokeColor.setOnClickListener(this);
        btn_textColor.setOnClickListener(this);

        // Only fields still at -2 get defaults: white background, black stroke and black text.
        // Because of this, a color of -2 passed to a setter is treated as unset. API 23 and later
        // use Context.getColor, and older releases use Resources.getColor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (bgColor == -2) bgColor = getContext().getColor(android.R.color.white);
            if (strokeColor == -2) strokeColor = getContext().getColor(android.R.color.black);
            if (textColor == -2) textColor = getContext().getColor(android.R.color.black);
        } else {
            if (bgColor == -2) bgColor = getContext().getResources().getColor(android.R.color.white);
            if (strokeColor == -2) strokeColor = getContext().getResources().getColor(android.R.color.black);
            if (textColor == -2) textColor = getContext().getResources().getColor(android.R.color.black);
        }

        if (defaultStyle == -2) defaultStyle = 0;

        // Style 0 selects row 0, 1 selects row 1, and any other value selects row 2. defaultStyle
        // itself keeps the value it was given, so style 7 shows row 2 but stays 7 in the field.
        if (defaultStyle == 0) {
            spinner_labelStyle.setSelection(0);
        } else if (defaultStyle == 1) {
            spinner_labelStyle.setSelection(1);
        } else {
            spinner_labelStyle.setSelection(2);
        }
        // The first preview is painted only when an icon was supplied, but later redraws run
        // anyway because getLabelDrawable skips a null icon and draws only the label.
        if (folderIcon != null) {
            imageView_labelIcon.setImageDrawable(getLabelDrawable(folderIcon, labelText, defaultStyle));
        }

        setRoundBg(btn_bgColor, bgColor);
        setRoundBg(btn_strokeColor, strokeColor);
        setRoundBg(btn_textColor, textColor);

        setTextColor(textView_bg, bgColor);
        setTextColor(textView_stroke, strokeColor);
        setTextColor(textView_text, textColor);

        spinner_labelStyle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The style comes from the adapter's item id, not from the position. An id outside
                // 0–2 leaves the previous style but still redraws the preview.
                if (parent.getItemIdAtPosition(position) == 0) {
                    defaultStyle = 0;
                } else if (parent.getItemIdAtPosition(position) == 1) {
                    defaultStyle = 1;
                } else if (parent.getItemIdAtPosition(position) == 2) {
                    defaultStyle = 2;
                }
                imageView_labelIcon.setImageDrawable(getLabelDrawable(folderIcon, labelText, defaultStyle));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_bgColor:
                // A new selector is opened on each click, seeded with the current color. On
                // confirm it updates the field, the swatch, the caption and the preview together.
                // If the selector is dismissed without confirming, nothing changes.
                colorSelectorDialog = new ColorSelectorDialog(getContext());
                colorSelectorDialog.setDefaultColor(bgColor);
                colorSelectorDialog.setListener(new ColorSelectorDialog.ColorSelectorListener() {
                    @Override
                    public void onConfirm(int color) {
                        bgColor = color;
                        setRoundBg(btn_bgColor, bgColor);
                        setTextColor(textView_bg, bgColor);
                        imageView_labelIcon.setImageDrawable(getLabelDrawable(folderIcon, labelText, defaultStyle));
                    }
                });
                colorSelectorDialog.show();
                break;
            case R.id.btn_strokeColor:
                colorSelectorDialog = new ColorSelectorDialog(getContext());
                colorSelectorDialog.setDefaultColor(strokeColor);
                colorSelectorDialog.setListener(new ColorSelectorDialog.ColorSelectorListener() {
                    @Override
                    public void onConfirm(int color) {
                        strokeColor = color;
                        setRoundBg(btn_strokeColor, strokeColor);
                        setTextColor(textView_stroke, strokeColor);
                        imageView_labelIcon.setImageDrawable(getLabelDrawable(folderIcon, labelText, defaultStyle));

                    }
                });
                colorSelectorDialog.show();
                break;
            case R.id.btn_textColor:
                colorSelectorDialog = new ColorSelectorDialog(getContext());
                colorSelectorDialog.setDefaultColor(textColor);
                colorSelectorDialog.setListener(new ColorSelectorDialog.ColorSelectorListener() {
                    @Override
                    public void onConfirm(int color) {
                        textColor = color;
                        setRoundBg(btn_textColor, textColor);
                        setTextColor(textView_text, textColor);
                        imageView_labelIcon.setImageDrawable(getLabelDrawable(folderIcon, labelText, defaultStyle));
                    }
                });
                colorSelectorDialog.show();
                break;
            case R.id.cancel:
                dismiss();
                break;
            case R.id.confirm:
                // Reports the current field values even if the user changed nothing, so untouched
                // values come through as the defaults from onCreate.
                if (mCallback != null) {
                    mCallback.onChangedStyle(defaultStyle, bgColor, strokeColor, textColor);
                }
                dismiss();
                break;

        }
    }

    /**
     * SRC_IN blending replaces the gray shape's color with the picked color and keeps the shape's
     * alpha, so the swatch shows the chosen color as it is.
     */
    private void setRoundBg(View v, int color) {
        Drawable shapeDrawable = getContext().getResources().getDrawable(R.drawable.ic_round_gray);
        shapeDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        v.setBackground(shapeDrawable);
    }

    /**
     * The caption color is not the swatch color itself but the value Util.getTextColor derives
     * from it.
     */
    private void setTextColor(TextView tv, int color) {
        tv.setTextColor(Util.getTextColor(color));
    }

    /**
     * The icon and the label share the box from 15 to 139 inside a 144×144 bitmap. That gives a
     * 124-pixel square with a 15-pixel margin on the top and left and 5 pixels on the right and
     * bottom. The label is drawn second, so it sits on top of the icon. Colors are read from the
     * fields, so each call reflects the latest picks.
     */
    private Drawable getLabelDrawable(Drawable icon, String labelText, int defaultstyle) {
        Bitmap preview = Bitmap.createBitmap(144, 144, Bitmap.Config.ARGB_8888);
        Canvas preCanvas = new Canvas(preview);
        if (icon != null) {
            icon.setBounds(15, 15, 139, 139);
            icon.draw(preCanvas);
        }
        if (labelText != null) {
            if (!labelText.isEmpty()) {
                LabelView label = new LabelView(getContext(), labelText, defaultstyle);
                label.setBgColor(bgColor);
                label.setTextColor(textColor);
                label.setStrokeColor(strokeColor);
                label.setStyle(defaultStyle);
                label.layout(15, 15, 139, 139);
                label.draw(preCanvas);
            }
        }
        return new BitmapDrawable(getContext().getResources(), preview);
    }

    /**
     * Plain pass-through to the BottomDialog layout step that onCreate calls after setContentView.
     */
    @Override
    public void onBottomDraw() {
        super.onBottomDraw();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * The listener must be set before confirm is pressed, because only the current value is read
     * at that moment.
     */
    public void setListener(LabelStyleListener callback) {
        this.mCallback = callback;
    }

}
