/*
 * Bottom dialog asking how to resolve a name clash: skip, rename or overwrite. Setters for mode
 * and the two names must run before show(), because onCreate reads them once to hide skip in cut
 * mode and to fill the notice texts. Each button reports its mode constant to the listener and
 * closes the dialog. The back key is ignored, so a button is the only way out.
 */
package com.zensarix.manager.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensarix.manager.R;
import com.zensarix.manager.util.ClipboardUtil;

public class ChooseDialog extends BottomDialog implements View.OnClickListener {
    /**
     * Values passed to ChooseListener.onConfirm for the skip, overwrite and rename buttons.
     */
    public static int SKIP_MODE = 1, OVERWRITE_MODE = 2, RENAME_MODE = 3;

    /**
     * Defaults to 0 and is compared only with ClipboardUtil.CUT_MODE.
     */
    private int mode;
    private LinearLayout btn_skip, btn_rename, btn_overwrite;
    private TextView textView_notice, textView_renamed;
    private ChooseListener mCallback;
    private String beforeName, afterName;

    public ChooseDialog(Context context) {
        super(context);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_choose);
        onBottomDraw();

        this.btn_skip = findViewById(R.id.btn_skip);
        this.btn_rename = findViewById(R.id.btn_rename);
        this.btn_overwrite = findViewById(R.id.btn_overwrite);
        this.textView_notice = findViewById(R.id.textView_notice);
        this.textView_renamed = findViewById(R.id.textView_renamed);

        this.btn_skip.setOnClickListener(this);
        this.btn_rename.setOnClickListener(this);
        this.btn_overwrite.setOnClickListener(this);

        if (mode == ClipboardUtil.CUT_MODE) {
            btn_skip.setVisibility(View.GONE);
        }

        // Each notice is filled only when its name was set, by formatting that name into a string
        // resource; otherwise the layout's own text stays.
        if (beforeName != null) {
            textView_notice.setText(String.format(getContext().getString(R.string.existAlready), beforeName)
            );
        }


        if (afterName != null) {
            textView_renamed.setText(String.format(getContext().getString(R.string.renameNotice), afterName));
        }

    }

    @Override
    public void onBottomDraw() {
        super.onBottomDraw();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Leaving this empty keeps the dialog open on back, so the user has to pick an action.
     */
    @Override
    public void onBackPressed() {
        //DO NOTHING
    }

    public void setListener(ChooseListener listener) {
        this.mCallback = listener;
    }

    /* Receives the mode the user chose */
    interface ChooseListener {
        void onConfirm(int selectedMode);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_skip:
                if (mCallback != null) {
                    mCallback.onConfirm(SKIP_MODE);
                }
                break;
            case R.id.btn_rename:
                if (mCallback != null) {
                    mCallback.onConfirm(RENAME_MODE);
                }
                break;
            case R.id.btn_overwrite:
                if (mCallback != null) {
                    mCallback.onConfirm(OVERWRITE_MODE);
                }
                break;
        }
        // Dismiss runs after any click routed here, even when no listener is set.
        dismiss();
    }

    /**
     * Name of the existing item, formatted into the existAlready notice.
     */
    public void setBeforeName(String originalName) {
        this.beforeName = originalName;
    }

    /**
     * ClipboardUtil.CUT_MODE for a move, which hides skip. Set before show().
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Name the item would get on rename, formatted into the renameNotice text.
     */
    public void setAfterName(String newName) {
        this.afterName = newName;
    }
}
