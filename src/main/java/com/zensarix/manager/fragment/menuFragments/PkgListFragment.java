/*
 * Lists the device's installed packages in two tabs, user and system, and lets the user search
 * them, sort or filter them, open one package's details, or select several and share, extract,
 * back up the data of, disable or enable, or uninstall them. showApps loads the full AppInfo list
 * on a background thread, then on the main thread copyFromAppList splits it into the userApps and
 * systemApps lists of ListInfo rows, and getFilter builds search results from the current tab's
 * list. The adapter is handed whichever of these lists is current, and the click handlers rely on
 * one shared rule: when filter is non-empty a row position indexes filter, otherwise it indexes
 * the list of the current tab (0 user, 1 system). onCreate must run before onCreateView because it
 * builds the lists and the adapter, and onCreateOptionsMenu sets searchView and mMenu, which most
 * handlers use.
 */
package com.zensarix.manager.fragment.menuFragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.zensarix.manager.R;
import com.zensarix.manager.abstraction.AppInfo;
import com.zensarix.manager.abstraction.BackupListInfo;
import com.zensarix.manager.abstraction.ExtractInfo;
import com.zensarix.manager.abstraction.ListInfo;
import com.zensarix.manager.activity.MainActivity;
import com.zensarix.manager.activity.PkgInfoActivity;
import com.zensarix.manager.adapter.RecyclerView.PkgListAdapter;
import com.zensarix.manager.dialog.CautionDialog;
import com.zensarix.manager.dialog.ConfirmDialog;
import com.zensarix.manager.dialog.ProgressDialog;
import com.zensarix.manager.listener.BackKeyListener;
import com.zensarix.manager.listener.ConfirmDialogListener;
import com.zensarix.manager.listener.OverflowListener;
import com.zensarix.manager.listener.RecyclerItemClickListener;
import com.zensarix.manager.listener.RefreshListener;
import com.zensarix.manager.util.AdsUtil;
import com.zensarix.manager.util.TabUtil;
import com.zensarix.manager.util.Util;
import com.zensarix.manager.util.customview.AnimationUtil;
import com.zensarix.manager.util.customview.OverflowCustomBrowser;
import com.zensarix.manager.util.root.RootUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Besides its own lifecycle and view callbacks, the fragment is driven from outside through
 * refreshData (RefreshListener) and onBack (BackKeyListener); onResume registers it as
 * MainActivity's back listener.
 */
public class PkgListFragment extends Fragment implements RefreshListener, BackKeyListener, View.OnClickListener {

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Overflow sort and filter popup; null until initiatePopupWindow first runs, and kept so
     * onResume and the popup's own listener can dismiss it.
     */
    private PopupWindow mPopupWindow;

    /**
     * Set only in onCreateOptionsMenu, so it is null until the options menu exists; the load
     * callback in showApps checks for that before reading the query.
     */
    private SearchView searchView;
    /**
     * Tab index 0 is the user tab and index 1 the system tab; getCurrentTab decides which list
     * every handler reads.
     */
    private TabHost tabHost;

    /**
     * Built once in onCreate with an empty list; each display change passes it one of userApps,
     * systemApps or filter through setFilter.
     */
    private PkgListAdapter adapter;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * layout_noitem is shown whenever the list being displayed is empty, and layout_loading covers
     * the list while showApps runs.
     */
    private RelativeLayout layout_noitem, layout_loading;
    private LinearLayout layout_path;
    /**
     * layout_path holds the breadcrumb built by drawPathLayout, and horizontalScrollView is
     * scrolled to its right end after each rebuild.
     */
    private HorizontalScrollView horizontalScrollView;

    /**
     * The options menu saved in onCreateOptionsMenu; its R.id.hide group is shown only while
     * multi-select is active, and its overflow item is hidden during a search.
     */
    private Menu mMenu;

    // Floating Menu
    private FloatingActionMenu fam;
    /**
     * Bulk actions, visible only in multi-select; each reads the selection flags of the rows and
     * then hands the chosen packages to a utility, dialog or activity.
     */
    private FloatingActionButton fabDataBackup, fabApkBackup, fabDisable, fabApkShare, fabUninstall;

    /**
     * The full package list from Util.getPackageList; null until the first background load
     * finishes, and the source every copyFromAppList rebuild starts from.
     */
    private ArrayList<AppInfo> appList;

    /**
     * Rebuilt with new ListInfo objects by copyFromAppList, which discards selection flags and any
     * sort order; the overflow options 2 and 3 then remove rows from them in place.
     */
    private ArrayList<ListInfo> systemApps, userApps;
    /**
     * Search results produced by getFilter. Its entries are the same ListInfo objects as in the
     * tab lists, so toggling selection on a filter row also marks that row in userApps or
     * systemApps.
     */
    private ArrayList<ListInfo> filter;

    private boolean isMultiSelect = false;
    /**
     * True from the search button click until the search is closed or collapsed by onBack,
     * onResume or a swipe refresh.
     */
    private Boolean isSearch = false;

    /**
     * Set when a disable, enable or non-root uninstall request has been launched; onResume then
     * clears it and reloads the list, since those requests change installed packages.
     */
    private boolean isPerformingDisabler = false;

    private ConfirmDialog confirmDialog;
    /**
     * Kept so onDestroy can dismiss them. confirmDialog is reassigned for each step of a chained
     * prompt, so a listener calling confirmDialog.dismiss() closes whichever dialog was created
     * last.
     */
    private CautionDialog cautionDialog;

    /**
     * Created in onCreate on the main thread, so runnables posted to it from the loader threads
     * run on the main thread where views and the lists may be touched.
     */
    private Handler mHandler;
    private RequestManager requestManager;

    // For sort option
    private int sortBy = 4;
    /**
     * sortBy 4 means by name and 5 by size, the same codes the overflow menu reports; orderBy 1 is
     * ascending and 2 descending; showOption 1 shows all apps, 2 only enabled and 3 only disabled
     * ones.
     */
    private int orderBy = 1;
    private int showOption = 1;

    // Singleton Mode
    private static class Holder {
        /**
         * Created on first access of Holder, which happens in newInstance, so the same fragment
         * object is returned every time and its fields persist between uses.
         */
        public final static PkgListFragment INSTANCE = new PkgListFragment();
    }

    /**
     * Returns the single shared instance, never a new fragment, despite the method name.
     */
    public static PkgListFragment newInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Runs before onCreateView, which attaches this adapter to the RecyclerView and reads the
     * three lists, so they must exist here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        systemApps = new ArrayList<>();
        userApps = new ArrayList<>();
        filter = new ArrayList<>();
        mHandler = new Handler();

