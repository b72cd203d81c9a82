/*
 * Lists the app backups found under Util.apkPath and lets the user search them, select several,
 * restore them and delete them. showBackupList runs getData on a background daemon thread. getData
 * prunes empty backup folders, builds one BackupListInfo per folder that has an ini file, and
 * posts the result to the main thread through mHandler, where data is refilled and handed to the
 * adapter. The fields data, filter, isMultiSelect and isSearch are shared by the click handlers,
 * the menu and the lifecycle callbacks. When filter is non-empty, positions and selections refer
 * to filter, otherwise to data. A delete sets tryDelete so that the next onResume rescans the
 * folder.
 */
package com.zensarix.manager.fragment.menuFragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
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
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.zensarix.manager.R;
import com.zensarix.manager.abstraction.BackupListInfo;
import com.zensarix.manager.activity.MainActivity;
import com.zensarix.manager.adapter.RecyclerView.BackupListAdapter;
import com.zensarix.manager.dialog.CautionDialog;
import com.zensarix.manager.dialog.ConfirmDialog;
import com.zensarix.manager.dialog.ProgressDialog;
import com.zensarix.manager.listener.BackKeyListener;
import com.zensarix.manager.listener.ConfirmDialogListener;
import com.zensarix.manager.listener.MultiConfirmDialogListener;
import com.zensarix.manager.listener.RecyclerItemClickListener;
import com.zensarix.manager.util.AdsUtil;
import com.zensarix.manager.util.TabUtil;
import com.zensarix.manager.util.Util;
import com.zensarix.manager.util.customview.AnimationUtil;
import com.zensarix.manager.util.root.RootUtil;

import java.io.File;
import java.util.ArrayList;

/*
 * Shows backup items
 * - restore (fab_restore)
 * - delete (fab_delete)
 * - search
 * - allselect
 */
public class BackupListFragment extends Fragment implements BackKeyListener, View.OnClickListener {
    /**
     * layout_backup is shown when the scan finds no backups, layout_noitem when a search matches
     * nothing, and layout_loading while a scan runs.
     */
    private RelativeLayout layout_backup, layout_noitem, layout_loading;
    private LinearLayout layout_path;
    private HorizontalScrollView horizontalScrollView;

    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private RecyclerView.LayoutManager mLayoutManager;
    private Menu mMenu;
    private SearchView searchView;
    private RequestManager requestManager;

    /**
     * The floating menu that holds the restore and delete buttons; it is faded in when
     * multi-select starts and faded out when it ends.
     */
    private FloatingActionMenu fam;
    private FloatingActionButton fab_restore, fab_delete;

    /**
     * Holder idiom: INSTANCE is created the first time Holder is touched, under the JVM's
     * class-initialisation lock, so newInstance always returns this one object.
     */
    private static class Holder {
        public static final BackupListFragment INSTANCE = new BackupListFragment();
    }

    private BackupListAdapter adapter;
    /**
     * filter is filled only with references taken from data, so flipping selected on a filter item
     * also changes the matching data item.
     */
    private ArrayList<BackupListInfo> data, filter;

    /**
     * These hold only the most recently created dialogs, so onDestroy can dismiss them;
     * confirmDialog is reused by the data restore, the full restore and the delete flows.
     */
    private CautionDialog cautionDialog;
    private ConfirmDialog confirmDialog;

    private Handler mHandler;
    /**
     * These are boxed Booleans, tested by unboxing in many conditions, so the constructor must set
     * them before any callback runs.
     */
    private Boolean isMultiSelect,isSearch;
    public static Boolean tryDelete = false; // set after a delete so the list reloads on resume

    /**
     * Returns the shared Holder instance, so data, flags and the adapter survive while the
     * fragment is swapped out and back in.
     */
    public static BackupListFragment newInstance() {
        return Holder.INSTANCE;
    }

