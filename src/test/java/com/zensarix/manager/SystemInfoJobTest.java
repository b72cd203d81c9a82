package com.zensarix.manager;

import static com.zensarix.manager.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zensarix.manager.activity.MainActivity;
import com.zensarix.manager.activity.SystemInfoActivity;
import com.zensarix.manager.util.JniUtil;
import com.zensarix.manager.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** Home's system-info tile, its four pages and JniUtil's native library. */
@RunWith(RobolectricTestRunner.class)
public class SystemInfoJobTest {
    @Test
    public void homeTileOpensTheFourPagesWithThisHostsValues() throws Exception {
        MainActivity main = AppStart.start();
        main.findViewById(R.id.layout_system).performClick();
        ShadowLooper.idleMainLooper();
        ActivityController<SystemInfoActivity> controller = Robolectric.buildActivity(SystemInfoActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        SystemInfoActivity info = controller.get();

        String general = page(info, 0);
        assertTrue(general, general.startsWith("device rooted\n" + okNo("su") + "\nbusybox installed\n" + okNo("busybox")
                + "\nManufacturer\n" + Build.MANUFACTURER + "\nModel\n" + Build.MODEL + "\n"));
        TextView rooted = shown(info).findViewById(R.id.recycle_info).findViewById(R.id.info_content);
        assertEquals(info.getColor(okNo("su").equals("OK") ? R.color.enableColor : R.color.disableColor),
                rooted.getCurrentTextColor());

        String hardware = page(info, 1);
        Point size = new Point();
        info.getWindowManager().getDefaultDisplay().getRealSize(size);
        assertTrue(hardware, hardware.contains("Screen resolution\n" + size.x + " x " + size.y + "\n"));
        assertFalse(hardware, hardware.contains("Platform")); // no ro.board.platform here: the row is left out

        String firmware = page(info, 2);
        assertTrue(firmware, firmware.contains("Build number\n" + Build.ID + "\n"));
        assertTrue(firmware, firmware.contains("Kernel version\nLinux ") && firmware.contains(System.getProperty("os.version")));
        assertFalse(firmware, firmware.contains("Build description")); // no ro.build.description: left out

        // The 500 ms timer shows the share of this machine's memory in use (the host's /proc/meminfo).
        page(info, 3);
        waitFor(() -> rows(shown(info)).matches("(?s)(.*\n)?Memory usage\n([1-9][0-9]?|100)%\n"));
        controller.pause().stop().destroy();
    }

    /** The native getBuildProp reads what Util.BuildParser reads: the value, or null when absent or empty. */
    @Test
    public void nativeBuildPropGivesTheSystemProperty() {
        JniUtil jni = new JniUtil();
        assertEquals(Build.ID, jni.getBuildProp("ro.build.id"));
        for (String key : new String[]{"ro.product.cpu.abi", "ro.build.version.release", "ro.build.version",
                "ro.build.version.base_os", "ro.build.description"}) {
            assertEquals(key, Util.BuildParser(key), jni.getBuildProp(key));
        }
    }

    /** "OK" when a command of that name is on the PATH, as the General page tells root and busybox. */
    private static String okNo(String command) {
        for (String dir : System.getenv("PATH").split(":")) if (new File(dir, command).exists()) return "OK";
        return "NO";
    }

    /** Taps the page's tab and gives the rows that page shows. */
    private static String page(SystemInfoActivity info, int index) {
        ((TabLayout) info.findViewById(R.id.tabs)).getTabAt(index).view.performClick();
        ShadowLooper.idleMainLooper();
        return rows(shown(info));
    }

    private static View shown(SystemInfoActivity info) {
        ViewPager pager = info.findViewById(R.id.viewpager);
        return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
    }

    /** Each row's title and value, one per line, with the list laid out tall enough for all of them. */
    private static String rows(View page) {
        RecyclerView list = page.findViewById(R.id.recycle_info);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 100000);
        return AppStart.screen(list);
    }
}
