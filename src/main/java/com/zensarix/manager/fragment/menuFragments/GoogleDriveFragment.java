/*
 * Browses a Google Drive account inside a tab: it lists one folder or the trash at a time and lets
 * the user open files, select several items, copy or cut them to a clipboard, paste, rename,
 * delete, restore, and change sorting and layout. A Drive client built from the last signed-in
 * account feeds DriveServiceHelper, whose asynchronous queries replace the shared info list, which
 * sortList orders and GoogleDriveAdapter shows. getFilter derives the search subset filter from
 * the same holder objects. Navigation is a stack of StackHolder entries plus the pageStack index,
 * which drawPathLayout renders as tappable breadcrumbs and onBack or a cancelled query pops. The
 * flags isMultiSelect, isSearch and isShowTrashed decide which list a tap refers to, which submenu
 * shows and what a reload fetches, and every reload first ends multi-select and search.
 */
package com.zensarix.manager.fragment.menuFragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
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
import androidx.annotation.Nullable;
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
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.zensarix.manager.R;
import com.zensarix.manager.abstraction.GoogleDriveFileHolder;
import com.zensarix.manager.activity.MainActivity;
import com.zensarix.manager.adapter.RecyclerView.ClipboardAdapter;
import com.zensarix.manager.adapter.RecyclerView.GoogleDriveAdapter;
import com.zensarix.manager.dialog.ConfirmDialog;
import com.zensarix.manager.dialog.DetailDialog;
import com.zensarix.manager.dialog.NewFileDialog;
import com.zensarix.manager.dialog.NewFolderDialog;
import com.zensarix.manager.dialog.OpeningDialog;
import com.zensarix.manager.dialog.ProgressDialog;
import com.zensarix.manager.listener.BackKeyListener;
import com.zensarix.manager.listener.ConfirmDialogListener;
import com.zensarix.manager.listener.InputConfirmListener;
import com.zensarix.manager.listener.MultiConfirmDialogListener;
import com.zensarix.manager.listener.OverflowListener;
import com.zensarix.manager.listener.RecyclerItemClickListener;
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
 * Registered as the activity's back handler in onResume and as the shared click handler for the
 * selection submenu buttons, so back presses and submenu taps both arrive here and are routed by
 * the mode flags below.
 */
public class GoogleDriveFragment extends Fragment implements BackKeyListener, View.OnClickListener{

    /**
     * Glide request manager made once in onCreate and handed to every adapter the fragment
     * creates, for the main list and for both clipboard adapters.
     */
    private RequestManager requestManager;
    private RecyclerView recyclerView_list;
    private RecyclerView recyclerView_clip;
    private RecyclerView.LayoutManager layoutManager_list;
    private RecyclerView.LayoutManager layoutManager_clip;
    private RelativeLayout layout_loading;
    private RelativeLayout layout_noitem;
    private LinearLayout layout_path;
    private RelativeLayout layout_submenu;
    private RelativeLayout layout_submenu_recycle;
    private RelativeLayout layout_clipboard;
    private LinearLayout layout_copy;
    private LinearLayout layout_cut;
    private LinearLayout layout_remove;
    private LinearLayout layout_remove_recycle;
    private LinearLayout layout_restore;
    private Button btn_clear;
    private Button btn_paste;
    private TextView textView_selected;
    private TextView textView_selected_recycle;
    private TextView textView_mode;
    private HorizontalScrollView scrollview_pathcontainer;
    private PopupWindow popupOption;
    private DrawerLayout drawerLayout;

    private SearchView searchView;
    private GoogleDriveAdapter adapter;
    /**
     * Adapter for the clipboard drawer while it holds Drive items. onResume sets it to null when
     * the local clipboard takes over, so the next switch back builds a fresh one.
     */
    private GoogleDriveAdapter driveClipboardAdapter;
    /**
     * Adapter for the clipboard drawer while it holds local entries; set to null in onResume when
     * the Drive clipboard takes over.
     */
    private ClipboardAdapter clipboardAdapter;

    /**
     * Menu kept from onCreateOptionsMenu; its R.id.hide group is shown only while multi-select is
     * active and search is closed. Several paths use it without a null check, so they expect the
     * menu to have been created first.
     */
    private Menu mMenu;

    /**
     * Stays null unless onCreate finds a signed-in account; while it is null getList and
     * getTrashList draw the path bar and then stop without querying.
     */
    private DriveServiceHelper mDriveServiceHelper;

    /**
     * Current folder or trash listing. Each successful query replaces the list object and sortList
     * returns a new one, so other code must read this field again rather than keep a reference.
     * Selection state lives on the holder objects themselves.
     */
    private ArrayList<GoogleDriveFileHolder> info;
    /**
     * Search results. It holds the same holder objects as info, so a flag set through one list is
     * seen through the other. Its emptiness is the test used throughout for whether list positions
     * refer to this list or to info.
     */
    private ArrayList<GoogleDriveFileHolder> filter;
    /**
     * Breadcrumb stack: entry 0 is the Drive root and each opened folder pushes one entry. In
     * normal navigation its last index equals pageStack.
     */
    private ArrayList<StackHolder> pageStackId;

    /**
     * Handler created on the thread that runs onCreate; drawPathLayout uses it to defer the scroll
     * of the path bar.
     */
    private Handler mHandler;

    /**
     * Static so other classes can reach the client through getDriveService; onDestroy sets it back
     * to null.
     */
    private static Drive googleDriveService;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Profile picture delivered asynchronously after sign-in; it stays null until that request
     * succeeds and is passed to the overflow popup as it is.
     */
    private Drawable userProfile;
    /**
     * Depth of the current folder below the root, 0 at the root; incremented on opening a folder
     * and decremented by back or by a cancelled load.
     */
    private int pageStack = 0;

    /**
     * Set to false when a file is opened so the next onResume skips exactly one reload; that
     * onResume sets it back to true.
     */
    private boolean reqRefresh = true;

    /**
     * Drive id of the folder being shown. The starting value "root" is also stored as the id of
     * breadcrumb 0, so returning to the first crumb loads the top of the drive.
     */
    private String currentFileId = "root";
    /**
     * True while items are being picked with long press; decides whether a tap opens an item or
     * toggles its selection.
     */
    private boolean isMultiSelect = false;
    /**
     * True while the search view is expanded; onResume, onBack and the loaders collapse it and
     * reset this flag.
     */
    private boolean isSearch = false;
    /**
     * Sort key read by sortList: 0 name, 1 size, 2 modified date, 3 type. Changed only by the
     * overflow sort actions.
     */
    private int sortBy = 0;
    /**
     * Sort direction: 1 ascending and 2 descending, as the comparators in sortList read it.
     */
    private int orderBy = 1;
    private String userEmail = "";
    private String userName = "";
    /**
     * True while the trash listing is shown; refresh, back, the submenu choice, detail paths and
     * the path bar all branch on it.
     */
    private boolean isShowTrashed = false;
    /**
     * Cancellation source for the query in flight. Each getList or getTrashList call replaces it,
     * and onBack cancels it to abandon a slow folder load.
     */
    private CancellationTokenSource token;

