package com.zensarix.manager.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Stand-in for the device's TabHost (registered for every run in robolectric.properties):
 * Robolectric's own shadow looks the tab widget up through the Activity, which gives null while
 * PkgListFragment builds its view; this one leaves TabHost to the framework, as on a device.
 */
@Implements(TabHost.class)
public class DeviceTabHost extends ShadowViewGroup {
    /** Its TabSpec, left to the framework as well. */
    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
