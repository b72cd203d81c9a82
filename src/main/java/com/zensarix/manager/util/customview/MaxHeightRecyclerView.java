/*
 * Caps the list's height by replacing the parent's height spec with an AT_MOST spec of
 * Util.convertToPx(getContext(), 300), so the list wraps its content up to that limit; the width
 * spec passes through unchanged.
 */
package com.zensarix.manager.util.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zensarix.manager.util.Util;

public class MaxHeightRecyclerView extends RecyclerView {
    public MaxHeightRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec,
                View.MeasureSpec.makeMeasureSpec( Util.convertToPx(getContext(), 300) , View.MeasureSpec.AT_MOST));
    }
}
