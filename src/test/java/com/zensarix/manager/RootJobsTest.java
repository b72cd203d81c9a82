package com.zensarix.manager;

import static com.zensarix.manager.AppStart.click;
import static com.zensarix.manager.AppStart.clickDialog;
import static com.zensarix.manager.AppStart.close;
import static com.zensarix.manager.AppStart.delete;
import static com.zensarix.manager.AppStart.follow;
import static com.zensarix.manager.AppStart.press;
import static com.zensarix.manager.AppStart.read;
import static com.zensarix.manager.AppStart.waitFor;
import static com.zensarix.manager.AppStart.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.zensarix.manager.activity.MainActivity;
import com.zensarix.manager.service.BackupService;
import com.zensarix.manager.service.EtcService;
import com.zensarix.manager.service.RemoveService;
import com.zensarix.manager.service.RestoreService;
import com.zensarix.manager.util.Util;
import com.zensarix.manager.util.root.RootHelper;
import com.zensarix.manager.util.root.RootUtil;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The root jobs (back up, restore and delete backups, enable/disable, clear data, system uninstall,
 * install as system) from the app's start, with the root stand-ins of stubs/bin on the PATH.
 */
@RunWith(RobolectricTestRunner.class)
public class RootJobsTest {
    private static final String NOTES = "com.example.notes";
    private static final String CLOCK = "com.example.clock";
    /**
     * Read from the ROOT_STUB_DIR environment variable; if it is unset, new File(null) throws
     * NullPointerException while the class loads.
     */
    private static final File STUB = new File(System.getenv("ROOT_STUB_DIR"));

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private File ext;
    /**
     * Kept so tests can move Clock's sourceDir and check its folder after uninstalling.
     */
    private ApplicationInfo clock;

    @Before
    public void setUp() throws IOException {
        // A fresh STUB means no calls.log and no marker files from an earlier test, so calls()
        // starts at "".
        delete(STUB);
        STUB.mkdirs();
        delete(new File(Util.rootPath, "Neuron")); // the static paths outlive a test's storage
        // The external data folders of earlier tests' packages are also removed.
        delete(new File(Util.rootPath, "Android"));
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        install(NOTES, "Notes", 0);
        // Notes's external data file; backups must capture it, and restores must bring back "ext
        // 1".
        ext = new File(Util.rootPath, "Android/data/" + NOTES + "/files/ext.txt");
        write(ext, "ext 1");
        // FLAG_SYSTEM gives Clock the system/app/Clock/Clock.apk layout in install.
        clock = install(CLOCK, "Clock", ApplicationInfo.FLAG_SYSTEM);
        main = AppStart.start();
    }

    /** Ends the activity, which frees the app's single-instance fragments for the next test's. */
    @After
    public void tearDown() {
        close(main);
    }

    @Test
    public void backupFromPackageListWritesIniApkAndExternalDataTar() throws IOException {
        // A true press chooses Notes for the list's multi-package jobs.
        press(openPackages(), "Notes", true);
        click(main, R.id.data_backup);
        clickDialog(R.id.confirm);
        // The backup is done when the progress screen that BackupService opened has finished.
        waitFor(follow(BackupService.class)::isFinishing);

        // Each package's backups live in a folder named after the package, holding an .ini summary
        // and one dated subfolder per backup.
        File pkgDir = new File(Util.neuronPath, NOTES);
        Properties ini = new Properties();
        try (FileInputStream in = new FileInputStream(new File(pkgDir, NOTES + ".ini"))) {
            ini.load(in);
        }
        assertEquals("Notes", ini.getProperty("appName"));
        assertFalse(ini.getProperty("icon").isEmpty());
        // A single backup leaves a single dated folder, whose name must match the ini's date.
        File dated = pkgDir.listFiles(File::isDirectory)[0];
        assertEquals(ini.getProperty("date"), dated.getName());
        // The APK is copied unchanged: its content is what install wrote.
        assertEquals("apk " + NOTES, read(new File(dated, NOTES + ".apk")));
        List<String> names = entries(new File(dated, "external." + NOTES + ".tar"));
        // endsWith is used because entry names start with the storage root path ahead of
        // Android/data.
        assertTrue(names.toString(), names.stream().anyMatch(n -> n.endsWith("/Android/data/" + NOTES + "/files/ext.txt")));
    }

