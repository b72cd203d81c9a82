/*
 * Lists Google Drive files, held as GoogleDriveFileHolder, in a RecyclerView. Files that carry an
 * icon are drawn straight through Glide. Others get a thumbnail from an HttpImageLoader built with
 * the Drive service, which runs on a five-thread pool; the result is cached in drawableHash by
 * position and cross-faded in. Each result is kept only while its position still holds the same
 * file object. setFilter clears the cache when it swaps the list, and onDestroy clears it and
 * shuts the pool down.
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
import com.google.api.services.drive.Drive;
import com.zensarix.manager.R;
import com.zensarix.manager.abstraction.GoogleDriveFileHolder;
import com.zensarix.manager.activity.MainActivity;
import com.zensarix.manager.util.HttpImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class GoogleDriveAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private ArrayList<GoogleDriveFileHolder> data;
    private Context context;
    /**
     * When true, rows always use the list item layout, regardless of MainActivity.layoutOption.
     */
    private boolean isClipLayout = false;
    private HttpImageLoader imageLoader;
    private RequestManager requestManager;
    /**
     * Position-keyed cache whose entries are valid only for the current list, hence the clear in
     * setFilter.
     */
    private HashMap<Integer, Drawable> drawableHash;
    /**
     * At most five thumbnail loads run at once; further ones wait in the queue.
     */
    private ExecutorService executorService;
    /**
     * Passed to each HttpImageLoader together with the file it should fetch.
     */
    private Drive driveService;

    public GoogleDriveAdapter(Context context, Drive driveService, RequestManager requestManager, ArrayList<GoogleDriveFileHolder> data, boolean isClipLayout) {
        this.context = context;
        this.data = data;
        this.requestManager = requestManager;
        this.driveService = driveService;
        this.isClipLayout = isClipLayout;
        this.drawableHash = new HashMap<>();
        this.executorService = Executors.newFixedThreadPool(5);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        // Outside clip layout, option 1 inflates the grid item and option 2 the list item.
        if (!isClipLayout) {
            if (MainActivity.layoutOption == 1) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_grid, parent, false);
            } else if (MainActivity.layoutOption == 2) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list, parent, false);
            }
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list, parent, false);
        }
        return new RecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final RecyclerViewHolder myViewHolder = (RecyclerViewHolder) holder;
        getItemViewType(position);
        if (data.get(position).getIcon() != null) {
            // Changes the defaults on the shared RequestManager, so the 80 by 80 pixel size
            // applies to every later load made through it.
            requestManager.applyDefaultRequestOptions(new RequestOptions()
                    .override(80, 80));
            requestManager.load(data.get(position).getIcon()).into(myViewHolder.getAppLogo());
        } else {
            // Clears the image left from the holder's previous use, so it is not shown while this
            // file's thumbnail loads.
            myViewHolder.getAppLogo().setImageResource(0);
            if (drawableHash.get(position) != null) {
                requestManager.applyDefaultRequestOptions(new RequestOptions()
                        .override(80, 80));
                requestManager.load(drawableHash.get(position)).into(myViewHolder.getAppLogo());
            } else {
                // Without a Drive id no loader is started, and the row keeps a blank icon.
                if (data.get(position).getId() != null) {
                    // Captured so the callback can tell, by reference, whether its position still
                    // holds this file.
                    final GoogleDriveFileHolder item = data.get(position);
                    imageLoader = new HttpImageLoader(context, driveService, item) {
                        @Override
                        public void getImage(Drawable drawable) {
                            // Skip the result if the position now holds another file.
                            if (data == null || position >= data.size() || data.get(position) != item) {
                                return;
                            }
                            // A null drawable is cached too, but the bind check treats it as
                            // missing, so the load repeats on the next bind.
                            drawableHash.put(position, drawable);

                            if (drawable != null && drawableHash.get(position) != null) {
                                requestManager.applyDefaultRequestOptions(new RequestOptions()
                                        .override(80, 80));
                                requestManager.load(drawableHash.get(position)).transition(DrawableTransitionOptions.withCrossFade()).into(myViewHolder.getAppLogo());
                            }
                        }
                    };
                    // execute throws RejectedExecutionException once onDestroy has shut the pool
                    // down. It is caught so binding still sets the name and background.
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

        // The type line follows MainActivity.layoutOption alone, so it is filled only when that
        // value is 2, in clip layout as well.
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
     * Every position is its own view type, so a recycled holder goes back only to the position it
     * was made for.
     */
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * With data null the new list is not taken, and the call only clears the cache.
     */
    public void setFilter(ArrayList<GoogleDriveFileHolder> newList) {
        if (drawableHash != null) {drawableHash.clear();}

        if (data != null) {
            data = null;
            data = newList;
            notifyDataSetChanged();
        }
    }

    public void onDestroy() {
        if (drawableHash != null) {drawableHash.clear();}

        if (executorService != null && !executorService.isTerminated()) {
            executorService.shutdown();
        }
    }
}
