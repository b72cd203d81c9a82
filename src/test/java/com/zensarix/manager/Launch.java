package com.zensarix.manager;

import com.zensarix.manager.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's start command: starts the app in Robolectric and prints what its screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        CheckIpResponder.start();
        MainActivity main = AppStart.start();
        System.out.println("== " + main.getClass().getSimpleName() + " ==");
        System.out.print(AppStart.screen(main.findViewById(R.id.frame_layout)));
        System.out.println("== Drawer tabs ==");
        System.out.print(AppStart.screen(main.findViewById(R.id.layout_tabItem)));
    }
}
