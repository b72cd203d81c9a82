/*
 * Shows device information in tabbed pages from SystemInfoPageAdapter under a collapsing toolbar.
 * The header uses the launcher icon, and the title is the Settings.Secure value stored under
 * "bluetooth_name". Tabs and pages are kept in step in both directions. Destroying the screen
 * calls AdsUtil.onShowAds.
 */
package com.zensarix.manager.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.zensarix.manager.R;
import com.zensarix.manager.adapter.PageAdapter.SystemInfoPageAdapter;
import com.zensarix.manager.util.AdsUtil;

/**
 * Suppresses the lint warning about reading hardware identifiers, which applies here because the
 * title is read from Settings.Secure.
 */
@SuppressLint("HardwareIds")
public class SystemInfoActivity extends AppCompatActivity {
    private ImageView logo_system;
    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private SystemInfoPageAdapter mPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_systeminfo);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        logo_system =  findViewById(R.id.logo_system);
        logo_system.setImageResource(R.mipmap.ic_launcher_neuron_round);
        // The device's stored "bluetooth_name" setting, read from the secure settings table
        // through the content resolver, becomes the toolbar title.
        setTitle(Settings.Secure.getString(getContentResolver(), "bluetooth_name"));

        CollapsingToolbarLayout appBarLayout=findViewById(R.id.toolbar_layout);
        appBarLayout.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        appBarLayout.setExpandedTitleGravity(Gravity.CENTER_HORIZONTAL);
        appBarLayout.setExpandedTitleTextAppearance(R.style.TitleText);
        // Same 250-pixel expanded-title margin and centered styling as the package info screen, so
        // both headers look alike.
        appBarLayout.setExpandedTitleMarginTop(250);

        mTabLayout = findViewById(R.id.tabs);
        mViewPager = findViewById(R.id.viewpager);
        // setupWithViewPager fills the tabs from the adapter's page titles; the two listeners
        // below keep swipes and tab taps in step.
        mTabLayout.setupWithViewPager(mViewPager);
        mPagerAdapter = new SystemInfoPageAdapter(this,getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        // Opens on the first page, unlike the package screen, which starts on index 1.
        mViewPager.setCurrentItem(0);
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
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow (android.R.id.home) finishes this screen; other items fall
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
        // Each time this screen is destroyed, AdsUtil.onShowAds is called with the application
        // context, as the package screen does.
        if(getApplicationContext()!=null) AdsUtil.onShowAds(getApplicationContext());
    }

    @Override
    protected void onResume() {
        // Only calls through to the superclass; the pages are not refreshed when the screen
        // returns to the front.
        super.onResume();
    }
}
