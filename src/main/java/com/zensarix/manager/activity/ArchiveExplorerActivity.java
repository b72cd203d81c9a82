/*
 * Lets the user browse the entries of one zip, tar, compressed tar or 7z archive as a tree, one
 * directory level at a time, and then open a single file or extract a selection. onCreate derives
 * archiveType from the path, reads the top level into the TreeNode root on a worker thread and
 * posts the sorted list to the main thread. After that, movePage, the breadcrumb labels and back
 * navigation move currentNode and refill info. pageStack must always equal the depth on screen,
 * because the breadcrumb bar holds one icon and label pair per level. Extraction fills targetList,
 * asks PathSelectActivity for a destination, then passes everything to ArchiveTaskDialog.
 */
package com.zensarix.manager.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.zensarix.manager.R;
import com.zensarix.manager.abstraction.FileListInfo;
import com.zensarix.manager.adapter.RecyclerView.ArchiveExtractorAdapter;
import com.zensarix.manager.dialog.ArchiveTaskDialog;
import com.zensarix.manager.dialog.OpeningDialog;
import com.zensarix.manager.listener.OverflowListener;
import com.zensarix.manager.listener.RecyclerItemClickListener;
import com.zensarix.manager.util.TreeNode;
import com.zensarix.manager.util.Util;
import com.zensarix.manager.util.compression.SevenZInputStream;
import com.zensarix.manager.util.compression.SevenZipCompression;
import com.zensarix.manager.util.compression.TarCompression;
import com.zensarix.manager.util.compression.ZipCompression;
import com.zensarix.manager.util.customview.AnimationUtil;
import com.zensarix.manager.util.customview.OverflowCustomBrowser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipFile;

import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;

/**
 * Only the extract bar routes clicks to onClick. Row taps and long presses go through the
 * RecyclerItemClickListener set up in onCreate.
 */
public class ArchiveExplorerActivity extends AppCompatActivity implements View.OnClickListener {

    private RelativeLayout layout_progress, layout_noitem;
    private RelativeLayout layout_subMenu;
    private LinearLayout layout_path, layout_extract;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private ArchiveExtractorAdapter adapter;
    /**
     * info holds the entries of the level on screen, in display order. filter holds the subset
     * matching the current search and is empty when no query is active. Both lists hold the same
     * FileListInfo objects, so a selected flag set through one is seen through the other.
     */
    private ArrayList<FileListInfo> info, filter;
    /**
     * Depth of the level on screen, starting at 1 for the archive's top level. It is passed to the
     * compression helpers as the depth to load. The breadcrumb label listener derives it back from
     * the bar, which holds two views per level.
     */
    private int pageStack = 1;
    private Boolean isMultiSelect = false, isSearch = false;
    /**
     * data is the root of the entry tree, built once in onCreate. currentNode is the directory
     * whose children are on screen. It is null before the first tap, and in that case getChildNode
     * falls back to data.
     */
    private TreeNode data, currentNode;
    private HorizontalScrollView scrollView;
    private Handler mHandler;
    private SevenZipCompression sevenZipCompression;
    private ZipCompression zipCompression;
    private TarCompression tarCompression;
    private RequestManager requestManager;
    private String archivePath, extractPath;
    /**
     * The field is static so another screen can fetch the stream of the last tapped file through
     * getInputStream. It is assigned only when a tapped file is opened.
     */
    private static InputStream inputStream;
    /**
     * Archive paths of the entries to extract. It is filled before PathSelectActivity starts and
     * read in onActivityResult, so it must stay unchanged while the destination picker is open.
     */
    private ArrayList<String> targetList;
    private SearchView searchView;
    /**
     * Set in onCreateOptionsMenu. Every call that shows or hides the R.id.hide group depends on
     * the menu having been created first.
     */
    private Menu mMenu;
    private PopupWindow mPopupWindow;
    private TextView textView_selected;
    // archiveType: 0 zip, 1 tar, 2 tar.gz, 3 tar.bz2, 4 tar.xz, 5 7z
    // sortBy: 0 name, 1 size, 2 date, 3 directories/files order; orderBy: 1 ascending, 2 descending
    private int archiveType, sortBy = 0, orderBy = 1;

