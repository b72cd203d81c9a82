/*
 * Drives drag-to-reorder for an ItemTouchHelper: a long press starts a drag only while editing is
 * allowed, and swiping is off. Items can be dragged in all four directions. Each step of a drag
 * reports the source and target adapter positions to an OnItemMoveListener, which moves the data.
 * The other overrides defer to ItemTouchHelper.Callback, and convertToAbsoluteDirection also logs
 * its arguments.
 */
package com.zensarix.manager.adapter.RecyclerView;

import android.util.Log;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class TouchHelperCallback extends ItemTouchHelper.Callback {

    private final OnItemMoveListener mCallback;
    /**
     * Starts false, so dragging stays off until setAllowEdit(true) is called.
     */
    private boolean allowEdit = false;

    public TouchHelperCallback(OnItemMoveListener callback) {
        mCallback = callback;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // ItemTouchHelper reads this when a long press happens, so a change through setAllowEdit
        // applies from the next long press.
        if (allowEdit){
            return true;
        }
        return false; // disables drag long press
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView,
                                RecyclerView.ViewHolder viewHolder) {
        // Dragging is allowed up, down, left and right; the swipe flags are 0, so no swipe can
        // start.
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, 0);
    }

    /**
     * Fires once for each slot the item passes, so one long drag can call onItemMove several
     * times. The listener's boolean result is ignored, and true is always returned.
     */
    @Override
    public boolean onMove(RecyclerView recyclerView,
                          RecyclerView.ViewHolder source,
                          RecyclerView.ViewHolder target) {
        // notify the adapter of the move
        mCallback.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
        return super.canDropOver(recyclerView,current,target);
    }

    @Override
    public RecyclerView.ViewHolder chooseDropTarget(RecyclerView.ViewHolder selected, List<RecyclerView.ViewHolder> dropTargets, int curX, int curY) {
        return super.chooseDropTarget(selected, dropTargets, curX, curY);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

    }
    @Override
    public int convertToAbsoluteDirection(int flags, int layoutDirection) {
        // Logs every call under the tag "flags".
        Log.i("flags", flags+" "+layoutDirection);
        return super.convertToAbsoluteDirection(flags, layoutDirection);
    }

    public void setAllowEdit(boolean isAllow){
        allowEdit = isAllow;
    }

    /**
     * Implemented by the adapter that moves its items; fromPosition and toPosition are adapter
     * positions.
     */
    public interface OnItemMoveListener{
        boolean onItemMove(int fromPosition, int toPosition);
    }
}
