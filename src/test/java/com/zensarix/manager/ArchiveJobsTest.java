/*
 * Drives the app under Robolectric from its launcher start to check archive jobs end to end:
 * creating each type of archive from a selection, browsing entries folder by folder and opening
 * one in the text viewer, extracting all or a selected folder with name clashes, and showing no
 * items for a corrupt file. Each test starts from an emptied internal storage, writes its own
 * sources or archives with commons-compress, and works through the screens with taps, long presses
 * and folder picks. Services are built and bound before the activity that uses them is created,
 * and waitFor idles the main looper while background work finishes. The results are read back with
 * commons-compress or a walk of the output folder.
 */
package com.zensarix.manager;

import static com.zensarix.manager.AppStart.bind;
import static com.zensarix.manager.AppStart.waitFor;
import static com.zensarix.manager.AppStart.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.zensarix.manager.activity.ArchiveExplorerActivity;
import com.zensarix.manager.activity.MainActivity;
import com.zensarix.manager.activity.TextViewerActivity;
import com.zensarix.manager.dialog.ArchiveTaskDialog;
import com.zensarix.manager.dialog.ChooseDialog;
import com.zensarix.manager.listener.ProgressListener;
import com.zensarix.manager.service.ArchiveService;
import com.zensarix.manager.service.SearchService;
import com.zensarix.manager.util.Util;
import com.zensarix.manager.util.compression.SevenZipCompression;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.apache.commons.compress.utils.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/** Create an archive, browse inside one and open an entry, extract; from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ArchiveJobsTest {
    /**
     * The creation test sets spinner position i and expects the file Archive plus TYPES[i], so
     * this order must follow the spinner's; position 5, ".7z", is also set directly in the
     * name-clash step.
     */
    private static final String[] TYPES = {".zip", ".tar", ".tar.gz", ".tar.bz2", ".tar.xz", ".7z"};
    /**
     * The three source files in the form that contents and tree return: sorted "path=text" lines,
     * each ending with a newline.
     */
    private static final String CONTENT = "docs/a.txt=alpha\ndocs/sub/b.txt=beta\nnote=top\n";
    private final Application app = RuntimeEnvironment.getApplication();
    /** Internal storage as the app sees it (set once per run, so emptied before each test). */
    private final File root = new File(Util.rootPath);

    @Before
    public void emptyInternalStorage() throws Exception {
        if (root.exists()) {
            try (java.util.stream.Stream<java.nio.file.Path> s = Files.walk(root.toPath())) {
                // Reverse order puts each path after its descendants (root/docs/a.txt before
                // root/docs), so each folder is already empty when File.delete reaches it; in walk
                // order, non-empty folders would not be deleted.
                s.sorted(Collections.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
        // Files.walk includes root itself, so root was deleted too and is made again here.
        root.mkdirs();
    }

    /**
     * Selects docs and note in internal storage, creates one archive of each type in the picked
     * folder out, then checks how a name already taken there is handled.
     */
    @Test
    public void createsEachTypeFromSelectedFilesIntoAnEmptyFolderPicked() throws Exception {
        makeSources(root);
        new File(root, "out").mkdirs();
        MainActivity main = openInternalStorage();
        RecyclerView list = main.findViewById(R.id.recycler_apklist);
        // The 1000 ms hold is a long press that starts a selection; since CONTENT holds note as
        // well, the plain tap that follows must add note to it rather than open it.
        touch(list, "docs", 1000);
        touch(list, "note", 0);
        // The selection is made once, so each pass relies on it still being there after the
        // previous job.
        for (int type = 0; type < TYPES.length; type++) {
            shadowOf(main).clickMenuItem(R.id.overflow_menu);
            shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.layout_archive).performClick();
            // The activity main started from the overflow row is the creation dialog.
            Activity dialog = AppStart.follow(main);
            ((Spinner) dialog.findViewById(R.id.spinner_archiveType)).setSelection(type);
            // Lets the spinner's selection reach its listener before the folder is picked.
            ShadowLooper.idleMainLooper();
            dialog.findViewById(R.id.layout_location).performClick();
            pickFolder(dialog, "out");
            dialog.findViewById(R.id.confirm).performClick();
            // runTask builds the task activity that confirm started, with ArchiveService bound;
            // the loop goes on only once the task is finishing.
            waitFor(runTask(shadowOf(dialog).getNextStartedActivity())::isFinishing);
            // The suffix is the message, so a failure names the type; the default name Archive is
            // expected.
            assertEquals(TYPES[type], CONTENT, contents(new File(root, "out/Archive" + TYPES[type])));
        }
        // A name taken in the chosen folder: the type change picks a free one there, and typed back it is refused.
        shadowOf(main).clickMenuItem(R.id.overflow_menu);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.layout_archive).performClick();
        // This time the folder is picked before the type is set, so the type change is what sees
        // Archive.7z, made by the loop's last pass, already in out.
        Activity dialog = AppStart.follow(main);
        dialog.findViewById(R.id.layout_location).performClick();
        pickFolder(dialog, "out");
        ((Spinner) dialog.findViewById(R.id.spinner_archiveType)).setSelection(5);
        ShadowLooper.idleMainLooper();
        EditText name = dialog.findViewById(R.id.editText_archive);
        assertEquals("Archive (1).7z", name.getText().toString());
        // The taken name, typed back by hand.
        name.setText("Archive.7z");
        dialog.findViewById(R.id.confirm).performClick();
        assertEquals(app.getString(R.string.existfolder), ShadowToast.getTextOfLatestToast());
        // After the refusal, no task activity may have been started.
        assertEquals(null, shadowOf(dialog).getNextStartedActivity());
    }

    /**
     * For each type, checks the top level, enters docs, and follows a tap on a.txt through the
     * activity it starts to the viewer's intent.
     */
    @Test
    public void browsesFoldersLevelByLevelAndOpensAnEntryInItsViewer() throws Exception {
        packEachType();
        MainActivity main = openInternalStorage();
        RecyclerView list = main.findViewById(R.id.recycler_apklist);
        for (String type : TYPES) {
            Activity explorer = openArchive(main, list, "t" + type);
            RecyclerView entries = explorer.findViewById(R.id.recyclerView_archive);
            assertEquals(type, "docs\nnote", names(entries));
            touch(entries, "docs", 0);
            // A folder's rows load off the main thread, so the test waits until they read sub,
            // then a.txt.
            waitFor(() -> names(entries).equals("sub\na.txt"));
            touch(entries, "a.txt", 0);
            // The explorer starts an activity that in turn starts the viewer once the entry is
            // ready; peek waits for it without taking the intent, so getNextStartedActivity still
            // gets it.
            Activity opening = AppStart.follow(explorer);
            waitFor(() -> shadowOf(opening).peekNextStartedActivity() != null);
            Intent viewer = shadowOf(opening).getNextStartedActivity();
            assertEquals(TextViewerActivity.class.getName(), viewer.getComponent().getClassName());
            // The file named by the filePath extra must hold the entry's text.
            assertEquals(type, "alpha", new String(Files.readAllBytes(new File(viewer.getStringExtra("filePath")).toPath())));
        }
    }

    @Test
    public void opensTheEntryOfTheFolderShownWhenAnotherFolderHoldsTheSameName() throws Exception {
        // Each entry holds its own path as text, so what the viewer gets shows which x.txt was
        // read.
        try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(new FileOutputStream(new File(root, "same.zip")))) {
            for (String name : new String[] {"a/x.txt", "b/x.txt"}) {
                z.putNextEntry(new java.util.zip.ZipEntry(name));
                z.write(name.getBytes());
            }
        }
        MainActivity main = openInternalStorage();
        Activity explorer = openArchive(main, main.findViewById(R.id.recycler_apklist), "same.zip");
        RecyclerView entries = explorer.findViewById(R.id.recyclerView_archive);
        touch(entries, "a", 0);
        // Back leaves a for the top level, so the next taps enter b from there.
        explorer.onBackPressed();
        touch(entries, "b", 0);
        // The file in b must be opened, not the first archive entry named x.txt, which lies in a.
        touch(entries, "x.txt", 0);
        Activity opening = AppStart.follow(explorer);
        waitFor(() -> shadowOf(opening).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(opening).getNextStartedActivity();
        // Only b's entry holds this text.
        assertEquals("b/x.txt", new String(Files.readAllBytes(new File(viewer.getStringExtra("filePath")).toPath())));
    }

    /**
     * For each type, extracts the whole archive into a folder that already holds a file named
     * note, answers the clash dialog with overwrite, and expects exactly the archive's files.
     */
    @Test
    public void extractAllAsksOnANameClashAndOverwrites() throws Exception {
        packEachType();
        MainActivity main = openInternalStorage();
        RecyclerView list = main.findViewById(R.id.recycler_apklist);
        for (String type : TYPES) {
            // For example ".tar.gz" gives the folder x_tar_gz, one fresh folder per type.
            File out = new File(root, "x" + type.replace('.', '_'));
            write(new File(out, "note"), "old");
            Activity explorer = openArchive(main, list, "t" + type);
            shadowOf(explorer).clickMenuItem(R.id.overflow_menu);
            shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.layout_startServer).performClick();
            pickFolder(explorer, out.getName());
            // The task runs until it meets note, which already exists in out, and then shows the
            // clash dialog read next.
            ArchiveTaskDialog task = runTask(shadowOf(explorer).getNextStartedActivity());
            Dialog choose = ShadowDialog.getLatestDialog();
            assertTrue(type, choose.isShowing());
            choose.findViewById(R.id.btn_overwrite).performClick();
            waitFor(task::isFinishing);
            // CONTENT expects note=top, so the old text must have been replaced, and no other file
            // may be left.
            assertEquals(type, CONTENT, tree(out));
        }
    }

    /**
     * Extracts only the docs folder, selected by a long press, so note must not be written.
     */
    @Test
    public void extractsTheSelectedFolder() throws Exception {
        packEachType();
        MainActivity main = openInternalStorage();
        Activity explorer = openArchive(main, main.findViewById(R.id.recycler_apklist), "t.zip");
        RecyclerView entries = explorer.findViewById(R.id.recyclerView_archive);
        touch(entries, "docs", 1000);
        // With a selection, the extract row is tapped in the explorer's own layout, not through
        // the overflow menu.
        explorer.findViewById(R.id.layout_startServer).performClick();
        new File(root, "out").mkdirs();
        pickFolder(explorer, "out");
        waitFor(runTask(shadowOf(explorer).getNextStartedActivity())::isFinishing);
        // Paths keep the docs prefix, and nothing outside docs appears.
        assertEquals("docs/a.txt=alpha\ndocs/sub/b.txt=beta\n", tree(new File(root, "out")));
    }

    /**
     * Calls SevenZipCompression directly, without the screens, to stop a 7z extraction just after
     * a clash was skipped.
     */
    @Test
    public void aStopAfterASkippedClashKeepsTheFileThatWasThere() throws Exception {
        packEachType();
        File out = new File(root, "out");
        write(new File(out, "note"), "old");
        SevenZipCompression seven = new SevenZipCompression();
        seven.setMode(ChooseDialog.SKIP_MODE);
        // The task's cancel comes as the clashing entry starts, after skip was chosen for it.
        seven.setListener(new ProgressListener() {
            // Every progress report stops the job, so it ends as soon as the first entry, note, is
            // reported.
            public void refreshProgress(String name, int progress, int total) { seven.setRunning(false); }
            public void onExit(int status) { }
            public void refreshProgressFile(long current, long total, float mbps, String eta) { }
        });
        // Only the note entry of t.7z is extracted, into out, where note already holds "old".
        seven.unSeven(app, new File(root, "t.7z").getPath(), out.getPath(), new ArrayList<>(List.of("note")));
        // The skipped file must be neither overwritten nor deleted when the job stops.
        assertEquals("note=old\n", tree(out));
    }

    /**
     * doc and docs share a prefix; a folder must list and extract only the entries under exactly
     * its own name.
     */
    @Test
    public void aFolderListsAndExtractsOnlyItsOwnEntries() throws Exception {
        File src = new File(app.getCacheDir(), "src");
        String[] names = {"doc/sub/x.txt", "docs/sub/y.txt"};
        for (String type : new String[] {"zip", "tar"}) {
            // No folder entries are written, so doc and docs exist only as parts of the file
            // paths.
            try (ArchiveOutputStream a = new ArchiveStreamFactory().createArchiveOutputStream(type, new FileOutputStream(new File(root, "n." + type)))) {
                for (String n : names) {
                    // The text is the file name's first letter: for "doc/sub/x.txt" the last five
                    // characters are "x.txt", so the substring is "x".
                    write(new File(src, n), n.substring(n.length() - 5, n.length() - 4));
                    a.putArchiveEntry(a.createArchiveEntry(new File(src, n), n));
                    a.write(Files.readAllBytes(new File(src, n).toPath()));
                    a.closeArchiveEntry();
                }
            }
        }
        MainActivity main = openInternalStorage();
        for (String type : new String[] {".zip", ".tar"}) {
            Activity explorer = openArchive(main, main.findViewById(R.id.recycler_apklist), "n" + type);
            RecyclerView entries = explorer.findViewById(R.id.recyclerView_archive);
            touch(entries, "doc", 0);
            // Exactly one sub row: entries from docs/sub would add a second one.
            waitFor(() -> names(entries).equals("sub"));
            touch(entries, "sub", 0);
            // Waits until x.txt appears, then the equality below shows that y.txt, from docs, is
            // not listed.
            waitFor(() -> names(entries).startsWith("x.txt"));
            assertEquals(type, "x.txt", names(entries));
            // Selected at the top level, "doc" is extracted without "docs".
            explorer = openArchive(main, main.findViewById(R.id.recycler_apklist), "n" + type);
            touch(explorer.findViewById(R.id.recyclerView_archive), "doc", 1000);
            explorer.findViewById(R.id.layout_startServer).performClick();
            File out = new File(root, "out" + type.replace('.', '_'));
            out.mkdirs();
            pickFolder(explorer, out.getName());
            waitFor(runTask(shadowOf(explorer).getNextStartedActivity())::isFinishing);
            // Only doc's file, with its full path; nothing from docs.
            assertEquals(type, "doc/sub/x.txt=x\n", tree(out));
        }
    }

    /** Browsing a zip and a tar, the previews loaded for their plain files leave the archive closed. */
    @Test
    public void previewsOfPlainEntriesLeaveTheArchiveClosed() throws Exception {
        // Only the zip and tar copies are browsed here.
        packEachType();
        MainActivity main = openInternalStorage();
        for (String type : new String[] {".zip", ".tar"}) {
            Activity explorer = openArchive(main, main.findViewById(R.id.recycler_apklist), "t" + type);
            RecyclerView entries = explorer.findViewById(R.id.recyclerView_archive);
            assertEquals(type, "docs\nnote", names(entries));
            // The listing has closed the archive; the previews queued on the adapter's pool are let finish, as its onDestroy does.
            ExecutorService previews = ReflectionHelpers.getField(entries.getAdapter(), "executorService");
            previews.shutdown();
            assertTrue(type, previews.awaitTermination(20, TimeUnit.SECONDS));
            // Reads the links in /proc/self/fd, so this check needs a Linux process; any
            // descriptor still open on the archive fails it.
            assertEquals(type, 0, openDescriptors(new File(root, "t" + type)));
        }
    }

    @Test
    public void aCorruptArchiveShowsNoItems() throws Exception {
        // Plain text files named as archives.
        String[] types = {".zip", ".tar.gz", ".7z"};
        for (String type : types) write(new File(root, "bad" + type), "not an archive");
        MainActivity main = openInternalStorage();
        for (String type : types) {
            Activity explorer = openArchive(main, main.findViewById(R.id.recycler_apklist), "bad" + type);
            // The no-items layout is shown, and its only shown text is "No items".
            assertEquals(type, "No items\n", AppStart.screen(explorer.findViewById(R.id.layout_noitem)));
            assertEquals(View.GONE, explorer.findViewById(R.id.recyclerView_archive).getVisibility());
        }
    }

    @Test
    public void createsAZipOfSearchResults() throws Exception {
        makeSources(root);
        // Started without opening internal storage; the search runs from the main screen.
        MainActivity main = start();
        main.findViewById(R.id.layout_find).performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) main.findViewById(R.id.editText_filter)).setText("a.txt");
        // The search button starts and binds SearchService, so it is run through startThenBind.
        startThenBind(SearchService.class, main.findViewById(R.id.btn_search)::performClick);
        // A long press selects a.txt in the search results.
        touch(main.findViewById(R.id.recyclerView_filter), "a.txt", 1000);
        shadowOf(main).clickMenuItem(R.id.overflow_menu);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.layout_archive).performClick();
        Activity dialog = AppStart.follow(main);
        dialog.findViewById(R.id.confirm).performClick();
        // With the dialog's defaults untouched, the archive is expected as a.zip in internal
        // storage.
        waitFor(runTask(shadowOf(dialog).getNextStartedActivity())::isFinishing);
        assertEquals("a.txt=alpha\n", contents(new File(root, "a.zip")));
    }

    // ---------------------------------------------------------------- the app's screens

    private MainActivity start() {
        MainActivity main = AppStart.start();
        // Storage permissions are granted once the main screen is up, before any test taps into
        // storage.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return main;
    }

    /** Home's internal storage tile: a BrowserFragment on internal storage. */
    private MainActivity openInternalStorage() throws InterruptedException {
        MainActivity main = start();
        main.findViewById(R.id.layout_internal).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView list = main.findViewById(R.id.recycler_apklist);
        // The listing loads in the background; rows appear once it is done.
        waitFor(() -> list.getChildCount() > 0);
        return main;
    }

    /** Taps the archive in the browser and waits until ArchiveExplorerActivity has read it. */
    private static Activity openArchive(MainActivity main, RecyclerView list, String name) throws InterruptedException {
        touch(list, name, 0);
        Activity explorer = AppStart.follow(main);
        assertTrue(explorer instanceof ArchiveExplorerActivity);
        // The progress layout goes GONE when reading ends; the idle after it lets the UI updates
        // posted meanwhile run.
        waitFor(() -> explorer.findViewById(R.id.layout_progress).getVisibility() == View.GONE);
        ShadowLooper.idleMainLooper();
        return explorer;
    }

    /** Picks the named folder of internal storage in the PathSelectActivity that from started. */
    private static void pickFolder(Activity from, String name) throws InterruptedException {
        Activity pick = AppStart.follow(from);
        Dialog storage = ShadowDialog.getLatestDialog();
        // A storage chooser may be shown first; the latest dialog can be an older one, so it is
        // used only while showing.
        if (storage != null && storage.isShowing()) {
            storage.findViewById(R.id.layout_internal_storage).performClick();
            storage.findViewById(R.id.confirm).performClick();
        }
        RecyclerView dirs = pick.findViewById(R.id.recycler_apklist);
        touch(dirs, name, 0);
        // The button sets the picker's result; Robolectric does not hand it back on its own, so
        // receiveResult passes it to the activity that started the picker.
        pick.findViewById(R.id.save_as_fab).performClick();
        shadowOf(from).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** Creates the ArchiveTaskDialog that intent starts, with the ArchiveService it starts and binds. */
    private ArchiveTaskDialog runTask(Intent intent) {
        // Built but not created: create runs inside startThenBind, since creating the task is what
        // starts and binds ArchiveService.
        ActivityController<ArchiveTaskDialog> task = Robolectric.buildActivity(ArchiveTaskDialog.class, intent);
        startThenBind(ArchiveService.class, task::create);
        task.start().resume().visible();
        ShadowLooper.idleMainLooper();
        return task.get();
    }

    /** Runs starts, which starts and binds the service; as on a device, its start command comes before the bind. */
    private <T extends Service> void startThenBind(Class<T> cls, Runnable starts) {
        // bind registers the service that the next bindService gets; the earlier starts are
        // cleared so getNextStartedService returns the start that starts made.
        ServiceController<T> service = bind(cls);
        shadowOf(app).clearStartedServices();
        starts.run();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        // Cleared again so later calls in the same test see only their own service starts.
        shadowOf(app).clearStartedServices();
    }

    /** The row whose shown lines include name. */
    static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Wrapping in newlines matches whole lines only: "doc" does not match a row showing
            // "docs", as "\ndocs\n" does not contain "\ndoc\n".
            if (("\n" + AppStart.screen(list.getChildAt(i))).contains("\n" + name + "\n")) return list.getChildAt(i);
        }
        return null;
    }

    /** The first line of each row. */
    static String names(RecyclerView list) {
        List<String> out = new ArrayList<>();
        // A row with no shown text gives an empty line.
        for (int i = 0; i < list.getChildCount(); i++) out.add(AppStart.screen(list.getChildAt(i)).split("\n")[0]);
        return String.join("\n", out);
    }

    /** A tap on the row, or a long press when holdMs reaches the long-press time. */
    static void touch(RecyclerView list, String name, long holdMs) throws InterruptedException {
        // Rows load asynchronously, so the test waits for the row; waitFor gives back only the
        // Boolean, so the row is looked up again.
        waitFor(() -> row(list, name) != null);
        View row = row(list, name);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The looper time passed between down and up is what makes a long press; 0 gives a plain
        // tap.
        ShadowLooper.idleMainLooper(holdMs, TimeUnit.MILLISECONDS);
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Passing 500 ms keeps the next tap from counting as a double tap with this one.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); // no double tap with the next one
    }

    // ---------------------------------------------------------------- files and archives

    private static void makeSources(File dir) throws Exception {
        write(new File(dir, "note"), "top");
        write(new File(dir, "docs/a.txt"), "alpha");
        write(new File(dir, "docs/sub/b.txt"), "beta");
    }

    /** Writes t.zip ... t.7z in internal storage with commons-compress, as another program would. */
    private void packEachType() throws Exception {
        File src = new File(app.getCacheDir(), "src");
        makeSources(src);
        // The folder entries are listed before the files in them, so each archive has directory
        // entries too.
        String[] names = {"docs", "docs/a.txt", "docs/sub", "docs/sub/b.txt", "note"};
        for (String type : TYPES) {
            File f = new File(root, "t" + type);
            if (type.equals(".7z")) {
                try (SevenZOutputFile z = new SevenZOutputFile(f)) {
                    for (String n : names) {
                        z.putArchiveEntry(z.createArchiveEntry(new File(src, n), n));
                        // Folder entries get no data.
                        if (new File(src, n).isFile()) z.write(Files.readAllBytes(new File(src, n).toPath()));
                        z.closeArchiveEntry();
                    }
                }
                continue;
            }
            OutputStream out = new FileOutputStream(f);
            // Compression by suffix: ".tar.bz2" gives "bzip2"; zip and tar give null and stay
            // unwrapped.
            String c = type.endsWith(".gz") ? "gz" : type.endsWith(".bz2") ? "bzip2" : type.endsWith(".xz") ? "xz" : null;
            if (c != null) out = new CompressorStreamFactory().createCompressorOutputStream(c, out);
            // Closing the archive stream also closes the compressor and the file stream it wraps.
            try (ArchiveOutputStream a = new ArchiveStreamFactory().createArchiveOutputStream(type.equals(".zip") ? "zip" : "tar", out)) {
                for (String n : names) {
                    a.putArchiveEntry(a.createArchiveEntry(new File(src, n), n));
                    if (new File(src, n).isFile()) a.write(Files.readAllBytes(new File(src, n).toPath()));
                    a.closeArchiveEntry();
                }
            }
        }
    }

    /** "name=text" for each file entry, leading slashes dropped, sorted. */
    private static String contents(File f) throws Exception {
        List<String> lines = new ArrayList<>();
        if (f.getName().endsWith(".7z")) {
            try (SevenZFile z = new SevenZFile(f)) {
                for (SevenZArchiveEntry e; (e = z.getNextEntry()) != null; ) {
                    // The buffer has the entry's size, 0 for folders, and one read fills it.
                    byte[] b = new byte[(int) e.getSize()];
                    z.read(b);
                    if (!e.isDirectory()) lines.add(e.getName().replaceFirst("^/", "") + "=" + new String(b));
                }
            }
        } else {
            InputStream in = new BufferedInputStream(new FileInputStream(f));
            // Other suffixes are compressed tars; the factory detects the compressor from the
            // leading bytes, which is why the stream is buffered and can be marked and reset.
            if (!f.getName().endsWith(".zip") && !f.getName().endsWith(".tar")) {
                in = new BufferedInputStream(new CompressorStreamFactory().createCompressorInputStream(in));
            }
            // The archive format is also detected from the content, again through a buffered
            // stream.
            try (ArchiveInputStream a = new ArchiveStreamFactory().createArchiveInputStream(in)) {
                for (ArchiveEntry e; (e = a.getNextEntry()) != null; ) {
                    if (!e.isDirectory()) lines.add(e.getName().replaceFirst("^/", "") + "=" + new String(IOUtils.toByteArray(a)));
                }
            }
        }
        Collections.sort(lines);
        // Sorted with a newline after the last line, matching CONTENT; an archive with no files
        // gives "\n".
        return String.join("\n", lines) + "\n";
    }

    /** How many of this process's open file descriptors are on f. */
    private static int openDescriptors(File f) throws Exception {
        // The real path matches the links in /proc/self/fd even when the path passes through
        // symbolic links.
        java.nio.file.Path target = f.toPath().toRealPath();
        int count = 0;
        try (DirectoryStream<java.nio.file.Path> fds = Files.newDirectoryStream(java.nio.file.Paths.get("/proc/self/fd"))) {
            for (java.nio.file.Path fd : fds) {
                try {
                    // Each descriptor there is a link to what it has open.
                    if (Files.readSymbolicLink(fd).equals(target)) count++;
                } catch (java.io.IOException closedMeanwhile) {
                    // closed since it was listed
                }
            }
        }
        return count;
    }

    /** "path=text" for each file under dir, sorted. */
    private static String tree(File dir) throws Exception {
        List<String> lines = new ArrayList<>();
        try (java.util.stream.Stream<java.nio.file.Path> s = Files.walk(dir.toPath())) {
            for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) s::iterator) {
                // Only regular files count, so empty folders leave no line; paths are relative to
                // dir, e.g. "docs/a.txt".
                if (Files.isRegularFile(p)) lines.add(dir.toPath().relativize(p) + "=" + new String(Files.readAllBytes(p)));
            }
        }
        Collections.sort(lines);
        // An empty folder gives "\n".
        return String.join("\n", lines) + "\n";
    }
}
