/*
 * Drives the started app through its file jobs, one test each, on real files written under the
 * storage root before the screen that reads them opens. Each test taps tiles, rows, breadcrumbs
 * and overflow rows on MainActivity, then checks the listing, the files on disk, or the intents
 * the app starts. Activities the app starts (progress, open-with, path select) are built by hand
 * from the recorded intents. Jobs that run on other threads are awaited with waitFor or a held
 * main queue. The helpers share the main activity, the last bound service and the held action.
 */
package com.zensarix.manager;

import static com.zensarix.manager.AppStart.bind;
import static com.zensarix.manager.AppStart.clear;
import static com.zensarix.manager.AppStart.current;
import static com.zensarix.manager.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zensarix.manager.activity.ImageViewerActivity;
import com.zensarix.manager.activity.MainActivity;
import com.zensarix.manager.activity.PathSelectActivity;
import com.zensarix.manager.activity.TextViewerActivity;
import com.zensarix.manager.dialog.OpenWithDialog;
import com.zensarix.manager.dialog.ProgressDialog;
import com.zensarix.manager.fragment.menuFragments.BrowserFragment;
import com.zensarix.manager.fragment.menuFragments.HomeFragment;
import com.zensarix.manager.service.CopyService;
import com.zensarix.manager.service.RemoveService;
import com.zensarix.manager.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

/** The file jobs (browse, media views, list options, copy/move, delete, new, rename, share, details, open with,
 *  path select, background work), each from the Home tab of a started app on files under external storage. */
