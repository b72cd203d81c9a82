/*
 * Robolectric tests drive the search screen opened from Home's find tile. Each test writes files
 * under Util.rootPath, opens search, types a query and reads back the result rows, then works the
 * filters, history, row actions, deletion, index refresh or rotation. The ask and search helpers
 * run SearchService by hand. They bind it, deliver the start command the activity queued, and poll
 * from the test thread until SearchService.isSearching clears and a second start request appears.
 * Then they deliver that request. The rows helper binds every adapter position into a fresh holder
 * to read names, and tap and longPress dispatch touch events at a row's centre.
 */
package com.zensarix.manager;

import static com.zensarix.manager.AppStart.bind;
import static com.zensarix.manager.AppStart.clear;
import static com.zensarix.manager.AppStart.overflow;
import static com.zensarix.manager.AppStart.text;
import static com.zensarix.manager.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zensarix.manager.abstraction.FileListInfo;
import com.zensarix.manager.activity.MainActivity;
import com.zensarix.manager.activity.PathSelectActivity;
import com.zensarix.manager.dialog.DetailDialog;
import com.zensarix.manager.dialog.ProgressDialog;
import com.zensarix.manager.fragment.menuFragments.BrowserFragment;
import com.zensarix.manager.service.RemoveService;
import com.zensarix.manager.util.ClipboardUtil;
import com.zensarix.manager.util.TabUtil;
import com.zensarix.manager.util.db.DBHelper;
import com.zensarix.manager.service.SearchService;
import com.zensarix.manager.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Search from Home's find tile through SearchService, its filters and its result actions. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobTest {
    /** Util.rootPath stays the first test's storage, so each test starts it empty. */
    @Before
    public void emptyStorage() {
        clear(new File(Util.rootPath));
        // ClipboardUtil is reached statically, so a copy or cut left by one test would otherwise
        // still be there in the next.
        ClipboardUtil.clear();
    }

    @Test
    public void findTileSearchesByNameTypeAndLocationAndKeepsHistory() throws Exception {
        write("Docs/Report.txt");
        File old = write("Docs/report-2023.txt");
        write("Photos/report.png");
        write("Music/song.mp3");
        MainActivity main = openSearch();

        // Matching ignores case, so the upper-case query finds all three report files and skips
        // song.mp3; the list is compared in the adapter's own order.
        assertEquals("[report-2023.txt, report.png, Report.txt]", search(main, "REPORT").toString());
        // Going back leaves the results for the search main screen, whose history must now hold
        // the query just run.
        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(AppStart.screen(main.findViewById(R.id.layout_searchMain)).contains("REPORT"));
        ((EditText) main.findViewById(R.id.editText_filter)).setText("");
        main.findViewById(R.id.layout_searchHistoryItem).performClick();
        assertEquals("REPORT", text(main, R.id.editText_filter));

        // Type filter: the Documents group is opened and TXT chosen, which the subtitle reports as
        // Documents/TXT.
        main.findViewById(R.id.layout_type).performClick();
        ShadowLooper.idleMainLooper();
        View type = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        type.findViewById(R.id.layout_doc).performClick();
        type.findViewById(R.id.btn_doc_txt).performClick();
        assertEquals("Documents/TXT", text(main, R.id.textView_type_subtitle));
        // With the TXT filter the same query drops report.png and keeps both text files.
        assertEquals("[report-2023.txt, Report.txt]", search(main, "report").toString());
        main.onBackPressed();

        // The type filter is cleared so that only the date filter below decides the result.
        main.findViewById(R.id.btn_type_clear).performClick();
        // GregorianCalendar months start at 0, so (2023, 5, 1) is 1 June 2023, which falls before
        // the cutoff chosen below; the other files keep their write time.
        old.setLastModified(new GregorianCalendar(2023, 5, 1).getTimeInMillis());
        main.findViewById(R.id.layout_date).performClick();
        ShadowLooper.idleMainLooper();
        View date = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((DatePicker) date.findViewById(R.id.datePicker)).updateDate(2024, 0, 1);
        // The dialog is confirmed once after the date is set and again after After is picked; the
        // subtitle check shows both steps took effect.
        date.findViewById(R.id.confirm).performClick();
        date.findViewById(R.id.btn_after).performClick();
        date.findViewById(R.id.confirm).performClick();
        assertTrue(text(main, R.id.textView_date_subtitle).startsWith("After/2024-01-01"));
        // report-2023.txt, dated June 2023, fails "after 2024-01-01" and drops out, while the two
        // files written during the test pass.
        assertEquals("[report.png, Report.txt]", search(main, "report").toString());
        main.onBackPressed();

        main.findViewById(R.id.btn_date_clear).performClick();
        main.findViewById(R.id.layout_location).performClick();
        // The location tile starts PathSelectActivity; Robolectric only records the intent, so the
        // test builds the picker from it.
        Intent pick = shadowOf(main).getNextStartedActivity();
        Activity select = Robolectric.buildActivity(PathSelectActivity.class, pick).setup().get();
        View storage = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        storage.findViewById(R.id.layout_internal_storage).performClick();
        storage.findViewById(R.id.confirm).performClick();
        RecyclerView folders = select.findViewById(R.id.recycler_apklist);
        // The folder list fills asynchronously, so the tap waits until the adapter holds rows.
        waitFor(() -> folders.getAdapter() != null && folders.getAdapter().getItemCount() > 0);
        // The Photos row is found by name, since rows come in the adapter's order, not a fixed
        // one.
        tap(folders, rows(folders).indexOf("Photos"));
        ShadowLooper.idleMainLooper();
        select.findViewById(R.id.save_as_fab).performClick();
        // The picker's result is handed back to the search screen as the system would on return.
        shadowOf(main).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        ShadowLooper.idleMainLooper();
        // Only Photos/report.png lies under the chosen folder.
        assertEquals("[report.png]", search(main, "report").toString());
        main.onBackPressed();

        search(main, "nothing-like-this");
        // A query with no match must show the empty-state layout rather than an empty list.
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_noitem).getVisibility());

        // A second tab is opened and find tapped there; the asserts expect the search tab at
        // position 0 with no third tab created.
        main.findViewById(R.id.btn_addTab).performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.layout_find).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, TabUtil.getPosition());
        assertEquals(2, TabUtil.size());
    }

    @Test
    public void resultsOpenCopyRenameDetailShareArchiveAndOpenTheirFolderInATab() throws Exception {
        File report = write("Docs/Report.txt");
        write("Docs/report-2023.txt");
        MainActivity main = openSearch();
        assertEquals("[report-2023.txt, Report.txt]", search(main, "report").toString());
        RecyclerView list = main.findViewById(R.id.recyclerView_filter);

        // Row 1 is Report.txt in the order asserted above; a plain tap opens it, passing its path
        // as filePath.
        tap(list, 1);
        assertEquals(report.getPath(), shadowOf(main).getNextStartedActivity().getStringExtra("filePath"));

        // Each action needs a fresh long press, because picking an action ends the selection.
        longPress(list, 1);
        main.findViewById(R.id.layout_copy).performClick();
        assertEquals(report.getPath(), ClipboardUtil.getData().get(0).getPath());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_clipboard).getVisibility());
        longPress(list, 1);
        main.findViewById(R.id.layout_cut).performClick();
        // Cutting the same file switches the clipboard to CUT_MODE.
        assertEquals(ClipboardUtil.CUT_MODE, ClipboardUtil.getMode());

        longPress(list, 1);
        // Details, share, archive and rename sit in the overflow menu, which the AppStart helper
        // opens before tapping the entry.
        overflow(main, R.id.layout_detail);
        assertTrue(ShadowDialog.getLatestDialog() instanceof DetailDialog);
        longPress(list, 1);
        overflow(main, R.id.layout_share);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
        longPress(list, 1);
        overflow(main, R.id.layout_archive);
        // Archiving starts an activity whose data extra lists exactly the selected path.
        assertEquals("[" + report.getPath() + "]", shadowOf(main).getNextStartedActivity().getStringArrayListExtra("data").toString());

        longPress(list, 1);
        overflow(main, R.id.layout_rename);
        View rename = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) rename.findViewById(R.id.editText_input)).setText("Summary.txt");
        rename.findViewById(R.id.confirm).performClick();
        // Delayed tasks are run as well so the rename and the list refresh both complete.
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        File summary = new File(report.getParent(), "Summary.txt");
        assertTrue(summary.exists());
        // The row takes the new name in place, without a new search.
        assertEquals("[report-2023.txt, Summary.txt]", rows(list).toString());
        // The index database is read directly: the renamed path must be present and the old one
        // gone.
        DBHelper index = new DBHelper(main, null, null, 1);
        assertTrue(index.isExist(summary.getPath()));
        assertFalse(index.isExist(report.getPath()));

        main.onBackPressed();
        // A folder matches by its own name, again ignoring case.
        assertEquals("[Docs]", search(main, "DOCS").toString());
        // Tapping a folder result opens it in a browser tab, making two tabs.
        tap(list, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(2, TabUtil.size());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof BrowserFragment);
    }

    @Test
    public void deletingAResultDropsItFromTheIndex() throws Exception {
        File report = write("Docs/Report.txt");
        write("Docs/report-2023.txt");
        MainActivity main = openSearch();
        search(main, "report");
        RecyclerView list = main.findViewById(R.id.recyclerView_filter);
        longPress(list, 1);
        main.findViewById(R.id.layout_remove).performClick();
        // Confirming the remove dialog starts ProgressDialog, which the test builds from that same
        // intent with RemoveService made bindable first.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        Intent remove = shadowOf(main).getNextStartedActivity();
        bind(RemoveService.class);
        Activity progress = Robolectric.buildActivity(ProgressDialog.class, remove).setup().get();
        // The progress screen finishes itself once the removal ends; its result is then passed
        // back to the search screen.
        waitFor(progress::isFinishing);
        shadowOf(main).receiveResult(remove, shadowOf(progress).getResultCode(), shadowOf(progress).getResultIntent());
        assertFalse(report.exists());
        // The deleted row leaves the list and its path leaves the index.
        assertEquals("[report-2023.txt]", rows(list).toString());
        assertFalse(new DBHelper(main, null, null, 1).isExist(report.getPath()));
    }

    /**
     * A user deletes a search result while the rows' icons are still loading: the result left keeps
     * the icon of its own file type.
     */
    @Test
    public void deletingAResultWhileIconsLoadLeavesEachIconOnItsOwnFile() throws Exception {
        write("Music/report-a.mp3");
        File text = write("Docs/report-b.txt");
        MainActivity main = openSearch();
        RecyclerView list = main.findViewById(R.id.recyclerView_filter);
        // The results are left posted but unrun, so the icon loads start only when the block below
        // runs them.
        ask(main, "report");
        // The main message queue is held, so the icon loads wait to post until the delete is asked.
        synchronized (Looper.getMainLooper().getQueue()) {
            ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
            // report-a.mp3 is row 0 and is the one deleted.
            assertEquals("[report-a.mp3, report-b.txt]", rows(list).toString());
            longPress(list, 0);
            main.findViewById(R.id.layout_remove).performClick();
            ShadowLooper.idleMainLooper();
        }
        // The adapter loads icons on its own executor; the test waits until every submitted load
        // has finished before confirming the delete.
        ThreadPoolExecutor loads = ReflectionHelpers.getField(list.getAdapter(), "executorService");
        // until is used instead of waitFor so the main looper is not run while the loads post
        // their results.
        until(() -> loads.getCompletedTaskCount() == loads.getTaskCount());
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        ShadowLooper.idleMainLooper();
        // After the delete only report-b.txt is left at index 0, and its icon must be the
        // text-file icon, not the mp3 icon loaded for the removed row.
        List<FileListInfo> left = ReflectionHelpers.getField(list.getAdapter(), "data");
        assertEquals(text.getPath(), left.get(0).getPath());
        assertEquals("report-b.txt's icon", Util.getFileIcon(RuntimeEnvironment.getApplication(), text).getConstantState(),
                left.get(0).getIcon().getConstantState());
    }

    @Test
    public void theIndexIsRefreshedWhenAFolderBelowChanges() throws Exception {
        // The file sits three folders below Docs, so the refresh must reach nested folders.
        write("Docs/2023/q1/Report.txt");
        MainActivity main = openSearch();
        assertEquals("[Report.txt]", search(main, "report").toString());
        main.onBackPressed();
        // A file added after the first search must show up in the second without a restart.
        write("Docs/2023/q1/report-late.txt");
        assertEquals("[report-late.txt, Report.txt]", search(main, "report").toString());
    }

    @Test
    public void rotatingKeepsTheResultsAndLeavingTheAppEndsCleanly() throws Exception {
        write("Docs/Report.txt");
        grant();
        // The app is started from its launch screen, and MainActivity is built from the intent it
        // started.
        Intent next = shadowOf(AppStart.launch()).getNextStartedActivity();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity main = controller.get();
        main.findViewById(R.id.layout_find).performClick();
        ShadowLooper.idleMainLooper();
        search(main, "report");
        // Adding the land qualifier and calling configurationChange recreates the screen as a
        // rotation would.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        // The rotation must start no new activity and must keep the rows already found.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("[Report.txt]", rows(main.findViewById(R.id.recyclerView_filter)).toString());

        // The exit button followed by the full lifecycle end must leave no tabs behind.
        main.findViewById(R.id.btn_exit).performClick();
        controller.pause().stop().destroy();
        assertEquals(0, TabUtil.size());
    }

    static void grant() {
        // The storage-read permission is granted on the application so the app's permission check
        // passes before Home opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    static MainActivity openSearch() {
        grant();
        MainActivity main = AppStart.start();
        main.findViewById(R.id.layout_find).performClick();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** Types the query and taps search; the service runs as the system would start and bind it. */
    static List<String> search(MainActivity main, String query) throws Exception {
        ask(main, query);
        // Delayed tasks are run too, so the posted results reach the adapter before the rows are
        // read.
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        return rows(main.findViewById(R.id.recyclerView_filter));
    }

    /**
     * Types the query, taps search and waits for the search thread, with its results left waiting
     * on the main looper; the service runs as the system would start and bind it.
     */
    static void ask(MainActivity main, String query) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // bind makes the service instance available; the activity's own start request is delivered
        // by hand below.
        SearchService service = bind(SearchService.class).get();
        ((EditText) main.findViewById(R.id.editText_filter)).setText(query);
        main.findViewById(R.id.btn_search).performClick();
        // The intent the search tap queued is handed to the service with start id 1.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // Any further queued start request is dropped so that the peek below sees only one made
        // after this point.
        shadowOf(app).getNextStartedService();
        // The search thread starts on the bind; the held queue keeps its reports from running yet.
        synchronized (Looper.getMainLooper().getQueue()) {
            ShadowLooper.idleMainLooper();
        }
        // The search is done when the worker has cleared isSearching and a new start request has
        // been queued; that request is then delivered with start id 2.
        until(() -> shadowOf(app).peekNextStartedService() != null && !SearchService.isSearching);
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
    }

    /** Waits until done holds (20 s at most), without running the main looper meanwhile. */
    static void until(BooleanSupplier done) throws InterruptedException {
        // The deadline is 20000 ms from now; the assertion fails with "timed out" once it passes,
        // and the condition is polled every 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The name on each row the list's adapter holds, bound as the list would bind it. */
    static List<String> rows(RecyclerView list) {
        RecyclerView.Adapter a = list.getAdapter();
        List<String> names = new ArrayList<>();
        // A null adapter yields an empty list.
        for (int i = 0; a != null && i < a.getItemCount(); i++) {
            // A new holder is created and bound for each position, so rows not laid out on screen
            // are read as well.
            RecyclerView.ViewHolder h = a.createViewHolder(list, a.getItemViewType(i));
            a.bindViewHolder(h, i);
            names.add(((TextView) h.itemView.findViewById(R.id.textView_content)).getText().toString());
        }
        return names;
    }

    /** A finger tap on the row at position, as RecyclerItemClickListener reads it. */
    static void tap(RecyclerView list, int position) {
        // getChildAt counts laid-out children, so the index equals the adapter position only while
        // the first row is on screen.
        View row = list.getChildAt(position);
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down at the same point, so it reads as a tap, not a
        // drag or a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A finger held on the row until the long press fires. */
    static void longPress(RecyclerView list, int position) {
        View row = list.getChildAt(position);
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The looper is advanced past the long-press timeout plus 200 ms so the delayed long-press
        // callback fires before the finger is lifted.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 200, TimeUnit.MILLISECONDS);
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Creates any missing parent folders and writes the relative name as the file's content,
     * returning the file.
     */
    static File write(String name) throws IOException {
        File f = new File(Util.rootPath, name);
        f.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(f)) {
            w.write(name);
        }
        return f;
    }
}
