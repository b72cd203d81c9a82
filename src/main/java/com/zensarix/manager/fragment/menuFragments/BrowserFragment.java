/*
 * Shows a folder tree or a media-type listing inside one tab, loading entries on a background
 * thread and showing them as a list or grid with search, multi-select and an overflow menu.
 * showBrowser and showOnlyApk fill the shared info list off the main thread and post the result
 * back through mHandler; getList scans one folder and sortList orders entries by the sortBy and
 * orderBy state. A long press starts multi-select, and its selection drives delete, copy, cut and
 * the overflow actions. Copy and cut store items in ClipboardUtil, and the paste button sends them
 * to ProgressDialog with the current folder as target. moveFolder, drawPathLayout and onBack keep
 * page_stack, the breadcrumb path stack and the tab title in step.
 */
package com.zensarix.manager.fragment.menuFragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.zensarix.manager.R;
import com.zensarix.manager.abstraction.AppInfo;
import com.zensarix.manager.abstraction.FileListInfo;
import com.zensarix.manager.activity.MainActivity;
import com.zensarix.manager.adapter.RecyclerView.BrowserAdapter;
import com.zensarix.manager.adapter.RecyclerView.ClipboardAdapter;
import com.zensarix.manager.adapter.RecyclerView.GoogleDriveAdapter;
import com.zensarix.manager.dialog.ArchiveDialog;
import com.zensarix.manager.dialog.BookmarkEditDialog;
import com.zensarix.manager.dialog.CautionDialog;
import com.zensarix.manager.dialog.ConfirmDialog;
import com.zensarix.manager.dialog.DetailDialog;
import com.zensarix.manager.dialog.NewFileDialog;
import com.zensarix.manager.dialog.NewFolderDialog;
import com.zensarix.manager.dialog.OpenWithDialog;
import com.zensarix.manager.dialog.ProgressDialog;
import com.zensarix.manager.listener.BackKeyListener;
import com.zensarix.manager.listener.ConfirmDialogListener;
import com.zensarix.manager.listener.InputConfirmListener;
import com.zensarix.manager.listener.OverflowListener;
import com.zensarix.manager.listener.RecyclerItemClickListener;
import com.zensarix.manager.listener.RefreshListener;
import com.zensarix.manager.util.AdsUtil;
import com.zensarix.manager.util.ClipboardUtil;
import com.zensarix.manager.util.DriveServiceHelper;
import com.zensarix.manager.util.GdriveClipboardUtil;
import com.zensarix.manager.util.TabUtil;
import com.zensarix.manager.util.Util;
import com.zensarix.manager.util.customview.AnimationUtil;
import com.zensarix.manager.util.customview.OverflowCustomBrowser;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * RefreshListener lets other parts report a removed path through refreshData. BackKeyListener
 * receives back presses once onResume registers this fragment with MainActivity.
 * View.OnClickListener handles the cut, copy and remove buttons of the multi-select submenu.
 */
public class BrowserFragment extends Fragment implements RefreshListener, BackKeyListener, View.OnClickListener {

    /**
     * storage picks the source: 1, 2 and 4 are folder trees read from disk, while 3, 5, 7 and 6
     * are media listings filtered by MIME type. scrollPosition keeps the last visible item of a
     * folder when a subfolder is opened, so moving back can scroll to it.
     */
    private int storage,scrollPosition = 0;
    private String prevPath;
    private Menu mMenu;
    /**
     * reqResume is set false after a file is handed to another app. The next onResume then skips
     * the reload that would rebuild the adapter and jump the list back to the top.
     */
    private Boolean isMultiSelect = false,isSearch = false,reqResume = true;
    private DrawerLayout drawerLayout;
    private RelativeLayout layout_submenu, layout_loading, layout_clipboard, layout_noitem;
    private LinearLayout layout_cut, layout_copy, layout_remove, layout_path;
    private TextView textView_mode, textView_selected;
    /**
     * info is the loaded listing. filter holds search matches, and whenever it is not empty, list
     * positions refer to it instead of info. Both hold the same FileListInfo objects, so a
     * selection flag set through one is seen in the other. tempInfo keeps a media listing while a
     * folder opened from it is shown.
     */
    private ArrayList<FileListInfo> info, filter, tempInfo;
    /**
     * Absolute path for each breadcrumb segment, rebuilt by drawPathLayout; index 0 is the storage
     * root and index i matches the i-th segment.
     */
    private ArrayList<String> stack;
    private RecyclerView recyclerView_list, recyclerView_clip;
    /**
     * layoutManager_list is replaced whenever the list is rebuilt. moveFolder casts it according
     * to MainActivity.layoutOption, so the two must agree.
     */
    private RecyclerView.LayoutManager layoutManager_list, layoutManager_clip;
    private HorizontalScrollView scrollview_pathcontainer;
    private SearchView searchView;
    private Button btn_paste, btn_clear;
    /**
     * Created in onCreate on the main thread, so everything posted to it runs there; the loader
     * threads use it to hand their results back to the views.
     */
    private Handler mHandler;
    /**
     * Daemon loader threads. Each new load replaces the field, and the result that showBrowser
     * posts is applied only while browerThread still points at the thread that produced it.
     */
    private Thread apkThread,browerThread;
    private BrowserAdapter adapter;
    private ClipboardAdapter clipboardAdapter;
    private GoogleDriveAdapter googleDriveAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RequestManager requestManager;
    private ConfirmDialog confirmDialog;
    /**
     * rootPath is the top of this tab's tree. currentPath is the folder on screen, and getList
     * overwrites it with each path it scans.
     */
    private String rootPath , currentPath = "";
    /**
     * page_stack is the depth below the root shown in the breadcrumb. sortBy and orderBy feed
     * sortList and start at name, ascending.
     */
    private int page_stack = 0 , sortBy = 0, orderBy = 1;
    private Boolean isShowApk = false;
    /**
     * Rebuilt on each overflow tap; dismissed after a handled option and in onResume.
     */
    private PopupWindow popupOption;
    /**
     * Static, so the hidden-file state is shared by all instances of this fragment. Each onCreate
     * reloads it from the key_showhide preference, and overflow option 6 flips it only in memory.
     */
    private static boolean hideOption;

    public BrowserFragment() {
    }

    /**
     * Fragment rooted at the default folder for the storage code; onCreate turns the code into
     * rootPath.
     */
    public static BrowserFragment newInstance(int storage) {
        BrowserFragment fragment = new BrowserFragment();
        Bundle b = new Bundle();
        b.putInt("storage", storage);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * With a path, onCreate uses it as both rootPath and the starting folder instead of the
     * default for the storage code.
     */
    public static BrowserFragment newInstance(int storage , String path) {
        BrowserFragment fragment = new BrowserFragment();
        Bundle b = new Bundle();
        b.putInt("storage", storage);
        b.putString("path",path);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            storage = getArguments().getInt("storage");
        }
        setHasOptionsMenu(true);
        // Arguments are read here without the null check above, so the fragment has to be created
        // through one of the newInstance factories, which both set them.
        if(getArguments().getString("path") == null) {
            // 1 = internal storage, 2 = sd card, 4 = downloads
            if (storage == 1) {
                rootPath = Util.rootPath;
            } else if (storage == 2) {
                rootPath = Util.getSdPath();
            }else  if (storage == 4) {
                rootPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
            }
            // For media codes 3, 5, 6 and 7 none of the branches sets rootPath, so it and
            // currentPath stay null. Later handlers test currentPath for null before using it.
            currentPath = rootPath;
        }else {
            currentPath = rootPath =  getArguments().getString("path");
        }
        tempInfo = new ArrayList<>();
        filter = new ArrayList<>();
        mHandler = new Handler();
        // One Glide request manager for this fragment, passed to every adapter created here.
        requestManager = Glide.with(getContext());
        hideOption = Util.getBooleanPreferences(getContext(),"key_showhide");
    }

