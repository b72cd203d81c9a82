package com.zensarix.manager.adapter.PageAdapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zensarix.manager.R;
import com.zensarix.manager.abstraction.AppInfo;
import com.zensarix.manager.fragment.packageinfo.BasicInfoFragment;
import com.zensarix.manager.fragment.packageinfo.PermissionsInfoFragment;
import com.zensarix.manager.fragment.packageinfo.UsageInfoFragment;
import com.zensarix.manager.listener.RefreshListener;

/**
 * Three tabs in a fixed order: usage, package info, permissions. mTabTitle, getItem and getCount
 * must stay aligned by index.
 */
public class AppInfoPagerAdapter extends FragmentStatePagerAdapter {
    private Context context;
    private AppInfo data;
    private RefreshListener listener;
    private int[] mTabTitle = new int[] {R.string.usage, R.string.packageinfo, R.string.permissions};

    public AppInfoPagerAdapter(Context context, FragmentManager fm, AppInfo info) {
        super(fm);
        this.context = context;
        this.data = info;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return UsageInfoFragment.newInstance(data.getPackageName());
            case 1:
                BasicInfoFragment basicInfoFragment = BasicInfoFragment.newInstance(data);
                // Only the package info page is kept as the listener. setDate refreshes that page
                // alone; the other pages keep the data they were created with.
                listener = basicInfoFragment;
                return basicInfoFragment;
            case 2:
                return PermissionsInfoFragment.newInstance(data.getPermissions());
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(mTabTitle[position]);
    }

    /**
     * getItem(1) must have run before this is called, since listener is only set there.
     */
    public void setDate(AppInfo data){
        this.data = data;
        listener.refreshData(data);
    }
}