    @Test
    public void restoreFromBackupListAndBackupDialogThenDeleteTheBackup() throws IOException {
        press(openPackages(), "Notes", false);
        Activity info = follow(main);
        click(info, R.id.databackup);
        clickDialog(R.id.confirm);
        waitFor(follow(BackupService.class)::isFinishing);
        // The external file is changed so that the restore can be seen to put it back.
        write(ext, "changed");

        click(main, R.id.btn_gotoHome);
        click(main, R.id.layout_backuplist);
        RecyclerView backups = main.findViewById(R.id.recyclerView_backup);
        waitFor(() -> backups.getChildCount() > 0);
        press(backups, "Notes", true);
        click(main, R.id.fab_restore);
        clickDialog(R.id.cancel); // data
        clickDialog(R.id.confirm); // root access
        clickDialog(R.id.confirm); // the data is replaced
        waitFor(follow(RestoreService.class)::isFinishing);
        assertEquals("ext 1", read(ext));
        // contains is used because the log also holds other root commands of the backup and
        // restore.
        assertTrue(calls().contains("pm clear " + NOTES));

        // The file is changed again, so the second restore must also write "ext 1".
        write(ext, "changed again");
        main.onBackPressed(); // leaves multi-select
        press(backups, "Notes", false);
        Activity dialog = follow(main);
        RecyclerView dates = dialog.findViewById(R.id.recycler_backup);
        // The only dated folder's name is the date row to pick in the package's backup dialog.
        String date = new File(Util.neuronPath, NOTES).listFiles(File::isDirectory)[0].getName();
        press(dates, date, false);
        click(dialog, R.id.datarestore);
        clickDialog(R.id.confirm);
        clickDialog(R.id.confirm);
        waitFor(follow(RestoreService.class)::isFinishing);
        assertEquals("ext 1", read(ext));
        // This restore path also remounts /data read-write through the root shell.
        assertTrue(calls().contains("mount -o remount,rw /data"));

        press(dates, date, true);
        click(dialog, R.id.menu_openwith); // delete
        clickDialog(R.id.confirm);
        waitFor(follow(RemoveService.class)::isFinishing);
        // Only that dated backup folder is deleted.
        assertFalse(new File(Util.neuronPath, NOTES + "/" + date).exists());
    }

    @Test
    public void dataRestoreOfSeveralRefusesWhenTheLaterAppIsGone() throws IOException {
        // A second user app, so that the restore covers two packages.
        install("com.example.maps", "Maps", 0);
        RecyclerView list = openPackages();
        press(list, "Notes", true);
        press(list, "Maps", false);
        click(main, R.id.data_backup);
        clickDialog(R.id.confirm);
        waitFor(follow(BackupService.class)::isFinishing);

        click(main, R.id.btn_gotoHome);
        click(main, R.id.layout_backuplist);
        RecyclerView backups = main.findViewById(R.id.recyclerView_backup);
        // Both packages' backups must be listed before the list order is read.
        waitFor(() -> backups.getChildCount() == 2);
        // the app listed second is gone; the first one's lookup must not stand for it
        boolean mapsFirst = AppStart.screen(backups).startsWith("Maps");
        // The package listed second is deleted, whichever it is, so the check cannot pass on the
        // first lookup alone.
        shadowOf(app.getPackageManager()).deletePackage(mapsFirst ? NOTES : "com.example.maps");
        press(backups, "Notes", true);
        press(backups, "Maps", false);
        click(main, R.id.fab_restore);
        clickDialog(R.id.cancel); // data
        clickDialog(R.id.confirm); // root access
        clickDialog(R.id.confirm); // the data is replaced
        // The job refuses before starting anything: no activity is queued, and the caution dialog
        // says the app is not installed.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.error_notinstalled),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.caution_content)).getText().toString());
    }

