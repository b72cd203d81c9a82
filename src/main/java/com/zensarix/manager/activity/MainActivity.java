/*
 * Runs a tabbed file-manager screen. A side drawer lists tabs, and each TabInfo pairs an icon, a
 * title and a fragment; the frame_layout container shows the fragment of the tab at TabUtil's
 * current position. Tab state lives in TabUtil's list. Most fragment switches go through
 * replaceFragment, which also writes the shown fragment back into the current tab, and drawTab
 * then redraws the drawer rows from that list. onCreate resets the tabs and both clipboards, opens
 * a home tab and may turn it into a browser or FTP server tab, depending on the launch extras.
 */
package com.zensarix.manager.activity;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zensarix.manager.R;
import com.zensarix.manager.abstraction.TabInfo;
import com.zensarix.manager.fragment.SettingsFragment.SettingsFragment;
import com.zensarix.manager.fragment.menuFragments.BrowserFragment;
import com.zensarix.manager.fragment.menuFragments.FtpServerFragment;
import com.zensarix.manager.fragment.menuFragments.HomeFragment;
import com.zensarix.manager.listener.BackKeyListener;
import com.zensarix.manager.util.AdsUtil;
import com.zensarix.manager.util.ClipboardUtil;
import com.zensarix.manager.util.GdriveClipboardUtil;
import com.zensarix.manager.util.TabUtil;
import com.zensarix.manager.util.Util;
import com.zensarix.manager.util.notification.NotificationUtil;

