/*
 * Builds the file manager's home screen. It shows used and total space for internal storage, the
 * SD card and Google Drive, along with library and utility tiles and a two-column grid of saved
 * bookmarks. Most tiles go through checkPermission and then replaceFragment, which records the new
 * fragment in the current TabUtil tab and swaps it into frame_layout; utility tiles also retitle
 * the tab and ask MainActivity to redraw it. A long press on a bookmark starts selection mode:
 * bookmarkData is copied into bookmarkTemp, the edit menu fades in and dragging is switched on.
 * Selection mode ends through confirm (which rewrites BookmarkDB only if the list changed), cancel
 * or back (which restore the copy), a saved edit, or onResume. Drive usage is fetched
 * asynchronously once a signed-in account has produced a DriveServiceHelper.
 */
package com.zensarix.manager.fragment.menuFragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.About;
import com.zensarix.manager.R;
import com.zensarix.manager.activity.MainActivity;
import com.zensarix.manager.activity.SystemInfoActivity;
import com.zensarix.manager.adapter.RecyclerView.BookmarkAdapter;
import com.zensarix.manager.adapter.RecyclerView.TouchHelperCallback;
import com.zensarix.manager.dialog.BookmarkEditDialog;
import com.zensarix.manager.fragment.SettingsFragment.ReqPermissionFragment;
import com.zensarix.manager.listener.BackKeyListener;
import com.zensarix.manager.listener.ConfirmDialogListener;
import com.zensarix.manager.listener.RecyclerItemClickListener;
import com.zensarix.manager.util.DriveServiceHelper;
import com.zensarix.manager.util.TabUtil;
import com.zensarix.manager.util.Util;
import com.zensarix.manager.util.customview.AnimationUtil;
import com.zensarix.manager.util.db.BookmarkDB;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Implements BackKeyListener so MainActivity can send the back key here while bookmarks are in
 * selection mode; the listener is registered on long press and cleared again by onBack and
 * onResume.
 */
public class HomeFragment extends Fragment implements BackKeyListener {

    /**
     * Read once when the fragment object is built and used only in onCreate; because newInstance
     * hands out one shared object, this field does not follow later changes to Util.rootPath.
     */
    private String root_path = Util.rootPath;
    /**
     * Set by getSdPath on create and on every resume; null means no SD card path was found, and
     * then the external tile opens the system memory card settings instead of the browser.
     */
    private String sd_path;

    /**
     * Display strings built by Util.getFileSize. The external pair is refreshed only while a card
     * is found, so after removal they keep their last values and isMount decides whether they are
     * shown.
     */
    private String internal_usage, external_usage, gDrive_usage;
    private String internal_max, external_max, gDrive_max;
    private TextView internal_size, external_size, gDrive_size;

    private LinearLayout layout_internal, layout_external, layout_bookmark, layout_gDrive;
    private LinearLayout layout_bookmarkMenu, layout_subBookmark;
    private LinearLayout layout_audio, layout_image, layout_video, layout_doc, layout_download, layout_storage, layout_system_information, layout_find, layout_ftpServer;
    private RelativeLayout layout_libTitle, layout_storageTitle, layout_bookmarkTitle, layout_utilityTitle;
    private TextView btn_confirm, btn_cancel, btn_edit, btn_delete;
    private TableLayout layout_library, layout_util;
    private LinearLayout btn_package, btn_backupList;

    private ImageView btn_hide_lib, btn_hide_storage, btn_hide_bookmark, btn_hide_utility;
    /**
     * Last fragment picked by a library or storage tile. onRequestPermissionsResult opens it after
     * a grant, which is why the tiles assign it before calling checkPermission.
     */
    private Fragment apkListFragment;

    private BookmarkDB bookmarkDB;
    /**
     * List that the adapter draws and the click handlers index into. In selection mode it is
     * changed in memory only and is written to BookmarkDB when confirm is pressed.
     */
    private ArrayList<BookmarkDB.BookmarkData> bookmarkData;
    /**
     * Copy taken on long press that holds the same BookmarkData objects in their original order.
     * Cancel and back copy it back into bookmarkData, and confirm compares against it to decide
     * whether the database needs rewriting.
     */
    private ArrayList<BookmarkDB.BookmarkData> bookmarkTemp;

    private BookmarkAdapter adapter;
    /**
     * Drag callback created only when bookmarks exist at view creation; selection mode turns
     * editing on and off through setAllowEdit.
     */
    private TouchHelperCallback mCallback;
    private GridLayoutManager layoutManager;
    private RecyclerView mRecyclerView;

    /**
     * Account from the last or a new sign-in; null keeps the Drive tile in sign-in mode.
     */
    private GoogleSignInAccount tempAccount;
    /**
     * Stays null until an account has been turned into a Drive client; getGdriveUsage checks it
     * before any request.
     */
    private DriveServiceHelper mDriveServiceHelper;

