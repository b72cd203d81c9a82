/*
 * Measures a RecyclerView grid so it can wrap its content. onMeasure asks measureScrapChild to
 * bind and measure every adapter item. It then groups the items into rows (vertical) or columns
 * (horizontal) of spanCount items and sums those lines into a total size, which the parent's
 * measure specs then clamp. The shared measuredSize array carries each child's width and height
 * from measureScrapChild back to onMeasure.
 */
package com.zensarix.manager.util.customview;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class WrappableGridLayoutManager extends GridLayoutManager {

    /**
     * Scratch output reused for every item: index 0 holds the width and index 1 the height, both
     * including margins and decoration insets.
     */
    private int[] measuredSize = new int[2];

    /**
     * Starts with no context and a span count of 1; the span count and orientation read in
     * onMeasure come from the inherited GridLayoutManager state.
     */
    protected WrappableGridLayoutManager() {
        super(null, 1);
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        int widthMode  = View.MeasureSpec.getMode(widthSpec);
        int heightMode = View.MeasureSpec.getMode(heightSpec);

        int widthSize  = View.MeasureSpec.getSize(widthSpec);
        int heightSize = View.MeasureSpec.getSize(heightSpec);

        int width  = 0;
        int height = 0;

        final int spanCount = getSpanCount();

        int maxSpanWidth    = 0;
        int maxSpanHeight   = 0;
        int spanWidthSum    = 0;
        int spanHeightSum   = 0;

        for (int currentIndex = 0; currentIndex < getItemCount(); ++currentIndex) {

            measureScrapChild(
                    recycler,
                    currentIndex,
                    View.MeasureSpec.makeMeasureSpec( currentIndex, View.MeasureSpec.UNSPECIFIED ),
                    View.MeasureSpec.makeMeasureSpec( currentIndex, View.MeasureSpec.UNSPECIFIED ),
                    measuredSize
            );

            // Worked example, vertical, spanCount 3, five items of 100x50: items 0 to 2 make a row
            // 300 wide and 50 high, and items 3 and 4 a row 200 wide. The width sum becomes
            // max(300, 200) = 300 and the height sum 50 + 50 = 100.
            final int spanIndex = currentIndex % spanCount;

            // The first item of each line resets the running line size instead of adding to the
            // previous line.
            if (spanIndex == 0) {

                maxSpanWidth    = measuredSize[ 0 ];
                maxSpanHeight   = measuredSize[ 1 ];
            }
            else if (getOrientation() == VERTICAL) {

                // In a vertical grid a row's items sit side by side, so their widths add and the
                // tallest item sets the row height.
                maxSpanWidth    = maxSpanWidth + measuredSize[ 0 ];
                maxSpanHeight   = Math.max( maxSpanHeight, measuredSize[ 1 ] );
            }
            else {  // getOrientation() == HORIZONTAL

                // In a horizontal grid the items of a column stack, so their heights add and the
                // widest item sets the column width.
                maxSpanWidth    = Math.max( maxSpanWidth, measuredSize[ 0 ] );
                maxSpanHeight   = maxSpanHeight + measuredSize[ 1 ];
            }

            // A line closes when its last span is filled or the items run out, so a short final
            // line is still counted.
            if (spanIndex == (spanCount - 1) || currentIndex == (getItemCount() - 1)) {

                if (getOrientation() == VERTICAL) {

                    spanWidthSum    = Math.max( spanWidthSum, maxSpanWidth );
                    spanHeightSum   = spanHeightSum + maxSpanHeight;
                }
                else {  // getOrientation() == HORIZONTAL

                    spanWidthSum    = spanWidthSum + maxSpanWidth;
                    spanHeightSum   = Math.max( spanHeightSum, maxSpanHeight );
                }
            }
        }

        // EXACTLY takes the parent size, AT_MOST caps the content sum at the parent size (a height
        // sum of 100 under AT_MOST 80 gives 80), and UNSPECIFIED uses the sum as is. With zero
        // items both sums stay 0.
        switch (widthMode) {
            case View.MeasureSpec.EXACTLY:
                width = widthSize;
                break;
            case View.MeasureSpec.AT_MOST:
                width = Math.min(widthSize, spanWidthSum);
                break;
            case View.MeasureSpec.UNSPECIFIED:
                width = spanWidthSum;
                break;
        }

        switch (heightMode) {
            case View.MeasureSpec.EXACTLY:
                height = heightSize;
                break;
            case View.MeasureSpec.AT_MOST:
                height = Math.min(heightSize, spanHeightSum);
                break;
            case View.MeasureSpec.UNSPECIFIED:
                height = spanHeightSum;
                break;
        }

        setMeasuredDimension( width, height );
    }

    /**
     * Gets the bound view for position from the recycler and measures it against the given specs
     * minus this layout's padding. It then writes the view's size plus margins and decoration
     * insets into measuredDimension. If getViewForPosition throws, nothing is written and the
     * array keeps the previous item's values, or zeros for the first item.
     */
    private void measureScrapChild(RecyclerView.Recycler recycler,
                                   int position,
                                   int widthSpec,
                                   int heightSpec,
                                   int[] measuredDimension)
    {
        View view = null;
        try {
            view = recycler.getViewForPosition( position );
        }
        catch(Exception e) {
        }

        if (view != null) {

            RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();

            int childWidthSpec = ViewGroup.getChildMeasureSpec(
                    widthSpec,
                    getPaddingLeft() + getPaddingRight(),
                    p.width
            );

            int childHeightSpec = ViewGroup.getChildMeasureSpec(
                    heightSpec,
                    getPaddingTop() + getPaddingBottom(),
                    p.height
            );

            view.measure( childWidthSpec, childHeightSpec );

            measuredDimension[ 0 ] = view.getMeasuredWidth() + p.leftMargin + p.rightMargin;
            measuredDimension[ 1 ] = view.getMeasuredHeight() + p.bottomMargin + p.topMargin;

            // Item decorations add insets around the child, so they count toward the space it
            // takes up in its line.
            Rect decorRect = new Rect();
            calculateItemDecorationsForChild(view, decorRect);

            measuredDimension[ 0 ] += decorRect.left;
            measuredDimension[ 0 ] += decorRect.right;

            measuredDimension[ 1 ] += decorRect.top;
            measuredDimension[ 1 ] += decorRect.bottom;

            // Hands the measured view back to the recycler's pool so the later layout pass can
            // reuse it.
            recycler.recycleView( view );
        }
    }
}
