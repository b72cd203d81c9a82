/*
 * Lists the entries of an opened archive in grid or list form. A row's icon comes from the icon
 * the entry already carries, from a cached drawable, or from reading the entry out of the archive
 * on a pool of five worker threads. For such a read the archive is opened again, the stream Util
 * returns for the entry goes to an ImageLoader, and its callback caches the drawable by position
 * and loads it into the row through Glide. setFilter swaps the list and drops the cache; onDestroy
 * shuts the pool down, and loads submitted after that are rejected.
 */
package com.zensarix.manager.adapter.RecyclerView;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.zensarix.manager.R;
import com.zensarix.manager.abstraction.FileListInfo;
import com.zensarix.manager.activity.MainActivity;
import com.zensarix.manager.util.ImageLoader;
import com.zensarix.manager.util.Util;
import com.zensarix.manager.util.compression.SevenZInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.zip.ZipFile;

import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;

public class ArchiveExtractorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * Entries shown, one per row; while it is null the count is zero.
     */
    private ArrayList<FileListInfo> data;
    private ImageLoader imageLoader;
    private RequestManager requestManager;
    /**
     * Drawables already decoded, keyed by adapter position; they are valid only for the current
     * list, which is why setFilter clears them.
     */
    private HashMap<Integer, Drawable> drawableHash;
    private ExecutorService executorService;
    /**
     * Path of the archive that is opened again for each icon read.
     */
    private String archivePath;
    /**
     * Format code from the caller; the switch in onBindViewHolder uses it to choose a reader.
     */
    private int archiveType;

    public ArchiveExtractorAdapter(Context context, RequestManager requestManager, ArrayList<FileListInfo> data, String archivePath, int archiveType) {
        this.context = context;
        this.requestManager = requestManager;
        this.data = data;
        this.archivePath = archivePath;
        this.archiveType = archiveType;
        this.drawableHash = new HashMap<>();
        // At most five icon reads run at once; further tasks wait in the pool's queue.
        this.executorService = Executors.newFixedThreadPool(5);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = null;
        // The row layout follows the global layout option: 1 inflates the grid item and 2 the list
        // item.
        if (MainActivity.layoutOption == 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_grid, parent, false);
        } else if (MainActivity.layoutOption == 2) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list, parent, false);
        }

        return new RecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {
        final RecyclerViewHolder myViewHolder = (RecyclerViewHolder) holder;
        // Only the default branch exists, so every row is bound the same way.
        switch (getItemViewType(pos)) {
            default:
                if (data.get(pos).getIcon() != null) {
                    // Sets the shared request manager's default size to 80 by 80 pixels for this
                    // load and later ones.
                    requestManager.applyDefaultRequestOptions(new RequestOptions().override(80, 80));
                    requestManager.load(data.get(pos).getIcon()).into(myViewHolder.getAppLogo());
                } else {
                    // Clears any image a reused view still shows while the icon is looked up or
                    // loaded.
                    myViewHolder.getAppLogo().setImageResource(0);
                    // A drawable cached by an earlier load is shown directly, without reading the
                    // archive.
                    if (drawableHash.get(pos) != null) {
                        Glide.with(context).load(drawableHash.get(pos)).into(myViewHolder.getAppLogo());
                    } else {
                        InputStream is = null;
                        File file = new File(data.get(pos).getPath());
                        // Captured for the identity check in the callback below.
                        final FileListInfo boundItem = data.get(pos);
                        try {
                            // 0: zip, 5: 7z, 1-4: tar, tar.gz, tar.bz2, tar.xz
                            switch (archiveType) {
                                case 0:
                                    // An entry with no zip entry record leaves the stream null;
                                    // the 7z and tar branches make the same check for their own
                                    // records.
                                    if (data.get(pos).getZipEntry() != null) {
                                        // Closing the entry's stream closes the archive opened
                                        // for it, as with 7z and tar.
                                        final ZipFile zipFile = new ZipFile(archivePath);
                                        is = new FilterInputStream(zipFile.getInputStream(data.get(pos).getZipEntry())) {
                                            @Override
                                            public void close() throws IOException {
                                                zipFile.close();
                                            }
                                        };
                                    }
                                    break;
                                case 5:
                                    // The 7z archive is opened fresh for this entry, and Util
                                    // returns the stream for the stored entry.
                                    if (data.get(pos).getSevenEntry() != null) {
                                        is = Util.findSevenEntry(new SevenZInputStream(new SevenZFile(new File(archivePath))), data.get(pos).getSevenEntry());
                                    }
                                    break;
                                default:
                                    if (data.get(pos).getTarEntry() != null) {
                                        // Held outside the stream chain so the raw file can be
                                        // closed if wrapping it throws, for example when a
                                        // decompressor rejects the file's header.
                                        FileInputStream fis = null;
                                        try {
                                            if (archiveType == 1) {
                                                is = Util.findTarEntry(new TarArchiveInputStream(fis = new FileInputStream(archivePath)), data.get(pos).getTarEntry());
                                            } else if (archiveType == 2) {
                                                is = Util.findTarEntry(new TarArchiveInputStream(new GzipCompressorInputStream(fis = new FileInputStream(archivePath))), data.get(pos).getTarEntry());
                                            } else if (archiveType == 3) {
                                                is = Util.findTarEntry(new TarArchiveInputStream(new BZip2CompressorInputStream(fis = new FileInputStream(archivePath))), data.get(pos).getTarEntry());
                                            } else if (archiveType == 4) {
                                                is = Util.findTarEntry(new TarArchiveInputStream(new XZCompressorInputStream(fis = new FileInputStream(archivePath))), data.get(pos).getTarEntry());
                                            }
                                        } catch (IOException e) {
                                            // Closes the raw file and rethrows; the outer handler
                                            // logs the failure, and the loader then gets a null
                                            // stream.
                                            if (fis != null) {
                                                fis.close();
                                            }
                                            throw e;
                                        }
                                    }
                                    break;
                            }
                        } catch (IOException e) {
                            // A failed open is only logged, and loading goes on with whatever
                            // stream was set, possibly null.
                            e.printStackTrace();
                        }
                        // The loader receives the entry's path and the archive stream and reports
                        // its result through getImage.
                        imageLoader = new ImageLoader(context, file, is){
                            @Override
                            public void getImage(Drawable drawable) {
                                // The explorer refills one filter list while a query is typed,
                                // so the entry itself is compared, not the list.
                                if (data == null || pos >= data.size() || data.get(pos) != boundItem) {
                                    return;
                                }
                                // A null result is stored too, and it reads back as a cache miss
                                // on the next bind, so that row is loaded again.
                                drawableHash.put(pos, drawable);
                                // Glide fades the new icon into the holder captured at bind time.
                                if (drawable != null && drawableHash.get(pos) != null) {
                                    requestManager.applyDefaultRequestOptions(new RequestOptions().override(80, 80));
                                    requestManager.load(drawableHash.get(pos)).transition(DrawableTransitionOptions.withCrossFade()).into(myViewHolder.getAppLogo());
                                }
                            }
                        };
                        try {
                            // An existing pool takes the task; a pool found terminated right after
                            // submission is replaced with a new five-thread pool and the task is
                            // submitted again, and a missing pool is created first.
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
                        } catch (RejectedExecutionException RejectedExecutionException) {
                            // Once onDestroy has shut the pool down, submission throws; the
                            // exception is only logged, and the row gets no icon from the archive.
                            RejectedExecutionException.printStackTrace();
                        }
                    }
                }
                myViewHolder.getContent().setText(data.get(pos).getName());
                // Only the list layout shows the entry's type line, and only when the entry has a
                // type.
                if (MainActivity.layoutOption == 2 && data.get(pos).getType() != null) {
                    myViewHolder.getSubContent().setText(data.get(pos).getType());
                }

                // Selected entries get the gray rounded background and the rest get the ripple,
                // which also resets a reused view.
                if (data.get(pos).isSelected()) {
                    myViewHolder.itemView.setBackground(context.getDrawable(R.drawable.ic_round_gray));
                } else {
                    myViewHolder.itemView.setBackground(context.getDrawable(R.drawable.default_ripple_effect));
                }
                break;
        }
    }

    @Override
    public int getItemCount() {
        if (data != null) {
            return data.size();
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position gives each row its own view type, so a recycled holder is only
        // reused at the same position.
        return position;
    }

    public void setFilter(ArrayList<FileListInfo> arrayList) {
        // The cache is cleared first because the positions now point at different entries.
        drawableHash.clear();
        // The new list is taken only when a list is already held; while the list is null, the call
        // changes nothing.
        if (data != null) {
            data = null;
            data = arrayList;
            notifyDataSetChanged();
        }
    }

    public void onDestroy() {
        // Lets running and queued icon loads finish while refusing new ones.
        if (executorService != null && !executorService.isTerminated()) {
            executorService.shutdown();
        }
    }
}