    /**
     * Inflates and wires the views, including the clipboard drawer and the tap and long-press
     * handlers. The listing itself is first loaded in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_browser, container, false);

        recyclerView_list = (RecyclerView) view.findViewById(R.id.recycler_apklist);
        recyclerView_clip = (RecyclerView) view.findViewById(R.id.recycler_clipboard);
        drawerLayout = (DrawerLayout) view.findViewById(R.id.drawer_layout);
        // The drawer is transparent over the list and locked closed, so it cannot be swiped open.
        // It opens only from layout_clipboard, and the listener below unlocks it while it is open.
        drawerLayout.setScrimColor(Color.TRANSPARENT);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_layout);
        layout_cut = (LinearLayout) view.findViewById(R.id.layout_cut);
        layout_loading = (RelativeLayout) view.findViewById(R.id.apk_loading);
        layout_noitem = (RelativeLayout) view.findViewById(R.id.layout_noitem);
        layout_path = (LinearLayout) view.findViewById(R.id.layout_path);
        layout_submenu = (RelativeLayout) view.findViewById(R.id.layout_submenu);
        layout_copy = (LinearLayout) view.findViewById(R.id.layout_copy);
        layout_remove = (LinearLayout) view.findViewById(R.id.layout_remove);
        layout_clipboard = (RelativeLayout) view.findViewById(R.id.layout_clipboard);
        scrollview_pathcontainer = (HorizontalScrollView) view.findViewById(R.id.scrollview_path);
        textView_selected = (TextView) view.findViewById(R.id.textview_selectedcount);
        textView_mode = (TextView) view.findViewById(R.id.textView_mode);
        btn_clear = (Button) view.findViewById(R.id.btn_clear);
        btn_paste = (Button) view.findViewById(R.id.btn_paste);

        btn_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-scrolling layout manager stands in while the clipboard is emptied, and
                // layoutManager_clip is put back afterwards.
                recyclerView_clip.setLayoutManager(new LinearLayoutManager(getContext()) {
                    @Override
                    public boolean canScrollVertically() {
                        return false;
                    }
                });
                // Clears the local clipboard when it has items and the Drive clipboard is empty;
                // in every other case the Drive clipboard is cleared. The bar then fades out and
                // the drawer closes.
                if (!ClipboardUtil.getData().isEmpty() && GdriveClipboardUtil.getData().isEmpty()) {
                    ClipboardUtil.clear();
                } else {
                    GdriveClipboardUtil.clear();
                }
                recyclerView_clip.setLayoutManager(layoutManager_clip);
                AnimationUtil.onFadeAnimation(getContext(), layout_clipboard, false);
                drawerLayout.closeDrawer(GravityCompat.END);
            }
        });

        btn_paste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // media views (image, video, audio, document) and the APK list cannot be pasted into
                if(storage == 3 || storage == 5 || storage == 7 || storage == 6 || isShowApk) {
                    drawerLayout.closeDrawer(GravityCompat.END);
                    Util.showToast(getContext(),getString(R.string.cannotpaste));
                }else {
                    // On the SD card, writing needs a tree URI stored under key_treeuri. Without
                    // it the paste stops here and the clipboard keeps its items.
                    if(Util.isSdPath(currentPath) && Util.getStringPreferences(getContext(),"key_treeuri").isEmpty()){
                        drawerLayout.closeDrawer(GravityCompat.END);
                        Util.showToast(getContext(),getString(R.string.writeexternal_error_allow));
                        return;
                    }
                    // In cut mode the paste is refused if any clipped item already sits directly
                    // in the current folder. Example: cutting /a/x and pasting into /a stops here
                    // with a toast, and the clipboard is left as it was.
                    if(ClipboardUtil.getMode() == ClipboardUtil.CUT_MODE) {
                        for(int i = 0 ; i < ClipboardUtil.getData().size() ; i++){
                            File checkfile = new File (ClipboardUtil.getData().get(i).getPath());
                            if(checkfile.getParent().equals(currentPath)){
                                Util.showToast(getContext(),getContext().getString(R.string.cannotpaste));
                                drawerLayout.closeDrawer(GravityCompat.END);
                                return;
                            }
                        }
                    }
                    if (!ClipboardUtil.getData().isEmpty() || GdriveClipboardUtil.getData().isEmpty()) {
                        // The paths are copied into a new list first, because ClipboardUtil.clear
                        // runs before the intent is built. ProgressDialog gets action 1 with the
                        // copying title in copy mode and action 6 in cut mode.
                        ArrayList<String> list = new ArrayList<>();
                        for (int i = 0; i < ClipboardUtil.getData().size(); i++) {
                            list.add(ClipboardUtil.getData().get(i).getPath());
                        }
                        ClipboardUtil.clear();
                        AnimationUtil.onFadeAnimation(getContext(), layout_clipboard, false);
                        drawerLayout.closeDrawer(GravityCompat.END);
                        Intent i = new Intent(getContext(), ProgressDialog.class);
                        i.putExtra("multiSelected", list);
                        // The target folder is passed with a trailing separator, so /a/b becomes
                        // /a/b/.
                        i.putExtra("targetPath",currentPath + File.separator);
                        if (ClipboardUtil.getMode() == ClipboardUtil.COPY_MODE) {
                            i.putExtra("action", 1);
                            i.putExtra("titleId", R.string.copying_title);
                        } else if (ClipboardUtil.getMode() == ClipboardUtil.CUT_MODE) {
                            i.putExtra("action", 6);
                            i.putExtra("titleId", R.string.cut);
                        }
                        startActivity(i);
                    }else {
                        if(!ClipboardUtil.getData().isEmpty() || GdriveClipboardUtil.getData().isEmpty())
                            return;
                        AnimationUtil.onFadeAnimation(getContext(), layout_clipboard, false);
                        drawerLayout.closeDrawer(GravityCompat.END);
                        // Drive items go to ProgressDialog with action 8 for copy and 11 for cut.
                        // The Drive clipboard is emptied only after startActivity has been called
                        // with them.
                        Intent i = new Intent(getContext(), ProgressDialog.class);
                        i.putExtra("selectedGdrive",GdriveClipboardUtil.getData());
                        i.putExtra("targetPath",currentPath + File.separator);
                        if(GdriveClipboardUtil.getMode() == GdriveClipboardUtil.GDRIVE_COPY) {
                            i.putExtra("action", 8);
                            i.putExtra("titleId", R.string.copying_title);
                        } else if(GdriveClipboardUtil.getMode() == GdriveClipboardUtil.GDRIVE_CUT) {
                            i.putExtra("action", 11);
                            i.putExtra("titleId", R.string.cut);
                        }
                        startActivity(i);
                        GdriveClipboardUtil.clear();
                    }
                }
            }
        });
        // Tapping the clipboard bar toggles the end drawer that lists the clipped items.
        layout_clipboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(drawerLayout.isDrawerOpen(Gravity.END)) {
                    drawerLayout.closeDrawer(Gravity.END);
                }else {
                    drawerLayout.openDrawer(Gravity.END);
                }
            }
        });
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                // Unlocking while open lets the drawer be swiped shut; closing locks it again so
                // it cannot be swiped open.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Hides the empty-state view and stops the swipe spinner at once, leaving
                // layout_loading to show progress. It then reloads the folder or the APK list to
                // match isShowApk.
                if(layout_noitem.getVisibility() == View.VISIBLE)
                    layout_noitem.setVisibility(View.GONE);
                mSwipeRefreshLayout.setRefreshing(false);
                if(!isShowApk){
                    showBrowser(currentPath);
                }else {
                    showOnlyApk();
                }
            }
        });
        // All three share onClick below, which tells them apart by comparing the view reference.
        layout_cut.setOnClickListener(this);
        layout_copy.setOnClickListener(this);
        layout_remove.setOnClickListener(this);
        recyclerView_list.setHasFixedSize(true);
        recyclerView_clip.setHasFixedSize(true);
        // Vertical list for clipped items, kept in a field so btn_clear can restore it.
        layoutManager_clip = new LinearLayoutManager(getContext());
        layoutManager_clip.setItemPrefetchEnabled(true);
        recyclerView_clip.setLayoutManager(layoutManager_clip);
        // Handles taps and long presses on list items. Positions refer to filter when it has
        // entries and to info otherwise.
        recyclerView_list.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), recyclerView_list, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // RecyclerView uses -1 for no position, so a tap that does not resolve to an item
                // is ignored.
                if(position == -1)
                    return;
                if(!isMultiSelect) {
                    if (filter.isEmpty()) {
                        // Taps past the end of the list being shown are ignored.
                        if (position < info.size()) {
                            File file = new File(info.get(position).getPath());
                            if (file.isFile()) {
                                // Files open in another app. Clearing reqResume keeps the current
                                // listing and scroll position when the user comes back.
                                Util.openFileFromMime(getContext(), file);
                                reqResume = false;
                            } else if (file.isDirectory()) {
                                // Only media listings save the current listing in tempInfo before
                                // descending, because moveFolder(0) and the media breadcrumb
                                // restore it from there. Folder trees reload the parent from disk
                                // instead.
                                if(storage != 2 && storage != 1 && storage != 4) {
                                    if(tempInfo == null) {
                                        tempInfo =  new ArrayList<>();
                                    }else {
                                        tempInfo.clear();
                                    }
                                    tempInfo.addAll(info);
                                }
                                moveFolder(1, position);
                            }
                        }
                    } else {
                        if (position < filter.size()) {
                            File file = new File(filter.get(position).getPath());
                            if (file.isFile()) {
                                Util.openFileFromMime(getContext(), file);
                                reqResume = false;
                            } else if (file.isDirectory()) {
                                if(storage != 2 && storage != 1 && storage != 4){
                                    if(tempInfo == null) {
                                        tempInfo =  new ArrayList<>();
                                    }else {
                                        tempInfo.clear();
                                    }
                                    // The copy comes from info, not filter, so going back restores
                                    // the full listing even when the folder was opened from search
                                    // results.
                                    tempInfo.addAll(info);
                                }
                                // The filtered position is passed as it is; moveFolder maps it to
                                // info by path.
                                moveFolder(1, position);
                            }
                        }
                    }
                }else {
                    if (filter.isEmpty()) {
                        // In multi-select a tap flips the selected flag of the tapped item and
                        // redraws the whole list.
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
                            if (filter.get(i).isSelected() && info.size() > 0) {
                                if (isVerifyPath(info.get(0), filter.get(i))) {
                                    info.get(0).setSelected(true);
                                }
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                    // getSelectedCount counts info. Because filter holds the same objects,
                    // selections made in search results are counted too.
                    if (textView_selected != null) {
                        textView_selected.setText(getSelectedCount() + " " + getString(R.string.selected));
                    }
                }
            }

            @Override
            public void onLongItemClick(View view, int position) {
                // A long press only starts multi-select and does nothing once it is active. It
                // selects the pressed item, replaces the breadcrumb with the submenu, hides the
                // clipboard bar and shows the menu group hide.
                if(!isMultiSelect){
                    if(filter.isEmpty()) {
                        info.get(position).setSelected(true);
                    }else {
                        filter.get(position).setSelected(true);
                    }
                    scrollview_pathcontainer.setVisibility(View.GONE);
                    AnimationUtil.onFadeAnimation(getContext(),layout_submenu,true);
                    if(layout_clipboard.getVisibility() == View.VISIBLE){
                        layout_clipboard.setVisibility(View.GONE);
                    }
                    isMultiSelect = true;
                    mMenu.setGroupVisible(R.id.hide,true);
                    if (textView_selected != null) {
                        textView_selected.setText(getSelectedCount() + " " + getString(R.string.selected));
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        }));
        return view;
    }

    @Override
    public void onClick(View v) {
        if(v == layout_remove){
            // The list is final so the dialog listener below can read it. The SD-card check runs
            // before anything is collected. Nothing is deleted until the confirm dialog's positive
            // button starts ProgressDialog with action 2.
            final ArrayList<String> selected = new ArrayList<>();
            if(Util.isSdPath(currentPath) && Util.getStringPreferences(getContext(),"key_treeuri").isEmpty()){
                Util.showToast(getContext(),getString(R.string.writeexternal_error_allow));
                return;
            }
            // Selections are taken from filter while a search has matches and from info otherwise;
            // copy and cut use the same rule.
            if (filter.isEmpty()) {
                for (int i = 0; i < info.size(); i++) {
                    if (info.get(i).isSelected()) {
                        selected.add(info.get(i).getPath());
                    }
                }
            } else {
                for (int i = 0; i < filter.size(); i++) {
                    if (filter.get(i).isSelected()) {
                        selected.add(filter.get(i).getPath());
                    }
                }
            }
                if (!selected.isEmpty()) {
                    confirmDialog = new ConfirmDialog(getContext(),R.string.delete_title,R.string.delete_content);
                    confirmDialog.setDialogLisitener(new ConfirmDialogListener() {
                        @Override
                        public void onPositiveClick() {
                            Intent i = new Intent(getContext(), ProgressDialog.class);
                            i.putExtra("multiSelected", selected);
                            i.putExtra("action", 2);
                            i.putExtra("titleId", R.string.Removing_title);
                            startActivity(i);
                            confirmDialog.dismiss();
                        }
                        @Override
                        public void onNegativeClick() {
                            confirmDialog.dismiss();
                        }
                    });
                    confirmDialog.show();
                }else {
                    Util.showToast(getContext(), getString(R.string.notselectitem));
                }
        }else if(v == layout_copy){
            // Copy and cut differ only in the mode and title given to ClipboardUtil. Both empty
            // the Drive clipboard and the local one, then store the selection and its source
            // folder. Both then show the clipboard bar and leave multi-select with every item
            // deselected.
            ArrayList<FileListInfo> selected = new ArrayList<>();
            if (filter.isEmpty()) {
                for (int i = 0; i < info.size(); i++) {
                    if (info.get(i).isSelected()) {
                        selected.add(info.get(i));
                    }
                }
            } else {
                for (int i = 0; i < filter.size(); i++) {
                    if (filter.get(i).isSelected()) {
                        selected.add(filter.get(i));
                    }
                }
            }
            if(!selected.isEmpty()) {
                // Only one clipboard holds items at a time; refreshUI and the paste button pick
                // which one to use by checking which is empty.
                if (GdriveClipboardUtil.getData() != null) {
                    GdriveClipboardUtil.clear();
                }
                ClipboardUtil.clear();
                ClipboardUtil.setData(selected);
                ClipboardUtil.setTitlePath(currentPath);
                ClipboardUtil.setMode(ClipboardUtil.COPY_MODE);
                ClipboardUtil.setTitle(getString(R.string.fabCopy));
                textView_mode.setText(ClipboardUtil.getTitle());
                // The clipboard adapter is built once, with the application context, and later
                // copies only push the new list into it.
                if (clipboardAdapter != null) {
                    recyclerView_clip.setAdapter(clipboardAdapter);
                    clipboardAdapter.setFilter(ClipboardUtil.getData());
                } else {
                    clipboardAdapter = new ClipboardAdapter(getContext().getApplicationContext(), requestManager, ClipboardUtil.getData());
                    recyclerView_clip.setAdapter(clipboardAdapter);
                }
                // The submenu is hidden and the breadcrumb faded back in before the selections are
                // cleared and the menu group hide is hidden.
                if(layout_submenu.getVisibility() == View.VISIBLE)
                    layout_submenu.setVisibility(View.GONE);
                AnimationUtil.onFadeAnimation(getContext(),layout_clipboard,true);
                AnimationUtil.onFadeAnimation(getContext(),scrollview_pathcontainer,true);
                for (int i = 0; i < info.size(); i++) {
                    info.get(i).setSelected(false);
                }
                if (!filter.isEmpty()) {
                    for (int i = 0; i < filter.size(); i++) {
                        filter.get(i).setSelected(false);
                    }
                }
                isMultiSelect = false;
                adapter.notifyDataSetChanged();
                if (mMenu != null)
                    mMenu.setGroupVisible(R.id.hide, false);
            }else {
                Util.showToast(getContext(), getString(R.string.notselectitem));
            }
        }else if(v == layout_cut){
            // Same steps as copy, but with CUT_MODE, which the paste button checks before moving
            // items.
            ArrayList<FileListInfo> selected = new ArrayList<>();
            if (filter.isEmpty()) {
                for (int i = 0; i < info.size(); i++) {
                    if (info.get(i).isSelected()) {
                        selected.add(info.get(i));
                    }
                }
            } else {
                for (int i = 0; i < filter.size(); i++) {
                    if (filter.get(i).isSelected()) {
                        selected.add(filter.get(i));
                    }
                }
            }
            if(!selected.isEmpty()) {
                if (GdriveClipboardUtil.getData() != null) {
                    GdriveClipboardUtil.clear();
                }
                ClipboardUtil.clear();
                ClipboardUtil.setData(selected);
                ClipboardUtil.setTitlePath(currentPath);
                ClipboardUtil.setMode(ClipboardUtil.CUT_MODE);
                ClipboardUtil.setTitle(getString(R.string.cut));
                textView_mode.setText(ClipboardUtil.getTitle());
                if (clipboardAdapter != null) {
                    recyclerView_clip.setAdapter(clipboardAdapter);
                    clipboardAdapter.setFilter(ClipboardUtil.getData());
                } else {
                    clipboardAdapter = new ClipboardAdapter(getContext().getApplicationContext(), requestManager, ClipboardUtil.getData());
                    recyclerView_clip.setAdapter(clipboardAdapter);
                }
                if(layout_submenu.getVisibility() == View.VISIBLE)
                    layout_submenu.setVisibility(View.GONE);
                AnimationUtil.onFadeAnimation(getContext(),layout_clipboard,true);
                AnimationUtil.onFadeAnimation(getContext(),scrollview_pathcontainer,true);
                for (int i = 0; i < info.size(); i++) {
                    info.get(i).setSelected(false);
                }
                if (!filter.isEmpty()) {
                    for (int i = 0; i < filter.size(); i++) {
                        filter.get(i).setSelected(false);
                    }
                }
                adapter.notifyDataSetChanged();
                isMultiSelect = false;
                if(mMenu != null)
                    mMenu.setGroupVisible(R.id.hide,false);
            }else {
                Util.showToast(getContext(), getString(R.string.notselectitem));
            }
        }
    }
    /**
     * Registers the fragment as MainActivity's back listener on every resume and closes any
     * overflow popup. After a file was opened, the flag is reset and the listing kept. Otherwise
     * the folder is reloaded and refreshUI resets the clipboard bar and menus.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setOnBackListener(this);
        if(popupOption != null){
            popupOption.dismiss();
        }
        if(!reqResume){
            reqResume = true;
            return;
        }
        showBrowser(currentPath);
        refreshUI();
    }
    @Override
    public void onDestroy() {
        // Each teardown step checks for null first.
        super.onDestroy();
        // Before the adapters are torn down, the list is given a new non-scrolling layout manager
        // of the kind set by layoutOption.
        if (MainActivity.layoutOption == 1) {
            recyclerView_list.setLayoutManager(new GridLayoutManager(getContext(), Util.calculateSpanCount(getContext(),recyclerView_list.getWidth(),90)) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            });
        } else {
            recyclerView_list.setLayoutManager(new LinearLayoutManager(getContext()) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            });
        }
        // An ad is requested through AdsUtil with the application context each time the fragment
        // is destroyed.
        if (getActivity() != null)
            AdsUtil.onShowAds(getActivity().getApplicationContext());
        if(confirmDialog != null)
            confirmDialog.dismiss();
        if(adapter != null)
            adapter.onDestroy();
        if(clipboardAdapter != null)
            clipboardAdapter.onDestroy();
        if(googleDriveAdapter != null)
            googleDriveAdapter.onDestroy();
        // Each loader gets at most 10 ms to finish. Being daemon threads, any still running are
        // not waited on further, and the fields are cleared.
        if (browerThread != null) {
            if(browerThread.isAlive()) {
                try {
                    browerThread.join(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            browerThread = null;
        }
        if (apkThread != null) {
            if(apkThread.isAlive()) {
                try {
                    apkThread.join(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            apkThread = null;
        }
    }

    // 1 = single file, 2 = multiple files, 3 = single folder, 4 = multiple folders, 5 = files and folders, 0 = nothing
    private int getSelectOption(){
        // Counts only selected entries in info. An entry that is neither a file nor a directory on
        // disk, such as one removed since listing, is counted as neither. Example: two files and
        // no folder give 2, one file and one folder give 5, and nothing selected gives 0.
        int select_file = 0 , select_folder = 0;
        for(int i = 0 ; i < info.size() ; i++) {
            if (info.get(i).isSelected()) {
                File file = new File(info.get(i).getPath());
                if(file.isDirectory()){
                    select_folder++;
                }else if (file.isFile()) {
                    select_file++;
                }
            }
        }
        if(select_file > 1 && select_folder == 0){
                return 2;
        }else if(select_file > 0 && select_folder > 0){
                return 5;
        }else if(select_file == 0 && select_folder > 1){
                return 4;
        }else if(select_file == 0 && select_folder == 1){
                return  3;
        }else if(select_folder == 0 && select_file == 1){
                return 1;
        }else {
                return 0;
        }
    }

    /**
     * Builds a new overflow popup on each tap. It is configured by the selection kind, APK mode,
     * hidden-file state, current sort and whether this is a folder tree. The favorite option is
     * turned on only for option 3, exactly one folder.
     */
    private void initiatePopupWindow(){
        OverflowCustomBrowser customBrowser = new OverflowCustomBrowser(getActivity());
        int option = getSelectOption();
        customBrowser.setMenuOption(option);
        customBrowser.setApkOption(isShowApk);
        customBrowser.setHideOption(hideOption);
        customBrowser.setSortOption(sortBy);
        customBrowser.setOrderOption(orderBy);
        if(storage == 1 || storage == 2 || storage == 4) {
            customBrowser.setStorageOption(true);
        }else {
            customBrowser.setStorageOption(false);
        }
        if(option == 3){
            customBrowser.setFavoriteOption(true);
        }
        View contentView = customBrowser.getBrowserView();
        popupOption = new PopupWindow(contentView,ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.WRAP_CONTENT);
        // Each id maps to one action on the selection in info. Handled ids end by dismissing the
        // popup, but the early returns for a null path or a missing SD tree URI leave it open.
        customBrowser.setListener(new OverflowListener() {
            @Override
            public void onClick(int id) {
                int i = 0;
                switch (id){
                    case 7: // toggle APK-only view
                        isShowApk = !isShowApk;
                        if(!isShowApk) {
                            showBrowser(currentPath);
                        } else {
                            showOnlyApk();
                        }
                        break;
                    case 8: // properties
                        // Selected paths from info decide the dialog. None describes the current
                        // folder, or names the media type as its path. One shows that item's name
                        // and date. Several show only the current folder path.
                        ArrayList<String> detailData = new ArrayList<>();
                        for (int j = 0; j < info.size(); j++) {
                            if (info.get(j).isSelected()) {
                                detailData.add(info.get(j).getPath());
                            }
                        }
                        DetailDialog detailDialog = new DetailDialog(getContext(),1,detailData);
                        if(detailData.size() == 0) {
                            detailDialog.setSelecteOption(0);
                            detailDialog.setNonSelect(info);
                            if(currentPath != null) {
                                File file = new File(currentPath);
                                detailDialog.setModifiedDate(Util.getDate(file.lastModified()));
                                detailDialog.setName(file.getName());
                            }
                            if(storage == 1){
                                detailDialog.setPath(currentPath);
                            }else if(storage == 2 || storage == 4){
                                detailDialog.setPath(currentPath);
                            } else if(storage == 6){
                                detailDialog.setPath(getString(R.string.document_button));
                            }else if(storage == 3){
                                detailDialog.setPath(getString(R.string.image_button));
                            }else if(storage == 5){
                                detailDialog.setPath(getString(R.string.video_button));
                            }else if(storage == 7){
                                detailDialog.setPath(getString(R.string.audio_button));
                            }
                        }else if(detailData.size() == 1) {
                            detailDialog.setSelecteOption(1);
                            detailDialog.setPath(currentPath);
                            File file = new File(detailData.get(0));
                            detailDialog.setModifiedDate(Util.getDate(file.lastModified()));
                            detailDialog.setName(file.getName());
                        }else if(detailData.size() > 1){
                            detailDialog.setSelecteOption(2);
                            detailDialog.setPath(currentPath);
                        }
                        detailDialog.show();
                        break;
                    case 4: // rename
                        if(currentPath == null) return;
                        if(Util.isSdPath(currentPath) && Util.getStringPreferences(getContext(),"key_treeuri").isEmpty()){
                            CautionDialog cautionDialog = new CautionDialog(getContext(),R.string.error,R.string.writeexternal_error_allow);
                            cautionDialog.show();
                            return;
                        }
                        // With several items selected the loop keeps the last one, so only that
                        // item is offered for renaming; with none selected, no dialog opens.
                        File rename = null;
                        for (i = 0; i < info.size(); i++) {
                            if (info.get(i).isSelected()) {
                                rename = new File(info.get(i).getPath());
                            }
                        }
                        if(rename != null) {
                            NewFolderDialog renameDialog;
                            // NewFolderDialog and NewFileDialog take 1 as their mode argument on
                            // the SD card and 0 elsewhere, matching the tree-URI check above.
                            if (Util.isSdPath(currentPath)) {
                                renameDialog = new NewFolderDialog(getContext(), R.string.rename, 1, rename);
                            } else {
                                renameDialog = new NewFolderDialog(getContext(), R.string.rename, 0, rename);
                            }
                            renameDialog.setListener(new InputConfirmListener() {
                                @Override
                                public void refresh(String path) {
                                    // After a rename the list is reloaded in whichever mode is
                                    // active, APK list or folder.
                                    if(isShowApk){
                                        showOnlyApk();
                                    }else {
                                        showBrowser(currentPath);
                                    }
                                }
                            });
                            renameDialog.show();
                        }
                        break;
                    case 2: // new file
                        if(currentPath == null) return;
                        if(Util.isSdPath(currentPath) && Util.getStringPreferences(getContext(),"key_treeuri").isEmpty()){
                            CautionDialog cautionDialog = new CautionDialog(getContext(),R.string.error,R.string.writeexternal_error_allow);
                            cautionDialog.show();
                            return;
                        }
                        NewFileDialog newFileDialog;
                        if(Util.isSdPath(currentPath)){
                            newFileDialog = new NewFileDialog(getContext() ,  1 , currentPath);
                        }else {
                             newFileDialog = new NewFileDialog(getContext() ,  0 , currentPath);
                        }
                        newFileDialog.setListener(new InputConfirmListener() {
                            @Override
                            public void refresh(String path) {
                                showBrowser(currentPath);
                            }
                        });
                        newFileDialog.show();
                        break;
                    case 1: // new folder
                        if(currentPath == null) return;
                        if(Util.isSdPath(currentPath) && Util.getStringPreferences(getContext(),"key_treeuri").isEmpty()){
                            CautionDialog cautionDialog = new CautionDialog(getContext(),R.string.error,R.string.writeexternal_error_allow);
                            cautionDialog.show();
                            return;
                        }
                        NewFolderDialog folderDialog;
                        if(Util.isSdPath(currentPath)){
                            folderDialog = new NewFolderDialog(getContext(),R.string.newfolder,1,currentPath);
                        }else {
                            folderDialog = new NewFolderDialog(getContext(),R.string.newfolder,0,currentPath);
                        }
                        folderDialog.setListener(new InputConfirmListener() {
                            @Override
                            public void refresh(String path) {
                                showBrowser(currentPath);
                            }
                        });
                        folderDialog.show();
                        break;
                    case 3: // share
                        // One selected path is shared with shareFile and several with
                        // shareMultipleFile; with nothing selected, no share starts.
                        ArrayList<String> share = new ArrayList<>();
                        for (i = 0; i < info.size(); i++) {
                            if (info.get(i).isSelected()) {
                                share.add(info.get(i).getPath());
                            }
                        }
                        if(!share.isEmpty() && share.size() > 1){
                            Util.shareMultipleFile(getContext(),share);
                        }else if(!share.isEmpty() && share.size() == 1){
                            Util.shareFile(getContext(),share.get(0));
                        }
                        break;
                    case 6: // toggle showing hidden files
                        // getList reads hideOption, so the flip takes effect on the reload that
                        // follows.
                        hideOption = !hideOption;
                        if (!isShowApk)
                            showBrowser(currentPath);
                        else
                            showOnlyApk();
                        break;
                    case 5: // hide or unhide the selected items by toggling the leading dot
                        if(currentPath != null && Util.isSdPath(currentPath) && Util.getStringPreferences(getContext(),"key_treeuri").isEmpty()){
                            CautionDialog cautionDialog = new CautionDialog(getContext(),R.string.error,R.string.writeexternal_error_allow);
                            cautionDialog.show();
                            return;
                        }
                        // renamed stays true only if every rename succeeds. A failure shows one
                        // toast, and the remaining items are still tried. Example: .config becomes
                        // config and notes becomes .notes in the same folder.
                        boolean renamed = true;
                        for (i = 0; i < info.size(); i++) {
                            if (info.get(i).isSelected()) {
                                File file = new File(info.get(i).getPath());
                                File newFile;
                                if (file.getName().startsWith(".")) {
                                    newFile = new File(file.getParent() + File.separator + file.getName().substring(1));
                                } else {
                                    newFile = new File(file.getParent() + File.separator + "." + file.getName());
                                }
                                // The SD card is written through the stored tree URI, as in NewFolderDialog.
                                boolean viaTree = Util.isSdPath(file.getPath()) && !Util.getStringPreferences(getContext(), "key_treeuri").isEmpty();
                                // The document rename takes only the new name, while File.renameTo
                                // takes the whole new path; a false result from either marks the
                                // batch as failed.
                                if (viaTree ? !Util.getDocumentFromFilePath(getContext(), file.getPath()).renameTo(newFile.getName()) : !file.renameTo(newFile)) {
                                    renamed = false;
                                }
                            }
                        }
                        if (!renamed) {
                            Util.showToast(getContext(), getString(R.string.fail_title));
                        }
                        if (!isShowApk)
                            showBrowser(currentPath);
                        else
                            showOnlyApk();
                        break;
                    case 20: // list layout
                        // Switching layout saves layoutOption to preferences and rebuilds the
                        // adapter over info with a new layout manager. The grid span count comes
                        // from the list's current width.
                        MainActivity.layoutOption = 2;
                        Util.setIntegerPreferences(getContext(),"key_layoutoption",MainActivity.layoutOption);
                        adapter = new BrowserAdapter(getContext(),requestManager,info);
                        layoutManager_list = new LinearLayoutManager(getContext());
                        layoutManager_list.setItemPrefetchEnabled(true);
                        recyclerView_list.setLayoutManager(layoutManager_list);
                        recyclerView_list.setAdapter(adapter);
                        break;
                    case 19: // grid layout
                        MainActivity.layoutOption = 1;
                        Util.setIntegerPreferences(getContext(),"key_layoutoption",MainActivity.layoutOption);
                        adapter = new BrowserAdapter(getContext(),requestManager,info);
                        layoutManager_list = new GridLayoutManager(getContext(),Util.calculateSpanCount(getContext(),recyclerView_list.getWidth(),90));
                        layoutManager_list.setItemPrefetchEnabled(true);
                        recyclerView_list.setLayoutManager(layoutManager_list);
                        recyclerView_list.setAdapter(adapter);
                        break;
                    case 9: // sort by name
                        // Choosing the active sort key again flips orderBy between 1 and 2, while
                        // choosing another key switches to it in ascending order. Example: from
                        // name ascending, tapping name gives descending, and then tapping size
                        // gives size ascending. In APK mode the APK list is reloaded instead of
                        // resorted.
                        if (sortBy == 0) {
                            if(orderBy ==  1)
                                orderBy = 2;
                            else
                                orderBy =  1;
                        }else {
                            sortBy = 0;
                            orderBy = 1;
                        }
                        if(!isShowApk) {
                            info = sortList(info);
                            adapter.setFilter(info);
                        }else {
                            showOnlyApk();
                        }
                        break;
                    case 11: // sort by size
                        if (sortBy == 1) {
                            if(orderBy == 1)
                                orderBy = 2;
                            else
                                orderBy =  1;
                        }else  {
                            sortBy = 1;
                            orderBy = 1;
                        }
                        if(!isShowApk) {
                            info = sortList(info);
                            adapter.setFilter(info);
                        }else {
                            showOnlyApk();
                        }
                        break;
                    case 10: // sort by date
                        if (sortBy == 2) {
                            if(orderBy ==  1)
                                orderBy = 2;
                            else
                                orderBy =  1;
                        }else  {
                            sortBy = 2;
                            orderBy = 1;
                        }
                        if(!isShowApk) {
                            info = sortList(info);
                            adapter.setFilter(info);
                        }else {
                            showOnlyApk();
                        }
                        break;
                    case 12: // sort by type
                        if (sortBy == 3) {
                            if(orderBy ==  1)
                                orderBy = 2;
                            else
                                orderBy =  1;
                        }else  {
                            sortBy = 3;
                            orderBy = 1;
                        }
                        if(!isShowApk) {
                            info = sortList(info);
                            adapter.setFilter(info);
                        }else {
                            showOnlyApk();
                        }
                        break;
                    case 13: // add bookmark
                        // The first selected entry becomes the bookmark, using its name and path.
                        for (int j = 0; j < info.size(); j++) {
                            if (info.get(j).isSelected()) {
                                i = j;
                                break;
                            }
                        }
                        BookmarkEditDialog editDialog = new BookmarkEditDialog(getContext(),1,info.get(i).getName(),info.get(i).getPath(),null);
                        editDialog.setListener(new ConfirmDialogListener() {
                            @Override
                            public void onPositiveClick() {
                                refreshUI();
                            }

                            @Override
                            public void onNegativeClick() {
                            }
                        });
                        editDialog.show();
                        break;
                    case 14: // archive
                        // ArchiveDialog receives the current folder and the selected paths.
                        ArrayList<String> archiveData = new ArrayList<>();
                        for (i = 0; i < info.size(); i++) {
                            if (info.get(i).isSelected()) {
                                archiveData.add(info.get(i).getPath());
                            }
                        }
                        Intent j = new Intent(getContext(), ArchiveDialog.class);
                        j.putExtra("path", currentPath);
                        j.putExtra("data", archiveData);
                        startActivity(j);
                        break;
                    case 18: // open with
                        // Only the first selected entry is opened with OpenWithDialog.
                        for (i = 0; i < info.size(); i++) {
                            if (info.get(i).isSelected()) {
                                Intent k = new Intent(getContext(), OpenWithDialog.class);
                                k.putExtra("path", info.get(i).getPath());
                                startActivity(k);
                                break;
                            }
                        }
                        break;
                    default:
                        break;
                }
                if (popupOption != null) {
                    popupOption.dismiss();
                }
            }
        });
        if(popupOption != null){
            // With a background drawable and focus set, touches outside the popup and the back key
            // dismiss it. It appears at the top end corner of the window.
            popupOption.setAnimationStyle(android.R.style.Animation_Dialog);
            popupOption.setFocusable(true);
            popupOption.setBackgroundDrawable(getContext().getDrawable(R.drawable.round_corner));
            popupOption.setElevation(10);
            popupOption.showAtLocation(contentView,Gravity.TOP | Gravity.END,0,0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()){
            case R.id.overflow_menu:
                initiatePopupWindow();
                return true;
            case R.id.allselect:
                // Select-all works as a toggle on the active list. If any item is selected, all
                // are cleared; only when none is selected are all selected. Example: one of five
                // selected leads to none selected.
                if(filter.isEmpty()) {
                    boolean select_all = false;
                    for (int i = 0; i < info.size(); i++) {
                        if (info.get(i).isSelected()) {
                            select_all = true;
                        }
                    }
                    if (select_all) {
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
                    boolean select_all = false;
                    for(int i = 0 ; i < filter.size() ; i++){
                        if(filter.get(i).isSelected()){
                            select_all = true;
                        }
                    }
                    if (select_all) {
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
                if(textView_selected != null) {
                    textView_selected.setText(getSelectedCount() + " " + getString(R.string.selected));
                }
                return true;
            case R.id.cancel:
                // Cancel leaves multi-select. It clears the selections, hides the submenu, and
                // restores the breadcrumb and the menu. It shows the clipboard bar again if either
                // clipboard has items.
                for (int i = 0; i < info.size(); i++) {
                    info.get(i).setSelected(false);
                }
                if(filter.isEmpty()) {
                    for (int i = 0; i < filter.size(); i++) {
                        filter.get(i).setSelected(false);
                    }
                }
                if(layout_submenu.getVisibility() == View.VISIBLE)
                    layout_submenu.setVisibility(View.GONE);
                AnimationUtil.onFadeAnimation(getContext(),scrollview_pathcontainer,true);
                isMultiSelect = false;
                adapter.notifyDataSetChanged();
                mMenu.setGroupVisible(R.id.hide,false);
                if(!ClipboardUtil.getData().isEmpty() || !GdriveClipboardUtil.getData().isEmpty()){
                    AnimationUtil.onFadeAnimation(getContext(),layout_clipboard,true);
                }
                adapter.notifyDataSetChanged();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // mMenu is kept so the multi-select handlers can later show and hide the group hide.
        mMenu = menu;
        inflater.inflate(R.menu.menu_apklist, menu);
        final MenuItem search = menu.findItem(R.id.app_bar_search);

        searchView = (SearchView) search.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Each keystroke rebuilds filter from info by case-insensitive substring and shows
                // the empty-state view when nothing matches. Example: the query DOC matches
                // report.docx. An empty query returns info itself and empties filter, so taps map
                // to info again.
                ArrayList<FileListInfo> result = getFilter(s);
                adapter.setFilter(result);
                if (!result.isEmpty()) {
                    layout_noitem.setVisibility(View.GONE);
                } else {
                    layout_noitem.setVisibility(View.VISIBLE);
                }
                if(s.isEmpty() && !info.isEmpty()) {
                    layout_noitem.setVisibility(View.GONE);
                }
                return false;
            }
        });
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchView.startAnimation(AnimationUtils.loadAnimation(getContext(),android.R.anim.slide_in_left));
                // While search is open the multi-select actions are hidden; closing search
                // restores them.
                isSearch = true;
                if (!info.isEmpty()) {
                    layout_noitem.setVisibility(View.GONE);
                } else {
                    layout_noitem.setVisibility(View.VISIBLE);
                }
                if(isMultiSelect) {
                    mMenu.setGroupVisible(R.id.hide, false);
                }
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing search empties filter so list positions refer to info again, and shows
                // the full listing.
                isSearch = false;
                filter.clear();
                adapter.setFilter(info);
                if(isMultiSelect) {
                    mMenu.setGroupVisible(R.id.hide, true);
                }
                return false;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Scans one folder synchronously and returns its entries sorted. It is called from the browser
     * thread and from moveFolder on the main thread. As side effects it empties info and sets
     * currentPath, but the caller assigns the returned list.
     */
    private ArrayList<FileListInfo> getList(String path) {
        if(isSearch){
            // The search view may only be touched on the main thread, so its collapse is posted.
            // isSearch is cleared at once so later calls do not post again.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    searchView.onActionViewCollapsed();
                }
            });
            isSearch = false;
        }
        if(info == null){
            info = new ArrayList<>();
        }
        if(!info.isEmpty()){
            info.clear();
        }
        currentPath = path;
        ArrayList<FileListInfo> data = new ArrayList<>();
        File fList = new File(path);
        // listFiles returns null when the path is not a readable directory; then no entries are
        // added and an empty list is returned.
        File[] lists = fList.listFiles();
        if (lists != null) {
            for (int i = 0; i < lists.length; i++) {
                FileListInfo temp = new FileListInfo();
                File file = lists[i];
                // Names starting with a dot are skipped unless hideOption is true. Example:
                // .nomedia is listed only while hidden files are shown.
                if(hideOption || !file.getName().startsWith(".")) {
                    if (file.isDirectory()) {
                        // Folders appear only in folder-tree modes 1, 2 and 4. Media modes list
                        // files only, so subfolders are never shown there.
                        if (storage == 2 || storage == 1 || storage == 4) {
                            temp.setName(file.getName());
                            temp.setPath(file.getAbsolutePath());
                            temp.setIcon(Util.getCenterFolder(getContext(),storage,file.getPath()));
                            // For folders the type line reads the folder label and modified date;
                            // for files it reads size and date.
                            temp.setType(getString(R.string.folder) + " / " + Util.getDate(file.lastModified()));
                            temp.setDate(file.lastModified());
                            temp.setSize(file.length());
                            temp.setDirectory(true);
                            data.add(temp);
                        }
                    } else if (file.isFile()) {
                        if (storage == 2 || storage == 1 || storage == 4) {
                            temp.setName(file.getName());
                            temp.setPath(file.getAbsolutePath());
                            temp.setIcon(null);
                            temp.setType(Util.getFileSize(file.length()) + " / " + Util.getDate(file.lastModified()));
                            temp.setDate(file.lastModified());
                            temp.setSize(file.length());
                            temp.setDirectory(false);
                            data.add(temp);
                        } else if (storage == 3) {
                            // Media modes keep a file only if its MIME type starts with the
                            // matching prefix: image/ for 3, video/ for 5 and audio/ for 7.
                            if (Util.getFileMimeType(file).startsWith("image/")) {
                                temp.setName(file.getName());
                                temp.setPath(file.getAbsolutePath());
                                temp.setIcon(null);
                                temp.setType(Util.getFileSize(file.length()) + " / " + Util.getDate(file.lastModified()));
                                temp.setDate(file.lastModified());
                                temp.setSize(file.length());
                                temp.setDirectory(false);
                                data.add(temp);
                            }
                        } else if (storage == 5) {
                            if (Util.getFileMimeType(file).startsWith("video/")) {
                                temp.setName(file.getName());
                                temp.setPath(file.getAbsolutePath());
                                temp.setIcon(null);
                                temp.setType(Util.getFileSize(file.length()) + " / " + Util.getDate(file.lastModified()));
                                temp.setDate(file.lastModified());
                                temp.setSize(file.length());
                                temp.setDirectory(false);
                                data.add(temp);
                            }
                        } else if (storage == 7) {
                            if (Util.getFileMimeType(file).startsWith("audio/")) {
                                temp.setName(file.getName());
                                temp.setPath(file.getAbsolutePath());
                                temp.setIcon(null);
                                temp.setType(Util.getFileSize(file.length()) + " / " + Util.getDate(file.lastModified()));
                                temp.setDate(file.lastModified());
                                temp.setSize(file.length());
                                temp.setDirectory(false);
                                data.add(temp);
                            }
                        } else if (storage == 6) {
                            // Document mode scans Util.mimeTypes and stops at the first prefix
                            // that matches the file's MIME type. flag ends true on a match and
                            // false if none matches.
                            int k = 0;
                            boolean flag = true;
                            while(k < Util.mimeTypes.length){
                                if (!Util.getFileMimeType(file).startsWith(Util.mimeTypes[k])) {
                                    flag = false;
                                }else {
                                    flag = true;
                                }
                                if(!flag){
                                    k++;
                                    continue;
                                }
                                break;
                            }
                            if(flag){
                                temp.setName(file.getName());
                                temp.setPath(file.getAbsolutePath());
                                temp.setIcon(null);
                                temp.setType(Util.getFileSize(file.length()) + " / " + Util.getDate(file.lastModified()));
                                temp.setDate(file.lastModified());
                                temp.setSize(file.length());
                                temp.setDirectory(false);
                                data.add(temp);
                            }
                        } else {
                            // Other storage codes keep every file.
                            temp.setName(file.getName());
                            temp.setPath(file.getAbsolutePath());
                            temp.setIcon(null);
                            temp.setType(Util.getFileSize(file.length()) + " / " + Util.getDate(file.lastModified()));
                            temp.setDate(file.lastModified());
                            temp.setSize(file.length());
                            temp.setDirectory(false);
                            data.add(temp);
                        }
                    }
                }
            }
        }
        return sortList(data);
    }

