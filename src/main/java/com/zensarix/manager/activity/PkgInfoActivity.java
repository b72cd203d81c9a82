/*
 * Shows one package, passed in as the Parcelable "data" extra, under a collapsing toolbar with
 * tabbed pages, and offers five floating actions: share the APK, extract it, back up its data,
 * switch its services, and uninstall. One click listener tells the buttons apart by comparing the
 * clicked view with the button fields. Actions that need root first ask through a ConfirmDialog
 * and call RootUtil.rootAccess() only on confirm. They then either start ProgressDialog with an
 * action code and a one-item list, or show a CautionDialog. onResume closes the screen if the
 * package no longer exists, and reloads it after a service change, telling the static callback in
 * both cases.
 */
package com.zensarix.manager.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.zensarix.manager.R;
import com.zensarix.manager.abstraction.AppInfo;
import com.zensarix.manager.abstraction.BackupListInfo;
import com.zensarix.manager.abstraction.ExtractInfo;
import com.zensarix.manager.abstraction.ListInfo;
import com.zensarix.manager.adapter.PageAdapter.AppInfoPagerAdapter;
import com.zensarix.manager.dialog.CautionDialog;
import com.zensarix.manager.dialog.ConfirmDialog;
import com.zensarix.manager.dialog.ProgressDialog;
import com.zensarix.manager.listener.ConfirmDialogListener;
import com.zensarix.manager.listener.RefreshListener;
import com.zensarix.manager.util.AdsUtil;
import com.zensarix.manager.util.Util;
import com.zensarix.manager.util.root.RootUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * The confirmDialog and cautionDialog fields are overwritten each time a dialog is created, so
 * they always point at the newest one; onDestroy relies on that to dismiss whatever is still
 * showing.
 */
