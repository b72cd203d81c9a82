package com.zensarix.manager.util.customview;

import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

/**
 * Show/hide helpers for collapsible sections; call them from the UI thread.
 */
public class AnimationUtil {

    /**
     * Fades the view in and leaves it VISIBLE, or fades it out and leaves it GONE. The visibility
     * changes at once, so callers can test it straight away.
     */
    public static void onFadeAnimation(Context context, View view, boolean show) {
        if (show) {
            view.setVisibility(View.VISIBLE);
            view.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
        } else {
            view.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Turns a section arrow half a turn, forward when expanding and back when collapsing. The
     * end is snapped to a multiple of 180 degrees, so a tap during a turn cannot leave the
     * arrow askew.
     */
    public static void onRotateAnimation(ImageView view, boolean expand) {
        float turns = view.getRotation() / 180f;
        float end = (float) (expand ? Math.floor(turns) + 1 : Math.ceil(turns) - 1) * 180f;
        view.animate().cancel();
        view.animate().rotation(end).setDuration(200).start();
    }
}
