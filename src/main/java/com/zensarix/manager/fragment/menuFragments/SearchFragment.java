/*
 * Runs a two-page file search screen. At pageStack 0 it shows the filter page, with query text,
 * type, date and location filters and the search history; at pageStack 1 it shows results. The
 * search button packs the filters into an Intent, starts SearchService and binds to it.
 * SearchListener callbacks are posted to the main thread through mHander and switch between the
 * index, progress and result views, and then the fragment unbinds and stops the service. Results
 * live in resultList, which sortList reorders in place for SearchListAdapter, and per-row
 * selection flags drive copy, cut, delete, rename, share, archive and details.
 */
package com.zensarix.manager.fragment.menuFragments;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zensarix.manager.R;
import com.zensarix.manager.abstraction.FileListInfo;
import com.zensarix.manager.abstraction.TabInfo;
import com.zensarix.manager.activity.MainActivity;
import com.zensarix.manager.activity.PathSelectActivity;
import com.zensarix.manager.adapter.RecyclerView.ClipboardAdapter;
import com.zensarix.manager.adapter.RecyclerView.GoogleDriveAdapter;
import com.zensarix.manager.adapter.RecyclerView.SearchListAdapter;
import com.zensarix.manager.dialog.ArchiveDialog;
import com.zensarix.manager.dialog.CautionDialog;
import com.zensarix.manager.dialog.ConfirmDialog;
import com.zensarix.manager.dialog.DetailDialog;
import com.zensarix.manager.dialog.NewFolderDialog;
import com.zensarix.manager.dialog.ProgressDialog;
import com.zensarix.manager.dialog.TypeDialog;
import com.zensarix.manager.listener.BackKeyListener;
import com.zensarix.manager.listener.ConfirmDialogListener;
import com.zensarix.manager.listener.InputConfirmListener;
import com.zensarix.manager.listener.OverflowListener;
import com.zensarix.manager.listener.RecyclerItemClickListener;
import com.zensarix.manager.service.SearchService;
import com.zensarix.manager.util.AdsUtil;
import com.zensarix.manager.util.ClipboardUtil;
import com.zensarix.manager.util.DriveServiceHelper;
import com.zensarix.manager.util.GdriveClipboardUtil;
import com.zensarix.manager.util.TabUtil;
import com.zensarix.manager.util.Util;
import com.zensarix.manager.util.customview.AnimationUtil;
import com.zensarix.manager.util.customview.OverflowCustomBrowser;
import com.zensarix.manager.util.db.DBHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Acts as the click listener for the filter-page buttons and as the BackKeyListener that
 * MainActivity calls; it registers itself for back presses in onResume and clears that in
 * onBackFunction on the filter page.
 */
public class SearchFragment extends Fragment implements View.OnClickListener, BackKeyListener {
    /**
     * Shows the clipboard contents inside the end drawer; its adapter is either a ClipboardAdapter
     * or a GoogleDriveAdapter, never both, depending on which clipboard currently holds data.
     */
    private RecyclerView cRecyclerView;
    /**
     * Shows search results. Its layout manager is only set once results arrive or the page is
     * refreshed, because grid mode needs the measured width to compute the span count.
     */
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager cLayoutManager;
    private RecyclerView.LayoutManager mLayoutManager;
    private GoogleDriveAdapter googleDriveAdapter;
    private ClipboardAdapter clipboardAdapter;
    /**
     * Recreated whenever results are bound, the layout option changes, the page is refreshed or
     * the screen is reconfigured, so it is null until the first result list has been bound.
     */
    private SearchListAdapter adapter;
    /**
     * Created in onCreate on the main thread, so every Runnable posted to it runs on the main
     * thread even when the service calls the listener from another thread.
     */
    private Handler mHander;
    /**
     * Holds the very list object that the service hands to onSearchedList, so sortList, deletes
     * and renames all mutate that object in place, and the adapter built on it sees the changes
     * after a notify or setFilter.
     */
    private ArrayList<FileListInfo> resultList;
    /**
     * Paths sent to ProgressDialog by the last delete; onActivityResult re-checks them because
     * those rows were already removed from resultList before the delete finished.
     */
    private ArrayList<String> deletedPaths = new ArrayList<>();
    private SearchService searchService;
    private HorizontalScrollView scrollView_path;
    private LinearLayout layout_path;
    private FloatingActionButton fab;
    private RelativeLayout layout_noitem;
    private ImageView btn_hide;
    private DBHelper dbHelper;
    private LinearLayout layout_filter;
    private RelativeLayout layout_progress;
    private RelativeLayout layout_clipboard;
    private RelativeLayout layout_submenu;
    private LinearLayout layout_copy;
    private LinearLayout layout_remove;
    private LinearLayout layout_cut;
    private PopupWindow mPopupWindow;
    /**
     * Folder and file counts from the latest onProgress call. refreshUI uses them to redraw the
     * progress text after a resume, and onBackFunction resets both to zero.
     */
    private int folderCount = 0;
    private int fileCount = 0;
    /**
     * Page index: it goes from 0 to 1 only when a search starts from the filter page and back down
     * by one only in onBackFunction, so through this class it is either 0 or 1.
     */
    private int pageStack = 0;
    private Boolean isMultiSelect = false;
    private Menu mMenu;
    /**
     * Sort key: 0 sorts by name, 1 sorts files by size with folders by name, 2 sorts both by date,
     * and 3 sorts by name with the folder and file blocks swapped by orderBy.
     */
    private int sortBy = 0;
    /**
     * 1 means ascending and 2 means descending in the comparators of sortList; switching to a new
     * sort key always resets it to 1.
     */
    private int orderBy = 1;
    private EditText editText_filter;
    private LinearLayout layout_searchHistory;
    private TextView date_subtitle;
    private TypeDialog typeDialog;
    /**
     * Date bound picked in the TypeDialog date picker, passed to the service as DATE_KEY; the
     * clear button resets it to 0.
     */
    private long date = 0;
    /**
     * Date direction from the picker: 1 is labelled after and 0 before in the subtitle; it is sent
     * as DATE_SORT_KEY.
     */
    private int dateSort = 0;
    /**
     * Search root chosen in PathSelectActivity and sent as PATH_KEY; null after clearing. The
     * archive action falls back to Util.rootPath when it is null.
     */
    private String path = null;
    /**
     * Raw choice string from the type dialog; it is also appended to extension, except when it is
     * exactly all.
     */
    private String eType = null;
    /**
     * MIME prefixes or full types sent as MIME_TYPE_KEY; created empty in onCreate so the type
     * listener can add to it without a null check.
     */
    private ArrayList<String> mimeType;
    private ArrayList<String> extension;
    /**
     * Display label of the type filter. It also gates the search: with empty query text, the
     * search only proceeds when this is non-null and non-empty.
     */
    private String type = null;
    private RelativeLayout layout_date;
    private RelativeLayout layout_type;
    private RelativeLayout layout_location;
    private TextView location_subtitle;
    private TextView type_subtitle;
    private ImageView btn_date_clear;
    private ImageView btn_location_clear;
    private ImageView btn_type_clear;
    private LinearLayout layout_updateIndex;
    private LinearLayout layout_searchMain;
    /**
     * History rows in the order shown. Row click listeners read it by captured index at click
     * time, so it must only be replaced together with the rebuilt rows, as getRecentSearches does.
     */
    private ArrayList<DBHelper.HistoryData> list;
    private RelativeLayout layout_searchTitle;
    private ImageView btn_textClear;
    /**
     * Starts empty rather than null so that drawPathLayout and the search button can call isEmpty
     * on it before any search has run.
     */
    private String searchString = "";
    private RequestManager requestManager;
    private TextView textView_updateDetail;
    private TextView textView_selected;
    private TextView textView_mode;
    private DrawerLayout drawerLayout;
    private TextView btn_alldelete;
    private TextView btn_paste;
    private TextView btn_clear;

