/*
 * Lists the backups of one app, each a subdirectory of a backup path passed in the launching
 * Intent, and lets the user reinstall or restore from them. getData scans that directory, marks
 * each entry OK or NO with isRestorePossible and hands the list to the adapter; it runs at the end
 * of onCreate and again in every onResume. A tap keeps a single selection, while a long press
 * enters multi-select mode and shows the delete and select-all icons; home, back, onResume and the
 * action buttons leave that mode and clear the selection. The three buttons share onClick, which
 * reads the selected entry and either installs its apk or, behind confirmation dialogs, starts
 * RootProgressDialog or ProgressDialog.
 */
package com.zensarix.manager.dialog;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zensarix.manager.R;
import com.zensarix.manager.abstraction.AppInfo;
import com.zensarix.manager.abstraction.BackupListInfo;
import com.zensarix.manager.abstraction.Information;
import com.zensarix.manager.adapter.RecyclerView.BackupDetailListAdapter;
import com.zensarix.manager.fragment.menuFragments.BackupListFragment;
import com.zensarix.manager.listener.ConfirmDialogListener;
import com.zensarix.manager.listener.RecyclerItemClickListener;
import com.zensarix.manager.util.Util;
import com.zensarix.manager.util.customview.AnimationUtil;
import com.zensarix.manager.util.root.RootUtil;

import java.io.File;
import java.util.ArrayList;

public class BackupDialog extends BottomActivity implements View.OnClickListener{

    private String title;
    private String pkgName;
    /**
     * Directory whose subdirectories are the listed backups; restore expects each one's archive at
     * backupPath/<entry>/<pkgName>.tar.
     */
    private String backupPath;
    /**
     * Set by the installSystem branch so the positive-click listener can read the resolved path
     * later; onClick declares a local of the same name, so the listener reads it as
     * BackupDialog.this.apkPath.
     */
    private String apkPath;

    private RootProgressDialog rootProgressDialog;

    private ConfirmDialog confirmDialog;
    private CautionDialog cautionDialog;

    private TextView textView_title;

    private ImageView home;
    private ImageView delete;
    private ImageView allselect;
    private Button installNormal;
    private Button installSystem;
    private Button dataRestore;

    /**
     * Backup entries rebuilt in place by getData; the click handlers index it directly with the
     * adapter position.
     */
    private ArrayList<Information> data;
    private AppInfo appData;


