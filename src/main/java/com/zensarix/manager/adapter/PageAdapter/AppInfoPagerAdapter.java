/*
 * Supplies the three pages of an app's detail screen (usage, package info and permissions), all
 * built from one AppInfo, with tab titles in the same order. The package info page is kept as a
 * RefreshListener, so setDate can push new data into it without recreating the page.
 */
package com.zensarix.manager.adapter.PageAdapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zensarix.manager.R;
import com.zensarix.manager.abstraction.AppInfo;
import com.zensarix.manager.fragment.packageinfo.BasicInfoFragment;
import com.zensarix.manager.fragment.packageinfo.PermissionsInfoFragment;
import com.zensarix.manager.fragment.packageinfo.UsageInfoFragment;
import com.zensarix.manager.listener.RefreshListener;

public class AppInfoPagerAdapter extends FragmentStatePagerAdapter {
    private Context context;
    private AppInfo data;
    private RefreshListener listener;
    /**
     * Title resources indexed by page position; they must stay in step with the cases in getItem
     * and the count of three.
     */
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
                listener = basicInfoFragment;
                return basicInfoFragment;
            case 2:
                return PermissionsInfoFragment.newInstance(data.getPermissions());
            default:
                return null;
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A state-saving pager adapter can return a fragment restored from saved state without
        // calling getItem, so the listener is also taken from whatever instance sits at the
        // package info position.
        Object item = super.instantiateItem(container, position);
        if (position == 1) {
            listener = (RefreshListener) item;
        }
        return item;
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
     * The package info page is refreshed once it has been instantiated; before that only the stored data changes.
     */
    public void setDate(AppInfo data){
        // Stored so that pages getItem builds later start from the new data; usage and permissions
        // pages that already exist keep the data they were created with.
        this.data = data;
        if (listener != null) {
            listener.refreshData(data);
        }
    }
}