@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {
    /**
     * The Robolectric application, used to grant permissions, read started and stopped services,
     * get the latest popup window and reach system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every test writes and checks files under this folder, which is the app's own storage root,
     * so paths given to file() and read() are relative to it.
     */
    private final File root = new File(Util.rootPath);
    private MainActivity main;
    /** The service the last ProgressDialog bound, and what to do while its worker waits. */
    private ServiceController<? extends Service> running;
    /**
     * A no-op unless a test replaces it; progress() runs it while the main queue is held, so it
     * can act before the service's first report reaches the dialog.
     */
    private Runnable held = () -> { };

    @Before
    public void start() {
        // Permissions are granted before the app starts, so the first screen can read storage.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        clear(root);
        // Each test starts from the Home tab that this returns.
        main = AppStart.start();
    }

    /** Lets go of the single HomeFragment, as leaving the app does, so the next start can show it again. */
    @After
    public void leave() {
        HomeFragment home = HomeFragment.newInstance();
        // Removing it only when added avoids a transaction on a fragment with no manager. The
        // commit runs at once and tolerates saved state, so the next test's start finds it
        // detached.
        if (home.isAdded()) home.getParentFragmentManager().beginTransaction().remove(home).commitNowAllowingStateLoss();
    }

    @Test
    public void browseFoldersAndOpenFiles() throws IOException {
        // Writing a file creates its folders, so Docs and Sub exist as folders and b.png sits at
        // the root.
        file("Docs/Sub/notes.txt", "n");
        file("b.png", "p");
        tile(R.id.layout_internal);
        // The folder is listed before the file, so the order here is folders first and then by
        // name.
        assertEquals("Docs,b.png", names());
        tap("Docs");
        tap("Sub");
        assertEquals("notes.txt", names());
        // The breadcrumb bar is expected to read root, Docs, Sub in that order once two folders
        // deep.
        assertTrue(AppStart.screen(main.findViewById(R.id.layout_path)).contains("Internal storage\nDocs\nSub"));
        tap("notes.txt");
        // A text file opens by starting an activity; the intent is read from the shadow instead of
        // running that screen.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(TextViewerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(new File(root, "Docs/Sub/notes.txt").getPath(), open.getStringExtra("filePath"));
        // Tapping the Docs crumb goes up one level, from Sub to Docs.
        crumb("Docs");
        assertEquals("Sub", names());
        // Back from Docs returns to the root listing, which loads again, hence the wait.
        main.onBackPressed();
        waitList();
        assertEquals("Docs,b.png", names());
        tap("b.png");
        assertEquals(ImageViewerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Back at the root leaves the browser and shows Home again.
        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(current(main) instanceof HomeFragment);
    }

    @Test
    public void mediaTilesAndApkViewListTheirFiles() throws IOException {
        file("DCIM/a.jpg", "i");
        // A file under a dot folder is written so the image tile can be checked to leave it out;
        // only a.jpg is expected.
        file(".thumbs/t.png", "i");
        file("Movies/v.mp4", "v");
        file("Music/s.mp3", "s");
        file("Docs/r.pdf", "d");
        file("n.txt", "t");
        file("x.apk", "a");
        file("Apps/y.apk", "a");
        // Downloads is read from the platform's public folder rather than the root, so it is
        // created there directly.
        File download = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "d.zip");
        download.getParentFile().mkdirs();
        download.createNewFile();
        // Tiles and expected listings pair by index, for example layout_doc with "n.txt,r.pdf".
        // Each listing is sorted before comparing, because only the set of names is checked.
        int[] tiles = {R.id.layout_image, R.id.layout_video, R.id.layout_audio, R.id.layout_doc, R.id.layout_download};
        String[] expected = {"a.jpg", "v.mp4", "s.mp3", "n.txt,r.pdf", "d.zip"};
        for (int i = 0; i < tiles.length; i++) {
            tile(tiles[i]);
            assertEquals(expected[i], sorted(names()));
            main.onBackPressed();
            ShadowLooper.idleMainLooper();
        }
        tile(R.id.layout_internal);
        // The apk view also finds y.apk inside Apps, so it searches below the root, and it loads
        // while apk_loading is shown.
        overflow(R.id.layout_showapk);
        waitFor(() -> main.findViewById(R.id.apk_loading).getVisibility() != View.VISIBLE);
        assertEquals("x.apk,y.apk", sorted(names()));
    }

    @Test
    public void listOptionsSortLayoutHiddenAndSelectAll() throws IOException {
        // Sizes are 6, 2 and 4 bytes, and modification times rise from b to c to a, so the size
        // and date orders below differ from the name order.
        file("b.txt", "123456").setLastModified(1000000000000L);
        file("a.png", "12").setLastModified(1200000000000L);
        file("c.mp3", "1234").setLastModified(1100000000000L);
        file("Dir/x", "");
        file(".secret", "");
        tile(R.id.layout_internal);
        // The default is name ascending with the folder first. .secret is hidden, so four names
        // show.
        assertEquals("Dir,a.png,b.txt,c.mp3", names());
        overflow(R.id.layout_serverState); // name again: descending
        assertEquals("Dir,c.mp3,b.txt,a.png", names());
        // Size ascending gives a.png (2), c.mp3 (4), b.txt (6); Dir stays first.
        overflow(R.id.layout_sortsize);
        assertEquals("Dir,a.png,c.mp3,b.txt", names());
        // Date ascending gives b.txt, c.mp3, a.png, following the timestamps set above.
        overflow(R.id.layout_sortdate);
        assertEquals("Dir,b.txt,c.mp3,a.png", names());
        overflow(R.id.layout_sorttype);
        overflow(R.id.layout_sorttype); // type descending puts files first
        assertEquals("c.mp3,b.txt,a.png,Dir", names());
        overflow(R.id.layout_gridLayout);
        // The layout choice is saved as a preference: 1 for grid and 2 for list, and the
        // RecyclerView's layout manager follows it.
        assertEquals(1, Util.getIntegerPreferences(main, "key_layoutoption"));
        assertTrue(list().getLayoutManager() instanceof GridLayoutManager);
        overflow(R.id.layout_listLayout);
        assertEquals(2, Util.getIntegerPreferences(main, "key_layoutoption"));
        assertFalse(list().getLayoutManager() instanceof GridLayoutManager);
        // Showing hidden files reloads the listing, so it is awaited before .secret is looked for.
        overflow(R.id.layout_showhide);
        waitList();
        assertTrue(names().contains(".secret"));
        SearchView filter = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.app_bar_search).getActionView();
        // The filter matches "T" without case and within names: b.txt and .secret contain a t, and
        // Dir, a.png and c.mp3 do not.
        filter.setQuery("T", false);
        assertEquals("b.txt,.secret", names());
        filter.setQuery("", false);
        ShadowLooper.idleMainLooper();
        longPress("a.png");
        assertEquals("1 selected", text(R.id.textview_selectedcount));
        shadowOf(main).clickMenuItem(R.id.allselect); // one is selected, so all are cleared
        assertEquals("0 selected", text(R.id.textview_selectedcount));
        shadowOf(main).clickMenuItem(R.id.allselect);
        // Five rows are selected: Dir, the three files and .secret, since hidden files are still
        // shown and the filter was cleared.
        assertEquals("5 selected", text(R.id.textview_selectedcount));
    }

    @Test
    public void copyThenMoveThroughTheClipboard() throws IOException {
        file("A/one.txt", "1");
        file("A/Sub/two.txt", "2");
        new File(root, "B").mkdirs();
        tile(R.id.layout_internal);
        tap("A");
        // The first name is long-pressed to start selecting and Sub is then tapped to add it, so
        // one file and one folder go to the clipboard.
        select("one.txt", "Sub");
        main.findViewById(R.id.layout_copy).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_clipboard).getVisibility());
        assertEquals("Copy", text(R.id.textView_mode));
        // The clipboard panel lists the folder before the file.
        assertEquals("Sub,one.txt", names(R.id.recycler_clipboard));
        crumb("Internal storage");
        tap("B");
        paste();
        // The copy runs in CopyService behind a ProgressDialog; the test waits until that dialog
        // finishes.
        waitDone(progress(CopyService.class));
        assertEquals("1", read("B/one.txt"));
        assertEquals("2", read("B/Sub/two.txt"));
        // A copy leaves the source in place, and Sub's content came along, as two.txt shows.
        assertTrue(new File(root, "A/one.txt").exists());

        crumb("B");
        select("one.txt");
        main.findViewById(R.id.layout_cut).performClick();
        paste(); // not into the folder the items are in
        // The paste is refused with a toast, and no progress screen is started.
        assertEquals("Cannot paste here.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        crumb("Internal storage");
        paste();
        waitDone(progress(CopyService.class));
        assertEquals("1", read("one.txt"));
        // The move into the root removed the file from B.
        assertFalse(new File(root, "B/one.txt").exists());
    }

    @Test
    public void nameClashAsksSkipRenameOrOverwrite() throws IOException {
        file("A/one.txt", "new");
        file("B/one.txt", "old");
        tile(R.id.layout_internal);
        // Each pass copies A/one.txt into B, where one.txt already exists, and answers the clash
        // dialog with a different button.
        int[] choices = {R.id.btn_skip, R.id.btn_rename};
        for (int choice : choices) {
            crumb("Internal storage");
            tap("A");
            select("one.txt");
            main.findViewById(R.id.layout_copy).performClick();
            crumb("Internal storage");
            tap("B");
            paste();
            ProgressDialog dialog = progress(CopyService.class);
            Dialog choose = ShadowDialog.getLatestDialog();
            assertEquals("one.txt already exists in the destination.", ((TextView) choose.findViewById(R.id.textView_notice)).getText().toString());
            // The dialog names the copy it would make: the base name with " (1)" added before the
            // extension.
            assertEquals("Renamed copy: one (1).txt", ((TextView) choose.findViewById(R.id.textView_renamed)).getText().toString());
            assertEquals(View.VISIBLE, choose.findViewById(R.id.btn_skip).getVisibility());
            // The choice is tapped while the service's work waits for it; the dialog then
            // finishes.
            choose.findViewById(choice).performClick();
            waitDone(dialog);
        }
        // Skip left B/one.txt as it was, and rename wrote the new content beside it under the
        // shown name.
        assertEquals("old", read("B/one.txt"));
        assertEquals("new", read("B/one (1).txt"));

        crumb("Internal storage");
        tap("A");
        select("one.txt");
        main.findViewById(R.id.layout_cut).performClick();
        crumb("Internal storage");
        tap("B");
        paste();
        ProgressDialog dialog = progress(CopyService.class);
        Dialog choose = ShadowDialog.getLatestDialog();
        // The same clash during a cut shows the dialog without its skip button.
        assertEquals(View.GONE, choose.findViewById(R.id.btn_skip).getVisibility()); // a move offers no skip
        choose.findViewById(R.id.btn_overwrite).performClick();
        waitDone(dialog);
        // Overwrite replaced the content, and the move removed the source.
        assertEquals("new", read("B/one.txt"));
        assertFalse(new File(root, "A/one.txt").exists());
    }

    @Test
    public void deleteAsksThenRemovesFilesAndFolders() throws IOException {
        // A folder with a nested folder and file is deleted with one file, while keep.txt stays.
        file("Old/Deep/x.txt", "x");
        file("old.txt", "o");
        file("keep.txt", "k");
        tile(R.id.layout_internal);
        select("Old", "old.txt");
        main.findViewById(R.id.layout_remove).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Delete the selected items?", ((TextView) confirm.findViewById(R.id.confirm_content)).getText().toString());
        // Deletion starts only after confirmation, and then through RemoveService behind a
        // progress dialog.
        confirm.findViewById(R.id.confirm).performClick();
        ShadowLooper.idleMainLooper();
        waitDone(progress(RemoveService.class));
        // The root holds keep.txt alone, so the nested folder went with its parent.
        assertEquals("keep.txt", String.join(",", root.list()));
    }

    @Test
    public void newFolderAndNewFileCheckTheirNames() throws IOException {
        file("memo.txt", "abc");
        tile(R.id.layout_internal);
        overflow(R.id.layout_newfolder);
        // A valid new name closes the dialog, and the folder appears in the listing after it
        // reloads.
        assertFalse(input("Photos").isShowing());
        waitList();
        assertTrue(new File(root, "Photos").isDirectory());
        assertEquals("Photos,memo.txt", names());
        overflow(R.id.layout_newfolder);
        // A taken name keeps the dialog open with the warning, and Cancel closes it without
        // creating anything.
        Dialog taken = input("Photos");
        assertTrue(taken.isShowing());
        assertEquals("That name already exists.", ((TextView) taken.findViewById(R.id.textView_alret)).getText().toString());
        taken.findViewById(R.id.cancel).performClick();

        overflow(R.id.layout_newfile);
        input("new.md");
        // The new file is created empty.
        assertEquals(0, new File(root, "new.md").length());
        overflow(R.id.layout_newfile);
        assertTrue(input("memo.txt").isShowing()); // taken: the warning stays on screen
        overflow(R.id.layout_newfile);
        // An empty name creates nothing: the root still holds just the three entries checked
        // below, and memo.txt keeps its content.
        input("");
        assertEquals("abc", read("memo.txt"));
        assertEquals("Photos,memo.txt,new.md", sorted(String.join(",", root.list())));
    }

    @Test
    public void renameThenHideAndUnhide() throws IOException {
        file("a.txt", "a");
        file("b.txt", "b");
        tile(R.id.layout_internal);
        select("a.txt");
        overflow(R.id.layout_rename);
        // The rename dialog starts filled with the current name.
        assertEquals("a.txt", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.editText_input)).getText().toString());
        input("c.txt");
        waitList();
        assertEquals("b.txt,c.txt", names());
        select("c.txt");
        overflow(R.id.layout_rename);
        // Renaming c.txt to the taken b.txt keeps the dialog open; the reads below show both files
        // kept their content.
        assertTrue(input("b.txt").isShowing()); // taken: nothing renamed
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals("a", read("c.txt"));
        assertEquals("b", read("b.txt"));

        main.onBackPressed(); // leave the selection
        select("b.txt");
        // Hiding renames the file with a leading dot, so it leaves the listing while hidden files
        // are not shown.
        overflow(R.id.layout_hide);
        waitList();
        assertEquals("c.txt", names());
        assertTrue(new File(root, ".b.txt").exists());
        overflow(R.id.layout_showhide);
        waitList();
        select(".b.txt");
        // With hidden files shown, the same row on .b.txt drops the dot again, and the listing
        // shows both files.
        overflow(R.id.layout_hide);
        waitList();
        assertEquals("b.txt,c.txt", names());
    }

    @Test
    public void shareSendsOneOrSeveralFiles() throws IOException {
        file("a.txt", "a");
        file("b.png", "b");
        tile(R.id.layout_internal);
        select("a.txt");
        overflow(R.id.layout_share);
        // The started activity carries the actual send intent in EXTRA_INTENT, as a chooser intent
        // does.
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // One file is sent as a content URI from the app's file provider that ends with the file
        // name, not as a file path.
        assertTrue(uri(send).startsWith("content://com.zensarix.manager.provider/"));
        assertTrue(uri(send).endsWith("/a.txt"));
        // This selection is made fresh for both files; the earlier one is not relied on.
        select("a.txt", "b.png");
        overflow(R.id.layout_share);
        send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // Two selected files are sent together, one stream each.
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void detailsCountSizesFilesAndFolders() throws IOException {
        // Each NUL char encodes to one UTF-8 byte, so a.bin is 2048 bytes and b.bin and c.bin are
        // 1024 each.
        file("Dir/a.bin", new String(new char[2048]));
        file("Dir/Sub/b.bin", new String(new char[1024]));
        file("c.bin", new String(new char[1024]));
        tile(R.id.layout_internal);
        select("Dir");
        overflow(R.id.layout_detail);
        Dialog detail = ShadowDialog.getLatestDialog();
        waitFor(() -> !((TextView) detail.findViewById(R.id.textview_include)).getText().toString().isEmpty());
        assertEquals("Dir", ((TextView) detail.findViewById(R.id.textview_filename)).getText().toString());
        // Dir holds 2048 + 1024 = 3072 bytes, shown as 3.00 KB.
        assertEquals("3.00 KB", ((TextView) detail.findViewById(R.id.textview_size)).getText().toString());
        assertEquals("Files 2, Folders 2", ((TextView) detail.findViewById(R.id.textview_include)).getText().toString());
        assertEquals(Util.getDate(new File(root, "Dir").lastModified()), ((TextView) detail.findViewById(R.id.textview_modified)).getText().toString());
        detail.findViewById(R.id.confirm).performClick();

        main.onBackPressed();
        overflow(R.id.layout_detail); // nothing selected: the folder shown
        Dialog folder = ShadowDialog.getLatestDialog();
        waitFor(() -> !((TextView) folder.findViewById(R.id.textview_include)).getText().toString().isEmpty());
        // The whole root adds c.bin: 3072 + 1024 = 4096 bytes, or 4.00 KB, in three files and the
        // two folders Dir and Sub.
        assertEquals("4.00 KB", ((TextView) folder.findViewById(R.id.textview_size)).getText().toString());
        assertEquals("Files 3, Folders 2", ((TextView) folder.findViewById(R.id.textview_include)).getText().toString());
    }

    @Test
    public void openWithOffersMatchingAppsAndTheBuiltInViewer() throws Exception {
        file("notes.txt", "n");
        // An extra activity is registered with a filter for viewing text/plain, so the package
        // manager offers it for notes.txt.
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        IntentFilter text = new IntentFilter(Intent.ACTION_VIEW);
        text.addDataType("text/plain");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, text);
        tile(R.id.layout_internal);
        select("notes.txt");
        overflow(R.id.layout_openwith);
        Intent openWith = shadowOf(main).getNextStartedActivity();
        // The open-with screen is an activity, built here from the intent the app started.
        OpenWithDialog dialog = Robolectric.buildActivity(OpenWithDialog.class, openWith).setup().get();
        RecyclerView apps = dialog.findViewById(R.id.recyclerView_openwith);
        // The built-in text editor comes first, then the matching outside activity, labelled by
        // its class name.
        assertEquals("Built-in text editor,org.example.viewer.View", names(apps, R.id.textView_tab));
        tap(apps, R.id.textView_tab, "org.example.viewer.View");
        dialog.findViewById(R.id.confirm).performClick();
        Intent view = shadowOf(dialog).getNextStartedActivity();
        assertEquals(viewer, view.getComponent());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().toString().endsWith("/notes.txt"));
        // Confirming starts a view intent aimed at the chosen activity with the file's URI, and
        // then closes the chooser.
        assertTrue(dialog.isFinishing());

        dialog = Robolectric.buildActivity(OpenWithDialog.class, openWith).setup().get();
        apps = dialog.findViewById(R.id.recyclerView_openwith);
        // The result is ignored; names() idles the main looper, so the rows of this new screen are
        // laid out before tap() looks for one.
        names(apps, R.id.textView_tab);
        tap(apps, R.id.textView_tab, "Built-in text editor");
        dialog.findViewById(R.id.confirm).performClick();
        view = shadowOf(dialog).getNextStartedActivity();
        assertEquals(TextViewerActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(new File(root, "notes.txt").getPath(), view.getStringExtra("filePath"));
    }

    @Test
    public void pathSelectChoosesAStorageAndReturnsTheFolder() throws IOException {
        file("Docs/Work/a.txt", "a");
        // Path select is reached from the find screen's location row, which starts it for a
        // result.
        main.findViewById(R.id.layout_find).performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.layout_location).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        PathSelectActivity select = Robolectric.buildActivity(PathSelectActivity.class, pick.intent).setup().get();
        Dialog storage = ShadowDialog.getLatestDialog();
        assertEquals("Select a storage", ((TextView) storage.findViewById(R.id.textView_storage)).getText().toString());
        // Confirming before a storage is chosen only shows a toast, and the dialog is still used
        // below.
        storage.findViewById(R.id.confirm).performClick(); // nothing chosen yet
        assertEquals("Select a storage.", ShadowToast.getTextOfLatestToast());
        storage.findViewById(R.id.layout_internal_storage).performClick();
        storage.findViewById(R.id.confirm).performClick();
        // The folder listing loads on another thread, so it is awaited.
        RecyclerView folders = select.findViewById(R.id.recycler_apklist);
        waitFor(() -> names(folders, R.id.textView_content).equals("Docs"));
        tap(folders, R.id.textView_content, "Docs");
        assertEquals("Work", names(folders, R.id.textView_content));
        // The button returns the folder now shown, Docs, not the folder tapped last inside it.
        select.findViewById(R.id.save_as_fab).performClick();
        assertTrue(select.isFinishing());
        Intent result = shadowOf(select).getResultIntent();
        assertEquals(new File(root, "Docs").getPath(), result.getStringExtra("path"));
        // The result is handed back to the find screen, which shows the chosen storage and folder
        // as its subtitle.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, result);
        assertEquals("Internal storage/Docs", text(R.id.textView_location_subtitle));
    }

    /** In path select, tapping the crumb of the folder shown reads it again; its rows stay listed until the new listing
     *  replaces them. */
    @Test
    public void pathSelectReloadKeepsTheRowsUntilTheNewListing() throws InterruptedException {
        new File(root, "Docs").mkdirs();
        new File(root, "Music").mkdirs();
        main.findViewById(R.id.layout_find).performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.layout_location).performClick();
        PathSelectActivity select = Robolectric.buildActivity(PathSelectActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        Dialog storage = ShadowDialog.getLatestDialog();
        storage.findViewById(R.id.layout_internal_storage).performClick();
        storage.findViewById(R.id.confirm).performClick();
        RecyclerView folders = select.findViewById(R.id.recycler_apklist);
        waitFor(() -> names(folders, R.id.textView_content).equals("Docs,Music"));
        // Pics is made only after the first listing has shown, so a new listing is needed to show
        // it.
        new File(root, "Pics").mkdirs();
        // The activity's worker thread is read by reflection, so the test can tell whether a tap
        // started a new one.
        Thread shown = ReflectionHelpers.getField(select, "browerThread");
        TextView crumb = (TextView) ((ViewGroup) select.findViewById(R.id.layout_path)).getChildAt(1);
        assertEquals("INTERNAL STORAGE", crumb.getText().toString());
        crumb.performClick();
        Thread reload = ReflectionHelpers.getField(select, "browerThread");
        // Tapping the crumb of the folder on screen starts a new worker instead of doing nothing.
        assertTrue(reload != shown);
        reload.join(20000); // the listing is read; its result waits in the main queue
        assertFalse(reload.isAlive());
        // The worker has ended but the main looper has not run, so the adapter still holds the two
        // old rows.
        assertEquals(2, folders.getAdapter().getItemCount());
        // Running the main queue delivers the new listing with Pics.
        waitFor(() -> names(folders, R.id.textView_content).equals("Docs,Music,Pics"));
    }

    @Test
    public void backgroundWorkPostsANotificationToOpenTheFolderOrCancel() throws Exception {
        file("A/one.txt", "1");
        new File(root, "B").mkdirs();
        new File(root, "C").mkdirs();
        tile(R.id.layout_internal);
        tap("A");
        select("one.txt");
        main.findViewById(R.id.layout_copy).performClick();
        crumb("Internal storage");
        tap("B");
        paste();
        // A running-service entry for CopyService, put into the activity manager's list by the
        // held action.
        ActivityManager.RunningServiceInfo listed = new ActivityManager.RunningServiceInfo();
        listed.service = new ComponentName(app, CopyService.class);
        ShadowActivityManager services = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
        held = () -> services.setServices(Collections.singletonList(listed)); // as a device lists the started service
        // The held action runs while the main queue is locked, so CopyService is listed before its
        // worker can post anything.
        ProgressDialog dialog = progress(CopyService.class);
        // Waits up to about five seconds, 500 tries of 10 ms, for the service to stop itself once
        // the copy is done.
        for (int i = 0; i < 500 && !shadowOf(running.get()).isStoppedBySelf(); i++) Thread.sleep(10); // its reports wait in the queue
        // Runs main tasks one at a time, at most 100, until the progress layout shows. This stops
        // before any later report, so the dialog still shows copying.
        for (int i = 0; i < 100 && dialog.findViewById(R.id.layout_progress).getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask(); // up to the "copying" report
        }
        // At this point no stop of the service has been recorded, so sending the job to the
        // background posts a notification.
        assertNull(shadowOf(app).getNextStoppedService()); // copying: the service keeps running
        dialog.findViewById(R.id.btn_background).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(dialog.isFinishing());
        // The notification offers two actions, first to open the folder and second to cancel.
        Notification note = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Open folder", note.actions[0].title.toString());
        assertEquals("Cancel", note.actions[1].title.toString());
        services.setServices(Collections.emptyList()); // it has stopped
        // The cancel action's intent is saved from the notification's pending intent, to be sent
        // by hand to the next job.
        Intent cancel = shadowOf(note.actions[1].actionIntent).getSavedIntent();
        assertEquals("ACTION_CLOSE", cancel.getAction());
        crumb("Internal storage");
        tap("A");
        select("one.txt");
        main.findViewById(R.id.layout_copy).performClick();
        crumb("Internal storage");
        tap("C");
        paste();
        // For the next copy, the saved cancel intent reaches the service as start id 2 while the
        // main queue is still held.
        held = () -> running.withIntent(cancel).startCommand(0, 2);
        waitDone(progress(CopyService.class));
        assertTrue(shadowOf(running.get()).isStoppedBySelf());
        // The cancelled copy left C empty.
        assertEquals(0, new File(root, "C").list().length);
        // The notification's open-folder intent, started as a new MainActivity, shows B with the
        // file copied there first.
        MainActivity folder = Robolectric.buildActivity(MainActivity.class, shadowOf(note.actions[0].actionIntent).getSavedIntent()).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("one.txt", names(folder.findViewById(R.id.recycler_apklist), R.id.textView_content));
    }

    // ---------------------------------------------------------------- helpers

    private File file(String path, String text) throws IOException {
        // Paths are relative to root; an existing file is overwritten, so content can be set
        // again.
        File f = new File(root, path);
        // Creates the missing folders in the path so nested paths such as Docs/Sub/notes.txt can
        // be written in one call.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    private RecyclerView list() {
        return main.findViewById(R.id.recycler_apklist);
    }

    /** Taps a Home tile and waits for the browser it opens to finish loading. */
    private void tile(int id) {
        main.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
        waitList();
    }

    private void waitList() {
        // Done once the browser fragment is on screen and its loading indicator is no longer
        // visible.
        waitFor(() -> current(main) instanceof BrowserFragment && main.findViewById(R.id.apk_loading).getVisibility() != View.VISIBLE);
    }

    /** The names the list shows, comma separated. */
    private String names() {
        return names(R.id.recycler_apklist);
    }

    private String names(int listId) {
        return names(main.findViewById(listId), R.id.textView_content);
    }

    private static String names(RecyclerView rv, int textId) {
        // Pending main tasks run first so the rows reflect the latest adapter data. Only laid-out
        // child rows are read, and a hidden list gives an empty string.
        ShadowLooper.idleMainLooper();
        StringBuilder out = new StringBuilder();
        if (rv.getVisibility() == View.VISIBLE) for (int i = 0; i < rv.getChildCount(); i++) {
            out.append(i == 0 ? "" : ",").append(((TextView) rv.getChildAt(i).findViewById(textId)).getText());
        }
        return out.toString();
    }

    private static View row(RecyclerView rv, int textId, String name) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            View v = rv.getChildAt(i);
            if (((TextView) v.findViewById(textId)).getText().toString().equals(name)) return v;
        }
        // Only rows now laid out are searched; a name off screen or not listed fails the test.
        throw new AssertionError(name + " not listed");
    }

    private static void touch(RecyclerView rv, View row, int action) {
        long now = SystemClock.uptimeMillis();
        // A touch event at the centre of the row, in the RecyclerView's coordinates, with both
        // times set to now.
        MotionEvent e = MotionEvent.obtain(now, now, action, row.getLeft() + row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f, 0);
        rv.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Taps a row of the browser's list; a folder opens, a file opens in its screen. */
    private void tap(String name) {
        tap(list(), R.id.textView_content, name);
    }

    private void tap(RecyclerView rv, int textId, String name) {
        View row = row(rv, textId, name);
        // Advances the clock 400 ms so this tap is not paired with the previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // no double tap
        touch(rv, row, MotionEvent.ACTION_DOWN);
        touch(rv, row, MotionEvent.ACTION_UP);
        ShadowLooper.idleMainLooper();
    }

    private void longPress(String name) {
        View row = row(list(), R.id.textView_content, name);
        touch(list(), row, MotionEvent.ACTION_DOWN);
        // Holding 700 ms between down and up passes the platform's default long-press timeout, so
        // the row is long-pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        touch(list(), row, MotionEvent.ACTION_UP);
        ShadowLooper.idleMainLooper();
    }

    /** Taps the breadcrumb with this label. */
    private void crumb(String label) {
        ViewGroup path = main.findViewById(R.id.layout_path);
        for (int i = 0; i < path.getChildCount(); i++) {
            View v = path.getChildAt(i);
            // Only TextView children are compared; the first with this exact label is clicked and
            // the listing it loads is awaited.
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(label)) {
                v.performClick();
                ShadowLooper.idleMainLooper();
                waitList();
                return;
            }
        }
        throw new AssertionError("no crumb " + label);
    }

    private static String sorted(String names) {
        // An empty input gives a single empty part, so the result is an empty string again.
        String[] parts = names.split(",");
        Arrays.sort(parts);
        return String.join(",", parts);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Opens the browser's overflow menu and taps one of its rows. */
    private void overflow(int rowId) {
        shadowOf(main).clickMenuItem(R.id.overflow_menu);
        View row = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(rowId);
        // The row must be visible; a hidden option fails here instead of being clicked.
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        ShadowLooper.idleMainLooper();
    }

    private String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(root, path).toPath()), StandardCharsets.UTF_8);
    }

    /** Long-presses the first name and taps the others, selecting them all. */
    private void select(String... names) {
        // A long press starts selection mode, and later taps then toggle rows instead of opening
        // them; at least one name is required.
        longPress(names[0]);
        for (int i = 1; i < names.length; i++) tap(names[i]);
    }

    /** Opens the clipboard panel and taps paste. */
    private void paste() {
        // The clipboard panel must be opened before its paste button can be tapped.
        main.findViewById(R.id.layout_clipboard).performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.btn_paste).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Follows the ProgressDialog that was started, with the service it starts bound as the system would bind it.
     * The main message queue is held meanwhile, so the service's worker waits at its first report until this returns.
     */
    private <T extends Service> ProgressDialog progress(Class<T> service) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The app is expected to have started a ProgressDialog, and its intent is used to build
        // it.
        assertEquals(ProgressDialog.class.getName(), intent.getComponent().getClassName());
        // The service is bound before the dialog starts, and kept in running so tests can reach
        // it.
        running = bind(service);
        ProgressDialog dialog;
        // Posting to the main looper from another thread takes this queue's lock, as Android's
        // MessageQueue enqueues under its own monitor. The worker therefore blocks until the block
        // ends.
        synchronized (Looper.getMainLooper().getQueue()) {
            dialog = Robolectric.buildActivity(ProgressDialog.class, intent).setup().get();
            assertEquals(service.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
            // Runs inside the lock, so anything it does happens before the worker's first report
            // reaches the dialog.
            held.run();
        }
        return dialog;
    }

    private static void waitDone(Activity dialog) {
        // A job's dialog finishes at the end of the job, so this is the test's signal that the
        // work is done.
        waitFor(dialog::isFinishing);
    }

    private static String uri(Intent send) {
        // The single-file share puts one URI in EXTRA_STREAM, and its string form is compared.
        return send.getParcelableExtra(Intent.EXTRA_STREAM).toString();
    }

    /** Types text into the name dialog shown last and taps its confirm button. */
    private static Dialog input(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.editText_input)).setText(text);
        dialog.findViewById(R.id.confirm).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }
}