    @Test
    public void enableAndDisableFromPackageList() throws Exception {
        press(openPackages(), "Notes", true);
        click(main, R.id.apk_disable);
        clickDialog(R.id.confirm); // the right button: enable
        clickDialog(R.id.confirm); // root access
        // a command that waits for the file "go" holds the root shell, so the job waits at its
        // first package
        File held = new File(STUB, "held"), go = new File(STUB, "go");
        // On the shared root shell, this touches "held" and then polls for "go" up to 100 times at
        // 0.1 s, about 10 s at most. While it runs, the job cannot use the shell.
        Thread hold = new Thread(() -> RootUtil.runCommand(String.format("touch %s; i=0; "
                + "while [ ! -e %s ] && [ $i -lt 100 ]; do sleep 0.1; i=$((i+1)); done", held, go)));
        // A daemon thread does not keep the JVM alive if the loop is still running when the tests
        // end.
        hold.setDaemon(true);
        hold.start();
        // The job's wait is only real once the holding command has the shell.
        waitFor(held::exists);
        Activity progress = follow(EtcService.class);
        // The progress screen must be on screen with its progress shown, not already closed, while
        // the shell is held.
        waitFor(() -> progress.isFinishing() || progress.findViewById(R.id.layout_progress).getVisibility() == View.VISIBLE);
        assertFalse("closed before the job ran", progress.isFinishing());
        // Creating "go" ends the loop, frees the shell and lets the job finish.
        go.createNewFile();
        waitFor(progress::isFinishing);

        click(main, R.id.apk_disable);
        clickDialog(R.id.cancel); // the left button: disable
        clickDialog(R.id.confirm);
        waitFor(follow(EtcService.class)::isFinishing);
        // The log holds exactly one enable and then one disable of Notes, in that order.
        assertEquals("pm enable " + NOTES + "\npm disable " + NOTES + "\n", calls());
    }

    @Test
    public void clearDataFromPackageInfo() throws IOException {
        press(openPackages(), "Notes", false);
        Activity info = follow(main);
        ((TabLayout) info.findViewById(R.id.tabs)).getTabAt(0).select(); // usage
        ShadowLooper.idleMainLooper();
        click(info, R.id.run_settings_detail);
        clickDialog(R.id.confirm); // root access
        clickDialog(R.id.confirm); // the data is cleared
        waitFor(follow(EtcService.class)::isFinishing);
        // Clearing data runs exactly one pm clear for Notes.
        assertEquals("pm clear " + NOTES + "\n", calls());
    }

    @Test
    public void uninstallSystemAppClearsItAndRemovesItsFolder() throws IOException {
        uninstallClock();
        // Clock's APK sat in its own folder system/app/Clock, and the whole folder is removed.
        assertFalse(new File(clock.sourceDir).getParentFile().exists());
        // /system is remounted read-write first, and the data clear comes last.
        assertTrue(calls(), calls().startsWith("mount -o remount,rw /system /system\n"));
        assertTrue(calls(), calls().endsWith("pm clear " + CLOCK + "\n"));
    }

    @Test
    public void uninstallSystemApkLyingInTheSharedAppFolderKeepsTheOtherApps() throws IOException {
        // The APK is moved straight into the shared system/app folder, beside another app's APK.
        clock.sourceDir = new File(tmp.getRoot(), "system/app/Clock.apk").getPath(); // an older device's layout
        write(new File(clock.sourceDir), "apk " + CLOCK);
        File radio = new File(tmp.getRoot(), "system/app/Radio.apk");
        write(radio, "apk radio");
        uninstallClock();
        assertFalse(new File(clock.sourceDir).exists());
        // Only Clock's file goes; the folder and Radio.apk stay.
        assertTrue(radio.exists());
    }

    /** Uninstalls the system app Clock from the package list's system tab, with root. */
    private void uninstallClock() {
        RecyclerView list = openPackages();
        ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
        // Tab 1 is where the system app Clock is listed.
        ShadowLooper.idleMainLooper();
        press(list, "Clock", true);
        click(main, R.id.uninstall);
        clickDialog(R.id.confirm); // delete
        clickDialog(R.id.confirm); // root access
        waitFor(follow(RemoveService.class)::isFinishing);
    }