    /**
     * Reuses the filter list: clears it, then collects the info entries whose lower-cased name
     * contains the lower-cased query. These are the same objects as in info.
     */
    private ArrayList<FileListInfo> getFilter(String param) {
        if(filter == null){
            filter = new ArrayList<>();
        }
        if(!filter.isEmpty()){
            filter.clear();
        }
        if(!param.isEmpty()){
            for(int i = 0; i < info.size() ; i++){
                if(info.get(i).getName().toLowerCase().contains(param.toLowerCase())){
                    filter.add(info.get(i));
                }
            }
            if(filter.isEmpty()){
                for (int i = 0 ; i < info.size() ; i++){
                    if(info.get(i).getName().toLowerCase().contains(param.toLowerCase())){
                        filter.add(info.get(i));
                    }
                }
            }
        }else {
            filter.clear();
            return info;
        }
        return filter;
    }

    /**
     * Compares display names only, so entries with the same name count as a match regardless of
     * folder.
     */
    private boolean isVerifyPath(FileListInfo main, FileListInfo filter) {
        if (main.getName().equals(filter.getName())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Called through RefreshListener with a removed path. It removes the first entry with exactly
     * that path from the list on screen, which is filter while searching and info otherwise, and
     * passes that list to the adapter. While searching, info keeps the entry.
     */
    @Override
    public void refreshData(String obj) {
        if(filter.isEmpty()) {
            for (int i = 0; i < info.size(); i++) {
                if (info.get(i).getPath().equals(obj)) {
                    info.remove(i);
                    break;
                }
            }
            adapter.setFilter(info);
        }else {
            for (int i = 0; i < filter.size(); i++) {
                if (filter.get(i).getPath().equals(obj)) {
                    filter.remove(i);
                    break;
                }
            }
            adapter.setFilter(filter);
        }
    }

    /**
     * Back undoes one layer per press, in this order: close the clipboard drawer, close search,
     * leave multi-select, move to the parent folder. At the root it clears itself as
     * MainActivity's back listener.
     */
    @Override
    public void onBack() {
        if(drawerLayout.isDrawerOpen(Gravity.END)){
            drawerLayout.closeDrawer(Gravity.END);
        }else {
            if(isSearch){
                searchView.onActionViewCollapsed();
                isSearch = false;
                adapter.setFilter(info);
            }else {
                if(isMultiSelect){
                    for (int i = 0; i < info.size(); i++) {
                        info.get(i).setSelected(false);
                    }
                    if(filter.isEmpty()) {
                        for (int i = 0; i < filter.size(); i++) {
                            filter.get(i).setSelected(false);
                        }
                    }
                    if(layout_submenu.getVisibility() == View.VISIBLE)
                        layout_submenu.setVisibility(View.GONE);
                    AnimationUtil.onFadeAnimation(getContext(),scrollview_pathcontainer,true);
                    isMultiSelect = false;
                    adapter.notifyDataSetChanged();
                    mMenu.setGroupVisible(R.id.hide,false);
                    if(ClipboardUtil.getData() != null) {
                        if(!ClipboardUtil.getData().isEmpty()){
                            AnimationUtil.onFadeAnimation(getContext(),layout_clipboard,true);
                        }
                    }
                    adapter.notifyDataSetChanged();
                }else {
                    if(!isSearch && !isMultiSelect) {
                        if(page_stack  > 0){
                            moveFolder(0, 0);
                        }else {
                            ((MainActivity) getActivity()).setOnBackListener(null);
                        }
                    }else {
                        ((MainActivity) getActivity()).setOnBackListener(null);
                    }
                }
            }
        }
    }

    // direction 0 goes back to the parent folder, 1 opens the folder at position
    private void moveFolder(int direction , int position){
        // Going back strips the last path segment to get the parent, so /a/b/c gives /a/b. Folder
        // trees reload the parent from disk, while media listings put back the listing saved in
        // tempInfo and then empty it.
        if(direction == 0) {
            if(page_stack > 0) {
                page_stack--;
                String currentDirectory = currentPath;
                prevPath = currentDirectory.substring(0,currentDirectory.lastIndexOf("/"));
                if(storage == 2 || storage == 1 || storage == 4) {
                    info = getList(prevPath);
                }else {
                    if(info != null) {
                        info.clear();
                    }
                    if(tempInfo != null) {
                        info.addAll(tempInfo);
                        tempInfo.clear();
                    }
                }
            }
        }else {
            // The last visible item is saved so going back can scroll there. The cast follows
            // MainActivity.layoutOption, so the layout manager in use must be of that kind.
            scrollPosition = MainActivity.layoutOption == 1 ? ((GridLayoutManager)layoutManager_list).findLastVisibleItemPosition() : ((LinearLayoutManager)layoutManager_list).findLastVisibleItemPosition();
            page_stack++;
            // The tab takes the name and icon of the tapped entry from the list on screen.
            TabUtil.getData().get(TabUtil.getPosition()).setTabTitle((filter.isEmpty() ? info : filter).get(position).getName());
            TabUtil.getData().get(TabUtil.getPosition()).setTabIcon((filter.isEmpty() ? info : filter).get(position).getIcon());
            ((MainActivity) getActivity()).drawTab(TabUtil.getPosition());
            // The path is read before getList runs, which matters because getList empties info. A
            // filtered position is mapped to info by matching paths.
            if (!filter.isEmpty()) {
                for(int i = 0 ; i < info.size() ; i++){
                    if(info.get(i).getPath().equals(filter.get(position).getPath())){
                        info = getList(info.get(i).getPath());
                        break;
                    }
                }
            }else {
                info = getList(info.get(position).getPath());
            }
        }
        // The adapter gets the new listing, and either the list or the empty-state view is shown
        // depending on whether it has entries.
        adapter.setFilter(info);
        if(!info.isEmpty()) {
            layout_noitem.setVisibility(View.GONE);
            recyclerView_list.setVisibility(View.VISIBLE);
        }else {
            layout_noitem.setVisibility(View.VISIBLE);
            recyclerView_list.setVisibility(View.GONE);
        }
        drawPathLayout();
        // Going back scrolls to the saved item and then clears it, while opening a folder starts
        // at the top. Search is collapsed after each move.
        if(direction == 0) {
            recyclerView_list.scrollToPosition(scrollPosition);
            scrollPosition = 0;
        }else {
            recyclerView_list.scrollToPosition(0);
        }
        recyclerView_list.startLayoutAnimation();
        searchView.onActionViewCollapsed();
    }

    /**
     * Loads a folder or media listing on a daemon thread. On the main thread it first shows the
     * loading view, clears info and leaves multi-select. The worker then builds the list and posts
     * it back through mHandler, where a new adapter and layout manager are installed.
     */
    private void showBrowser(final String path){
        layout_noitem.setVisibility(View.GONE);
        layout_loading.setVisibility(View.VISIBLE);
        recyclerView_list.setVisibility(View.GONE);
        drawPathLayout();
        final LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(recyclerView_list.getContext(), R.anim.layout_animation_fall_down);
        if(info == null) {
            info = new ArrayList<>();
        }
        if(!info.isEmpty()){
            info.clear();
        }
        if(mHandler == null) {
            mHandler = new Handler();
        }
        if(isMultiSelect){
            AnimationUtil.onFadeAnimation(getContext(),layout_submenu,false);
            AnimationUtil.onFadeAnimation(getContext(),scrollview_pathcontainer,true);
            isMultiSelect = false;
            adapter.notifyDataSetChanged();
            mMenu.setGroupVisible(R.id.hide,false);
        }
        // A loader still running gets up to 100 ms to finish and is then dropped without being
        // stopped. Its later post is ignored by the identity check below, because browerThread
        // already points at the new thread.
        if (browerThread != null) {
            try {
                if(browerThread.isAlive()) {
                    layout_noitem.setVisibility(View.GONE);
                    layout_loading.setVisibility(View.VISIBLE);
                    recyclerView_list.setVisibility(View.GONE);
                    browerThread.join(100);
                    browerThread = null;
                }
            } catch (InterruptedException e) {
            }
        }
        browerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final Thread self = Thread.currentThread();
                // result starts as the cleared info, which is what other storage codes show.
                ArrayList<FileListInfo> result = info;
                if(storage == 2 || storage == 1 || storage == 4) {
                    result = getList(path);
                }else {
                    // At a media listing's top level, tempInfo is empty and the files come from
                    // Util.findMediaFiles. After a folder was opened from that listing, tempInfo
                    // holds the saved listing and the folder is scanned with getList.
                    if(tempInfo.isEmpty() && (storage == 3 || storage == 5 || storage == 7 || storage == 6)){
                        result = Util.findMediaFiles(getContext(),storage,hideOption);
                    }else if(!tempInfo.isEmpty() && (storage == 3 || storage == 5 || storage == 7 || storage == 6)){
                        result = getList(path);
                    }
                }
                final ArrayList<FileListInfo> loaded = result;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A load that a newer load has replaced is dropped.
                            if(browerThread != self) return;
                            // Each load builds a fresh adapter and layout manager; the grid span
                            // count is computed from the list's current width.
                            info = loaded;
                            adapter = new BrowserAdapter(getContext(),requestManager,info);
                            if(MainActivity.layoutOption == 1){
                                layoutManager_list = new GridLayoutManager(getContext(),Util.calculateSpanCount(getContext(),recyclerView_list.getWidth(),90));
                            }else {
                                layoutManager_list = new LinearLayoutManager(getContext());
                            }
                            layoutManager_list.setItemPrefetchEnabled(true);
                            recyclerView_list.setLayoutManager(layoutManager_list);
                            recyclerView_list.setAdapter(adapter);
                            if(info != null) {
                                if (info.isEmpty()) {
                                    layout_noitem.setVisibility(View.VISIBLE);
                                    recyclerView_list.setVisibility(View.GONE);
                                } else {
                                    layout_noitem.setVisibility(View.GONE);
                                    recyclerView_list.setVisibility(View.VISIBLE);
                                }
                            }else {
                                layout_noitem.setVisibility(View.VISIBLE);
                                recyclerView_list.setVisibility(View.GONE);
                            }
                            layout_loading.setVisibility(View.GONE);
                            adapter.setFilter(info);
                            // The list starts at the top and gets the fall-down layout animation
                            // that was loaded before the worker started.
                            recyclerView_list.scrollToPosition(0);
                            recyclerView_list.setLayoutAnimation(controller);
                        }
                    });
            }
        });
        browerThread.setDaemon(true);
        browerThread.start();
    }

    /**
     * Loads the APK list under rootPath on a daemon thread. Unlike showBrowser, the worker assigns
     * info itself and posts only the view updates, reusing the adapter already set.
     */
    private void showOnlyApk(){
        if(info == null){
            info = new ArrayList<>();
        }
        if(!info.isEmpty()){
            info.clear();
        }
        if(mHandler == null) {
            mHandler = new Handler();
        }
        if(isMultiSelect){
            AnimationUtil.onFadeAnimation(getContext(),layout_submenu,false);
            AnimationUtil.onFadeAnimation(getContext(),scrollview_pathcontainer,true);
            isMultiSelect = false;
            adapter.notifyDataSetChanged();
            mMenu.setGroupVisible(R.id.hide,false);
        }
        layout_loading.setVisibility(View.VISIBLE);
        recyclerView_list.setVisibility(View.GONE);
        // A previous APK loader gets up to 10 ms and is then dropped without being stopped.
        if (apkThread != null) {
            try {
                if(apkThread.isAlive()) {
                    apkThread.join(10);
                }
                apkThread = null;
            } catch (InterruptedException e) {
            }
        }
        apkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                    info = Util.getApkList(getContext(),rootPath);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            layout_loading.setVisibility(View.GONE);
                            recyclerView_list.setVisibility(View.VISIBLE);
                            if (info.isEmpty()) {
                                layout_noitem.setVisibility(View.VISIBLE);
                            } else {
                                layout_noitem.setVisibility(View.GONE);
                            }
                            adapter.setFilter(info);
                        }
                    });
            }
        });
        apkThread.setDaemon(true);
        apkThread.start();
    }

    /**
     * Counts selected entries in info only.
     */
    private int getSelectedCount() {
        int total = 0;
        for (int i = 0; i < info.size(); i++) {
            if (info.get(i).isSelected()) {
                total++;
            }
        }
        return total;
    }

    /**
     * Rebuilds the breadcrumb from scratch: empties stack and layout_path and adds the home button
     * and an arrow. For folder trees it then adds the storage root and one segment per folder; for
     * media listings it adds the media label and at most one folder. It also updates the tab title
     * and icon, and scrolls the row to its right end.
     */
    private void drawPathLayout() {
        if(stack == null) {
            stack = new ArrayList<>();
        }else {
            stack.clear();
        }
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        param.gravity = Gravity.CENTER;
        param.setMarginStart(16);
        if(layout_path != null) {
            // Children are removed from the last index down, so each removal leaves the remaining
            // indices valid.
            for (int i = layout_path.getChildCount(); i > 0; i--) {
                layout_path.removeView(layout_path.getChildAt(i - 1));
            }
        }
        ImageView home = new ImageView(getContext());
        ImageView arrow = new ImageView(getContext());
        home.setImageDrawable(getContext().getDrawable(R.drawable.ic_home));
        arrow.setImageDrawable(getContext().getDrawable(R.drawable.ic_navigate_next_grey_24dp));
        home.setLayoutParams(param);
        arrow.setLayoutParams(param);
        // Replaces this tab's fragment with HomeFragment.
        home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TabUtil.getData().get(TabUtil.getPosition()).setTabIcon(getContext().getDrawable(R.drawable.ic_home));
                TabUtil.getData().get(TabUtil.getPosition()).setTabTitle(getString(R.string.homeTitle));
                TabUtil.getData().get(TabUtil.getPosition()).setTabFragment(HomeFragment.newInstance());
                ((MainActivity) getActivity()).replaceFragment(TabUtil.getData().get(TabUtil.getPosition()).getTabFragment(),true);
                ((MainActivity) getActivity()).drawTab();
            }
        });
        layout_path.addView(home);
        layout_path.addView(arrow);
        if (storage == 2 || storage == 1 || storage == 4) {
            String st = null;
            if(storage == 2 || storage == 1) {
                // The storage root in currentPath is swapped for its label and the result is split
                // on '/', so the first piece names the storage. Example: with root R, R/Music/Live
                // becomes label/Music/Live and splits into three pieces.
                if (currentPath.contains(Util.rootPath)) {
                    st = currentPath.replace(Util.rootPath, getString(R.string.internal_storage));
                }
                // Checked after the internal root, so on an SD path this replacement wins.
                if(Util.isSdPath(currentPath) && currentPath.contains(Util.getSdPath())){
                    st = currentPath.replace(Util.getSdPath(), getString(R.string.external_storage));
                }
            }
            if(storage == 4 && currentPath.contains(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString())){
                st = currentPath.replace(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString(), getString(R.string.download_button));
            }
            String[] splitStorage = null;
            if(st != null) {
                splitStorage = st.split("/");
            }
            ImageView icon = null;
            TextView text = null;
            if(splitStorage != null) {
                // The first piece picks the root icon and label and puts the matching root path
                // into stack at index 0.
                if (splitStorage[0].equals(getString(R.string.internal_storage))) {
                    icon = new ImageView(getContext());
                    text = new TextView(getContext());
                    icon.setImageResource(R.drawable.ic_internal_storage_android_black_24dp);
                    text.setText(getString(R.string.internal_storage));
                    stack.add(Util.rootPath);
                } else if (splitStorage[0].equals(getString(R.string.external_storage))) {
                    icon = new ImageView(getContext());
                    text = new TextView(getContext());
                    icon.setImageResource(R.drawable.ic_sd_storage_black_24dp);
                    text.setText(getString(R.string.external_storage));
                    stack.add(Util.getSdPath());
                }else if (splitStorage[0].equals(getString(R.string.download_button))) {
                    icon = new ImageView(getContext());
                    text = new TextView(getContext());
                    icon.setImageResource(R.drawable.ic_down_button);
                    text.setText(getString(R.string.download_button));
                    stack.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString());
                }
                TabUtil.getData().get(TabUtil.getPosition()).setTabTitle(text.getText().toString());
                TabUtil.getData().get(TabUtil.getPosition()).setTabIcon(icon.getDrawable());
                ((MainActivity) getActivity()).drawTab(TabUtil.getPosition());
                // A single piece means the root itself is shown, so its label is drawn in the dark
                // color used for the current location.
                if (splitStorage.length == 1) {
                    SpannableStringBuilder builder = new SpannableStringBuilder(text.getText());
                    builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blackTextColor)), 0, text.getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    text.setText(builder);
                }
                icon.setLayoutParams(param);
                text.setLayoutParams(param);
                text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the root loads it, resets page_stack and trims layout_path down
                        // to its first four children: home, arrow, root icon and root label.
                        currentPath = stack.get(0);
                        showBrowser(currentPath);
                        page_stack = 0;
                        if(layout_path != null) {
                            for (int i = layout_path.getChildCount(); i > 4; i--) {
                                layout_path.removeViewAt(i - 1);
                            }
                        }
                    }
                });
                layout_path.addView(icon);
                layout_path.addView(text);
                // Each later piece adds an arrow and a label, and stack[i] is stack[i-1] plus that
                // piece, so indices stay aligned. page_stack ends as the last index. Example:
                // three pieces give a stack of three paths and page_stack 2.
                for (int i = 1; i < splitStorage.length; i++) {
                    ImageView pathicon = new ImageView(getContext());
                    TextView pathtext = new TextView(getContext());
                    pathicon.setLayoutParams(param);
                    pathtext.setLayoutParams(param);
                    pathicon.setImageResource(R.drawable.ic_navigate_next_grey_24dp);
                    // The last piece is the current folder, so its label is dark and the tab takes
                    // its name and folder icon.
                    if (i == splitStorage.length - 1) {
                        SpannableStringBuilder builder0 = new SpannableStringBuilder(splitStorage[i]);
                        builder0.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blackTextColor)), 0, splitStorage[i].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        pathtext.setText(builder0);
                        TabUtil.getData().get(TabUtil.getPosition()).setTabIcon(Util.getCenterFolder(getContext(),storage,currentPath));
                        TabUtil.getData().get(TabUtil.getPosition()).setTabTitle(splitStorage[i]);
                        ((MainActivity) getActivity()).drawTab(TabUtil.getPosition());
                    } else {
                        pathtext.setText(splitStorage[i]);
                    }
                    // p is captured for the listener, so a tap on piece p loads stack[p].
                    // drawPathLayout then rebuilds the row and page_stack for the new folder.
                    final int p = i;
                    String t = stack.get(stack.size() - 1) + File.separator + splitStorage[i];
                    stack.add(t);
                    page_stack = i;
                    pathtext.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            currentPath = stack.get(p);
                            showBrowser(currentPath);
                            scrollPosition = 0;
                        }
                    });
                    layout_path.addView(pathicon);
                    layout_path.addView(pathtext);
                }
            }
        }else {
            // Media listings show their type label only at depth 0 or 1. At depth 0 it is the
            // current location, so it is drawn dark and sets the tab.
            if(page_stack < 2 && getContext() != null) {
                ImageView fileTypeIcon = new ImageView(getContext());
                TextView fileTypeText = new TextView(getContext());
                if(storage == 3){
                    fileTypeIcon.setImageResource(R.drawable.ic_image_button);
                    fileTypeText.setText(getString(R.string.image_button));
                }else if(storage == 5){
                    fileTypeIcon.setImageResource(R.drawable.ic_video_button);
                    fileTypeText.setText(getString(R.string.video_button));
                }else if(storage == 7){
                    fileTypeIcon.setImageResource(R.drawable.ic_music_button);
                    fileTypeText.setText(getString(R.string.audio_button));
                }else if(storage == 6){
                    fileTypeIcon.setImageResource(R.drawable.ic_document_button);
                    fileTypeText.setText(getString(R.string.document_button));
                }
                if(page_stack == 0) {
                    SpannableStringBuilder builder = new SpannableStringBuilder(fileTypeText.getText());
                    builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blackTextColor)), 0, fileTypeText.getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    fileTypeText.setText(builder);
                    TabUtil.getData().get(TabUtil.getPosition()).setTabTitle(fileTypeText.getText().toString());
                    TabUtil.getData().get(TabUtil.getPosition()).setTabIcon(fileTypeIcon.getDrawable());
                    ((MainActivity) getActivity()).drawTab(TabUtil.getPosition());
                }
                fileTypeText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the media label returns to the listing saved in tempInfo without
                        // reloading, resets page_stack and redraws the breadcrumb.
                        if(page_stack > 0) {
                            if (info != null) {
                                info.clear();
                            }
                            if (tempInfo != null) {
                                info.addAll(tempInfo);
                                tempInfo.clear();
                            }
                        }
                        adapter.notifyDataSetChanged();
                        page_stack = 0;
                        drawPathLayout();
                    }
                });
                fileTypeIcon.setLayoutParams(param);
                fileTypeText.setLayoutParams(param);
                layout_path.addView(fileTypeIcon);
                layout_path.addView(fileTypeText);
            }
            // Inside a folder opened from a media listing, one more segment shows that folder's
            // name.
            if(page_stack > 0){
                ImageView pathicon = new ImageView(getContext());
                TextView pathtext = new TextView(getContext());
                pathicon.setLayoutParams(param);
                pathtext.setLayoutParams(param);
                pathicon.setImageResource(R.drawable.ic_navigate_next_grey_24dp);
                if (currentPath != null) {
                    SpannableStringBuilder builder = new SpannableStringBuilder(new File(currentPath).getName());
                    builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blackTextColor)), 0, new File(currentPath).getName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    pathtext.setText(builder);
                }
                layout_path.addView(pathicon);
                layout_path.addView(pathtext);
            }
        }
        // Posted rather than run at once, so the scroll happens on a later main-loop pass after
        // this method has added the new children.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
               scrollview_pathcontainer.fullScroll(View.FOCUS_RIGHT);
            }
        });
    }

    // sortBy: 0 = name, 1 = size, 2 = date, 3 = type; orderBy: 1 = ascending, 2 = descending
    private ArrayList<FileListInfo> sortList(ArrayList<FileListInfo> data) {
        // Folders and files are sorted apart and then joined with folders first, except in
        // descending type sort, which puts files first.
        ArrayList<FileListInfo> dir = new ArrayList<>();
        ArrayList<FileListInfo> files = new ArrayList<>();
        ArrayList<FileListInfo> temp = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).isDirectory()) {
                dir.add(data.get(i));
            } else {
                files.add(data.get(i));
            }
        }
        // Case-insensitive name order. While sorting by size it stays ascending whatever orderBy
        // says, so folders remain A to Z while files follow size order.
        Comparator<FileListInfo> name = new Comparator<FileListInfo>() {
            @Override
            public int compare(FileListInfo o1, FileListInfo o2) {
                if(sortBy == 1){
                    return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
                }
                if(orderBy == 1) {
                    return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
                }else {
                    return o2.getName().toLowerCase().compareTo(o1.getName().toLowerCase());
                }
            }
        };

        // Compares with greater-than and less-than instead of subtracting, so large long values
        // cannot overflow the int result. orderBy 2 swaps the signs for descending order.
        Comparator<FileListInfo> size = new Comparator<FileListInfo>() {
            @Override
            public int compare(FileListInfo o1, FileListInfo o2) {
                if(orderBy == 1) {
                    if (o1.getSize() > o2.getSize()) {
                        return 1;
                    } else if (o1.getSize() < o2.getSize()) {
                        return -1;
                    }
                    return 0;
                }else {
                    if (o1.getSize() > o2.getSize()) {
                        return -1;
                    } else if (o1.getSize() < o2.getSize()) {
                        return 1;
                    }
                    return 0;
                }
            }
        };

        // Same pattern on the stored modified time.
        Comparator<FileListInfo> date = new Comparator<FileListInfo>() {
            @Override
            public int compare(FileListInfo o1, FileListInfo o2) {

                if(orderBy == 1) {
                    if (o1.getDate() > o2.getDate()) {
                        return 1;
                    } else if (o1.getDate() < o2.getDate()) {
                        return -1;
                    }
                    return 0;
                }else {
                    if (o1.getDate() > o2.getDate()) {
                        return -1;
                    } else if (o1.getDate() < o2.getDate()) {
                        return 1;
                    }
                    return 0;
                }
            }
        };
        // In type sort, orderBy sets the name order within each group and also decides which group
        // comes first. Example: orderBy 2 gives files Z to A, then folders Z to A.
        if(sortBy == 0){
            Collections.sort(dir, name);
            Collections.sort(files, name);
        }else if(sortBy == 1){
            Collections.sort(dir, name);
            Collections.sort(files, size);
        }else if(sortBy == 2){
            Collections.sort(dir, date);
            Collections.sort(files, date);
        }else if(sortBy == 3){
            Collections.sort(dir, name);
            Collections.sort(files, name);
            if(orderBy == 1) {
                temp.addAll(dir);
                temp.addAll(files);
            }else {
                temp.addAll(files);
                temp.addAll(dir);
            }
        }
        // For the other sort keys, folders always come before files.
        if(sortBy != 3) {
            temp.addAll(dir);
            temp.addAll(files);
        }
        return temp;
    }

    /**
     * Resets multi-select and search, then shows the clipboard in use. That is the local one when
     * it has items and the Drive one is empty, and the Drive one in the opposite case; otherwise
     * the bar is hidden. Only the matching clipboard adapter is kept, and the other is set to
     * null.
     */
    private void refreshUI() {
        isMultiSelect = false;
        if (mMenu != null)
            mMenu.setGroupVisible(R.id.hide, false);
        if (isSearch) {
            searchView.onActionViewCollapsed();
            isSearch = false;
        }
        layout_submenu.setVisibility(View.GONE);
        AnimationUtil.onFadeAnimation(getContext(),scrollview_pathcontainer, true);
        if (!ClipboardUtil.getData().isEmpty() && GdriveClipboardUtil.getData().isEmpty()) {
            // Clipped paths that no longer exist are removed, walking from the end so each removal
            // leaves the unvisited indices in place.
            for (int i = ClipboardUtil.getData().size(); i > 0; i--) {
                File file = new File(ClipboardUtil.getData().get(i - 1).getPath());
                if (!file.exists()) {
                    ClipboardUtil.getData().remove(i - 1);
                }
            }
            if (!ClipboardUtil.getData().isEmpty()) {
                layout_clipboard.setVisibility(View.VISIBLE);
            } else {
                layout_clipboard.setVisibility(View.GONE);
            }
            googleDriveAdapter = null;
            if (clipboardAdapter == null) {
                clipboardAdapter = new ClipboardAdapter(getContext(), requestManager, ClipboardUtil.getData());
                recyclerView_clip.setAdapter(clipboardAdapter);
            } else {
                recyclerView_clip.setAdapter(clipboardAdapter);
                clipboardAdapter.setFilter(ClipboardUtil.getData());
            }
            textView_mode.setText(ClipboardUtil.getTitle());
        } else if (ClipboardUtil.getData().isEmpty() && !GdriveClipboardUtil.getData().isEmpty()) {
            if (!GdriveClipboardUtil.getData().isEmpty()) {
                layout_clipboard.setVisibility(View.VISIBLE);
            } else {
                layout_clipboard.setVisibility(View.GONE);
            }
            clipboardAdapter = null;
            if (googleDriveAdapter == null) {
                googleDriveAdapter = new GoogleDriveAdapter(getContext(), DriveServiceHelper.getDriveService(getContext()),requestManager, GdriveClipboardUtil.getData(), true);
                recyclerView_clip.setAdapter(googleDriveAdapter);
            } else {
                recyclerView_clip.setAdapter(googleDriveAdapter);
                googleDriveAdapter.setFilter(GdriveClipboardUtil.getData());
            }
            textView_mode.setText(GdriveClipboardUtil.getTitle());
        } else {
            layout_clipboard.setVisibility(View.GONE);
        }
    }

    /**
     * The AppInfo overload of RefreshListener has no use in this fragment and does nothing.
     */
    @Override
    public void refreshData(AppInfo appInfo) {

    }

    /**
     * Waits for the next global layout so recyclerView_list.getWidth reports the new width. Then,
     * in grid mode, it rebuilds the adapter and layout manager with a span count for that width.
     * The listener removes itself, so it runs once per change.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ViewTreeObserver viewTreeObserver = recyclerView_list.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(MainActivity.layoutOption == 1) {
                    adapter = new BrowserAdapter(getContext(), requestManager, info);
                    layoutManager_list = new GridLayoutManager(getContext(), Util.calculateSpanCount(getContext(), recyclerView_list.getWidth(), 90));
                    layoutManager_list.setItemPrefetchEnabled(true);
                    recyclerView_list.setLayoutManager(layoutManager_list);
                    recyclerView_list.setAdapter(adapter);
                }
                viewTreeObserver.removeOnGlobalLayoutListener(this);
            }
        });
    }
}
