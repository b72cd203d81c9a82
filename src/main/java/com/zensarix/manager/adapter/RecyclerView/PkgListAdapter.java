/*
 * Shows package entries from ListInfo as list rows with an icon, an app name and a package name.
 * Icons load through Glide at 80 by 80 pixels. The selected flag picks the row background.
 * setFilter swaps in a new list and redraws every row.
 */
package com.zensarix.manager.adapter.RecyclerView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.zensarix.manager.R;
import com.zensarix.manager.abstraction.ListInfo;

import java.util.ArrayList;

public class PkgListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<ListInfo> arrayList;
    private Context context;
    private RequestManager requestManager;

    public PkgListAdapter(Context context, RequestManager requestManager, ArrayList<ListInfo> pkgList) {
        this.context = context;
        this.arrayList = pkgList;
        this.requestManager = requestManager;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list, parent, false);
        return new RecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RecyclerViewHolder myViewHolder = (RecyclerViewHolder) holder;
        getItemViewType(position);
        // These defaults stay on the shared RequestManager, so the size also applies to any other
        // load made through it.
        requestManager.applyDefaultRequestOptions(new RequestOptions()
                .override(80, 80));
        requestManager.load(arrayList.get(position).getIcon()).into(myViewHolder.getAppLogo());

        myViewHolder.getContent().setText(arrayList.get(position).getAppName());
        myViewHolder.getSubContent().setText(arrayList.get(position).getPkgName());

        //set background of selected item
        if (arrayList.get(position).isSelected()) {
            holder.itemView.setBackground(context.getDrawable(R.drawable.ic_round_gray));
        } else {
            holder.itemView.setBackground(context.getDrawable(R.drawable.default_ripple_effect));
        }
    }

    @Override
    public int getItemCount() {
        // There is no null check, so the list given to the constructor or to setFilter must not be
        // null.
        return arrayList.size();
    }

    /**
     * A distinct view type per position means a holder is reused only for the position it was made
     * for.
     */
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Replaces the list only when one is already set, then rebinds every row.
     */
    public void setFilter(ArrayList<ListInfo> newList) {
        if (arrayList != null) {
            arrayList = null;
            arrayList = newList;
            notifyDataSetChanged();
        }
    }
}