    @Test
    public void backupInstallsAsSystemAppThenReboots() throws Exception {
        // Gives Clock external data for its backup to hold.
        write(new File(Util.rootPath, "Android/data/" + CLOCK + "/files/alarms"), "7:00");
        RecyclerView list = openPackages();
        ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
        ShadowLooper.idleMainLooper();
        press(list, "Clock", false);
        Activity info = follow(main);
        click(info, R.id.databackup);
        clickDialog(R.id.confirm);
        waitFor(follow(BackupService.class)::isFinishing);

        click(main, R.id.btn_gotoHome);
        click(main, R.id.layout_backuplist);
        RecyclerView backups = main.findViewById(R.id.recyclerView_backup);
        waitFor(() -> backups.getChildCount() > 0);
        press(backups, "Clock", false);
        Activity dialog = follow(main);
        // The single dated backup of Clock, whose APK the install below uses.
        File dated = new File(Util.neuronPath, CLOCK).listFiles(File::isDirectory)[0];
        press(dialog.findViewById(R.id.recycler_backup), dated.getName(), false);
        // an APK that does not parse is refused
        click(dialog, R.id.installsystem);
        clickDialog(R.id.confirm);
        // The backup's APK is plain text and the shadow package manager has no archive info for
        // it, so the caution dialog shows and nothing is installed.
        assertEquals(app.getString(R.string.caution_root_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.caution_title)).getText().toString());

        PackageInfo apk = new PackageInfo();
        apk.packageName = CLOCK;
        apk.applicationInfo = new ApplicationInfo();
        apk.applicationInfo.packageName = CLOCK;
        // Registers parse results for the backup's APK path, so it now parses as Clock.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(new File(dated, CLOCK + ".apk").getPath(), apk);
        click(dialog, R.id.installsystem);
        clickDialog(R.id.confirm);
        Dialog progress = ShadowDialog.getLatestDialog();
        View done = progress.findViewById(R.id.rootprogress_cancel);
        // The progress dialog's cancel button becomes visible when the install is done.
        waitFor(() -> done.getVisibility() == View.VISIBLE);
        File[] installed = new File(clock.sourceDir).getParentFile().listFiles();
        assertEquals(1, installed.length);
        // The old Clock.apk is replaced by a single Clock_<digits>.apk in Clock's folder.
        assertTrue(installed[0].getName(), installed[0].getName().matches("Clock_\\d+\\.apk"));
        // The installed APK gets mode 644: owner read-write, everyone else read-only.
        assertEquals("rw-r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(installed[0].toPath())));
        ((CheckBox) progress.findViewById(R.id.check_reboot)).setChecked(true);
        done.performClick();
        // The remount comes first, and with reboot checked the last logged command is a reboot.
        assertTrue(calls(), calls().startsWith("mount -o remount,rw /system /system\n") && calls().endsWith("reboot \n"));
    }

    @Test
    public void refusedRootShowsCautionAndStartsNothingUntilGrantedAgain() throws Exception {
        RootHelper left = ReflectionHelpers.getStaticField(RootUtil.class, "sInstance");
        if (left != null) left.close(); // an earlier test's root shell; the app starts with none
        new File(STUB, "su-refused").createNewFile();
        RecyclerView list = openPackages();
        press(list, "Notes", true);
        click(main, R.id.data_backup);
        clickDialog(R.id.confirm);
        // Backup, enable and clear data each stop at the root caution, starting nothing.
        assertRefused();
        press(list, "Notes", true);
        click(main, R.id.apk_disable);
        clickDialog(R.id.confirm); // enable
        clickDialog(R.id.confirm); // root access
        assertRefused();
        press(list, "Notes", false);
        Activity info = follow(main);
        ((TabLayout) info.findViewById(R.id.tabs)).getTabAt(0).select(); // usage
        ShadowLooper.idleMainLooper();
        click(info, R.id.run_settings_detail);
        clickDialog(R.id.confirm);
        assertRefused();
        // Nothing ran through the root shell while root was refused.
        assertEquals("", calls());

        // With the marker gone, the same button asks for root access again and the job runs.
        new File(STUB, "su-refused").delete();
        click(info, R.id.run_settings_detail);
        clickDialog(R.id.confirm); // root access
        clickDialog(R.id.confirm); // the data is cleared
        waitFor(follow(EtcService.class)::isFinishing);
        assertEquals("pm clear " + NOTES + "\n", calls());
    }