    /**
     * Takes no arguments; all filter state starts at its field defaults.
     */
    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
        dbHelper = new DBHelper(getContext(), null, null, 1);
        mHander = new Handler();
        this.mimeType = new ArrayList<>();
        this.extension = new ArrayList<>();
        // One Glide RequestManager tied to this context is shared by the result adapter and both
        // clipboard adapters for thumbnail loading.
        requestManager = Glide.with(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Binds every view once and wires the listeners; no layout manager is given to the results
        // list here, because grid mode needs its measured width.
        View v = inflater.inflate(R.layout.fragment_search, container, false);
        layout_searchHistory = v.findViewById(R.id.layout_searchHistory);
        layout_searchMain = v.findViewById(R.id.layout_searchMain);
        layout_updateIndex = v.findViewById(R.id.layout_updateIndex);
        layout_clipboard = v.findViewById(R.id.layout_clipboard);
        layout_submenu = v.findViewById(R.id.layout_submenu);
        layout_copy = v.findViewById(R.id.layout_copy);
        layout_remove = v.findViewById(R.id.layout_remove);
        layout_noitem = v.findViewById(R.id.layout_noitem);
        layout_progress = v.findViewById(R.id.layout_progress);
        layout_filter = v.findViewById(R.id.layout_filter);
        layout_location = v.findViewById(R.id.layout_location);
        layout_type = v.findViewById(R.id.layout_type);
        layout_date = v.findViewById(R.id.layout_date);
        layout_searchTitle = v.findViewById(R.id.layout_searchTitle);
        layout_path = v.findViewById(R.id.layout_path);
        layout_cut = v.findViewById(R.id.layout_cut);
        scrollView_path = v.findViewById(R.id.scrollview_path);
        textView_updateDetail = v.findViewById(R.id.textView_updateDetail);
        textView_selected = v.findViewById(R.id.textview_selectedcount);
        textView_mode = v.findViewById(R.id.textView_mode);
        cRecyclerView = v.findViewById(R.id.recycler_clipboard);
        cRecyclerView.setHasFixedSize(true);
        mRecyclerView = v.findViewById(R.id.recyclerView_filter);
        mRecyclerView.setHasFixedSize(true);
        cLayoutManager = new LinearLayoutManager(getContext());
        cLayoutManager.setItemPrefetchEnabled(true);
        cRecyclerView.setLayoutManager(cLayoutManager);
        editText_filter = v.findViewById(R.id.editText_filter);
        location_subtitle = v.findViewById(R.id.textView_location_subtitle);
        type_subtitle = v.findViewById(R.id.textView_type_subtitle);
        date_subtitle = v.findViewById(R.id.textView_date_subtitle);
        btn_textClear = v.findViewById(R.id.btn_textClear);
        btn_date_clear = v.findViewById(R.id.btn_date_clear);
        btn_location_clear = v.findViewById(R.id.btn_location_clear);
        btn_type_clear = v.findViewById(R.id.btn_type_clear);
        btn_alldelete = v.findViewById(R.id.btn_alldelete);
        btn_hide = v.findViewById(R.id.btn_hide);
        btn_paste = v.findViewById(R.id.btn_paste);
        btn_clear = v.findViewById(R.id.btn_clear);
        fab = v.findViewById(R.id.btn_search);
        btn_textClear.setOnClickListener(this);
        btn_type_clear.setOnClickListener(this);
        btn_location_clear.setOnClickListener(this);
        btn_date_clear.setOnClickListener(this);
        layout_type.setOnClickListener(this);
        layout_location.setOnClickListener(this);
        layout_date.setOnClickListener(this);
        fab.setOnClickListener(this);
        layout_searchTitle.setOnClickListener(this);
        btn_alldelete.setOnClickListener(this);
        // clipClickListener returns a new listener on each call, but every instance branches on
        // which view was clicked, so all six views share the same logic.
        layout_clipboard.setOnClickListener(clipClickListener());
        layout_copy.setOnClickListener(clipClickListener());
        layout_remove.setOnClickListener(clipClickListener());
        layout_cut.setOnClickListener(clipClickListener());
        btn_paste.setOnClickListener(clipClickListener());
        btn_clear.setOnClickListener(clipClickListener());
        drawerLayout = v.findViewById(R.id.drawer_layout);
        // A scrim colour of 0 keeps the content behind the open drawer undimmed.
        drawerLayout.setScrimColor(0);
        // LOCKED_CLOSED stops the user from swiping the drawer open; it opens only through
        // openDrawer when the clipboard bar is tapped.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), mRecyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // A position of -1 means the touch did not land on an adapter row, so it is
                // ignored.
                if (position != -1) {
                    // In selection mode a tap only flips that row's flag, redraws the whole list
                    // and updates the selected-count label.
                    if (isMultiSelect) {
                        if (resultList.get(position).isSelected()) {
                            resultList.get(position).setSelected(false);
                        } else {
                            resultList.get(position).setSelected(true);
                        }
                        adapter.notifyDataSetChanged();
                        if (textView_selected != null) {
                            textView_selected.setText(getSelectedCount() + " " + getString(R.string.selected));
                        }
                    } else {
                        // Outside selection mode a tap on a file opens it by MIME type, and a tap
                        // on a folder opens it in a new browser tab.
                        File doc = new File(resultList.get(position).getPath());
                        if (doc.isFile()) {
                            Util.openFileFromMime(getContext(), doc);
                        } else {
                            // 1 = internal storage, 2 = SD card, 0 = other
                            int storageType = doc.getPath().contains(Util.rootPath) ? 1 : 0;
                            // The SD check runs after the internal-storage check, so a path that
                            // matches both ends up as type 2.
                            if (Util.isSdPath(doc.getPath()) && doc.getPath().contains(Util.getSdPath())) {
                                storageType = 2;
                            }
                            BrowserFragment fragment = BrowserFragment.newInstance(storageType, doc.getPath());

                            TabInfo tabInfo = new TabInfo();
                            tabInfo.setTabFragment(fragment);
                            // The tab is appended, so size minus one is its index; setPosition
                            // must follow add for that index to point at the new tab before
                            // drawTab runs.
                            TabUtil.add(tabInfo);
                            TabUtil.setPosition(TabUtil.size() - 1);
                            ((MainActivity) getActivity()).replaceFragment(fragment, false);
                            ((MainActivity) getActivity()).drawTab();
                        }
                    }
                }
            }

