/*
 * Lists permission groups, each row showing a group name over a nested list of that group's
 * permissions, which a tap on the title expands or collapses with rotate and fade animations. Each
 * bind builds a fresh child adapter from the group's permission list. The expanded map, keyed by
 * adapter position, keeps each group open or closed across holder reuse, so a rebound row looks as
 * the user left it. Replacing the data keeps that map, so the state stays tied to positions rather
 * than to groups.
 */
package com.zensarix.manager.adapter.ExpandableRecyclerView;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zensarix.manager.R;
import com.zensarix.manager.abstraction.PermissionInfo;
import com.zensarix.manager.util.customview.AnimationUtil;

import java.util.ArrayList;

public class ExpandableParentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Groups to show; each supplies a title and the permission names for its nested list.
     */
    private ArrayList<PermissionInfo> parent;
    /** Positions of the groups shown expanded; a rebind shows each group as it was left. */
    private SparseBooleanArray expanded = new SparseBooleanArray();

    public ExpandableParentAdapter(Context context, ArrayList<PermissionInfo> parent) {
        this.context = context;
        this.parent = parent;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.expandable_permission_child, parent, false);
        return new viewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        final viewHolder viewHolder = (viewHolder) holder;
        viewHolder.permissionGroup.setText(parent.get(position).getGroupName());

        // A reused holder may carry another group's expanded state, so show this group's own.
        viewHolder.indicator.animate().cancel();
        viewHolder.indicator.setRotation(expanded.get(position) ? 180f : 0f);
        viewHolder.layout.clearAnimation();
        viewHolder.layout.setVisibility(expanded.get(position) ? View.VISIBLE : View.GONE);

        // Each nested list gets its own layout manager, since one layout manager can be attached
        // to only one RecyclerView; the field holds only the most recent one.
        mLayoutManager = new LinearLayoutManager(context);
        viewHolder.childRecycler.setLayoutManager(mLayoutManager);

        ExpandableChildAdapter childAdapter = new ExpandableChildAdapter(context, parent.get(position).getPermissionList());
        viewHolder.childRecycler.setAdapter(childAdapter);

        viewHolder.layout_groupTitle.setOnClickListener(v -> {
            // The new state is recorded before animating, as the opposite of the current
            // visibility. A collapsed group (GONE) stores true and takes the else branch to rotate
            // the arrow and fade the list in; an open group stores false and animates closed.
            expanded.put(position, viewHolder.layout.getVisibility() != View.VISIBLE);
            if(viewHolder.layout.getVisibility() == View.VISIBLE){
                AnimationUtil.onRotateAnimation(viewHolder.indicator, false);
                AnimationUtil.onFadeAnimation(context, viewHolder.layout, false);
            }else{
                AnimationUtil.onRotateAnimation(viewHolder.indicator, true);
                AnimationUtil.onFadeAnimation(context, viewHolder.layout, true);
            }
        });
    }

    @Override
    public int getItemCount() {
        return parent.size();
    }

    /**
     * Swaps in the new group list and redraws every row; expanded positions are kept, so a group
     * that lands at a formerly open position binds expanded.
     */
    public void setData(ArrayList<PermissionInfo> data){
        parent = new ArrayList<>();

        parent = data;

        notifyDataSetChanged();
    }

    public static class viewHolder extends RecyclerView.ViewHolder {
        private TextView permissionGroup;
        private LinearLayout layout_groupTitle, layout;
        private ImageView indicator;
        private RecyclerView childRecycler;

        public viewHolder(@NonNull View itemView) {
            super(itemView);

            layout_groupTitle = itemView.findViewById(R.id.layout_permissionGroupName);
            permissionGroup = itemView.findViewById(R.id.permissionGroupName);
            childRecycler = itemView.findViewById(R.id.child_recycler);
            layout = itemView.findViewById(R.id.child_layout);
            indicator = itemView.findViewById(R.id.image_under);
        }
    }
}