    public BackupListFragment() {
        // Chained assignment sets both flags to false.
        this.isSearch = this.isMultiSelect = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the first scan, which builds every path from Util.apkPath.
        Util.initBackupPath(getContext());
        // onCreateView already starts a scan, so clearing this flag stops onResume from starting a
        // second scan right away.
        tryDelete = false;
        // onResume hands data to the adapter before the first scan may have run; a null there
        // would leave the adapter's list null, and it ignores every later setFilter.
        data = new ArrayList<>();
        filter = new ArrayList<>();
        mHandler = new Handler();
        requestManager = Glide.with(getContext());
        // The adapter starts with its own empty list; the scanned items arrive later through
        // setFilter.
        adapter = new BackupListAdapter(getActivity().getApplicationContext(), requestManager, new ArrayList<BackupListInfo>());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_backuplist, container, false);
        // Needed for onCreateOptionsMenu to run; that method assigns mMenu and searchView, which
        // the refresh, resume and back paths use.
        setHasOptionsMenu(true);

        layout_loading = view.findViewById(R.id.layout_loading);
        layout_backup = view.findViewById(R.id.layout_backup);
        layout_noitem = view.findViewById(R.id.layout_noitem);
        layout_path = view.findViewById(R.id.layout_path);
        horizontalScrollView = view.findViewById(R.id.scrollview_path);

        fab_restore = view.findViewById(R.id.fab_restore);
        fab_delete = view.findViewById(R.id.fab_delete);
        fab_delete.setOnClickListener(this);
        fab_restore.setOnClickListener(this);
        fam = view.findViewById(R.id.fam);
        fam.setClosedOnTouchOutside(true);