    private boolean isMount = false;
    /**
     * True from a bookmark long press until selection mode ends. While it is set, taps toggle
     * selection instead of opening the path, and the bookmark section title ignores taps.
     */
    private boolean isMultiselect = false;

    /**
     * Holder idiom: the JVM initialises this class once, on the first newInstance call, so every
     * caller gets the same fragment and its fields, such as bookmarkTemp and isMultiselect, carry
     * over between uses.
     */
    private static class Holder {
        public static final HomeFragment INSTANCE = new HomeFragment();
    }

    public static HomeFragment newInstance() {
        return Holder.INSTANCE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Registers for the options menu; both menu callbacks below only defer to the base class.
        setHasOptionsMenu(true);

        /** Get Usage Internal Storage */
        File root = new File(root_path);
        // Used space is total bytes minus free bytes of the volume that holds root_path; for
        // example, 64 GB total with 20 GB free gives 44 GB used against a 64 GB maximum.
        internal_usage = Util.getFileSize((root.getTotalSpace() - root.getFreeSpace()));
        internal_max = Util.getFileSize(root.getTotalSpace());

        /** Get Usage External Storage */
        getSdPath();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView_bookmark);
        // Row changes do not resize the RecyclerView itself.
        mRecyclerView.setHasFixedSize(true);

        /** Layout */
        internal_size = (TextView) rootView.findViewById(R.id.internal_size);
        external_size = (TextView) rootView.findViewById(R.id.external_size);
        gDrive_size = (TextView) rootView.findViewById(R.id.gDrive_size);
        layout_internal = (LinearLayout) rootView.findViewById(R.id.layout_internal);
        layout_external = (LinearLayout) rootView.findViewById(R.id.layout_external);
        layout_bookmarkMenu = (LinearLayout) rootView.findViewById(R.id.layout_bookmarkMenu);
        layout_storage = (LinearLayout) rootView.findViewById(R.id.layout_storage);
        layout_library = (TableLayout) rootView.findViewById(R.id.layout_library);
        layout_audio = (LinearLayout) rootView.findViewById(R.id.layout_audio);
        layout_video = (LinearLayout) rootView.findViewById(R.id.layout_video);
        layout_doc = (LinearLayout) rootView.findViewById(R.id.layout_doc);
        layout_download = (LinearLayout) rootView.findViewById(R.id.layout_download);
        layout_image = (LinearLayout) rootView.findViewById(R.id.layout_image);
        layout_system_information = (LinearLayout) rootView.findViewById(R.id.layout_system);
        layout_ftpServer = (LinearLayout) rootView.findViewById(R.id.layout_ftp);
        layout_find = (LinearLayout) rootView.findViewById(R.id.layout_find);
        layout_libTitle = (RelativeLayout) rootView.findViewById(R.id.layout_libTitle);
        layout_storageTitle = (RelativeLayout) rootView.findViewById(R.id.layout_storageTitle);
        layout_utilityTitle = (RelativeLayout) rootView.findViewById(R.id.layout_utilityTitle);
        layout_bookmarkTitle = (RelativeLayout) rootView.findViewById(R.id.layout_bookmarkTitle);
        layout_subBookmark = (LinearLayout) rootView.findViewById(R.id.layout_subBookmark);
        layout_bookmark = (LinearLayout) rootView.findViewById(R.id.layout_bookmark);
        layout_util = (TableLayout) rootView.findViewById(R.id.layout_util);
        layout_gDrive = (LinearLayout) rootView.findViewById(R.id.layout_gDrive);

        btn_package = (LinearLayout) rootView.findViewById(R.id.layout_package);
        btn_backupList = (LinearLayout) rootView.findViewById(R.id.layout_backuplist);

        btn_hide_lib = (ImageView) rootView.findViewById(R.id.btn_hide_lib);
        btn_hide_storage = (ImageView) rootView.findViewById(R.id.btn_hide_storage);
        btn_hide_utility = (ImageView) rootView.findViewById(R.id.btn_hide_utility);
        btn_hide_bookmark = (ImageView) rootView.findViewById(R.id.btn_hide_bookmark);

        btn_confirm = (TextView) rootView.findViewById(R.id.btn_confirm);
        btn_cancel = (TextView) rootView.findViewById(R.id.btn_cancel);
        btn_delete = (TextView) rootView.findViewById(R.id.btn_delete);
        btn_edit = (TextView) rootView.findViewById(R.id.btn_edit);

        // Each call to bookmarkListener builds a new handler; every handler dispatches on the
        // clicked view's id, so all four buttons behave the same whichever instance they hold.
        btn_confirm.setOnClickListener(bookmarkListener());
        btn_cancel.setOnClickListener(bookmarkListener());
        btn_edit.setOnClickListener(bookmarkListener());
        btn_delete.setOnClickListener(bookmarkListener());

