/*
 * Shows a list of log strings in a RecyclerView, one row per string, using the permission child
 * item layout and its permissionName text view. setFilter replaces the list, and clear empties it
 * in place.
 */
package com.zensarix.manager.adapter.RecyclerView;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zensarix.manager.R;

import java.util.ArrayList;

public class ServerLogAdapter extends RecyclerView.Adapter<ServerLogAdapter.LogHolder>{

    private ArrayList<String> data;

    public ServerLogAdapter(ArrayList<String> data){
        this.data = data;
    }

    @NonNull
    @Override
    public LogHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = null;
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.expandable_permission_child_item, parent, false);
        return new LogHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LogHolder holder, int pos) {
        final int position = pos;
        getItemViewType(position);

        // The row text is the whole log string at this position.
        holder.log.setText(data.get(position));
    }

    @Override
    public int getItemCount() {
        if (data != null){
            return data.size();
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * This does nothing if the adapter was built with a null list. Otherwise the new list is kept
     * by reference.
     */
    public void setFilter(ArrayList<String> data){
        if (this.data != null){
            this.data = null;
            this.data = data;
            notifyDataSetChanged();
        }
    }

    /**
     * Empties the list passed in by the caller, since the adapter shares it; the list must not be
     * null.
     */
    public void clear(){
        data.clear();
        notifyDataSetChanged();
    }

    /**
     * The log text goes into the view with id permissionName.
     */
    public class LogHolder extends RecyclerView.ViewHolder{
        TextView log;
        LogHolder(@NonNull final View itemView) {
            super(itemView);
            log = itemView.findViewById(R.id.permissionName);
        }
    }
}
