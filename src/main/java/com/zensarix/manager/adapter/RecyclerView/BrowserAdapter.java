/*
 * Binds a list of FileListInfo entries to RecyclerView rows, as a grid or a list depending on
 * MainActivity.layoutOption. An entry's own icon is loaded through Glide. Without one, an
 * ImageLoader runs on a five-thread pool, and its drawable is cached in drawableHash by position
 * and cross-faded into the row. setFilter swaps the list, clears that cache and bumps
 * listGeneration so that results still arriving for the old list are dropped. onDestroy clears the
 * cache and shuts the pool down.
 */
package com.zensarix.manager.adapter.RecyclerView;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.zensarix.manager.R;
import com.zensarix.manager.abstraction.FileListInfo;
import com.zensarix.manager.activity.MainActivity;
import com.zensarix.manager.util.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class BrowserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<FileListInfo> data;
    private Context context;
    private ImageLoader imageLoader;
    private RequestManager requestManager;
    /**
     * Thumbnails already produced, keyed by adapter position rather than by file, so it must be
     * cleared whenever positions start to refer to different entries.
     */
    private HashMap<Integer, Drawable> drawableHash;
    /**
     * Runs the ImageLoader tasks. A fixed pool of five means at most five thumbnails are produced
     * at once, and the rest wait in its queue.
     */
    private ExecutorService executorService;
    /** Bumped whenever the list changes, so loads started for an older list are ignored. */
    private volatile int listGeneration;

    public BrowserAdapter(Context context, RequestManager requestManager, ArrayList<FileListInfo> data) {
        this.context = context;
        this.data = data;
        this.requestManager = requestManager;
        this.drawableHash = new HashMap<>();
        this.executorService = Executors.newFixedThreadPool(5);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        // Layout option 1 inflates the grid item and option 2 the list item.
        if (MainActivity.layoutOption == 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_grid, parent, false);
        } else if (MainActivity.layoutOption == 2) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list, parent, false);
        }
        return new RecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final RecyclerViewHolder myViewHolder = (RecyclerViewHolder) holder;
        getItemViewType(position);
        if (data.get(position).getIcon() != null) {
            // applyDefaultRequestOptions changes the defaults of the shared RequestManager, so
            // this 80 by 80 pixel override applies to every later load made through it, not just
            // this one.
            requestManager.applyDefaultRequestOptions(new RequestOptions()
                    .override(80, 80));
            requestManager.load(data.get(position).getIcon()).into(myViewHolder.getAppLogo());
        } else {
            // Clears whatever image a reused holder still shows, so the previous row's icon is not
            // seen while this thumbnail loads.
            myViewHolder.getAppLogo().setImageResource(0);
            if (drawableHash.get(position) != null) {
                requestManager.applyDefaultRequestOptions(new RequestOptions()
                        .override(80, 80));
                requestManager.load(drawableHash.get(position)).into(myViewHolder.getAppLogo());
            } else {
                if (data.get(position).getPath() != null) {
                    File file = new File(data.get(position).getPath());
                    // Snapshot of the generation at bind time. If setFilter runs before the loader
                    // calls back, the two values differ and the result is thrown away instead of
                    // being cached under a position that now belongs to another entry.
                    final int boundGeneration = listGeneration;
                    imageLoader = new ImageLoader(context, file) {
                        @Override
                        public void getImage(Drawable drawable) {
                            if (boundGeneration != listGeneration) {
                                return;
                            }
                            // A null drawable is stored too, but the bind check reads a null value
                            // as a miss, so a failed load is tried again on the next bind.
                            drawableHash.put(position, drawable);

                            if (drawable != null && drawableHash.get(position) != null) {
                                requestManager.applyDefaultRequestOptions(new RequestOptions()
                                        .override(80, 80));
                                requestManager.load(drawableHash.get(position)).transition(DrawableTransitionOptions.withCrossFade()).into(myViewHolder.getAppLogo());
                            }
                        }
                    };
                    // Once onDestroy has shut the pool down, execute throws
                    // RejectedExecutionException. It is caught here so the row still gets its name
                    // and background.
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
                    } catch (RejectedExecutionException exception) {
                        exception.printStackTrace();
                    }
                }
            }
        }
        myViewHolder.getContent().setText(data.get(position).getName());

        // The type line is filled only in the list layout; in the grid layout it is left
        // untouched.
        if (MainActivity.layoutOption == 2) {
            if (data.get(position).getType() != null) {myViewHolder.getSubContent().setText(data.get(position).getType());}
        }

        //set background of selected item
        if (data.get(position).isSelected()) {
            myViewHolder.itemView.setBackground(context.getDrawable(R.drawable.ic_round_gray));
        } else {
            myViewHolder.itemView.setBackground(context.getDrawable(R.drawable.default_ripple_effect));
        }
    }

    @Override
    public int getItemCount() {
        if (data != null) {
            return data.size();
        }
        return 0;
    }

    /**
     * Every position is reported as its own view type, so RecyclerView gives a recycled holder
     * back only to the position it was made for.
     */
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Replaces the list only when one is already set. With null data the call just bumps the
     * generation and clears the cache.
     */
    public void setFilter(ArrayList<FileListInfo> newList) {
        listGeneration++;
        if (drawableHash != null) {drawableHash.clear();}

        if (data != null) {
            data = null;
            data = newList;
            notifyDataSetChanged();
        }
    }

    /**
     * shutdown refuses new loads but lets tasks already queued run to the end.
     */
    public void onDestroy() {
        if (drawableHash != null) {drawableHash.clear();}

        if (executorService != null && !executorService.isTerminated()) {
            executorService.shutdown();}
    }
}
