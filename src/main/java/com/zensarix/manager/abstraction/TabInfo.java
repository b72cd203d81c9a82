package com.zensarix.manager.abstraction;

import android.graphics.drawable.Drawable;

import androidx.fragment.app.Fragment;

/**
 * One drawer tab: the fragment it shows, its icon and its title. Plain holder, not Parcelable.
 */
public class TabInfo {
    private Fragment tabFragment;
    private Drawable tabIcon;
    private String tabTitle;

    public TabInfo() {
        super();
    }

    public Fragment getTabFragment() {
        return tabFragment;
    }

    public void setTabFragment(Fragment tabFragment) {
        this.tabFragment = tabFragment;
    }

    public Drawable getTabIcon() {
        return tabIcon;
    }

    public void setTabIcon(Drawable tabIcon) {
        this.tabIcon = tabIcon;
    }

    public String getTabTitle() {
        return tabTitle;
    }

    public void setTabTitle(String tabTitle) {
        this.tabTitle = tabTitle;
    }
}
