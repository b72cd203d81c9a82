/*
 * Shows details of an APK file named by the "apkPath" intent extra and offers sharing, normal
 * install, root-based system install and removal through a floating action menu. onCreate parses
 * the file with Util.getApk; on success the resulting AppInfo and the path feed a FilePagerAdapter
 * whose pages stay in step with the tab bar, and on failure a caution dialog closes the screen.
 * One click listener factory dispatches the four buttons by comparing the clicked view against the
 * button fields. onResume closes the activity once the file is gone or once a removal has been
 * launched, which the reqFinish flag records.
 */
package com.zensarix.manager.activity;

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
import com.zensarix.manager.adapter.PageAdapter.FilePagerAdapter;
import com.zensarix.manager.dialog.CautionDialog;
import com.zensarix.manager.dialog.ConfirmDialog;
import com.zensarix.manager.dialog.ProgressDialog;
import com.zensarix.manager.dialog.RootProgressDialog;
import com.zensarix.manager.listener.ConfirmDialogListener;
import com.zensarix.manager.util.AdsUtil;
import com.zensarix.manager.util.Util;
import com.zensarix.manager.util.root.RootUtil;

import java.util.ArrayList;

public class ApkInfoActivity extends AppCompatActivity
{
    private FloatingActionMenu fam;
    private FloatingActionButton fabInstallN, fabInstallS, fabRemove, fabShare;
    /**
     * Parsed APK details; stays null when the path is missing or parsing fails.
     */
    private AppInfo data;
    private String apkPath;
    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private FilePagerAdapter mPagerAdapter;
    /**
     * Set after the removal screen is started, so that coming back to this activity closes it in
     * onResume.
     */
    private boolean reqFinish = false;
    private RootProgressDialog dig;
    /**
     * Reused for every confirmation prompt; each prompt replaces the previous reference, so
     * listeners dismiss whatever dialog the field holds at the moment they run.
     */
    private ConfirmDialog confirmDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apkinfo);
        apkPath = getIntent().getExtras().getString("apkPath");
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        CollapsingToolbarLayout collapsingToolbar =  findViewById(R.id.collapse_layout);
        collapsingToolbar.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        collapsingToolbar.setExpandedTitleGravity(Gravity.CENTER_HORIZONTAL);
        collapsingToolbar.setExpandedTitleTextAppearance(R.style.TitleText);
        collapsingToolbar.setExpandedTitleMarginTop(250);
        ImageView apkLogo = findViewById(R.id.apklogo);
        fam = findViewById(R.id.fab_menu_apkinfo);
        fabInstallN =  findViewById(R.id.installasnormal);
        fabInstallS =  findViewById(R.id.installassystem);
        fabShare =  findViewById(R.id.apkshare);
        fabRemove =  findViewById(R.id.fileremove);
        mTabLayout = findViewById(R.id.tabs);
        mViewPager = findViewById(R.id.viewpager);
        mTabLayout.setupWithViewPager(mViewPager);
        // Selecting a tab moves the pager; the page change listener added after the adapter moves
        // the tabs the other way.
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mViewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        fam.setClosedOnTouchOutside(true);
        fabRemove.setOnClickListener(onClickButton());
        fabInstallN.setOnClickListener(onClickButton());
        fabInstallS.setOnClickListener(onClickButton());
        fabShare.setOnClickListener(onClickButton());

        // With no path nothing is loaded, and the check in onResume then finishes the activity.
        if (apkPath != null) {

            data = Util.getApk(this, apkPath);

            if (data != null) {

                setTitle(data.getAppName());
                Glide.with(this).load(data.getDrawableIcon()).into(apkLogo);
                mPagerAdapter = new FilePagerAdapter(this, getSupportFragmentManager(), data,
                        apkPath);
                mViewPager.setAdapter(mPagerAdapter);
                // Opens on the second page rather than the first.
                mViewPager.setCurrentItem(1);
                mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));

            } else {

                // Parsing failed: the only way out of this dialog is its positive button, which
                // also closes the activity, while the negative handler does nothing.
                final CautionDialog dig = new CautionDialog(ApkInfoActivity.this, R.string.error, R.string.parsingerror);
                dig.setDialogLisitener(new ConfirmDialogListener() {
                    @Override
                    public void onPositiveClick() {
                        dig.dismiss();
                        finish();
                    }
                    @Override
                    public void onNegativeClick() {

                    }
                });
                // No app name is available, so the title is left empty.
                setTitle("");
                dig.show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Derives the parent directory from the last slash, e.g. "/sdcard/Download/a.apk" gives
        // "/sdcard/Download", and closes the screen when Util.isExistFile reports the file
        // missing, such as after it was deleted while this screen was in the background.
        if (apkPath == null || !Util.isExistFile(apkPath, apkPath.substring(0, apkPath.lastIndexOf("/"))))
            finish();

        // Set once a removal was started, so returning from the progress screen ends this one.
        if (reqFinish)
            finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the dialog references held by the activity.
        if (confirmDialog != null)
            confirmDialog = null;
        if (dig != null)
            dig = null;
        // Hands the application context to AdsUtil.onShowAds, since this activity itself is being
        // destroyed.
        if (getApplicationContext() != null)
            AdsUtil.onShowAds(getApplicationContext());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow simply closes this screen.
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Builds a new listener on each call; every button gets its own instance, but all share this
     * dispatch on view identity, so a view matching none of the four buttons does nothing.
     */
    private View.OnClickListener onClickButton() {

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (v == fabShare) {
                    Util.shareFile(ApkInfoActivity.this, apkPath);
                } else
                if (v == fabInstallN) {
                    Util.installPackage(ApkInfoActivity.this, apkPath);
                } else
                if (v == fabInstallS) {
                    // System install asks for confirmation first and checks for root only after
                    // the user agrees.
                    confirmDialog = new ConfirmDialog(ApkInfoActivity.this, R.string.root_access_title,
                            R.string.root_access_content);
                    confirmDialog.setDialogLisitener(new ConfirmDialogListener()
                    {
                        @Override
                        public void onPositiveClick() {
                            // With root, a RootProgressDialog receives both the APK path and the
                            // parsed package name; without it, a caution dialog is shown instead.
                            // Either way the confirmation is dismissed afterwards.
                            if (RootUtil.rootAccess()) {
                                dig = new RootProgressDialog(ApkInfoActivity.this, apkPath, data.getPackageName());
                                dig.show();
                            } else
                                new CautionDialog(ApkInfoActivity.this, R.string.caution_root_title, R.string.caution_root_content).show();
                            confirmDialog.dismiss();
                        }
                        @Override
                        public void onNegativeClick() {
                            confirmDialog.dismiss();
                        }
                    });
                    confirmDialog.show();
                } else
                if (v == fabRemove) {
                    confirmDialog = new ConfirmDialog(ApkInfoActivity.this, R.string.delete_title,
                            R.string.delete_content);
                    confirmDialog.setDialogLisitener(new ConfirmDialogListener()
                    {
                        @Override
                        public void onPositiveClick()
                        {
                            // Dismissed before the field is reassigned below, because once the
                            // second dialog takes its place this one can no longer be reached.
                            confirmDialog.dismiss();
                            final ArrayList<String> selected = new ArrayList<>();
                            // Removing from the SD card needs a granted tree URI
                            if (Util.isSdPath(apkPath) && Util.getStringPreferences(ApkInfoActivity.this, "key_treeuri").isEmpty())
                            {
                                // Stops here without deleting anything; the confirmation has
                                // already closed.
                                Util.showToast(ApkInfoActivity.this, getString(R.string.writeexternal_error_allow));
                                return;
                            }
                            // Removal takes a list, so the single APK path is wrapped in one.
                            selected.add(apkPath);

                            if (!selected.isEmpty())
                            {
                                // A second confirmation with the same title and text must be
                                // accepted before removal starts.
                                confirmDialog = new ConfirmDialog(ApkInfoActivity.this,
                                        R.string.delete_title, R.string.delete_content);

                                confirmDialog.setDialogLisitener(new ConfirmDialogListener()
                                {
                                    @Override
                                    public void onPositiveClick() {

                                        // Removal runs in the ProgressDialog activity, which
                                        // receives the path list, an action code of 2 and the
                                        // title resource to show.
                                        final Intent progress = new Intent(ApkInfoActivity.this, ProgressDialog.class);
                                        progress.putExtra("multiSelected", selected);
                                        progress.putExtra("action", 2);
                                        progress.putExtra("titleId", R.string.Removing_title);
                                        startActivity(progress);
                                        // Marks this screen for closing when it resumes, since the
                                        // file it describes is being removed.
                                        reqFinish = true;
                                        confirmDialog.dismiss();
                                    }

                                    @Override
                                    public void onNegativeClick() {
                                        confirmDialog.dismiss();
                                    }
                                });
                                confirmDialog.show();
                            } else
                                Util.showToast(ApkInfoActivity.this, getString(R.string.notselectitem));
                        }

                        @Override
                        public void onNegativeClick() {
                            confirmDialog.dismiss();
                        }
                    });
                    confirmDialog.show();
                }
            }
        };
        return listener;
    }
}
