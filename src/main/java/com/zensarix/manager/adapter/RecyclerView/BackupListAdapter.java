/*
 * Lists backed-up apps with icon, app name and package name in the list layout, highlighting
 * selected rows. Icons load through the Glide request manager the caller supplies, and setFilter
 * swaps in a new list and redraws.
 */
package com.zensarix.manager.adapter.RecyclerView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.zensarix.manager.R;
import com.zensarix.manager.abstraction.BackupListInfo;

import java.util.ArrayList;

public class BackupListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private ArrayList<BackupListInfo> arrayList;
    /**
     * Glide request manager from the caller, used for every icon load.
     */
    private RequestManager requestManager;

    public BackupListAdapter(Context context, RequestManager requestManager, ArrayList<BackupListInfo> arrayList) {
        this.context = context;
        this.arrayList = arrayList;
        this.requestManager = requestManager;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list, parent, false);
        return new RecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {
        final RecyclerViewHolder myViewHolder = (RecyclerViewHolder) holder;
        // Every position has its own view type, so the default branch handles all rows.
        switch (getItemViewType(pos)) {
            default:
                // A row without an icon leaves the image view as it is; for a row with one, the
                // manager's default size is set to 80 by 80 pixels before the icon loads.
                if(arrayList.get(pos).getIcon() != null) {
                    requestManager.applyDefaultRequestOptions(new RequestOptions().override(80, 80));
                    requestManager.load(arrayList.get(pos).getIcon()).into(myViewHolder.getAppLogo());
                }
                myViewHolder.getContent().setText(arrayList.get(pos).getAppName());
                myViewHolder.getSubContent().setText(arrayList.get(pos).getPkgName());
                // Both backgrounds are set on every bind, so a change in selection shows after a
                // rebind.
                if(arrayList.get(pos).getSelected()){
                    myViewHolder.itemView.setBackground(context.getDrawable(R.drawable.ic_round_gray));
                }else {
                    myViewHolder.itemView.setBackground(context.getDrawable(R.drawable.default_ripple_effect));
                }
                break;
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        if(arrayList != null) {
            return arrayList.size();
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * The new list is taken only when one is already held; a null list stays null, and the view
     * stays empty.
     */
    public void setFilter(ArrayList<BackupListInfo> arrayList){
        if(this.arrayList != null){
            this.arrayList = null;
            this.arrayList = arrayList;
            notifyDataSetChanged();
        }
    }
}