public class PkgInfoActivity extends AppCompatActivity {
    /**
     * The package on display, read once in onCreate; onResume replaces it with a freshly loaded
     * copy after a service change.
     */
    private AppInfo data;
    private FloatingActionButton fabApkShare;
    private FloatingActionButton fabApkExtract;
    private FloatingActionButton fabDataBackup;
    private FloatingActionButton fabStatus;
    private FloatingActionButton fabUninstall;
    private FloatingActionMenu fam;
    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private ConfirmDialog confirmDialog;
    private CautionDialog cautionDialog;
    private AppInfoPagerAdapter mPagerAdapter;
    /**
     * Set only after a service enable or disable has been started with root, so that each later
     * onResume reloads the package and pushes it to the pages.
     */
    private boolean isPerformingDisabler=false;
    /**
     * Static, so it is shared by every instance of this screen; it is only called when non-null,
     * with the package name on removal or with the reloaded AppInfo.
     */
    private static RefreshListener callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pkginfo);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Every later step dereferences data, so this screen requires the "data" extra in its
        // starting intent.
        data=getIntent().getParcelableExtra("data");

        CollapsingToolbarLayout appBarLayout=findViewById(R.id.toolbar_layout);
        appBarLayout.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        appBarLayout.setExpandedTitleGravity(Gravity.CENTER_HORIZONTAL);
        appBarLayout.setExpandedTitleTextAppearance(R.style.TitleText);
        // A fixed 250-pixel top margin for the expanded title, the same value the system info
        // screen uses.
        appBarLayout.setExpandedTitleMarginTop(250);
        setTitle(data.getAppName());
        ImageView logo= findViewById(R.id.applogo);
        // The icon is looked up by package name through Util.getPackageIcon and handed to Glide,
        // which loads it into the header image view.
        Glide.with(PkgInfoActivity.this).load(Util.getPackageIcon(PkgInfoActivity.this,data.getPackageName())).into(logo);
        fabApkShare=findViewById(R.id.apkshare);
        fabApkExtract=findViewById(R.id.apkextract);
        fabDataBackup=findViewById(R.id.databackup);
        fabStatus=findViewById(R.id.service);
        fabUninstall=findViewById(R.id.uninstall);
        fam= findViewById(R.id.fab_menu);

        mTabLayout = findViewById(R.id.tabs);
        mViewPager = findViewById(R.id.viewpager);
        // setupWithViewPager takes the tab titles from the adapter; the page-change listener and
        // the tab listener below keep tabs and pages in step in both directions.
        mTabLayout.setupWithViewPager(mViewPager);
        mPagerAdapter = new AppInfoPagerAdapter(this,getSupportFragmentManager(),data);
        mViewPager.setAdapter(mPagerAdapter);
        // Opens on the second page (index 1), so the adapter must supply at least two pages.
        mViewPager.setCurrentItem(1);
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));

        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mViewPager.setCurrentItem(tab.getPosition());
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) { }
            @Override
            public void onTabReselected(TabLayout.Tab tab) { }
        });

        fam.setClosedOnTouchOutside(true);
        // A tap on the open menu itself closes it with animation, matching the
        // close-on-outside-touch setting.
        fam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fam.isOpened()) {
                    fam.close(true);
                }
            }
        });
        // Each button gets its own listener instance from onButtonClick, but all of them run the
        // same branching logic.
        fabApkShare.setOnClickListener(onButtonClick());
        fabApkExtract.setOnClickListener(onButtonClick());
        fabDataBackup.setOnClickListener(onButtonClick());
        fabStatus.setOnClickListener(onButtonClick());
        fabUninstall.setOnClickListener(onButtonClick());
    }

    /**
     * The returned listener matches the clicked view against the five button fields by identity.
     * Whichever branch runs, the menu is closed at the end, even while a dialog it opened is still
     * showing.
     */
    private View.OnClickListener onButtonClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(view==fabApkShare)
                    Util.shareFile(PkgInfoActivity.this,data.getInstallPath());
                else if(view==fabApkExtract) {
                    // startPathSelectActivity takes a list, so the single APK is wrapped in a
                    // one-element list, and its rename target is the app name.
                    ArrayList<ExtractInfo> selectedExtract=new ArrayList<>();
                    ExtractInfo info=new ExtractInfo();
                    info.setApkPath(data.getInstallPath());
                    info.setReName(data.getAppName());
                    selectedExtract.add(info);
                    Util.startPathSelectActivity(PkgInfoActivity.this,selectedExtract);
                }
                else if(view==fabDataBackup) {
                    // The root-access prompt comes first; the actual root check runs only when the
                    // user confirms.
                    confirmDialog = new ConfirmDialog(PkgInfoActivity.this, R.string.root_access_title, R.string.root_access_content);
                    confirmDialog.setDialogLisitener(new ConfirmDialogListener() {
                        @Override
                        public void onPositiveClick() {
                            if (RootUtil.rootAccess()) {
                                // The backup entry carries package name, app name, install path
                                // and data path; ProgressDialog receives it in a one-element list
                                // under "selectedBackup".
                                ArrayList<BackupListInfo> selectedBackup=new ArrayList<>();
                                BackupListInfo info=new BackupListInfo();
                                info.setPkgName(data.getPackageName());
                                info.setAppName(data.getAppName());
                                info.setInstallPath(data.getInstallPath());
                                info.setPath(data.getDataPath());
                                selectedBackup.add(info);
                                Intent intent = new Intent(PkgInfoActivity.this, ProgressDialog.class);
                                // ProgressDialog reads the numeric "action" code together with
                                // "titleId"; this path sends 0 with the backup title.
                                intent.putExtra("action", 0);
                                intent.putExtra("titleId", R.string.backup_title);
                                intent.putExtra("selectedBackup", selectedBackup);
                                startActivity(intent);
                            } else {
                                cautionDialog = new CautionDialog(PkgInfoActivity.this, R.string.caution_root_title, R.string.caution_root_content);
                                cautionDialog.show();
                            }
                            // The confirm dialog is dismissed whether the root check passed or
                            // failed.
                            confirmDialog.dismiss();
                        }

                        @Override
                        public void onNegativeClick() {
                            confirmDialog.dismiss();
                        }
                    });
                    confirmDialog.show();
                }
                else if(view==fabStatus) {
                    // A one-element list holding this package, captured by both answers of the
                    // dialog below.
                    ArrayList<String> selected=new ArrayList<>();
                    selected.add(data.getPackageName());
                    // The positive answer leads to Util.startServiceDisalber with true and the
                    // negative answer with false. Each answer then asks a second, root-access
                    // confirmation before anything runs.
                    confirmDialog = new ConfirmDialog(PkgInfoActivity.this, R.string.fabService,R.string.selectedAppsService, R.string.disable,R.string.enable);
                    confirmDialog.setDialogLisitener(new ConfirmDialogListener() {
                        @Override
                        public void onPositiveClick() {
                            // The first dialog must be dismissed before the field is reassigned on
                            // the next line, because after that the field refers only to the new
                            // root prompt.
                            confirmDialog.dismiss();
                            PkgInfoActivity.this.confirmDialog = new ConfirmDialog(PkgInfoActivity.this, R.string.root_access_title, R.string.root_access_content);
                            PkgInfoActivity.this.confirmDialog.setDialogLisitener(new ConfirmDialogListener() {
                                @Override
                                public void onPositiveClick() {
                                    PkgInfoActivity.this.confirmDialog.dismiss();
                                    if (RootUtil.rootAccess()) {
                                        Util.startServiceDisalber(PkgInfoActivity.this,selected,true);
                                        // Set only when root was available and the call was made,
                                        // so a refused or failed root check does not trigger the
                                        // reload in onResume.
                                        isPerformingDisabler=true;
                                    } else {
                                        PkgInfoActivity.this.cautionDialog = new CautionDialog(PkgInfoActivity.this, R.string.caution_root_title, R.string.caution_root_content);
                                        PkgInfoActivity.this.cautionDialog.show();
                                    }
                                }

                                @Override
                                public void onNegativeClick() {
                                    PkgInfoActivity.this.confirmDialog.dismiss();
                                }
                            });
                            PkgInfoActivity.this.confirmDialog.show();
                        }
                        @Override
                        public void onNegativeClick() {
                            confirmDialog.dismiss();
                            PkgInfoActivity.this.confirmDialog = new ConfirmDialog(PkgInfoActivity.this, R.string.root_access_title, R.string.root_access_content);
                            PkgInfoActivity.this.confirmDialog.setDialogLisitener(new ConfirmDialogListener() {
                                @Override
                                public void onPositiveClick() {
                                    PkgInfoActivity.this.confirmDialog.dismiss();
                                    if (RootUtil.rootAccess()) {
                                        Util.startServiceDisalber(PkgInfoActivity.this,selected,false);
                                        isPerformingDisabler=true;
                                    } else {
                                        PkgInfoActivity.this.cautionDialog = new CautionDialog(PkgInfoActivity.this, R.string.caution_root_title, R.string.caution_root_content);
                                        PkgInfoActivity.this.cautionDialog.show();
                                    }
                                }

                                @Override
                                public void onNegativeClick() {
                                    PkgInfoActivity.this.confirmDialog.dismiss();
                                }
                            });
                            PkgInfoActivity.this.confirmDialog.show();
                        }
                    });
                    confirmDialog.show();
                }
                else if(view==fabUninstall){
                    // Packages whose type string equals the userpkg resource are uninstalled
                    // through Util.unInstallPacakage without root; every other type goes through a
                    // delete confirmation, a root confirmation and root removal.
                    if(data.getPackageType().equals(getString(R.string.userpkg))) {
                        Util.unInstallPacakage(PkgInfoActivity.this, data.getPackageName());
                    }
                    else {
                        confirmDialog=new ConfirmDialog(PkgInfoActivity.this,R.string.delete_title, R.string.delete_content);
                        confirmDialog.setDialogLisitener(new ConfirmDialogListener() {
                            @Override
                            public void onPositiveClick() {
                                if(data!= null) {
                                    confirmDialog=new ConfirmDialog(PkgInfoActivity.this,R.string.root_access_title, R.string.root_access_content);
                                    confirmDialog.setDialogLisitener(new ConfirmDialogListener() {
                                        @Override
                                        public void onPositiveClick() {
                                            if(RootUtil.rootAccess()) {
                                                // Keeps the install path up to and including its
                                                // last slash; for example
                                                // "/data/app/com.x-1/base.apk" gives
                                                // "/data/app/com.x-1/".
                                                String requestDir = data.getInstallPath().substring(0, data.getInstallPath().lastIndexOf("/") + 1);
                                                ArrayList<ListInfo> packageList = new ArrayList<>();
                                                ListInfo info = new ListInfo();
                                                info.setPkgName(data.getPackageName());
                                                info.setInstallPath(data.getInstallPath());
                                                packageList.add(info);
                                                // The removal only starts if that directory still
                                                // exists; otherwise a caution with
                                                // uninstall_reboot_error is shown instead.
                                                if (new File(requestDir).exists()) {
                                                    Intent intent = new Intent(PkgInfoActivity.this, ProgressDialog.class);
                                                    // Action code 2, with the root flag and the one-item
                                                    // package list, tells ProgressDialog which job to
                                                    // run.
                                                    intent.putExtra("action",2);
                                                    intent.putExtra("titleId",R.string.fabUninstall);
                                                    intent.putExtra("root",true);
                                                    intent.putExtra("packageList",packageList);
                                                    startActivity(intent);
                                                }
                                                else {
                                                    cautionDialog=new CautionDialog(PkgInfoActivity.this,R.string.fabUninstall, R.string.uninstall_reboot_error);
                                                    cautionDialog.show();
                                                }
                                            }
                                            else {
                                                cautionDialog=new CautionDialog(PkgInfoActivity.this,R.string.caution_root_title, R.string.caution_root_content);
                                                cautionDialog.show();
                                            }
                                            // Dismissed after every outcome: started, missing
                                            // directory, or no root.
                                            confirmDialog.dismiss();
                                        }

                                        @Override
                                        public void onNegativeClick() {
                                            confirmDialog.dismiss();
                                        }
                                    });
                                    confirmDialog.show();
                                }
                            }

                            @Override
                            public void onNegativeClick() {
                                confirmDialog.dismiss();
                            }
                        });
                        confirmDialog.show();
                    }
                }
                // Runs after every branch, so the menu closes even while a dialog it opened is
                // still showing.
                fam.close(true);
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Catches a package that was uninstalled while another screen was in front. finish() does
        // not return early, so the reload check below still runs in the same call.
        if(!Util.isExistApp(this,data.getPackageName())) {
            finish();
            if (callback != null) {
                callback.refreshData(data.getPackageName());
            }
        }
        if(isPerformingDisabler) {
            // Reloads the package by name, hands the new copy to the pages through setDate, and
            // passes it to the callback so the caller's list can update.
            data=Util.getPackage(PkgInfoActivity.this,data.getPackageName(),false);
            mPagerAdapter.setDate(data);
            if (callback != null) {
                callback.refreshData(data);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow (android.R.id.home) closes this screen; other menu items fall
        // through to the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing any dialog still attached to this activity avoids leaking its window when the
        // activity is destroyed.
        if(cautionDialog!=null)cautionDialog.dismiss();
        if(confirmDialog!=null)confirmDialog.dismiss();
        // Each time this screen is destroyed, AdsUtil.onShowAds is called with the application
        // context.
        if(getApplicationContext()!=null) AdsUtil.onShowAds(getApplicationContext());
    }
}
