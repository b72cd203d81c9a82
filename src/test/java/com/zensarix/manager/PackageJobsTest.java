/*
 * Drives the app's package screens through Robolectric, starting from the main activity each time.
 * Before each test, four packages are seeded into the shadow package manager, each with a real APK
 * file of random bytes under a temporary folder. Tests then tap through lists, info screens, the
 * path picker and the extract and remove services. They check what is shown, the intents queued on
 * the shadow application and the files written. State shared across tests is the static storage
 * root, so it is wiped first. Helpers open the package list or a file, switch tabs and read row
 * names once the main looper has run.
 */
package com.zensarix.manager;

import static com.zensarix.manager.AppStart.click;
import static com.zensarix.manager.AppStart.clickDialog;
import static com.zensarix.manager.AppStart.close;
import static com.zensarix.manager.AppStart.delete;
import static com.zensarix.manager.AppStart.follow;
import static com.zensarix.manager.AppStart.overflow;
import static com.zensarix.manager.AppStart.pauseResume;
import static com.zensarix.manager.AppStart.press;
import static com.zensarix.manager.AppStart.text;
import static com.zensarix.manager.AppStart.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TabHost;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zensarix.manager.abstraction.AppInfo;
import com.zensarix.manager.activity.ApkInfoActivity;
import com.zensarix.manager.activity.MainActivity;
import com.zensarix.manager.activity.PathSelectActivity;
import com.zensarix.manager.activity.PkgInfoActivity;
import com.zensarix.manager.service.ExtractService;
import com.zensarix.manager.service.RemoveService;
import com.zensarix.manager.util.Util;
import com.zensarix.manager.util.customview.CircleChart;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The package and APK jobs (package list, package info, save APKs, user uninstall, APK file info and
 * install) from the app's start, with several packages in the device's package manager.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageJobsTest {
    /**
     * The user app most tests act on; its ApplicationInfo is also kept in the notes field, for its
     * file paths.
     */
    private static final String NOTES = "com.example.notes";
    /**
     * The MIME type Android uses for APK files; it is checked both on the file info screen and on
     * the install intent.
     */
    private static final String APK_MIME = "application/vnd.android.package-archive";

    /**
     * Holds the fake data/app and data/data trees for the seeded packages; JUnit deletes it after
     * each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The Robolectric application; its shadow records granted permissions and queues every
     * activity started through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /** Internal storage as the app sees it (set once per run, so emptied before each test). */
    private final File root = new File(Util.rootPath);
    private MainActivity main;
    private ApplicationInfo notes;
    /**
     * Post-incremented by install, so the four packages in setUp get distinct uids 10100 to 10103.
     * JUnit makes a new instance for each test, so it starts over each time.
     */
    private int uid = 10100;

    @Before
    public void setUp() throws IOException {
        // Emptied and recreated, so the file list in openFile and the folder list in saveIntoApks
        // show only what the current test writes there.
        delete(root);
        root.mkdirs();
        // Storage permissions are granted before the activity starts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Three user apps and one system app. Maps alone is disabled, and the sizes 300, 100, 200
        // and 50 are APK byte counts. The size sort and the usage chart below rely on these
        // numbers.
        notes = install(NOTES, "Notes", 0, 300, true);
        install("com.example.maps", "Maps", 0, 100, false);
        install("org.sample.bank", "Bank", 0, 200, true);
        // FLAG_SYSTEM puts Clock on the list's second tab (index 1), away from the three user
        // apps.
        install("com.example.clock", "Clock", ApplicationInfo.FLAG_SYSTEM, 50, true);
        // Started only after the installs, so its first load of the package list already sees all
        // four.
        main = AppStart.start();
    }

    /** Ends the activity, which frees the app's single-instance fragments for the next test's. */
    @After
    public void tearDown() {
        close(main);
    }

    @Test
    public void packageListTabsSearchShowOptionsSortAndTapOpensInfo() {
        // The first tab lists the user apps in the order they were installed; Clock appears only
        // on tab 1.
        RecyclerView list = openPackages();
        assertEquals("Notes,Maps,Bank", names(list));
        tab(1);
        assertEquals("Clock", names(list));
        tab(0);

        SearchView search = main.findViewById(R.id.app_bar_search);
        // The search is expanded before the query is set; passing false applies the filter as
        // typed, without a submit.
        search.setIconified(false);
        search.setQuery("A", false);
        assertEquals("Maps,Bank", names(list)); // names, in any case
        tab(1);
        assertEquals("Clock", names(list)); // no name has an "a": the package com.example.clock has
        tab(0);
        // No label contains "sample"; only Bank's package name org.sample.bank does, so the filter
        // also matches package names.
        search.setQuery("sample", false);
        assertEquals("Bank", names(list));
        // The query is cleared and the search collapsed, so the overflow filters below start from
        // the full list.
        search.setQuery("", false);
        search.setIconified(true);

        // Maps was installed with enabled false, so showing only enabled apps leaves Notes and
        // Bank.
        overflow(main, R.id.layout_showenabled);
        assertEquals("Notes,Bank", names(list));
        tab(1);
        tab(0);
        assertEquals("Notes,Bank", names(list)); // the choice outlasts a change of tab
        // The id is spelled as the resource declares it; Maps is the only disabled app.
        overflow(main, R.id.layout_showdisalbed);
        assertEquals("Maps", names(list));
        overflow(main, R.id.layout_showall);
        // The list is read only after it is visible again, once the full list has been reloaded.
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals("Notes,Maps,Bank", names(list));

        overflow(main, R.id.layout_serverState); // by name, which is the order in force: descending
        assertEquals("Notes,Maps,Bank", names(list));
        // A second tap on the same sort reverses it to ascending: Bank, Maps, Notes.
        overflow(main, R.id.layout_serverState);
        assertEquals("Bank,Maps,Notes", names(list));
        // Sorting by size orders by APK bytes: Maps 100, Bank 200, Notes 300.
        overflow(main, R.id.layout_sortsize);
        assertEquals("Maps,Bank,Notes", names(list));

        // With false, the press opens the package's info screen, as the started intent shows.
        press(list, "Bank", false);
        Intent info = shadowOf(app).getNextStartedActivity();
        assertEquals(PkgInfoActivity.class.getName(), info.getComponent().getClassName());
        // The info screen gets the package as an AppInfo parcelable under the "data" extra.
        assertEquals("org.sample.bank", ((AppInfo) info.getParcelableExtra("data")).getPackageName());
    }

    @Test
    public void packageInfoShowsUsageChartBasicInfoPermissionsAndLaunches() throws IOException {
        // Its sizes come from its files: the 300-byte APK, 75 bytes of data and 125 of cache.
        File db = new File(notes.dataDir, "databases/notes.db");
        // 75 bytes of data and 125 of cache; together with the 300-byte APK the total is 500
        // bytes.
        db.getParentFile().mkdirs();
        Files.write(db.toPath(), new byte[75]);
        File cached = new File(notes.dataDir, "cache/thumbs.bin");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[125]);
        // Registering an activity with a MAIN/LAUNCHER filter gives Notes a launch entry; Clock
        // gets none, for the end of this test.
        ComponentName launcher = new ComponentName(NOTES, NOTES + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        try {
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        } catch (Exception e) {
            // addIntentFilterForActivity declares a checked exception, which is rethrown unchecked
            // so the test fails at this point.
            throw new IllegalStateException(e);
        }
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        // Usage-stats access starts out ignored for this app, so the usage section must stay
        // hidden.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);

        press(openPackages(), "Notes", false);
        // follow returns the activity that main started, here the info screen.
        Activity info = follow(main);
        assertEquals("Notes", info.getTitle().toString());
        String basic = AppStart.screen(info.getWindow().getDecorView());
        // Version "1.300" comes from install's "1." + size; "User app" comes from flags 0;
        // "Enabled" comes from enabled true.
        assertTrue(basic, basic.contains("Package name\ncom.example.notes\nType\nUser app\nStatus\nEnabled\nVersion\n1.300\n"));

        ((TabLayout) info.findViewById(R.id.tabs)).getTabAt(0).select();
        // Lets the selected tab's page attach and lay out before its views are read.
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, info.findViewById(R.id.layout_usage).getVisibility());
        click(info, R.id.goto_setting);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // Access is allowed, then the screen is paused and resumed so it checks the mode again.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        pauseResume(info);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, info.findViewById(R.id.layout_usage).getVisibility());
        // Worked values: 300/1024 ≈ 0.293 gives 0.29 KB; 300/500 gives 60%; 75/1024 ≈ 0.073 gives
        // 0.07; 125/1024 ≈ 0.122 gives 0.12; 500/1024 ≈ 0.488 gives 0.49.
        assertEquals("0.29 KB", text(info, R.id.usage_application));
        assertEquals("60.00%", text(info, R.id.textView_appUsage));
        assertEquals("0.07 KB", text(info, R.id.usage_data));
        assertEquals("0.12 KB", text(info, R.id.usage_cache));
        assertEquals("0.49 KB", text(info, R.id.usage_total));
        // each slice gets its white outline: app 60 % from 12 o'clock, then data 15 %, cache 25 %
        CircleChart chart = info.findViewById(R.id.circleChart);
        // The chart is drawn into a 200×200 bitmap so that the shadow canvas records every arc
        // with its paint.
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        chart.draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        List<String> outlines = new ArrayList<>();
        for (int i = 0; i < drawn.getArcPaintHistoryCount(); i++) {
            ShadowLegacyCanvas.ArcPaintHistoryEvent arc = drawn.getDrawnArc(i);
            // Only white-painted arcs are kept, as start+sweep rounded to whole degrees.
            if (arc.paint.getColor() == Color.WHITE) outlines.add(Math.round(arc.startAngle) + "+" + Math.round(arc.sweepAngle));
        }
        // 270 is 12 o'clock in canvas degrees. 60% of 360 is 216, so data starts at 486 and sweeps
        // 54 (15%). Cache starts at 540 and sweeps 90 (25%); starts are not wrapped at 360.
        assertEquals("[270+216, 486+54, 540+90]", outlines.toString());
        click(info, R.id.app_run);
        // The run button launches exactly the component registered as the launcher above.
        assertEquals(launcher, shadowOf(app).getNextStartedActivity().getComponent());

        ((TabLayout) info.findViewById(R.id.tabs)).getTabAt(2).select();
        ShadowLooper.idleMainLooper();
        RecyclerView groups = info.findViewById(R.id.parent_recycler);
        // install requests camera, contacts and internet permissions. The tab shows two named
        // groups and an "Other permissions" row, all collapsed.
        assertEquals("Camera\nContacts\nOther permissions\n", AppStart.screen(groups));
        press(groups, "Contacts", false);
        // Pressing a group expands it to the label of its one requested permission.
        assertEquals("Camera\nContacts\nRead your contacts\nOther permissions\n", AppStart.screen(groups));
        click(info, R.id.rawCheck);
        // After the raw toggle, groups and permissions show their raw names; 100 ms of looper time
        // lets the rows rebind.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals("android.permission-group.CAMERA\nandroid.permission-group.CONTACTS\n"
                + "android.permission.READ_CONTACTS\nOther permissions\n", AppStart.screen(groups));

        // a package with no launcher entry cannot be run
        RecyclerView list = main.findViewById(R.id.recycler_appinfo);
        // Clock is a system app, so it is found on tab 1.
        tab(1);
        press(list, "Clock", false);
        Activity clock = follow(main);
        ((TabLayout) clock.findViewById(R.id.tabs)).getTabAt(0).select();
        ShadowLooper.idleMainLooper();
        click(clock, R.id.app_run);
        // Clock has no launcher entry, so no activity is queued and only a toast explains why.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.cannotrun), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveApksFromPackageListWritesEachUnderItsAppName() throws IOException {
        // The folder must exist for saveIntoApks to find an "Apks" row in the picker.
        new File(root, "Apks").mkdirs();
        RecyclerView list = openPackages();
        // A true press on Notes and then a false press on Bank leave both packages chosen for the
        // save.
        press(list, "Notes", true);
        press(list, "Bank", false);
        click(main, R.id.apk_backup);
        Intent pick = shadowOf(app).getNextStartedActivity();
        // The "action" extra tells the picker that it is choosing a target for extracting apps.
        assertEquals(PathSelectActivity.EXTRACT_APP, pick.getIntExtra("action", 0));
        // The picker finishes once it has handed the save off.
        assertTrue(saveIntoApks(pick).isFinishing());

        // follow(ExtractService.class) gives the progress screen the service opened; the copy is
        // done when that screen finishes.
        waitFor(follow(ExtractService.class)::isFinishing);
        // Notes is compared byte for byte with its source APK. Bank is compared by length only,
        // which is its size of 200 from setUp.
        assertArrayEquals(Files.readAllBytes(new File(notes.sourceDir).toPath()),
                Files.readAllBytes(new File(root, "Apks/Notes.apk").toPath()));
        assertEquals(200, new File(root, "Apks/Bank.apk").length());
    }

    /** Saving an app's APK whose file went away meanwhile (the app was updated) ends as failed, not completed. */
    @Test
    public void saveApkWhoseFileIsGoneShowsFailed() {
        new File(root, "Apks").mkdirs();
        RecyclerView list = openPackages();
        press(list, "Notes", true);
        click(main, R.id.apk_backup);
        // The APK is deleted after the save is asked for but before a folder is picked, so the
        // copy finds no source.
        assertTrue(new File(notes.sourceDir).delete());
        saveIntoApks(shadowOf(app).getNextStartedActivity());

        Activity progress = follow(ExtractService.class);
        String failed = app.getString(R.string.fail_title);
        // The wait also ends if the screen finishes, so an unexpected success fails at the
        // assertions rather than by timing out.
        waitFor(() -> progress.isFinishing() || text(progress, R.id.progress_title).equals(failed));
        assertEquals(failed, text(progress, R.id.progress_title));
        assertFalse(progress.isFinishing());
        assertFalse(AppStart.screen(progress.getWindow().getDecorView()).contains(app.getString(R.string.operation_completed)));
    }

    @Test
    public void uninstallUserAppsFromListAndInfoThenTheyLeaveBoth() {
        RecyclerView list = openPackages();
        press(list, "Notes", true);
        press(list, "Maps", false);
        click(main, R.id.uninstall);
        Set<Uri> asked = new HashSet<>();
        // Every queued activity is drained; each must be a delete request, and its package URI is
        // collected. A set is used because the order is not checked.
        for (Intent delete; (delete = shadowOf(app).getNextStartedActivity()) != null; asked.add(delete.getData())) {
            assertEquals(Intent.ACTION_DELETE, delete.getAction());
        }
        assertEquals(Set.of(Uri.parse("package:" + NOTES), Uri.parse("package:com.example.maps")), asked);
        shadowOf(app.getPackageManager()).deletePackage(NOTES); // the user confirms one of them
        // Returning to main is simulated so the list reloads from the shadow package manager,
        // which no longer has Notes.
        resume(main);
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals("Maps,Bank", names(list));

        press(list, "Bank", false);
        Activity info = follow(main);
        // The info screen's uninstall asks the system to delete Bank in the same way.
        click(info, R.id.uninstall);
        assertEquals(Uri.parse("package:org.sample.bank"), shadowOf(app).getNextStartedActivity().getData());
        shadowOf(app.getPackageManager()).deletePackage("org.sample.bank");
        // Once its package is gone, the info screen closes itself on resume.
        pauseResume(info);
        assertTrue(info.isFinishing());
        resume(main);
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals("Maps", names(list));
    }

    @Test
    public void apkFileShowsDetailsAndInstalledPackageThenInstallsSharesAndDeletes() throws IOException {
        // the build's own resource package, a real APK; this app is the package installed with it
        File apk = new File(root, "Manager.apk");
        // Copies the running application's own package file into storage, so the file is an APK of
        // an installed package.
        Files.copy(new File(RuntimeEnvironment.getApplication().getPackageCodePath()).toPath(), apk.toPath());
        Activity info = openFile("Manager.apk");
        assertEquals(app.getString(R.string.app_name), info.getTitle().toString());
        assertEquals("Manager.apk", new File(text(info, R.id.textview_path)).getName());
        assertEquals(app.getString(R.string.internal_storage), text(info, R.id.textview_location));
        assertEquals(Util.getFileSize(apk.length()), text(info, R.id.textview_size));
        assertEquals(APK_MIME, text(info, R.id.textview_mediaType));
        assertEquals(app.getPackageName(), text(info, R.id.apkPkgName));
        assertEquals("1.0", text(info, R.id.apkVersion));
        assertEquals("21", text(info, R.id.apkMinSdk));
        // The package from the APK is installed, so the installed section shows, with the install
        // path from the package manager.
        assertEquals(View.VISIBLE, info.findViewById(R.id.layout_installed).getVisibility());
        assertEquals(app.getPackageCodePath(), text(info, R.id.pkgInstallPath));
        click(info, R.id.more);
        // The "more" button opens the package info screen for the installed package.
        assertEquals(PkgInfoActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        click(info, R.id.installasnormal);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(APK_MIME, install.getType());
        // The install intent's URI resolves through the content resolver to a stream over the
        // APK's bytes.
        assertEquals(apk.length(), app.getContentResolver().openInputStream(install.getData()).available());
        click(info, R.id.apkshare);
        // Sharing goes through a chooser; the SEND intent is inside it under EXTRA_INTENT and
        // carries the same URI as the install.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(install.getData(), share.getParcelableExtra(Intent.EXTRA_STREAM));

        click(info, R.id.fileremove);
        // Two confirmations come before the remove service runs.
        clickDialog(R.id.confirm);
        clickDialog(R.id.confirm);
        waitFor(follow(RemoveService.class)::isFinishing);
        assertFalse(apk.exists());
        resume(info);
        // With its file removed, the screen closes on resume.
        assertTrue(info.isFinishing());
    }

    @Test
    public void apkFileThatIsNoPackageShowsTheParsingError() throws IOException {
        // Plain text is not a ZIP archive, so the package cannot be parsed.
        Files.write(new File(root, "broken.apk").toPath(), "not a package".getBytes(StandardCharsets.UTF_8));
        Activity info = openFile("broken.apk");
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertTrue(AppStart.screen(error.getWindow().getDecorView()).contains(app.getString(R.string.parsingerror)));
        // On a parse error the pager gets no adapter, so no tabs are built.
        assertNull(((ViewPager) info.findViewById(R.id.viewpager)).getAdapter());
        clickDialog(R.id.confirm);
        // Confirming the error dialog closes the screen.
        assertTrue(info.isFinishing());
    }

    // ---------------------------------------------------------------- helpers

    /** In the PathSelectActivity that pick starts, picks internal storage's "Apks" folder and saves there. */
    private static Activity saveIntoApks(Intent pick) {
        // setup() runs the picker through create, start and resume with the pick intent; its
        // storage dialog is then the latest dialog.
        Activity select = Robolectric.buildActivity(PathSelectActivity.class, pick).setup().get();
        Dialog storage = ShadowDialog.getLatestDialog();
        storage.findViewById(R.id.layout_internal_storage).performClick();
        storage.findViewById(R.id.confirm).performClick();
        RecyclerView folders = select.findViewById(R.id.recycler_apklist);
        // Folders load asynchronously; the press needs at least one row.
        waitFor(() -> folders.getChildCount() > 0);
        // Opens the "Apks" folder, and the save button then saves into it.
        press(folders, "Apks", false);
        click(select, R.id.save_as_fab);
        return select;
    }

    /** Installs a package whose APK is a real file of random bytes, laid out as on a device. */
    private ApplicationInfo install(String pkg, String label, int flags, int size, boolean enabled) throws IOException {
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        ai.flags = flags;
        ai.enabled = enabled;
        // Post-increment: this package gets the current value and the next install gets one more.
        ai.uid = uid++;
        ai.storageUuid = StorageManager.UUID_DEFAULT;
        // Paths under the temp folder copy a device's data/data and data/app layout, so sizes and
        // copies work on real files.
        ai.dataDir = new File(tmp.getRoot(), "data/data/" + pkg).getPath();
        ai.sourceDir = new File(tmp.getRoot(), "data/app/" + pkg + "/base.apk").getPath();
        byte[] bytes = new byte[size];
        // Seeding with the size makes the bytes the same on every run for a given size.
        new Random(size).nextBytes(bytes);
        new File(ai.sourceDir).getParentFile().mkdirs();
        Files.write(new File(ai.sourceDir).toPath(), bytes);
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        // Gives Notes "1.300", as checked on its info screen.
        pi.versionName = "1." + size;
        pi.applicationInfo = ai;
        pi.requestedPermissions = new String[] {"android.permission.CAMERA", "android.permission.READ_CONTACTS", "android.permission.INTERNET"};
        shadowOf(app.getPackageManager()).installPackage(pi);
        // Each package gets a solid icon drawable.
        shadowOf(app.getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(Color.GREEN));
        return ai;
    }

    /** Home's apps tile, then the loaded package list. */
    private RecyclerView openPackages() {
        click(main, R.id.layout_package);
        RecyclerView list = main.findViewById(R.id.recycler_appinfo);
        // Both conditions are needed: the list may be visible before any row is laid out, or hold
        // rows while still hidden.
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0);
        return list;
    }

    /** Home's internal storage tile, then a tap on the named file. */
    private Activity openFile(String name) {
        click(main, R.id.layout_internal);
        // The internal storage tile fills this list with the files in the storage root.
        RecyclerView files = main.findViewById(R.id.recycler_apklist);
        waitFor(() -> files.getChildCount() > 0);
        press(files, name, false);
        Activity info = follow(main);
        // Tapping an .apk file must open the APK info screen.
        assertTrue(info instanceof ApkInfoActivity);
        return info;
    }

    private void tab(int index) {
        ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(index).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The app names the list shows, in order. */
    private static String names(RecyclerView list) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // a frame lays out changed rows
        List<String> out = new ArrayList<>();
        // The first line of a row's text is its app name; only rows currently laid out as children
        // are counted.
        for (int i = 0; i < list.getChildCount(); i++) out.add(AppStart.screen(list.getChildAt(i)).split("\n")[0]);
        return String.join(",", out);
    }

    /** Pauses and resumes a screen as coming back to it does (fragments resume in onPostResume). */
    private static void resume(Activity a) {
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        in.callActivityOnPause(a);
        in.callActivityOnResume(a);
        // onPostResume is protected and is not run by callActivityOnResume, so it is called by
        // reflection.
        ReflectionHelpers.callInstanceMethod(a, "onPostResume");
        ShadowLooper.idleMainLooper();
    }
}
