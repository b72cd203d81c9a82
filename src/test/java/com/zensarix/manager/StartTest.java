/*
 * Drives the app from its start under Robolectric. The first test checks the preferences found
 * after start, the Home screen, the drawer's add-tab, settings and close-all buttons, and a back
 * press that exits only on the second try. The second test builds MainActivity with a folderPath
 * extra and expects a browser tab. Each click is followed by idling the main looper so the posted
 * fragment work has run before the assertions.
 */
package com.zensarix.manager;

import static com.zensarix.manager.AppStart.current;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import com.zensarix.manager.activity.MainActivity;
import com.zensarix.manager.fragment.SettingsFragment.SettingsFragment;
import com.zensarix.manager.fragment.menuFragments.BrowserFragment;
import com.zensarix.manager.fragment.menuFragments.HomeFragment;
import com.zensarix.manager.util.TabUtil;
import com.zensarix.manager.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherSeedsPreferencesThenMainShowsHomeAndDrawerWorks() {
        MainActivity main = AppStart.start();
        // Right after start these read language en, backup path Util.neuronPath and layout option
        // 2, where UtilTest shows an untouched store gives "" and -1.
        assertEquals("en", Util.getStringPreferences(main, "key_language"));
        assertEquals(Util.neuronPath, Util.getStringPreferences(main, "key_backuppath"));
        assertEquals(2, Util.getIntegerPreferences(main, "key_layoutoption"));
        assertTrue(current(main) instanceof HomeFragment);
        assertTrue(AppStart.screen(main.findViewById(R.id.frame_layout)).contains("Internal storage"));

        main.findViewById(R.id.btn_addTab).performClick();
        // Adding a tab posts its work, so the looper is idled before counting: one tab becomes
        // two, both titled Home.
        ShadowLooper.idleMainLooper();
        assertEquals(2, TabUtil.size());
        assertEquals("Home\nHome\n", AppStart.screen(main.findViewById(R.id.layout_tabItem)));
        main.findViewById(R.id.btn_openSettings).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(current(main) instanceof SettingsFragment);
        // Close all goes back from Settings to a single Home tab, so the count drops from 2 to 1.
        main.findViewById(R.id.btn_closeall).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, TabUtil.size());
        assertTrue(current(main) instanceof HomeFragment);

        // The first back press must leave the activity running and the second must finish it.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void folderPathExtraOpensABrowserTab() {
        // launch is used here because MainActivity is then built by hand with its own intent.
        AppStart.launch();
        File dir = new File(Environment.getExternalStorageDirectory(), "Music");
        // The folder is made first so the extra names a directory that exists.
        dir.mkdirs();
        Intent intent = new Intent().putExtra("folderPath", dir.getPath());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(current(main) instanceof BrowserFragment);
    }
}
