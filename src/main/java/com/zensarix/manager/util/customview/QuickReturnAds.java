/*
 * Coordinator behavior that slides its child down out of view when a vertical nested scroll has dy
 * > 0, and slides it back when dy < 0. Each slide is a 200 ms ViewPropertyAnimator translation.
 * The isHiding and isShowing flags, set in the animators' start callbacks, stop repeated scroll
 * events from restarting a slide that is already running. A cancelled slide calls the opposite
 * slide from its cancel callback.
 */
package com.zensarix.manager.util.customview;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

public class QuickReturnAds extends CoordinatorLayout.Behavior<View> {

    private static final Interpolator INTERPOLATOR = new FastOutSlowInInterpolator();
    private int dyDirectionSum;
    private boolean isHiding;
    private boolean isShowing;

    public QuickReturnAds(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependency instanceof FrameLayout;
    }


    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dx, int dy,
                                  int[] consumed, int type) {
        // On a change of scroll direction the running slide is cancelled and the running total is
        // reset; only the sign of dyDirectionSum is ever read.
        if ((dy > 0 && dyDirectionSum < 0) || (dy < 0 && dyDirectionSum > 0)) {
            child.animate().cancel();
            dyDirectionSum = 0;
        }

        dyDirectionSum += dy;
        if (dy > 0) {
            hideView(child);
        } else if (dy < 0) {
            showView(child);
        }
    }


    private void hideView(final View view){
        if (isHiding) {return;}
        // Translating by twice the measured height moves the view fully past its own bottom edge.
        // view.animate() returns the view's single ViewPropertyAnimator, so setListener here
        // replaces any listener set by showView.
        ViewPropertyAnimator animator = view.animate().translationY(view.getMeasuredHeight() * 2).setInterpolator(INTERPOLATOR).setDuration(200);

        animator.setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                isHiding = true;
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                isHiding = false;
            }
            @Override
            public void onAnimationCancel(Animator animation) {
                isHiding = false;
                showView(view);
            }
            @Override
            public void onAnimationRepeat(Animator animation) {}
        });

        animator.start();
    }

    // Slides the view back to its original position.
    private void showView(View view) {
        if (isShowing) {return;}
        ViewPropertyAnimator animator = view.animate().translationY(0).setInterpolator(INTERPOLATOR).setDuration(200);

        animator.setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                isShowing = true;
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                isShowing = false;
            }
            @Override
            public void onAnimationCancel(Animator animation) {
                isShowing = false;
                hideView(view);
            }
            @Override
            public void onAnimationRepeat(Animator animation) {}
        });

        animator.start();
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, View target,
                                       int axes, int type) {
        // Only vertical nested scrolls are accepted, so horizontal scrolling never reaches
        // onNestedPreScroll.
        return axes == ViewCompat.SCROLL_AXIS_VERTICAL;
    }
}