    /**
     * Creates the fragment with an empty argument bundle; all state is set up in onCreate.
     */
    public static GoogleDriveFragment newInstance(){
        GoogleDriveFragment fragment = new GoogleDriveFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Breadcrumb entry pairing the name shown in the path bar with the Drive folder id that
     * getList loads when the crumb is tapped or the stack is popped.
     */
    public class StackHolder{
        private String file;
        private String fileId;

        public StackHolder(String file, String fileId) {
            this.file = file;
            this.fileId = fileId;
        }

        public String getFile() {
            return file;
        }

        public String getFileId() {
            return fileId;
        }
    }

    /**
     * Prepares the lists, the handler and the root breadcrumb before any view exists, so the first
     * onResume can load the root folder. The Drive client, helper and main adapter are only built
     * when the device already has a signed-in account; otherwise they stay null.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment adds the search, overflow and selection items to the app bar.
        setHasOptionsMenu(true);
        requestManager = Glide.with(getContext());
        info = new ArrayList<>();
        filter = new ArrayList<>();
        mHandler = new Handler();
        pageStackId = new ArrayList<>();
        // The root entry takes the initial "root" id, so breadcrumb 0 and back navigation at depth
        // 0 both point to the drive's top folder.
        pageStackId.add(new StackHolder(getString(R.string.gDriveTitle), currentFileId));
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(getContext());
        if(account != null){
            handleSignInLastSigned(account);
        }
    }

    /**
     * Inflates the shared browser layout, binds its views and wires every touch handler. The
     * list's layout manager and adapter are attached later, once the view has a measured width.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_browser, container, false);

        recyclerView_list = view.findViewById(R.id.recycler_apklist);
        recyclerView_clip = view.findViewById(R.id.recycler_clipboard);
        layout_loading = view.findViewById(R.id.apk_loading);
        layout_noitem = view.findViewById(R.id.layout_noitem);
        layout_path = view.findViewById(R.id.layout_path);
        layout_submenu = view.findViewById(R.id.layout_submenu);
        layout_clipboard = view.findViewById(R.id.layout_clipboard);
        layout_copy = view.findViewById(R.id.layout_copy);
        layout_cut = view.findViewById(R.id.layout_cut);
        layout_remove = view.findViewById(R.id.layout_remove);
        layout_remove_recycle = view.findViewById(R.id.layout_remove_recycle);
        layout_restore = view.findViewById(R.id.layout_restore);
        layout_submenu_recycle = view.findViewById(R.id.layout_submenu_recyclebin);
        textView_selected_recycle = view.findViewById(R.id.textview_selectedcount_recycle);
        textView_selected = view.findViewById(R.id.textview_selectedcount);
        textView_mode = view.findViewById(R.id.textView_mode);

        btn_clear = view.findViewById(R.id.btn_clear);
        btn_paste = view.findViewById(R.id.btn_paste);
        scrollview_pathcontainer = view.findViewById(R.id.scrollview_path);

        drawerLayout = view.findViewById(R.id.drawer_layout);
        // The drawer holds the clipboard. It is drawn without a dimming scrim and starts locked
        // closed, so it cannot be swiped open and is opened only from the clipboard bar.
        drawerLayout.setScrimColor(Color.TRANSPARENT);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_layout);

        recyclerView_list.setHasFixedSize(true);
        recyclerView_clip.setHasFixedSize(true);

        // The submenu buttons share the fragment's onClick, which tells them apart by view
        // identity.
        layout_copy.setOnClickListener(this);
        layout_remove.setOnClickListener(this);
        layout_cut.setOnClickListener(this);
        layout_remove_recycle.setOnClickListener(this);
        layout_restore.setOnClickListener(this);

        layoutManager_clip = new LinearLayoutManager(getContext());
        layoutManager_clip.setItemPrefetchEnabled(true);

        recyclerView_clip.setLayoutManager(layoutManager_clip);

        btn_paste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Drive items are pasted only when the local clipboard is empty and the Drive
                // clipboard is not; every other case, including both being empty, goes to the
                // local-path branch.
                if(ClipboardUtil.getData().isEmpty() && !GdriveClipboardUtil.getData().isEmpty()){

                    AnimationUtil.onFadeAnimation(getContext(), layout_clipboard, false);

                    drawerLayout.closeDrawer(GravityCompat.END);
                    Intent intent = new Intent(getContext(), ProgressDialog.class);
                    // The progress activity receives the holders, the destination folder id and an
                    // action code, 10 for copy and 13 for cut. The Drive clipboard is cleared
                    // after the activity has been started.
                    intent.putExtra("selectedGdrive", GdriveClipboardUtil.getData());
                    intent.putExtra("targetPath", currentFileId);
                    if(GdriveClipboardUtil.getMode() == GdriveClipboardUtil.GDRIVE_COPY){
                        intent.putExtra("action", 10);
                        intent.putExtra("titleId", R.string.copying_title);
                    }else if(GdriveClipboardUtil.getMode() == GdriveClipboardUtil.GDRIVE_CUT){
                        intent.putExtra("action", 13);
                        intent.putExtra("titleId", R.string.cut);
                    }
                    startActivity(intent);
                    GdriveClipboardUtil.clear();
                }else{
                    // Local clipboard entries are reduced to their paths before the clipboard is
                    // cleared, because the intent carries only this string list.
                    ArrayList<String> target = new ArrayList<>();
                    for(int i = 0; i< ClipboardUtil.getData().size(); i++){
                        target.add(ClipboardUtil.getData().get(i).getPath());
                    }
                    ClipboardUtil.clear();

                    AnimationUtil.onFadeAnimation(getContext(), layout_clipboard, false);

                    drawerLayout.closeDrawer(GravityCompat.END);
                    Intent intent = new Intent(getContext(), ProgressDialog.class);
                    intent.putExtra("multiSelected", target);
                    intent.putExtra("targetPath", currentFileId);
                    // Action 9 marks a local copy and 12 a local cut into the current Drive
                    // folder, both under the matching title resource.
                    if(ClipboardUtil.getMode() == ClipboardUtil.COPY_MODE){
                        intent.putExtra("action", 9);
                        intent.putExtra("titleId", R.string.copying_title);
                    }else if(ClipboardUtil.getMode() == ClipboardUtil.CUT_MODE){
                        intent.putExtra("action", 12);
                        intent.putExtra("titleId", R.string.cut);
                    }
                    startActivity(intent);
                }

            }
        });

        btn_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // While the clipboard data is cleared, the clip list is given a manager that
                // refuses vertical scrolling; the saved layoutManager_clip is put back right
                // after.
                recyclerView_clip.setLayoutManager(new LinearLayoutManager(getContext()) {
                    @Override
                    public boolean canScrollVertically() {
                        return false;
                    }
                });

                // Mirrors the paste test: the local clipboard is cleared only when it alone holds
                // data, and in every other case the Drive clipboard is cleared.
                if(!ClipboardUtil.getData().isEmpty() && GdriveClipboardUtil.getData().isEmpty()){
                    ClipboardUtil.clear();
                }else{
                    GdriveClipboardUtil.clear();
                }
                recyclerView_clip.setLayoutManager(layoutManager_clip);
                AnimationUtil.onFadeAnimation(getContext(), layout_clipboard, false);
                drawerLayout.closeDrawer(GravityCompat.END);
            }
        });

        // Tapping the clipboard bar toggles the end drawer; this is the only place that opens it.
        layout_clipboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(drawerLayout.isDrawerOpen(GravityCompat.END)){
                    drawerLayout.closeDrawer(GravityCompat.END);
                }else{
                    drawerLayout.openDrawer(GravityCompat.END);
                }
            }
        });

        // The drawer is unlocked only while it is open, so it can be swiped shut but never swiped
        // open.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }

            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is stopped at once because getList and getTrashList show their
                // own loading layout; the reload targets the trash or the current folder according
                // to the mode.
                if(layout_noitem.getVisibility() == View.VISIBLE){
                    layout_noitem.setVisibility(View.GONE);
                }
                mSwipeRefreshLayout.setRefreshing(false);
                if(isShowTrashed){
                    getTrashList();
                }else{
                    getList(currentFileId);
                }
            }
        });

        recyclerView_list.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), recyclerView_list,
                new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // A position of -1 means the touch did not land on an item, so nothing
                        // happens.
                        if(position == -1){
                            return;
                        }
                        if(!isMultiSelect){
                            // While searching, the position refers to the filtered list
                            GoogleDriveFileHolder holder = filter.isEmpty() ? info.get(position) : filter.get(position);
                            // In trash mode a tapped folder offers to restore itself; on success
                            // trash mode ends and the current folder is reloaded. Outside trash
                            // the folder is pushed onto the breadcrumb stack and loaded, keeping
                            // pageStack equal to the stack's last index.
                            if(holder.isDirectory()){
                                if(isShowTrashed){
                                    ConfirmDialog confirmDialog = new ConfirmDialog(getContext(),
                                            R.string.restore_title,
                                            R.string.reqRestoreTitle,
                                            R.string.cancel,
                                            R.string.restore_title);
                                    confirmDialog.setDialogLisitener(new ConfirmDialogListener() {
                                        @Override
                                        public void onPositiveClick() {
                                            layout_loading.setVisibility(View.VISIBLE);
                                            recyclerView_list.setVisibility(View.GONE);
                                            mDriveServiceHelper.restore(holder.getId()).addOnSuccessListener(new OnSuccessListener<String>() {
                                                @Override
                                                public void onSuccess(String s) {
                                                    isShowTrashed = false;
                                                    getList(currentFileId);
                                                }
                                            });
                                        }

                                        @Override
                                        public void onNegativeClick() {

                                        }
                                    });
                                    confirmDialog.show();
                                }else{
                                    // Example: at the root the stack is [root] with pageStack 0;
                                    // opening Docs makes pageStack 1 and the stack [root, Docs],
                                    // and currentFileId becomes the id of Docs.
                                    pageStack++;
                                    currentFileId = holder.getId();
                                    pageStackId.add(new StackHolder(holder.getName(), currentFileId));
                                    getList(currentFileId);
                                }

                            }else{

                                // Files open only while a Drive client exists. INPUT_STREAM_KEY
                                // receives the file's extension, "pdf" for Google-native files,
                                // which are exported as PDF.
                                if(googleDriveService != null){
                                    Intent intent = new Intent(getContext(), OpeningDialog.class);
                                    intent.putExtra("MODE_KEY", 0);
                                    intent.putExtra("INPUT_STREAM_KEY", holder.getMimeType().startsWith("application/vnd.google-apps") ? "pdf" : Util.getFileExtension(holder.getName()));
                                    intent.putExtra("TOTAL_SIZE_KEY", holder.getSize());
                                    intent.putExtra("HOLDER_KEY", holder);
                                    startActivity(intent);
                                    // Returning from the opening activity then resumes the
                                    // fragment without reloading the folder.
                                    reqRefresh = false;
                                }
                            }
                        }else{
                            //Multiselect
                            if(filter.isEmpty()){
                                // A tap in multi-select toggles the holder's selection flag, and
                                // the list is redrawn to show it.
                                if(info.get(position).isSelected()){
                                    info.get(position).setSelected(false);
                                }else{
                                    info.get(position).setSelected(true);
                                }
                                adapter.notifyDataSetChanged();
                            }else{
                                if(filter.get(position).isSelected()){
                                    filter.get(position).setSelected(false);
                                }else{
                                    filter.get(position).setSelected(true);
                                }

                                // After a search result is toggled, any selected result whose id
                                // equals that of the first item in info also marks that first item
                                // selected. The toggle itself is already visible in info because
                                // both lists hold the same objects.
                                for(int i = 0; i < filter.size(); i++){
                                    if(filter.get(i).isSelected()){
                                        if(info.size() > 0){
                                            if(isVerifyPath(info.get(0), filter.get(i))){
                                                info.get(0).setSelected(true);
                                            }
                                        }
                                    }
                                }
                                adapter.notifyDataSetChanged();
                            }

                            // The count comes from info only; selected search results are included
                            // because they are the same objects.
                            if(isShowTrashed){
                                textView_selected_recycle.setText(getSelectedCount() + " " + getString(R.string.selected));
                            }else{
                                textView_selected.setText(getSelectedCount() + " " + getString(R.string.selected));
                            }
                        }
                    }

                    @Override
                    public void onLongItemClick(View view, int position) {
                        // A long press starts multi-select with the pressed item selected. The
                        // path bar gives way to the submenu for the current mode and the clipboard
                        // bar is hidden. Long presses during multi-select do nothing.
                        if(!isMultiSelect){
                            if(filter.isEmpty()){
                                info.get(position).setSelected(true);
                            }else{
                                filter.get(position).setSelected(true);
                            }
                            scrollview_pathcontainer.setVisibility(View.GONE);
                            if(isShowTrashed){
                                AnimationUtil.onFadeAnimation(getContext(), layout_submenu_recycle, true);
                            }else{
                                AnimationUtil.onFadeAnimation(getContext(), layout_submenu, true);
                            }

                            if(layout_clipboard.getVisibility() == View.VISIBLE){
                                layout_clipboard.setVisibility(View.GONE);
                            }

                            isMultiSelect = true;
                            // Shows the selection actions in the app bar.
                            mMenu.setGroupVisible(R.id.hide, true);
                            if(isShowTrashed){
                                textView_selected_recycle.setText(getSelectedCount() + " " + getString(R.string.selected));
                            }else{
                                textView_selected.setText(getSelectedCount() + " " + getString(R.string.selected));
                            }

                            adapter.notifyDataSetChanged();
                        }
                    }
                }));

        recyclerView_list.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs after the first layout, when the list's width is known. layoutOption 1
                // gives a grid whose span count Util.calculateSpanCount derives from that width
                // and 90; any other value gives a single-column list.
                if(MainActivity.layoutOption == 1){
                    layoutManager_list = new GridLayoutManager(getContext(),
                            Util.calculateSpanCount(getContext(), recyclerView_list.getWidth(), 90));
                }else{
                    layoutManager_list = new LinearLayoutManager(getContext());
                }

                layoutManager_list.setItemPrefetchEnabled(true);

                recyclerView_list.setLayoutManager(layoutManager_list);

                recyclerView_list.setAdapter(adapter);

                // The listener removes itself so later layouts keep the chosen manager; isAlive is
                // checked because a replaced observer throws when it is used.
                if (recyclerView_list.getViewTreeObserver().isAlive()) {
                    recyclerView_list.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
        return view;
    }

    /**
     * Handles the overflow, cancel and select-all items of the app bar; any other item goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        switch (item.getItemId()){
            case R.id.overflow_menu:
                initiatePopupWindow();
                return true;
            case R.id.cancel:

                // Cancel clears every selection flag in info, hides the submenu for the current
                // mode, brings back the path bar and, when either clipboard holds data, the
                // clipboard bar.
                for(int i = 0; i< info.size(); i++){
                    info.get(i).setSelected(false);
                }

                if(filter.isEmpty()){
                    for(int i = 0; i< filter.size(); i++){
                        filter.get(i).setSelected(false);
                    }
                }

                if(isShowTrashed){
                    layout_submenu_recycle.setVisibility(View.GONE);
                }else{
                    layout_submenu.setVisibility(View.GONE);
                }

                AnimationUtil.onFadeAnimation(getContext(), scrollview_pathcontainer, true);
                isMultiSelect = false;
                adapter.notifyDataSetChanged();
                mMenu.setGroupVisible(R.id.hide, false);
                if(!ClipboardUtil.getData().isEmpty() || !GdriveClipboardUtil.getData().isEmpty()){
                    AnimationUtil.onFadeAnimation(getContext(), layout_clipboard, true);
                }
                adapter.notifyDataSetChanged();
                return true;
            case R.id.allselect:

                // Select-all acts as a toggle on whichever list is showing: if any item is
                // selected all are deselected, and only when none is selected are all selected.
                // Example: 1 of 5 selected becomes 0 of 5, and a second tap makes 5 of 5.
                boolean isAllSelect = false;
                if(filter.isEmpty()){
                    for(int i = 0; i< info.size(); i++){
                        if(info.get(i).isSelected()){
                            isAllSelect = true;
                        }
                    }
                    if(isAllSelect){
                        for(int i = 0; i< info.size(); i++){
                            info.get(i).setSelected(false);
                        }
                    }else{
                        for(int i = 0; i < info.size(); i++){
                            info.get(i).setSelected(true);
                        }
                    }

                    adapter.notifyDataSetChanged();
                }else{
                    for(int i = 0; i < filter.size(); i++){
                        if(filter.get(i).isSelected()){
                            isAllSelect = true;
                        }
                    }
                    if(isAllSelect){
                        for(int i = 0; i < filter.size(); i++){
                            filter.get(i).setSelected(false);
                        }
                    }else{
                        for(int i = 0; i < filter.size(); i++){
                            filter.get(i).setSelected(true);
                        }
                    }

                    adapter.notifyDataSetChanged();

                }

                // The count label shown belongs to the submenu of the current mode.
                if(isShowTrashed){
                    textView_selected_recycle.setText(getSelectedCount() + " " + getString(R.string.selected));
                }else{
                    textView_selected.setText(getSelectedCount() + " " + getString(R.string.selected));
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Keeps the menu, inflates the shared items and attaches the search behaviour. The search view
     * is later collapsed from onResume, onBack and both loaders.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        mMenu = menu;
        inflater.inflate(R.menu.menu_apklist, menu);
        searchView = (SearchView) menu.findItem(R.id.app_bar_search).getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){
            @Override
            public boolean onQueryTextChange(String newText) {
                // The empty-state view follows the list the adapter shows.
                ArrayList<GoogleDriveFileHolder> result = getFilter(newText);
                // The adapter is null when no account was found, so the results are only pushed
                // when it exists.
                if(adapter != null){
                    adapter.setFilter(result);
                }
                if(!result.isEmpty()){
                    layout_noitem.setVisibility(View.GONE);
                }else{
                    layout_noitem.setVisibility(View.VISIBLE);
                }

                // An empty query shows the full list again, so the empty-state view is hidden
                // whenever info has items.
                if(newText.isEmpty()){
                    if(!info.isEmpty()){
                        layout_noitem.setVisibility(View.GONE);
                    }
                }
                // Returning false lets the search view keep its default handling as well.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opening search slides the view in and hides the selection actions while keeping
                // the selection itself; closing search shows them again.
                searchView.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.slide_in_left));
                isSearch = true;

                if(!info.isEmpty()){
                    layout_noitem.setVisibility(View.GONE);
                }else{
                    layout_noitem.setVisibility(View.VISIBLE);
                }

                //Multiselect
                if(isMultiSelect){
                    mMenu.setGroupVisible(R.id.hide, false);
                }
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                isSearch = false;
                //Multiselect
                filter.clear();
                // Closing search clears the results and hands the full list back to the adapter,
                // so positions refer to info again.
                adapter.setFilter(info);
                if(isMultiSelect){
                    mMenu.setGroupVisible(R.id.hide, true);
                }
                return false;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Runs as the lifecycle callback and is also called directly from onBack, the home crumb and
     * sign-out to release the screen. The list gets a non-scrolling manager of the current layout
     * type, each adapter that exists releases its resources, and the shared static Drive client is
     * dropped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(MainActivity.layoutOption == 1){
            recyclerView_list.setLayoutManager(new GridLayoutManager(getContext(), Util.calculateSpanCount(getContext(), recyclerView_list.getWidth(), 90)) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            });
        }else{
            recyclerView_list.setLayoutManager(new LinearLayoutManager(getContext()){
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            });
        }

        if(adapter != null){
            adapter.onDestroy();
        }

        if(clipboardAdapter != null){
            clipboardAdapter.onDestroy();
        }

        if(driveClipboardAdapter != null){
            driveClipboardAdapter.onDestroy();
        }

        // From here on getDriveService returns null until a new client is built.
        googleDriveService = null;
    }

    /**
     * Registers the back handler, closes a leftover popup and reloads the trash or folder unless a
     * file was just opened. It then leaves multi-select and search and rebuilds the clipboard bar
     * from whichever clipboard holds data.
     */
    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity)getActivity()).setOnBackListener(this);
        if(popupOption != null){
            popupOption.dismiss();
        }

        // One skipped reload consumes the flag: opening a file sets reqRefresh false, and this
        // resume sets it back to true without querying.
        if(isShowTrashed){
            if(reqRefresh){
                getTrashList();
            }else{
                reqRefresh = true;
            }
        }else{
            if(reqRefresh){
                getList(currentFileId);
            }else{
                reqRefresh = true;
            }
        }

        // Selection and search never survive a resume; the same reset runs here as for the cancel
        // menu item.
        if(isMultiSelect){
            for(int i = 0; i< info.size(); i++){
                info.get(i).setSelected(false);
            }

            if(filter.isEmpty()){
                for(int i = 0; i< filter.size(); i++){
                    filter.get(i).setSelected(false);
                }
            }

            if(isShowTrashed){
                layout_submenu_recycle.setVisibility(View.GONE);
            }else{
                layout_submenu.setVisibility(View.GONE);
            }

            AnimationUtil.onFadeAnimation(getContext(), scrollview_pathcontainer, true);
            isMultiSelect = false;
            adapter.notifyDataSetChanged();
            mMenu.setGroupVisible(R.id.hide, false);
        }

        if(isSearch){
            searchView.onActionViewCollapsed();
            isSearch = false;
        }

        // When exactly one clipboard has data the bar is shown with that clipboard's adapter and
        // the other adapter is dropped. With both empty or both filled the bar is hidden.
        if(!ClipboardUtil.getData().isEmpty() && GdriveClipboardUtil.getData().isEmpty()){
            AnimationUtil.onFadeAnimation(getContext(), layout_clipboard, true);
            driveClipboardAdapter = null;

            if(clipboardAdapter == null){
                // A new adapter is built on the application context; an existing one is reattached
                // and given the current clipboard data.
                clipboardAdapter = new ClipboardAdapter(getContext().getApplicationContext(), requestManager, ClipboardUtil.getData());
                recyclerView_clip.setAdapter(clipboardAdapter);
            }else{
                recyclerView_clip.setAdapter(clipboardAdapter);
                clipboardAdapter.setFilter(ClipboardUtil.getData());
            }
            textView_mode.setText(ClipboardUtil.getTitle());

        }else if(ClipboardUtil.getData().isEmpty() && !GdriveClipboardUtil.getData().isEmpty()){
            AnimationUtil.onFadeAnimation(getContext(), layout_clipboard, true);
            clipboardAdapter = null;

            if(driveClipboardAdapter == null){
                // The Drive clipboard adapter is built with the current client and the true flag,
                // unlike the main list adapter which receives false.
                driveClipboardAdapter = new GoogleDriveAdapter(getContext().getApplicationContext(), googleDriveService, requestManager,
                        GdriveClipboardUtil.getData(), true);
                recyclerView_clip.setAdapter(driveClipboardAdapter);
            }else{
                recyclerView_clip.setAdapter(driveClipboardAdapter);
                driveClipboardAdapter.setFilter(GdriveClipboardUtil.getData());
            }
            textView_mode.setText(GdriveClipboardUtil.getTitle());
        }else{
            layout_clipboard.setVisibility(View.GONE);
        }
    }

    /**
     * Back unwinds one layer per press in this order: open drawer, search, multi-select, trash
     * mode, folder depth. At the root it releases the fragment and unregisters itself from the
     * activity.
     */
    @Override
    public void onBack() {


        if(drawerLayout.isDrawerOpen(GravityCompat.END)){
            drawerLayout.closeDrawer(GravityCompat.END);
        }else{

            if(isSearch){
                searchView.onActionViewCollapsed();
                isSearch = false;
                // The full list is handed back to the adapter because the collapse alone does not
                // reset the shown results.
                adapter.setFilter(info);
            }else if(isMultiSelect){
                for(int i = 0; i< info.size(); i++){
                    info.get(i).setSelected(false);
                }

                if(filter.isEmpty()){
                    for(int i = 0; i< filter.size(); i++){
                        filter.get(i).setSelected(false);
                    }
                }

                if(isShowTrashed){
                    layout_submenu_recycle.setVisibility(View.GONE);
                }else{
                    layout_submenu.setVisibility(View.GONE);
                }

                AnimationUtil.onFadeAnimation(getContext(), scrollview_pathcontainer, true);
                isMultiSelect = false;
                adapter.notifyDataSetChanged();
                mMenu.setGroupVisible(R.id.hide, false);

                // The clipboard bar, hidden when multi-select started, returns when either
                // clipboard has data.
                if((ClipboardUtil.getData() != null && !ClipboardUtil.getData().isEmpty()) || !GdriveClipboardUtil.getData().isEmpty()){
                    AnimationUtil.onFadeAnimation(getContext(), layout_clipboard, true);
                }
                adapter.notifyDataSetChanged();
            }else{

                if(isShowTrashed){
                    //Go to Index Page GDrive
                    isShowTrashed = false;
                    // Leaving trash returns to the folder that was current before, since
                    // currentFileId is not changed by opening the trash.
                    getList(currentFileId);

                }else if(pageStack > 0){
                    // While a folder query runs, back cancels it instead of popping; the query's
                    // cancel handler then pops the stack and reloads the parent.
                    if(mDriveServiceHelper.isLoading()){
                        token.cancel();
                    }else{
                        // Example: stack [root, Docs, Work] at pageStack 2 becomes pageStack 1
                        // with currentFileId set to the id of Docs, and Work is removed.
                        pageStack--;
                        currentFileId = pageStackId.get(pageStack).getFileId();
                        pageStackId.remove(pageStackId.size() - 1);
                        getList(currentFileId);
                    }
                }else{
                    // At the root, back releases this fragment and stops routing further back
                    // presses here.
                    onDestroy();
                    ((MainActivity)getActivity()).setOnBackListener(null);
                }
            }
        }
    }

    /**
     * Builds the Drive client for the account with full Drive scope, then the helper and main list
     * adapter that share it. Name and email are read at once; the profile image arrives through a
     * task and is stored only if it succeeds.
     */
    private void handleSignInLastSigned(GoogleSignInAccount account){
        //Use the authenticated account to sign in to the Drive service.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                getContext(), Collections.singleton(DriveScopes.DRIVE));
        credential.setSelectedAccount(account.getAccount());
        // The client uses the root URL that DriveServiceHelper.rootUrl returns, with Gson for
        // JSON.
        googleDriveService = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                .setRootUrl(DriveServiceHelper.rootUrl())
                .setApplicationName("Neuron")
                .build();

        mDriveServiceHelper = new DriveServiceHelper(googleDriveService);

        // The main adapter is bound to the info list object that exists now; later loads hand it
        // new lists through setFilter.
        adapter = new GoogleDriveAdapter(getContext().getApplicationContext(), googleDriveService, requestManager, info, false);

        userName = account.getDisplayName();
        userEmail = account.getEmail();

        mDriveServiceHelper.getGoogleProfile(getContext(), credential).addOnSuccessListener(new OnSuccessListener<Drawable>() {
            @Override
            public void onSuccess(Drawable drawable) {
                userProfile = drawable;
            }
        });
    }

    /**
     * Loads the children of one folder. Without a network connection it shows a toast and returns,
     * leaving the list as it was. Otherwise it ends multi-select and search, redraws the
     * breadcrumbs, clears info and shows the loading layout until the query finishes.
     */
    private void getList(String fileId){

        if(!Util.isNetworkConnected(getContext())){
            Util.showToast(getContext().getApplicationContext(), getString(R.string.notConnectNetwork));
            return;
        }
        //Multiselect
        if(isMultiSelect){
            // The search results are dropped so positions refer to the new listing.
            filter.clear();
            if(isShowTrashed){
                layout_submenu_recycle.setVisibility(View.GONE);
            }else{
                layout_submenu.setVisibility(View.GONE);
            }
            AnimationUtil.onFadeAnimation(getContext(), scrollview_pathcontainer, true);
            isMultiSelect = false;
            mMenu.setGroupVisible(R.id.hide, false);
        }

        if(isSearch){
            searchView.onActionViewCollapsed();
            isSearch = false;
        }

        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(
                recyclerView_list.getContext(), R.anim.layout_animation_fall_down);

        // The path bar is drawn from the breadcrumb stack before the query starts, so it already
        // shows the target folder while loading.
        drawPathLayout();
        if(mDriveServiceHelper != null){

            if(info == null){
                info = new ArrayList<>();
            }else{
                if(!info.isEmpty()){
                    info.clear();
                }
            }

            layout_noitem.setVisibility(View.GONE);
            recyclerView_list.setVisibility(View.GONE);
            layout_loading.setVisibility(View.VISIBLE);

            // A fresh token per load, so a cancel from onBack only affects this query.
            token = new CancellationTokenSource();

            mDriveServiceHelper.queryFiles(getContext(), fileId, token.getToken())
                    .addOnSuccessListener(new OnSuccessListener<ArrayList<GoogleDriveFileHolder>>() {
                        @Override
                        public void onSuccess(ArrayList<GoogleDriveFileHolder> googleDriveFileHolders) {
                            // The result list replaces info rather than filling it, then is
                            // reordered with the current sort key and direction.
                            info = googleDriveFileHolders;
                            info = sortList(info);
                            adapter.setFilter(info);
                            layout_loading.setVisibility(View.GONE);

                            // An empty folder shows the no-item layout in place of the list.
                            if(info.isEmpty()){
                                layout_noitem.setVisibility(View.VISIBLE);
                                recyclerView_list.setVisibility(View.GONE);
                            }else{
                                layout_noitem.setVisibility(View.GONE);
                                recyclerView_list.setVisibility(View.VISIBLE);
                            }

                            // The fall-down layout animation is set after the data is in place.
                            recyclerView_list.setLayoutAnimation(controller);
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // On failure the error is logged and the no-item layout is shown; no
                            // message is displayed to the user.
                            Log.w("error", "Unable to query files.", e);
                            layout_loading.setVisibility(View.GONE);
                            recyclerView_list.setVisibility(View.GONE);
                            layout_noitem.setVisibility(View.VISIBLE);
                        }
                    }).addOnCanceledListener(new OnCanceledListener() {
                        @Override
                        public void onCanceled() {
                            // Cancellation pops the breadcrumb pushed for the abandoned folder and
                            // reloads its parent, keeping pageStack and the stack in step.
                            // Example: cancelling the load of Work with stack [root, Docs, Work]
                            // returns to Docs.
                            pageStack--;
                            currentFileId = pageStackId.get(pageStack).getFileId();
                            pageStackId.remove(pageStackId.size() - 1);
                            getList(currentFileId);
                        }
                    });
        }
    }

    /**
     * Same flow as getList but queries the trash; the breadcrumbs are drawn in trash form because
     * the callers set isShowTrashed before calling.
     */
    private void getTrashList(){

        if(!Util.isNetworkConnected(getContext())){
            Util.showToast(getContext().getApplicationContext(), getString(R.string.notConnectNetwork));
            return;
        }
        //Multiselect
        if(isMultiSelect){
            filter.clear();
            if(isShowTrashed){
                layout_submenu_recycle.setVisibility(View.GONE);
            }else{
                layout_submenu.setVisibility(View.GONE);
            }
            AnimationUtil.onFadeAnimation(getContext(), scrollview_pathcontainer, true);
            isMultiSelect = false;
            mMenu.setGroupVisible(R.id.hide, false);
        }

        if(isSearch){
            searchView.onActionViewCollapsed();
            isSearch = false;
        }

        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(
                recyclerView_list.getContext(), R.anim.layout_animation_fall_down);

        drawPathLayout();
        if(mDriveServiceHelper != null){

            if(info == null){
                info = new ArrayList<>();
            }else{
                if(!info.isEmpty()){
                    info.clear();
                }
            }

            layout_noitem.setVisibility(View.GONE);
            recyclerView_list.setVisibility(View.GONE);
            layout_loading.setVisibility(View.VISIBLE);

            token = new CancellationTokenSource();

            mDriveServiceHelper.queryTrashedFiled(getContext(), token.getToken())
                    .addOnSuccessListener(new OnSuccessListener<ArrayList<GoogleDriveFileHolder>>() {
                        @Override
                        public void onSuccess(ArrayList<GoogleDriveFileHolder> googleDriveFileHolders) {
                            // The trash result is sorted with the same key and direction as a
                            // folder listing.
                            info = googleDriveFileHolders;
                            info = sortList(info);
                            adapter.setFilter(info);
                            layout_loading.setVisibility(View.GONE);

                            if(info.isEmpty()){
                                layout_noitem.setVisibility(View.VISIBLE);
                                recyclerView_list.setVisibility(View.GONE);
                            }else{
                                layout_noitem.setVisibility(View.GONE);
                                recyclerView_list.setVisibility(View.VISIBLE);
                            }

                            recyclerView_list.setLayoutAnimation(controller);
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.w("error", "Unable to query files.", e);
                            layout_loading.setVisibility(View.GONE);
                            recyclerView_list.setVisibility(View.GONE);
                            layout_noitem.setVisibility(View.VISIBLE);
                        }
                    }).addOnCanceledListener(new OnCanceledListener() {
                        @Override
                        public void onCanceled() {
                            // A cancelled trash query leaves trash mode and reloads the current
                            // folder instead.
                            isShowTrashed = false;
                            getList(currentFileId);
                        }
                    });
        }
    }

    /**
     * Classifies the selection in info into a menu option code: 0 nothing selected, 1 one file, 2
     * several files, 3 one folder, 4 several folders, 5 files and folders mixed. Items that are
     * neither a folder nor a file are not counted.
     */
    private int getSelectOption(){

        int file = 0;
        int folder = 0;
        for(int i = 0; i< info.size(); i++){
            if(info.get(i).isSelected()){
                if(info.get(i).isDirectory()){
                    folder++;
                }else if(info.get(i).isFIle()){
                    file++;
                }
            }
        }

        // Example: two files and no folders return 2, one file with one folder returns 5, and one
        // file alone falls through to 1.
        if((file > 1) && (folder == 0)){
            return 2;
        }

        if(file > 0 && folder > 0){
            return 5;
        }

        if((file == 0 && folder > 1)){
            return 4;
        }

        if(file == 0 && folder == 1){
            return 3;
        }

        if(folder == 0 && file == 1){
            return 1;
        }

        return 0;
    }

    /**
     * Builds the overflow popup for the current selection, sort state and mode, and maps each
     * action code it reports to an operation. The popup is dismissed after any action, including
     * unknown codes.
     */
    private void initiatePopupWindow(){

        OverflowCustomBrowser overflowCustom = new OverflowCustomBrowser(getActivity());
        int option = getSelectOption();
        overflowCustom.setMenuOption(option);
        overflowCustom.setSortOption(sortBy);
        overflowCustom.setOrderOption(orderBy);

        if(isShowTrashed){
            overflowCustom.setRecyclerBinOption(true);
        }else{
            overflowCustom.setRecyclerBinOption(false);

        }


        // Single folder selected
        if(option == 3){
            overflowCustom.setFavoriteOption(true);
        }

        // The account name, email and profile image are shown in the popup; userProfile may still
        // be null if the image has not arrived.
        View popupView = overflowCustom.getGdriveBrowser(getContext(), userProfile, userName, userEmail);

        popupOption = new PopupWindow(
                popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        popupOption.setBackgroundDrawable(getContext().getDrawable(R.drawable.round_corner));

        overflowCustom.setListener(new OverflowListener() {
            @Override
            public void onClick(int action) {
                switch (action){
                    case 1:

                        // Action 1 creates a folder inside the current folder and reloads it on
                        // success; the loading layout stays up if creation fails.
                        NewFolderDialog newFolderDialog = new NewFolderDialog(getContext(), R.string.newfolder, 2);
                        newFolderDialog.setListener(new InputConfirmListener() {
                            @Override
                            public void refresh(String inputText) {
                                layout_loading.setVisibility(View.VISIBLE);
                                recyclerView_list.setVisibility(View.GONE);

                                mDriveServiceHelper.createFolder(currentFileId, inputText).addOnSuccessListener(new OnSuccessListener<String>() {
                                    @Override
                                    public void onSuccess(String s) {
                                        getList(currentFileId);
                                    }
                                });
                            }
                        });
                        newFolderDialog.show();

                        break;
                    case 2:

                        NewFileDialog dialog = new NewFileDialog(getContext(), 2);
                        dialog.setListener(new InputConfirmListener() {
                            @Override
                            public void refresh(String inputText) {
                                layout_loading.setVisibility(View.VISIBLE);
                                recyclerView_list.setVisibility(View.GONE);
                                // Action 2 splits the dialog input at the first slash only and
                                // passes both parts to createFile. Example: "a/b/c" gives "a" and
                                // "b/c".
                                String[] date = inputText.split("/", 2);
                                mDriveServiceHelper.createFile(currentFileId, date[0], date[1]).addOnSuccessListener(new OnSuccessListener<String>() {
                                    @Override
                                    public void onSuccess(String s) {
                                        getList(currentFileId);
                                    }
                                });
                            }
                        });
                        dialog.show();
                        break;
                    case 4:

                        // Action 4 renames the first selected item in info; the File object only
                        // carries its name into the dialog as the starting text.
                        File file = null;
                        for(int i = 0; i< info.size(); i++){
                            if(info.get(i).isSelected()){
                                file = new File(info.get(i).getName());
                                break;
                            }
                        }

                        if(file != null){

                            NewFolderDialog newFolder = new NewFolderDialog(getContext(), R.string.rename, 2, file);
                            newFolder.setListener(new InputConfirmListener() {
                                @Override
                                public void refresh(String inputText) {
                                    layout_loading.setVisibility(View.VISIBLE);
                                    recyclerView_list.setVisibility(View.GONE);
                                    GoogleDriveFileHolder sourceFile = null;
                                    // The holder is looked up again when the dialog confirms,
                                    // still taking the first selected item in info.
                                    for(int i = 0; i< info.size(); i++){
                                        if(info.get(i).isSelected()){
                                            sourceFile = info.get(i);
                                            break;
                                        }
                                    }

                                    mDriveServiceHelper.rename(sourceFile.getId(), inputText).addOnSuccessListener(new OnSuccessListener<String>() {
                                        @Override
                                        public void onSuccess(String s) {
                                            // After a rename the listing of the current mode is
                                            // reloaded.
                                            if(isShowTrashed){
                                                getTrashList();
                                            }else{
                                                getList(currentFileId);
                                            }

                                        }
                                    });
                                }
                            });

                            newFolder.show();
                        }

                        break;
                    case 8:

                        // Action 8 shows details for the selection: none describes the current
                        // folder or the trash, one describes that item, several describe the
                        // group.
                        ArrayList<GoogleDriveFileHolder> selected = new ArrayList<>();
                        for(int i = 0; i< info.size(); i++){
                            if(info.get(i).isSelected()){
                                selected.add(info.get(i));
                            }
                        }

                        DetailDialog detailDialog = new DetailDialog(getContext(), 2, selected, null);
                        if(selected.size() == 0){
                            if(isShowTrashed){
                                detailDialog.setName(getString(R.string.recyclebinTitle));
                                detailDialog.setPath(getString(R.string.recyclebinTitle));
                            }else{
                                // With nothing selected, the path joins breadcrumb names with
                                // slashes and the name is that of the crumb whose id matches
                                // currentFileId. Example: [Drive title, Docs, Work] gives "Drive
                                // title/Docs/Work" with the name Work. The date shown is the
                                // current time.
                                StringBuilder path = new StringBuilder();
                                String name = "";
                                for(int i = 0; i < pageStackId.size(); i++){
                                    path.append(pageStackId.get(i).getFile());
                                    if(i != pageStackId.size() - 1){
                                        path.append("/");
                                    }
                                    if(pageStackId.get(i).getFileId().equals(currentFileId)){
                                        name = pageStackId.get(i).getFile();
                                    }
                                }
                                detailDialog.setName(name);
                                detailDialog.setPath(path.toString());
                            }

                            detailDialog.setSelecteOption(0);
                            // The whole listing is passed so the dialog can describe the folder's
                            // contents.
                            detailDialog.setNonSelectGdrive(info);
                            detailDialog.setModifiedDate(Util.getDate(System.currentTimeMillis()));
                        }else if(selected.size() == 1){
                            detailDialog.setSelecteOption(1);
                            if(isShowTrashed){
                                detailDialog.setPath(getString(R.string.recyclebinTitle));
                            }else{
                                StringBuilder path = new StringBuilder();
                                for(int i = 0; i < pageStackId.size(); i++){
                                    path.append(pageStackId.get(i).getFile());
                                    if(i != pageStackId.size() - 1){
                                        path.append("/");
                                    }
                                }
                                detailDialog.setPath(path.toString());
                            }

                            // For one item, the path is that of the folder holding it and the date
                            // is the item's own modified time.
                            detailDialog.setModifiedDate(Util.getDate(selected.get(0).getModifiedTime().getValue()));
                            detailDialog.setName(selected.get(0).getName());

                        }else if(selected.size() > 1){
                            if(isShowTrashed){
                                detailDialog.setPath(getString(R.string.recyclebinTitle));
                            }else{
                                StringBuilder path = new StringBuilder();
                                for(int i = 0; i < pageStackId.size(); i++){
                                    path.append(pageStackId.get(i).getFile());
                                    if(i != pageStackId.size() - 1){
                                        path.append("/");
                                    }
                                }
                                detailDialog.setPath(path.toString());
                            }
                            detailDialog.setSelecteOption(2);
                        }
                        detailDialog.show();

                        break;
                    // Sort actions 9, 11, 10 and 12 share one rule: choosing the active key again
                    // flips the direction, and choosing another key switches to it in ascending
                    // order. Example: name ascending, then name gives descending, then size gives
                    // size ascending.
                    case 9:
                        // Sort by name
                        if(sortBy == 0){
                            if(orderBy == 1){
                                orderBy = 2;
                            }else{
                                orderBy = 1;
                            }
                        }else{
                            sortBy = 0;
                            orderBy = 1;
                        }

                        // Only the current listing is reordered; no new query is made.
                        info = sortList(info);
                        adapter.setFilter(info);

                        break;
                    case 11:
                        // Sort by size
                        if(sortBy == 1){
                            if(orderBy == 1){
                                orderBy = 2;
                            }else{
                                orderBy = 1;
                            }
                        }else{
                            sortBy = 1;
                            orderBy = 1;
                        }

                        info = sortList(info);
                        adapter.setFilter(info);
                        break;
                    case 10:
                        // Sort by date
                        if(sortBy == 2){
                            if(orderBy == 1){
                                orderBy = 2;
                            }else{
                                orderBy = 1;
                            }
                        }else{
                            sortBy = 2;
                            orderBy = 1;
                        }

                        info = sortList(info);
                        adapter.setFilter(info);

                        break;
                    case 12:
                        // Sort by type
                        if(sortBy == 3){
                            if(orderBy == 1){
                                orderBy = 2;
                            }else{
                                orderBy = 1;
                            }
                        }else{
                            sortBy = 3;
                            orderBy = 1;
                        }

                        info = sortList(info);
                        adapter.setFilter(info);
                        break;

                    case 19:
                        // Actions 19 and 20 switch to grid or list, save the choice under
                        // key_layoutoption and build a new adapter and manager over the same info
                        // list.
                        MainActivity.layoutOption = 1;
                        Util.setIntegerPreferences(getContext(), "key_layoutoption", MainActivity.layoutOption);
                        adapter = new GoogleDriveAdapter(getContext(), googleDriveService, requestManager, info, false);
                        layoutManager_list = new GridLayoutManager(getContext(),
                                Util.calculateSpanCount(getContext(), recyclerView_list.getWidth(), 90));
                        layoutManager_list.setItemPrefetchEnabled(true);
                        recyclerView_list.setLayoutManager(layoutManager_list);
                        recyclerView_list.setAdapter(adapter);
                        break;
                    case 20:
                        MainActivity.layoutOption = 2;
                        Util.setIntegerPreferences(getContext(), "key_layoutoption", MainActivity.layoutOption);
                        adapter = new GoogleDriveAdapter(getContext(), googleDriveService, requestManager, info, false);
                        layoutManager_list = new LinearLayoutManager(getContext());
                        layoutManager_list.setItemPrefetchEnabled(true);
                        recyclerView_list.setLayoutManager(layoutManager_list);
                        recyclerView_list.setAdapter(adapter);
                        break;
                    case 21:

                        // Action 21 signs out: access for the Drive scope is revoked, and when the
                        // result arrives the Drive clipboard is cleared, the back handler removed
                        // and onDestroy run. The status is not inspected.
                        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                .requestEmail()
                                .requestScopes(new Scope(DriveScopes.DRIVE))
                                .build();

                        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(getContext(), gso);

                        Auth.GoogleSignInApi.revokeAccess(mGoogleSignInClient.asGoogleApiClient()).setResultCallback(new ResultCallback<Status>() {
                            @Override
                            public void onResult(@NonNull Status status) {
                                GdriveClipboardUtil.clear();
                                ((MainActivity)getActivity()).setOnBackListener(null);
                                onDestroy();
                            }
                        });

                        break;
                    case 22:
                        // Action 22 sets trash mode before loading so the path bar and submenu
                        // switch to their trash forms.
                        isShowTrashed = true;
                        getTrashList();
                        break;

                    default:
                        break;
                }

                if(popupOption != null){
                    popupOption.dismiss();
                }
            }
        });

        // Focusable with a background set, so a touch outside or back dismisses it; it is placed
        // at the top end corner of the window.
        if(popupOption != null){
            popupOption.setAnimationStyle(android.R.style.Animation_Dialog);
            popupOption.setFocusable(true);
            popupOption.setBackgroundDrawable(getContext().getDrawable(R.drawable.round_corner));
            popupOption.setElevation(10);
            popupOption.showAtLocation(popupView, Gravity.TOP|Gravity.END, 0, 0);
        }
    }

    /**
     * Splits the items into folders and files, where anything isFIle does not report as a file
     * counts as a folder. Each group is sorted with the comparator for sortBy and the groups are
     * joined folders first, except that a descending type sort puts files first.
     */
    private ArrayList<GoogleDriveFileHolder> sortList(ArrayList<GoogleDriveFileHolder> info) {
        ArrayList<GoogleDriveFileHolder> output = new ArrayList<>();
        ArrayList<GoogleDriveFileHolder> folder = new ArrayList<>();
        ArrayList<GoogleDriveFileHolder> file = new ArrayList<>();

        for(int i = 0; i < info.size(); i++){
            if(info.get(i).isFIle()){
                file.add(info.get(i));
            }else{
                folder.add(info.get(i));
            }
        }

        Comparator<GoogleDriveFileHolder> nameComparator = new Comparator<GoogleDriveFileHolder>() {
            @Override
            public int compare(GoogleDriveFileHolder o1, GoogleDriveFileHolder o2) {
                // In size sort folders are ordered by name, and this branch keeps them ascending
                // whatever orderBy is.
                if(sortBy == 1){
                    return (o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase()));
                }else{
                    if(orderBy == 1){
                        return (o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase()));
                    }else{
                        return (o2.getName().toLowerCase().compareTo(o1.getName().toLowerCase()));
                    }
                }
            }
        };

        Comparator<GoogleDriveFileHolder> sizeComparator = new Comparator<GoogleDriveFileHolder>() {
            @Override
            public int compare(GoogleDriveFileHolder o1, GoogleDriveFileHolder o2) {
                // Sizes are compared with relational operators; equal sizes return 0, and
                // Collections.sort is stable, so equal items keep their earlier order.
                if(orderBy == 1){
                    if(o1.getSize() > o2.getSize())
                        return 1;
                    else if(o1.getSize() < o2.getSize())
                        return -1;
                    else
                        return 0;
                }else{
                    if(o1.getSize() > o2.getSize())
                        return -1;
                    else if(o1.getSize() < o2.getSize())
                        return 1;
                    else
                        return 0;
                }
            }
        };

        Comparator<GoogleDriveFileHolder> dateComparator = new Comparator<GoogleDriveFileHolder>() {
            @Override
            public int compare(GoogleDriveFileHolder o1, GoogleDriveFileHolder o2) {
                if(orderBy == 1){
                    // Dates compare on the millisecond value of each item's modified time.
                    if(o1.getModifiedTime().getValue() > o2.getModifiedTime().getValue())
                        return 1;
                    else if(o1.getModifiedTime().getValue() < o2.getModifiedTime().getValue())
                        return -1;
                    else
                        return 0;
                }else{
                    if(o1.getModifiedTime().getValue() > o2.getModifiedTime().getValue())
                        return -1;
                    else if(o1.getModifiedTime().getValue() < o2.getModifiedTime().getValue())
                        return 1;
                    else
                        return 0;
                }
            }
        };

        if(sortBy == 0){
            Collections.sort(folder, nameComparator);
            Collections.sort(file, nameComparator);
        }else if(sortBy == 1){
            Collections.sort(folder, nameComparator);
            Collections.sort(file, sizeComparator);
        }else if(sortBy == 2){
            Collections.sort(folder, dateComparator);
            Collections.sort(file, dateComparator);
        }else if(sortBy == 3){
            // Type sort orders names within each group, and the direction only decides which group
            // comes first. Example: descending type gives every file by name, then every folder by
            // name.
            Collections.sort(folder, nameComparator);
            Collections.sort(file, nameComparator);

            if(orderBy == 1){
                output.addAll(folder);
                output.addAll(file);
            }else{
                output.addAll(file);
                output.addAll(folder);
            }
        }

        // For every other key the groups are joined folders first.
        if(sortBy != 3){
            output.addAll(folder);
            output.addAll(file);
        }

        return output;
    }

    /**
     * Rebuilds the breadcrumb bar from scratch: a home icon and arrow, then either Drive and
     * recycle bin crumbs in trash mode or one crumb per stack entry. The last crumb is coloured
     * with blackTextColor to mark the current location.
     */
    private void drawPathLayout() {

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        // The margin value is given in pixels.
        params.setMarginStart(16);

        if(layout_path != null){
            layout_path.removeAllViews();
        }

        ImageView homeView = new ImageView(getContext());
        ImageView nextView = new ImageView(getContext());

        homeView.setImageDrawable(getContext().getDrawable(R.drawable.ic_home));
        nextView.setImageDrawable(getContext().getDrawable(R.drawable.ic_navigate_next_grey_24dp));

        homeView.setLayoutParams(params);
        nextView.setLayoutParams(params);

        homeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The home icon replaces this tab's fragment with a new HomeFragment, redraws the
                // tabs and releases this fragment.
                TabUtil.getData().get(TabUtil.getPosition()).setTabIcon(getContext().getDrawable(R.drawable.ic_home));
                TabUtil.getData().get(TabUtil.getPosition()).setTabTitle(getString(R.string.homeTitle));
                TabUtil.getData().get(TabUtil.getPosition()).setTabFragment(HomeFragment.newInstance());
                ((MainActivity)getActivity()).replaceFragment(TabUtil.getData().get(TabUtil.getPosition()).getTabFragment(), true);
                ((MainActivity)getActivity()).drawTab();
                onDestroy();
            }
        });

        layout_path.addView(homeView);
        layout_path.addView(nextView);

        if(isShowTrashed){
            TextView driveText = new TextView(getContext());
            ImageView driveView = new ImageView(getContext());

            driveText.setText(getString(R.string.gDriveTitle));
            driveView.setImageDrawable(getContext().getDrawable(R.drawable.ic_google_drive));

            driveView.setLayoutParams(params);
            driveText.setLayoutParams(params);

            driveText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Crumb taps are ignored while a query is running. The Drive crumb truncates
                    // the stack to its root entry, leaves trash and reloads the root.
                    if(!mDriveServiceHelper.isLoading()){
                        //Go to Index Page GDrive

                        pageStack = 0;
                        currentFileId = pageStackId.get(pageStack).getFileId();
                        // Entries are removed from the end down to size 1. Example: size 3 removes
                        // index 2, then index 1.
                        for(int x = pageStackId.size(); x > 1 ; x--){
                            pageStackId.remove(x - 1);
                        }

                        isShowTrashed = false;
                        getList(currentFileId);
                    }
                }
            });

            layout_path.addView(driveView);
            layout_path.addView(driveText);

            ImageView arrowDriveView = new ImageView(getContext());
            arrowDriveView.setLayoutParams(params);
            arrowDriveView.setImageDrawable(getContext().getDrawable(R.drawable.ic_navigate_next_grey_24dp));
            layout_path.addView(arrowDriveView);

            TextView recyclebinText = new TextView(getContext());
            ImageView recyclebinView = new ImageView(getContext());

            SpannableStringBuilder sb = new SpannableStringBuilder(getString(R.string.recyclebinTitle));
            ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(R.color.blackTextColor));
            sb.setSpan(fcs, 0, getString(R.string.recyclebinTitle).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            recyclebinText.setText(sb);
            recyclebinView.setImageDrawable(getContext().getDrawable(R.drawable.ic_recycle_bin));

            recyclebinView.setLayoutParams(params);
            recyclebinText.setLayoutParams(params);

            recyclebinText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The recycle bin crumb reloads the trash, again only when no query is
                    // running.
                    if(!mDriveServiceHelper.isLoading()){

                        getTrashList();
                    }
                }
            });

            layout_path.addView(recyclebinView);
            layout_path.addView(recyclebinText);

        }else{
            for(int i = 0; i < pageStackId.size(); i++){

                ImageView arrowView = new ImageView(getContext());
                TextView textView = new TextView(getContext());
                // The first entry shows the Drive title and icon whatever name it holds, and is
                // highlighted only when it is the only entry.
                if(i == 0){
                    String title = getString(R.string.gDriveTitle);
                    if(i == pageStackId.size() - 1){
                        SpannableStringBuilder sb = new SpannableStringBuilder(title);
                        ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(R.color.blackTextColor));
                        sb.setSpan(fcs, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        textView.setText(sb);
                    }else{
                        textView.setText(title);
                    }

                    arrowView.setImageDrawable(getContext().getDrawable(R.drawable.ic_google_drive));

                    arrowView.setLayoutParams(params);
                    textView.setLayoutParams(params);
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if(!mDriveServiceHelper.isLoading()){
                                //Go to Index Page GDrive
                                pageStack = 0;
                                currentFileId = pageStackId.get(pageStack).getFileId();
                                for(int x = pageStackId.size(); x > 1 ; x--){
                                    pageStackId.remove(x - 1);
                                }

                                getList(currentFileId);
                            }
                        }
                    });

                    layout_path.addView(arrowView);
                    layout_path.addView(textView);
                }else{

                    if(i == pageStackId.size() - 1){
                        SpannableStringBuilder sb = new SpannableStringBuilder(pageStackId.get(i).getFile());
                        ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(R.color.blackTextColor));
                        sb.setSpan(fcs, 0, pageStackId.get(i).getFile().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        textView.setText(sb);
                    }else{
                        textView.setText(pageStackId.get(i).getFile());
                    }

                    // Each crumb keeps its index; tapping it makes that folder current and drops
                    // every deeper entry. Example: with [root, Docs, Work], tapping Docs at index
                    // 1 sets pageStack 1 and removes Work.
                    int finalI = i;
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if(!mDriveServiceHelper.isLoading()){
                                pageStack = finalI;
                                currentFileId = pageStackId.get(pageStack).getFileId();
                                for(int x = pageStackId.size(); x > finalI + 1 ; x--){
                                    pageStackId.remove(x - 1);
                                }
                                getList(currentFileId);
                            }
                        }
                    });

                    arrowView.setImageDrawable(getContext().getDrawable(R.drawable.ic_navigate_next_grey_24dp));

                    arrowView.setLayoutParams(params);
                    textView.setLayoutParams(params);

                    layout_path.addView(arrowView);
                    layout_path.addView(textView);
                }
            }
        }

        // Posted so the scroll runs after the new crumbs are laid out, keeping the last crumb in
        // view.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                scrollview_pathcontainer.fullScroll(View.FOCUS_RIGHT);
            }
        });
    }

    /**
     * Counts selected items in info; search results are included because they are the same
     * objects.
     */
    private int getSelectedCount(){
        int count = 0;
        for(int i = 0; i< info.size(); i++){
            if(info.get(i).isSelected()){
                count++;
            }
        }

        return count;
    }

    /**
     * Returns the items whose names contain the query, ignoring case, collected in filter. An
     * empty query clears filter and returns info itself. A query with no matches returns the empty
     * filter, and positions are then read from info again.
     */
    private ArrayList<GoogleDriveFileHolder> getFilter(String inputText){

        if(filter == null){
            filter = new ArrayList<>();
        }

        if(!filter.isEmpty()){
            filter.clear();
        }

        if(!inputText.isEmpty()){

            for(int i = 0; i < info.size(); i++){
                if(info.get(i).getName().toLowerCase().contains(inputText.toLowerCase())){
                    filter.add(info.get(i));
                }
            }

            if(filter.isEmpty()){
                for(int i = 0; i < info.size(); i++){
                    if(info.get(i).getName().toLowerCase().contains(inputText.toLowerCase())){
                        filter.add(info.get(i));
                    }
                }
            }

            return filter;
        }else{
            filter.clear();
        }

        return info;
    }

    /**
     * Two holders match when their Drive ids are equal.
     */
    private boolean isVerifyPath(GoogleDriveFileHolder selected, GoogleDriveFileHolder filter){
        return selected.getId().equals(filter.getId());
    }

    /**
     * Returns the shared client, which is null before a signed-in account is found and after
     * onDestroy.
     */
    public static Drive getDriveService(){
        return googleDriveService;
    }

    /**
     * Dispatches the submenu buttons by identity; each action first collects the selected holders.
     */
    @Override
    public void onClick(View v) {

        // Delete outside trash collects selected items from info and offers three choices:
        // dataClick moves them to trash and reloads the folder, allClick passes them to the
        // progress activity as action 14 under the removing title, and appClick does nothing.
        if(v == layout_remove){
            //Move File to google drive recycle bin
            final ArrayList<GoogleDriveFileHolder> selected = new ArrayList<>();
            for(int i = 0; i< info.size(); i++){
                if(info.get(i).isSelected()){
                    selected.add(info.get(i));
                }
            }

            if(!selected.isEmpty()){
                ConfirmDialog confirmDialog = new ConfirmDialog(getContext(),
                        R.string.delete_title,
                        R.string.delete_content,
                        R.string.cancel,
                        R.string.delete_title, R.string.reqPermanentlyDelete);

                confirmDialog.setMultiLisitener(new MultiConfirmDialogListener() {
                    @Override
                    public void appClick() {
                    }

                    @Override
                    public void dataClick() {
                        layout_loading.setVisibility(View.VISIBLE);
                        recyclerView_list.setVisibility(View.GONE);

                        mDriveServiceHelper.moveToRecycleBin(selected).addOnSuccessListener(new OnSuccessListener<String>() {
                            @Override
                            public void onSuccess(String s) {
                                isShowTrashed = false;
                                getList(currentFileId);
                            }
                        });
                    }

                    @Override
                    public void allClick() {
                        Intent intent = new Intent(getContext(), ProgressDialog.class);
                        intent.putExtra("selectedGdrive", selected);
                        intent.putExtra("action", 14);
                        intent.putExtra("titleId", R.string.Removing_title);
                        startActivity(intent);
                    }
                });

                confirmDialog.show();

            }else{
                Util.showToast(getContext(), getString(R.string.notselectitem));
            }
        }else if(v == layout_remove_recycle){
            //Multiselect: Permanently Remove
            final ArrayList<GoogleDriveFileHolder> selected = new ArrayList<>();
            // In trash, deletion goes straight to the progress activity as action 14 after one
            // confirmation, and the dialog is dismissed either way.
            for(int i = 0; i< info.size(); i++){
                if(info.get(i).isSelected()){
                    selected.add(info.get(i));
                }
            }

            if(!selected.isEmpty()){
                ConfirmDialog confirmDialog = new ConfirmDialog(getContext(),
                        R.string.delete_title,
                        R.string.delete_content);
                confirmDialog.setDialogLisitener(new ConfirmDialogListener() {
                    @Override
                    public void onPositiveClick() {
                        Intent intent = new Intent(getContext(), ProgressDialog.class);
                        intent.putExtra("selectedGdrive", selected);
                        intent.putExtra("action", 14);
                        intent.putExtra("titleId", R.string.Removing_title);
                        startActivity(intent);
                        confirmDialog.dismiss();
                    }

                    @Override
                    public void onNegativeClick() {
                        confirmDialog.dismiss();
                    }
                });

                confirmDialog.show();
            }else{
                Util.showToast(getContext(), getString(R.string.notselectitem));
            }

        }else if(v == layout_copy){
            //Multiselect: Copy to clipboard
            if(isShowTrashed){
                // Copy and cut are refused in trash mode with a toast.
                Util.showToast(getContext(), getString(R.string.canNotCopyFromRecycleBin));
                return;
            }

            // The selection is taken from the search results while searching, otherwise from info.
            ArrayList<GoogleDriveFileHolder> selected = new ArrayList<>();

            if(filter.isEmpty()){
                for(int i = 0; i< info.size(); i++){
                    if(info.get(i).isSelected()){
                        selected.add(info.get(i));
                    }
                }
            }else{
                for(int i = 0; i< filter.size(); i++){
                    if(filter.get(i).isSelected()){
                        selected.add(filter.get(i));
                    }
                }
            }

            if(!selected.isEmpty()){

                // Copying replaces both clipboards: the local one is cleared and the Drive one is
                // filled with the selection in copy mode and titled for the bar.
                if(ClipboardUtil.getData() != null){
                    ClipboardUtil.clear();
                }
                GdriveClipboardUtil.clear();
                GdriveClipboardUtil.setData(selected);
                GdriveClipboardUtil.setMode(GdriveClipboardUtil.GDRIVE_COPY);
                GdriveClipboardUtil.setTitle(getString(R.string.gdriveClipCopy));
                textView_mode.setText(GdriveClipboardUtil.getTitle());

                // An existing drawer adapter is reused with the new data; otherwise one is created
                // on the application context.
                if(driveClipboardAdapter != null){
                    recyclerView_clip.setAdapter(driveClipboardAdapter);
                    driveClipboardAdapter.setFilter(GdriveClipboardUtil.getData());
                }else{
                    driveClipboardAdapter = new GoogleDriveAdapter(getContext().getApplicationContext(), googleDriveService,
                            requestManager, GdriveClipboardUtil.getData(), true);
                    recyclerView_clip.setAdapter(driveClipboardAdapter);
                }
                if(isShowTrashed){
                    layout_submenu_recycle.setVisibility(View.GONE);
                }else{
                    layout_submenu.setVisibility(View.GONE);
                }
                AnimationUtil.onFadeAnimation(getContext(), layout_clipboard, true);
                AnimationUtil.onFadeAnimation(getContext(), scrollview_pathcontainer, true);

                // Afterwards every selection flag is cleared and multi-select ends, while the path
                // bar and clipboard bar fade in.
                for(int i = 0; i< info.size(); i++){
                    info.get(i).setSelected(false);
                }

                if(!filter.isEmpty()){
                    for(int i = 0; i< filter.size(); i++){
                        filter.get(i).setSelected(false);
                    }
                }

                isMultiSelect = false;
                adapter.notifyDataSetChanged();
                if(mMenu != null){
                    mMenu.setGroupVisible(R.id.hide, false);
                }
            }else{
                Util.showToast(getContext(), getString(R.string.notselectitem));
            }

        }else if(v == layout_cut){

            // Cut follows copy step by step, differing only in the mode and title stored in the
            // Drive clipboard.
            if(isShowTrashed){
                Util.showToast(getContext(), getString(R.string.canNotCopyFromRecycleBin));
                return;
            }

            ArrayList<GoogleDriveFileHolder> selected = new ArrayList<>();

            if(filter.isEmpty()){
                for(int i = 0; i< info.size(); i++){
                    if(info.get(i).isSelected()){
                        selected.add(info.get(i));
                    }
                }
            }else{
                for(int i = 0; i< filter.size(); i++){
                    if(filter.get(i).isSelected()){
                        selected.add(filter.get(i));
                    }
                }
            }

            if(!selected.isEmpty()){
                if(ClipboardUtil.getData() != null){
                    ClipboardUtil.clear();
                }

                GdriveClipboardUtil.clear();
                GdriveClipboardUtil.setData(selected);
                GdriveClipboardUtil.setMode(GdriveClipboardUtil.GDRIVE_CUT);
                GdriveClipboardUtil.setTitle(getString(R.string.gdriveClipCut));
                textView_mode.setText(GdriveClipboardUtil.getTitle());

                if(driveClipboardAdapter != null){
                    recyclerView_clip.setAdapter(driveClipboardAdapter);
                    driveClipboardAdapter.setFilter(GdriveClipboardUtil.getData());
                }else{
                    driveClipboardAdapter = new GoogleDriveAdapter(getContext().getApplicationContext(), googleDriveService,
                            requestManager, GdriveClipboardUtil.getData(), true);
                    recyclerView_clip.setAdapter(driveClipboardAdapter);
                }
                if(isShowTrashed){
                    layout_submenu_recycle.setVisibility(View.GONE);
                }else{
                    layout_submenu.setVisibility(View.GONE);
                }
                AnimationUtil.onFadeAnimation(getContext(), layout_clipboard, true);
                AnimationUtil.onFadeAnimation(getContext(), scrollview_pathcontainer, true);


                for(int i = 0; i< info.size(); i++){
                    info.get(i).setSelected(false);
                }

                if(!filter.isEmpty()){
                    for(int i = 0; i< filter.size(); i++){
                        filter.get(i).setSelected(false);
                    }
                }

                isMultiSelect = false;
                adapter.notifyDataSetChanged();
                if(mMenu != null){
                    mMenu.setGroupVisible(R.id.hide, false);
                }
            }else{
                Util.showToast(getContext(), getString(R.string.notselectitem));
            }
        }else if(layout_restore == v){

            // Restore asks for confirmation, then restores the selected trash items and reloads
            // the trash listing on success.
            final ArrayList<GoogleDriveFileHolder> selected = new ArrayList<>();
            for(int i = 0; i< info.size(); i++){
                if(info.get(i).isSelected()){
                    selected.add(info.get(i));
                }
            }

            if(!selected.isEmpty()){
                ConfirmDialog confirmDialog = new ConfirmDialog(getContext(),
                        R.string.restore_title,
                        R.string.reqRestoreContent,
                        R.string.cancel,
                        R.string.restore_title);
                confirmDialog.setDialogLisitener(new ConfirmDialogListener() {
                    @Override
                    public void onPositiveClick() {
                        layout_loading.setVisibility(View.VISIBLE);
                        recyclerView_list.setVisibility(View.GONE);
                        mDriveServiceHelper.restore(selected).addOnSuccessListener(new OnSuccessListener<String>() {
                            @Override
                            public void onSuccess(String s) {
                                getTrashList();
                            }
                        });
                    }

                    @Override
                    public void onNegativeClick() {

                    }
                });
                confirmDialog.show();
            }else{
                Util.showToast(getContext(), getString(R.string.notselectitem));
            }
        }

    }

    /**
     * After a configuration change, grid mode waits for the next layout to recompute the span
     * count from the new width and rebuilds its adapter and manager; list mode keeps what it has.
     * The listener removes itself from the observer it was added to, so it runs once.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ViewTreeObserver vto = recyclerView_list.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(MainActivity.layoutOption == 1){

                    adapter = new GoogleDriveAdapter(getContext(), googleDriveService,
                            requestManager, info, false);

                    layoutManager_list = new GridLayoutManager(getContext(),
                            Util.calculateSpanCount(getContext(), recyclerView_list.getWidth(), 90));

                    layoutManager_list.setItemPrefetchEnabled(true);
                    recyclerView_list.setLayoutManager(layoutManager_list);
                    recyclerView_list.setAdapter(adapter);
                }
                vto.removeOnGlobalLayoutListener(this);
            }
        });
    }
}
