/*
 * Turns raw touches on a RecyclerView into item click and long-click callbacks that carry the
 * touched child view and its adapter position. A GestureDetector built in the constructor reports
 * a single tap back to onInterceptTouchEvent, which then calls onItemClick. The detector's own
 * onLongPress calls onLongItemClick. onInterceptTouchEvent always returns false, so touches still
 * reach the list and its children.
 */
package com.zensarix.manager.listener;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    private OnItemClickListener mListener;
    GestureDetector mGestureDetector;

    public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, OnItemClickListener listener) {
        this.mListener = listener;
        try {
            mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true makes the detector's onTouchEvent report the tap-up, and that
                    // is what triggers onItemClick.
                    return true;
                }

                @Override public void onLongPress(MotionEvent e) {
                    View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (childView != null && mListener != null) {
                        mListener.onLongItemClick(childView, recyclerView.getChildAdapterPosition(childView));
                    }
                }
            });
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    @Override public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        try {
            View childView = view.findChildViewUnder(e.getX(), e.getY());
            // The detector is fed an event only when a child lies under the touch and a listener
            // is set.
            if(childView != null && mListener != null && mGestureDetector.onTouchEvent(e)) {
                mListener.onItemClick(childView, view.getChildAdapterPosition(childView));
            }
        } catch(IndexOutOfBoundsException f) {
            f.printStackTrace();
        }
        return false;
    }

    @Override public void onTouchEvent(RecyclerView v, MotionEvent event) { }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) { }

    public interface OnItemClickListener {
        void onItemClick(View v , int position);
        void onLongItemClick(View v , int position);
    }
}