    /**
     * False means a tap keeps a single selection; a long press sets it true and the home, back,
     * resume and button handlers reset it.
     */
    private Boolean isMultiSelect = false;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private BackupDetailListAdapter adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_backup);
        onBottomDraw();

        // The Intent must carry the title, pkgName and backupPath extras, because getData reads
        // backupPath at the end of this method.
        Intent getIntent = getIntent();

        title = getIntent.getExtras().getString("title");
        pkgName = getIntent.getExtras().getString("pkgName");
        backupPath = getIntent.getExtras().getString("backupPath");

        textView_title = (TextView)findViewById(R.id.textview_backupTitle);
        textView_title.setText(title);

        home =(ImageView)findViewById(R.id.home);
        delete=(ImageView)findViewById(R.id.menu_openwith);
        allselect=(ImageView)findViewById(R.id.allselect);

        installNormal=(Button)findViewById(R.id.installnormal);
        installSystem=(Button)findViewById(R.id.installsystem);
        dataRestore=(Button)findViewById(R.id.datarestore);

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_backup);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The adapter starts empty; getData fills it through setFilter at the end of onCreate.
        adapter = new BackupDetailListAdapter(this, new ArrayList<Information>());
        mRecyclerView.setAdapter(adapter);

        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this,mRecyclerView,
                new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // In single mode, tapping the selected entry deselects it and tapping
                        // another clears all first, so at most one entry stays selected.
                        if (!isMultiSelect) {
                            if (data.get(position).isSelected()) {
                                data.get(position).setSelected(false);
                                clearSelected();
                            } else if (!data.get(position).isSelected()) {
                                clearSelected();
                                data.get(position).setSelected(true);
                            }
                        } else {
                            // In multi-select mode, each tap only toggles its own entry and leaves
                            // the others as they are.
                            data.get(position).setSelected(!data.get(position).isSelected());
                        }
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onLongItemClick(View view, int position) {
                        // clearSelected runs before the toggle, so the long-pressed entry becomes
                        // the only selected one; a press on row 2 with row 0 selected leaves just
                        // row 2 selected.
                        isMultiSelect = true;
                        adapter.notifyDataSetChanged();
                        clearSelected();
                        AnimationUtil.onFadeAnimation(BackupDialog.this, delete, true);
                        AnimationUtil.onFadeAnimation(BackupDialog.this, allselect, true);
                        data.get(position).setSelected(!data.get(position).isSelected());
                        adapter.notifyDataSetChanged();
                    }
                }
        ));

        allselect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If any entry is selected, the button clears all of them; it selects all only
                // when none are selected. With 1 of 3 selected, a press leaves 0 selected.
                boolean isChecked = false;

                for (int i = 0; i < data.size(); i++) {
                    if (data.get(i).isSelected()) {
                        isChecked = true;
                    }
                }

                if (isChecked) {
                    for (int i = 0; i < data.size(); i++) {
                        data.get(i).setSelected(false);
                    }
                } else {
                    for (int i = 0; i < data.size(); i++) {
                        data.get(i).setSelected(true);
                    }
                }

                adapter.notifyDataSetChanged();
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collects the absolute directory paths of every selected entry, which become the
                // removal list.
                ArrayList<String> selected = new ArrayList<>();

                for(int loop = 0; loop < data.size(); loop++) {
                    if (data.get(loop).isSelected()) {
                        selected.add(data.get(loop).getPath());
                    }
                }
                if (!selected.isEmpty()) {
                    confirmDialog = new ConfirmDialog(BackupDialog.this, R.string.delete_title, R.string.delete_content);
                    confirmDialog.setDialogLisitener(new ConfirmDialogListener() {
                        @Override
                        public void onPositiveClick() {
                            Intent processIntent = new Intent(BackupDialog.this, ProgressDialog.class);
                            // The paths go to ProgressDialog together with action 2 and the
                            // removing title.
                            processIntent.putExtra("multiSelected", selected);
                            processIntent.putExtra("action", 2);
                            processIntent.putExtra("titleId", R.string.Removing_title);
                            startActivity(processIntent);
                            confirmDialog.dismiss();
                        }

                        @Override
                        public void onNegativeClick() { confirmDialog.dismiss(); }
                    });
                    // If there is no selection, no dialog is shown and only the toast below
                    // appears.
                    confirmDialog.show();
                } else {
                    Util.showToast(BackupDialog.this,getString(R.string.notselectitem));
                }
            }
        });

        home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Home first leaves multi-select mode; only a press outside that mode dismisses
                // any open confirmation and closes the screen.
                if(isMultiSelect) {
                    isMultiSelect = false;
                    adapter.notifyDataSetChanged();
                    AnimationUtil.onFadeAnimation(BackupDialog.this, delete, false);
                    AnimationUtil.onFadeAnimation(BackupDialog.this, allselect, false);
                    clearSelected();
                } else {
                    if (confirmDialog != null) confirmDialog.dismiss();
                    finish();
                }
            }
        });

        installNormal.setOnClickListener(this);
        installSystem.setOnClickListener(this);
        dataRestore.setOnClickListener(this);

        getData();
    }

    @Override
    public void onClick(View view) {
        // A button press in multi-select mode runs no action: it only leaves the mode, clears the
        // selection and shows the not-selected toast.
        if(isMultiSelect) {
            isMultiSelect = false;
            adapter.notifyDataSetChanged();
            AnimationUtil.onFadeAnimation(this, delete, false);
            AnimationUtil.onFadeAnimation(this, allselect, false);
            clearSelected();
            Util.showToast(this,getString(R.string.notselectitem));
        } else {
            if (view == installNormal) {
                String apkPath = "";
                int index = 0;

                // If several entries are selected, the last one wins, because each match
                // overwrites apkPath and index.
                for (int loop = 0; loop < data.size(); loop++) {
                    if (data.get(loop).isSelected()) {
                        // The path first names the backup directory; the loop below replaces it
                        // with the first file whose name contains ".apk", and if no name matches,
                        // the directory path itself goes to installPackage.
                        apkPath = backupPath + File.separator + data.get(loop).getTitle();
                        index = loop;
                    }
                }

                // The validity check only runs when an entry is selected, so with nothing selected
                // the empty-path toast below is reached. The
                // "no" match relies on the "NO" marker written by getData.
                if (!apkPath.isEmpty() && data.get(index).getContent().toLowerCase().contains("no")) {
                    new CautionDialog(this, R.string.error, R.string.novalidity).show();
                } else {
                    if (!apkPath.isEmpty()) {
                        File file = new File(apkPath);
                        File[] fileList = file.listFiles();
                        for (int loop = 0; loop < fileList.length; loop++) {
                            if (fileList[loop].getName().contains(".apk")) {
                                apkPath = fileList[loop].getAbsolutePath();
                                break;
                            }
                        }

                        Util.installPackage(this, apkPath);
                    } else {
                        Util.showToast(this, getString(R.string.notselectitem));
                    }
                }
            } else if (view == installSystem) {
                String apkPath = "";
                int index = 0;

                // This uses the same selection rule as the normal install: the last selected entry
                // supplies both the path and the validity index.
                for (int loop = 0; loop < data.size(); loop++) {
                    if (data.get(loop).isSelected()) {
                        apkPath = backupPath + File.separator + data.get(loop).getTitle();
                        index = loop;
                    }
                }

                if (!apkPath.isEmpty() && data.get(index).getContent().toLowerCase().contains("no")) {
                    new CautionDialog(this, R.string.error, R.string.novalidity).show();
                } else {
                    if (!apkPath.isEmpty()) {
                        File file = new File(apkPath);
                        File[] fileList = file.listFiles();
                        // The directory path is stored first, so the field holds a value even when
                        // no ".apk" file is found or the listing is null.
                        this.apkPath = apkPath;
                        if (fileList != null) {
                            for (int loop = 0; loop < fileList.length; loop++) {
                                if (fileList[loop].getName().contains(".apk")) {
                                    this.apkPath = fileList[loop].getAbsolutePath();
                                    break;
                                }
                            }
                        }
                        confirmDialog = new ConfirmDialog(this, R.string.root_access_title, R.string.root_access_content);
                        confirmDialog.setDialogLisitener(new ConfirmDialogListener() {
                            @Override
                            public void onPositiveClick() {
                                // With root, the code mounts /system and parses the apk to get the
                                // package name that RootProgressDialog needs; if parsing returns
                                // null, it shows the root caution instead.
                                if (RootUtil.rootAccess()) {
                                    RootUtil.mount(true, "/system");
                                    appData = Util.getApk(BackupDialog.this, BackupDialog.this.apkPath);
                                    if (appData != null) {
                                        rootProgressDialog = new RootProgressDialog(BackupDialog.this, BackupDialog.this.apkPath, appData.getPackageName());
                                        rootProgressDialog.show();
                                    } else {
                                        (new CautionDialog(BackupDialog.this, R.string.caution_root_title, R.string.caution_root_content)).show();
                                    }
                                } else {
                                    cautionDialog = new CautionDialog(BackupDialog.this, R.string.caution_root_title, R.string.caution_root_content);
                                    cautionDialog.show();
                                }
                                // The first confirmation is dismissed on every path after the user
                                // accepts, including the one where root is missing.
                                confirmDialog.dismiss();
                            }

                            @Override
                            public void onNegativeClick() { confirmDialog.dismiss(); }
                        });
                        confirmDialog.show();
                    } else {
                        Util.showToast(this, getString(R.string.notselectitem));
                    }
                }
            } else if (view == dataRestore) {
                int index = 0;

                // Each selected entry becomes one BackupListInfo; with backupPath "/b", entry "x"
                // and pkgName "p", the tar path is "/b/x/p.tar".
                ArrayList<BackupListInfo> selectedBackup = new ArrayList<>();
                for (int loop = 0; loop < data.size(); loop++) {
                    if (data.get(loop).isSelected()) {
                        BackupListInfo selected = new BackupListInfo();
                        selected.setPkgName(pkgName);
                        selected.setAppName(title);
                        selected.setTarPath(backupPath + File.separator + data.get(loop).getTitle() + File.separator + pkgName + ".tar");
                        selectedBackup.add(selected);
                        index = loop;
                    }
                }

                // Only the last selected entry, at index, is checked for validity, even when
                // several are selected.
                if (!selectedBackup.isEmpty() && data.get(index).getContent().toLowerCase().contains("no")) {
                    new CautionDialog(this, R.string.error, R.string.novalidity).show();
                } else {
                    if (!selectedBackup.isEmpty()) {
                        ApplicationInfo app = null;
                        try {
                            // The app must still be installed; NameNotFoundException leaves app
                            // null, which leads to the not-detected toast.
                            app = getPackageManager().getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        if (app != null) {
                            confirmDialog = new ConfirmDialog(this, R.string.root_access_title, R.string.root_access_content);
                            confirmDialog.setDialogLisitener(new ConfirmDialogListener() {
                                @Override
                                public void onPositiveClick() {
                                    if (RootUtil.rootAccess()) {
                                        // After root access is confirmed, a second dialog warns
                                        // that the current data will be replaced before anything
                                        // is changed.
                                        ConfirmDialog tempDialog = new ConfirmDialog(BackupDialog.this, R.string.data_clear_title, R.string.replacedatawarn);
                                        tempDialog.setDialogLisitener(new ConfirmDialogListener() {
                                            @Override
                                            public void onPositiveClick() {
                                                RootUtil.mount(true, "/data");
                                                // The package's background processes are stopped
                                                // before ProgressDialog runs action 3 with the list
                                                // of selected backups.
                                                ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                                                am.killBackgroundProcesses(pkgName);

                                                Intent processIntent = new Intent(BackupDialog.this, ProgressDialog.class);
                                                processIntent.putExtra("action", 3);
                                                processIntent.putExtra("titleId", R.string.restore_title);
                                                processIntent.putExtra("selectedBackup", selectedBackup);
                                                startActivity(processIntent);
                                                tempDialog.dismiss();
                                            }

                                            @Override
                                            public void onNegativeClick() {
                                                tempDialog.dismiss();
                                            }
                                        });
                                        tempDialog.show();
                                    } else {
                                        cautionDialog = new CautionDialog(BackupDialog.this, R.string.caution_root_title, R.string.caution_root_content);
                                        cautionDialog.show();
                                    }
                                    confirmDialog.dismiss();
                                }

                                @Override
                                public void onNegativeClick() { confirmDialog.dismiss(); }
                            });
                            confirmDialog.show();
                        } else {
                            Util.showToast(this, getString(R.string.notdetectedapp));
                        }
                    } else {
                        Util.showToast(this, getString(R.string.notselectitem));
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming leaves multi-select mode and rescans the directory, so the list shows changes
        // made while another activity was in front, such as removed backups.
        if(isMultiSelect) {
            isMultiSelect = false;
            adapter.notifyDataSetChanged();
            AnimationUtil.onFadeAnimation(this, delete, false);
            AnimationUtil.onFadeAnimation(this, allselect, false);
            clearSelected();
        }
        getData();
    }

    /**
     * This only delegates to the superclass and adds no touch handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        // Back follows the same rule as the home icon: it leaves multi-select mode first and
        // closes the screen only on a later press.
        if(isMultiSelect) {
            isMultiSelect = false;
            adapter.notifyDataSetChanged();
            AnimationUtil.onFadeAnimation(this, delete, false);
            AnimationUtil.onFadeAnimation(this, allselect, false);
            clearSelected();
        } else {
            if (confirmDialog != null) confirmDialog.dismiss();
            finish();
        }
    }

    /**
     * This only delegates; onCreate calls it right after setContentView.
     */
    @Override
    public void onBottomDraw() {
        super.onBottomDraw();
    }

    /**
     * This needs data to be non-null, which holds once getData has run at the end of onCreate,
     * before any click or resume handler can fire.
     */
    private void clearSelected(){
        for(int loop = 0; loop < data.size(); loop++) {
            data.get(loop).setSelected(false);
        }
        adapter.notifyDataSetChanged();
    }

    private void getData() {
        // The same list instance is reused on later calls, so clearing it empties the entries the
        // handlers index before the rescan refills them.
        if (data == null) {
            data = new ArrayList<>();
        } else {
            data.clear();
        }
        File file = new File(backupPath);
        File[] fileList = file.listFiles();
        if (fileList != null) {
            for (int loop = 0; loop < fileList.length; loop++) {
                Information fileData = new Information();
                // Only subdirectories become entries, and plain files directly under backupPath
                // are ignored.
                if (fileList[loop].isDirectory()) {
                    fileData.setTitle(fileList[loop].getName());
                    String check;
                    if (isRestorePossible(fileList[loop])) {
                        check = "OK";
                    } else {
                        check = "NO";
                    }
                    // The content reads "<validity text> : OK" or "<validity text> : NO", and
                    // onClick looks for the lowercased "no" in it.
                    fileData.setContent(getString(R.string.validity) + " : " + check);
                    fileData.setPath(fileList[loop].getAbsolutePath());
                    data.add(fileData);
                }
            }
        }

        // No entries, including a missing or unreadable backupPath where listFiles gives null, set
        // the fragment's tryDelete flag and close the screen; setFilter still runs afterwards.
        if (data.isEmpty()) {
            BackupListFragment.tryDelete = true;
            finish();
        }
        adapter.setFilter(data);
    }

    // A backup is restorable once both an .apk and a .tar entry have been counted
    private boolean isRestorePossible(File backupDir) {
        File[] fileList = backupDir.listFiles();
        // listFiles returns null for a non-directory or a read error; that case, and a missing
        // .apk or .tar, give false.
        if (fileList != null) {
            int valid = 0;
            for (int loop = 0; loop < fileList.length; loop++) {
                if (fileList[loop].getName().contains(".apk")) valid |= 1;
                if (fileList[loop].getName().contains(".tar")) valid |= 2;
                // valid holds one flag for ".apk" and one for ".tar", so it reaches 3 only when
                // both have been seen. One name containing both substrings sets both flags.
                if(valid == 3) return true;
            }
        }
        // This is also reached when the loop ends with only one flag, e.g. a folder holding only
        // base.apk ends with valid equal to 1.
        return false;
    }
}