        // Two bookmark columns.
        layoutManager = new GridLayoutManager(getContext(), 2);
        // This database stays open for the fragment's lifetime and is closed in onDestroy.
        bookmarkDB = new BookmarkDB(getContext(), null, null, 1);  // Create Database
        bookmarkData = bookmarkDB.getBookmark();
        adapter = new BookmarkAdapter(getContext(), bookmarkData);
        // The layout manager, adapter and drag helper are attached only when at least one bookmark
        // exists. With none, the whole section is hidden and no row exists to long-press, so
        // mCallback is not created in this pass.
        if (!bookmarkData.isEmpty()) {
            mRecyclerView.setLayoutManager(layoutManager);
            mRecyclerView.setAdapter(adapter);
            mCallback = new TouchHelperCallback(adapter);
            // ItemTouchHelper performs drag reordering through TouchHelperCallback, and this
            // fragment switches it with setAllowEdit on entering and leaving selection mode.
            ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(mCallback);
            mItemTouchHelper.attachToRecyclerView(mRecyclerView);
        } else {
            layout_bookmark.setVisibility(View.GONE);
        }
        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), mRecyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            /** Click Event */
            @Override
            public void onItemClick(View view, int position) {

                // Outside selection mode a tap opens the stored path in a BrowserFragment. Inside
                // it, the tap flips that item's selected flag and redraws every row.
                if (!isMultiselect) {
                    File file = new File(bookmarkData.get(position).getPath());
                    // A bookmark whose folder has since been removed shows a toast instead of
                    // opening.
                    if (file.exists()) {

                        // The tab code starts at 0 and becomes 1 for paths containing
                        // Util.rootPath. It then becomes 2 when Util.isSdPath accepts the path and
                        // the path contains the SD path. The SD test runs last, so it wins when
                        // both match; a path under the root path alone ends with 1.
                        int tab = 0;
                        if (file.getPath().contains(Util.rootPath)) {
                            tab = 1;
                        }
                        if (Util.isSdPath(file.getPath())) {
                            if (file.getPath().contains(Util.getSdPath())) {
                                tab = 2;
                            }
                        }

                        // If permission is missing, checkPermission requests it and the bookmark
                        // is not opened. The grant handler reopens apkListFragment, not this
                        // bookmark.
                        if (checkPermission()) {
                            BrowserFragment fragment = BrowserFragment.newInstance(tab, file.getPath());
                            replaceFragment(fragment);
                        }

                    } else {
                        Util.showToast(getContext(), getString(R.string.pathNotExist));
                    }
                }
                else{
                    if(bookmarkData.get(position).isSelected()){
                        bookmarkData.get(position).setSelected(false);
                    }
                    else{
                        bookmarkData.get(position).setSelected(true);
                    }
                    adapter.notifyDataSetChanged();
                }

            }

            /** Long-Click Event */
            @Override
            public void onLongItemClick(View view, int position) {

                // Only the first long press enters selection mode; later long presses while it is
                // active are ignored.
                if(!isMultiselect) {
                    ((MainActivity) getActivity()).setOnBackListener(HomeFragment.this);    // OnBackListener 등록

                    isMultiselect = true;
                    // The list object is reused across selection sessions because the fragment
                    // object persists.
                    if(bookmarkTemp == null) {
                        bookmarkTemp = new ArrayList<>();
                    }else{
                        bookmarkTemp.clear();   // 초기화
                    }
                    // addAll copies references, so selected flags set later show through both
                    // lists; every exit path clears the flags again.
                    bookmarkTemp.addAll(bookmarkData);  // bookmarkData 복사
                    // The long-pressed item starts selected, so delete or edit can run without
                    // another tap.
                    bookmarkData.get(position).setSelected(true);

                    AnimationUtil.onFadeAnimation(getContext(), layout_bookmarkMenu, true);
                    // Drag reordering is allowed only while selection mode is on.
                    mCallback.setAllowEdit(true);
                    adapter.notifyDataSetChanged();
                }
            }
        }));

        // Shown as "used / total" with the strings worked out in onCreate.
        internal_size.setText(internal_usage + " / " + internal_max);
        // The external pair is shown only if getSdPath found a card; otherwise the unmount text is
        // shown.
        if (isMount == true) {
            external_size.setText(external_usage + " / " + external_max);
        } else {
            external_size.setText(getString(R.string.unmount));
        }

        // A previous sign-in lets the Drive client be built right away and usage requested. With
        // none, the tile shows the not-signed-in text, and a tap starts sign-in.
        tempAccount = GoogleSignIn.getLastSignedInAccount(getContext());
        if (tempAccount == null) {
            gDrive_size.setText(getString(R.string.notSignedIn));
        } else {
            handleSignInLastSigned(tempAccount);
            getGdriveUsage();
        }

        layout_gDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /** Network Connection Check */
                if (Util.isNetworkConnected(getContext())) {

                    // With no account the tap launches sign-in, whose result comes back to
                    // onActivityResult with request code 1.
                    if (tempAccount == null) {
                        requestSignIn();
                    } else {
                        if (checkPermission()) {
                            // The current tab is retitled and given the Drive icon, and its
                            // fragment is replaced; MainActivity then redraws the tab at that
                            // position.
                            TabUtil.getData().get(TabUtil.getPosition()).setTabTitle(getString(R.string.gDriveTitle));
                            TabUtil.getData().get(TabUtil.getPosition()).setTabFragment(GoogleDriveFragment.newInstance());
                            TabUtil.getData().get(TabUtil.getPosition()).setTabIcon(getContext().getDrawable(R.drawable.ic_google_drive));
                            replaceFragment(TabUtil.getData().get(TabUtil.getPosition()).getTabFragment());

                            ((MainActivity) getActivity()).drawTab(TabUtil.getPosition());
                        }
                    }
                } else {
                    Util.showToast(getContext(), getString(R.string.notConnectNetwork));
                }
            }
        });

        // Each section title toggles its body based on the body's current visibility: a visible
        // body fades out and its arrow rotates back, while a hidden one fades in with the arrow
        // rotated.
        layout_utilityTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (layout_util.getVisibility() == View.VISIBLE) {
                    AnimationUtil.onRotateAnimation(btn_hide_utility, false);
                    AnimationUtil.onFadeAnimation(getContext(), layout_util, false);
                } else {
                    AnimationUtil.onRotateAnimation(btn_hide_utility, true);
                    AnimationUtil.onFadeAnimation(getContext(), layout_util, true);
                }
            }
        });

        layout_bookmarkTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Collapsing the bookmark section is refused while selection mode is active.
                if(isMultiselect){
                    return; // 방어코드
                }

                if (layout_subBookmark.getVisibility() == View.VISIBLE) {
                    AnimationUtil.onRotateAnimation(btn_hide_bookmark, false);
                    AnimationUtil.onFadeAnimation(getContext(), layout_subBookmark, false);
                } else {
                    AnimationUtil.onRotateAnimation(btn_hide_bookmark, true);
                    AnimationUtil.onFadeAnimation(getContext(), layout_subBookmark, true);
                }
            }
        });

        layout_libTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (layout_library.getVisibility() == View.VISIBLE) {
                    AnimationUtil.onRotateAnimation(btn_hide_lib, false);
                    AnimationUtil.onFadeAnimation(getContext(), layout_library, false);
                } else {
                    AnimationUtil.onRotateAnimation(btn_hide_lib, true);
                    AnimationUtil.onFadeAnimation(getContext(), layout_library, true);
                }
            }
        });

        layout_storageTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (layout_storage.getVisibility() == View.VISIBLE) {
                    AnimationUtil.onRotateAnimation(btn_hide_storage, false);
                    AnimationUtil.onFadeAnimation(getContext(), layout_storage, false);
                } else {
                    AnimationUtil.onRotateAnimation(btn_hide_storage, true);
                    AnimationUtil.onFadeAnimation(getContext(), layout_storage, true);
                }
            }
        });

        // Each library tile saves its BrowserFragment in apkListFragment before the permission
        // check, so a later grant can open it. Each tile passes its own fixed code to
        // BrowserFragment.newInstance.
        layout_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                apkListFragment = BrowserFragment.newInstance(3);
                if (checkPermission()) {
                    replaceFragment(apkListFragment);
                }
            }
        });

        layout_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                apkListFragment = BrowserFragment.newInstance(5);
                if (checkPermission()) {
                    replaceFragment(apkListFragment);
                }
            }
        });

        layout_audio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                apkListFragment = BrowserFragment.newInstance(7);
                if (checkPermission()) {
                    replaceFragment(apkListFragment);
                }
            }
        });

        layout_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                apkListFragment = BrowserFragment.newInstance(4);
                if (checkPermission()) {
                    replaceFragment(apkListFragment);
                }
            }
        });

        layout_doc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                apkListFragment = BrowserFragment.newInstance(6);
                if (checkPermission()) {
                    replaceFragment(apkListFragment);
                }
            }
        });

        // Internal storage opens with code 1, the same code a bookmark under Util.rootPath
        // receives.
        layout_internal.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                apkListFragment = BrowserFragment.newInstance(1);
                if (checkPermission()) {
                    replaceFragment(apkListFragment);
                }
            }
        });

        layout_external.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The SD browser opens with code 2 only when getSdPath found a path.
                if (sd_path != null) {
                    apkListFragment = BrowserFragment.newInstance(2);
                    if (checkPermission()) {
                        replaceFragment(apkListFragment);
                    }
                } else {
                    // With no SD path found, the system memory card settings screen opens instead.
                    Intent intent = new Intent(android.provider.Settings.ACTION_MEMORY_CARD_SETTINGS);
                    startActivity(intent);
                }
            }
        });

        // A long press always opens the memory card settings, whether or not a card is found.
        layout_external.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent(android.provider.Settings.ACTION_MEMORY_CARD_SETTINGS);
                startActivity(intent);
                // Returns true, so the long click is marked as consumed.
                return true;
            }
        });

        // System information runs as its own activity, so the tab's fragment is left unchanged.
        layout_system_information.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), SystemInfoActivity.class);
                startActivity(intent);
            }
        });

        layout_find.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkPermission()) {
                    boolean isExist = false;
                    int findPosition = 0;

                    // Scans every tab for a SearchFragment. The loop never breaks, so if several
                    // exist, the last index wins.
                    for (int i = 0; i < TabUtil.size(); i++) {
                        if (TabUtil.getData(i).getTabFragment() instanceof SearchFragment) {
                            isExist = true;
                            findPosition = i;
                        }
                    }

                    // With no search tab, the current tab is turned into one. Otherwise TabUtil's
                    // position is moved to the existing tab before replaceFragment, which then
                    // stores that same fragment back into it.
                    if (isExist == false) {
                        TabUtil.getData().get(TabUtil.getPosition()).setTabTitle(getString(R.string.search_button));
                        TabUtil.getData().get(TabUtil.getPosition()).setTabFragment(SearchFragment.newInstance());
                        TabUtil.getData().get(TabUtil.getPosition()).setTabIcon(getContext().getDrawable(R.drawable.ic_search_black_24dp));
                        replaceFragment(TabUtil.getData().get(TabUtil.getPosition()).getTabFragment());

                        ((MainActivity) getActivity()).drawTab(TabUtil.getPosition());
                    } else {
                        TabUtil.setPosition(findPosition);
                        replaceFragment(TabUtil.getData().get(TabUtil.getPosition()).getTabFragment());

                        ((MainActivity) getActivity()).drawTab(TabUtil.getPosition());
                    }
                }
            }
        });

        layout_ftpServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkPermission()) {
                    boolean isExist = false;
                    int findPosition = 0;

                    // Same lookup as the search tile, this time for an FtpServerFragment.
                    for (int i = 0; i < TabUtil.size(); i++) {
                        if (TabUtil.getData(i).getTabFragment() instanceof FtpServerFragment) {
                            isExist = true;
                            findPosition = i;
                        }
                    }

                    if (isExist == false) {
                        TabUtil.getData().get(TabUtil.getPosition()).setTabTitle(getString(R.string.ftpServerButton));
                        TabUtil.getData().get(TabUtil.getPosition()).setTabFragment(FtpServerFragment.newInstance());
                        TabUtil.getData().get(TabUtil.getPosition()).setTabIcon(getContext().getDrawable(R.drawable.ic_ftp));
                        replaceFragment(TabUtil.getData().get(TabUtil.getPosition()).getTabFragment());

                        ((MainActivity) getActivity()).drawTab(TabUtil.getPosition());
                    } else {
                        TabUtil.setPosition(findPosition);
                        replaceFragment(TabUtil.getData().get(TabUtil.getPosition()).getTabFragment());

                        ((MainActivity) getActivity()).drawTab(TabUtil.getPosition());
                    }
                }
            }
        });

        // The apps tile always turns the current tab into a package list without looking for an
        // existing one; the backup list tile below does the same with BackupListFragment.
        btn_package.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkPermission()) {
                    TabUtil.getData().get(TabUtil.getPosition()).setTabTitle(getString(R.string.AppsTitle));
                    TabUtil.getData().get(TabUtil.getPosition()).setTabFragment(PkgListFragment.newInstance());
                    TabUtil.getData().get(TabUtil.getPosition()).setTabIcon(getContext().getDrawable(R.drawable.ic_app));
                    replaceFragment(TabUtil.getData().get(TabUtil.getPosition()).getTabFragment());

                    ((MainActivity) getActivity()).drawTab(TabUtil.getPosition());
                }
            }
        });

        btn_backupList.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                if(checkPermission()){
                    TabUtil.getData().get(TabUtil.getPosition()).setTabTitle(getString(R.string.backuplistTitle));
                    TabUtil.getData().get(TabUtil.getPosition()).setTabFragment(BackupListFragment.newInstance());
                    TabUtil.getData().get(TabUtil.getPosition()).setTabIcon(getContext().getDrawable(R.drawable.ic_list));
                    replaceFragment(TabUtil.getData().get(TabUtil.getPosition()).getTabFragment());

                    ((MainActivity) getActivity()).drawTab(TabUtil.getPosition());
                }
            }
        });

        return rootView;
    }

    /**
     * Handles confirm, cancel, delete and edit for selection mode. Delete and edit work on the
     * in-memory list, only confirm writes to BookmarkDB, and confirm, cancel and a saved edit all
     * leave selection mode.
     */
    private View.OnClickListener bookmarkListener(){

        return new View.OnClickListener(){

            @Override
            public void onClick(View view){

                switch(view.getId()){

                    case R.id.btn_confirm:  // 변경사항 저장

                        // ArrayList.equals compares size and then elements pairwise in order, so a
                        // drag or a deletion makes the lists differ and triggers a full rewrite;
                        // with no change, the database is left untouched.
                        if(!bookmarkData.equals(bookmarkTemp)){     // 변경사항이 있는 경우

                            // Clearing and then re-adding every row in list order makes the stored
                            // order match the on-screen order after drags.
                            bookmarkDB.clearData();     // Database clear
                            bookmarkDB.clearSequence();     // clear Sequence number

                            for(int i = 0; i < bookmarkData.size(); i++) {

                                bookmarkDB.addBookmark(bookmarkData.get(i).getName(), bookmarkData.get(i).getPath(), bookmarkData.get(i).getLabel(),
                                bookmarkData.get(i).getFolderStyle(), bookmarkData.get(i).getLabelStyle(),
                                bookmarkData.get(i).getLabelBg() ,bookmarkData.get(i).getLabelStroke(), bookmarkData.get(i).getLabelText(),
                                bookmarkData.get(i).getEndcodedIcon());
                            } // 수정된 bookmarkData 갱신
                        }

                        // Leaving selection mode fades the menu out, turns dragging off, drops the
                        // copy and unselects every item.
                        if(isMultiselect) {

                            isMultiselect = false;
                            AnimationUtil.onFadeAnimation(getContext(), layout_bookmarkMenu, false);
                            mCallback.setAllowEdit(false);

                            bookmarkTemp.clear();
                            for (int i = 0; i < bookmarkData.size(); i++) {
                                bookmarkData.get(i).setSelected(false);
                            }
                            adapter.setFileter(bookmarkData);

                            // If every bookmark was deleted, the section is hidden, matching how
                            // onCreateView treats an empty database.
                            if(bookmarkData.isEmpty()){
                                layout_bookmark.setVisibility(View.GONE);
                            }
                        }
                        break;

                    case R.id.btn_cancel:   // 변경사항 초기화

                        if(isMultiselect) {

                            isMultiselect = false;
                            AnimationUtil.onFadeAnimation(getContext(), layout_bookmarkMenu, false);
                            mCallback.setAllowEdit(false);

                            // clear followed by addAll puts the original order and membership back
                            // into the same bookmarkData list object instead of replacing it.
                            bookmarkData.clear();
                            bookmarkData.addAll(bookmarkTemp);
                            bookmarkTemp.clear();
                            for (int i = 0; i < bookmarkData.size(); i++) {
                                bookmarkData.get(i).setSelected(false);
                            }
                            adapter.setFileter(bookmarkData);
                        }
                        break;

                    case R.id.btn_delete:

                        Boolean isChecked = false;

                        // The first pass only checks whether anything is selected, so an empty
                        // selection gives a toast instead of doing nothing silently.
                        for (int i = 0; i < bookmarkData.size(); i++) {
                            if (bookmarkData.get(i).isSelected()) {
                                isChecked = true;
                                break;
                            }
                        }

                        if (isChecked) {

                            // Walking from the end keeps the indices still to be visited stable
                            // while removing. For [A, B, C] with B and C selected, i=3 removes C,
                            // then i=2 removes B, leaving [A].
                            for (int i = bookmarkData.size(); i > 0; i--) {
                                if (bookmarkData.get(i - 1).isSelected()) {
                                    bookmarkData.remove(i - 1);
                                }
                            }
                            // Removed items are gone only from memory: cancel or back brings them
                            // back, and confirm makes the removal permanent.
                            adapter.notifyDataSetChanged();
                        } else {
                            Util.showToast(getContext(), getString(R.string.notselectitem));
                        }

                        break;

                    case R.id.btn_edit:

                        // Counts the selections and keeps the index of the last selected item,
                        // since edit needs exactly one.
                        int checked = 0;
                        int index = 0;

                        for (int i = 0; i < bookmarkData.size(); i++) {
                            if (bookmarkData.get(i).isSelected()) {    // 체크된 항목 검사
                                checked++;
                                index = i;
                            }
                        }

                        if(checked == 0){
                            Util.showToast(getContext(), getString(R.string.bookmarkNeedSelect));
                            return;
                        }
                        if(checked > 1){
                            Util.showToast(getContext(), getString(R.string.bookmarkSelectOne));
                            return;
                        }

                        // The dialog is filled with the chosen item's name, path, label, colours,
                        // styles and database id.
                        BookmarkEditDialog dialog = new BookmarkEditDialog(getContext(), 0, bookmarkData.get(index).getName(),
                                bookmarkData.get(index).getPath(), bookmarkData.get(index).getLabel()); // Dialog 생성

                        dialog.setBgColor(bookmarkData.get(index).getLabelBg());
                        dialog.setStrokeColor(bookmarkData.get(index).getLabelStroke());
                        dialog.setTextColor(bookmarkData.get(index).getLabelText());
                        dialog.setFolderColor(bookmarkData.get(index).getFolderStyle());
                        dialog.setStyle(bookmarkData.get(index).getLabelStyle());
                        dialog.setId(bookmarkData.get(index).getId());

                        dialog.setListener(new ConfirmDialogListener() {      // 다이얼로그 버튼 클릭 시 동작 지정
                            @Override
                            public void onPositiveClick() {

                                /** 북마크 수정 후 선택 모드 종료 */
                                if(isMultiselect) {

                                    isMultiselect = false;
                                    AnimationUtil.onFadeAnimation(getContext(), layout_bookmarkMenu, false);
                                    mCallback.setAllowEdit(false);

                                    bookmarkTemp.clear();
                                    // After a confirmed edit, the list is reloaded from bookmarkDB
                                    // and the field points to a new list, which the click handlers
                                    // read from then on. Unsaved drags or deletions made before
                                    // this are replaced by the stored state.
                                    bookmarkData = bookmarkDB.getBookmark();

                                    for (int i = 0; i < bookmarkData.size(); i++) {
                                        bookmarkData.get(i).setSelected(false);
                                    }
                                    adapter.setFileter(bookmarkData);
                                }
                            }

                            @Override
                            public void onNegativeClick() {

                            }
                        });
                        dialog.show();  // Edit bookmark dialog show
                        break;
                }
            }
        };
    }

    @Override
    public void onDestroy() {

        // Closes the database opened in onCreateView.
        super.onDestroy();
        bookmarkDB.close(); // Database close

        /** recyclerView 스크롤 비활성화 */
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()) {
            @Override
            public boolean canScrollHorizontally() {
                return false;
            }

            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });

    }

    @Override
    public void onBack() { // 북마크 수정 중 BackKey 처리

        // Back in selection mode works like cancel: the copy is restored, flags are cleared and
        // dragging is turned off. The listener is then unregistered so MainActivity stops sending
        // back presses here.
        if(isMultiselect){

            isMultiselect = false;
            AnimationUtil.onFadeAnimation(getContext(), layout_bookmarkMenu, false);
            mCallback.setAllowEdit(false);

            bookmarkData.clear();
            bookmarkData.addAll(bookmarkTemp);
            bookmarkTemp.clear();
            for(int i = 0; i < bookmarkData.size(); i++){
                bookmarkData.get(i).setSelected(false);
            }
            adapter.setFileter(bookmarkData);
            ((MainActivity) getActivity()).setOnBackListener(null);
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        // A card may have been inserted or removed while the screen was away, so SD state is
        // recomputed on every resume.
        getSdPath();

        // Returning with selection mode still on ends it without restoring the copy. The current
        // list, including unsaved drags or deletions, stays on screen with selections cleared, and
        // the menu is hidden at once with no fade.
        if(isMultiselect){

            isMultiselect = false;

            layout_bookmarkMenu.setVisibility(View.GONE);
            mCallback.setAllowEdit(false);

            for(int i = 0; i < bookmarkData.size(); i++){
                bookmarkData.get(i).setSelected(false);
            }
            adapter.setFileter(bookmarkData);
            ((MainActivity) getActivity()).setOnBackListener(null);
        }

        // Guards the case where the views have not been bound yet.
        if (external_size != null) {
            // A card whose formatted total reads "0.00 KB" is also shown as unmounted.
            if (isMount == true && !external_max.equals("0.00 KB")) {
                external_size.setText(external_usage + " / " + external_max);
            } else {
                external_size.setText(getString(R.string.unmount));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Refreshes sd_path and, when a path exists, the external usage strings and isMount. When no
     * path exists, only isMount changes and the older usage strings stay in place.
     */
    public void getSdPath() {

        sd_path = Util.getSdPath();

        if (sd_path != null) {
            File root = new File(sd_path);

            external_usage = Util.getFileSize((root.getTotalSpace() - root.getFreeSpace()));
            external_max = Util.getFileSize(root.getTotalSpace());

            isMount = true;
        } else {
            isMount = false;
        }
    }

    /**
     * Only READ_EXTERNAL_STORAGE is checked, but both write and read are requested with code 0
     * when it is missing. The method then returns false, so callers skip their action until
     * onRequestPermissionsResult runs.
     */
    public boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 0 is the one used by checkPermission. Both results must equal 0, which is
        // PackageManager.PERMISSION_GRANTED, in the requested order (write, then read); any denial
        // replaces the tab with ReqPermissionFragment.
        if (requestCode == 0) {
            if (grantResults.length >= 2 && grantResults[0] == 0 && grantResults[1] == 0) {
                // Only the fragment saved in apkListFragment is reopened; if none was saved,
                // nothing opens.
                if (apkListFragment != null) replaceFragment(apkListFragment);
            } else {
                replaceFragment(ReqPermissionFragment.newInstance());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Request code 1 comes from requestSignIn. A cancelled or empty result is ignored and
        // leaves tempAccount as it was.
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK && resultData != null) {
                    handleSignInResult(resultData);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    private void requestSignIn() {
        // Asks for the account email and the full Drive scope, the same scope the credential is
        // built with afterwards.
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(new Scope(DriveScopes.DRIVE))
                        .build();
        GoogleSignInClient client = GoogleSignIn.getClient(getContext(), signInOptions);

        startActivityForResult(client.getSignInIntent(), 1);
    }

    /**
     * Resolves the account from the sign-in Intent asynchronously. On success it stores the
     * account, builds the Drive client and fetches usage; on failure it only logs.
     */
    private void handleSignInResult(Intent result) {
        GoogleSignIn.getSignedInAccountFromIntent(result)
                .addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {
                    @Override
                    public void onSuccess(GoogleSignInAccount googleSignInAccount) {
                        tempAccount = googleSignInAccount;
                        Log.d("HomeFragment", "Signed in as " + tempAccount.getEmail());

                        // Use the authenticated account to sign in to the Drive service.
                        GoogleAccountCredential credential =
                                GoogleAccountCredential.usingOAuth2(
                                        getContext(), Collections.singleton(DriveScopes.DRIVE));
                        credential.setSelectedAccount(tempAccount.getAccount());
                        // The Drive client authenticates through the OAuth2 credential bound to
                        // the chosen account and uses DriveServiceHelper's root URL.
                        Drive googleDriveService =
                                new Drive.Builder(
                                        AndroidHttp.newCompatibleTransport(),
                                        new GsonFactory(),
                                        credential)
                                        .setRootUrl(DriveServiceHelper.rootUrl())
                                        .setApplicationName("Neuron")
                                        .build();
                        mDriveServiceHelper = new DriveServiceHelper(googleDriveService);

                        getGdriveUsage();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        Log.e("HomeFragment", "Unable to sign in.", exception);
                    }
                });
    }

    /**
     * Same Drive client setup as handleSignInResult, applied to an account remembered from an
     * earlier sign-in. It does not fetch usage itself, so onCreateView calls getGdriveUsage right
     * after it.
     */
    private void handleSignInLastSigned(GoogleSignInAccount googleSignInAccount) {
        // Use the authenticated account to sign in to the Drive service.
        GoogleAccountCredential credential =
                GoogleAccountCredential.usingOAuth2(
                        getContext(), Collections.singleton(DriveScopes.DRIVE));
        credential.setSelectedAccount(googleSignInAccount.getAccount());
        Drive googleDriveService =
                new Drive.Builder(
                        AndroidHttp.newCompatibleTransport(),
                        new GsonFactory(),
                        credential)
                        .setRootUrl(DriveServiceHelper.rootUrl())
                        .setApplicationName("Neuron")
                        .build();
        mDriveServiceHelper = new DriveServiceHelper(googleDriveService);
    }

    /**
     * Does nothing until a DriveServiceHelper exists. The about request runs asynchronously, and
     * only a successful reply updates gDrive_size.
     */
    private void getGdriveUsage() {
        if (mDriveServiceHelper != null) {
            Log.d("HomeFragment", "Get Drive Information.");
            mDriveServiceHelper
                    .getAbout()
                    .addOnSuccessListener(new OnSuccessListener<About>() {
                        @Override
                        public void onSuccess(About about) {
                            // A missing storage quota, usage or limit raises NullPointerException
                            // and shows the not-confirmed text; a failed request is only logged,
                            // and the label keeps its earlier text.
                            try {
                                gDrive_usage = Util.getFileSize(about.getStorageQuota().getUsage());
                                gDrive_max = Util.getFileSize(about.getStorageQuota().getLimit());
                                gDrive_size.setText(gDrive_usage + " / " + gDrive_max);
                            } catch (NullPointerException e) {
                                gDrive_size.setText(getString(R.string.notConfirmed));
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception exception) {
                            Log.e("HomeFragment", "Couldn't get usage.", exception);
                        }
                    });
        }
    }

    /**
     * All navigation from this screen passes through here. The current TabUtil entry is pointed at
     * the new fragment first so the tab record matches what frame_layout shows; the swap fades in
     * with no exit animation and goes on the back stack so back returns here.
     */
    private void replaceFragment(Fragment fragment) {

        TabUtil.getData().get(TabUtil.getPosition()).setTabFragment(fragment);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.anim.fade_in, 0);
        transaction.replace(R.id.frame_layout, fragment);
        transaction.addToBackStack(null);
        transaction.commit();

    }
}
