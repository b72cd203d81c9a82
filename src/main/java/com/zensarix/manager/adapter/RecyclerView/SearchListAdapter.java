/*
 * Shows search results (FileListInfo items) in a RecyclerView, using a grid or list item layout
 * chosen by MainActivity.layoutOption. An item that already has an icon is drawn through Glide at
 * 80 by 80 pixels. An item without one is handed to an ImageLoader task on a five-thread pool, and
 * its callback stores the drawable on the item so later binds reuse it. setFilter swaps in a new
 * result list, and onDestroy shuts the pool down once the adapter is no longer needed.
 */
package com.zensarix.manager.adapter.RecyclerView;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.zensarix.manager.R;
import com.zensarix.manager.abstraction.FileListInfo;
import com.zensarix.manager.activity.MainActivity;
import com.zensarix.manager.util.ImageLoader;
import com.zensarix.manager.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class SearchListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private ArrayList<FileListInfo> data;
    private RequestManager requestManager;
    /**
     * Holds only the loader made by the latest bind; each bind of an item without an icon
     * overwrites it.
     */
    private ImageLoader imageLoader;
    /**
     * Created in the constructor, and made again in onBindViewHolder if it is found null or
     * terminated.
     */
    private ExecutorService executorService;

    public SearchListAdapter(Context context, RequestManager requestManager, ArrayList<FileListInfo> data) {
        this.context = context;
        this.data = data;
        this.requestManager = requestManager;
        // At most five icon loads run at once; further tasks wait in the pool's unbounded queue.
        this.executorService = Executors.newFixedThreadPool(5);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = null;
        // Value 1 inflates the grid item, value 2 the list item; any other value leaves view null.
        if (MainActivity.layoutOption == 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_grid, parent, false);
        }else if(MainActivity.layoutOption == 2){
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list, parent, false);
        }
        return new RecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {
        // Copied into a final local so the anonymous ImageLoader below can capture it.
        final int position = pos;
        final RecyclerViewHolder myViewHolder = (RecyclerViewHolder) holder;
        getItemViewType(pos);
        // An icon set by an earlier background load (see the callback below) makes this branch
        // skip starting a new task.
        if (data.get(position).getIcon() != null) {
            // applyDefaultRequestOptions changes the RequestManager's defaults, so later loads
            // through it also get the 80 by 80 override.
            RequestOptions requestOptions = new RequestOptions().override(80, 80);
            requestManager.applyDefaultRequestOptions(requestOptions)
                    .load(data.get(position).getIcon())
                    .into(myViewHolder.getAppLogo());
        }else {
            // Clears the image left by the item this recycled holder showed before, so it stays
            // blank until the new icon arrives.
            myViewHolder.getAppLogo().setImageResource(0);
            // Items with no path get no icon and no background task.
            if (data.get(position).getPath() != null) {
                final File file = new File(data.get(position).getPath());
                // Captured so the loaded icon goes onto this exact item, whatever the list holds
                // when the callback runs.
                final FileListInfo boundItem = data.get(position);
                imageLoader = new ImageLoader(context, file) {
                    @Override
                    public void getImage(final Drawable drawable) {
                        try {
                            // The callback runs after the bind, so the list may have been replaced
                            // or shortened by then. The icon is stored on the item it was loaded
                            // for, and shown only while that item is still at this position. An
                            // out-of-range position is caught and logged below.
                            if (drawable != null) {
                                boundItem.setIcon(drawable);
                                // This is a reference comparison, so a different but equal item
                                // now at this position is also skipped.
                                if (data.get(position) != boundItem) return;
                                RequestOptions requestOptions = new RequestOptions().override(80, 80);
                                // A cross-fade is used here, unlike the bind-time load above,
                                // because the icon replaces an already blank image.
                                requestManager.applyDefaultRequestOptions(requestOptions)
                                        .load(boundItem.getIcon())
                                        .transition(DrawableTransitionOptions.withCrossFade())
                                        .into(myViewHolder.getAppLogo());
                            }
                        }catch (IndexOutOfBoundsException e){
                            e.printStackTrace();
                        }
                    }
                };

                // After onDestroy has shut the pool down, execute throws
                // RejectedExecutionException; it is caught and printed, and the item gets no icon
                // from this bind.
                try {
                    if (executorService != null) {
                        executorService.execute(imageLoader);
                        if (executorService.isTerminated()) {
                            executorService = Executors.newFixedThreadPool(5);
                            executorService.execute(imageLoader);
                        }
                    } else {
                        executorService = Executors.newFixedThreadPool(5);
                        executorService.execute(imageLoader);
                    }
                } catch (RejectedExecutionException e) {
                    e.printStackTrace();
                }
            }
        }

        myViewHolder.getContent().setText(data.get(pos).getName());
        // The size, date and type line is filled only in the list layout (option 2).
        if (MainActivity.layoutOption == 2){
            myViewHolder.getSearchContent().setVisibility(View.VISIBLE);
            myViewHolder.getSearchContent().setText(Util.getFileSize(data.get(pos).getSize()) + " / "+ Util.getDate(data.get(pos).getDate()));
            if (data.get(pos).getType() != null){
                myViewHolder.getSubContent().setText(data.get(pos).getType());
            }
        }

        // Both branches set a background, so a recycled holder never keeps the previous item's
        // selection look.
        if (data.get(position).isSelected()){
            myViewHolder.itemView.setBackground(context.getDrawable(R.drawable.ic_round_gray));
        }else{
            myViewHolder.itemView.setBackground(context.getDrawable(R.drawable.default_ripple_effect));
        }

    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        if (data != null) {
            return data.size();
        }
        return 0;
    }

    /**
     * The list is kept by reference, not copied. If the adapter was built with a null list, this
     * call does nothing.
     */
    public void setFilter(ArrayList<FileListInfo> data) {
        if (this.data != null) {
            this.data = null;
            this.data = data;
            notifyDataSetChanged();
        }
    }

    /**
     * shutdown lets queued loaders finish but rejects any that are submitted later.
     */
    public void onDestroy() {
        if (executorService != null && !executorService.isTerminated()) {
            executorService.shutdown();
        }
    }
}
