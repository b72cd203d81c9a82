/*
 * Lets the user browse the device's folders and choose one, then acts on that choice according to
 * the "action" extra: it saves a backup path preference, returns the path as an activity result,
 * or starts app extraction into it. showBrowser lists a directory on a worker thread through
 * getList and passes the sorted list to the main thread, where info, the adapter and the layout
 * manager are replaced. drawPathLayout rebuilds the breadcrumb bar from currentPath each time, and
 * moveFolder steps one level forward or back, tracking depth in page_stack and saved scroll
 * positions in scrollDyFromStack. The search box narrows info into filter, and item clicks index
 * whichever of the two lists is on display. The overflow popup changes sorting, hidden-file
 * display or layout style, or creates files and folders, and then reloads the listing.
 */
package com.zensarix.manager.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zensarix.manager.R;
import com.zensarix.manager.abstraction.AppInfo;
import com.zensarix.manager.abstraction.ExtractInfo;
import com.zensarix.manager.abstraction.FileListInfo;
import com.zensarix.manager.adapter.RecyclerView.BrowserAdapter;
import com.zensarix.manager.dialog.CautionDialog;
import com.zensarix.manager.dialog.NewFileDialog;
import com.zensarix.manager.dialog.NewFolderDialog;
import com.zensarix.manager.dialog.StorageDialog;
import com.zensarix.manager.listener.ConfirmReturn;
import com.zensarix.manager.listener.InputConfirmListener;
import com.zensarix.manager.listener.OverflowListener;
import com.zensarix.manager.listener.RecyclerItemClickListener;
import com.zensarix.manager.listener.RefreshListener;
import com.zensarix.manager.util.Util;
import com.zensarix.manager.util.customview.OverflowCustomBrowser;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class PathSelectActivity extends AppCompatActivity implements RefreshListener {

    /**
     * Kept from onCreateOptionsMenu so the "hide" group can be hidden later; it is null until the
     * menu is built, so each use checks it first.
     */
    private Menu mMenu;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Items from the launching intent, used only by Util.startExtractApp in EXTRACT_APP mode.
     */
    private ArrayList<ExtractInfo> extractList;

    /**
     * True while the search view is expanded; onBackPressed reads it so that the first back press
     * collapses the search instead of moving up a folder.
     */
    private Boolean isSearch = false;
    /**
     * currentPath is the directory being shown. It is written by getList on the worker thread and
     * by the storage dialog and breadcrumb clicks. prevPath holds the parent that was computed on
     * the last back step.
     */
    private String currentPath = "",prevPath;
    /**
     * Values compared against the "action" extra to pick the storage dialog, the FAB behaviour and
     * the reload in onResume.
     */
    public static int GET_TREEURI = 1,GET_PATH = 2,EXTRACT_APP = 3,
                            SEARCH_GET_PATH = 4,ARCHIVE_GET_PATH = 5,ARCHIVE_EXTRACT = 6;
    /**
     * page_stack is the depth below the storage root; zero means back finishes the activity. stack
     * holds the absolute path of each breadcrumb segment, with the root at index 0.
     */
    private int page_stack = 0,action = 0;  private ArrayList<String> stack;

    private HorizontalScrollView scrollview_pathcontainer;
    /**
     * Listing of currentPath; it is replaced wholesale by each new listing, not edited in place,
     * apart from refreshData.
     */
    private ArrayList<FileListInfo> info;
    /**
     * Search matches. While it is non-empty, click positions and refreshData refer to it instead
     * of info.
     */
    private ArrayList<FileListInfo> filter;
    private BrowserAdapter adapter;

    private LinearLayout layout_path;
    private RecyclerView.LayoutManager mLayoutManager;

    private RelativeLayout layout_noitem,layout_loading;
    /**
     * Created on the main thread in onCreate, so every runnable posted to it runs there and may
     * touch views.
     */
    private Handler mHander;
    /**
     * The most recent listing worker; showBrowser briefly waits for it before starting another.
     */
    private Thread browerThread;
    /**
     * Name to scroll to after the next listing arrives, matched without regard to case and cleared
     * after one use.
     */
    private String scrollToName;

    /**
     * hideOption true means dot-prefixed entries are listed; its start value comes from the
     * "key_showhide" preference. reqResume false makes the next onResume skip its reset and
     * reload; it is set after a file is opened in another app.
     */
    private Boolean hideOption = false,reqResume = true;
    /**
     * sortBy: 0 name, 1 size (folders still by name), 2 date, 3 folders and files grouped.
     * orderBy: 1 ascending, 2 descending.
     */
    private int sortBy=0,orderBy = 1;

    /**
     * Maps a depth to the first fully visible item position saved just before moving forward from
     * that depth; it is read and removed when back returns to that depth.
     */
    private HashMap<Integer, Integer> scrollDyFromStack;

    private PopupWindow popupOption;
    private SearchView searchView;
    private RequestManager requestManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pathselect);
        scrollDyFromStack = new HashMap<>();
        // The intent must carry extras, or getExtras() returns null and the activity fails here;
        // defaultPath is the folder shown when no storage dialog is used.
        action = getIntent().getExtras().getInt("action");
        extractList = getIntent().getExtras().getParcelableArrayList("extractList");
        currentPath = getIntent().getExtras().getString("defaultPath");

        scrollview_pathcontainer = findViewById(R.id.scrollview_path);
        layout_path = findViewById(R.id.layout_path);

        layout_noitem = findViewById(R.id.layout_noitem);

        hideOption = Util.getBooleanPreferences(this,"key_showhide");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.selectfolder_title));

        final FloatingActionButton save_as_fab = findViewById(R.id.save_as_fab);
        // These modes first ask which storage to browse. Confirming lists that root; cancelling
        // finishes the activity, since no folder has been chosen. GET_PATH and ARCHIVE_GET_PATH
        // skip the dialog, and onResume lists defaultPath instead.
        if(action == GET_TREEURI || action == EXTRACT_APP || action == SEARCH_GET_PATH || action == ARCHIVE_EXTRACT){
            final StorageDialog storageDialog = new StorageDialog(this, R.string.select_title);
            storageDialog.setReturnListener(new ConfirmReturn() {
                @Override
                public void onConfirm(String result) {
                    currentPath = result;
                    showBrowser(currentPath);
                    storageDialog.dismiss();
                }

                @Override
                public void onCancel() {
                    if(storageDialog != null)  storageDialog.dismiss();
                    finish();
                }
            });
            storageDialog.show();
        }

        // The FAB confirms the folder now shown; what confirming does depends on the action.
        if(action == GET_TREEURI) {
            save_as_fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(Util.isSdPath(currentPath)){
                        //sd storage needs a granted tree uri
                        if(Util.getStringPreferences(PathSelectActivity.this,"key_treeuri").isEmpty())
                            Util.showToast(PathSelectActivity.this,getString(R.string.writeexternal_error_allow));
                        else{
                            // Only the preference is written and no result is set, so the caller
                            // has to read "key_backuppath" itself.
                            Util.setStringPreferences(PathSelectActivity.this, "key_backuppath",currentPath);
                            finish();
                        }
                    }else {
                        Util.setStringPreferences(PathSelectActivity.this, "key_backuppath",currentPath);
                        finish();
                    }
                }
            });
        }else {
            if (action == GET_PATH || action == SEARCH_GET_PATH || action == ARCHIVE_GET_PATH || action == ARCHIVE_EXTRACT) {
                save_as_fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // SEARCH_GET_PATH is not in this check, so it returns an SD path even when
                        // no tree uri has been granted.
                        if((action == ARCHIVE_GET_PATH || action == GET_PATH || action == ARCHIVE_EXTRACT) && (Util.isSdPath(currentPath)) && (Util.getStringPreferences(PathSelectActivity.this,"key_treeuri").isEmpty())){
                            Util.showToast(PathSelectActivity.this,getString(R.string.writeexternal_error_allow));
                        }else {
                            // The chosen folder goes back to the caller under the "path" extra
                            // with RESULT_OK.
                            Intent intent = new Intent();
                            intent.putExtra("path", currentPath);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                });
            }else{
                //EXTRACT_APP
                if (action == EXTRACT_APP) {
                    // Extraction mode uses the "save as" title instead of the one set above.
                    setTitle(getString(R.string.saveas_title));
                    save_as_fab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(Util.isSdPath(currentPath)) {
                                //sd storage needs a granted tree uri
                                if(Util.getStringPreferences(PathSelectActivity.this,"key_treeuri").isEmpty())
                                    Util.showToast(PathSelectActivity.this,getString(R.string.writeexternal_error_allow));
                                else{
                                    // The extraction is started with the chosen folder as its
                                    // target, and the picker closes at once.
                                    Util.startExtractApp(PathSelectActivity.this, extractList, currentPath);
                                    finish();
                                }
                            }else {
                                Util.startExtractApp(PathSelectActivity.this, extractList, currentPath);
                                finish();
                            }
                        }
                    });
                }
            }
        }
        mRecyclerView = findViewById(R.id.recycler_apklist);
        layout_loading = findViewById(R.id.apk_loading);
        mSwipeRefreshLayout = findViewById(R.id.swipe_layout);
        //implements swipe to refresh
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //reload file list
                if(layout_noitem.getVisibility() == View.VISIBLE)  layout_noitem.setVisibility(View.GONE);
                // The swipe spinner is stopped at once, because the reload runs on showBrowser's
                // worker thread and shows its own loading and empty layouts.
                mSwipeRefreshLayout.setRefreshing(false);
                showBrowser(currentPath);
            }
        });
        mHander = new Handler();
        filter = new ArrayList<>();
        // One Glide request manager, tied to this activity, is shared by every BrowserAdapter
        // created here.
        requestManager = Glide.with(PathSelectActivity.this);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        //implements onitemclick
        mRecyclerView.addOnItemTouchListener(
            new RecyclerItemClickListener(this, mRecyclerView ,new RecyclerItemClickListener.OnItemClickListener() {
                @Override public void onItemClick(View view, int position) {
                    // An empty filter means the adapter is showing info, so position indexes info;
                    // otherwise it indexes filter.
                    if(filter.isEmpty()) {
                        File f = new File(info.get(position).getPath());
                        if(f.isFile()) {
                            Util.openFileFromMime(PathSelectActivity.this, f);
                            // Skips the reload in onResume when the user comes back from the
                            // viewer, so the listing and its scroll stay as they are.
                            reqResume = false;
                        }else if(f.isDirectory()) {
                            // moveFolder maps a filtered position back to info by path, so the
                            // same position is passed in both branches.
                            moveFolder(1, position);
                        }
                    }else{
                        File f = new File(filter.get(position).getPath());
                        if(f.isFile()) {
                            Util.openFileFromMime(PathSelectActivity.this, f);
                            reqResume = false;
                        }else if(f.isDirectory()){
                            moveFolder(1,position);
                        }
                    }
                }

                @Override public void onLongItemClick(View view, int position) {
                }
            })
        );
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Consumes the one-time skip flag set after opening a file.
        if(!reqResume)  reqResume = true;
        else{
            // Clears selection marks on both lists and hides the menu group that goes with a
            // selection.
            if(info != null) {
                for (int i = 0; i < info.size(); i++)
                    info.get(i).setSelected(false);

                if (!filter.isEmpty())
                    for (int i = 0; i < filter.size(); i++)
                        filter.get(i).setSelected(false);
                if (mMenu != null) mMenu.setGroupVisible(R.id.hide, false);
            }
            // Only these modes reload on each resume; the others list a folder only after the
            // storage dialog is confirmed.
            if(action == GET_PATH || action == ARCHIVE_GET_PATH) showBrowser(currentPath);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Before the adapter is released, the list gets a fresh layout manager of the current
        // style that refuses vertical scrolling.
        if (MainActivity.layoutOption == 1) {
            mRecyclerView.setLayoutManager(new GridLayoutManager(this, Util.calculateSpanCount(this,mRecyclerView.getWidth(),90)){
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            });
        } else {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(this){
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            });
        }
        if(adapter != null)    adapter.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            // The same storage dialog as in onCreate, except that cancelling here only closes it
            // and leaves the current folder shown.
            case R.id.storage:
                final StorageDialog storageDialog = new StorageDialog(PathSelectActivity.this, R.string.select_title);
                storageDialog.setReturnListener(new ConfirmReturn() {
                    @Override
                    public void onConfirm(String result) {
                        currentPath = result;
                        showBrowser(currentPath);
                        storageDialog.dismiss();
                    }

                    @Override
                    public void onCancel() {
                        if(storageDialog != null)  storageDialog.dismiss();
                    }
                });
                storageDialog.show();
                return true;

            case R.id.overflow_menu:
                initiatePopupWindow();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mMenu = menu;
        getMenuInflater().inflate(R.menu.menu_path_selector, mMenu);

        // The storage item is hidden while search is expanded and shown again when the search
        // closes.
        final MenuItem notNeed = menu.findItem(R.id.storage);
        final MenuItem searchItem = menu.findItem(R.id.app_bar_search);
        searchView = (androidx.appcompat.widget.SearchView)searchItem.getActionView();
        SearchView.SearchAutoComplete searchAutoComplete = searchView.findViewById(R.id.search_src_text);
        searchAutoComplete.setHintTextColor(Color.WHITE);
        searchAutoComplete.setTextColor(Color.BLACK);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke rebuilds filter through getFilter and hands the result to the
                // adapter. An empty query hands back info.
                if (adapter != null) adapter.setFilter(getFilter(newText));
                return false;
            }
        });
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notNeed.setVisible(false);
                searchView.startAnimation(AnimationUtils.loadAnimation(PathSelectActivity.this, android.R.anim.slide_in_left));
                isSearch = true;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                notNeed.setVisible(true);
                isSearch = false;
                // Clearing filter makes click positions index info again.
                filter.clear();
                if (adapter != null) adapter.setFilter(info);
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Lists path and returns folders and files sorted by the current sortBy/orderBy, in a new
     * list, so the info list the adapter shows is left as it is. Side effect: it sets currentPath
     * to path, so the path counts as current before any UI update. An unreadable path or a
     * non-directory gives an empty list. Entries that are neither file nor directory are dropped.
     */
    private ArrayList<FileListInfo> getList(final String path){
        // info is created empty here only if no listing has run yet, so code reading it during
        // this first load does not find null.
        if (info == null)   info = new ArrayList<>();
        currentPath = path;
        int iconType;
        ArrayList<FileListInfo> tList1 = new ArrayList<>();
        ArrayList<FileListInfo> tList2 = new ArrayList<>();
        ArrayList<FileListInfo> out = new ArrayList<>();
        //extract information
        File f = new File(path);
        File[] filesandFolders = f.listFiles();
        if (filesandFolders != null) {
            // Icon type 1 is passed to Util.getCenterFolder for paths under Util.rootPath and 2
            // for all other paths.
            iconType = currentPath.contains(Util.rootPath)  ?   (1)  :   (2);
            for (File file : filesandFolders) {
                FileListInfo tInfo = new FileListInfo();
                    // When hideOption is false, names starting with "." are skipped; when it is
                    // true, every entry is kept. Folders go to tList1 and files to tList2.
                    if (!(hideOption)) {
                        if (!file.getName().startsWith("."))   {
                            if (file.isDirectory()){
                                tInfo.setName(file.getName());
                                tInfo.setPath(file.getAbsolutePath());
                                tInfo.setIcon(Util.getCenterFolder(this,iconType,file.getPath()));
                                tInfo.setType(getString(R.string.folder) + " / " + Util.getDate(file.lastModified()));
                                tInfo.setDate(file.lastModified());
                                // File.length() for a directory is not defined by the platform, so
                                // size sorting orders only files meaningfully; folders are sorted
                                // by name in that mode anyway.
                                tInfo.setSize(file.length());
                                tList1.add(tInfo);
                            } else if (file.isFile()){
                                tInfo.setName(file.getName());
                                tInfo.setPath(file.getAbsolutePath());
                                tInfo.setIcon(null);
                                tInfo.setType(Util.getFileSize(file.length()) + " / " + Util.getDate(file.lastModified()));
                                tInfo.setDate(file.lastModified());
                                tInfo.setSize(file.length());
                                tList2.add(tInfo);
                            }
                        }
                    } else {
                        if (file.isDirectory()){
                            tInfo.setName(file.getName());
                            tInfo.setPath(file.getAbsolutePath());
                            tInfo.setIcon(Util.getCenterFolder(this,iconType,file.getPath()));
                            tInfo.setType(getString(R.string.folder) + " / " + Util.getDate(file.lastModified()));
                            tInfo.setDate(file.lastModified());
                            tInfo.setSize(file.length());
                            tList1.add(tInfo);
                        } else if (file.isFile()) {
                            tInfo.setName(file.getName());
                            tInfo.setPath(file.getAbsolutePath());
                            tInfo.setIcon(null);
                            tInfo.setType(Util.getFileSize(file.length()) + " / " + Util.getDate(file.lastModified()));
                            tInfo.setDate(file.lastModified());
                            tInfo.setSize(file.length());
                            tList2.add(tInfo);
                        }
                    }
            }
        }
        // Case-insensitive name order. When sortBy is 1 it ignores orderBy, so folders stay A to Z
        // while files are sorted by size; otherwise orderBy 2 reverses it.
        Comparator<FileListInfo> infoComparator_name = new Comparator<FileListInfo>() {
            @Override
            public int compare(FileListInfo fileListInfo, FileListInfo t1) {
                if(sortBy == 1)    return fileListInfo.getName().toLowerCase().compareTo(t1.getName().toLowerCase());
                else{
                    if(orderBy == 1)    return fileListInfo.getName().toLowerCase().compareTo(t1.getName().toLowerCase());
                    else                return t1.getName().toLowerCase().compareTo(fileListInfo.getName().toLowerCase());
                }
            }
        };

        // orderBy 1 puts the oldest modification time first, and orderBy 2 puts the newest first.
        // Equal times compare as 0, so their order is kept by the stable sort.
        Comparator<FileListInfo> infoComparator_date = new Comparator<FileListInfo>() {
            @Override
            public int compare(FileListInfo fileListInfo, FileListInfo t1) {
                if(orderBy == 1) {
                    if (fileListInfo.getDate() > t1.getDate()) {
                        return 1;
                    } else if (fileListInfo.getDate() < t1.getDate()) {
                        return -1;
                    } else return 0;
                }else{
                    if (fileListInfo.getDate() > t1.getDate()) {
                        return -1;
                    } else if (fileListInfo.getDate() < t1.getDate()) {
                        return 1;
                    } else return 0;
                }
            }
        };

        // orderBy 1 puts the smallest first. For example, files of 10, 300 and 5 bytes sort as 5,
        // 10, 300, or as 300, 10, 5 with orderBy 2.
        Comparator<FileListInfo> infoComparator_size = new Comparator<FileListInfo>() {
            @Override
            public int compare(FileListInfo fileListInfo, FileListInfo t1) {
                if(orderBy == 1) {
                    if (fileListInfo.getSize() > t1.getSize()) {
                        return 1;
                    } else if (fileListInfo.getSize() < t1.getSize()) {
                        return -1;
                    } else return 0;
                }else{
                    if (fileListInfo.getSize() > t1.getSize()) {
                        return -1;
                    } else if (fileListInfo.getSize() < t1.getSize()) {
                        return 1;
                    } else return 0;
                }
            }
        };

        // Folders and files are sorted separately. In every mode except 3, folders come before
        // files.
        if(sortBy == 0){
            Collections.sort(tList1, infoComparator_name);
            Collections.sort(tList2, infoComparator_name);
        }else if(sortBy == 1){
            Collections.sort(tList1, infoComparator_name);
            Collections.sort(tList2, infoComparator_size);
        }else if(sortBy == 2){
            Collections.sort(tList1, infoComparator_date);
            Collections.sort(tList2, infoComparator_date);
        }else if(sortBy == 3){
            Collections.sort(tList1, infoComparator_name);
            Collections.sort(tList2, infoComparator_name);
            // Only grouped mode lets orderBy decide whether folders or files come first.
            if(orderBy == 1) {
                out.addAll(tList1);
                out.addAll(tList2);
            }else{
                out.addAll(tList2);
                out.addAll(tList1);
            }
        }
        if(sortBy != 3) {
            out.addAll(tList1);
            out.addAll(tList2);
        }
        return out;
    }

    /**
     * Returns the filter field filled with the entries of info whose names contain the query,
     * ignoring case, or info itself when the query is empty. For example, "doc" matches
     * "Documents" and "mydocs.txt". The query ".." matches nothing.
     */
    private ArrayList<FileListInfo> getFilter(String query){
        if (filter == null)   filter = new ArrayList<>();
        if (!filter.isEmpty())    filter.clear();
        if(!query.isEmpty()) {
            for(int i=0;i<info.size();i++){
                if(info.get(i).getName().toLowerCase().contains(query.toLowerCase()) && !query.equals(".."))
                    filter.add(info.get(i));
            }
            if(filter.isEmpty()){
                for(int i=0;i<info.size();i++){
                    if(info.get(i).getName().toLowerCase().contains(query.toLowerCase()) && !query.equals(".."))
                        filter.add(info.get(i));
                }
            }
            return filter;
        }else{
            filter.clear();
            return info;
        }
    }

    /**
     * Removes the first entry whose path equals path from whichever list is on display, then
     * redraws. The adapter must already exist.
     */
    @Override
    public void refreshData(final String path) {
        if(filter.isEmpty()){
            for(int i=0;i<info.size();i++) {
                if (info.get(i).getPath().equals(path)) {
                    info.remove(i);
                    break;
                }
            }
        }else{
            for(int i=0;i<filter.size();i++) {
                if (filter.get(i).getPath().equals(path)) {
                    filter.remove(i);
                    break;
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // The first back press collapses search and restores the full listing. The next ones move
        // up one folder while page_stack is above zero, and at the root the activity closes.
        if (isSearch) {
            searchView.onActionViewCollapsed();
            isSearch = false;
            if (adapter != null) adapter.setFilter(info);
        }else{
            // isSearch is always false in this branch, so only the depth decides between going up
            // and finishing.
            if (!isSearch && page_stack > 0) {
                moveFolder(0,0);
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Required by RefreshListener; app entries never appear in this folder picker, so nothing is
     * done.
     */
    @Override
    public void refreshData(AppInfo appInfo) {

    }

    /**
     * Loads path on a worker thread and shows it. The breadcrumb is drawn first from currentPath
     * as it is on entry, which is why callers set currentPath before calling.
     */
    private void showBrowser(final String path){
        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(mRecyclerView.getContext(), R.anim.layout_animation_fall_down);

        drawPathLayout();
        mRecyclerView.setLayoutAnimation(controller);
        if (info == null)   info = new ArrayList<>();
        if (mHander == null)  mHander = new Handler();

        // Selection marks left on filtered items are cleared, and the selection menu group is
        // hidden.
        if(!filter.isEmpty())
            for(int i=0;i<filter.size();i++)
                filter.get(i).setSelected(false);
        if(mMenu != null) mMenu.setGroupVisible(R.id.hide, false);

        // If the previous worker is still listing, the loading layout is shown and the main thread
        // waits at most 100 ms. The reference is then dropped whether or not that worker has
        // finished.
        if(browerThread != null) {
            try {
                if (browerThread.isAlive()) {
                    layout_noitem.setVisibility(View.GONE);
                    layout_loading.setVisibility(View.VISIBLE);
                    mRecyclerView.setVisibility(View.GONE);
                    browerThread.join(100);
                    browerThread = null;
                }
            } catch (InterruptedException e) {

            }
        }
        browerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // getList runs here, off the main thread, and also sets currentPath to path as a
                // side effect.
                final ArrayList<FileListInfo> list = getList(path);
                // Views, and the info list they show, may only be touched on the main thread.
                // mHander was created in onCreate, so this runnable runs there.
                mHander.post(new Runnable() {
                    @Override
                    public void run() {
                        // The new list replaces info, and a new adapter and layout manager are
                        // built for it, so older adapters stop being used.
                        info = list;
                        layout_loading.setVisibility(View.GONE);
                        if (info != null) {
                            if (info.isEmpty()) {
                                layout_noitem.setVisibility(View.VISIBLE);
                                mRecyclerView.setVisibility(View.GONE);
                            } else {
                                layout_noitem.setVisibility(View.GONE);
                                mRecyclerView.setVisibility(View.VISIBLE);
                                adapter = new BrowserAdapter(PathSelectActivity.this,requestManager, info);
                                // In grid mode the span count comes from the list's current width,
                                // with 90 passed to Util.calculateSpanCount.
                                if (MainActivity.layoutOption == 1)
                                    mLayoutManager = new GridLayoutManager(PathSelectActivity.this, Util.calculateSpanCount(PathSelectActivity.this,mRecyclerView.getWidth(),90));
                                else
                                    mLayoutManager = new LinearLayoutManager(PathSelectActivity.this);
                                mLayoutManager.setItemPrefetchEnabled(true);
                                mRecyclerView.setLayoutManager(mLayoutManager);
                                mRecyclerView.setAdapter(adapter);
                            }
                        } else {
                            layout_noitem.setVisibility(View.VISIBLE);
                            mRecyclerView.setVisibility(View.GONE);
                        }
                        // A new listing starts at the top unless scrollToName names one of its
                        // entries. For example, after a folder "Photos" is created, scrollToName
                        // "Photos" matches the entry "photos", and the list scrolls to that index.
                        mRecyclerView.scrollToPosition(0);
                        if (scrollToName != null && info != null) {
                            for (int i = 0; i < info.size(); i++) {
                                if (info.get(i).getName().toLowerCase().equals(scrollToName.toLowerCase())) {
                                    mRecyclerView.scrollToPosition(i);
                                    break;
                                }
                            }
                            scrollToName = null;
                        }
                        mRecyclerView.setLayoutAnimation(controller);
                    }
                });
            }
        });
        // A daemon thread does not keep the process alive if the activity goes away mid-listing.
        browerThread.setDaemon(true);
        browerThread.start();
    }

    /**
     * command 0 goes up one level; any other value opens the folder at position in the displayed
     * list. Unlike showBrowser, both directions list the folder synchronously on the main thread.
     */
    private void moveFolder(int command, int position) {
        if(command == 0) {
            //Back
            if (page_stack > 0) {
                page_stack--;
                String Path = currentPath;
                // The parent is everything before the last "/". For example, "/a/DCIM/Camera"
                // becomes "/a/DCIM".
                prevPath = Path.substring(0, Path.lastIndexOf("/"));
                info = getList(prevPath);

                if (!info.isEmpty())    layout_noitem.setVisibility(View.GONE);
                else                    layout_noitem.setVisibility(View.VISIBLE);
            }
        }else{
            //Forward
            int scroll = ((LinearLayoutManager)mLayoutManager).findFirstCompletelyVisibleItemPosition();
            scrollDyFromStack.put(page_stack,scroll);

            page_stack++;
            // A filtered position is mapped back to info by matching paths, and the matching
            // folder is opened.
            if (!filter.isEmpty()){
                for (int i=0;i<info.size();i++){
                    if (info.get(i).getPath().equals(filter.get(position).getPath())){
                        info = getList(info.get(i).getPath());
                        break;
                    }
                }
            }else    info = getList(info.get(position).getPath());

            if (!info.isEmpty())    layout_noitem.setVisibility(View.GONE);
            else                    layout_noitem.setVisibility(View.VISIBLE);
        }

        // drawPathLayout also sets page_stack to the number of breadcrumb segments below the root
        // whenever there are two or more segments.
        drawPathLayout();
        // Reuses the existing adapter, which exists once a non-empty listing has been shown,
        // instead of building a new one as showBrowser does.
        adapter.setFilter(info);

        // On back, page_stack has already been decremented to the key that was saved when going
        // forward. For example, at depth 2 with item 15 at the top, forward saves {2: 15}; back
        // returns to depth 2, scrolls to 15 and removes the entry.
        if (command == 0){
            if(scrollDyFromStack.get(page_stack) != null) {
                mRecyclerView.scrollToPosition(scrollDyFromStack.get(page_stack));
                scrollDyFromStack.remove(page_stack);
            }
        }
        mRecyclerView.startLayoutAnimation();
        // Collapses any open search, since its filter applied to the folder just left.
        searchView.onActionViewCollapsed();
    }

    /**
     * Rebuilds the breadcrumb bar: a storage icon and label for the root, then a chevron and label
     * for each deeper folder. stack[i] holds the absolute path that segment i opens.
     */
    private void drawPathLayout() {
        String sPath = null;
        if(currentPath == null) return;

        if(stack == null)   stack = new ArrayList<>();
        else                stack.clear();

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.gravity = Gravity.CENTER;
        params.setMarginStart(16);

        if(layout_path != null) {
            int iCount = layout_path.getChildCount();
            // Children are removed from last to first so that the indexes still to be removed stay
            // valid.
            for (int i = iCount; i > 0; i--)
                layout_path.removeView(layout_path.getChildAt(i - 1));
        }

        // The storage root prefix is replaced by its localized label before splitting. For
        // example, if the root is "/r", then "/r/DCIM/Camera" becomes "<internal
        // label>/DCIM/Camera", giving three segments and the stack "/r", "/r/DCIM",
        // "/r/DCIM/Camera".
        if(currentPath.contains(Util.rootPath))     sPath = currentPath.replace(Util.rootPath,getString(R.string.internal_storage));
        // The SD check runs second, so on an SD path its label replaces any internal-storage
        // result.
        if (((Util.isSdPath(currentPath)) && (currentPath.contains(Util.getSdPath()))))    sPath = currentPath.replace(Util.getSdPath(),getString(R.string.external_storage));
        String [] commsplit = null;
        // If neither prefix matched, sPath stays null and the bar is left empty after the old
        // children are removed.
        if (sPath != null)  commsplit = sPath.split("/");
        ImageView ic = null;    TextView label = null;
        if (commsplit != null) {
            // The first segment decides the root icon and label and the absolute path stored as
            // stack[0].
            if (commsplit[0].equals(getString(R.string.internal_storage))) {
                ic = new ImageView(this);
                label = new TextView(this);
                ic.setImageResource(R.drawable.ic_internal_storage_android_black_24dp);
                label.setText(getString(R.string.internal_storage).toUpperCase());
                stack.add(Util.rootPath);
            } else if (commsplit[0].equals(getString(R.string.external_storage))) {
                ic = new ImageView(this);
                label = new TextView(this);
                ic.setImageResource(R.drawable.ic_sd_storage_black_24dp);
                label.setText(getString(R.string.external_storage).toUpperCase());
                stack.add(Util.getSdPath());
            } else if (commsplit[0].equals(getString(R.string.download_button))) {
                ic = new ImageView(this);
                label = new TextView(this);
                ic.setImageResource(R.drawable.ic_down_button);
                label.setText(getString(R.string.download_button).toUpperCase());
                stack.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString());
            }
            // With only the root segment, the root label is the current folder and is highlighted
            // in the dark text color.
            if(commsplit.length == 1) {
                Spannable spanString = new SpannableStringBuilder(label.getText());
                spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blackTextColor)), 0, label.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                label.setText(spanString);
            }
            ic.setLayoutParams(params);     label.setLayoutParams(params);
            // Tapping the root label lists the storage root, resets the depth to zero, and at once
            // trims the bar to its first two views, the root icon and label.
            label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentPath = stack.get(0);
                    showBrowser(currentPath);
                    page_stack = 0;
                    if (layout_path != null) {
                        int iCount = layout_path.getChildCount();
                        for (int i = iCount; i > 2; i--)
                            layout_path.removeViewAt(i - 1);
                    }
                }
            });

            layout_path.addView(ic);    layout_path.addView(label);

            for (int i = 1; i < commsplit.length; i++) {
                ImageView ic1 = new ImageView(this);
                TextView label1 = new TextView(this);

                ic1.setLayoutParams(params);
                label1.setLayoutParams(params);
                ic1.setImageResource(R.drawable.ic_navigate_next_grey_24dp);

                // The last segment is the current folder and is highlighted the same way as a lone
                // root label.
                if(i == commsplit.length-1){
                    Spannable spanString = new SpannableStringBuilder(commsplit[i]);
                    spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blackTextColor)), 0, commsplit[i].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    label1.setText(spanString);
                }else   label1.setText(commsplit[i]);

                // Each segment's path is the previous segment's path plus a separator and its own
                // name, so stack mirrors currentPath level by level.
                String newPath = stack.get(stack.size() - 1) + File.separator + commsplit[i];
                stack.add(newPath);
                // After the loop this equals the index of the last segment, which is the depth of
                // currentPath below the root.
                page_stack = i;
                final int findStack = i;
                // Tapping a middle segment jumps straight to that ancestor; the redraw in
                // showBrowser then recomputes page_stack from the new currentPath.
                label1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        currentPath = stack.get(findStack);
                        showBrowser(currentPath);
                    }
                });

                layout_path.addView(ic1);     layout_path.addView(label1);
            }
        }

        // The scroll is posted so it runs after the new children have been laid out, keeping the
        // deepest segment in view.
        mHander.post(new Runnable() {
            @Override
            public void run() {
                scrollview_pathcontainer.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            }
        });
    }

    /**
     * Builds the overflow popup, preloaded with the current hidden, sort and order settings. Its
     * listener acts on the numeric code of the chosen option and then closes the popup.
     */
    private void initiatePopupWindow() {
        OverflowCustomBrowser overflowCustomBrowser = new OverflowCustomBrowser(this);
        overflowCustomBrowser.setHideOption(hideOption);
        overflowCustomBrowser.setSortOption(sortBy);
        overflowCustomBrowser.setOrderOption(orderBy);
        View layout = overflowCustomBrowser.getPathSelectorView();
        popupOption = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        overflowCustomBrowser.setListener(new OverflowListener() {
            @Override
            public void onClick(int value) {
                switch (value) {

                    //new folder
                    case 1:
                        // On SD storage a folder can be created only after a tree uri has been
                        // granted; otherwise an error dialog is shown. The dialog is given 1 for
                        // SD paths and 0 for all others.
                        if(currentPath == null) return;
                        if(Util.isSdPath(currentPath)) {
                            if(Util.getStringPreferences(PathSelectActivity.this,"key_treeuri").isEmpty())
                                new CautionDialog(PathSelectActivity.this, R.string.error, R.string.writeexternal_error_allow).show();
                            else{
                                NewFolderDialog newFolderDialog = new NewFolderDialog(PathSelectActivity.this, R.string.newfolder, 1,currentPath);
                                newFolderDialog.setListener(new InputConfirmListener() {
                                    @Override
                                    public void refresh(final String newPath) {
                                        // scrollToName makes the reloaded listing scroll to the
                                        // new folder. The loop that follows scans info as it is
                                        // when refresh runs, and posts a 10 ms delayed scroll only
                                        // if the name is already there.
                                        scrollToName = newPath;
                                        showBrowser(currentPath);
                                        for(int i=0;i< info.size();i++){
                                            if(info.get(i).getName().toLowerCase().equals(newPath.toLowerCase())){
                                                final int index = i;
                                                mHander.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mRecyclerView.scrollToPosition(index);
                                                    }
                                                },10);
                                                break;
                                            }
                                        }
                                    }
                                });
                                newFolderDialog.show();
                            }
                        }else {
                            // Non-SD paths go straight to the dialog, passing 0 where the SD
                            // branch passes 1.
                            NewFolderDialog newFolderDialog = new NewFolderDialog(PathSelectActivity.this, R.string.newfolder, 0,currentPath);
                            newFolderDialog.setListener(new InputConfirmListener() {
                                @Override
                                public void refresh(final String newPath) {
                                    scrollToName = newPath;
                                    showBrowser(currentPath);
                                    for(int i=0;i< info.size();i++){
                                        if(info.get(i).getName().toLowerCase().equals(newPath.toLowerCase())){
                                            final int index = i;
                                            mHander.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mRecyclerView.scrollToPosition(index);
                                                }
                                            },10);
                                            break;
                                        }
                                    }
                                }
                            });
                            newFolderDialog.show();
                        }
                        break;

                    //new file
                    case 2 :
                        if(currentPath == null) return;
                        // The same tree uri check and dialog argument as for new folders.
                        if(Util.isSdPath(currentPath)) {
                            if(Util.getStringPreferences(PathSelectActivity.this,"key_treeuri").isEmpty())
                                new CautionDialog(PathSelectActivity.this,R.string.error,R.string.writeexternal_error_allow).show();
                            else{
                                NewFileDialog newFileDialog = new NewFileDialog(PathSelectActivity.this,1,currentPath);
                                newFileDialog.setListener(new InputConfirmListener() {
                                    @Override
                                    public void refresh(final String newPath) {
                                        // Scrolls to the new file by name, in the same way as the
                                        // folder case above.
                                        scrollToName = newPath;
                                        showBrowser(currentPath);
                                        for(int i=0;i< info.size();i++){
                                            if(info.get(i).getName().toLowerCase().equals(newPath.toLowerCase())){
                                                final int index = i;
                                                mHander.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mRecyclerView.scrollToPosition(index);
                                                    }
                                                },10);
                                                break;
                                            }
                                        }
                                    }
                                });
                                newFileDialog.show();
                            }
                        }else {
                            NewFileDialog newFileDialog = new NewFileDialog(PathSelectActivity.this,0,currentPath);
                            newFileDialog.setListener(new InputConfirmListener() {
                                @Override
                                public void refresh(final String newPath) {
                                    scrollToName = newPath;
                                    showBrowser(currentPath);
                                    for(int i=0;i< info.size();i++){
                                        if(info.get(i).getName().toLowerCase().equals(newPath.toLowerCase())){
                                            final int index = i;
                                            mHander.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mRecyclerView.scrollToPosition(index);
                                                }
                                            },10);
                                            break;
                                        }
                                    }
                                }
                            });
                            newFileDialog.show();
                        }
                        break;

                    //sort by name
                    case 9 :
                        // Choosing the active sort again flips the order; choosing a different
                        // sort switches to it in ascending order. For example, sortBy 2 with
                        // orderBy 1 becomes orderBy 2 when date is chosen again, and becomes
                        // sortBy 0 with orderBy 1 when name is chosen.
                        if(sortBy == 0){
                            if(orderBy == 1)    orderBy = 2;
                            else                orderBy = 1;
                        }else{
                            sortBy = 0;         orderBy = 1;
                        }
                        showBrowser(currentPath);
                        break;

                    //sort by size
                    case 11 :
                        if(sortBy == 1) {
                            if(orderBy == 1)    orderBy = 2;
                            else                orderBy = 1;
                        }else{
                            sortBy = 1;         orderBy = 1;
                        }
                        showBrowser(currentPath);
                        break;

                    //sort by date
                    case 10 :
                        if(sortBy == 2) {
                            if(orderBy == 1)    orderBy = 2;
                            else                orderBy = 1;
                        }else{
                            sortBy = 2;         orderBy = 1;
                        }
                        showBrowser(currentPath);
                        break;

                    //folders and files grouped
                    case 12 :
                        // Grouped mode: orderBy 1 lists folders then files, each A to Z; orderBy 2
                        // lists files then folders, each Z to A.
                        if(sortBy == 3){
                            if(orderBy == 1)    orderBy = 2;
                            else                orderBy = 1;
                        }else{
                            sortBy = 3;         orderBy = 1;
                        }
                        showBrowser(currentPath);
                        break;

                    //show hidden files
                    case 6:
                        // The toggle lasts only for this activity; the preference read in onCreate
                        // is not written back.
                        hideOption = !hideOption;
                        showBrowser(currentPath);
                        break;

                    //list style
                    case 20:
                        // List style is saved in MainActivity.layoutOption and in the
                        // "key_layoutoption" preference, and then applied to the current info
                        // without listing the folder again.
                        MainActivity.layoutOption = 2;
                        Util.setIntegerPreferences(PathSelectActivity.this, "key_layoutoption", 2);
                        adapter = new BrowserAdapter(PathSelectActivity.this,requestManager, info);
                        mLayoutManager = new LinearLayoutManager(PathSelectActivity.this);
                        mLayoutManager.setItemPrefetchEnabled(true);
                        mRecyclerView.setLayoutManager(mLayoutManager);
                        mRecyclerView.setAdapter(adapter);
                        break;

                    //grid style
                    case 19:
                        // Grid style is stored the same way, and its span count comes from the
                        // list's current width.
                        MainActivity.layoutOption = 1;
                        Util.setIntegerPreferences(PathSelectActivity.this, "key_layoutoption", 1);
                        adapter = new BrowserAdapter(PathSelectActivity.this,requestManager, info);
                        mLayoutManager = new GridLayoutManager(PathSelectActivity.this, Util.calculateSpanCount(PathSelectActivity.this,mRecyclerView.getWidth(),90));
                        mLayoutManager.setItemPrefetchEnabled(true);
                        mRecyclerView.setLayoutManager(mLayoutManager);
                        mRecyclerView.setAdapter(adapter);
                        break;
                }
                // Every option closes the popup once it has been handled.
                if (popupOption != null)    popupOption.dismiss();
            }
        });

        if(popupOption != null) {
            popupOption.setAnimationStyle(android.R.style.Animation_Dialog);
            popupOption.setFocusable(true);
            popupOption.setBackgroundDrawable(getDrawable(R.drawable.round_corner));
            popupOption.setElevation(10);
            // The focusable popup appears at the top end of the window with the dialog animation,
            // above the rounded background.
            popupOption.showAtLocation(layout, Gravity.END | Gravity.TOP, 0, 0);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // In grid mode, the rebuild waits for the next layout pass so that getWidth reports the
        // new size. The span count is then recomputed, and the listener removes itself so it runs
        // once per change.
        if (MainActivity.layoutOption == 1) {
            ViewTreeObserver vto =  mRecyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    adapter = new BrowserAdapter(PathSelectActivity.this, requestManager, info);
                    mLayoutManager = new GridLayoutManager(PathSelectActivity.this, Util.calculateSpanCount(PathSelectActivity.this,mRecyclerView.getWidth(),90));
                    mLayoutManager.setItemPrefetchEnabled(true);
                    mRecyclerView.setLayoutManager(mLayoutManager);
                    mRecyclerView.setAdapter(adapter);
                    vto.removeOnGlobalLayoutListener(this);
                }
            });
        }
    }
}
