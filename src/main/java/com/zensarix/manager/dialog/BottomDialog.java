/*
 * Base dialog that subclasses turn into a full-width panel anchored to the bottom of the screen by
 * calling onBottomDraw after setContentView.
 */
package com.zensarix.manager.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.zensarix.manager.R;

public class BottomDialog extends Dialog {
    public BottomDialog(Context context) {
        super(context);
    }

    public void onBottomDraw(){
        // A transparent window background lets the layout's own shape show, and a width of
        // MATCH_PARENT spans the screen.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);
        getWindow().getAttributes().windowAnimations = R.style.BottomDialogAnimation;
    }

    @Override
    public void onBackPressed() {
        dismiss();
    }

    /**
     * Consumes every touch except ACTION_OUTSIDE and never calls Dialog's own handler, so its
     * cancel-on-outside-tap logic does not run here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_OUTSIDE){
            return false;
        }
        return true;
    }

}
