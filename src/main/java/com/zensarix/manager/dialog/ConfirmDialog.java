/*
 * Shows a title and message in a bottom dialog with two buttons, or three when an option label is
 * given, and reports which button was pressed. The constructor chosen sets string resource ids,
 * where 0 means keep the layout's own button text. In onCreate, optionId decides which listener is
 * used. Without it, the right and left buttons call the ConfirmDialogListener's onPositiveClick
 * and onNegativeClick. With it, the right, left and option buttons call the
 * MultiConfirmDialogListener's allClick, dataClick and appClick. Every button dismisses the dialog
 * after its callback, and a listener that was never set is skipped.
 */
package com.zensarix.manager.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zensarix.manager.R;
import com.zensarix.manager.listener.ConfirmDialogListener;
import com.zensarix.manager.listener.MultiConfirmDialogListener;

public class ConfirmDialog extends BottomDialog{
    private Button confirm, cancel, option;
    private TextView content, title;

    private ConfirmDialogListener lisitener;
    private int titleId;
    private int contentId;
    /**
     * Zero means unset for this id and the two button ids, and onCreate tests against 0 before
     * using them.
     */
    private int optionId = 0;
    private int leftButtonId = 0;
    private int rightButtionId = 0;
    /**
     * Used only when optionId is nonzero, just as lisitener is used only when optionId is zero.
     */
    private MultiConfirmDialogListener mCallback;

    public ConfirmDialog(Context context, int titleId, int contentId) {
        super(context);
        this.titleId = titleId;
        this.contentId = contentId;
    }

    public ConfirmDialog(Context context, int titleId, int contentId, int leftButtonId, int rightButtonId) {
        super(context);
        this.titleId = titleId;
        this.contentId = contentId;
        this.leftButtonId = leftButtonId;
        this.rightButtionId = rightButtonId;
    }

    public ConfirmDialog(Context context, int titleId, int contentId, int optionId, int leftButtonId, int rightButtonId) {
        super(context);
        this.titleId = titleId;
        this.contentId = contentId;
        this.optionId = optionId;
        this.leftButtonId = leftButtonId;
        this.rightButtionId = rightButtonId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_confirm);

        onBottomDraw();

        content = (TextView) findViewById(R.id.confirm_content);
        confirm = (Button) findViewById(R.id.confirm);
        cancel = (Button) findViewById(R.id.cancel);
        option = (Button) findViewById(R.id.option);
        title = (TextView) findViewById(R.id.confirm_title);

        // Both ids are passed to setText(int), so they must name real string resources; a 0 here
        // throws Resources.NotFoundException.
        content.setText(contentId);
        title.setText(titleId);

        // The option button is made visible only when a label is given; otherwise it keeps its
        // layout visibility.
        if(optionId != 0){
            option.setText(optionId);
            option.setVisibility(View.VISIBLE);
        }

        if(leftButtonId != 0){
            cancel.setText(leftButtonId);
        }

        if(rightButtionId != 0){
            confirm.setText(rightButtionId);
        }

        // The listener wiring is chosen once here, so setting the other kind of listener has no
        // effect on this dialog.
        if(optionId == 0){
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(lisitener != null){
                        lisitener.onPositiveClick();
                    }

                    dismiss();
                }
            });

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(lisitener != null){
                        lisitener.onNegativeClick();
                    }

                    dismiss();
                }
            });
        }else{
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mCallback != null){
                        mCallback.allClick();
                    }

                    dismiss();
                }
            });

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mCallback != null){
                        mCallback.dataClick();
                    }

                    dismiss();
                }
            });

            option.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mCallback != null){
                        mCallback.appClick();
                    }

                    dismiss();
                }
            });
        }
    }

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

    public void setDialogLisitener(ConfirmDialogListener listener){
        // Read at click time, so it can be set after the dialog is shown.
        lisitener = listener;
    }

    public void setMultiLisitener(MultiConfirmDialogListener listener){
        mCallback = listener;
    }
}