import java.io.File;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {
    public static int layoutOption = 1;
    private Toolbar toolbar;
    private TextView btn_openSettings, btn_gotoHome, btn_exit;
    private Button btn_addTab, btn_closeAll;
    private LinearLayout layout_tabItem;
    private FragmentManager fragmentManager;
    private DrawerLayout drawer;
    /**
     * Time in milliseconds of the last back press that reached the double-press check; it starts
     * at 0, so the first such press always shows the toast.
     */
    private long mBackPressed;
    /**
     * Fragments register this through setOnBackListener to take over the back key; while it is
     * set, onBackPressed forwards the back key to it instead of running the double-press exit.
     */
    private BackKeyListener mCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AdsUtil.validatePurchase(getApplicationContext());
        AdsUtil.initMobileAds(getApplicationContext());

        // Matching is by substring and in a fixed order, so a value containing "ko" maps to Korean
        // even if it also contains one of the later keys; any other value leaves the device locale
        // unchanged.
        String languagePref = Util.getStringPreferences(this, "key_language");
        Locale locale = null;
        if(languagePref.contains("ko")) {
            locale = Locale.KOREAN;
        } else if(languagePref.contains("en")) {
            locale = Locale.US;
        } else if(languagePref.contains("rcn")) {
            locale = Locale.CHINA;
        } else if(languagePref.contains("rtw")) {
            locale = Locale.TAIWAN;
        }
        // The locale is written into the base context's resources before setContentView, so the
        // layout inflated below and the later getString calls already resolve strings in the
        // chosen language.
        if(locale!=null) {
            Configuration config = new Configuration();
            config.setLocale(locale);
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            onConfigurationChanged(config);
        }


        setContentView(R.layout.activity_main);

        layout_tabItem = (LinearLayout)findViewById(R.id.layout_tabItem);
            btn_addTab = (Button)findViewById(R.id.btn_addTab);
            btn_closeAll = (Button)findViewById(R.id.btn_closeall);
        btn_exit = (TextView)findViewById(R.id.btn_exit);
        btn_gotoHome = (TextView)findViewById(R.id.btn_gotoHome);
        btn_openSettings = (TextView)findViewById(R.id.btn_openSettings);
        // Each button gets its own listener instance from btnListener, and all of them dispatch on
        // the clicked view's id.
        btn_addTab.setOnClickListener(btnListener());
        btn_closeAll.setOnClickListener(btnListener());
        btn_gotoHome.setOnClickListener(btnListener());
        btn_openSettings.setOnClickListener(btnListener());
        btn_exit.setOnClickListener(btnListener());

        //툴바 설정
        toolbar = findViewById(R.id.toolbar);
        drawer = findViewById(R.id.main_drawer);
        setSupportActionBar(toolbar);
        if(getSupportActionBar()!=null)
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this,drawer,toolbar,0,0
        );

        // Registering the toggle and calling syncState links the toolbar's navigation icon to the
        // drawer's open or closed state.
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        //TabUtil, ClipUtil 초기화
        if(TabUtil.getData()!=null) {
            for(int i = 0 ; i<TabUtil.getData().size(); i++) {
                TabUtil.getData(i).getTabFragment().onDestroy();
            }
            TabUtil.clear();
        }
        if(!ClipboardUtil.getData().isEmpty()) {
            ClipboardUtil.clear();
        }

        if(!GdriveClipboardUtil.getData().isEmpty()) {
            GdriveClipboardUtil.clear();
        }

        //기본적으로 호출할 프레그먼트
        fragmentManager = getSupportFragmentManager();
        TabInfo t = new TabInfo();
        t.setTabIcon(getDrawable(R.drawable.ic_home));
        t.setTabTitle(getString(R.string.homeTitle));
        t.setTabFragment(HomeFragment.newInstance());
        TabUtil.add(t);
        // The first tab is committed directly rather than through replaceFragment, because
        // TabUtil's position is only valid once this tab has been added.
        TabUtil.setPosition(0);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.frame_layout, t.getTabFragment());
        transaction.commitAllowingStateLoss();
        drawTab();

        Bundle extras = getIntent().getExtras();
        if(extras!=null) {
            String folderPath = extras.getString("folderPath");
            if(folderPath!=null) {
                File f = new File(folderPath);
                if(f.exists() && f.isDirectory()) {
                    // 0: browser, 1: root, 2: sd card
                    int option = folderPath.contains(Util.rootPath) ? 1 : 0;
                    if(Util.isSdPath(folderPath) && folderPath.contains(Util.getSdPath())) {
                        option = 2;
                    }
                    Fragment browserFragment = BrowserFragment.newInstance(option, folderPath);
                    TabUtil.getData().get(TabUtil.getPosition()).setTabFragment(browserFragment);
                    replaceFragment(browserFragment, true);
                }
                // The notification is dismissed whenever a folderPath extra is present, even when
                // the path is not an existing directory and no browser tab opens.
                NotificationUtil.dismissNotification();
            } else {
                // Any launch that has extras but no folderPath turns the home tab into the FTP
                // server tab. drawTab(int) then refreshes only that tab's row instead of
                // rebuilding the list.
                TabUtil.getData().get(TabUtil.getPosition()).setTabTitle(getString(R.string.ftpServerButton));
                TabUtil.getData().get(TabUtil.getPosition()).setTabFragment(FtpServerFragment.newInstance());
                TabUtil.getData().get(TabUtil.getPosition()).setTabIcon(getDrawable(R.drawable.ic_ftp));
                replaceFragment(TabUtil.getData().get(TabUtil.getPosition()).getTabFragment(), true);
                drawTab(TabUtil.getPosition());
            }
        }

        Thread th_deleteCache = new Thread(new Runnable() {   // 캐시 지우기 스레드
            @Override
            public void run() {
                deleteCache(getApplicationContext().getCacheDir());
            }
        });
        // As a daemon thread, the cache cleanup does not keep the process alive if the activity
        // finishes before it completes.
        th_deleteCache.setDaemon(true);
        th_deleteCache.start();

    }

    /**
     * Builds the shared click handler for the drawer buttons. Add Tab and Close All change the
     * number of tabs; Go Home and Settings only swap the fragment, icon and title of the current
     * tab.
     */
    private View.OnClickListener btnListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_addTab :
                        HomeFragment home = HomeFragment.newInstance();
                        TabInfo t = new TabInfo();
                        t.setTabIcon(getDrawable(R.drawable.ic_home));
                        t.setTabTitle(getString(R.string.homeTitle));
                        t.setTabFragment(home);
                        TabUtil.add(t);
                        // The new tab is appended and selected: with two tabs open, size becomes 3
                        // and the position becomes 2.
                        TabUtil.setPosition(TabUtil.size()-1);
                        replaceFragment(TabUtil.getData().get(TabUtil.getPosition()).getTabFragment(), true);
                        drawTab();
                        drawer.closeDrawer(Gravity.START);
                        btn_closeAll.setVisibility(View.VISIBLE);
                        drawer.closeDrawer(Gravity.START);
                        break;
                    case R.id.btn_closeall :

                        // Close All destroys every fragment, clears the list and starts over with
                        // a single home tab at position 0; with only one tab left, the Close All
                        // button is hidden.
                        for(int i = 0 ; i <TabUtil.size() ; i++) {
                            TabUtil.getData(i).getTabFragment().onDestroy();
                        }
                        TabUtil.clear();
                        TabInfo t2 = new TabInfo();
                        t2.setTabIcon(getDrawable(R.drawable.ic_home));
                        t2.setTabTitle(getString(R.string.homeTitle));
                        t2.setTabFragment(HomeFragment.newInstance());
                        TabUtil.add(t2);
                        TabUtil.setPosition(0);
                        replaceFragment(t2.getTabFragment(), true);
                        drawer.closeDrawer(Gravity.START);
                        drawTab();
                        btn_closeAll.setVisibility(View.GONE);
                        break;
                    // Go Home and Settings reuse the current tab's slot, so the tab count and the
                    // position stay the same.
                    case R.id.btn_gotoHome:
                        TabUtil.getData().get(TabUtil.getPosition()).setTabFragment(HomeFragment.newInstance());
                        TabUtil.getData().get(TabUtil.getPosition()).setTabIcon(getDrawable(R.drawable.ic_home));
                        TabUtil.getData().get(TabUtil.getPosition()).setTabTitle(getString(R.string.homeTitle));
                        drawer.closeDrawer(Gravity.START);
                        replaceFragment(TabUtil.getData(TabUtil.getPosition()).getTabFragment(), true);
                        drawTab();
                        break;
                    case R.id.btn_openSettings:
                        TabUtil.getData().get(TabUtil.getPosition()).setTabFragment(SettingsFragment.newInstance());
                        TabUtil.getData().get(TabUtil.getPosition()).setTabIcon(getDrawable(R.drawable.ic_settings_black));
                        TabUtil.getData().get(TabUtil.getPosition()).setTabTitle(getString(R.string.settingTab));
                        drawer.closeDrawer(Gravity.START);
                        replaceFragment(TabUtil.getData(TabUtil.getPosition()).getTabFragment(), true);
                        drawTab();
                        break;

                    case R.id.btn_exit :
                        finish();
                        break;

                    default: break;
                }
            }
        };
    }

    /**
     * Deletes every regular file under dir, recursing into subfolders, but leaves the folders
     * themselves in place. listFiles returns null for an unreadable path or a non-directory, and
     * that branch is skipped.
     */
    private void deleteCache(File dir) {    // 재귀 함수로 캐시를 삭제

        File[] arr = dir.listFiles();
        if (arr != null) {
            for (int i = 0; i < arr.length; ++i) {
                if (arr[i].isFile()) {
                    arr[i].delete();
                } else if (arr[i].isDirectory()) {
                    deleteCache(arr[i]);
                }
            }
        }
    }

    /**
     * Rebuilds every drawer row from TabUtil's list, removing the old views first, so the rows
     * stay aligned with the list after any add, remove or replacement.
     */
    public void drawTab() {
        if(layout_tabItem != null) {
            layout_tabItem.removeAllViews();
        }

        if(TabUtil.getData() != null) {
            for(int i = 0 ; i <TabUtil.getData().size() ; i++ ){
                // Each row's listeners capture their index at build time. This stays correct only
                // because every removal calls drawTab again and rebuilds all the rows.
                final int index = i;
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
                );
                layoutParams.setMargins( 5, 0, 5, 16);
                View v = getLayoutInflater().inflate(R.layout.item_tablist, null);

                LinearLayout layout_tabListMain = (LinearLayout) v.findViewById(R.id.layout_tabListMain);
                ImageView imageView_tabLogo = v.findViewById(R.id.imageView_tabLogo);
                TextView textView_content = (TextView) v.findViewById(R.id.textView_content);
                ImageView btn_delete = v.findViewById(R.id.btn_delete);

                btn_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The size check keeps a stale index from removing an entry that no longer
                        // exists.
                        if(TabUtil.size() > index) {
                            TabUtil.getData(index).getTabFragment().onDestroy();
                            TabUtil.remove(index);
                        }

                        // Removing the last tab immediately adds a fresh home tab, so the list is
                        // never left empty; dropping to one tab hides Close All.
                        if(TabUtil.size() == 0) {
                            TabInfo t = new TabInfo();
                            HomeFragment home = HomeFragment.newInstance();
                            t.setTabIcon(getDrawable(R.drawable.ic_home));
                            t.setTabTitle(getString(R.string.homeTitle));
                            t.setTabFragment(home);
                            TabUtil.add(t);
                        } else if(TabUtil.size() == 1) {
                            btn_closeAll.setVisibility(View.GONE);
                        }

                        // Selection moves to the left-hand neighbour. With tabs [A,B,C], deleting
                        // index 1 selects A at 0; deleting index 0 selects the former B, which is
                        // now at 0.
                        if((index-1) > -1) {
                            TabUtil.setPosition(index-1);
                        } else {
                            TabUtil.setPosition(0);
                        }

                        replaceFragment(TabUtil.getData().get(TabUtil.getPosition()).getTabFragment(), true);
                        drawTab();

                    }
                });
                layout_tabListMain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Selecting a row only switches the shown fragment; the row list itself is
                        // not redrawn.
                        TabUtil.setPosition(index);
                        replaceFragment(TabUtil.getData().get(index).getTabFragment(), true);
                        drawer.closeDrawer(Gravity.START);
                    }
                });

                imageView_tabLogo.setImageDrawable(TabUtil.getData().get(i).getTabIcon());
                textView_content.setText(TabUtil.getData().get(i).getTabTitle());
                v.setLayoutParams(layoutParams);
                layout_tabItem.addView(v);
            }
        }
    }

    /**
     * Updates only the icon and title of the current tab's row, for cases where one tab changed
     * and the list order did not.
     */
    public void drawTab(int index) {
        if(layout_tabItem!=null) {
            if(layout_tabItem.getChildCount() > index) {
                View v = layout_tabItem.getChildAt(TabUtil.getPosition());

                ImageView imageView_tabLogo = v.findViewById(R.id.imageView_tabLogo);
                TextView textView_content = (TextView) v.findViewById(R.id.textView_content);

                imageView_tabLogo.setImageDrawable(TabUtil.getData().get(TabUtil.getPosition()).getTabIcon());
                textView_content.setText(TabUtil.getData().get(TabUtil.getPosition()).getTabTitle());
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NotificationUtil.dismissNotification();

        //TabUtil, ClipUtil 초기화
        if(TabUtil.getData() != null) {
            for(int i = 0 ; i<TabUtil.getData().size(); i++) {
                TabUtil.getData(i).getTabFragment().onDestroy();
            }
            TabUtil.clear();
        }
        if(!ClipboardUtil.getData().isEmpty()) {
            ClipboardUtil.clear();
        }

        if(!GdriveClipboardUtil.getData().isEmpty()) {
            GdriveClipboardUtil.clear();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // Back handling runs in order: an open drawer closes first, then a registered listener
        // gets the key, and otherwise the press counts toward the double-press exit.
        if(drawer!=null) {
            if(drawer.isDrawerOpen(Gravity.START)) {
                drawer.closeDrawer(Gravity.START);
                return;
            }
        }
        if(mCallback!=null) {
            mCallback.onBack();
        } else {
            // The activity finishes only when the previous press was less than 2000 ms ago. For
            // example, presses at t and t+1500 exit, while presses at t and t+2500 show the toast
            // twice. The timestamp updates after every press.
            if(mBackPressed + 2000 > System.currentTimeMillis()) {
                finish();
            } else {
                Toast.makeText(getBaseContext(), R.string.doubletab, Toast.LENGTH_SHORT).show();
            }
            mBackPressed = System.currentTimeMillis();
        }
    }

    /**
     * Passing null does more than unregister the listener. It removes the current tab and appends
     * a home tab at the end, so with [A,B,C] at position 1 the list becomes [A,C,Home] at position
     * 2, and the tab order shifts.
     */
    public void setOnBackListener(BackKeyListener callback) {
        mCallback = callback;
        if(mCallback == null) {
            TabUtil.remove(TabUtil.getPosition());
            TabInfo t = new TabInfo();
            t.setTabIcon(getDrawable(R.drawable.ic_home));
            t.setTabTitle(getString(R.string.homeTitle));
            t.setTabFragment(HomeFragment.newInstance());
            TabUtil.add(t);
            TabUtil.setPosition(TabUtil.size()-1);
            replaceFragment(TabUtil.getData().get(TabUtil.getPosition()).getTabFragment(), true);
            drawTab();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 0 is treated as a pair of permission results; the toast appears if either
        // of the first two was denied, and shorter result arrays are ignored.
        if(requestCode==0 && grantResults.length > 1) {
            if(grantResults[0]!=PackageManager.PERMISSION_GRANTED || grantResults[1]!=PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "You dont have required permissions", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shows the fragment in frame_layout, fading it in when anim is true. commitAllowingStateLoss
     * lets this run after the activity's state has been saved without throwing, at the cost of the
     * change possibly not surviving a state restore.
     */
    public void replaceFragment(Fragment fragment, boolean anim) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if(anim) {
            ft.setCustomAnimations(android.R.anim.fade_in,0);
        }
        ft.replace(R.id.frame_layout, fragment);
        ft.commitAllowingStateLoss();
        // The replaced fragment's back listener goes with it; the new one registers in onResume.
        mCallback = null;
        // Storing the fragment in the current tab makes it the one shown again when that tab is
        // reselected from the drawer. mCallback is assigned directly rather than through
        // setOnBackListener, so no tab is removed here.
        TabUtil.getData().get(TabUtil.getPosition()).setTabFragment(fragment);
    }
}