    /**
     * Root commands that write much error output over time, as failed removals do, still leave the
     * shared root shell answering the next command.
     */
    @Test
    public void rootShellStillAnswersAfterMuchErrorOutput() throws Exception {
        // The shared helper is kept so that its process can be destroyed if the command hangs.
        RootHelper su = RootUtil.getSU();
        // each failed removal writes about 150 bytes of error, some 150 KiB in all
        String missing = "/missing-" + "x".repeat(100);
        // 1000 failed removals, each writing error output, followed by "echo done". The expected
        // answer is just "done", so the error output is not part of the returned text.
        FutureTask<String> answer = new FutureTask<>(() -> RootUtil.runCommand(
                "i=0; while [ $i -lt 1000 ]; do rm " + missing + "$i; i=$((i+1)); done; echo done"));
        // Running the command through a FutureTask on a daemon thread lets the wait give up after
        // 30 s.
        Thread run = new Thread(answer);
        run.setDaemon(true);
        run.start();
        try {
            assertEquals("done", answer.get(30, TimeUnit.SECONDS));
        } catch (TimeoutException e) {
            // the stuck shell holds the helper's lock; free it so later tests get a new shell
            ((Process) ReflectionHelpers.getField(su, "mProcess")).destroy();
            // Clearing the static instance makes the next getSU open a new shell.
            ReflectionHelpers.setStaticField(RootUtil.class, "sInstance", null);
            fail("no answer from the root shell within 30 s");
        }
    }

    // ---------------------------------------------------------------- helpers

    /** Installs a package whose data folder and APK are real files in the temp folder, laid out as on a device. */
    private ApplicationInfo install(String pkg, String label, int flags) throws IOException {
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        ai.flags = flags;
        ai.enabled = true;
        ai.dataDir = new File(tmp.getRoot(), "data/data/" + pkg).getPath();
        // Flags 0 give data/app/<pkg>/base.apk; any flag gives system/app/<label>/<label>.apk.
        ai.sourceDir = new File(tmp.getRoot(), flags == 0 ? "data/app/" + pkg + "/base.apk"
                : "system/app/" + label + "/" + label + ".apk").getPath();
        // The APK's content, "apk <pkg>", is what the backup test expects in the backed-up copy.
        write(new File(ai.sourceDir), "apk " + pkg);
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionName = "1.0";
        pi.applicationInfo = ai;
        shadowOf(app.getPackageManager()).installPackage(pi);
        // a device always has an icon for an installed package
        shadowOf(app.getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(Color.GREEN));
        return ai;
    }

    /** Home's apps tile, then the loaded package list. */
    private RecyclerView openPackages() {
        click(main, R.id.layout_package);
        RecyclerView list = main.findViewById(R.id.recycler_appinfo);
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0);
        return list;
    }

    /** The root caution shows, and no job's screen or service has started. */
    private void assertRefused() {
        // The root caution dialog is the latest dialog, and neither an activity nor a service was
        // queued.
        assertEquals(app.getString(R.string.caution_root_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.caution_title)).getText().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
    }

    private static String calls() throws IOException {
        File log = new File(STUB, "calls.log");
        return log.exists() ? read(log) : "";
    }

    private static List<String> entries(File tar) throws IOException {
        List<String> names = new ArrayList<>();
        try (TarArchiveInputStream in = new TarArchiveInputStream(new FileInputStream(tar))) {
            // Collects every entry name in order until getNextTarEntry returns null at the end of
            // the archive.
            for (TarArchiveEntry e; (e = in.getNextTarEntry()) != null; ) names.add(e.getName());
        }
        return names;
    }
}
