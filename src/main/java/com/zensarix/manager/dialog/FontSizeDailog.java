/*
 * Lets the user pick a text size on a seek bar limited to 0–30 and shows the value in a label as
 * it changes. Only confirm hands the chosen size to the registered TextViewerListener; cancel
 * closes without reporting.
 */
package com.zensarix.manager.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zensarix.manager.R;
import com.zensarix.manager.listener.TextViewerListener;

public class FontSizeDailog extends BottomDialog {
    private TextViewerListener mCallback;

    private SeekBar seekBar;
    private TextView textView_fontsize;
    private Button cancel, confirm;

    /**
     * The value shown and reported. The seek bar listener overwrites it on every progress change.
     */
    private int fontSize;

    public FontSizeDailog(Context context, int fontSize) {
        super(context);
        this.fontSize = fontSize;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_fontsize);
        onBottomDraw();

        seekBar = (SeekBar)findViewById(R.id.seekBar_fontsize);
        textView_fontsize = (TextView) findViewById(R.id.textview_fontsize);
        cancel = (Button)findViewById(R.id.cancel);
        confirm = (Button)findViewById(R.id.confirm);

        textView_fontsize.setText(Integer.toString(fontSize));
        // SeekBar clamps progress to this maximum. A starting size of 40 first shows "40", then
        // the posted setProgress lands at 30, onProgressChanged fires, and both fontSize and the
        // label become 30.
        seekBar.setMax(30);
        // Posted, so it runs after onCreate returns and after the listener below is attached. That
        // first change therefore also goes through onProgressChanged.
        seekBar.post(new Runnable() {
            @Override
            public void run() {
                seekBar.setProgress(fontSize);
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                fontSize = progress;
                textView_fontsize.setText(Integer.toString(fontSize));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is optional; without one, confirm just closes the dialog.
                if(mCallback != null)
                    mCallback.onChangedValue(fontSize);
                dismiss();
            }
        });
    }

    /**
     * mCallback is read at click time, so a listener set any time before confirm still receives
     * the value.
     */
    public void setListener(TextViewerListener callback){
        mCallback = callback;
    }

    @Override
    public void onBottomDraw() {
        super.onBottomDraw();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
