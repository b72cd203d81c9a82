/*
 * Supplies the four system-information pages to a ViewPager. The pager asks getCount for the
 * number of pages, getItem for a page's fragment and getPageTitle for its tab text. All three
 * depend on the same position index.
 */
package com.zensarix.manager.adapter.PageAdapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zensarix.manager.R;
import com.zensarix.manager.fragment.systeminfo.FirmwareInfoFragment;
import com.zensarix.manager.fragment.systeminfo.GeneralInfoFragment;
import com.zensarix.manager.fragment.systeminfo.HardwareInfoFragment;
import com.zensarix.manager.fragment.systeminfo.MonitorInfoFragment;

/**
 * Four tabs in a fixed order: general, hardware, firmware, monitor. mTabTitle, getItem and
 * getCount must stay aligned by index.
 */
public class SystemInfoPageAdapter extends FragmentStatePagerAdapter {
    private Context context;
    private int[] mTabTitle = new int[] {R.string.systeminfo_general, R.string.systeminfo_hardware,
            R.string.systeminfo_firmware, R.string.systeminfo_monitor};

    public SystemInfoPageAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        // Builds a new fragment each time it is called. FragmentStatePagerAdapter calls it only
        // when it needs a page it does not hold.
        switch (position) {
            case 0:
                return GeneralInfoFragment.newInstance();
            case 1:
                return HardwareInfoFragment.newInstance();
            case 2:
                return FirmwareInfoFragment.newInstance();
            case 3:
                return MonitorInfoFragment.newInstance();
            default:
                // Positions outside 0 to 3 land here; getCount returns 4, which keeps the pager
                // inside that range.
                return null;
        }
    }

    @Override
    public int getCount() {
        // The page count comes from the titles array, so a new tab needs a title here and a case
        // in getItem.
        return mTabTitle.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Resolves the string resource through the context given to the constructor.
        return context.getString(mTabTitle[position]);
    }
}
