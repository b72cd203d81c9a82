/*
 * Shows backup details as rows of a title and its content, marking selected rows with a gray
 * rounded background. setFilter replaces the list and redraws every row.
 */
package com.zensarix.manager.adapter.RecyclerView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zensarix.manager.R;
import com.zensarix.manager.abstraction.Information;

import java.util.ArrayList;

public class BackupDetailListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * Title and content pairs, one per row; the item count reads its size directly.
     */
    private ArrayList<Information> arrayList;

    public BackupDetailListAdapter(Context context, ArrayList<Information> arrayList) {
        this.context = context;
        this.arrayList = arrayList;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_backup_detail, parent, false);
        return new InfoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Only the default branch exists, so every row is bound the same way.
        switch (getItemViewType(position)) {
            default:
                InfoViewHolder myViewHolder = (InfoViewHolder) holder;
                myViewHolder.title.setText(arrayList.get(position).getTitle());
                myViewHolder.content.setText(arrayList.get(position).getContent());
                // Both backgrounds are set on every bind, so a row whose selection changed shows
                // the new state when it is rebound.
                if(arrayList.get(position).isSelected()){
                    holder.itemView.setBackground(context.getDrawable(R.drawable.ic_round_gray));
                }else {
                    holder.itemView.setBackground(context.getDrawable(R.drawable.default_ripple_effect));
                }
                break;
        }
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position gives each row its own view type, so a holder is only reused at
        // the same position.
        return position;
    }

    public static class InfoViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private TextView content;

        public InfoViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.info_title);
            content = itemView.findViewById(R.id.info_content);
        }
    }

    /**
     * The new list is taken only when one is already held; if the adapter was built with null, the
     * call changes nothing.
     */
    public void setFilter(ArrayList<Information> arrayList){
        if(this.arrayList != null){
            this.arrayList = null;
            this.arrayList = arrayList;
            notifyDataSetChanged();
        }
    }
}