        // Glide is bound to this fragment's context; the adapter gets the request manager for
        // loading row images and the application context so it does not hold the activity.
        requestManager = Glide.with(getContext());
        adapter = new PkgListAdapter(getActivity().getApplicationContext(),
                requestManager, new ArrayList<>());
    }

    /**
     * Wires the tabs, list, swipe refresh, fab menu and row gestures, then starts the first load;
     * the options menu callbacks are enabled here too.
     */
    @SuppressLint({"ClickableViewAccessibility", "SetTextI18n"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_pkglist, container, false);
        // Without this, onCreateOptionsMenu is never called and searchView and mMenu stay null.
        setHasOptionsMenu(true);

        tabHost = root.findViewById(android.R.id.tabhost);
        mRecyclerView = root.findViewById(R.id.recycler_appinfo);
        fam = root.findViewById(R.id.app_fab);
        layout_loading = root.findViewById(R.id.layout_loading);
        layout_noitem = root.findViewById(R.id.layout_noitem);
        fabDataBackup = root.findViewById(R.id.data_backup);
        fabApkBackup = root.findViewById(R.id.apk_backup);
        fabDisable = root.findViewById(R.id.apk_disable);
        fabApkShare = root.findViewById(R.id.apk_share);
        fabUninstall = root.findViewById(R.id.uninstall);
        mSwipeRefreshLayout = root.findViewById(R.id.swipe_layout);
        layout_path = root.findViewById(R.id.layout_path);
        horizontalScrollView = root.findViewById(R.id.scrollview_path);

        // Lets a touch outside the open floating menu close it; the buttons all route to onClick
        // of this fragment.
        fam.setClosedOnTouchOutside(true);
        fam.setOnClickListener(this);
        fabApkShare.setOnClickListener(this);
        fabApkBackup.setOnClickListener(this);
        fabDataBackup.setOnClickListener(this);
        fabDisable.setOnClickListener(this);
        fabUninstall.setOnClickListener(this);

        // TabHost setup
        tabHost.setup();

        // recyclerView Setup
        mRecyclerView.setHasFixedSize(true);
        // A vertical LinearLayoutManager; onDestroy swaps in a non-scrolling one.
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(adapter);

        // The fall-down layout animation runs when the list first lays out and again on each tab
        // change through startLayoutAnimation.
        LayoutAnimationController animationController = AnimationUtils.
                loadLayoutAnimation(mRecyclerView.getContext(), R.anim.layout_animation_fall_down);
        mRecyclerView.setLayoutAnimation(animationController);

        // The tab tag is "user" and the other "system"; the tab change listener compares
        // lowercased tags against "system" to choose the list.
        TabHost.TabSpec userTab = tabHost.newTabSpec("User".toLowerCase());
        userTab.setContent(android.R.id.tabcontent);
        userTab.setIndicator(getCustomIndicator(R.drawable.userapps_selector, R.string.userapps));

        TabHost.TabSpec systemTab = tabHost.newTabSpec("System".toLowerCase());
        systemTab.setContent(android.R.id.tabcontent);
        systemTab.setIndicator(getCustomIndicator(R.drawable.systemapps_selector, R.string.systemapps));

        tabHost.addTab(userTab);
        tabHost.addTab(systemTab);
        // The user tab is the start tab, which is why showApps and getFilter treat index 0 as
        // userApps.
        tabHost.setCurrentTab(0);

        // Swipe Refresh Layout Setup
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            // A refresh first leaves multi-select and hides the floating menu and tab widget;
            // showApps shows the tab widget again once loading ends.
            if (isMultiSelect) {
                isMultiSelect = false;
                fam.setVisibility(View.GONE);
                tabHost.getTabWidget().setVisibility(View.GONE);
                mMenu.setGroupVisible(R.id.hide, false);
            }

            // An open search is collapsed so the reloaded list is shown unfiltered.
            if (isSearch) {
                searchView.onActionViewCollapsed();
                isSearch = false;
            }

            // The swipe spinner is stopped at once because showApps shows its own loading layout.
            mSwipeRefreshLayout.setRefreshing(false);
            showApps();
        });

        // TabHost setup after recyclerView setup
        tabHost.setOnTabChangedListener(tabId -> {
            // When the query is empty the tab's whole list is shown. Otherwise getFilter is run
            // again for the new tab, since the old filter was built from the other tab's list; the
            // second getFilter call clears and rebuilds the same shared list, so the emptiness
            // test sees the same result.
            if (tabId.toLowerCase().equals("System".toLowerCase())) {

                if (searchView.getQuery().toString().isEmpty()) {
                    adapter.setFilter(systemApps);
                    if (systemApps.isEmpty()) {
                        layout_noitem.setVisibility(View.VISIBLE);
                    } else {
                        layout_noitem.setVisibility(View.GONE);
                    }
                } else {
                    adapter.setFilter(getFilter(searchView.getQuery().toString()));
                    if (getFilter(searchView.getQuery().toString()).isEmpty()) {
                        layout_noitem.setVisibility(View.VISIBLE);
                    } else {
                        layout_noitem.setVisibility(View.GONE);
                    }
                }
            } else {
                if (searchView.getQuery().toString().isEmpty()) {
                    adapter.setFilter(userApps);
                    if (userApps.isEmpty()) {
                        layout_noitem.setVisibility(View.VISIBLE);
                    } else {
                        layout_noitem.setVisibility(View.GONE);
                    }
                } else {
                    adapter.setFilter(getFilter(searchView.getQuery().toString()));
                    if (getFilter(searchView.getQuery().toString()).isEmpty()) {
                        layout_noitem.setVisibility(View.VISIBLE);
                    } else {
                        layout_noitem.setVisibility(View.GONE);
                    }
                }
            }

            // Replays the fall-down animation and rebuilds the breadcrumb so its last label names
            // the new tab.
            mRecyclerView.startLayoutAnimation();
            drawPathLayout();
        });


        // RecyclerView click listener && setup
        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), mRecyclerView,
                new RecyclerItemClickListener.OnItemClickListener() {
                    // A tap opens package details when not in multi-select, and toggles the tapped
                    // row's selection when in multi-select.
                    @Override
                    public void onItemClick(View view, final int position) {

                        // Looks up the AppInfo in appList whose package name matches the tapped
                        // row and sends it as the "data" extra. The row comes from filter when a
                        // search has results, else from the current tab's list; e.g. with filter
                        // [Camera, CamScanner], tapping position 1 opens CamScanner. If no package
                        // matches, the activity starts without the extra.
                        if (!isMultiSelect) {
                            Intent pkgInfoIntent = new Intent(getContext(), PkgInfoActivity.class);
                            for (int i = 0; i < appList.size(); i++) {
                                if (filter.isEmpty()) {
                                    if (tabHost.getCurrentTab() == 0) {
                                        if (isVerifyName(appList.get(i), userApps.get(position))) {
                                            pkgInfoIntent.putExtra("data", appList.get(i));
                                            break;
                                        }
                                    } else {
                                        if (isVerifyName(appList.get(i), systemApps.get(position))) {
                                            pkgInfoIntent.putExtra("data", appList.get(i));
                                            break;
                                        }
                                    }
                                } else {
                                    if (isVerifyName(appList.get(i), filter.get(position))) {
                                        pkgInfoIntent.putExtra("data", appList.get(i));
                                        break;
                                    }
                                }
                            }
                            startActivity(pkgInfoIntent);
                        } else {
                            // Selection is a flag on the ListInfo row itself, so the adapter reads
                            // it when rebinding after the toggle below.
                            adapter.notifyDataSetChanged();
                            if (filter.isEmpty()) {
                                if (tabHost.getCurrentTab() == 0) {
                                    if (userApps.get(position).isSelected()) {
                                        userApps.get(position).setSelected(false);
                                    } else {
                                        userApps.get(position).setSelected(true);
                                    }
                                } else {
                                    if (systemApps.get(position).isSelected()) {
                                        systemApps.get(position).setSelected(false);
                                    } else {
                                        systemApps.get(position).setSelected(true);
                                    }
                                }
                            } else {
                                // Toggling the filter entry also toggles the identical object in
                                // the tab list, because getFilter stores the tab list's objects
                                // and not copies.
                                if (filter.get(position).isSelected()) {
                                    filter.get(position).setSelected(false);
                                } else {
                                    filter.get(position).setSelected(true);
                                }

                                for (int i = 0; i < filter.size(); i++) {
                                    if (filter.get(i).isSelected()) {
                                        if (tabHost.getCurrentTab() == 0) {
                                            if (userApps.size() > 0) {
                                                if (isVerifyName(userApps.get(0), filter.get(i))) {
                                                    userApps.get(0).setSelected(true);
                                                }
                                            }
                                        } else {
                                            if (systemApps.size() > 0) {
                                                if (isVerifyName(systemApps.get(0), filter.get(i))) {
                                                    systemApps.get(0).setSelected(true);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }

                    // A long press enters multi-select and marks the pressed row; during
                    // multi-select a long press does nothing.
                    @Override
                    public void onLongItemClick(View view, final int position) {
                        if (!isMultiSelect) {
                            if (tabHost.getCurrentTab() == 0) {
                                if (filter.isEmpty()) {
                                    userApps.get(position).setSelected(true);
                                } else {
                                    filter.get(position).setSelected(true);
                                }
                            } else {
                                if (filter.isEmpty()) {
                                    systemApps.get(position).setSelected(true);
                                } else {
                                    filter.get(position).setSelected(true);
                                }
                            }

                            // Shows the floating menu and hides the tab widget so the user cannot
                            // switch tabs mid-selection; the R.id.hide menu group is shown and the
                            // rows are redrawn with their flags.
                            AnimationUtil.onFadeAnimation(getContext(), fam, true);
                            isMultiSelect = true;
                            tabHost.getTabWidget().setVisibility(View.GONE);
                            mMenu.setGroupVisible(R.id.hide, true);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }));

        // Load the package list
        showApps();

        return root;
    }

    /**
     * Builds a tab header view with an icon and a label; it is inflated with the tab widget as
     * parent for layout parameters but not attached, since addTab attaches it.
     */
    private View getCustomIndicator(int icon, int title) {
        @SuppressLint("InflateParams")
        View tab = LayoutInflater.from(getContext()).inflate(
                R.layout.item_tab_bg, tabHost.getTabWidget(), false);

        TextView tv = tab.findViewById(R.id.textView_tab);
        tv.setText(title);
        ImageView iv = tab.findViewById(R.id.imageView_tab);
        iv.setBackgroundResource(icon);

        return tab;
    }

    // Floating action menu onClick
    @Override
    public void onClick(View view) {

        // Floating Menu Open/Close
        if (view == fam) {
            // Tapping the menu button closes it only when it is open.
            if (fam.isOpened()) {
                fam.close(true);
            }
        } else if (view == fabApkShare) {
            // Share collects the install path of every selected row. With no search results both
            // tab lists are scanned; with results only filter is scanned.
            ArrayList<String> paths = new ArrayList<>();

            if (filter.isEmpty()) {
                for (int i = 0; i < userApps.size(); i++) {
                    if (userApps.get(i).isSelected()) {
                        paths.add(userApps.get(i).getInstallPath());
                    }
                }

                for (int i = 0; i < systemApps.size(); i++) {
                    if (systemApps.get(i).isSelected()) {
                        paths.add(systemApps.get(i).getInstallPath());
                    }
                }
            } else {
                for (int i = 0; i < filter.size(); i++) {
                    if (filter.get(i).isSelected()) {
                        paths.add(filter.get(i).getInstallPath());
                    }
                }
            }

            // After sharing, copyFromAppList rebuilds the rows, which clears every selection flag
            // and the filter, and the screen leaves multi-select. With nothing selected a toast is
            // shown and multi-select stays on.
            if (!paths.isEmpty()) {
                Util.shareMultipleFile(getContext(), paths);
                copyFromAppList();

                AnimationUtil.onFadeAnimation(getContext(), tabHost.getTabWidget(), true);
                isMultiSelect = false;
                fam.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
                mMenu.setGroupVisible(R.id.hide, false);

            } else {
                Util.showToast(getContext(), getString(R.string.notselectitem));
            }
        } else if (view == fabApkBackup) {
            // Extract builds one ExtractInfo per selected row, holding its install path and app
            // name, for the path selection activity.
            ArrayList<ExtractInfo> paths = new ArrayList<>();

            if (filter.isEmpty()) {
                for (int i = 0; i < userApps.size(); i++) {
                    if (userApps.get(i).isSelected()) {
                        ExtractInfo info = new ExtractInfo();
                        info.setApkPath(userApps.get(i).getInstallPath());
                        info.setReName(userApps.get(i).getAppName());

                        paths.add(info);
                    }
                }

                for (int i = 0; i < systemApps.size(); i++) {
                    if (systemApps.get(i).isSelected()) {
                        ExtractInfo info = new ExtractInfo();
                        info.setApkPath(systemApps.get(i).getInstallPath());
                        info.setReName(systemApps.get(i).getAppName());

                        paths.add(info);
                    }
                }
            } else {
                for (int i = 0; i < filter.size(); i++) {
                    if (filter.get(i).isSelected()) {
                        ExtractInfo info = new ExtractInfo();
                        info.setApkPath(filter.get(i).getInstallPath());
                        info.setReName(filter.get(i).getAppName());

                        paths.add(info);
                    }
                }
            }

            if (!paths.isEmpty()) {
                // Selection state is reset in the same way as after sharing, once the chosen
                // packages have been handed over.
                Util.startPathSelectActivity(getContext(), paths);
                copyFromAppList();

                AnimationUtil.onFadeAnimation(getContext(), tabHost.getTabWidget(), true);
                isMultiSelect = false;
                fam.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
                mMenu.setGroupVisible(R.id.hide, false);

            } else {
                Util.showToast(getContext(), getString(R.string.notselectitem));
            }
        } else if (view == fabDataBackup) {
            // Data backup builds one BackupListInfo per selected row from its package name, app
            // name, install path and data path.
            ArrayList<BackupListInfo> selected = new ArrayList<>();

            if (filter.isEmpty()) {
                for (int i = 0; i < userApps.size(); i++) {
                    if (userApps.get(i).isSelected()) {
                        BackupListInfo info = new BackupListInfo();
                        info.setPkgName(userApps.get(i).getPkgName());
                        info.setAppName(userApps.get(i).getAppName());
                        info.setInstallPath(userApps.get(i).getInstallPath());
                        info.setPath(userApps.get(i).getDataPath());

                        selected.add(info);
                    }
                }

                for (int i = 0; i < systemApps.size(); i++) {
                    if (systemApps.get(i).isSelected()) {
                        BackupListInfo info = new BackupListInfo();
                        info.setPkgName(systemApps.get(i).getPkgName());
                        info.setAppName(systemApps.get(i).getAppName());
                        info.setInstallPath(systemApps.get(i).getInstallPath());
                        info.setPath(systemApps.get(i).getDataPath());

                        selected.add(info);
                    }
                }
            } else {
                for (int i = 0; i < filter.size(); i++) {
                    if (filter.get(i).isSelected()) {
                        BackupListInfo info = new BackupListInfo();
                        info.setPkgName(filter.get(i).getPkgName());
                        info.setAppName(filter.get(i).getAppName());
                        info.setInstallPath(filter.get(i).getInstallPath());
                        info.setPath(filter.get(i).getDataPath());

                        selected.add(info);
                    }
                }
            }

            if (!selected.isEmpty()) {
                // The user must confirm a root-access prompt before the backup; the progress
                // activity starts only when RootUtil.rootAccess returns true, otherwise a caution
                // dialog explains that root is needed.
                confirmDialog = new ConfirmDialog(getContext(), R.string.root_access_title, R.string.root_access_content);
                confirmDialog.setDialogLisitener(new ConfirmDialogListener() {
                    @Override
                    public void onPositiveClick() {
                        confirmDialog.dismiss();

                        if (RootUtil.rootAccess()) {
                            Intent backupIntent = new Intent(getContext(), ProgressDialog.class);
                            // The progress activity receives the action code 0, the title resource
                            // and the selected list as extras.
                            backupIntent.putExtra("action", 0);
                            backupIntent.putExtra("titleId", R.string.backup_title);
                            backupIntent.putExtra("selectedBackup", selected);
                            startActivity(backupIntent);
                        } else {
                            cautionDialog = new CautionDialog(getContext(),
                                    R.string.caution_root_title, R.string.caution_root_content);
                            cautionDialog.show();
                        }

                        // Multi-select ends whether or not root was granted; cancelling the prompt
                        // keeps the selection instead.
                        AnimationUtil.onFadeAnimation(getContext(), tabHost.getTabWidget(), true);
                        isMultiSelect = false;
                        fam.setVisibility(View.GONE);
                        mMenu.setGroupVisible(R.id.hide, false);
                        copyFromAppList();
                        adapter.notifyDataSetChanged();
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
        } else if (view == fabDisable) {
            // Disable and enable both work on the selected package names only.
            ArrayList<String> selected = new ArrayList<>();

            if (filter.isEmpty()) {
                for (int i = 0; i < userApps.size(); i++) {
                    if (userApps.get(i).isSelected()) {
                        selected.add(userApps.get(i).getPkgName());
                    }
                }

                for (int i = 0; i < systemApps.size(); i++) {
                    if (systemApps.get(i).isSelected()) {
                        selected.add(systemApps.get(i).getPkgName());
                    }
                }
            } else {
                for (int i = 0; i < filter.size(); i++) {
                    if (filter.get(i).isSelected()) {
                        selected.add(filter.get(i).getPkgName());
                    }
                }
            }

            // Nothing selected: a toast and no dialog.
            if (selected.isEmpty()) {
                Util.showToast(getContext(), getString(R.string.notselectitem));
                return;
            }

            // The first dialog's positive button is labelled with R.string.disable and its
            // negative one with R.string.enable. Either then asks for root access, and the chosen
            // branch calls Util.startServiceDisalber with true for disable or false for enable.
            confirmDialog = new ConfirmDialog(getContext(),
                    R.string.fabService, R.string.selectedAppsService, R.string.disable, R.string.enable);
            confirmDialog.setDialogLisitener(new ConfirmDialogListener() {
                @Override
                public void onPositiveClick() {
                    confirmDialog.dismiss();

                    confirmDialog = new ConfirmDialog(getContext(),
                            R.string.root_access_title, R.string.root_access_content);
                    confirmDialog.setDialogLisitener(new ConfirmDialogListener() {
                        @Override
                        public void onPositiveClick() {
                            confirmDialog.dismiss();

                            if (RootUtil.rootAccess()) {
                                // Marks an operation in progress so the block below leaves
                                // multi-select as it is; onResume later resets the selection and
                                // reloads the package list.
                                isPerformingDisabler = true;
                                Util.startServiceDisalber(getContext(), selected,
                                        true);
                            } else {
                                cautionDialog = new CautionDialog(getContext(),
                                        R.string.caution_root_title, R.string.caution_root_content);
                                cautionDialog.show();
                            }

                            // Only reached with the flag still false when root was refused, in
                            // which case multi-select ends here.
                            if (!isPerformingDisabler) {
                                AnimationUtil.onFadeAnimation(getContext(), tabHost.getTabWidget(), true);
                                isMultiSelect = false;
                                fam.setVisibility(View.GONE);
                                mMenu.setGroupVisible(R.id.hide, false);
                                copyFromAppList();
                                adapter.notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onNegativeClick() {
                            confirmDialog.dismiss();
                        }
                    });

                    confirmDialog.show();
                }

                @Override
                public void onNegativeClick() {
                    confirmDialog.dismiss();

                    confirmDialog = new ConfirmDialog(getContext(),
                            R.string.root_access_title, R.string.root_access_content);
                    confirmDialog.setDialogLisitener(new ConfirmDialogListener() {
                        @Override
                        public void onPositiveClick() {
                            confirmDialog.dismiss();

                            if (RootUtil.rootAccess()) {
                                isPerformingDisabler = true;
                                Util.startServiceDisalber(getContext(), selected,
                                        false);
                            } else {
                                cautionDialog = new CautionDialog(getContext(),
                                        R.string.caution_root_title, R.string.caution_root_content);
                                cautionDialog.show();
                            }

                            if (!isPerformingDisabler) {
                                AnimationUtil.onFadeAnimation(getContext(), tabHost.getTabWidget(), true);
                                isMultiSelect = false;
                                fam.setVisibility(View.GONE);
                                mMenu.setGroupVisible(R.id.hide, false);
                                copyFromAppList();
                                adapter.notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onNegativeClick() {
                            confirmDialog.dismiss();
                        }
                    });

                    confirmDialog.show();
                }
            });

            confirmDialog.show();
        } else if (view == fabUninstall) {
            // Uninstall gathers the selected ListInfo objects and counts user and system packages
            // separately. With search results, each selected filter row is matched by package name
            // against both tab lists.
            ArrayList<ListInfo> packageList = new ArrayList<>();

            int userCount = 0, systemCount = 0;

            if (filter.isEmpty()) {
                for (int i = 0; i < userApps.size(); i++) {
                    if (userApps.get(i).isSelected()) {
                        packageList.add(userApps.get(i));
                        userCount++;
                    }
                }

                for (int i = 0; i < systemApps.size(); i++) {
                    if (systemApps.get(i).isSelected()) {
                        packageList.add(systemApps.get(i));
                        systemCount++;
                    }
                }
            } else {
                for (int i = 0; i < filter.size(); i++) {
                    if (filter.get(i).isSelected()) {
                        for (int j = 0; j < systemApps.size(); j++) {
                            if (systemApps.get(j).getPkgName().equals(filter.get(i).getPkgName())) {
                                packageList.add(systemApps.get(j));
                                systemCount++;
                            }
                        }

                        for (int j = 0; j < userApps.size(); j++) {
                            if (userApps.get(j).getPkgName().equals(filter.get(i).getPkgName())) {
                                packageList.add(userApps.get(j));
                                userCount++;
                            }
                        }
                    }
                }
            }

            // A mix of user and system packages is refused with a hint toast, and nothing is
            // uninstalled.
            if (userCount > 0 && systemCount > 0) {
                /*
                 * If a user selected user and system packages, that may returns an error.
                 * It needs to re-select packages.
                 */
                Util.showToast(getContext(), getString(R.string.packageDeleteHelper));
            } else if (packageList.isEmpty()) {
                Util.showToast(getContext(), getString(R.string.notselectitem));
            } else {
                // User packages go to Util.uninstallPackageMultiple by package name. The rows are
                // rebuilt first, and isPerformingDisabler makes onResume leave multi-select and
                // reload afterwards.
                if (userCount > 0) {
                    copyFromAppList();
                    adapter.notifyDataSetChanged();

                    isPerformingDisabler = true;

                    ArrayList<String> pkgNameList = new ArrayList<>();
                    for (int i = 0; i < packageList.size(); i++) {
                        pkgNameList.add(packageList.get(i).getPkgName());
                    }

                    Util.uninstallPackageMultiple(getContext(), pkgNameList);
                } else {
                    // System packages need two confirmations, delete and then root access, before
                    // the root uninstall starts.
                    confirmDialog = new ConfirmDialog(getContext(),
                            R.string.delete_title, R.string.delete_content);
                    confirmDialog.setDialogLisitener(new ConfirmDialogListener() {
                        @Override
                        public void onPositiveClick() {
                            confirmDialog = new ConfirmDialog(getContext(),
                                    R.string.root_access_title, R.string.root_access_content);
                            confirmDialog.setDialogLisitener(new ConfirmDialogListener() {
                                @Override
                                public void onPositiveClick() {
                                    // Each selected install path must exist on disk; the first
                                    // missing one stops the check. E.g. with three packages and
                                    // the second path missing, the loop breaks at index 1 and the
                                    // caution dialog is shown instead of starting the uninstall.
                                    if (RootUtil.rootAccess()) {
                                        boolean isChecked = true;
                                        for (int i = 0; i < packageList.size(); i++) {
                                            File f = new File(packageList.get(i).getInstallPath());

                                            if (!f.exists()) {
                                                isChecked = false;
                                                break;
                                            }
                                        }

                                        if (isChecked) {
                                            Intent intent = new Intent(getContext(), ProgressDialog.class);
                                            // The progress activity receives action code 2, the
                                            // title resource, a root flag and the package list.
                                            intent.putExtra("action", 2);
                                            intent.putExtra("titleId", R.string.fabUninstall);
                                            intent.putExtra("root", true);
                                            intent.putExtra("packageList", packageList);
                                            startActivity(intent);
                                        } else {
                                            cautionDialog = new CautionDialog(getContext(),
                                                    R.string.fabUninstall, R.string.uninstall_reboot_error);
                                            cautionDialog.show();
                                        }
                                    } else {
                                        cautionDialog = new CautionDialog(getContext(),
                                                R.string.caution_root_title, R.string.caution_root_content);
                                        cautionDialog.show();
                                    }

                                    // The root prompt is dismissed only after the root check and
                                    // the dialog or activity it triggers.
                                    confirmDialog.dismiss();
                                }

                                @Override
                                public void onNegativeClick() {
                                    confirmDialog.dismiss();
                                }
                            });

                            confirmDialog.show();
                        }

                        @Override
                        public void onNegativeClick() {
                            confirmDialog.dismiss();
                        }
                    });

                    confirmDialog.show();
                }
            }
        }
    }

    /**
     * Hides the list and tabs behind the loading layout, redraws the breadcrumb, loads the package
     * list on a background thread and then, on the main thread, splits it and shows the list for
     * the current tab or query.
     */
    private void showApps() {
        // Change visibility
        mRecyclerView.setVisibility(View.GONE);
        layout_noitem.setVisibility(View.GONE);
        layout_loading.setVisibility(View.VISIBLE);

        tabHost.getTabWidget().setVisibility(View.GONE);

        drawPathLayout();

        // Util.getPackageList runs off the main thread, and only appList is assigned there.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                appList = Util.getPackageList(getContext());

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The lists the adapter shows are rebuilt on the main thread, where the list
                        // reads them. copyFromAppList leaves them unchanged if the fragment was
                        // detached before loading finished.
                        copyFromAppList();
                        // The query cannot be read before the options menu sets searchView, so the
                        // callback returns here and the views stay as set at the start of
                        // showApps.
                        if (searchView == null) {
                            return;
                        }

                        // Empty query shows the current tab's whole list; otherwise getFilter
                        // applies the query to that tab.
                        if (searchView.getQuery().toString().isEmpty()) {
                            if (tabHost.getCurrentTab() == 0) {
                                adapter.setFilter(userApps);
                                if (userApps.isEmpty()) {
                                    layout_noitem.setVisibility(View.VISIBLE);
                                } else {
                                    layout_noitem.setVisibility(View.GONE);
                                }
                            } else {
                                adapter.setFilter(systemApps);
                                if (systemApps.isEmpty()) {
                                    layout_noitem.setVisibility(View.VISIBLE);
                                } else {
                                    layout_noitem.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            adapter.setFilter(getFilter(searchView.getQuery().toString()));
                            if (getFilter(searchView.getQuery().toString()).isEmpty()) {
                                layout_noitem.setVisibility(View.VISIBLE);
                            } else {
                                layout_noitem.setVisibility(View.GONE);
                            }
                        }

                        // Loading is done: the list and the tab widget become visible and the
                        // loading layout is hidden.
                        mRecyclerView.setVisibility(View.VISIBLE);
                        layout_loading.setVisibility(View.GONE);
                        tabHost.getTabWidget().setVisibility(View.VISIBLE);
                    }
                });
            }
        });

        // A daemon thread does not hold the VM open if the process is ending.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Returning to the screen re-registers the back listener, closes any overflow popup, reloads
     * when the package set changed, and clears search and multi-select left over from before.
     */
    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity) getActivity()).setOnBackListener(this);

        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        }

        if (appList != null) {
            // Util.isChanged gets appList.size() + 1; a true result triggers a full reload.
            // Skipped until the first load has set appList.
            if (Util.isChanged(getContext(), appList.size() + 1)) {
                showApps();
            }
        }

        // A search left open is collapsed and the current tab's full list is shown again.
        if (isSearch) {
            searchView.onActionViewCollapsed();
            isSearch = false;

            if (tabHost.getCurrentTab() == 0) {
                adapter.setFilter(userApps);
            } else {
                adapter.setFilter(systemApps);
            }
        }

        // Multi-select is left without rebuilding the rows, and the tab widget fades back in.
        if (isMultiSelect) {
            isMultiSelect = false;
            AnimationUtil.onFadeAnimation(getContext(), tabHost.getTabWidget(), true);
            fam.setVisibility(View.GONE);
            mMenu.setGroupVisible(R.id.hide, false);
        }

        // After a disable, enable or non-root uninstall request, the package list is reloaded once
        // and the flag is cleared.
        if (isPerformingDisabler) {
            isPerformingDisabler = false;
            showApps();
        }
    }

    /**
     * Swaps in a layout manager that refuses to scroll, shows ads through AdsUtil when the
     * activity is still present, and dismisses dialogs that would otherwise stay attached.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()) {
            // Make recyclerView not scrollable when screen switched
            @Override
            public boolean canScrollVertically() {
                return false;
            }

            @Override
            public boolean canScrollHorizontally() {
                return false;
            }
        });

        // getActivity can be null at this point, so ads are shown only when the activity is still
        // reachable.
        if (getActivity() != null) {
            AdsUtil.onShowAds(getActivity().getApplicationContext());
        }

        if (confirmDialog != null) {
            confirmDialog.dismiss();
        }
        if (cautionDialog != null) {
            cautionDialog.dismiss();
        }
    }

    /**
     * Handles the multi-select menu items and opens the overflow popup; other items go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Select-all toggles as a group: if any row in the current list is selected, all are
            // cleared, otherwise all are selected. E.g. with 5 rows and 1 selected, all 5 become
            // unselected; with none selected, all 5 become selected. The current list is filter
            // when it has entries, else the current tab's list.
            case R.id.allselect: {
                if (filter.isEmpty()) {
                    if (tabHost.getCurrentTab() == 0) {
                        boolean isSelected = false;
                        for (int i = 0; i < userApps.size(); i++) {
                            if (userApps.get(i).isSelected()) {
                                isSelected = true;
                            }
                        }

                        if (isSelected) {
                            for (int i = 0; i < userApps.size(); i++) {
                                userApps.get(i).setSelected(false);
                            }
                        } else {
                            for (int i = 0; i < userApps.size(); i++) {
                                userApps.get(i).setSelected(true);
                            }
                        }
                    } else {
                        boolean isSelected = false;
                        for (int i = 0; i < systemApps.size(); i++) {
                            if (systemApps.get(i).isSelected()) {
                                isSelected = true;
                            }
                        }

                        if (isSelected) {
                            for (int i = 0; i < systemApps.size(); i++) {
                                systemApps.get(i).setSelected(false);
                            }
                        } else {
                            for (int i = 0; i < systemApps.size(); i++) {
                                systemApps.get(i).setSelected(true);
                            }
                        }
                    }
                } else {
                    boolean isSelected = false;
                    for (int i = 0; i < filter.size(); i++) {
                        if (filter.get(i).isSelected()) {
                            isSelected = true;
                        }
                    }

                    if (isSelected) {
                        for (int i = 0; i < filter.size(); i++) {
                            filter.get(i).setSelected(false);
                        }
                    } else {
                        for (int i = 0; i < filter.size(); i++) {
                            filter.get(i).setSelected(true);
                        }
                    }
                }
                adapter.notifyDataSetChanged();
                return true;
            }
            // Cancel rebuilds the rows, which drops every selection flag, and leaves multi-select.
            case R.id.cancel: {
                copyFromAppList();
                AnimationUtil.onFadeAnimation(getContext(), tabHost.getTabWidget(), true);
                isMultiSelect = false;
                fam.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
                mMenu.setGroupVisible(R.id.hide, false);
                return true;
            }
            case R.id.overflow_menu: {
                initiatePopupWindow();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the overflow popup from OverflowCustomBrowser, passing the current show, sort and
     * order options so the menu can reflect them, and applies the chosen option through the
     * listener.
     */
    private void initiatePopupWindow() {

        OverflowCustomBrowser menu = new OverflowCustomBrowser(getActivity());

        menu.setMenuOption(showOption);
        menu.setSortOption(sortBy);
        menu.setOrderOption(orderBy);
        // The popup window is created before the listener is set because the listener dismisses
        // mPopupWindow after each choice.
        View view = menu.getPackageViwe();

        mPopupWindow = new PopupWindow(view, LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        menu.setListener(new OverflowListener() {
            @Override
            public void onClick(int menuOption) {
                // Option codes: 1 shows all apps, 2 only enabled, 3 only disabled, 4 sorts by name
                // and 5 by size.
                switch (menuOption) {
                    // Show all apps
                    case 1: {
                        // Showing all apps reloads the full list from the package manager through
                        // showApps.
                        showOption = 1;
                        showApps();
                        break;
                    }
                    // Show only enabled applications
                    case 2: {
                        // The enabled-only view starts from a fresh copy of appList and drops rows
                        // whose status equals the disabled string; nothing happens before the
                        // first load.
                        showOption = 2;
                        if (appList == null) {
                            return;
                        }

                        copyFromAppList();

                        // Walks backwards so a removal does not shift rows not yet checked; e.g.
                        // with 3 rows, i = 3 checks index 2 first and removing it leaves indexes 0
                        // and 1 untouched.
                        for (int i = userApps.size(); i > 0; i--) {
                            if (userApps.get(i - 1).getStatus().equals(getString(R.string.disabled))) {
                                userApps.remove(i - 1);
                            }
                        }

                        for (int i = systemApps.size(); i > 0; i--) {
                            if (systemApps.get(i - 1).getStatus().equals(getString(R.string.disabled))) {
                                systemApps.remove(i - 1);
                            }
                        }

                        // Redisplays the current tab or query against the reduced lists, as in
                        // showApps.
                        if (searchView.getQuery().toString().isEmpty()) {
                            if (tabHost.getCurrentTab() == 0) {
                                adapter.setFilter(userApps);
                                if (userApps.isEmpty()) {
                                    layout_noitem.setVisibility(View.VISIBLE);
                                } else {
                                    layout_noitem.setVisibility(View.GONE);
                                }
                            } else {
                                adapter.setFilter(systemApps);
                                if (systemApps.isEmpty()) {
                                    layout_noitem.setVisibility(View.VISIBLE);
                                } else {
                                    layout_noitem.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            adapter.setFilter(getFilter(searchView.getQuery().toString()));
                            if (getFilter(searchView.getQuery().toString()).isEmpty()) {
                                layout_noitem.setVisibility(View.VISIBLE);
                            } else {
                                layout_noitem.setVisibility(View.GONE);
                            }
                        }
                        break;
                    }
                    // Show only disabled applications
                    case 3: {
                        // Mirror of option 2: rows whose status equals the enabled string are
                        // dropped.
                        showOption = 3;
                        if (appList == null) {
                            return;
                        }

                        copyFromAppList();

                        for (int i = userApps.size(); i > 0; i--) {
                            if (userApps.get(i - 1).getStatus().equals(getString(R.string.enabled))) {
                                userApps.remove(i - 1);
                            }
                        }

                        for (int i = systemApps.size(); i > 0; i--) {
                            if (systemApps.get(i - 1).getStatus().equals(getString(R.string.enabled))) {
                                systemApps.remove(i - 1);
                            }
                        }

                        if (searchView.getQuery().toString().isEmpty()) {
                            if (tabHost.getCurrentTab() == 0) {
                                adapter.setFilter(userApps);
                                if (userApps.isEmpty()) {
                                    layout_noitem.setVisibility(View.VISIBLE);
                                } else {
                                    layout_noitem.setVisibility(View.GONE);
                                }
                            } else {
                                adapter.setFilter(systemApps);
                                if (systemApps.isEmpty()) {
                                    layout_noitem.setVisibility(View.VISIBLE);
                                } else {
                                    layout_noitem.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            adapter.setFilter(getFilter(searchView.getQuery().toString()));
                            if (getFilter(searchView.getQuery().toString()).isEmpty()) {
                                layout_noitem.setVisibility(View.VISIBLE);
                            } else {
                                layout_noitem.setVisibility(View.GONE);
                            }
                        }
                        break;
                    }
                    // Sort apps by name
                    case 4: {
                        // Choosing name sort again flips the order; choosing it after size sort
                        // starts ascending. E.g. sortBy 4, orderBy 1, then name again gives
                        // orderBy 2, descending.
                        if (sortBy == 4) {
                            if (orderBy == 1) {
                                orderBy = 2;
                            } else {
                                orderBy = 1;
                            }
                        } else {
                            sortBy = 4;
                            orderBy = 1;
                        }

                        // Compares lowercased app names, reversing the operands for descending
                        // order.
                        Comparator<ListInfo> comparator = new Comparator<ListInfo>() {
                            @Override
                            public int compare(ListInfo app1, ListInfo app2) {

                                if (sortBy == 5) {
                                    return app1.getAppName().toLowerCase().compareTo(app2.getAppName().toLowerCase());
                                }

                                if (orderBy == 1) {
                                    return app1.getAppName().toLowerCase().
                                            compareTo(app2.getAppName().toLowerCase());
                                } else {
                                    return app2.getAppName().toLowerCase().
                                            compareTo(app1.getAppName().toLowerCase());
                                }
                            }
                        };

                        // Sorts both tab lists in place; a later copyFromAppList restores
                        // appList's order while sortBy and orderBy keep their values.
                        Collections.sort(userApps, comparator);
                        Collections.sort(systemApps, comparator);
                        adapter.notifyDataSetChanged();
                        break;
                    }
                    // Sort apps by size
                    case 5: {
                        // Same toggling as name sort, applied to size sort.
                        if (sortBy == 5) {
                            if (orderBy == 1) {
                                orderBy = 2;
                            } else {
                                orderBy = 1;
                            }
                        } else {
                            sortBy = 5;
                            orderBy = 1;
                        }

                        // Returns -1, 0 or 1 from explicit comparisons of getSize; orderBy 1 puts
                        // the smallest first, 2 the largest first.
                        Comparator<ListInfo> comparator = new Comparator<ListInfo>() {
                            @Override
                            public int compare(ListInfo app1, ListInfo app2) {
                                if (orderBy == 1) {
                                    if (app1.getSize() > app2.getSize()) {
                                        return 1;
                                    } else if (app1.getSize() < app2.getSize()) {
                                        return -1;
                                    } else {
                                        return 0;
                                    }
                                } else {
                                    if (app1.getSize() > app2.getSize()) {
                                        return -1;
                                    } else if (app1.getSize() < app2.getSize()) {
                                        return 1;
                                    } else {
                                        return 0;
                                    }
                                }
                            }
                        };
                        Collections.sort(userApps, comparator);
                        Collections.sort(systemApps, comparator);
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }

                // The popup closes after any option is handled.
                if (mPopupWindow != null) {
                    mPopupWindow.dismiss();
                }
            }
        });

        // mPopupWindow was just assigned above, so this block runs on each call; a focusable popup
        // with a background can be dismissed by touching outside or pressing back.
        if (mPopupWindow != null) {
            mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
            mPopupWindow.setFocusable(true);
            mPopupWindow.setBackgroundDrawable(getContext().getDrawable(R.drawable.round_corner));
            mPopupWindow.setElevation(10f);
            mPopupWindow.showAtLocation(view, Gravity.TOP | Gravity.END, 0, 0);
        }
    }

    /**
     * Saves the menu and search view and connects the search callbacks: typing refilters the
     * current tab, opening the search hides the overflow item, and closing it restores the tab
     * list.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        mMenu = menu;
        inflater.inflate(R.menu.menu_packagelist, menu);

        MenuItem menuItem = menu.findItem(R.id.app_bar_search);
        searchView = (SearchView) menuItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // getFilter rebuilds filter for the current tab and the adapter shows the result.
                adapter.setFilter(getFilter(newText));

                // An empty filter shows the no-item layout. For an empty query getFilter clears
                // filter but returns the whole tab list, so the check below hides the layout again
                // when that list has rows; e.g. an empty query with 40 user apps ends with the
                // layout hidden.
                if (filter.isEmpty()) {
                    layout_noitem.setVisibility(View.VISIBLE);
                } else {
                    layout_noitem.setVisibility(View.GONE);
                }

                if (newText.isEmpty()) {
                    if (tabHost.getCurrentTab() == 0) {
                        if (!userApps.isEmpty()) {
                            layout_noitem.setVisibility(View.GONE);
                        }
                    } else {
                        if (!systemApps.isEmpty()) {
                            layout_noitem.setVisibility(View.GONE);
                        }
                    }
                }
                // Returning false leaves further handling to SearchView itself.
                return false;
            }
        });
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening search hides the overflow item, so sorting and filtering are not offered
                // while a search is open.
                searchView.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.slide_in_left));
                isSearch = true;
                mMenu.findItem(R.id.overflow_menu).setVisible(false);

                if (tabHost.getCurrentTab() == 0) {
                    if (userApps.isEmpty()) {
                        layout_noitem.setVisibility(View.VISIBLE);
                    } else {
                        layout_noitem.setVisibility(View.GONE);
                    }
                } else {
                    if (systemApps.isEmpty()) {
                        layout_noitem.setVisibility(View.VISIBLE);
                    } else {
                        layout_noitem.setVisibility(View.GONE);
                    }
                }

                // The multi-select menu group is hidden while the search field is open and shown
                // again on close.
                if (isMultiSelect) {
                    mMenu.setGroupVisible(R.id.hide, false);
                }
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Clearing filter makes row positions refer to the tab lists again, which the
                // click handlers depend on.
                mMenu.findItem(R.id.overflow_menu).setVisible(true);
                isSearch = false;

                filter.clear();

                if (tabHost.getCurrentTab() == 0) {
                    adapter.setFilter(userApps);
                } else {
                    adapter.setFilter(systemApps);
                }

                if (isMultiSelect) {
                    mMenu.setGroupVisible(R.id.hide, true);
                }
                return false;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    // Re-parsing package list from 'Util.getPackageList'
    private void copyFromAppList() {
        // getString needs an attached fragment, so the rows are left unchanged when the fragment
        // is detached or has no activity.
        FragmentActivity activity = getActivity();
        if (!isAdded() || activity == null) {
            return;
        }

        // The rows are rebuilt from appList as new ListInfo objects, so no earlier selection flag
        // or sort order carries over.
        if (!systemApps.isEmpty()) {
            systemApps.clear();
        }
        if (!userApps.isEmpty()) {
            userApps.clear();
        }

        if (appList != null) {
            for (int i = 0; i < appList.size(); i++) {
                ListInfo info = new ListInfo();

                // A package is put in the system tab when its type string equals
                // R.string.systempkg, otherwise in the user tab; both branches copy the same seven
                // fields.
                if (appList.get(i).getPackageType().equals(getString(R.string.systempkg))) {
                    info.setIcon(appList.get(i).getDrawableIcon());
                    info.setAppName(appList.get(i).getAppName());
                    info.setPkgName(appList.get(i).getPackageName());
                    info.setStatus(appList.get(i).getStatus());
                    info.setDataPath(appList.get(i).getDataPath());
                    info.setInstallPath(appList.get(i).getInstallPath());
                    info.setSize(appList.get(i).getSize());
                    systemApps.add(info);
                } else {
                    info.setIcon(appList.get(i).getDrawableIcon());
                    info.setAppName(appList.get(i).getAppName());
                    info.setPkgName(appList.get(i).getPackageName());
                    info.setStatus(appList.get(i).getStatus());
                    info.setInstallPath(appList.get(i).getInstallPath());
                    info.setDataPath(appList.get(i).getDataPath());
                    info.setSize(appList.get(i).getSize());
                    userApps.add(info);
                }
            }
        }

        // filter is cleared because its entries point at the discarded row objects.
        if (!filter.isEmpty()) {
            filter.clear();
        }
    }

    /**
     * Two rows describe the same package when their package names are equal; this overload
     * compares a full AppInfo with a row.
     */
    private boolean isVerifyName(AppInfo appInfo, ListInfo listInfo) {
        return appInfo.getPackageName().equals(listInfo.getPkgName());
    }

    private boolean isVerifyName(ListInfo listInfo, ListInfo listInfo1) {
        return listInfo.getPkgName().equals(listInfo1.getPkgName());
    }

    /**
     * For a non-empty query, rebuilds the shared filter list from the current tab and returns it,
     * so the adapter then holds the same list object that later calls clear and refill. Matching
     * is case-insensitive by app name, with package names checked only when no app name matches;
     * e.g. "goo" returns the apps whose names contain it and looks at package names only if none
     * do. For an empty query, filter is cleared and the whole current tab list is returned.
     */
    private ArrayList<ListInfo> getFilter(String pkgName) {

        // Creates filter if it is null so the rest of the method can use it.
        if (filter == null) {
            filter = new ArrayList<>();
        }

        if (!filter.isEmpty()) {
            filter.clear();
        }

        if (!pkgName.isEmpty()) {

            if (tabHost.getCurrentTab() == 0) {
                for (int i = 0; i < userApps.size(); i++) {
                    if (userApps.get(i).getAppName().toLowerCase().
                            contains(pkgName.toLowerCase())) {
                        filter.add(userApps.get(i));
                    }
                }
                // Fall back to matching by package name
                if (filter.isEmpty()) {
                    for (int i = 0; i < userApps.size(); i++) {
                        if (userApps.get(i).getPkgName().toLowerCase().
                                contains(pkgName.toLowerCase())) {
                            filter.add(userApps.get(i));
                        }
                    }
                }
            } else {
                // Only tab index 1 is searched in this branch; any other index leaves filter
                // empty.
                if (tabHost.getCurrentTab() == 1) {
                    for (int i = 0; i < systemApps.size(); i++) {
                        if (systemApps.get(i).getAppName().toLowerCase().
                                contains(pkgName.toLowerCase())) {
                            filter.add(systemApps.get(i));
                        }
                    }

                    // Fall back to matching by package name
                    if (filter.isEmpty()) {
                        for (int i = 0; i < systemApps.size(); i++) {
                            if (systemApps.get(i).getPkgName().toLowerCase().
                                    contains(pkgName.toLowerCase())) {
                                filter.add(systemApps.get(i));
                            }
                        }
                    }
                }
            }
            return filter;
        } else {
            filter.clear();
        }

        // If the query is empty, return the whole list
        if (tabHost.getCurrentTab() == 0) {
            return userApps;
        } else {
            return systemApps;
        }
    }

    /**
     * Removes the first appList entry with the given package name, rebuilds the rows and shows the
     * current tab's full list, ending any selection and search results.
     */
    @Override
    public void refreshData(String pkgName) {

        for (int i = 0; i < appList.size(); i++) {
            if (appList.get(i).getPackageName().equals(pkgName)) {
                appList.remove(i);
                break;
            }
        }
        copyFromAppList();

        if (tabHost.getCurrentTab() == 0) {
            adapter.setFilter(userApps);
        } else {
            adapter.setFilter(systemApps);
        }
    }

    /**
     * Replaces the appList entry with the same package name by the given AppInfo and redisplays
     * the current tab. The thread only posts to mHandler, so the replacement and rebuild run on
     * the main thread; when no entry matches, appList is unchanged but the rows are still rebuilt.
     */
    @Override
    public void refreshData(AppInfo data) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < appList.size(); i++) {
                            if (appList.get(i).getPackageName().equals(data.getPackageName())) {
                                appList.set(i, data);
                                break;
                            }
                        }
                        copyFromAppList();
                        if (tabHost.getCurrentTab() == 0) {
                            adapter.setFilter(userApps);
                        } else {
                            adapter.setFilter(systemApps);
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });

        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Back first closes an open search, then leaves multi-select, clearing its selections; only
     * when neither is active does it unregister this fragment as MainActivity's back listener.
     */
    @Override
    public void onBack() {
        if (isSearch) {
            searchView.onActionViewCollapsed();
            isSearch = false;
            return;
        }

        if (isMultiSelect) {
            copyFromAppList();
            AnimationUtil.onFadeAnimation(getContext(), tabHost.getTabWidget(), true);
            isMultiSelect = false;
            fam.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
            mMenu.setGroupVisible(R.id.hide, false);
        } else {
            ((MainActivity) getActivity()).setOnBackListener(null);
        }
    }

    /**
     * Rebuilds the breadcrumb: home icon, arrow, apps icon, an "Apps" label that reloads the list
     * when tapped, another arrow, and the current tab's name in the black text color.
     */
    private void drawPathLayout() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // One LayoutParams object is shared by all breadcrumb views: centred, with a start margin
        // of 16 pixels.
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.setMarginStart(16);

        if (layout_path != null) {
            // Old crumbs are removed so repeated calls, such as one per tab change, do not stack
            // copies.
            layout_path.removeAllViews();
        }

        TextView directory = new TextView(getContext());

        // Home Icon
        ImageView home_ic = new ImageView(getContext());
        home_ic.setImageDrawable(getContext().getDrawable(R.drawable.ic_home));
        home_ic.setLayoutParams(layoutParams);
        home_ic.setOnClickListener(new View.OnClickListener() {
            // Rewrites the current TabUtil entry as the home tab, swaps in HomeFragment and redraws
            // the tabs.
            @Override
            public void onClick(View view) {
                TabUtil.getData().get(TabUtil.getPosition()).setTabIcon(getContext().getDrawable(R.drawable.ic_home));
                TabUtil.getData().get(TabUtil.getPosition()).setTabTitle(getString(R.string.homeTitle));
                TabUtil.getData().get(TabUtil.getPosition()).setTabFragment(HomeFragment.newInstance());
                ((MainActivity) getActivity()).replaceFragment(TabUtil.getData().get(TabUtil.getPosition()).getTabFragment(), true);
                ((MainActivity) getActivity()).drawTab();
            }
        });
        layout_path.addView(home_ic);

        // '>' Icon
        ImageView next_ic = new ImageView(getContext());
        next_ic.setImageDrawable(getContext().getDrawable(R.drawable.ic_navigate_next_grey_24dp));
        next_ic.setLayoutParams(layoutParams);
        layout_path.addView(next_ic);

        ImageView apps_ic = new ImageView(getContext());
        apps_ic.setImageDrawable(getContext().getDrawable(R.drawable.ic_app));
        apps_ic.setLayoutParams(layoutParams);
        layout_path.addView(apps_ic);

        TextView applist = new TextView(getContext());
        applist.setLayoutParams(layoutParams);
        applist.setText(R.string.AppsTitle);
        applist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PkgListFragment.this.showApps();
            }
        });
        layout_path.addView(applist);

        // '>' Icon
        next_ic = new ImageView(getContext());
        next_ic.setImageDrawable(getContext().getDrawable(R.drawable.ic_navigate_next_grey_24dp));
        next_ic.setLayoutParams(layoutParams);
        layout_path.addView(next_ic);

        directory = new TextView(getContext());
        directory.setLayoutParams(layoutParams);
        // The last crumb names tab 0 as user apps and any other tab as system apps.
        String root = "";
        if (tabHost.getCurrentTab() == 0) {
            root = getString(R.string.userapps);
        } else {
            root = getString(R.string.systemapps);
        }
        SpannableStringBuilder str = new SpannableStringBuilder(root);
        str.setSpan(new ForegroundColorSpan(getResources().
                getColor(R.color.blackTextColor)), 0, root.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        directory.setText(str);
        layout_path.addView(directory);

        // Posted so the scroll happens after the new crumbs are laid out, keeping the last crumb
        // visible at the right end.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                horizontalScrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            }
        });
    }
}