    /**
     * Wires the views, starts the background read of the archive and draws the root breadcrumb.
     * The list starts empty, and the progress layout stays visible until the worker posts the
     * loaded level.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archiveexplorer);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(getString(R.string.archiveExplorerTitle));

        Intent intent = getIntent();
        if (intent != null) {
            // archivePath must be supplied. getCompressionType passes it straight to new File,
            // which rejects null with a NullPointerException.
            archivePath = intent.getStringExtra("archivePath");
        }

        // Computed once. Every later read, open and extract call branches on this value.
        archiveType = getCompressionType(archivePath);

        layout_extract = findViewById(R.id.layout_startServer);
        layout_subMenu = findViewById(R.id.layout_submenu);
        layout_noitem = findViewById(R.id.layout_noitem);
        layout_progress = findViewById(R.id.layout_progress);

        recyclerView = findViewById(R.id.recyclerView_archive);
        scrollView = findViewById(R.id.scrollview_path);
        layout_path = findViewById(R.id.layout_path);
        textView_selected = findViewById(R.id.textview_selectedcount);

        layout_extract.setOnClickListener(this);

        info = new ArrayList<>();
        filter = new ArrayList<>();
        targetList = new ArrayList<>();
        // The Handler is created on the main thread, so Runnables the worker posts to it run on
        // the UI thread.
        mHandler = new Handler();
        requestManager = Glide.with(this);

        Context context = recyclerView.getContext();
        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_fall_down);
        recyclerView.setLayoutAnimation(controller);

        // On a fresh onCreate data is always null, so a root is made whose FileListInfo is only
        // flagged as a directory. The loaders below are handed this root to fill.
        if (data == null) {
            FileListInfo fileListInfo = new FileListInfo();
            fileListInfo.setDirectory(true);
            data = new TreeNode(fileListInfo);
        }

        recyclerView.setHasFixedSize(true);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {

            @Override
            public void onItemClick(View view, final int position) {
                // A position of -1 means no row was hit, and any position at or past the end of
                // info is also ignored, so the get calls below stay within range.
                if (position == -1) {
                    return;
                }

                if (position >= info.size()) {
                    return;
                }

                if (pageStack < 1) {
                    return;
                }

                // Outside multi-select, a tap opens the entry. The node is looked up among the
                // children of the directory on screen.
                if (!isMultiSelect) {
                    // While searching, rows map to filter positions, so row 0 is then the first
                    // match rather than the first entry of info.
                    FileListInfo tapped = isSearch && !filter.isEmpty() ? filter.get(position) : info.get(position);
                    // getChildNode matches by object identity. That works because the row lists
                    // hold the very objects stored in the child nodes. It also replaces
                    // currentNode with the tapped node, which is why the file branch restores it
                    // afterwards.
                    currentNode = getChildNode(tapped);
                    if (currentNode != null) {
                        if (currentNode.getData().isDirectory()) {
                            // pageStack is raised before movePage so the loader and the breadcrumb
                            // see the new depth. For example, opening a directory on the top level
                            // moves from 1 to 2.
                            pageStack += 1;
                            movePage(1, pageStack);
                        } else {
                            try {
                                // Each archive type reaches one entry its own way. Zip asks the
                                // ZipFile for the stored entry's stream, while 7z and the tar
                                // variants open a fresh stream and pass it to a Util helper along
                                // with the stored entry.
                                if (archiveType == 0) {
                                    ZipFile zipFile = new ZipFile(archivePath);
                                    inputStream = zipFile.getInputStream(currentNode.getData().getZipEntry());
                                } else if (archiveType == 5) {
                                    File file = new File(archivePath);
                                    SevenZFile sevenZFile = new SevenZFile(file);
                                    SevenZInputStream extractor = new SevenZInputStream(sevenZFile);
                                    inputStream = Util.findSevenEntry(extractor, currentNode.getData().getSevenEntry());
                                } else if (archiveType == 1) {
                                    FileInputStream fileInputStream = new FileInputStream(archivePath);
                                    TarArchiveInputStream tarArchiveInputStream = new TarArchiveInputStream(fileInputStream);
                                    inputStream = Util.findTarEntry(tarArchiveInputStream, currentNode.getData().getTarEntry());
                                } else if (archiveType == 2) {
                                    FileInputStream fileInputStream = new FileInputStream(archivePath);
                                    GZIPInputStream gzipInputStream = new GZIPInputStream(fileInputStream);
                                    TarArchiveInputStream tarArchiveInputStream = new TarArchiveInputStream(gzipInputStream);
                                    inputStream = Util.findTarEntry(tarArchiveInputStream, currentNode.getData().getTarEntry());
                                } else if (archiveType == 3) {
                                    FileInputStream fileInputStream = new FileInputStream(archivePath);
                                    BZip2CompressorInputStream bZip2CompressorInputStream = new BZip2CompressorInputStream(fileInputStream);
                                    TarArchiveInputStream tarArchiveInputStream = new TarArchiveInputStream(bZip2CompressorInputStream);
                                    inputStream = Util.findTarEntry(tarArchiveInputStream, currentNode.getData().getTarEntry());
                                } else if (archiveType == 4) {
                                    FileInputStream fileInputStream = new FileInputStream(archivePath);
                                    XZCompressorInputStream xzCompressorInputStream = new XZCompressorInputStream(fileInputStream);
                                    TarArchiveInputStream tarArchiveInputStream = new TarArchiveInputStream(xzCompressorInputStream);
                                    inputStream = Util.findTarEntry(tarArchiveInputStream, currentNode.getData().getTarEntry());
                                }

                                // Only the file extension and size travel in the Intent. The
                                // stream itself is reachable only through getInputStream. If no
                                // stream was obtained, nothing is opened.
                                if (inputStream != null) {
                                    Intent intent1 = new Intent(ArchiveExplorerActivity.this, OpeningDialog.class);
                                    intent1.putExtra("MODE_KEY", 1);
                                    intent1.putExtra("INPUT_STREAM_KEY", Util.getFileExtension(currentNode.getData().getPath()));
                                    intent1.putExtra("TOTAL_SIZE_KEY", currentNode.getData().getSize());
                                    startActivity(intent1);
                                }

                            } catch (IOException e) {
                                e.printStackTrace();
                                Toast.makeText(ArchiveExplorerActivity.this, e.toString(), Toast.LENGTH_LONG).show();
                            }
                            // Steps back from the file node that getChildNode put in currentNode
                            // to the directory on screen, whether or not opening succeeded.
                            // Without this step the next tap would search the file's children.
                            currentNode = currentNode.getParent();
                        }
                    }
                } else {
                    // In multi-select a tap toggles the selected flag of the tapped row instead of
                    // opening it. When filter is empty, rows map to info.
                    if (filter.isEmpty()) {
                        if (info.get(position).isSelected()) {
                            info.get(position).setSelected(false);
                        } else {
                            info.get(position).setSelected(true);
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        if (filter.get(position).isSelected()) {
                            filter.get(position).setSelected(false);
                        } else {
                            filter.get(position).setSelected(true);
                        }

                        for (int i = 0; i < filter.size(); i++) {
                            if (filter.get(i).isSelected()) {
                                if (info.size() > 0) {
                                    if (isVerifyPath(info.get(0), filter.get(i))) {
                                        info.get(0).setSelected(true);
                                    }
                                }
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }

                    if (textView_selected != null) {
                        textView_selected.setText(getSelectedCount() + " " + getString(R.string.selected));
                    }
                }
            }

            @Override
            public void onLongItemClick(View view, final int position) {
                // A long press only starts multi-select. Further long presses while it is active
                // do nothing, and rows are then toggled by ordinary taps.
                if (!isMultiSelect) {
                    isMultiSelect = true;
                    (isSearch && !filter.isEmpty() ? filter : info).get(position).setSelected(true);

                    // The breadcrumb bar is hidden while the sub-menu fades in. Leaving
                    // multi-select through back, home or cancel fades the bar back in.
                    scrollView.setVisibility(View.GONE);
                    AnimationUtil.onFadeAnimation(ArchiveExplorerActivity.this, layout_subMenu, true);
                    // mMenu must already exist here; it is set in onCreateOptionsMenu.
                    mMenu.setGroupVisible(R.id.hide, true);

                    if (textView_selected != null) {
                        textView_selected.setText(getSelectedCount() + " " + getString(R.string.selected));
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        }));

        // The archive is read on a daemon thread and the root level is built at depth pageStack
        // (1). A read failure is logged and shown, and the root then has whatever children were
        // added before it.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // getCompressionType only yields 0 to 5, so the else branch covers 1 to 4, and
                    // one of the four tar streams is always built there.
                    if (archiveType == 0) {
                        // zipCompression and tarCompression are kept in fields because movePage
                        // reuses them for deeper levels. The 7z helper is created anew there
                        // instead.
                        zipCompression = new ZipCompression();
                        zipCompression.getFileList(ArchiveExplorerActivity.this, archivePath, data, pageStack);
                    } else if (archiveType == 5) {
                        sevenZipCompression = new SevenZipCompression();
                        sevenZipCompression.getFileList(ArchiveExplorerActivity.this, archivePath, data, pageStack);
                    } else {
                        tarCompression = new TarCompression();
                        TarArchiveInputStream tarArchiveInputStream = null;
                        if (archiveType == 1) {
                            tarArchiveInputStream = new TarArchiveInputStream(new FileInputStream(archivePath));
                        } else if (archiveType == 2) {
                            tarArchiveInputStream = new TarArchiveInputStream(new GzipCompressorInputStream(new FileInputStream(archivePath)));
                        } else if (archiveType == 3) {
                            tarArchiveInputStream = new TarArchiveInputStream(new BZip2CompressorInputStream(new FileInputStream(archivePath)));
                        } else if (archiveType == 4) {
                            tarArchiveInputStream = new TarArchiveInputStream(new XZCompressorInputStream(new FileInputStream(archivePath)));
                        }
                        tarCompression.getFileList(ArchiveExplorerActivity.this, tarArchiveInputStream, data, pageStack);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    final String message = e.toString();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ArchiveExplorerActivity.this, message, Toast.LENGTH_LONG).show();
                        }
                    });
                }

                // These lines run on the worker thread and build the list. info is replaced and
                // the adapter created only in the posted Runnable below, on the main thread.
                List<TreeNode> treeNode = data.getChildFromHeight(data, pageStack);

                // Only the FileListInfo of each node goes into the list, so the rows and the tree
                // share objects. getChildNode depends on that when a row is tapped.
                ArrayList<FileListInfo> list = new ArrayList<>();
                for (int i = 0; i < treeNode.size(); i++) {
                    list.add(treeNode.get(i).getData());
                }

                // Sorting happens on the worker thread. archiveListSort returns a new list, so
                // info is untouched until the posted Runnable assigns it.
                final ArrayList<FileListInfo> loaded = archiveListSort(list);

                // Posted to the main thread because views and the adapter may only be touched
                // there. An empty level shows the no-item layout in place of the list.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        info = loaded;
                        layout_progress.setVisibility(View.GONE);
                        if (info != null) {
                            if (info.isEmpty()) {
                                layout_noitem.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.GONE);
                            } else {
                                layout_noitem.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);

                                // layoutOption 1 is the grid layout
                                if (MainActivity.layoutOption == 1) {
                                    // The span count comes from Util.calculateSpanCount, using the
                                    // RecyclerView's width at the moment this Runnable runs and
                                    // 90.
                                    mLayoutManager = new androidx.recyclerview.widget.GridLayoutManager(ArchiveExplorerActivity.this, Util.calculateSpanCount(ArchiveExplorerActivity.this, recyclerView.getWidth(), 90));
                                } else {
                                    mLayoutManager = new LinearLayoutManager(ArchiveExplorerActivity.this);
                                }
                                mLayoutManager.setItemPrefetchEnabled(true);

                                // Any adapter set earlier, such as the one from onResume, is
                                // replaced by one holding the loaded list.
                                adapter = new ArchiveExtractorAdapter(getApplicationContext(), requestManager, info, archivePath, archiveType);
                                recyclerView.setLayoutManager(mLayoutManager);
                                recyclerView.setAdapter(adapter);
                            }
                        } else {
                            layout_noitem.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
        // As a daemon thread, the loader does not by itself keep the process alive.
        thread.setDaemon(true);
        thread.start();

        // Draws the root crumb right away. pageStack is still 1 here, so the rebuild branch of
        // drawLayoutPath runs whatever the mode.
        drawLayoutPath(0);
    }

    /**
     * Installs a layout manager that refuses vertical scrolling, then lets the adapter release its
     * own resources through its onDestroy. The null check guards the adapter call.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (MainActivity.layoutOption == 1) {
            recyclerView.setLayoutManager(new androidx.recyclerview.widget.GridLayoutManager(ArchiveExplorerActivity.this, Util.calculateSpanCount(ArchiveExplorerActivity.this, recyclerView.getWidth(), 90)) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            });
        } else {
            recyclerView.setLayoutManager(new LinearLayoutManager(this) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            });
        }

        if (adapter != null) {
            adapter.onDestroy();
        }
    }

    /**
     * Each press undoes one layer, in this order: close the search, leave multi-select, go up one
     * level, and only at the top level leave the screen.
     */
    @Override
    public void onBackPressed() {
        if (isSearch) {
            searchView.onActionViewCollapsed();
            isSearch = false;
            adapter.setFilter(info);
        } else if (isMultiSelect) {
            // All selections are cleared through info. When a search had matches, filter is
            // emptied too, since its entries are the same objects.
            if (filter.isEmpty()) {
                for (int i = 0; i < info.size(); i++) {
                    info.get(i).setSelected(false);
                }
            } else {
                for (int i = 0; i < info.size(); i++) {
                    info.get(i).setSelected(false);
                }
                filter.clear();
            }

            if (layout_subMenu.getVisibility() == View.VISIBLE) {
                layout_subMenu.setVisibility(View.GONE);
            }
            // Brings the breadcrumb bar back after multi-select hid it.
            AnimationUtil.onFadeAnimation(this, scrollView, true);
            isMultiSelect = false;
            adapter.notifyDataSetChanged();
            mMenu.setGroupVisible(R.id.hide, false);
        } else if (pageStack > 1) {
            // pageStack drops before movePage, so it holds the depth being returned to. movePage
            // mode 0 moves currentNode to its parent. Above the root, drawLayoutPath adds nothing
            // for mode 0, which leaves the crumb edits to the lines below.
            pageStack = pageStack - 1;
            movePage(0, pageStack);

            if (layout_path != null) {
                int childCount = layout_path.getChildCount();
                // With more than the root pair in the bar, the last label and its chevron are
                // removed and the label before them gets the black span again. For example, with 6
                // children, indexes 5 and 4 go and index 3 is recoloured. drawLayoutPath strips
                // the span from earlier labels, so only the last label carries it.
                if (childCount > 2) {
                    layout_path.removeViewAt(childCount - 1);
                    layout_path.removeViewAt(childCount - 2);
                    if (layout_path.getChildAt(childCount - 3) instanceof TextView) {
                        TextView textView = (TextView) layout_path.getChildAt(childCount - 3);

                        SpannableStringBuilder spannableText = new SpannableStringBuilder(textView.getText());
                        spannableText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blackTextColor)), 0, textView.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        textView.setText(spannableText);
                    }
                }
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Coming back to this screen closes any search and multi-select, then rebuilds the layout
     * manager and adapter from info. On the first resume both flags are false, so searchView and
     * mMenu, which are set only in onCreateOptionsMenu, are not touched.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (isSearch) {
            searchView.onActionViewCollapsed();
            isSearch = false;
            adapter.setFilter(info);
        }

        if (isMultiSelect) {
            if (filter.isEmpty()) {
                for (int i = 0; i < info.size(); i++) {
                    info.get(i).setSelected(false);
                }
            } else {
                for (int i = 0; i < info.size(); i++) {
                    info.get(i).setSelected(false);
                }
                filter.clear();
            }

            if (layout_subMenu.getVisibility() == View.VISIBLE) {
                layout_subMenu.setVisibility(View.GONE);
            }
            AnimationUtil.onFadeAnimation(this, scrollView, true);
            isMultiSelect = false;
            adapter.notifyDataSetChanged();
            mMenu.setGroupVisible(R.id.hide, false);
        }

        // Rebuilt on every resume, so the current value of MainActivity.layoutOption and the
        // current width of the RecyclerView are used.
        if (MainActivity.layoutOption == 1) {
            mLayoutManager = new androidx.recyclerview.widget.GridLayoutManager(this, Util.calculateSpanCount(this, recyclerView.getWidth(), 90));
        } else {
            mLayoutManager = new LinearLayoutManager(this);
        }

        mLayoutManager.setItemPrefetchEnabled(true);
        adapter = new ArchiveExtractorAdapter(getApplicationContext(), requestManager, info, archivePath, archiveType);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Inflates the menu, keeps it in mMenu and connects the search view. Each query change
     * refilters the current level, opening the search sets isSearch, and closing it restores the
     * full level.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mMenu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_apklist, menu);
        MenuItem searchItem = menu.findItem(R.id.app_bar_search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // getFilter returns info itself for an empty query, so clearing the text shows the
                // whole level again.
                ArrayList<FileListInfo> result = getFilter(newText);
                adapter.setFilter(result);

                if (!result.isEmpty()) {
                    layout_noitem.setVisibility(View.GONE);
                } else {
                    layout_noitem.setVisibility(View.VISIBLE);
                }

                // The no-item layout follows the match list, except that an empty query over a
                // non-empty level always hides it.
                if (newText.isEmpty()) {
                    if (!info.isEmpty()) {
                        layout_noitem.setVisibility(View.GONE);
                    }
                }
                // Returning false leaves the SearchView's default handling in place.
                return false;
            }
        });
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation animation = AnimationUtils.loadAnimation(ArchiveExplorerActivity.this, android.R.anim.slide_in_left);
                searchView.startAnimation(animation);

                isSearch = true;
                if (!info.isEmpty()) {
                    layout_noitem.setVisibility(View.GONE);
                } else {
                    layout_noitem.setVisibility(View.VISIBLE);
                }

                // While searching, the R.id.hide group is hidden even in multi-select. onClose
                // shows it again if multi-select is still on.
                if (isMultiSelect) {
                    mMenu.setGroupVisible(R.id.hide, false);
                }
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                isSearch = false;
                // filter is emptied so the code that tests filter.isEmpty treats rows as mapping
                // to info again.
                filter.clear();
                adapter.setFilter(info);

                if (isMultiSelect) {
                    mMenu.setGroupVisible(R.id.hide, true);
                }
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Refills filter with the entries of info whose name contains the query, ignoring case; for
     * example "doc" matches "Docs" and "readme.DOC". An empty query empties filter and returns
     * info itself. The non-empty result is the filter field itself, so the adapter and this
     * activity then share one list.
     */
    private ArrayList<FileListInfo> getFilter(String charText) {
        if (filter == null) {
            filter = new ArrayList<>();
        }

        if (!filter.isEmpty()) {
            filter.clear();
        }
        if (!charText.isEmpty()) {

            for (int i = 0; i < info.size(); i++) {
                if (info.get(i).getName().toLowerCase().contains(charText.toLowerCase())) {
                    filter.add(info.get(i));
                }
            }

            if (filter.isEmpty()) {
                for (int i = 0; i < info.size(); i++) {
                    if (info.get(i).getName().toLowerCase().contains(charText.toLowerCase())) {
                        filter.add(info.get(i));
                    }
                }
            }
            return filter;
        } else {
            filter.clear();
            return info;
        }
    }

    /**
     * The home arrow mirrors the back key for search and multi-select, but from any depth it
     * closes the screen instead of going up a level.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (isSearch) {
                    searchView.onActionViewCollapsed();
                    isSearch = false;
                    adapter.setFilter(info);
                } else if (isMultiSelect) {
                    if (filter.isEmpty()) {
                        for (int i = 0; i < info.size(); i++) {
                            info.get(i).setSelected(false);
                        }
                    } else {
                        for (int i = 0; i < info.size(); i++) {
                            info.get(i).setSelected(false);
                        }
                        filter.clear();
                    }

                    if (layout_subMenu.getVisibility() == View.VISIBLE) {
                        layout_subMenu.setVisibility(View.GONE);
                    }
                    AnimationUtil.onFadeAnimation(this, scrollView, true);
                    isMultiSelect = false;
                    adapter.notifyDataSetChanged();
                    mMenu.setGroupVisible(R.id.hide, false);
                } else {
                    this.finish();
                }

                return true;
            // Cancel clears every selection in info, fades the sub-menu out and fades the
            // breadcrumb bar back in.
            case R.id.cancel:
                for (int i = 0; i < info.size(); i++) {
                    info.get(i).setSelected(false);
                }

                if (filter.isEmpty()) {
                    for (int i = 0; i < filter.size(); i++) {
                        filter.get(i).setSelected(false);
                    }
                }

                AnimationUtil.onFadeAnimation(this, layout_subMenu, false);
                AnimationUtil.onFadeAnimation(this, scrollView, true);

                isMultiSelect = false;
                adapter.notifyDataSetChanged();
                mMenu.setGroupVisible(R.id.hide, false);
                return true;
            // Acts as a toggle over the rows in view: info, or filter when it has matches. If any
            // row is selected, all are cleared; otherwise all are selected. For example, with 1 of
            // 3 selected, a press clears that one.
            case R.id.allselect:
                if (filter.isEmpty()) {
                    boolean isAllSelected = false;
                    for (int i = 0; i < info.size(); i++) {
                        if (info.get(i).isSelected()) {
                            isAllSelected = true;
                        }
                    }

                    if (isAllSelected) {
                        for (int i = 0; i < info.size(); i++) {
                            info.get(i).setSelected(false);
                        }
                    } else {
                        for (int i = 0; i < info.size(); i++) {
                            info.get(i).setSelected(true);
                        }
                    }

                    adapter.notifyDataSetChanged();
                } else {
                    boolean isAllSelected = false;
                    for (int i = 0; i < filter.size(); i++) {
                        if (filter.get(i).isSelected()) {
                            isAllSelected = true;
                        }
                    }

                    if (isAllSelected) {
                        for (int i = 0; i < filter.size(); i++) {
                            filter.get(i).setSelected(false);
                        }
                    } else {
                        for (int i = 0; i < filter.size(); i++) {
                            filter.get(i).setSelected(true);
                        }
                    }

                    adapter.notifyDataSetChanged();
                }

                if (textView_selected != null) {
                    textView_selected.setText(getSelectedCount() + " " + getString(R.string.selected));
                }
                return true;
            case R.id.overflow_menu:
                initiatePopupWindow();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The extract bar gathers the selected entries and asks PathSelectActivity for a destination.
     * Request code 1000 is matched in onActivityResult.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_startServer:
                // Earlier targets are cleared so only the current selection is sent for
                // extraction.
                if (targetList == null) {
                    targetList = new ArrayList<>();
                } else {
                    targetList.clear();
                }

                // Only info is scanned, so the targets come from the level on screen.
                for (int i = 0; i < info.size(); i++) {
                    if (info.get(i).isSelected()) {
                        targetList.add(info.get(i).getPath());
                    }
                }

                Intent intent = new Intent(ArchiveExplorerActivity.this, PathSelectActivity.class);
                intent.putExtra("action", PathSelectActivity.ARCHIVE_EXTRACT);
                startActivityForResult(intent, 1000);
                break;
        }
    }

    /**
     * Checks the file extension first for zip, tar and 7z. Then it looks for tar.gz, tar.bz2 and
     * tar.xz anywhere in the lower-cased path, so both steps ignore case. A path that matches none
     * of these falls back to 0 and is read as zip.
     */
    private int getCompressionType(String archivePath) {
        int archiveType;

        File archiveFile = new File(archivePath);
        String extension = Util.getFileExtension(archiveFile);

        if (extension.toLowerCase().equals("zip")) {
            archiveType = 0;
        } else if (extension.toLowerCase().equals("tar")) {
            archiveType = 1;
        } else if (extension.toLowerCase().equals("7z")) {
            archiveType = 5;
        } else if (archivePath.toLowerCase().contains("tar.gz")) {
            archiveType = 2;
        } else if (archivePath.toLowerCase().contains("tar.bz2")) {
            archiveType = 3;
        } else if (archivePath.toLowerCase().contains("tar.xz")) {
            archiveType = 4;
        } else {
            archiveType = 0;
        }
        return archiveType;
    }

    /**
     * Shows the level reached by one step. Mode 0 moves currentNode to its parent; mode 1 treats
     * currentNode as the directory just tapped and loads its children if needed. The pageStack
     * parameter is the new depth and hides the field, so callers set the field first and pass it
     * in. While the list is refilled, a non-scrolling layout manager is installed, and
     * mLayoutManager is put back at the end.
     */
    public void movePage(int mode, int pageStack) {
        // A query typed on one level does not apply to another, so moving ends the search.
        if (isSearch) {
            searchView.onActionViewCollapsed();
            isSearch = false;
        }
        layout_progress.setVisibility(View.VISIBLE);
        recyclerView.setLayoutManager(new LinearLayoutManager(this) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });

        if (mode == 0) {
            // A node without a parent is left as the current node.
            if (currentNode.getParent() != null) {
                currentNode = currentNode.getParent();
            }
        } else if (mode == 1) {
            // The archive is read only when isLoaded reports false. Otherwise the nodes already in
            // the tree are shown.
            if (!currentNode.isLoaded()) {
                try {
                    if (archiveType == 0) {
                        // Zip and tar reuse the helpers created by the onCreate loader, so that
                        // loader must have run before a directory is opened. 7z gets a new helper
                        // each time.
                        zipCompression.getFileList(ArchiveExplorerActivity.this, archivePath, currentNode, pageStack);
                    } else if (archiveType == 5) {
                        sevenZipCompression = new SevenZipCompression();
                        sevenZipCompression.getFileList(ArchiveExplorerActivity.this, archivePath, currentNode, pageStack);
                    } else {
                        // A tar stream can only be read forward, so each load opens the file again
                        // from the start, with the same decompressor choice as in onCreate.
                        TarArchiveInputStream tarArchiveInputStream = null;
                        if (archiveType == 1) {
                            tarArchiveInputStream = new TarArchiveInputStream(new FileInputStream(archivePath));
                        } else if (archiveType == 2) {
                            tarArchiveInputStream = new TarArchiveInputStream(new GzipCompressorInputStream(new FileInputStream(archivePath)));
                        } else if (archiveType == 3) {
                            tarArchiveInputStream = new TarArchiveInputStream(new BZip2CompressorInputStream(new FileInputStream(archivePath)));
                        } else if (archiveType == 4) {
                            tarArchiveInputStream = new TarArchiveInputStream(new XZCompressorInputStream(new FileInputStream(archivePath)));
                        }
                        tarCompression.getFileList(ArchiveExplorerActivity.this, tarArchiveInputStream, currentNode, pageStack);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // info is refilled in place with the data of the node's children, then replaced by the
        // sorted copy, which the adapter receives through setFilter.
        if (currentNode != null) {
            List<TreeNode> treeNode = currentNode.getChildList();
            info.clear();
            for (int i = 0; i < treeNode.size(); i++) {
                info.add(treeNode.get(i).getData());
            }
            info = archiveListSort(info);
        }

        if (info != null) {
            if (info.isEmpty()) {
                recyclerView.setVisibility(View.GONE);
                layout_noitem.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                layout_noitem.setVisibility(View.GONE);
                adapter.setFilter(info);
            }
        } else {
            recyclerView.setVisibility(View.GONE);
            layout_noitem.setVisibility(View.VISIBLE);
        }

        // Replays the fall-down layout animation set in onCreate for the new rows.
        recyclerView.startLayoutAnimation();

        // In mode 1 this appends the new crumb. In mode 0 above the root it returns at once,
        // because onBackPressed edits the bar itself.
        drawLayoutPath(mode);

        recyclerView.setLayoutManager(mLayoutManager);
    }

    /**
     * Jumps back to the level that a breadcrumb label stands for. The label's listener has already
     * cut the bar after that label and set pageStack, so this method only walks currentNode up to
     * match and shows its children. Nothing is read from the archive here.
     */
    public void movePageFromPath(String path) {
        // A query typed on one level does not apply to another, so moving ends the search.
        if (isSearch) {
            searchView.onActionViewCollapsed();
            isSearch = false;
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(this) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });

        // The clicked label is the directory on screen or one of its parents, one level above the
        // new pageStack; a name lookup at that depth could find a namesake in another directory.
        while (currentNode != null && currentNode.getHeight() > this.pageStack - 1) {
            currentNode = currentNode.getParent();
        }

        if (currentNode != null) {
            List<TreeNode> treeNode = currentNode.getChildList();
            info.clear();
            for (int i = 0; i < treeNode.size(); i++) {
                info.add(treeNode.get(i).getData());
            }
            info = archiveListSort(info);
            // Unlike movePage, this calls setFilter even when the level is empty.
            adapter.setFilter(info);
        }

        if (info != null) {
            if (info.isEmpty()) {
                recyclerView.setVisibility(View.GONE);
                layout_noitem.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                layout_noitem.setVisibility(View.GONE);
            }
        } else {
            recyclerView.setVisibility(View.GONE);
            layout_noitem.setVisibility(View.VISIBLE);
        }

        recyclerView.startLayoutAnimation();

        recyclerView.setLayoutManager(mLayoutManager);
    }

    /**
     * Keeps the breadcrumb bar in step with pageStack. At depth 1 it rebuilds the bar as the
     * archive icon and name. Deeper down, and only for mode 1, it appends a chevron and the name
     * of currentNode. Each new label gets the black span and earlier labels lose it, so the last
     * label is the highlighted one.
     */
    private void drawLayoutPath(int mode) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        // setMarginStart takes pixels, so this margin is 16 pixels.
        params.setMarginStart(16);

        if (pageStack == 1) {
            if (layout_path != null) {
                layout_path.removeAllViews();
            }
            ImageView imageView = new ImageView(this);
            TextView textView = new TextView(this);

            File archive = new File(archivePath);

            imageView.setImageDrawable(getDrawable(R.drawable.ic_archive_black_24dp));
            SpannableStringBuilder spannableText = new SpannableStringBuilder(archive.getName().toUpperCase());
            spannableText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blackTextColor)), 0, archive.getName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(spannableText);

            imageView.setLayoutParams(params);
            textView.setLayoutParams(params);

            // Tapping the archive name jumps straight to the top level. currentNode becomes the
            // root, pageStack becomes 1, and drawLayoutPath(0) rebuilds the bar down to the root
            // pair.
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A query typed on one level does not apply to another, so moving ends the search.
                    if (isSearch) {
                        searchView.onActionViewCollapsed();
                        isSearch = false;
                    }
                    recyclerView.setLayoutManager(new LinearLayoutManager(ArchiveExplorerActivity.this) {
                        @Override
                        public boolean canScrollVertically() {
                            return false;
                        }
                    });

                    currentNode = data;

                    if (currentNode != null) {
                        List<TreeNode> treeNode = currentNode.getChildList();
                        info.clear();
                        for (int i = 0; i < treeNode.size(); i++) {
                            info.add(treeNode.get(i).getData());
                        }
                        info = archiveListSort(info);
                        adapter.setFilter(info);
                    }

                    pageStack = 1;

                    if (info != null) {
                        if (info.isEmpty()) {
                            recyclerView.setVisibility(View.GONE);
                            layout_noitem.setVisibility(View.VISIBLE);
                        } else {
                            recyclerView.setVisibility(View.VISIBLE);
                            layout_noitem.setVisibility(View.GONE);
                        }
                    } else {
                        recyclerView.setVisibility(View.GONE);
                        layout_noitem.setVisibility(View.VISIBLE);
                    }

                    recyclerView.startLayoutAnimation();

                    drawLayoutPath(0);

                    recyclerView.setLayoutManager(mLayoutManager);
                }
            });

            layout_path.addView(imageView);
            layout_path.addView(textView);
        } else if (pageStack > 1) {
            // Mode 0 means going back, and onBackPressed removes crumbs itself, so nothing is
            // added here.
            if (mode == 0) {
                return;
            }

            if (layout_path == null) {
                return;
            }

            ImageView imageView = new ImageView(this);
            TextView textView = new TextView(this);

            imageView.setImageResource(R.drawable.ic_navigate_next_grey_24dp);

            // setText with the plain string drops the colour span from every existing label.
            for (int i = 0; i < layout_path.getChildCount(); i++) {
                if (layout_path.getChildAt(i) instanceof TextView) {
                    TextView preTextView = (TextView) layout_path.getChildAt(i);
                    preTextView.setText(preTextView.getText().toString());
                }
            }

            // The label text is set only when the node has data; otherwise the new label is left
            // blank.
            if (currentNode.getData() != null) {
                SpannableStringBuilder spannableText = new SpannableStringBuilder(currentNode.getData().getName().toUpperCase());
                spannableText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blackTextColor)), 0, currentNode.getData().getName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                textView.setText(spannableText);
            }

            imageView.setLayoutParams(params);
            textView.setLayoutParams(params);

            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finds this label's index i in the bar, removes every view after it, and
                    // derives the depth from the count left: i + 1 views hold (i + 1) / 2 levels.
                    // For example, the label at index 3 leaves 4 views and pageStack 2.
                    String path = null;
                    int position = 0;
                    if (layout_path != null) {

                        for (int i = 0; i < layout_path.getChildCount(); i++) {
                            if (layout_path.getChildAt(i) == textView) {
                                TextView postTextView = (TextView) layout_path.getChildAt(i);
                                path = postTextView.getText().toString();
                                position = i + 1;
                                break;
                            }
                        }

                        // Removing from the end downward keeps the lower indexes valid while views
                        // are taken out.
                        for (int i = layout_path.getChildCount(); i > position; i--) {
                            layout_path.removeViewAt(i - 1);
                        }

                        pageStack = position / 2;

                        movePageFromPath(path);
                    }
                }
            });

            layout_path.addView(imageView);
            layout_path.addView(textView);
        }

        if (mHandler == null) {
            mHandler = new Handler();
        }

        // Posted so the scroll runs after the new crumbs are laid out; scrolling to the right
        // keeps the newest crumb visible.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_RIGHT);
            }
        });
    }

    private boolean isVerifyPath(FileListInfo info1, FileListInfo info2) {
        return info1.getName().equals(info2.getName());
    }

    /**
     * Looks only among the children of currentNode, or of the root while currentNode is null. It
     * compares by reference, so two entries with the same name in different directories are never
     * confused. A null result means the entry is not a child of that directory.
     */
    private TreeNode getChildNode(FileListInfo entry) {
        TreeNode parent = currentNode != null ? currentNode : data;
        List<TreeNode> children = parent.getChildList();
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i).getData() == entry) {
                return children.get(i);
            }
        }
        return null;
    }

    /**
     * Counts selected entries in info only. Rows toggled through filter are included because they
     * are the same objects.
     */
    private int getSelectedCount() {
        int selectedCount = 0;
        for (int i = 0; i < info.size(); i++) {
            if (info.get(i).isSelected()) {
                selectedCount++;
            }
        }

        return selectedCount;
    }

    /**
     * Shows the overflow popup, preset with the current sort key and direction. Each option id
     * handled below does its work and then the popup is dismissed; any other id only dismisses it.
     */
    private void initiatePopupWindow() {
        OverflowCustomBrowser customViews = new OverflowCustomBrowser(this);
        customViews.setSortOption(sortBy);
        customViews.setOrderOption(orderBy);
        View layout = customViews.getArchiveView();
        mPopupWindow = new PopupWindow(layout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        customViews.setListener(new OverflowListener() {
            @Override
            public void onClick(int id) {
                switch (id) {
                    case 15: // extract all
                        // Extract all targets the top-level entries under the root, whatever level
                        // is on screen. It then goes through the same destination request as the
                        // extract bar.
                        List<TreeNode> treeNode = data.getChildList();
                        if (targetList == null) {
                            targetList = new ArrayList<>();
                        } else {
                            targetList.clear();
                        }

                        for (int i = 0; i < treeNode.size(); i++) {
                            targetList.add(treeNode.get(i).getData().getPath());
                        }

                        Intent intent = new Intent(ArchiveExplorerActivity.this, PathSelectActivity.class);
                        intent.putExtra("action", PathSelectActivity.ARCHIVE_EXTRACT);
                        startActivityForResult(intent, 1000);
                        break;
                    // Choosing the active sort key again flips the direction, and choosing another
                    // key switches to it in ascending order. For example: name ascending, tap name
                    // to get name descending, then tap size to get size ascending. The sort runs
                    // on info, and the adapter is given the result.
                    case 9: // sort by name
                        if (sortBy == 0) {
                            if (orderBy == 1) {
                                orderBy = 2;
                            } else {
                                orderBy = 1;
                            }
                        } else {
                            sortBy = 0;
                            orderBy = 1;
                        }

                        info = archiveListSort(info);
                        adapter.setFilter(info);
                        break;
                    case 11: // sort by size
                        if (sortBy == 1) {
                            if (orderBy == 1) {
                                orderBy = 2;
                            } else {
                                orderBy = 1;
                            }
                        } else {
                            sortBy = 1;
                            orderBy = 1;
                        }
                        info = archiveListSort(info);
                        adapter.setFilter(info);
                        break;
                    case 10: // sort by date
                        if (sortBy == 2) {
                            if (orderBy == 1) {
                                orderBy = 2;
                            } else {
                                orderBy = 1;
                            }
                        } else {
                            sortBy = 2;
                            orderBy = 1;
                        }
                        info = archiveListSort(info);
                        adapter.setFilter(info);
                        break;
                    case 12: // directories/files order
                        if (sortBy == 3) {
                            if (orderBy == 1) {
                                orderBy = 2;
                            } else {
                                orderBy = 1;
                            }
                        } else {
                            sortBy = 3;
                            orderBy = 1;
                        }
                        info = archiveListSort(info);
                        adapter.setFilter(info);
                        break;
                    // Switching layout saves the choice under key_layoutoption, updates the shared
                    // MainActivity.layoutOption, and rebuilds the adapter and layout manager from
                    // info.
                    case 19: // grid layout
                        MainActivity.layoutOption = 1;
                        Util.setIntegerPreferences(ArchiveExplorerActivity.this, "key_layoutoption", 1);
                        int spanCount = Util.calculateSpanCount(ArchiveExplorerActivity.this, recyclerView.getWidth(), 90);
                        mLayoutManager = new androidx.recyclerview.widget.GridLayoutManager(ArchiveExplorerActivity.this, spanCount);

                        mLayoutManager.setItemPrefetchEnabled(true);
                        adapter = new ArchiveExtractorAdapter(getApplicationContext(), requestManager, info, archivePath, archiveType);
                        recyclerView.setLayoutManager(mLayoutManager);
                        recyclerView.setAdapter(adapter);
                        break;
                    case 20: // list layout
                        MainActivity.layoutOption = 2;
                        Util.setIntegerPreferences(ArchiveExplorerActivity.this, "key_layoutoption", 2);
                        mLayoutManager = new LinearLayoutManager(ArchiveExplorerActivity.this);
                        mLayoutManager.setItemPrefetchEnabled(true);
                        adapter = new ArchiveExtractorAdapter(getApplicationContext(), requestManager, info, archivePath, archiveType);
                        recyclerView.setLayoutManager(mLayoutManager);
                        recyclerView.setAdapter(adapter);
                        break;
                }

                if (mPopupWindow != null) {
                    mPopupWindow.dismiss();
                }
            }
        });

        if (mPopupWindow != null) {
            mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
            mPopupWindow.setFocusable(true);
            mPopupWindow.setBackgroundDrawable(getDrawable(R.drawable.round_corner));
            mPopupWindow.setElevation(10.0f);
            mPopupWindow.showAtLocation(layout, Gravity.END | Gravity.TOP, 0, 0);
        }
    }

    /**
     * Returns a new list that splits the given entries into directories and files, sorts each
     * group and joins them. Directories come first, except that key 3 descending puts files first.
     * The input list is only read. Collections.sort is stable, so entries that compare equal keep
     * their input order.
     */
    public ArrayList<FileListInfo> archiveListSort(ArrayList<FileListInfo> information) {
        ArrayList<FileListInfo> fileList = new ArrayList<>();
        ArrayList<FileListInfo> directories = new ArrayList<>();
        ArrayList<FileListInfo> files = new ArrayList<>();

        for (int i = 0; i < information.size(); i++) {
            if (information.get(i).isDirectory()) {
                directories.add(information.get(i));
            } else {
                files.add(information.get(i));
            }
        }

        // Name order ignores case. Under the size key it is always ascending, since only files are
        // sorted by size there and directories fall back to name.
        Comparator<FileListInfo> sortByName = new Comparator<FileListInfo>() {
            @Override
            public int compare(FileListInfo o1, FileListInfo o2) {
                if (sortBy == 1) {
                    return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
                } else {
                    if (orderBy == 1) {
                        return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
                    } else {
                        return o2.getName().toLowerCase().compareTo(o1.getName().toLowerCase());
                    }
                }
            }
        };

        // For example, sizes 10 and 5 give 1 ascending and -1 descending, so the larger file comes
        // later or first respectively.
        Comparator<FileListInfo> sortBySize = new Comparator<FileListInfo>() {
            @Override
            public int compare(FileListInfo o1, FileListInfo o2) {
                if (orderBy == 1) {
                    if (o1.getSize() > o2.getSize()) {
                        return 1;
                    } else if (o1.getSize() < o2.getSize()) {
                        return -1;
                    } else {
                        return 0;
                    }
                } else {
                    if (o1.getSize() > o2.getSize()) {
                        return -1;
                    } else if (o1.getSize() < o2.getSize()) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            }
        };

        Comparator<FileListInfo> sortByDate = new Comparator<FileListInfo>() {
            @Override
            public int compare(FileListInfo o1, FileListInfo o2) {
                if (orderBy == 1) {
                    if (o1.getDate() > o2.getDate()) {
                        return 1;
                    } else if (o1.getDate() < o2.getDate()) {
                        return -1;
                    } else {
                        return 0;
                    }
                } else {
                    if (o1.getDate() > o2.getDate()) {
                        return -1;
                    } else if (o1.getDate() < o2.getDate()) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            }
        };

        // Under the size key, directories keep name order while files go by size. Under the date
        // key, both groups go by date.
        if (sortBy == 0) {
            Collections.sort(directories, sortByName);
            Collections.sort(files, sortByName);
        } else if (sortBy == 1) {
            Collections.sort(directories, sortByName);
            Collections.sort(files, sortBySize);
        } else if (sortBy == 2) {
            Collections.sort(directories, sortByDate);
            Collections.sort(files, sortByDate);
        } else if (sortBy == 3) {
            Collections.sort(directories, sortByName);
            Collections.sort(files, sortByName);

            // Key 3 ascending lists directories then files, and descending lists files then
            // directories, with each group in name order.
            if (orderBy == 1) {
                fileList.addAll(directories);
                fileList.addAll(files);
            } else {
                fileList.addAll(files);
                fileList.addAll(directories);
            }
        }

        if (sortBy != 3) {
            fileList.addAll(directories);
            fileList.addAll(files);
        }

        return fileList;
    }

    /**
     * Only the destination request 1000 is handled. The Intent parameter named data hides the
     * TreeNode field of the same name inside this method. The extraction itself goes to
     * ArchiveTaskDialog with action 2, the archive path, its type, targetList and the chosen path.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1000:
                    String path = data.getStringExtra("path");
                    if (path != null) {
                        extractPath = path;
                        Intent intent = new Intent(ArchiveExplorerActivity.this, ArchiveTaskDialog.class);
                        intent.putExtra("action", 2);
                        intent.putExtra("archivePath", archivePath);
                        intent.putExtra("data", targetList);
                        intent.putExtra("archiveType", archiveType);
                        intent.putExtra("path", extractPath);
                        startActivity(intent);
                    }
                    break;
            }
        }
    }

    /**
     * Returns the stream of the file last opened from the list. The field is static, so the caller
     * needs no reference to this activity, and it is null until a file has been opened.
     */
    public static InputStream getInputStream() {
        return inputStream;
    }

    /**
     * Only at the top level and only in grid layout, the adapter and span count are rebuilt after
     * the next layout pass, when recyclerView.getWidth() reflects the new configuration. The
     * listener removes itself, so it runs once.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (pageStack == 1) {
            final ViewTreeObserver observer = recyclerView.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (MainActivity.layoutOption == 1) {
                        adapter = new ArchiveExtractorAdapter(getApplicationContext(), requestManager, info, archivePath, archiveType);
                        mLayoutManager = new androidx.recyclerview.widget.GridLayoutManager(ArchiveExplorerActivity.this, Util.calculateSpanCount(ArchiveExplorerActivity.this, recyclerView.getWidth(), 90));

                        mLayoutManager.setItemPrefetchEnabled(true);

                        recyclerView.setLayoutManager(mLayoutManager);
                        recyclerView.setAdapter(adapter);
                    }

                    observer.removeOnGlobalLayoutListener(this);
                }
            });
        }
    }
}