        mRecyclerView = view.findViewById(R.id.recyclerView_backup);
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(adapter);

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_layout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped at once; showBackupList shows layout_loading while the
                // rescan runs.
                mSwipeRefreshLayout.setRefreshing(false);
                // A refresh ends multi-select and search first, because the rescan replaces every
                // item with new ones whose selected flag is false.
                if (isMultiSelect) {
                    isMultiSelect = false;
                    adapter.notifyDataSetChanged();
                    mMenu.setGroupVisible(R.id.hide, false);
                    AnimationUtil.onFadeAnimation(getContext(), fam, false);
                }
                if(isSearch){
                    searchView.onActionViewCollapsed();
                    isSearch = false;
                }
                showBackupList();
            }
        });
        mRecyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getContext(), mRecyclerView, new RecyclerItemClickListener.OnItemClickListener() {

                    @Override
                    public void onItemClick(View view, int position) {
                        // A plain tap opens the backup dialog for the tapped item. The position is
                        // read from filter when a search has results, otherwise from data; for
                        // example, with two matches for "cam", position 1 means filter.get(1).
                        if (!isMultiSelect) {
                            if (filter.isEmpty()) {
                                Util.startBackupDialog(getContext(), data.get(position).getAppName(), data.get(position).getPkgName(), data.get(position).getPath());
                            } else {
                                Util.startBackupDialog(getContext(), filter.get(position).getAppName(), filter.get(position).getPkgName(), filter.get(position).getPath());
                            }
                        } else {
                            // In multi-select a tap toggles the item's selected flag instead of
                            // opening a dialog.
                            if (filter.isEmpty())
                                data.get(position).setSelected(!data.get(position).getSelected());
                            else
                                filter.get(position).setSelected(!filter.get(position).getSelected());
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onLongItemClick(View view, int position) {
                        // A long press starts multi-select and selects the pressed item; a long
                        // press while multi-select is already active does nothing.
                        if (!isMultiSelect) {
                            isMultiSelect = true;
                            if (!filter.isEmpty())
                                filter.get(position).setSelected(true);
                            else
                                data.get(position).setSelected(true);
                            AnimationUtil.onFadeAnimation(getContext(), fam, true);
                            mMenu.setGroupVisible(R.id.hide, true);
                            adapter.notifyDataSetChanged();
                        }
                    }
                })
        );
        showBackupList();
        return view;
    }
    @Override
    public void onClick(View view) {
        // The two buttons are told apart by identity against the stored views.
        if (view == fab_restore) {
            // Selected items are gathered from the same list that the tap handlers use: filter
            // when it has entries, else data.
            final ArrayList<BackupListInfo> selected = new ArrayList<>();
            if (filter.isEmpty()) {
                for (int i = 0; i < data.size(); i++) {
                    if (data.get(i).getSelected())
                        selected.add(data.get(i));
                }
            } else {
                for (int i = 0; i < filter.size(); i++) {
                    if (filter.get(i).getSelected())
                        selected.add(filter.get(i));
                }
            }

            if (!selected.isEmpty()) {
                // The dialog's three callbacks pick the restore mode: APK only (appClick), data
                // only (dataClick), or both (allClick).
                final ConfirmDialog selectConfirm = new ConfirmDialog(
                        getContext(),
                        R.string.restore_title,
                        R.string.selectfuncition,
                        R.string.app,
                        R.string.data,
                        R.string.all
                );
                selectConfirm.setMultiLisitener(new MultiConfirmDialogListener() {
                    //install only
                    @Override
                    public void appClick() {
                        // APK-only restore needs no root; it collects each item's apkPath, which
                        // points into the newest dated folder, and installs them as one batch.
                        ArrayList<String> tempInstall = new ArrayList<>();
                        for (int i = 0; i < selected.size(); i++)
                            tempInstall.add(selected.get(i).getApkPath());
                        Util.installPackageMultiple(getContext(), tempInstall);
                        selectConfirm.dismiss();
                    }

                    //data only
                    @Override
                    public void dataClick() {
                        // Data restore goes through two confirmations: a root prompt, then, if
                        // RootUtil.rootAccess succeeds, a warning that the app's data will be
                        // replaced.
                        confirmDialog = new ConfirmDialog(getContext(), R.string.root_access_title, R.string.root_access_content);
                        confirmDialog.setDialogLisitener(new ConfirmDialogListener() {
                            @Override
                            public void onPositiveClick() {
                                if (RootUtil.rootAccess()) {
                                    ConfirmDialog tempDialog;
                                    tempDialog = new ConfirmDialog(getContext(), R.string.data_clear_title, R.string.replacedatawarn);
                                    tempDialog.setDialogLisitener(new ConfirmDialogListener() {
                                        @Override
                                        public void onPositiveClick() {
                                            // One missing package blocks the whole batch. For
                                            // example, with three items selected and the second
                                            // app not installed, startIntent becomes false, the
                                            // error dialog is shown and nothing is restored.
                                            Boolean startIntent = true;
                                            ApplicationInfo appInfo = null;
                                            // startIntent is cleared when appInfo is still null
                                            // after a lookup. A failed lookup is only logged and
                                            // leaves appInfo null.
                                            for (int i = 0; i < selected.size(); i++) {
                                                // Reset on each pass so that the previous package's
                                                // info cannot hide a failed lookup for this one.
                                                appInfo = null;
                                                try {
                                                    appInfo = getContext().getPackageManager()
                                                            .getApplicationInfo(selected.get(i).getPkgName(), PackageManager.GET_META_DATA);
                                                } catch (PackageManager.NameNotFoundException e) {
                                                    e.printStackTrace();
                                                }
                                                if (appInfo == null)
                                                    startIntent = false;
                                            }
                                            // The whole selected list goes to the ProgressDialog
                                            // activity as an extra, with action 3 and the restore
                                            // title.
                                            if (startIntent) {
                                                Intent intent = new Intent(getContext(), ProgressDialog.class);
                                                intent.putExtra("action", 3);
                                                intent.putExtra("titleId", R.string.restore_title);
                                                intent.putExtra("selectedBackup", selected);
                                                startActivity(intent);
                                            } else {
                                                new CautionDialog(getContext(), R.string.error, R.string.error_notinstalled).show();
                                            }
                                            tempDialog.dismiss();
                                        }

                                        @Override
                                        public void onNegativeClick() {
                                            tempDialog.dismiss();
                                        }
                                    });
                                    tempDialog.show();
                                } else {
                                    cautionDialog = new CautionDialog(getContext(), R.string.caution_root_title, R.string.caution_root_content);
                                    cautionDialog.show();
                                }
                                // The root prompt is dismissed on both branches, after the next
                                // dialog has been shown.
                                confirmDialog.dismiss();
                            }

                            @Override
                            public void onNegativeClick() {
                                confirmDialog.dismiss();
                            }
                        });
                        confirmDialog.show();
                        // The mode chooser closes once the root prompt is up; the later steps run
                        // from confirmDialog's callbacks.
                        selectConfirm.dismiss();
                    }

                    //all
                    @Override
                    public void allClick() {
                        //install first
                        ArrayList<String> tempInstall = new ArrayList<>();
                        // The full restore first asks to install the APKs, then runs the same
                        // root-gated data restore; the installed-package check runs only after the
                        // user accepts both dialogs.
                        for (int i = 0; i < selected.size(); i++)
                            tempInstall.add(selected.get(i).getApkPath());
                        Util.installPackageMultiple(getContext(), tempInstall);

                        //second restore tar
                        confirmDialog = new ConfirmDialog(getContext(), R.string.root_access_title, R.string.root_access_content);
                        confirmDialog.setDialogLisitener(new ConfirmDialogListener() {
                            @Override
                            public void onPositiveClick() {
                                if (RootUtil.rootAccess()) {
                                    ConfirmDialog tempDialog;
                                    tempDialog = new ConfirmDialog(getContext(), R.string.data_clear_title, R.string.replacedatawarn);
                                    tempDialog.setDialogLisitener(new ConfirmDialogListener() {
                                        @Override
                                        public void onPositiveClick() {
                                            // Same rule as in dataClick: every selected package
                                            // must be installed, or the restore activity is not
                                            // started.
                                            Boolean startIntent = true;
                                            ApplicationInfo appInfo = null;
                                            for (int i = 0; i < selected.size(); i++) {
                                                appInfo = null;
                                                try {
                                                    appInfo = getContext().getPackageManager()
                                                            .getApplicationInfo(selected.get(i).getPkgName(), PackageManager.GET_META_DATA);
                                                } catch (PackageManager.NameNotFoundException e) {
                                                    e.printStackTrace();
                                                }
                                                if (appInfo == null)
                                                    startIntent = false;
                                            }
                                            if (startIntent) {
                                                Intent intent = new Intent(getContext(), ProgressDialog.class);
                                                intent.putExtra("action", 3);
                                                intent.putExtra("titleId", R.string.restore_title);
                                                intent.putExtra("selectedBackup", selected);
                                                startActivity(intent);
                                            } else {
                                                new CautionDialog(getContext(), R.string.error, R.string.error_notinstalled).show();
                                            }
                                            tempDialog.dismiss();
                                        }

                                        @Override
                                        public void onNegativeClick() {
                                            tempDialog.dismiss();
                                        }
                                    });
                                    tempDialog.show();
                                } else {
                                    cautionDialog = new CautionDialog(getContext(), R.string.caution_root_title, R.string.caution_root_content);
                                    cautionDialog.show();
                                }
                                confirmDialog.dismiss();
                            }

                            @Override
                            public void onNegativeClick() {
                                confirmDialog.dismiss();
                            }
                        });
                        confirmDialog.show();
                        selectConfirm.dismiss();
                    }
                });
                selectConfirm.show();
            } else {
                Util.showToast(getContext(), getString(R.string.notselectitem));
            }
        } else if (view == fab_delete) {
            // Delete collects each item's path, the per-package folder, not the APK path, so all
            // dated backups of that package are targeted.
            final ArrayList<String> selected = new ArrayList<>();
            if (filter.isEmpty()) {
                for (int i = 0; i < data.size(); i++) {
                    if (data.get(i).getSelected())
                        selected.add(data.get(i).getPath());
                }
            } else {
                for (int i = 0; i < filter.size(); i++) {
                    if (filter.get(i).getSelected())
                        selected.add(filter.get(i).getPath());
                }
            }

            if (!selected.isEmpty()) {
                confirmDialog = new ConfirmDialog(getContext(), R.string.delete_title, R.string.delete_content);
                confirmDialog.setDialogLisitener(new ConfirmDialogListener() {
                    @Override
                    public void onPositiveClick() {
                        // Action 2 runs the removal. tryDelete is set so the next onResume rescans
                        // and drops the removed entries.
                        Util.startProgressDialog(getContext(), R.string.Removing_title, 2, selected);
                        tryDelete = true;
                        confirmDialog.dismiss();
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
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Toggle: if any item in the current list is selected, all are cleared; otherwise all
            // are selected. With 5 items and 1 selected, count is 1, so all 5 are cleared;
            // pressing again selects all 5.
            case R.id.allselect:
                if (filter.isEmpty()) {
                    int count = 0;
                    for (int i = 0; i < data.size(); i++) {
                        if (data.get(i).getSelected())
                            count++;
                    }
                    if (count != 0) {
                        for (int i = 0; i < data.size(); i++)
                            data.get(i).setSelected(false);
                    } else {
                        for (int i = 0; i < data.size(); i++)
                            data.get(i).setSelected(true);
                    }
                } else {
                    int count = 0;
                    for (int i = 0; i < filter.size(); i++) {
                        if (filter.get(i).getSelected())
                            count++;
                    }
                    if (count != 0) {
                        for (int i = 0; i < filter.size(); i++)
                            filter.get(i).setSelected(false);
                    } else {
                        for (int i = 0; i < filter.size(); i++)
                            filter.get(i).setSelected(true);
                    }
                }
                adapter.notifyDataSetChanged();
                return true;
            // Clearing data is enough, because filter holds the same objects.
            case R.id.cancel:
                for (int i = 0; i < data.size(); i++)
                    data.get(i).setSelected(false);

                isMultiSelect = false;
                adapter.notifyDataSetChanged();
                AnimationUtil.onFadeAnimation(getContext(), fam, false);
                mMenu.setGroupVisible(R.id.hide, false);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // mMenu is kept for setGroupVisible calls elsewhere; those calls need this method to have
        // run first.
        mMenu = menu;
        inflater.inflate(R.menu.menu_backuplist, menu);
        searchView = (SearchView) menu.findItem(R.id.app_bar_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to SearchView itself, since results
                // already update on every keystroke.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // getFilter refills filter and returns filter, or data when the query is empty;
                // the adapter shows whichever it gets.
                adapter.setFilter(getFilter(newText));
                if (filter.isEmpty()) {
                    mRecyclerView.setVisibility(View.GONE);
                    layout_noitem.setVisibility(View.VISIBLE);
                    layout_backup.setVisibility(View.GONE);
                }else{
                    mRecyclerView.setVisibility(View.VISIBLE);
                    layout_noitem.setVisibility(View.GONE);
                    layout_backup.setVisibility(View.GONE);
                }
                // An empty query leaves filter empty, so the branch above shows "no item"; this
                // undoes that whenever there is data to show.
                if(newText.isEmpty()){
                    if(!data.isEmpty()) {
                        mRecyclerView.setVisibility(View.VISIBLE);
                        layout_noitem.setVisibility(View.GONE);
                    }
                }
                return false;
            }
        });
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening search hides the empty-backup layout and shows either the list or
                // layout_noitem, depending on whether any backups exist.
                searchView.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.slide_in_left));
                isSearch = true;
                if(data.isEmpty()){
                    mRecyclerView.setVisibility(View.GONE);
                    layout_noitem.setVisibility(View.VISIBLE);
                }else{
                    mRecyclerView.setVisibility(View.VISIBLE);
                    layout_noitem.setVisibility(View.GONE);
                }
                layout_backup.setVisibility(View.GONE);
                // The selection menu group is hidden while searching; onClose shows it again if
                // multi-select is still active.
                if (isMultiSelect)
                    mMenu.setGroupVisible(R.id.hide,false);
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Clearing filter sends selection and clicks back to data, and the adapter gets
                // the full list again.
                isSearch = false;
                filter.clear();
                adapter.setFilter(data);
                if(isMultiSelect)
                    mMenu.setGroupVisible(R.id.hide,true);
                if(data.isEmpty())
                    layout_backup.setVisibility(View.VISIBLE);
                else
                    layout_backup.setVisibility(View.GONE);

                layout_noitem.setVisibility(View.GONE);
                return false;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The path bar is rebuilt on every resume; drawPathLayout removes the old views first.
        drawPathLayout();
        ((MainActivity) getActivity()).setOnBackListener(this);
        if (adapter != null) {
            // Resets the adapter to the full list, dropping any filtered view left from before the
            // pause.
            adapter.setFilter(data);
        }
        // Returning to this screen ends multi-select and clears every selection in data.
        if (isMultiSelect) {
            for (int i = 0; i < data.size(); i++) {
                data.get(i).setSelected(false);
            }
            if (filter.isEmpty()) {
                for (int i = 0; i < filter.size(); i++) {
                    filter.get(i).setSelected(false);
                }
            }
            isMultiSelect = false;
            adapter.notifyDataSetChanged();
            AnimationUtil.onFadeAnimation(getContext(), fam, false);
            mMenu.setGroupVisible(R.id.hide, false);
        }
        if(isSearch){
            searchView.onActionViewCollapsed();
            isSearch = false;
        }
        // Rescans only after a delete was confirmed, and clears the flag so the rescan happens
        // once.
        if (tryDelete) {
            tryDelete = false;
            showBackupList();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Swaps in a layout manager that refuses scrolling in both directions.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }

            @Override
            public boolean canScrollHorizontally() {
                return false;
            }
        });
        // getActivity is null once the fragment is detached, so the ads call is skipped then.
        if (getActivity() != null)
            AdsUtil.onShowAds(getActivity().getApplicationContext());
        // Only the last root or delete prompt and the last caution dialog are tracked here; the
        // mode chooser and the data-replace warnings are local and are not dismissed.
        if (confirmDialog != null)
            confirmDialog.dismiss();
        if (cautionDialog != null)
            cautionDialog.dismiss();

    }

    @Override
    public void onBack() {
        // Back is used up in order: first it ends multi-select, then it closes search, and only
        // then does it pass null to MainActivity's setOnBackListener; onResume registers this
        // fragment again.
        if (isMultiSelect) {
            for (int i = 0; i < data.size(); i++) {
                data.get(i).setSelected(false);
            }
            isMultiSelect = false;
            adapter.notifyDataSetChanged();
            mMenu.setGroupVisible(R.id.hide, false);
            AnimationUtil.onFadeAnimation(getContext(), fam, false);
        } else if (isSearch) {
            searchView.onActionViewCollapsed();
            isSearch = false;
            adapter.setFilter(data);
        } else {
            ((MainActivity) getActivity()).setOnBackListener(null);
        }
    }


    /**
     * Shows the loading layout and scans on a daemon thread, so the scan never keeps the process
     * alive. getData posts its data update to mHandler before this runnable is posted, and a
     * Handler runs posts in order on its looper, so the isEmpty check below sees the refilled
     * list.
     */
    private void showBackupList() {
        layout_loading.setVisibility(View.VISIBLE);
        layout_backup.setVisibility(View.GONE);
        layout_noitem.setVisibility(View.GONE);

        Thread showBackupThread = new Thread(new Runnable() {
            @Override
            public void run() {
                getData();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        layout_loading.setVisibility(View.GONE);
                        adapter.setFilter(data);
                        if (data.isEmpty()) {
                            mRecyclerView.setVisibility(View.GONE);
                            layout_backup.setVisibility(View.VISIBLE);
                        } else {
                            mRecyclerView.setVisibility(View.VISIBLE);
                            layout_backup.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
        // Must be set before start(); Thread.setDaemon throws once the thread is running.
        showBackupThread.setDaemon(true);
        showBackupThread.start();
    }

    /**
     * Matches are case-insensitive substrings of the app name. Package names are searched only
     * when no app name matches. For example, "CHR" matches an app named "Chrome", while "com.goo"
     * matches no app name and falls through to package names.
     */
    private ArrayList<BackupListInfo> getFilter(String newText) {
        // Guards the case where this is called before onCreate has created the list.
        if (filter == null)
            filter = new ArrayList<>();

        if (!filter.isEmpty())
            filter.clear();
        if (!newText.isEmpty()) {
            //search by appname
            for (int i = 0; i < data.size(); i++)
                if (data.get(i).getAppName().toLowerCase().contains(newText.toLowerCase()))
                    filter.add(data.get(i));
            //search by packagename if appname no result
            if (filter.isEmpty()) {
                for (int i = 0; i < data.size(); i++)
                    if (data.get(i).getPkgName().toLowerCase().contains(newText.toLowerCase()))
                        filter.add(data.get(i));
            }
            // The same filter object is returned each time, so the adapter and the click handlers
            // share it.
            return filter;
        } else {
            //return default data
            filter.clear();
            return data;
        }
    }

    /**
     * data is cleared and refilled in place on the main thread, not replaced, so references
     * already held by the adapter and by filter stay the same list.
     */
    private void getData() {
        // getContext is null once the fragment is detached; the method then returns without
        // posting, and the runnable posted by showBackupList shows the existing data.
        final Context context = getContext();
        if (context == null)
            return;
        // Items are built into a separate list off the main thread, so data is never changed while
        // the adapter reads it.
        final ArrayList<BackupListInfo> loaded = new ArrayList<>();
        File dir = new File(Util.apkPath);
        File[] file = dir.listFiles();
        ArrayList<String> tempDir = new ArrayList<>();

        //step-1 : delete some empty file
        if (file != null) {
            for (int i = 0; i < file.length; i++) {
                // Zero-length entries are deleted. Any other entry whose listing holds only names
                // containing ".ini" (or nothing at all) counts as an empty backup; the last ini
                // file found and the entry itself are deleted.
                if (file[i].length() == 0) {
                    file[i].delete();
                } else {
                    File[] started = file[i].listFiles();
                    if (started != null) {
                        int count = 0;
                        String iniPath = "";
                        for (int j = 0; j < started.length; j++) {
                            if (started[j].getName().contains(".ini")) {
                                iniPath = started[j].getAbsolutePath();
                            } else {
                                ++count;
                            }
                        }
                        if (count == 0) {
                            new File(iniPath).delete();
                            file[i].delete();
                        }
                    }
                }
            }
        }
        //step-2 : add some directory to array list, store ini file path
        if (file != null) {
            for (int i = 0; i < file.length; i++) {
                // This pass reuses the listing taken before step 1; an entry deleted there no
                // longer exists, so isDirectory returns false and it is skipped.
                if (file[i].isDirectory()) {
                    //trace dir, if ini file exist
                    String temp = Util.findIniFile(file[i].getPath());
                    // A null result means no ini file was found, so that folder does not become a
                    // list item.
                    if (temp != null)
                        tempDir.add(temp);
                }
            }
        }
        //finish step-2 : next step create object to add into adapter
        for (int i = 0; i < tempDir.size(); i++) {
            BackupListInfo info = new BackupListInfo();
            info.setAppName(Util.getAppNameFromIni(tempDir.get(i)));
            String pkgName = Util.getPkgNameFromIni(tempDir.get(i));
            info.setPkgName(pkgName);
            // Every path is built from the package name in the ini file rather than the folder
            // name. For example, package com.example.app with newest date folder D gives
            // apkPath/com.example.app/D/com.example.app.apk, and a .tar with the same base name.
            info.setPath(Util.apkPath + File.separator + pkgName);
            info.setTarPath(Util.apkPath + File.separator + pkgName + File.separator + Util.getLatestDate(tempDir.get(i)) + File.separator + pkgName + ".tar");
            info.setApkPath(Util.apkPath + File.separator + pkgName + File.separator + Util.getLatestDate(tempDir.get(i)) + File.separator + pkgName + ".apk");
            info.setSelected(false);
            Bitmap tempBitmap = Util.getBitmapFromByteArray(tempDir.get(i));
            Drawable drawable = Util.getCenterDrawable(context, tempBitmap);
            // When no drawable comes from the stored image, the ic_noimg_round placeholder is used
            // so that every item has an icon.
            if (drawable != null)
                info.setIcon(drawable);
            else
                info.setIcon(Util.getCenterDrawable(context, context.getResources().getDrawable(R.mipmap.ic_noimg_round)));
            loaded.add(info);
        }
        // The swap runs on the main thread, where the adapter and all click handlers read data.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                data.clear();
                data.addAll(loaded);
                adapter.setFilter(data);
            }
        });
    }

    /**
     * Builds a breadcrumb bar from a home icon, a separator, a list icon and the backup title.
     * Tapping home makes HomeFragment the current tab's fragment; tapping the title starts a
     * rescan.
     */
    private void drawPathLayout() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        // LayoutParams margins are in raw pixels, so the spacing is 16 px whatever the screen
        // density.
        params.setMarginStart(16);

        if (layout_path != null)
            layout_path.removeAllViews();
        TextView textView;
        ImageView imageView;
        //home button
        imageView = new ImageView(getContext());
        imageView.setImageDrawable(getContext().getDrawable(R.drawable.ic_home));
        imageView.setLayoutParams(params);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current tab entry in TabUtil is changed in place before replaceFragment
                // reads its fragment back, and drawTab then redraws the tabs with the new icon and
                // title.
                TabUtil.getData().get(TabUtil.getPosition()).setTabIcon(getContext().getDrawable(R.drawable.ic_home));
                TabUtil.getData().get(TabUtil.getPosition()).setTabTitle(getString(R.string.homeTitle));
                TabUtil.getData().get(TabUtil.getPosition()).setTabFragment(HomeFragment.newInstance());

                ((MainActivity) getActivity()).replaceFragment(
                        TabUtil.getData().get(TabUtil.getPosition()).getTabFragment(),
                        true
                );
                ((MainActivity) getActivity()).drawTab();
            }
        });
        layout_path.addView(imageView);
        //separator
        imageView = new ImageView(getContext());
        imageView.setImageDrawable(getContext().getDrawable(R.drawable.ic_navigate_next_grey_24dp));
        imageView.setLayoutParams(params);
        layout_path.addView(imageView);

        //backup
        imageView = new ImageView(getContext());
        imageView.setImageDrawable(getContext().getDrawable(R.drawable.ic_list));
        imageView.setLayoutParams(params);
        layout_path.addView(imageView);

        textView = new TextView(getContext());
        textView.setLayoutParams(params);
        String string = getString(R.string.backup_title);
        SpannableStringBuilder str = new SpannableStringBuilder(string);
        // The span covers the whole title, from 0 to its length, in the black text colour.
        str.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blackTextColor)), 0, string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(str);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBackupList();
            }
        });
        layout_path.addView(textView);
        // Posted so the scroll happens after the new children are laid out; scrolling right keeps
        // the last crumb visible.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                horizontalScrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            }
        });
    }
}
