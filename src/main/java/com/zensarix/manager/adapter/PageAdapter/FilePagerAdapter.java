/*
 * Supplies the two pages of a file's screen: a detail page built from the file path and an APK
 * info page built from the AppInfo, with tab titles in that order.
 */
package com.zensarix.manager.adapter.PageAdapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zensarix.manager.R;
import com.zensarix.manager.abstraction.AppInfo;
import com.zensarix.manager.fragment.apkinfo.ApkInfoFragment;
import com.zensarix.manager.fragment.apkinfo.FileDetailFragment;

public class FilePagerAdapter extends FragmentStatePagerAdapter {
    private Context context;
    private AppInfo data;
    private String filePath;
    /**
     * Titles indexed by page position; they follow the cases in getItem and the count of two.
     */
    private int[] mTabTitle = new int[] {R.string.detail, R.string.apkinfomation};

    public FilePagerAdapter(Context context, FragmentManager fm, AppInfo info, String filePath) {
        super(fm);
        this.context = context;
        this.data = info;
        this.filePath = filePath;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return FileDetailFragment.newInstance(filePath);
            case 1:
                return ApkInfoFragment.newInstance(data);
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(mTabTitle[position]);
    }
}
