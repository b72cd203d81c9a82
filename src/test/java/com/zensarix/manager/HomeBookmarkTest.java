/*
 * Covers Home's tiles, storage-permission handling and folder bookmarks under Robolectric by
 * driving the real MainActivity with clicks and synthesised touch events. Each test starts the app
 * through AppStart and closes it at the end. Permission answers are injected as the result intent
 * the system's permission screen would return, and bookmark state is read back straight from
 * BookmarkDB to compare with what the Home list shows. The private helpers form two layers:
 * touch() builds single MotionEvents, and tap, longPress and drag compose them into gestures.
 * Every helper idles the main looper after acting so that posted UI work finishes before the next
 * assertion.
 */
package com.zensarix.manager;

import static com.zensarix.manager.AppStart.clear;
import static com.zensarix.manager.AppStart.close;
import static com.zensarix.manager.AppStart.current;
import static com.zensarix.manager.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.SignInHubActivity;
import com.zensarix.manager.activity.MainActivity;
import com.zensarix.manager.activity.SystemInfoActivity;
import com.zensarix.manager.dialog.BookmarkEditDialog;
import com.zensarix.manager.dialog.ColorSelectorDialog;
import com.zensarix.manager.dialog.LabelStyleDialog;
import com.zensarix.manager.fragment.SettingsFragment.ReqPermissionFragment;
import com.zensarix.manager.fragment.menuFragments.BackupListFragment;
import com.zensarix.manager.fragment.menuFragments.BrowserFragment;
import com.zensarix.manager.fragment.menuFragments.HomeFragment;
import com.zensarix.manager.fragment.menuFragments.SearchFragment;
import com.zensarix.manager.util.TabUtil;
import com.zensarix.manager.util.Util;
import com.zensarix.manager.util.db.BookmarkDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HomeBookmarkTest {
    /**
     * answerPermissions returns exactly two results, one for each permission in this pair.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private static final File ROOT = new File(Util.rootPath);

    @Test
    public void storagePermissionRequestMeetsItsHandler() {
        // Denying before start makes the image tile request permission instead of opening.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        MainActivity main = AppStart.start();
        click(main.findViewById(R.id.layout_image));
        answerPermissions(main, PackageManager.PERMISSION_DENIED);
        // Refusal replaces the current tab's fragment with the explanation screen, not just the
        // view on screen.
        assertTrue(current(main) instanceof ReqPermissionFragment);
        assertTrue(TabUtil.getData(TabUtil.getPosition()).getTabFragment() instanceof ReqPermissionFragment);
        // Allow on the explanation screen: refused again it stays, granted it gives way to Home.
        click(main.findViewById(R.id.btn_reqpermission));
        answerPermissions(main, PackageManager.PERMISSION_DENIED);
        assertTrue(current(main) instanceof ReqPermissionFragment);
        click(main.findViewById(R.id.btn_reqpermission));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        answerPermissions(main, PackageManager.PERMISSION_GRANTED);
        assertTrue(current(main) instanceof HomeFragment);
        assertTrue(TabUtil.getData(TabUtil.getPosition()).getTabFragment() instanceof HomeFragment);
        click(main.findViewById(R.id.layout_image));
        // Storage code 3 is the image library, the same value the tile table in
        // everyTileOpensItsScreenInTheCurrentTab expects.
        assertEquals(3, ((Fragment) current(main)).getArguments().getInt("storage"));

        // Denying again after Home is shown makes the next tile ask once more, and granting then
        // opens that tile's browser, code 5 for video.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        click(main.findViewById(R.id.btn_gotoHome));
        click(main.findViewById(R.id.layout_video));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        answerPermissions(main, PackageManager.PERMISSION_GRANTED);
        assertEquals(5, ((Fragment) current(main)).getArguments().getInt("storage"));
        close(main);
    }

    @Test
    public void homeShowsStorageUseDriveSignInAndCollapsesSections() {
        MainActivity main = AppStart.start();
        // Used space (total minus free, which moves as the disk is written) over the total.
        String[] shown = text(main, R.id.internal_size).split(" ");
        String[] used = Util.getFileSize(ROOT.getTotalSpace() - ROOT.getFreeSpace()).split(" ");
        // Units and the total must match exactly; only the used figure is compared with a 0.5
        // tolerance.
        assertEquals(used[1] + " / " + Util.getFileSize(ROOT.getTotalSpace()), shown[1] + " / " + shown[3] + " " + shown[4]);
        assertEquals(Double.parseDouble(used[0]), Double.parseDouble(shown[0]), 0.5);
        assertEquals(main.getString(R.string.unmount), text(main, R.id.external_size));
        assertEquals(main.getString(R.string.notSignedIn), text(main, R.id.gDrive_size));

        // Each pair is a section's title and body: one click on the title hides the body and a
        // second shows it again.
        int[][] sections = {{R.id.layout_storageTitle, R.id.layout_storage}, {R.id.layout_libTitle, R.id.layout_library},
                {R.id.layout_utilityTitle, R.id.layout_util}};
        for (int[] s : sections) {
            click(main.findViewById(s[0]));
            assertEquals(View.GONE, main.findViewById(s[1]).getVisibility());
            click(main.findViewById(s[0]));
            assertEquals(View.VISIBLE, main.findViewById(s[1]).getVisibility());
        }

        click(main.findViewById(R.id.layout_external));
        assertEquals(android.provider.Settings.ACTION_MEMORY_CARD_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        click(main.findViewById(R.id.layout_system));
        assertEquals(SystemInfoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Signed out, the Drive tile starts sign-in (DriveJobsTest follows it into Drive).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // Storage is granted first so that the Drive tile goes on to sign-in rather than a
        // permission request.
        click(main.findViewById(R.id.layout_gDrive));
        assertEquals(SignInHubActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        close(main);
    }

    @Test
    public void everyTileOpensItsScreenInTheCurrentTab() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        MainActivity main = AppStart.start();
        // Each pair is a tile and the storage code its browser receives.
        int[][] browsers = {{R.id.layout_internal, 1}, {R.id.layout_image, 3}, {R.id.layout_download, 4},
                {R.id.layout_video, 5}, {R.id.layout_doc, 6}, {R.id.layout_audio, 7}};
        for (int[] tile : browsers) {
            click(main.findViewById(tile[0]));
            assertEquals(tile[1], ((BrowserFragment) current(main)).getArguments().getInt("storage"));
            // The opened screen must be the current tab's fragment, so no new tab is added.
            assertEquals(current(main), TabUtil.getData(TabUtil.getPosition()).getTabFragment());
            click(main.findViewById(R.id.btn_gotoHome));
        }
        click(main.findViewById(R.id.layout_find));
        assertTrue(current(main) instanceof SearchFragment);
        // The drawer's tab row is renamed to Search.
        assertEquals("Search\n", AppStart.screen(main.findViewById(R.id.layout_tabItem)));
        click(main.findViewById(R.id.btn_gotoHome));
        click(main.findViewById(R.id.layout_backuplist));
        assertTrue(current(main) instanceof BackupListFragment);
        // Every tile above replaced the one tab's content, so the tab count is still 1.
        assertEquals(1, TabUtil.size());
        close(main);
    }

    @Test
    public void browserBookmarksAreListedOnHomeAndOpenTheirFolder() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        folders("Alpha", "Beta", "Beta/Sub");
        MainActivity main = AppStart.start();
        // The dialog for the first listed folder, which the list below shows as Alpha.
        BookmarkEditDialog edit = bookmarkDialog(main, 0);
        field(edit, R.id.editText_label).setText("Work");
        click(edit.findViewById(R.id.btn_iconStyle));
        ColorSelectorDialog color = (ColorSelectorDialog) ShadowDialog.getLatestDialog();
        click(color.findViewById(R.id.btn_red));
        // Red is stored as the ARGB value 0xFFF44336, which the assertions on the saved bookmark
        // check.
        click(color.findViewById(R.id.confirm));
        click(edit.findViewById(R.id.btn_labelStyle));
        // The label style dialog is confirmed with its defaults.
        click(((LabelStyleDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.confirm));
        click(edit.findViewById(R.id.confirm));
        assertEquals(main.getString(R.string.bookmarksuccess), ShadowToast.getTextOfLatestToast());

        // A name in use is refused and the dialog stays; an empty name and an edited path are kept.
        edit = bookmarkDialog(main, 1);
        field(edit, R.id.editText_name).setText("Alpha");
        click(edit.findViewById(R.id.confirm));
        assertEquals(main.getString(R.string.existfolder), ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isShowing());
        field(edit, R.id.editText_name).setText("");
        field(edit, R.id.editText_path).setText(new File(ROOT, "Beta/Sub").getPath());
        click(edit.findViewById(R.id.confirm));

        // The database is read directly, so these checks do not depend on how the Home list
        // renders.
        ArrayList<BookmarkDB.BookmarkData> saved = new BookmarkDB(main, null, null, 1).getBookmark();
        assertEquals(2, saved.size());
        assertEquals("Work", saved.get(0).getLabel());
        assertEquals(0xFFF44336, saved.get(0).getFolderStyle());
        // The icon is saved Base64-encoded and decodes to a bitmap 144 pixels wide.
        assertEquals(144, Util.decodeBase64(saved.get(0).getEndcodedIcon()).getWidth());
        assertEquals(new File(ROOT, "Beta/Sub").getPath(), saved.get(1).getPath());

        click(main.findViewById(R.id.btn_gotoHome));
        RecyclerView list = main.findViewById(R.id.recyclerView_bookmark);
        // The expected text has the first row's name and path and, for the nameless second
        // bookmark, only its path.
        assertEquals("Alpha\n" + new File(ROOT, "Alpha").getPath() + "\n" + new File(ROOT, "Beta/Sub").getPath() + "\n",
                AppStart.screen(list));
        // Deleting the folder after it was bookmarked makes the tap report a missing path instead
        // of opening.
        assertTrue(new File(ROOT, "Alpha").delete());
        tap(list, list.getChildAt(0));
        assertEquals(main.getString(R.string.pathNotExist), ShadowToast.getTextOfLatestToast());
        tap(list, list.getChildAt(1));
        BrowserFragment browser = (BrowserFragment) current(main);
        assertEquals(new File(ROOT, "Beta/Sub").getPath(), browser.getArguments().getString("path"));
        // A bookmark opens in the internal-storage browser, storage code 1.
        assertEquals(1, browser.getArguments().getInt("storage"));
        close(main);
    }

    @Test
    public void longPressOnHomeBookmarksEditsReordersDeletesCancelsAndConfirms() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        folders("Alpha", "Beta", "Gamma");
        MainActivity main = AppStart.start();
        // Three bookmarks with default settings, one each for Alpha, Beta and Gamma in listing
        // order.
        for (int i = 0; i < 3; i++) click(bookmarkDialog(main, i).findViewById(R.id.confirm));
        click(main.findViewById(R.id.btn_gotoHome));
        RecyclerView list = main.findViewById(R.id.recyclerView_bookmark);

        // A long press enters selection mode with the pressed row, Alpha, selected.
        longPress(list, list.getChildAt(0));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_bookmarkMenu).getVisibility());
        click(main.findViewById(R.id.layout_bookmarkTitle));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_subBookmark).getVisibility());
        // Tapping row 1 adds Beta, so two rows are selected and edit asks for exactly one.
        tap(list, list.getChildAt(1));
        click(main.findViewById(R.id.btn_edit));
        assertEquals(main.getString(R.string.bookmarkSelectOne), ShadowToast.getTextOfLatestToast());
        // Tapping Beta again deselects it and leaves only Alpha selected, which is why the dialog
        // shows "Alpha".
        tap(list, list.getChildAt(1));
        click(main.findViewById(R.id.btn_edit));
        BookmarkEditDialog edit = (BookmarkEditDialog) ShadowDialog.getLatestDialog();
        assertEquals("Alpha", field(edit, R.id.editText_name).getText().toString());
        field(edit, R.id.editText_name).setText("Home");
        field(edit, R.id.editText_path).setText(new File(ROOT, "Gamma").getPath());
        click(edit.findViewById(R.id.confirm));
        assertEquals(main.getString(R.string.bookmarkModified), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, main.findViewById(R.id.layout_bookmarkMenu).getVisibility());
        // The path is listed because it no longer matches the folder named Home.
        assertEquals("Home " + new File(ROOT, "Gamma").getPath() + ", Beta, Gamma", saved(main));

        // Drag and delete change only the list until confirm; cancel and back undo them.
        longPress(list, list.getChildAt(2));
        drag(list, list.getChildAt(2), list.getChildAt(0));
        // Delete removes the long-pressed Gamma from the list, so the result is Home and Beta
        // whatever the drag did.
        click(main.findViewById(R.id.btn_delete));
        assertEquals("Home\nBeta\n", names(list));
        click(main.findViewById(R.id.btn_cancel));
        assertEquals("Home\nBeta\nGamma\n", names(list));
        longPress(list, list.getChildAt(1));
        click(main.findViewById(R.id.btn_delete));
        // The back press undoes the pending delete in the same way cancel does.
        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals("Home\nBeta\nGamma\n", names(list));

        longPress(list, list.getChildAt(2));
        drag(list, list.getChildAt(2), list.getChildAt(0));
        // This time the drag, with no delete after it, moves Gamma to the top.
        assertEquals("Gamma\nHome\nBeta\n", names(list));
        tap(list, list.getChildAt(0));
        // Tapping row 0 deselects the long-pressed Gamma and tapping row 2 selects Beta, so Beta
        // alone is deleted.
        tap(list, list.getChildAt(2));
        click(main.findViewById(R.id.btn_delete));
        click(main.findViewById(R.id.btn_confirm));
        // Confirm saves both the new order and the deletion: Gamma first, then the edited Home.
        assertEquals("Gamma, Home " + new File(ROOT, "Gamma").getPath(), saved(main));
        // The title click now collapses the bookmark sub-section that was opened earlier.
        click(main.findViewById(R.id.layout_bookmarkTitle));
        assertEquals(View.GONE, main.findViewById(R.id.layout_subBookmark).getVisibility());
        close(main);
    }

    /** Names, and the path where it differs from the folder of that name, of the saved bookmarks in order. */
    private static String saved(MainActivity main) {
        StringBuilder out = new StringBuilder();
        for (BookmarkDB.BookmarkData b : new BookmarkDB(main, null, null, 1).getBookmark()) {
            // For example, a bookmark named Home whose path is ROOT/Gamma gives "Home
            // <ROOT>/Gamma", while one named Beta at ROOT/Beta gives just "Beta".
            out.append(out.length() > 0 ? ", " : "").append(b.getName());
            if (!b.getPath().equals(new File(ROOT, b.getName()).getPath())) out.append(' ').append(b.getPath());
        }
        return out.toString();
    }

    private static String names(RecyclerView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only the rows currently laid out are read, which the tall list in these tests makes
            // all of them.
            out.append(((android.widget.TextView) list.getChildAt(i).findViewById(R.id.textView_name)).getText()).append('\n');
        }
        return out.toString();
    }

    /** Opens internal storage, selects the folder at position and picks the overflow's bookmark entry. */
    private static BookmarkEditDialog bookmarkDialog(MainActivity main, int position) {
        // Going Home first lets each call start from the same state, however the previous call
        // left the screen.
        click(main.findViewById(R.id.btn_gotoHome));
        click(main.findViewById(R.id.layout_internal));
        RecyclerView list = main.findViewById(R.id.recycler_apklist);
        // The folder listing fills asynchronously, so the test waits until the row at the given
        // position exists.
        waitFor(() -> list.getChildCount() > position);
        longPress(list, list.getChildAt(position));
        shadowOf(main).clickMenuItem(R.id.overflow_menu);
        // The overflow opens a popup window rather than a dialog, so the entry is found in its
        // content view.
        click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.layout_favorite));
        return (BookmarkEditDialog) ShadowDialog.getLatestDialog();
    }

    /** Leaves internal storage holding only the given folders. */
    private static void folders(String... names) {
        clear(ROOT);
        // mkdirs returns false if the folder already exists, so the assertion also checks that
        // clear() emptied the root.
        for (String name : names) assertTrue(new File(ROOT, name).mkdirs());
    }

    private static EditText field(Dialog d, int id) {
        return (EditText) d.findViewById(id);
    }

    private static void tap(View list, View item) {
        // The up event reuses the down event's time as its downTime, so the list sees one gesture.
        touch(list, item, MotionEvent.ACTION_UP, touch(list, item, MotionEvent.ACTION_DOWN, 0));
    }

    private static void longPress(View list, View item) {
        long down = touch(list, item, MotionEvent.ACTION_DOWN, 0);
        // A one-second hold passes the long-press timeout before the finger lifts.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        touch(list, item, MotionEvent.ACTION_UP, down);
    }

    /** Holds the item until the drag starts, then moves it in two steps just past the target's place. */
    private static void drag(View list, View item, View target) {
        long down = touch(list, item, MotionEvent.ACTION_DOWN, 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The offsets are measured between the two rows' positions inside the list.
        int dx = target.getLeft() - item.getLeft(), dy = target.getTop() - item.getTop();
        for (int step = 1; step <= 2; step++) {
            // The extra 10 pixels carry the row just past the target; for a target 200 px above,
            // the moves go to -110 and -210 and the release lands at -200.
            touch(list, item, MotionEvent.ACTION_MOVE, down, dx * step / 2 + Integer.signum(dx) * 10, dy * step / 2 + Integer.signum(dy) * 10);
        }
        touch(list, item, MotionEvent.ACTION_UP, down, dx, dy);
    }

    /** Sends one touch event at the item's centre, shifted by dx, dy; returns the event time. */
    private static long touch(View list, View item, int action, long down, int... by) {
        long now = SystemClock.uptimeMillis();
        // getLeft and getTop are relative to the list, so x and y are in the list's own
        // coordinates, as dispatchTouchEvent expects.
        float x = item.getLeft() + item.getWidth() / 2f + (by.length > 0 ? by[0] : 0);
        float y = item.getTop() + item.getHeight() / 2f + (by.length > 1 ? by[1] : 0);
        // A down of 0 starts a new gesture at this event's time; the other events pass the
        // gesture's start time as down.
        list.dispatchTouchEvent(MotionEvent.obtain(down == 0 ? now : down, now, action, x, y, 0));
        ShadowLooper.idleMainLooper();
        return now;
    }

    /** Answers the last permission request the way the system's permission screen does. */
    private static void answerPermissions(MainActivity main, int result) {
        ShadowActivity.PermissionsRequest req = shadowOf(main).getLastRequestedPermission();
        // The extras use the platform's keys for requested names and results, with one result for
        // each of the two storage permissions.
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", req.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result, result});
        // The "@android:requestPermissions:" target routes the result to the activity's permission
        // callback instead of onActivityResult.
        shadowOf(main).internalCallDispatchActivityResult("@android:requestPermissions:", req.requestCode, Activity.RESULT_OK, data);
        ShadowLooper.idleMainLooper();
    }

    private static String text(Activity a, int id) {
        // Trimmed so that the trailing newline screen() adds does not enter comparisons or the
        // split on spaces.
        return AppStart.screen(a.findViewById(id)).trim();
    }

    private static void click(View v) {
        v.performClick();
        // Idling runs any work the click posted, such as fragment transactions and dialog changes,
        // before the caller checks the result.
        ShadowLooper.idleMainLooper();
    }
}
