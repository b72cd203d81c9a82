/*
 * Shows bookmarks with icon, name and path, highlights selected ones, and reorders the list when
 * the touch helper reports a drag. The list the caller passed in is held by reference, so moves
 * reorder that same list.
 */
package com.zensarix.manager.adapter.RecyclerView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zensarix.manager.R;
import com.zensarix.manager.util.db.BookmarkDB;

import java.util.ArrayList;
import java.util.Collections;

public class BookmarkAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements TouchHelperCallback.OnItemMoveListener {
    private Context mContext;
    private ArrayList<BookmarkDB.BookmarkData> data;

    public BookmarkAdapter(Context context, ArrayList<BookmarkDB.BookmarkData> data) {
        mContext = context;
        this.data = data;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bookmark, parent, false);
        return new BookmarkHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {
        BookmarkHolder myHolder = (BookmarkHolder) holder;
        switch (getItemViewType(pos)) {
            default:
                myHolder.getIcon().setImageDrawable(data.get(pos).getIcon());
                myHolder.getName().setText(data.get(pos).getName());
                myHolder.getPath().setText(data.get(pos).getPath());
                // Selected bookmarks get the dark gray rounded background on the inner layout, and
                // the rest get the ripple.
                if (data.get(pos).isSelected()) {
                    myHolder.getLayout_bookmark().setBackground(mContext.getDrawable(R.drawable.ic_round_dark_gray));
                } else {
                    myHolder.getLayout_bookmark().setBackground(mContext.getDrawable(R.drawable.default_ripple_effect));
                }
                break;
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        if (data != null) {
            return data.size();
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Moves the item at fromPos to toPos by swapping neighbours one step at a time, so the items
     * in between shift by one. From 1 to 3 in [A, B, C, D]: swapping 1 and 2 gives [A, C, B, D],
     * then swapping 2 and 3 gives [A, C, D, B].
     */
    @Override
    public boolean onItemMove(int fromPos, int toPos) {
        if (fromPos < toPos) {
            for (int i = fromPos; i < toPos; i++) {
                Collections.swap(data, i, i + 1);
            }
        } else {
            for (int i = fromPos; i > toPos; i--) {
                Collections.swap(data, i, i - 1);
            }
        }

        // Reports the move to the view, which animates that one row instead of redrawing
        // everything.
        notifyItemMoved(fromPos, toPos);

        return false;
    }

    /**
     * The new list is taken only when a list is already held; otherwise the call does nothing.
     */
    public void setFileter(ArrayList<BookmarkDB.BookmarkData> list) {
        if (data != null) {
            data = null;
            data = list;
            notifyDataSetChanged();
        }
    }
}
