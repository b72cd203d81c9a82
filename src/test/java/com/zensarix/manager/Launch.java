package com.zensarix.manager;

import com.zensarix.manager.activity.MainActivity;
import com.zensarix.manager.drive.LocalDriveServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The README's start command: starts the app in Robolectric and prints what its screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        CheckIpResponder.start();
        // The Drive server stand-in, keeping its files in target/drive; the app's Drive calls go there.
        LocalDriveServer drive = new LocalDriveServer(new File("target/drive"));
        System.setProperty("drive.rootUrl", drive.url());
        MainActivity main = AppStart.start();
        System.out.println("== " + main.getClass().getSimpleName() + " ==");
        System.out.print(AppStart.screen(main.findViewById(R.id.frame_layout)));
        System.out.println("== Drawer tabs ==");
        System.out.print(AppStart.screen(main.findViewById(R.id.layout_tabItem)));
        drive.stop();
    }
}