            @Override
            public void onLongItemClick(View view, int position) {
                // A long press enters selection mode with the pressed row already selected, so the
                // count label shows at least 1. It swaps the path bar for the submenu, hides the
                // clipboard bar and shows the hide menu group, which relies on mMenu having been
                // set by onCreateOptionsMenu.
                if (!isMultiSelect) {
                    mMenu.setGroupVisible(R.id.hide, true);
                    resultList.get(position).setSelected(true);
                    scrollView_path.setVisibility(View.GONE);
                    AnimationUtil.onFadeAnimation(getContext(), layout_submenu, true);
                    if (layout_clipboard.getVisibility() == View.VISIBLE) {
                        layout_clipboard.setVisibility(View.GONE);
                    }
                    if (textView_selected != null) {
                        textView_selected.setText(getSelectedCount() + " " + getString(R.string.selected));
                    }
                    isMultiSelect = true;
                    adapter.notifyDataSetChanged();
                }
            }
        }));

        // Restores the location label when the view is recreated while path is still set; here
        // only paths under Util.rootPath get a label, with that prefix replaced by the internal
        // storage name.
        if (path != null) {
            String name = null;
            if (path.contains(Util.rootPath)) {
                name = path.replace(Util.rootPath, getString(R.string.internal_storage));
            }
            if (name != null) {
                if (location_subtitle != null) {
                    location_subtitle.setVisibility(View.VISIBLE);
                    location_subtitle.setText(name);
                }
            }
        }
        // The history list is rebuilt from the database and the breadcrumb is redrawn for the
        // current pageStack on every view creation.
        getRecentSearches();
        drawPathLayout();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A popup left open from before the pause is dismissed so it cannot act on a rebuilt list.
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        }
        ((MainActivity) getActivity()).setOnBackListener(this);
        // refreshUI clears any selection and redraws the page from pageStack and
        // SearchService.isSearching, so returning to the fragment always leaves selection mode.
        refreshUI();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        mMenu = menu;
        // Reuses menu_apklist and hides its search action, so only the overflow item and the hide
        // group used by selection mode matter here.
        inflater.inflate(R.menu.menu_apklist, mMenu);
        mMenu.findItem(R.id.app_bar_search).setVisible(false);
        MenuItem overflow = mMenu.findItem(R.id.overflow_menu);
        // The overflow item is hidden on the filter page and while SearchService.isSearching is
        // true; sortList turns it on again once results have been sorted.
        if (pageStack == 0) {
            overflow.setVisible(false);
        } else {
            if (SearchService.isSearching) {
                overflow.setVisible(false);
            } else {
                overflow.setVisible(true);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Opens the custom overflow popup, whose actions run in initiatePopupWindow.
        if (id == R.id.overflow_menu) {
            initiatePopupWindow();
        } else if (id == R.id.cancel) {
            for (int i = 0; i < resultList.size(); i++) {
                resultList.get(i).setSelected(false);
            }
            mMenu.setGroupVisible(R.id.hide, false);
            if (layout_submenu.getVisibility() == View.VISIBLE) {
                layout_submenu.setVisibility(View.GONE);
            }
            AnimationUtil.onFadeAnimation(getContext(), scrollView_path, true);
            isMultiSelect = false;
            adapter.notifyDataSetChanged();

            // The long press hid the clipboard bar, so it is brought back only when either
            // clipboard still holds items.
            if (!ClipboardUtil.getData().isEmpty() || !GdriveClipboardUtil.getData().isEmpty()) {
                AnimationUtil.onFadeAnimation(getContext(), layout_clipboard, true);
            }

        } else if (id == R.id.allselect) {
            // Select-all works as a toggle: if any row is selected all rows are cleared, otherwise
            // all are selected. With three rows and one selected, all three end up cleared; with
            // none selected, all three end up selected.
            boolean flag = false;
            for (int i = 0; i < resultList.size(); i++) {
                if (resultList.get(i).isSelected()) {
                    flag = true;
                }
            }

            if (flag) {
                for (int i = 0; i < resultList.size(); i++) {
                    resultList.get(i).setSelected(false);
                }
            } else {
                for (int i = 0; i < resultList.size(); i++) {
                    resultList.get(i).setSelected(true);
                }
            }
            adapter.notifyDataSetChanged();
            if (textView_selected != null) {
                textView_selected.setText(getSelectedCount() + " " + getString(R.string.selected));
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // Handles the filter-page controls and the search button, dispatching on view id.
        switch (view.getId()) {
            case R.id.btn_alldelete:
                // Deletes all history rows and fades the section out; the child rows are removed
                // back to front only when the section already reports GONE right after the fade
                // call, and otherwise stay until getRecentSearches rebuilds them.
                dbHelper.clearHistoryData();
                AnimationUtil.onFadeAnimation(getContext(), layout_searchMain, false);
                if (layout_searchMain.getVisibility() == View.GONE) {
                    int count = layout_searchHistory.getChildCount();
                    while (count > 0) {
                        layout_searchHistory.removeView(layout_searchHistory.getChildAt(count - 1));
                        count--;
                    }
                }
                break;
            case R.id.btn_textClear:
                if (searchString != null) {
                    searchString = "";
                }
                // Clearing the text field does not touch the type, date or location filters.
                editText_filter.setText(searchString);
                editText_filter.clearFocus();
                break;
            case R.id.btn_date_clear:
                // Resets both date fields to their starting values, which the next search sends to
                // the service as they are.
                date = 0;
                dateSort = 0;
                date_subtitle.setVisibility(View.GONE);
                btn_date_clear.setVisibility(View.GONE);
                break;
            case R.id.btn_location_clear:
                path = null;
                location_subtitle.setVisibility(View.GONE);
                btn_location_clear.setVisibility(View.GONE);
                break;
            case R.id.btn_type_clear:
                // Clears all three type fields together; with type null again, an empty query text
                // is refused at the next search.
                eType = null;
                type = null;
                mimeType.clear();
                if (extension != null) {
                    extension.clear();
                }
                type_subtitle.setVisibility(View.GONE);
                btn_type_clear.setVisibility(View.GONE);
                break;
            case R.id.layout_location:
                Intent intent2 = new Intent(getContext(), PathSelectActivity.class);
                intent2.putExtra("action", PathSelectActivity.SEARCH_GET_PATH);
                // Request code 1000 is handled in onActivityResult, which reads the chosen folder
                // from the path extra.
                startActivityForResult(intent2, 1000);
                break;
            case R.id.btn_search:
                // The old results are cleared in place before the filters are checked, so a
                // refused search still empties the list object the adapter shares.
                if (resultList != null) {
                    resultList.clear();
                }
                searchString = editText_filter.getText().toString();
                // An empty query text is accepted only when a type filter is set. For example,
                // empty text with type null shows the helper toast, while empty text with an image
                // type goes ahead.
                if (searchString.isEmpty()) {
                    if (type == null) {
                        Util.showToast(getContext(), getString(R.string.searchHelper));
                        return;
                    } else if (type.isEmpty()) {
                        Util.showToast(getContext(), getString(R.string.searchHelper));
                        return;
                    }
                }


                // The same button starts a search when the service is idle and stops it when
                // SearchService.isRunning is true.
                if (!SearchService.isRunning) {
                    if (!searchString.isEmpty()) {
                        // Only non-empty queries go into history, stamped with the current time in
                        // milliseconds written as a decimal string.
                        dbHelper.addHistoryData(searchString, Long.toString(System.currentTimeMillis()));
                    }
                    // Moving from the filter page to the results page happens only once; a repeat
                    // search on the results page keeps pageStack at 1.
                    if (pageStack == 0) {
                        pageStack++;
                        // Only one clipboard is shown: the local one when it has items and the
                        // other is empty, the drive one in the opposite case, and none when both
                        // are empty or both have items. Local entries whose files no longer exist
                        // are pruned first, walking backwards so removals do not shift the indices
                        // still to be visited.
                        if (!ClipboardUtil.getData().isEmpty() && GdriveClipboardUtil.getData().isEmpty()) {
                            int cFileCount = ClipboardUtil.getData().size();
                            while (cFileCount > 0) {
                                File file = new File(ClipboardUtil.getData().get(cFileCount - 1).getPath());
                                if (!file.exists()) {
                                    ClipboardUtil.getData().remove(cFileCount - 1);
                                }
                                cFileCount--;
                            }
                            // The unused adapter is dropped so that only the one bound to
                            // cRecyclerView stays referenced.
                            googleDriveAdapter = null;
                            if (!ClipboardUtil.getData().isEmpty()) {
                                layout_clipboard.setVisibility(View.VISIBLE);
                            } else {
                                layout_clipboard.setVisibility(View.GONE);
                            }
                            if (clipboardAdapter == null) {
                                clipboardAdapter = new ClipboardAdapter(getContext(), requestManager, ClipboardUtil.getData());
                                cRecyclerView.setAdapter(clipboardAdapter);
                            } else {
                                cRecyclerView.setAdapter(clipboardAdapter);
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
                                googleDriveAdapter = new GoogleDriveAdapter(getContext(), DriveServiceHelper.getDriveService(getContext()), requestManager, GdriveClipboardUtil.getData(), true);
                                cRecyclerView.setAdapter(googleDriveAdapter);
                            } else {
                                cRecyclerView.setAdapter(googleDriveAdapter);
                                googleDriveAdapter.setFilter(GdriveClipboardUtil.getData());
                            }
                            textView_mode.setText(GdriveClipboardUtil.getTitle());
                        } else {
                            layout_clipboard.setVisibility(View.GONE);
                        }
                        // Redraws the breadcrumb now that pageStack is 1, adding the query text
                        // and the status label at the end.
                        drawPathLayout();
                    }
                    layout_filter.setVisibility(View.GONE);
                    layout_progress.setVisibility(View.VISIBLE);
                    // The button shows a stop icon while the search runs; onSearchedList puts the
                    // search icon back.
                    Drawable drawable = getContext().getDrawable(R.drawable.ic_stop_white_24dp);
                    fab.setImageDrawable(drawable);
                    layout_filter.setVisibility(View.GONE);
                    // The ArrayList filters go in through the Serializable overload of putExtra,
                    // and a null path is sent as a null extra.
                    Intent intent = new Intent(getActivity().getApplicationContext(), SearchService.class);
                    intent.putExtra("EXTENSION_KEY", extension);
                    intent.putExtra("MIME_TYPE_KEY", mimeType);
                    intent.putExtra("DATE_KEY", date);
                    intent.putExtra("DATE_SORT_KEY", dateSort);
                    intent.putExtra("PATH_KEY", path);
                    intent.putExtra("SEARCH_STRING_KEY", searchString);

                    // The service is started before binding because the bind below does not pass
                    // BIND_AUTO_CREATE; the explicit start is what makes the service exist for the
                    // connection to reach.
                    getContext().startService(intent);
                    doBindService();
                } else {
                    // Stopping sends ACTION_CLOSE through stopService and then runs
                    // onBackFunction, which returns to the filter page, or only ends selection
                    // mode if that is active.
                    Drawable drawable = getContext().getDrawable(R.drawable.ic_search_white_24dp);
                    fab.setImageDrawable(drawable);
                    stopService();
                    onBackFunction();
                }
                break;
            case R.id.layout_searchTitle:
                // Shows or hides the history rows, rotating the arrow to match.
                if (layout_searchHistory.getVisibility() == View.VISIBLE) {
                    AnimationUtil.onRotateAnimation(btn_hide, false);
                    AnimationUtil.onFadeAnimation(getContext(), layout_searchHistory, false);
                } else {
                    AnimationUtil.onRotateAnimation(btn_hide, true);
                    AnimationUtil.onFadeAnimation(getContext(), layout_searchHistory, true);
                }
                break;

            case R.id.layout_date:
                // The true argument asks TypeDialog for its date picker; the confirm callback
                // stores the bound and direction and shows a label such as the after text, a
                // slash, and the formatted date.
                typeDialog = new TypeDialog(getContext(), true);
                typeDialog.setTimeListener(new TypeDialog.DateConfirmListener() {
                    @Override
                    public void onConfirm(int sort, long datetime) {
                        date = datetime;
                        dateSort = sort;
                        String subtitle = null;
                        if (dateSort == 1) {
                            subtitle = getString(R.string.after);
                        } else if (dateSort == 0) {
                            subtitle = getString(R.string.before);
                        }
                        date_subtitle.setVisibility(View.VISIBLE);
                        date_subtitle.setText(subtitle + "/" + Util.getDate(date));
                        btn_date_clear.setVisibility(View.VISIBLE);
                    }
                });
                typeDialog.show();
                break;
            case R.id.layout_type:
                // Maps the type dialog choice onto mimeType, extension and a display label.
                // Position 0 is images, 1 video, 2 audio, 3 documents chosen by extension, and 4 a
                // custom type with no MIME filter.
                typeDialog = new TypeDialog(getContext());
                typeDialog.setListener(new TypeDialog.TypeConfirmListener() {
                    @Override
                    public void onConfirm(int position, String result) {
                        // Both lists are cleared first, so each confirm replaces the previous type
                        // filter instead of adding to it.
                        if (extension != null) {
                            extension.clear();
                        }
                        if (mimeType != null) {
                            mimeType.clear();
                        }
                        eType = result;
                        type = null;
                        if (position == 0) {
                            mimeType.add("image/");
                            // JPEG also matches the jpg extension. For example, result jpeg gives
                            // mimeType image/ and extension jpg and then jpeg.
                            if (eType.toLowerCase().equals("jpeg")) {
                                extension.add("jpg");
                            }
                            type = getString(R.string.image_button);
                        } else if (position == 1) {
                            mimeType.add("video/");
                            type = getString(R.string.video_button);
                        } else if (position == 2) {
                            mimeType.add("audio/");
                            type = getString(R.string.audio_button);
                        } else if (position == 3) {
                            // Document choices expand to related extensions. For example, doc
                            // gives docx and doc, and the later eType append skips doc because it
                            // is already in the list.
                            if (eType.toLowerCase().equals("txt")) {
                                extension.add("txt");
                                extension.add("text");
                                extension.add("ini");
                                extension.add("log");
                                extension.add("prop");
                            } else if (eType.toLowerCase().equals("ppt")) {
                                extension.add("ppt");
                                extension.add("pptx");
                            } else if (eType.toLowerCase().equals("doc")) {
                                extension.add("docx");
                                extension.add("doc");
                            } else if (eType.toLowerCase().equals("xls")) {
                                extension.add("xls");
                                extension.add("xlsx");
                            } else if (eType.toLowerCase().equals("all")) {
                                if (mimeType != null) {
                                    mimeType.clear();
                                }
                                for (int i = 0; i < Util.mimeTypes.length; i++) {
                                    mimeType.add(Util.mimeTypes[i]);
                                }

                            } else {
                                if (mimeType != null) {
                                    mimeType.clear();
                                }
                                for (int i = 0; i < Util.mimeTypes.length; i++) {
                                    mimeType.add(Util.mimeTypes[i]);
                                }
                            }
                            type = getString(R.string.document_button);
                        } else if (position == 4) {
                            // A custom type filters only by extension, so the MIME list stays
                            // empty and the raw value becomes the label.
                            mimeType.clear();
                            type = eType;
                        }

                        // eType itself is added as an extension once, except for the exact value
                        // "all", which leaves the extension list empty.
                        if (eType.equals("all")) {
                            extension.clear();
                        } else if (!extension.contains(eType)) {
                            extension.add(eType);
                        }
                        type_subtitle.setVisibility(View.VISIBLE);
                        // Custom types show just the uppercased value, while the others show the
                        // label and the uppercased choice, such as the document label followed by
                        // /DOC.
                        if (position == 4) {
                            type_subtitle.setText(type.toUpperCase());
                        } else {
                            type_subtitle.setText(type + "/" + eType.toUpperCase());
                        }
                        btn_type_clear.setVisibility(View.VISIBLE);
                    }
                });
                typeDialog.show();
                break;
        }
    }

    /**
     * BIND_ADJUST_WITH_ACTIVITY lets the service's priority follow this activity's visibility. An
     * IllegalArgumentException from the bind is logged and otherwise ignored.
     */
    private void doBindService() {
        try {
            getActivity().bindService(new Intent(getActivity(), SearchService.class), mConntection, Context.BIND_ADJUST_WITH_ACTIVITY);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * unbindService throws IllegalArgumentException when the connection is not bound; catching it
     * lets onSearchedList and onDestroy both call this without checking.
     */
    private void unBindService() {
        try {
            getActivity().unbindService(mConntection);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only acts while SearchService.isRunning. It sends an Intent with action ACTION_CLOSE through
     * a service PendingIntent, which reaches the service's onStartCommand; FLAG_MUTABLE is needed
     * because recent Android versions require a mutability flag, and FLAG_UPDATE_CURRENT reuses
     * any matching PendingIntent with this Intent.
     */
    private void stopService() {
        if (SearchService.isRunning) {
            Intent intent = new Intent(getContext(), SearchService.class);
            intent.setAction("ACTION_CLOSE");
            PendingIntent pendingIntent = PendingIntent.getService(getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives the binder after doBindService. The cast to SearchServiceBinder works only because
     * the service runs in this process and returns that binder type.
     */
    private ServiceConnection mConntection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            SearchService.SearchServiceBinder searchBinder = (SearchService.SearchServiceBinder) service;
            searchService = searchBinder.getService();
            searchService.setListener(new SearchListener() {
                @Override
                public void onSearchedList(ArrayList<FileListInfo> list) {
                    resultList = list;
                    mHander.post(new Runnable() {
                        @Override
                        public void run() {
                            // The filter page keeps its search button.
                            if (pageStack > 0) {
                                fab.setVisibility(View.GONE);
                            }
                            Drawable drawable = getContext().getDrawable(R.drawable.ic_search_white_24dp);
                            fab.setImageDrawable(drawable);
                            // Sorts before building the adapter so the first layout already shows
                            // the chosen order.
                            if (resultList != null && pageStack > 0) {
                                sortList();
                                layout_progress.setVisibility(View.GONE);
                                mRecyclerView.setVisibility(View.VISIBLE);
                                mRecyclerView.scrollToPosition(0);
                                // The adapter and layout manager are created in a one-shot global
                                // layout listener so that mRecyclerView.getWidth() is measured
                                // when the grid span count is computed; the listener removes
                                // itself after the first pass.
                                final ViewTreeObserver observer = mRecyclerView.getViewTreeObserver();
                                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        adapter = new SearchListAdapter(getActivity().getApplicationContext(), requestManager, resultList);
                                        if (MainActivity.layoutOption == 1) {
                                            mLayoutManager = new GridLayoutManager(getContext(), Util.calculateSpanCount(getContext(), mRecyclerView.getWidth(), 90));
                                        } else {
                                            mLayoutManager = new LinearLayoutManager(getContext());
                                        }
                                        mLayoutManager.setItemPrefetchEnabled(true);
                                        mRecyclerView.setLayoutManager(mLayoutManager);
                                        mRecyclerView.setAdapter(adapter);
                                        observer.removeOnGlobalLayoutListener(this);
                                    }
                                });
                            }
                            // The last breadcrumb child is the status label that drawPathLayout
                            // adds; it is switched to the completion text only when it currently
                            // reads the searching text, compared without case.
                            if (layout_path != null && layout_path.getChildAt(layout_path.getChildCount() - 1) instanceof TextView) {
                                TextView searching = (TextView) layout_path.getChildAt(layout_path.getChildCount() - 1);
                                String search = searching.getText().toString().toLowerCase();
                                if (search.equals(getString(R.string.searching).toLowerCase())) {
                                    String path = getString(R.string.searchingComplete);
                                    SpannableStringBuilder builder = new SpannableStringBuilder(path);
                                    builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blackTextColor)), 0, path.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    searching.setText(builder);
                                }
                            }
                            // On the results page, a null or empty result shows the no-item view.
                            // Any other result shows the list.
                            if (resultList != null && pageStack > 0) {
                                if (resultList.isEmpty()) {
                                    layout_noitem.setVisibility(View.VISIBLE);
                                    mRecyclerView.setVisibility(View.GONE);
                                    layout_progress.setVisibility(View.GONE);
                                } else {
                                    mRecyclerView.setVisibility(View.VISIBLE);
                                    layout_progress.setVisibility(View.GONE);
                                    layout_noitem.setVisibility(View.GONE);
                                }
                            } else if (pageStack > 0) {
                                mRecyclerView.setVisibility(View.GONE);
                                layout_progress.setVisibility(View.GONE);
                                layout_noitem.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    unBindService();
                    stopService();
                }

                @Override
                public void onProgress(int folder, int file) {
                    mHander.post(new Runnable() {
                        @Override
                        public void run() {
                            folderCount = folder;
                            fileCount = file;
                            textView_updateDetail.setText(getString(R.string.folders) + " " + folderCount + " " + getString(R.string.files) + " " + fileCount);
                        }
                    });
                }

                @Override
                public void onUpdateIndex() {
                    mHander.post(new Runnable() {
                        @Override
                        public void run() {
                            fab.setVisibility(View.VISIBLE);
                            layout_progress.setVisibility(View.GONE);
                            layout_updateIndex.setVisibility(View.VISIBLE);
                        }
                    });
                }

                @Override
                public void onLoadedList() {
                    mHander.post(new Runnable() {
                        @Override
                        public void run() {
                            layout_updateIndex.setVisibility(View.GONE);
                            layout_progress.setVisibility(View.VISIBLE);
                            fab.setVisibility(View.GONE);
                        }
                    });
                }
            });
            // The service was already started with the search extras via startService before
            // binding. The search is kicked off here, once the listener is set so that a quick
            // search still reports its list, and only if the service isn't running one yet.
            if (!SearchService.isRunning) {
                searchService.startSearch();
            }
        }


        @Override
        public void onServiceDisconnected(ComponentName name) {
            searchService = null;
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ProgressDialog closes itself without a result when the delete is done, so 1001 is
        // handled whatever the result code.
        if (resultCode == Activity.RESULT_OK || requestCode == 1001) {
            // A chosen search root is stored and labelled, with Util.rootPath replaced by the
            // internal storage name or, failing that, the SD path replaced by the external storage
            // name; a null extra leaves the old path unchanged.
            if (requestCode == 1000) {
                String newPath = data.getStringExtra("path");
                if (newPath != null) {
                    path = newPath;
                    if (path != null) {
                        String name = null;
                        if (path.contains(Util.rootPath)) {
                            name = path.replace(Util.rootPath, getString(R.string.internal_storage));
                        } else if (Util.getSdPath() != null) {
                            name = path.replace(Util.getSdPath(), getString(R.string.external_storage));
                        }
                        if (name != null) {
                            if (location_subtitle != null) {
                                location_subtitle.setVisibility(View.VISIBLE);
                                location_subtitle.setText(name);
                                btn_location_clear.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }

            } else if (requestCode == 1001) {
                // After a delete, the deleted paths and every row whose file is gone are removed
                // from the search index in the database. Walking backwards keeps the indices valid
                // while removing.
                int count = resultList.size();
                while (count > 0) {
                    File file = new File(resultList.get(count - 1).getPath());
                    if (!file.exists()) {
                        dbHelper.deleteSearchData(resultList.get(count - 1).getPath());
                        resultList.remove(count - 1);
                    }
                    count--;
                }
                for (int i = 0; i < deletedPaths.size(); i++) {
                    if (!new File(deletedPaths.get(i)).exists()) {
                        dbHelper.deleteSearchData(deletedPaths.get(i));
                    }
                }

                // setFilter hands the pruned list to the adapter so the removed rows disappear.
                if (adapter != null) {
                    adapter.setFilter(resultList);
                }
                // Clipboard entries whose files were deleted are pruned back to front, and the bar
                // is shown only if anything is left.
                if (!ClipboardUtil.getData().isEmpty()) {
                    ArrayList<FileListInfo> list = ClipboardUtil.getData();
                    int cFileCount = ClipboardUtil.getData().size();
                    while (cFileCount > 0) {
                        File file = new File(ClipboardUtil.getData().get(cFileCount - 1).getPath());
                        if (!file.exists()) {
                            ClipboardUtil.getData().remove(cFileCount - 1);
                        }
                        cFileCount--;
                    }
                    ClipboardUtil.setData(list);
                    if (ClipboardUtil.getData() != null) {
                        if (!ClipboardUtil.getData().isEmpty()) {
                            layout_clipboard.setVisibility(View.VISIBLE);
                        } else {
                            layout_clipboard.setVisibility(View.GONE);
                        }
                    }
                }
            }

        }
    }

    /**
     * It can run more than once: MainActivity also calls it on tab fragments, and the steps after
     * it must tolerate repeats, which the unbind and stop helpers do. Tab fragments that are
     * already detached skip the unbind and stop. A non-scrolling layout manager is swapped
     * in before the adapters release their resources.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both layout manager variants return false from canScrollVertically, so the list cannot
        // scroll while it is being torn down.
        if (MainActivity.layoutOption == 1) {
            mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), Util.calculateSpanCount(getContext(), mRecyclerView.getWidth(), 90)) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            });
        } else {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            });
        }
        // The database handle opened in onCreate is closed here; later DBHelper calls in this
        // fragment would use a closed helper.
        dbHelper.close();
        if (adapter != null) {
            adapter.onDestroy();
        }
        if (clipboardAdapter != null) {
            clipboardAdapter.onDestroy();
        }
        if (googleDriveAdapter != null) {
            googleDriveAdapter.onDestroy();
        }
        // Each getActivity check guards calls that need the activity, so a fragment that is
        // already detached skips ads, unbind and stop.
        if (getActivity() != null) {
            AdsUtil.onShowAds(getActivity().getApplicationContext());
        }
        // The picker dialog is dismissed so its window does not outlive the fragment.
        if (typeDialog != null) {
            typeDialog.dismiss();
        }
        if (getActivity() != null) {
            unBindService();
            stopService();
        }
    }

    /**
     * Rebuilds the breadcrumb from nothing: home icon, arrow, search icon and search label, and on
     * the results page an arrow plus the query text when present, then an arrow and a status
     * label. For example, query cat after the search ends gives home, arrow, search icon, search
     * label, arrow, cat, arrow, complete text.
     */
    public void drawPathLayout() {
        LinearLayout.LayoutParams arrowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        arrowLayoutParams.gravity = Gravity.CENTER;
        // One LayoutParams object with a 16 pixel start margin is shared by every child added
        // below.
        arrowLayoutParams.setMarginStart(16);

        if (pageStack >= 0) {
            if (layout_path.getChildCount() > 0) {
                int count = layout_path.getChildCount();
                while (count > 0) {
                    layout_path.removeView(layout_path.getChildAt(count - 1));
                    count--;
                }
            }
            ImageView apkImage = new ImageView(getContext());
            TextView apkText = new TextView(getContext());
            ImageView image = new ImageView(getContext());
            ImageView image2 = new ImageView(getContext());
            image.setImageDrawable(getContext().getDrawable(R.drawable.ic_home));
            image2.setImageDrawable(getContext().getDrawable(R.drawable.ic_navigate_next_grey_24dp));
            image.setLayoutParams(arrowLayoutParams);
            image2.setLayoutParams(arrowLayoutParams);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Home replaces the current tab's fragment with a new HomeFragment and
                    // retitles the tab, so the search state is left behind in that tab.
                    TabUtil.getData().get(TabUtil.getPosition()).setTabIcon(getContext().getDrawable(R.drawable.ic_home));
                    TabUtil.getData().get(TabUtil.getPosition()).setTabTitle(getString(R.string.homeTitle));
                    TabUtil.getData().get(TabUtil.getPosition()).setTabFragment(HomeFragment.newInstance());
                    ((MainActivity) getActivity()).replaceFragment(TabUtil.getData().get(TabUtil.getPosition()).getTabFragment(), true);
                    ((MainActivity) getActivity()).drawTab();
                }
            });
            layout_path.addView(image);
            layout_path.addView(image2);
            apkImage.setImageResource(R.drawable.ic_search_black_24dp);
            apkText.setText(R.string.search_button);
            apkText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the search label behaves like back: it leaves selection mode, or
                    // returns from the results page to the filter page.
                    onBackFunction();
                }
            });
            apkImage.setLayoutParams(arrowLayoutParams);
            apkText.setLayoutParams(arrowLayoutParams);
            if (layout_path != null) {
                layout_path.addView(apkImage);
                layout_path.addView(apkText);
            }
        }

        if (pageStack > 0) {
            ImageView searchImage = new ImageView(getContext());
            TextView searchText = new TextView(getContext());
            TextView searching = new TextView(getContext());
            String name;
            // The status text comes from SearchService.isRunning at the moment of drawing, and
            // onSearchedList later updates it in place.
            if (SearchService.isRunning) {
                name = getString(R.string.searching);
            } else {
                name = getString(R.string.searchingComplete);
            }
            SpannableStringBuilder builder = new SpannableStringBuilder(name);
            builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blackTextColor)), 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            searching.setText(builder);
            searching.setLayoutParams(arrowLayoutParams);
            ImageView nextImage = new ImageView(getContext());
            nextImage.setImageResource(R.drawable.ic_navigate_next_grey_24dp);
            nextImage.setLayoutParams(arrowLayoutParams);
            if (layout_path != null) {
                if (!searchString.isEmpty()) {
                    searchImage.setImageResource(R.drawable.ic_navigate_next_grey_24dp);
                    searchText.setText(searchString);
                    searchImage.setLayoutParams(arrowLayoutParams);
                    searchText.setLayoutParams(arrowLayoutParams);
                    layout_path.addView(searchImage);
                    layout_path.addView(searchText);
                }
                layout_path.addView(nextImage);
                layout_path.addView(searching);
            }
            // Posted so the scroll runs after the new children have been laid out, keeping the
            // last crumb in view.
            mHander.post(new Runnable() {
                @Override
                public void run() {
                    scrollView_path.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                }
            });
        }

    }

    /**
     * All six clipboard controls share this listener, which branches on the identity of the
     * clicked view.
     */
    private View.OnClickListener clipClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the bar opens or closes the end drawer that holds cRecyclerView.
                if (v == layout_clipboard) {
                    if (drawerLayout.isDrawerOpen(Gravity.END)) {
                        drawerLayout.closeDrawer(Gravity.END);
                    } else {
                        drawerLayout.openDrawer(Gravity.END);
                    }
                } else if (v == layout_copy) {
                    // Copy takes the selected rows into a fresh clipboard. The other clipboard is
                    // cleared too, so the local one alone has items and is the one shown
                    // elsewhere; then selection mode ends and the bar fades in.
                    ArrayList<FileListInfo> list = new ArrayList<>();
                    for (int i = 0; i < resultList.size(); i++) {
                        if (resultList.get(i).isSelected()) {
                            list.add(resultList.get(i));
                        }
                    }
                    if (!list.isEmpty()) {
                        GdriveClipboardUtil.clear();
                        ClipboardUtil.clear();
                        ClipboardUtil.setData(list);
                        ClipboardUtil.setMode(ClipboardUtil.COPY_MODE);
                        ClipboardUtil.setTitle(getString(R.string.fabCopy));
                        textView_mode.setText(ClipboardUtil.getTitle());
                        if (clipboardAdapter != null) {
                            cRecyclerView.setAdapter(clipboardAdapter);
                            clipboardAdapter.setFilter(ClipboardUtil.getData());
                        } else {
                            clipboardAdapter = new ClipboardAdapter(getContext().getApplicationContext(), requestManager, ClipboardUtil.getData());
                            cRecyclerView.setAdapter(clipboardAdapter);
                        }
                        if (layout_submenu.getVisibility() == View.VISIBLE) {
                            layout_submenu.setVisibility(View.GONE);
                        }
                        if (isMultiSelect) {
                            mMenu.setGroupVisible(R.id.hide, false);
                        }
                        AnimationUtil.onFadeAnimation(getContext(), layout_clipboard, true);
                        AnimationUtil.onFadeAnimation(getContext(), scrollView_path, true);
                        for (int i = 0; i < resultList.size(); i++) {
                            resultList.get(i).setSelected(false);
                        }
                        isMultiSelect = false;
                        adapter.notifyDataSetChanged();
                    } else {
                        Util.showToast(getContext(), getString(R.string.notselectitem));
                    }
                } else if (v == layout_cut) {
                    // Cut uses the same steps as copy but stores CUT_MODE and the cut title, so
                    // only the mode differs for whoever pastes later.
                    ArrayList<FileListInfo> list = new ArrayList<>();
                    for (int i = 0; i < resultList.size(); i++) {
                        if (resultList.get(i).isSelected()) {
                            list.add(resultList.get(i));
                        }
                    }
                    if (!list.isEmpty()) {
                        GdriveClipboardUtil.clear();
                        ClipboardUtil.clear();
                        ClipboardUtil.setData(list);
                        ClipboardUtil.setMode(ClipboardUtil.CUT_MODE);
                        ClipboardUtil.setTitle(getString(R.string.cut));
                        textView_mode.setText(ClipboardUtil.getTitle());
                        if (clipboardAdapter != null) {
                            cRecyclerView.setAdapter(clipboardAdapter);
                            clipboardAdapter.setFilter(ClipboardUtil.getData());
                        } else {
                            clipboardAdapter = new ClipboardAdapter(getContext().getApplicationContext(), requestManager, ClipboardUtil.getData());
                            cRecyclerView.setAdapter(clipboardAdapter);
                        }
                        if (layout_submenu.getVisibility() == View.VISIBLE) {
                            layout_submenu.setVisibility(View.GONE);
                        }
                        if (isMultiSelect) {
                            mMenu.setGroupVisible(R.id.hide, false);
                        }
                        AnimationUtil.onFadeAnimation(getContext(), layout_clipboard, true);
                        AnimationUtil.onFadeAnimation(getContext(), scrollView_path, true);
                        for (int i = 0; i < resultList.size(); i++) {
                            resultList.get(i).setSelected(false);
                        }
                        isMultiSelect = false;
                        adapter.notifyDataSetChanged();
                    } else {
                        Util.showToast(getContext(), getString(R.string.notselectitem));
                    }
                } else if (v == layout_remove) {
                    // Delete collects the selected paths. If any is on the SD card and no
                    // key_treeuri preference is stored, the whole delete is refused with one
                    // toast.
                    ArrayList<String> list = new ArrayList<>();
                    for (int i = 0; i < resultList.size(); i++) {
                        if (resultList.get(i).isSelected()) {
                            list.add(resultList.get(i).getPath());
                        }
                    }
                    if (!list.isEmpty()) {
                        for (int i = 0; i < list.size(); i++) {
                            if (Util.isSdPath(list.get(i)) && Util.getStringPreferences(getContext(), "key_treeuri").isEmpty()) {
                                Util.showToast(getContext(), getString(R.string.writeexternal_error_allow));
                                return;
                            }
                        }
                        final ConfirmDialog confirmDialog = new ConfirmDialog(getContext(), R.string.delete_title, R.string.delete_content);
                        confirmDialog.setDialogLisitener(new ConfirmDialogListener() {
                            @Override
                            public void onPositiveClick() {
                                // ProgressDialog runs the removal under request code 1001 with
                                // action 2, and deletedPaths keeps the list for the index cleanup
                                // in onActivityResult.
                                Intent intent = new Intent(getContext(), ProgressDialog.class);
                                intent.putExtra("multiSelected", list);
                                intent.putExtra("action", 2);
                                intent.putExtra("titleId", R.string.Removing_title);
                                deletedPaths = list;
                                startActivityForResult(intent, 1001);
                                confirmDialog.dismiss();

                                // Selected rows are removed at once, walking backwards so indices
                                // stay valid, without waiting for the delete result; an empty list
                                // switches to the no-item view.
                                for (int i = resultList.size(); i > 0; i--) {
                                    if (resultList.get(i - 1).isSelected()) {
                                        resultList.remove(i - 1);
                                    }
                                }
                                if (resultList.isEmpty()) {
                                    layout_noitem.setVisibility(View.VISIBLE);
                                    mRecyclerView.setVisibility(View.GONE);
                                }
                                if (adapter != null) {
                                    adapter.setFilter(resultList);
                                }
                            }

                            @Override
                            public void onNegativeClick() {
                                confirmDialog.dismiss();
                            }
                        });
                        confirmDialog.show();
                    } else {
                        Util.showToast(getContext(), getString(R.string.notselectitem));
                    }
                } else if (v == btn_clear) {
                    // A non-scrolling layout manager is swapped in while the clipboard is cleared,
                    // and then cLayoutManager is restored.
                    cRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()) {
                        @Override
                        public boolean canScrollVertically() {
                            return false;
                        }
                    });
                    // Clears the local clipboard only when it is the one shown, that is, non-empty
                    // while the other is empty; in every other case the drive clipboard is
                    // cleared.
                    if (!ClipboardUtil.getData().isEmpty() && GdriveClipboardUtil.getData().isEmpty()) {
                        ClipboardUtil.clear();
                    } else {
                        GdriveClipboardUtil.clear();
                    }
                    cRecyclerView.setLayoutManager(cLayoutManager);
                    AnimationUtil.onFadeAnimation(getContext(), layout_clipboard, false);
                    drawerLayout.closeDrawer(Gravity.END);
                } else if (v == btn_paste) {
                    // Paste is not offered from search results; the button only shows a message.
                    Util.showToast(getContext(), getString(R.string.cannotpaste));
                }
            }
        };
    }

    @Override
    public void onBack() {
        // An open clipboard drawer takes the first back press; only after that does back change
        // the page.
        if (drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.closeDrawer(Gravity.END);
        } else {
            onBackFunction();
        }
    }

    /**
     * Counts the flagged rows on each call, so it needs resultList to be non-null.
     */
    private int getSelectedCount() {
        int count = 0;

        for (int i = 0; i < resultList.size(); i++) {
            if (resultList.get(i).isSelected()) {
                count++;
            }
        }
        return count;
    }

    private void onBackFunction() {
        // On the filter page it only stops being MainActivity's back listener, so later back
        // presses are no longer routed here.
        if (pageStack == 0) {
            ((MainActivity) getActivity()).setOnBackListener(null);
        } else if (pageStack > 0) {
            // On the results page, back first leaves selection mode and stays on the results page.
            if (isMultiSelect) {
                for (int i = 0; i < resultList.size(); i++) {
                    resultList.get(i).setSelected(false);
                }
                mMenu.setGroupVisible(R.id.hide, false);
                if (layout_submenu.getVisibility() == View.VISIBLE) {
                    layout_submenu.setVisibility(View.GONE);
                }
                AnimationUtil.onFadeAnimation(getContext(), scrollView_path, true);
                isMultiSelect = false;
                adapter.notifyDataSetChanged();

                if (!ClipboardUtil.getData().isEmpty() || !GdriveClipboardUtil.getData().isEmpty()) {
                    AnimationUtil.onFadeAnimation(getContext(), layout_clipboard, true);
                }
            } else {
                // Otherwise it resets to the filter page: query, counts and results are cleared in
                // place, the views are reset and a non-scrolling layout manager is swapped in.
                searchString = "";
                folderCount = 0;
                fileCount = 0;
                if (resultList != null) {
                    resultList.clear();
                }
                mMenu.findItem(R.id.overflow_menu).setVisible(false);
                layout_updateIndex.setVisibility(View.GONE);
                layout_filter.setVisibility(View.VISIBLE);
                layout_noitem.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.GONE);
                layout_progress.setVisibility(View.GONE);
                layout_clipboard.setVisibility(View.GONE);
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()) {
                    @Override
                    public boolean canScrollVertically() {
                        return false;
                    }
                });
                fab.setVisibility(View.VISIBLE);
                editText_filter.setText("");
                // pageStack drops before the history and breadcrumb are rebuilt, so they are drawn
                // for the filter page.
                pageStack--;
                getRecentSearches();
                drawPathLayout();
            }
        }
    }

    private void initiatePopupWindow() {
        // The popup content comes from OverflowCustomBrowser, set up with the selection kind from
        // getSelectOption and the current sort key and order so it can mark them.
        OverflowCustomBrowser browser = new OverflowCustomBrowser(getActivity());
        browser.setMenuOption(getSelectOption());
        browser.setApkOption(false);
        browser.setSortOption(sortBy);
        browser.setOrderOption(orderBy);
        browser.setSearchOption(true);
        final View v = browser.getBrowserView();
        mPopupWindow = new PopupWindow(v, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        browser.setListener(new OverflowListener() {
            @Override
            public void onClick(int id) {
                switch (id) {
                    // Opens ArchiveDialog with the selected paths, targeting the search root or
                    // Util.rootPath when no root is set.
                    case 14:
                        ArrayList<String> paths = new ArrayList<>();
                        for (int i = 0; i < resultList.size(); i++) {
                            if (resultList.get(i).isSelected()) {
                                paths.add(resultList.get(i).getPath());
                            }
                        }
                        Intent intent = new Intent(getContext(), ArchiveDialog.class);
                        intent.putExtra("path", path != null ? path : Util.rootPath);
                        intent.putExtra("data", paths);
                        startActivity(intent);
                        break;
                    case 3:

                        // Shares several files with the multi-file share and one file with the
                        // single share; with nothing selected it does nothing.
                        ArrayList<String> list = new ArrayList<>();
                        for (int i = 0; i < resultList.size(); i++) {
                            if (resultList.get(i).isSelected()) {
                                list.add(resultList.get(i).getPath());
                            }
                        }
                        if (!list.isEmpty() && list.size() > 1) {
                            Util.shareMultipleFile(getContext(), list);
                        } else if (!list.isEmpty() && list.size() == 1) {
                            Util.shareFile(getContext(), list.get(0));
                        }

                        break;
                    case 4:
                        // Rename acts on the last selected row, since the loop keeps overwriting
                        // path; with no selection it returns, and an SD path without a stored tree
                        // URI shows a caution dialog instead.
                        String path = null;
                        for (int i = 0; i < resultList.size(); i++) {
                            if (resultList.get(i).isSelected()) {
                                path = resultList.get(i).getPath();
                            }
                        }
                        if (path == null) {
                            return;
                        } else {
                            if (Util.isSdPath(path) && Util.getStringPreferences(getContext(), "key_treeuri").isEmpty()) {
                                CautionDialog cautionDialog = new CautionDialog(getContext(), R.string.error, R.string.writeexternal_error_allow);
                                cautionDialog.show();
                                return;
                            }
                        }
                        final File file = new File(path);
                        NewFolderDialog newReNameDialog = null;
                        // NewFolderDialog gets 1 for SD paths and 0 otherwise, alongside the
                        // rename title and the file.
                        if (Util.isSdPath(path)) {
                            newReNameDialog = new NewFolderDialog(getContext(), R.string.rename, 1, file);
                        } else {
                            newReNameDialog = new NewFolderDialog(getContext(), R.string.rename, 0, file);
                        }

                        newReNameDialog.setListener(new InputConfirmListener() {
                            @Override
                            public void refresh(String newPath) {
                                int position = 0;
                                for (int i = 0; i < resultList.size(); i++) {
                                    if (resultList.get(i).getPath().equals(file.getPath())) {
                                        resultList.get(i).setName(newPath);
                                        File newFile = new File(file.getParent() + File.separator + newPath);
                                        resultList.get(i).setPath(newFile.getPath());

                                        if (dbHelper.isExist(file.getPath())) {
                                            if (newFile.isFile()) {
                                                dbHelper.updateSearchIndex(newFile.getName(), newFile.getPath(), Util.getFileMimeType(newFile), Util.getFileExtension(newFile), newFile.length(), newFile.hashCode() + Util.getAsciiInText(newFile.getName()), file.getPath());
                                            } else if (newFile.isDirectory()) {
                                                dbHelper.updateSearchIndex(newFile.getName(), newFile.getPath(), Util.getFileMimeType(newFile), Util.getFileExtension(newFile), 0, Util.getFolderHash(newFile), file.getPath());
                                            }
                                        }
                                        break;
                                    }

                                }
                                // After re-sorting, the renamed row is found by the first
                                // case-insensitive name match, defaulting to 0, and the list
                                // scrolls there after refreshUI rebuilds the adapter.
                                sortList();
                                for (int i = 0; i < resultList.size(); i++) {
                                    if (resultList.get(i).getName().toLowerCase().equals(newPath.toLowerCase())) {
                                        position = i;
                                        break;
                                    }
                                }
                                refreshUI();
                                mRecyclerView.scrollToPosition(position);
                            }
                        });
                        newReNameDialog.show();
                        break;
                    case 8:
                        ArrayList<String> selectedList = new ArrayList<>();
                        for (int i = 0; i < resultList.size(); i++) {
                            if (resultList.get(i).isSelected()) {
                                selectedList.add(resultList.get(i).getPath());
                            }
                        }
                        // DetailDialog gets option 0 and the whole result list when nothing is
                        // selected, option 1 with date, path and name for a single selection, and
                        // option 2 for several.
                        DetailDialog detailDialog = new DetailDialog(getContext(), 1, selectedList);
                        if (selectedList.size() == 0) {
                            detailDialog.setSelecteOption(0);
                            detailDialog.setNonSelect(resultList);
                            detailDialog.setPath(getString(R.string.search_button));
                        } else if (selectedList.size() == 1) {
                            detailDialog.setSelecteOption(1);
                            File file1 = new File(selectedList.get(0));
                            detailDialog.setModifiedDate(Util.getDate(file1.lastModified()));
                            detailDialog.setPath(file1.getPath());
                            detailDialog.setName(file1.getName());
                        } else if (selectedList.size() > 1) {
                            detailDialog.setSelecteOption(2);
                            detailDialog.setPath(getString(R.string.search_button));
                        }
                        detailDialog.show();
                        break;

                    case 9:
                        // Picking the active sort key again flips the order; picking another key
                        // switches to it in ascending order. For example, from name ascending,
                        // this choice gives name descending, and the date choice gives date
                        // ascending.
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
                        sortList();
                        break;
                    case 10:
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
                        sortList();
                        break;
                    case 11:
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
                        sortList();
                        break;
                    case 12:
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
                        sortList();
                        break;

                    case 19:
                        // The grid or list choice is saved under key_layoutoption and applied with
                        // a new adapter on the same resultList.
                        MainActivity.layoutOption = 1;
                        Util.setIntegerPreferences(getContext(), "key_layoutoption", MainActivity.layoutOption);
                        adapter = new SearchListAdapter(getActivity().getApplicationContext(), requestManager, resultList);
                        mLayoutManager = new GridLayoutManager(getContext(), Util.calculateSpanCount(getContext(), mRecyclerView.getWidth(), 90));
                        mLayoutManager.setItemPrefetchEnabled(true);
                        mRecyclerView.setLayoutManager(mLayoutManager);
                        mRecyclerView.setAdapter(adapter);
                        break;
                    case 20:
                        MainActivity.layoutOption = 2;
                        Util.setIntegerPreferences(getContext(), "key_layoutoption", MainActivity.layoutOption);
                        adapter = new SearchListAdapter(getActivity().getApplicationContext(), requestManager, resultList);
                        mLayoutManager = new LinearLayoutManager(getContext());
                        mLayoutManager.setItemPrefetchEnabled(true);
                        mRecyclerView.setLayoutManager(mLayoutManager);
                        mRecyclerView.setAdapter(adapter);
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
            mPopupWindow.setBackgroundDrawable(getContext().getDrawable(R.drawable.round_corner));
            mPopupWindow.setElevation(10);
            mPopupWindow.showAtLocation(v, Gravity.END | Gravity.TOP, 0, 0);
        }

    }

    /**
     * Counts selected folders and files as they are on disk; rows that are now neither are not
     * counted.
     */
    private int getSelectOption() {
        int fileSize = 0;
        int directoriesSize = 0;
        for (int i = 0; i < resultList.size(); i++) {
            if (resultList.get(i).isSelected()) {
                File file = new File(resultList.get(i).getPath());
                if (file.isDirectory()) {
                    directoriesSize++;
                } else if (file.isFile()) {
                    fileSize++;
                }
            }
        }
        // Returns 1 or 2 for one or several files only, 3 or 4 for one or several folders only, 5
        // when there are at least two of each, and 0 otherwise. For example, two files and one
        // folder give 0, and two files and two folders give 5.
        if (fileSize > 1 && directoriesSize == 0) {
            return 2;
        } else if (fileSize == 1 && directoriesSize == 0) {
            return 1;
        } else if (fileSize == 0 && directoriesSize > 1) {
            return 4;
        } else if (fileSize == 0 && directoriesSize == 1) {
            return 3;
        } else if (fileSize > 1 && directoriesSize > 1) {
            return 5;
        } else {
            return 0;
        }

    }

    /**
     * Splits the results into folders and files by checking the disk; rows that are now neither
     * are dropped from resultList.
     */
    private void sortList() {
        ArrayList<FileListInfo> directories = new ArrayList<>();
        ArrayList<FileListInfo> files = new ArrayList<>();
        ArrayList<FileListInfo> filesAndFolders = new ArrayList<>();
        if (resultList != null) {
            for (int i = 0; i < resultList.size(); i++) {
                File doc = new File(resultList.get(i).getPath());
                if (doc.isFile()) {
                    files.add(resultList.get(i));
                } else if (doc.isDirectory()) {
                    directories.add(resultList.get(i));
                }
            }
        }
        // When sortBy is 1, this comparator ignores orderBy, so folders stay in ascending name
        // order while files are ordered by size.
        Comparator<FileListInfo> compNamesA = new Comparator<FileListInfo>() {
            @Override
            public int compare(FileListInfo o1, FileListInfo o2) {
                if (sortBy == 1) {
                    return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
                } else {
                    if (orderBy == 1) {
                        return (o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase()));
                    } else {
                        return (o2.getName().toLowerCase().compareTo(o1.getName().toLowerCase()));
                    }
                }
            }
        };
        Comparator<FileListInfo> compNamesS = new Comparator<FileListInfo>() {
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
        Comparator<FileListInfo> compNamesT = new Comparator<FileListInfo>() {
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
        // Folders come before files except for sort key 3 with orderBy 2. For example, folders b
        // and a with files y and x become y, x, b, a, because the names are also compared in
        // descending order.
        if (sortBy == 0) {
            Collections.sort(directories, compNamesA);
            Collections.sort(files, compNamesA);
        } else if (sortBy == 1) {
            Collections.sort(directories, compNamesA);
            Collections.sort(files, compNamesS);
        } else if (sortBy == 2) {
            Collections.sort(directories, compNamesT);
            Collections.sort(files, compNamesT);
        } else if (sortBy == 3) {
            Collections.sort(directories, compNamesA);
            Collections.sort(files, compNamesA);
            if (orderBy == 1) {
                filesAndFolders.addAll(directories);
                filesAndFolders.addAll(files);
            } else {
                filesAndFolders.addAll(files);
                filesAndFolders.addAll(directories);
            }
        }
        if (sortBy != 3) {
            filesAndFolders.addAll(directories);
            filesAndFolders.addAll(files);
        }
        // The sorted rows are written back into the same list object, so the adapter built on it
        // only needs a notify.
        if (resultList != null) {
            resultList.clear();
            resultList.addAll(filesAndFolders);
            if (mMenu != null) {
                MenuItem overflow = mMenu.findItem(R.id.overflow_menu);
                if (overflow != null) {
                    overflow.setVisible(true);
                }
            }

        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Clears all selection flags and leaves selection mode, which needs adapter and mMenu if
     * selection mode is active.
     */
    private void refreshUI() {
        if (resultList != null) {
            for (int i = 0; i < resultList.size(); i++) {
                resultList.get(i).setSelected(false);
            }
        }
        if (isMultiSelect) {
            mMenu.setGroupVisible(R.id.hide, false);
            isMultiSelect = false;
            adapter.notifyDataSetChanged();
        }
        layout_submenu.setVisibility(View.GONE);
        AnimationUtil.onFadeAnimation(getContext(), scrollView_path, true);
        // On the results page a new adapter and layout manager are bound after the next layout
        // pass, and the clipboard bar is rebuilt the same way as at search start.
        if (pageStack == 1) {
            final ViewTreeObserver observer = mRecyclerView.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    adapter = new SearchListAdapter(getContext(), requestManager, resultList);
                    if (MainActivity.layoutOption == 1) {
                        mLayoutManager = new GridLayoutManager(getContext(), Util.calculateSpanCount(getContext(), mRecyclerView.getWidth(), 90));
                    } else {
                        mLayoutManager = new LinearLayoutManager(getContext());
                    }
                    mLayoutManager.setItemPrefetchEnabled(true);
                    mRecyclerView.setLayoutManager(mLayoutManager);
                    mRecyclerView.setAdapter(adapter);
                    observer.removeOnGlobalLayoutListener(this);
                }
            });

            if (!ClipboardUtil.getData().isEmpty() && GdriveClipboardUtil.getData().isEmpty()) {
                int cFileCount = ClipboardUtil.getData().size();
                while (cFileCount > 0) {
                    File file = new File(ClipboardUtil.getData().get(cFileCount - 1).getPath());
                    if (!file.exists()) {
                        ClipboardUtil.getData().remove(cFileCount - 1);
                    }
                    cFileCount--;
                }
                googleDriveAdapter = null;
                if (!ClipboardUtil.getData().isEmpty()) {
                    layout_clipboard.setVisibility(View.VISIBLE);
                } else {
                    layout_clipboard.setVisibility(View.GONE);
                }
                if (clipboardAdapter == null) {
                    clipboardAdapter = new ClipboardAdapter(getContext(), requestManager, ClipboardUtil.getData());
                    cRecyclerView.setAdapter(clipboardAdapter);
                } else {
                    cRecyclerView.setAdapter(clipboardAdapter);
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
                    googleDriveAdapter = new GoogleDriveAdapter(getContext(), DriveServiceHelper.getDriveService(getContext()), requestManager, GdriveClipboardUtil.getData(), true);
                    cRecyclerView.setAdapter(googleDriveAdapter);
                } else {
                    cRecyclerView.setAdapter(googleDriveAdapter);
                    googleDriveAdapter.setFilter(GdriveClipboardUtil.getData());
                }
                textView_mode.setText(GdriveClipboardUtil.getTitle());
            } else {
                layout_clipboard.setVisibility(View.GONE);
            }
        }
        // While a search is running, the index panel and the stop button are shown with the last
        // counts; otherwise the page is redrawn from pageStack and resultList.
        if (SearchService.isSearching) {
            Drawable drawable = getContext().getDrawable(R.drawable.ic_stop_white_24dp);
            fab.setImageDrawable(drawable);
            fab.setVisibility(View.VISIBLE);
            layout_progress.setVisibility(View.GONE);
            layout_noitem.setVisibility(View.GONE);
            layout_filter.setVisibility(View.GONE);
            layout_updateIndex.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
            textView_updateDetail.setText(getString(R.string.folders) + " " + folderCount + " " + getString(R.string.files) + " " + fileCount);
        } else {
            layout_updateIndex.setVisibility(View.GONE);
            layout_progress.setVisibility(View.GONE);
            layout_noitem.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.GONE);
            if (pageStack == 0) {
                layout_filter.setVisibility(View.VISIBLE);
                fab.setVisibility(View.VISIBLE);
            } else if (pageStack == 1) {
                // On the results page, a null or empty list shows the no-item view, and a
                // non-empty list is handed to the adapter that is currently set.
                if (resultList != null) {
                    if (resultList.isEmpty()) {
                        layout_filter.setVisibility(View.GONE);
                        layout_noitem.setVisibility(View.VISIBLE);
                    } else {
                        adapter.setFilter(resultList);
                        layout_filter.setVisibility(View.GONE);
                        mRecyclerView.setVisibility(View.VISIBLE);
                    }
                } else {
                    layout_filter.setVisibility(View.GONE);
                    layout_noitem.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Callbacks that SearchService makes to this fragment through setListener; the implementation
     * in mConntection posts each one to the main thread.
     */
    public interface SearchListener {
        void onSearchedList(ArrayList<FileListInfo> list);

        void onProgress(int folderCount, int fileCount);

        void onUpdateIndex();

        void onLoadedList();
    }

    /**
     * Rebuilds the history rows from the database, newest first; when there is no history the
     * whole section is hidden.
     */
    public void getRecentSearches() {
        if (layout_searchHistory != null) {
            if (layout_searchHistory.getChildCount() > 0) {
                int count = layout_searchHistory.getChildCount();
                while (count > 0) {
                    layout_searchHistory.removeView(layout_searchHistory.getChildAt(count - 1));
                    count--;
                }
            }
        }
        if (list != null) {
            list.clear();
        }
        list = dbHelper.getHistoryData();
        if (list != null) {
            if (!list.isEmpty()) {
                Comparator<DBHelper.HistoryData> compDate = new Comparator<DBHelper.HistoryData>() {
                    @Override
                    public int compare(DBHelper.HistoryData o1, DBHelper.HistoryData o2) {
                        // Compares dates in reverse, so a row dated 9 comes before one dated 5.
                        if (o1.getDate() < o2.getDate()) {
                            return 1;
                        } else if (o1.getDate() > o2.getDate()) {
                            return -1;
                        } else {
                            return 0;
                        }
                    }
                };
                Collections.sort(list, compDate);

                for (int i = 0; i < list.size(); i++) {
                    final int position = i;
                    // Each row is inflated without a parent; its delete button removes the
                    // database row by ID and its view, and fades the section out when no rows are
                    // left.
                    View view = getLayoutInflater().inflate(R.layout.item_searchlist, null);
                    LinearLayout layout_searchHistoryItem = view.findViewById(R.id.layout_searchHistoryItem);
                    TextView name = view.findViewById(R.id.textView_name);
                    TextView date = view.findViewById(R.id.textView_date);
                    ImageView btn_delete = view.findViewById(R.id.btn_delete);
                    btn_delete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dbHelper.deleteHistoryData(list.get(position).getID());
                            layout_searchHistory.removeView(view);
                            if (layout_searchHistory.getChildCount() == 0 && layout_searchMain != null) {
                                AnimationUtil.onFadeAnimation(getContext(), layout_searchMain, false);
                            }
                        }
                    });
                    layout_searchHistoryItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping a history row only fills the text field; the search still
                            // starts from the search button.
                            searchString = list.get(position).getName();
                            editText_filter.setText(searchString);
                        }
                    });
                    name.setText(list.get(i).getName());
                    date.setText(Util.getDate(list.get(i).getDate()));
                    layout_searchHistory.addView(view);

                }
                layout_searchMain.setVisibility(View.VISIBLE);
            } else {
                layout_searchMain.setVisibility(View.GONE);
            }
        } else {
            layout_searchMain.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // On the results page in grid mode, the span count is recomputed from the new width after
        // layout; in list mode the listener only removes itself.
        if (pageStack == 1) {
            final ViewTreeObserver observer = mRecyclerView.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (MainActivity.layoutOption == 1) {
                        adapter = new SearchListAdapter(getContext(), requestManager, resultList);
                        mLayoutManager = new GridLayoutManager(getContext(), Util.calculateSpanCount(getContext(), mRecyclerView.getWidth(), 90));
                        mLayoutManager.setItemPrefetchEnabled(true);
                        mRecyclerView.setLayoutManager(mLayoutManager);
                        mRecyclerView.setAdapter(adapter);
                    }
                    observer.removeOnGlobalLayoutListener(this);
                }
            });
        }
    }
}
