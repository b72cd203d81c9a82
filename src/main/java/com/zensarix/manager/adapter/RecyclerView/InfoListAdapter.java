/*
 * Shows title and content pairs of Information in a RecyclerView, using the backup detail item
 * layout. Rows whose title matches the devicerooted or busyboxinstalled strings get their content
 * coloured by status. All other rows get back the colour the holder read from its layout, so a
 * recycled holder never keeps a status colour. setFilter swaps in a new list.
 */
package com.zensarix.manager.adapter.RecyclerView;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zensarix.manager.R;
import com.zensarix.manager.abstraction.Information;

import java.util.ArrayList;

public class InfoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<Information> arrayList;
    private Context context;

    public InfoListAdapter(Context context, ArrayList<Information> dataList) {
        this.context = context;
        this.arrayList = dataList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_backup_detail, parent, false);
        return new InfoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        InfoViewHolder myViewHolder = (InfoViewHolder) holder;
        myViewHolder.title.setText(arrayList.get(position).getTitle());
        myViewHolder.content.setText(arrayList.get(position).getContent());

        // The title is lower-cased before the comparison, so a match is only possible if those two
        // string resources are themselves lower case.
        if (arrayList.get(position).getTitle().toLowerCase().equals(context.getString(R.string.devicerooted)) || arrayList.get(position).getTitle().toLowerCase().equals(context.getString(R.string.busyboxinstalled))) {
            // Content equal to "ok" in any case gets enableColor and anything else gets
            // disableColor. Other rows get the layout's default content colour.
            if (arrayList.get(position).getContent().toLowerCase().equals("ok")) {
                myViewHolder.content.setTextColor(context.getResources().getColor(R.color.enableColor));
            } else {
                myViewHolder.content.setTextColor(context.getResources().getColor(R.color.disableColor));
            }
        } else {
            // Needed because holders are reused: without it, a plain row bound into a holder that
            // once showed a status would keep that status colour.
            myViewHolder.content.setTextColor(myViewHolder.defaultContentColors);
        }
    }

    @Override
    public int getItemCount() {
        if (arrayList != null) {return arrayList.size();}
        return 0;
    }

    /**
     * Takes the new list only when one was already set, then redraws every row.
     */
    public void setFilter(ArrayList<Information> newList) {
        if (arrayList != null) {
            arrayList = null;
            arrayList = newList;
            notifyDataSetChanged();
        }
    }

    public static class InfoViewHolder extends RecyclerView.ViewHolder {
        private TextView title, content;
        /**
         * Content colours as inflated from the layout. They are read once, when the holder is
         * created, so later binds can restore them.
         */
        private ColorStateList defaultContentColors;

        public InfoViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.info_title);
            content = itemView.findViewById(R.id.info_content);
            defaultContentColors = content.getTextColors();
        }
    }
}
