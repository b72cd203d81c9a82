package com.zensarix.manager.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.zensarix.manager.R;

/**
 * Activity shown like BottomDialog: pinned to the bottom edge at full width, with a transparent
 * window background. The manifest gives it a translucent theme.
 */
public class BottomActivity extends AppCompatActivity {

    /**
     * Subclasses call this after setContentView in onCreate.
     */
    public void onBottomDraw(){
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);
        getWindow().getAttributes().windowAnimations = R.style.BottomDialogAnimation;
    }
}
