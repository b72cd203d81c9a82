/*
 * Shows clipboard FileListInfo entries in a RecyclerView, always with the list item layout showing
 * name and type. An entry's own icon is drawn through Glide. Otherwise an ImageLoader runs on a
 * five-thread pool, and its drawable is cached in drawableHash by position and cross-faded into
 * the row. A loader result is kept only if its position still holds the same entry object, so
 * results arriving after setFilter has swapped the list are dropped.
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
import com.zensarix.manager.util.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class ClipboardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<FileListInfo> data;
    private Context context;
    private ImageLoader imageLoader;
    private RequestManager requestManager;
    /**
     * Position-keyed thumbnail cache. setFilter clears it because the same positions then refer to
     * other entries.
     */
    private HashMap<Integer, Drawable> drawableHash;
    private ExecutorService executorService;

    public ClipboardAdapter(Context context, RequestManager requestManager, ArrayList<FileListInfo> data) {
        this.context = context;
        this.data = data;
        this.requestManager = requestManager;
        this.drawableHash = new HashMap<>();
        this.executorService = Executors.newFixedThreadPool(5);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list, parent, false);
        return new RecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final RecyclerViewHolder myViewHolder = (RecyclerViewHolder) holder;
        getItemViewType(position);
        if (data.get(position).getIcon() != null) {
            // Setting defaults on the RequestManager affects every later load made through it. The
            // override asks Glide for an 80 by 80 pixel image.
            requestManager.applyDefaultRequestOptions(new RequestOptions()
                    .override(80, 80));
            requestManager.load(data.get(position).getIcon()).into(myViewHolder.getAppLogo());
        } else {
            // Blanks a reused holder before its own thumbnail arrives.
            myViewHolder.getAppLogo().setImageResource(0);
            if (drawableHash.get(position) != null) {
                requestManager.applyDefaultRequestOptions(new RequestOptions()
                        .override(80, 80));
                requestManager.load(drawableHash.get(position)).into(myViewHolder.getAppLogo());
            } else {
                if (data.get(position).getPath() != null) {
                    File file = new File(data.get(position).getPath());
                    // The exact entry object bound now. The callback compares by reference, so an
                    // equal-looking entry in a new list still counts as changed.
                    final FileListInfo boundItem = data.get(position);
                    imageLoader = new ImageLoader(context, file) {
                        @Override
                        public void getImage(Drawable drawable) {
                            // Drops the result when the list is gone, has shrunk below this
                            // position, or holds a different entry there. For example, if
                            // setFilter swaps in a two-item list while a loader for position 5 is
                            // still running, 5 >= 2 and the drawable is discarded.
                            if (data == null || position >= data.size() || data.get(position) != boundItem) {return;}
                            // A null drawable is stored too, but it reads as a miss at the next
                            // bind, so the load is tried again.
                            drawableHash.put(position, drawable);

                            if (drawable != null && drawableHash.get(position) != null) {
                                requestManager.applyDefaultRequestOptions(new RequestOptions()
                                        .override(80, 80));
                                requestManager.load(drawableHash.get(position)).transition(DrawableTransitionOptions.withCrossFade()).into(myViewHolder.getAppLogo());
                            }
                        }
                    };
                    // After onDestroy has shut the pool down, execute throws
                    // RejectedExecutionException. Catching it lets the bind continue, so the name
                    // and background are still set.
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
        if (data.get(position).getType() != null) {myViewHolder.getSubContent().setText(data.get(position).getType());}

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
     * Each position is its own view type, so holders are reused only for the position they were
     * created for.
     */
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Swaps lists only when one is already set; otherwise the call just clears the cache.
     */
    public void setFilter(ArrayList<FileListInfo> newList) {
        if (drawableHash != null) {drawableHash.clear();}

        if (data != null) {
            data = null;
            data = newList;
            notifyDataSetChanged();
        }
    }

    /**
     * Clears the cache and stops the pool from taking new loads. shutdown still lets queued loads
     * run.
     */
    public void onDestroy() {
        if (drawableHash != null) {drawableHash.clear();}

        if (executorService != null && !executorService.isTerminated()) {
            executorService.shutdown();
        }
    }
}
