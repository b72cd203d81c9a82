package com.zensarix.manager;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * TabHost as on a device: Robolectric's own shadow looks the tab widget up through the Activity,
 * which gives null while PkgListFragment builds its view.
 */
@Implements(TabHost.class)
public class DeviceTabHost extends ShadowViewGroup {
    /** Its TabSpec, left to the framework as well. */
    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
