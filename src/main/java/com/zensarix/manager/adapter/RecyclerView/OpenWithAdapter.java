/*
 * Lists apps from ListInfo entries in a RecyclerView, each row showing an icon and a name in the
 * open-with item layout. A selected entry gets a grey rounded background and the others a ripple.
 * The list given to the constructor is used as is and never replaced.
 */
package com.zensarix.manager.adapter.RecyclerView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zensarix.manager.R;
import com.zensarix.manager.abstraction.ListInfo;

import java.util.ArrayList;

public class OpenWithAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private ArrayList<ListInfo> arrayList;

    public OpenWithAdapter(Context context, ArrayList<ListInfo> dataList) {
        this.context = context;
        this.arrayList = dataList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_openwith, parent, false);
        return new InfoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        getItemViewType(position);
        InfoViewHolder myViewHolder = (InfoViewHolder) holder;

        // The icon is set directly from the entry's drawable, without going through Glide.
        myViewHolder.icon.setImageDrawable(arrayList.get(position).getIcon());
        myViewHolder.name.setText(arrayList.get(position).getAppName());

        //set background of selected item
        if (arrayList.get(position).isSelected()) {
            holder.itemView.setBackground(context.getDrawable(R.drawable.ic_round_gray));
        } else {
            holder.itemView.setBackground(context.getDrawable(R.drawable.default_ripple_effect));
        }
    }

    @Override
    public int getItemCount() {
        // Reads the list without a null check, so the list passed to the constructor must not be
        // null.
        return arrayList.size();
    }

    /**
     * Reporting the position as the view type gives each row its own type, so holders are reused
     * only for the same position.
     */
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Keeps the icon and label views, looked up once per inflated item.
     */
    private static class InfoViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private TextView name;

        public InfoViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.imageView_tab);
            name = itemView.findViewById(R.id.textView_tab);
        }
    }
}
