/*
 * Shows one group's permission names as rows of text and, when a row is tapped, opens a caution
 * dialog with the permission heading as its title and that row's name as its message. The parent
 * adapter creates one instance for each group it binds.
 */
package com.zensarix.manager.adapter.ExpandableRecyclerView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zensarix.manager.R;
import com.zensarix.manager.dialog.CautionDialog;

import java.util.ArrayList;

public class ExpandableChildAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * Permission names to show, one per row; the item count is its size.
     */
    private ArrayList<String> parent;

    public ExpandableChildAdapter(Context context, ArrayList<String> parent) {
        this.context = context;
        this.parent = parent;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.expandable_permission_child_item, parent, false);
        return new viewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        final viewHolder viewHolder = (viewHolder) holder;
        viewHolder.permissionName.setText(parent.get(position));
        viewHolder.permissionName.setOnClickListener(v -> {
            // The position captured at bind time picks the text, so the dialog shows the same name
            // as the tapped row as long as the list is not changed without a rebind.
            CautionDialog dialog = new CautionDialog(context, R.string.permission_title, parent.get(position)
                   );
            dialog.show();
        });
    }

    @Override
    public int getItemCount() {
        return parent.size();
    }

    public static class viewHolder extends RecyclerView.ViewHolder {
        private TextView permissionName;
        public viewHolder(@NonNull View itemView) {
            super(itemView);
            permissionName = itemView.findViewById(R.id.permissionName);
        }
    }
}
