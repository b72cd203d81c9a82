/*
 * Drives the app's Google Drive screens end to end under Robolectric against a local Drive server
 * seeded with two folders, a text file and a Google Docs document. Each test first signs in and
 * opens Drive through openDrive, then works the UI (taps, long presses, overflow items, dialogs)
 * and checks both the shown rows and the server's stored metadata and bytes. Copy, move and delete
 * jobs run through runProgress, which binds the service before building the ProgressDialog its
 * intent names. Static clipboards, the system property holding the server address and the internal
 * storage root are shared across tests, so setup and teardown reset them.
 */
package com.zensarix.manager;

import static com.zensarix.manager.AppStart.bind;
import static com.zensarix.manager.AppStart.click;
import static com.zensarix.manager.AppStart.close;
import static com.zensarix.manager.AppStart.current;
import static com.zensarix.manager.AppStart.delete;
import static com.zensarix.manager.AppStart.overflow;
import static com.zensarix.manager.AppStart.press;
import static com.zensarix.manager.AppStart.read;
import static com.zensarix.manager.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.SignInHubActivity;
import com.zensarix.manager.abstraction.GoogleDriveFileHolder;
import com.zensarix.manager.activity.MainActivity;
import com.zensarix.manager.activity.TextViewerActivity;
import com.zensarix.manager.dialog.OpeningDialog;
import com.zensarix.manager.dialog.ProgressDialog;
import com.zensarix.manager.drive.LocalDriveServer;
import com.zensarix.manager.fragment.menuFragments.BrowserFragment;
import com.zensarix.manager.fragment.menuFragments.GoogleDriveFragment;
import com.zensarix.manager.fragment.menuFragments.HomeFragment;
import com.zensarix.manager.service.CopyService;
import com.zensarix.manager.service.RemoveService;
import com.zensarix.manager.util.ClipboardUtil;
import com.zensarix.manager.util.GdriveClipboardUtil;
import com.zensarix.manager.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/** Google Drive jobs from Home's Drive tile, against the local Drive server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class DriveJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds files by id; find(parent, name) and metadata(id) return null once an item no longer
     * exists, which the delete asserts rely on.
     */
    private LocalDriveServer server;
    private MainActivity main;
    /**
     * Id of the seeded Docs folder, kept so a test can check its metadata after Docs is gone from
     * root.
     */
    private String docs;
    /** What Home's Drive tile showed after signing in. */
    private String quota;

    @Before
    public void startServer() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Internal storage, emptied: the path Util took at its first use, which may be another test's.
        delete(new File(Util.rootPath));
        // Recreated so the tests that write local files into the root find the directory present.
        new File(Util.rootPath).mkdirs();
        server = new LocalDriveServer(tmp.newFolder("drive"));
        // Set before any test starts the app, and cleared after each test so a later test never
        // sees a stopped server's address.
        System.setProperty("drive.rootUrl", server.url());
        docs = server.add("root", "Docs", LocalDriveServer.FOLDER, null);
        server.add(docs, "a.txt", "text/plain", bytes("in docs"));
        server.add("root", "Photos", LocalDriveServer.FOLDER, null);
        server.add("root", "notes.txt", "text/plain", bytes("hello drive"));
        // A Google Docs type rather than a plain file, so opening it goes through the PDF export
        // path checked in opensFilesInTheScreenForTheirType.
        server.add("root", "Plan", "application/vnd.google-apps.document", bytes("Plan line"));
    }

    /** Leaves the app (which frees its single HomeFragment for the next start) and stops the server. */
    @After
    public void stopServer() {
        // main stays null when a test fails before AppStart.start returns, and then there is no
        // activity to close.
        if (main != null) close(main);
        server.stop();
        System.clearProperty("drive.rootUrl");
        // Both clipboards are static, so a copy or cut left by one test would otherwise reach the
        // next test's paste.
        GdriveClipboardUtil.clear();
        ClipboardUtil.clear();
    }

    @Test
    public void tileSignsInShowsQuotaThenBrowsesFolders() throws Exception {
        RecyclerView list = openDrive();
        // The seeded contents come to 7 + 11 + 9 = 27 bytes, and 27 / 1024 rounds to 0.03, the
        // figure the tile is expected to show.
        assertEquals("0.03 KB / 15.00 GB", quota);
        assertEquals("Docs Photos notes.txt Plan", names(list));
        press(list, "Docs", false);
        waitFor(() -> names(list).equals("a.txt"));
        // The path bar lists one segment per line, so reaching Docs appends "Docs" after the
        // "Google Drive" root.
        assertTrue(AppStart.screen(main.findViewById(R.id.layout_path)).endsWith("Google Drive\nDocs\n"));
        main.onBackPressed();
        waitFor(() -> names(list).equals("Docs Photos notes.txt Plan"));
    }

    @Test
    public void aFolderThatFailsToLoadShowsNoItems() throws Exception {
        RecyclerView list = openDrive();
        // With the server down, the Docs listing request fails, and the fragment must fall back to
        // its empty-state view rather than keep the old rows.
        server.stop();
        press(list, "Docs", false);
        waitFor(() -> main.findViewById(R.id.layout_noitem).getVisibility() == View.VISIBLE);
    }

    @Test
    public void opensFilesInTheScreenForTheirType() throws Exception {
        RecyclerView list = openDrive();
        press(list, "notes.txt", false);
        // Drive files open through an OpeningDialog that downloads first; openedFrom follows it to
        // the screen it launches.
        Intent viewer = openedFrom(shadowOf(main).getNextStartedActivity());
        assertEquals(TextViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer gets a local path, so reading it proves the bytes were downloaded.
        assertEquals("hello drive", read(new File(viewer.getStringExtra("filePath"))));

        press(list, "Plan", false);
        Intent pdf = openedFrom(shadowOf(main).getNextStartedActivity());
        assertEquals("application/pdf", pdf.getType());
        // The exported PDF is looked up in the JVM temp directory under the last path segment of
        // the intent's data URI.
        File exported = new File(System.getProperty("java.io.tmpdir"), pdf.getData().getLastPathSegment());
        // "%PDF-" is the PDF header and "Tj" the PDF text-showing operator, so this checks the
        // document's text was rendered into a real PDF.
        assertTrue(read(exported).startsWith("%PDF-") && read(exported).contains("(Plan line) Tj"));
    }

    @Test
    public void newFolderNeedsANameThenNewFileRenameAndDetails() throws Exception {
        RecyclerView list = openDrive();
        overflow(main, R.id.layout_newfolder);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Confirming with an empty name must keep the dialog open and show the alert text instead
        // of creating a folder.
        dialog.findViewById(R.id.confirm).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.textView_alret).getVisibility());
        ((EditText) dialog.findViewById(R.id.editText_input)).setText("Music");
        dialog.findViewById(R.id.confirm).performClick();
        // Only the prefix is checked here; the new folder must sit between Docs and Photos in the
        // listing.
        waitFor(() -> names(list).startsWith("Docs Music Photos"));

        overflow(main, R.id.layout_newfile);
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText_input)).setText("memo");
        ((Spinner) dialog.findViewById(R.id.spinner_newfile)).setSelection(1);
        // Lets the spinner's posted selection callback run before confirm, so the chosen type is
        // applied to the new file.
        ShadowLooper.idleMainLooper();
        dialog.findViewById(R.id.confirm).performClick();
        waitFor(() -> names(list).contains("memo.txt"));
        // The name gains ".txt" from the spinner choice, and the server must store the matching
        // MIME type.
        assertEquals("text/plain", server.metadata(server.find("root", "memo.txt")).getProperty("mimeType"));

        press(list, "notes.txt", true);
        overflow(main, R.id.layout_rename);
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText_input)).setText("todo.txt");
        dialog.findViewById(R.id.confirm).performClick();
        // The full list shows the rename took effect and the renamed file took its place in the
        // listing order.
        waitFor(() -> names(list).equals("Docs Music Photos memo.txt Plan todo.txt"));

        press(list, "Docs", true);
        overflow(main, R.id.layout_detail);
        Dialog detail = ShadowDialog.getLatestDialog();
        TextView include = detail.findViewById(R.id.textview_include);
        // The detail dialog fills the contents count after the dialog shows, so the test waits for
        // text before comparing.
        waitFor(() -> include.getText().length() > 0);
        assertEquals("Files 1, Folders 1", include.getText().toString());
        assertEquals("Docs", ((TextView) detail.findViewById(R.id.textview_filename)).getText().toString());
    }

    @Test
    public void trashRestoreDeleteForeverAndRevoke() throws Exception {
        RecyclerView list = openDrive();
        press(list, "Photos", true);
        click(main, R.id.layout_remove);
        // In this dialog cancel moves the item to trash rather than aborting; the server's trashed
        // flag confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        waitFor(() -> names(list).equals("Docs notes.txt Plan"));
        assertEquals("true", server.metadata(server.find("root", "Photos")).getProperty("trashed"));

        overflow(main, R.id.layout_recycle);
        // The recycle view lists only trashed items, so Photos alone appears.
        waitFor(() -> names(list).equals("Photos"));
        press(list, "Photos", true);
        click(main, R.id.layout_restore);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        // Restoring the only trashed item leaves the trash empty, which shows as the empty-state
        // view.
        waitFor(() -> main.findViewById(R.id.layout_noitem).getVisibility() == View.VISIBLE);
        assertEquals("false", server.metadata(server.find("root", "Photos")).getProperty("trashed"));
        main.onBackPressed();
        waitFor(() -> names(list).equals("Docs Photos notes.txt Plan"));

        press(list, "Docs", true);
        click(main, R.id.layout_remove);
        // Confirm here deletes for good: it starts a RemoveService job, and afterwards Docs has no
        // metadata at all, not just a trashed flag.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        runProgress(shadowOf(main).getNextStartedActivity(), RemoveService.class);
        assertNull(server.find("root", "Docs"));
        assertNull(server.metadata(docs));

        overflow(main, R.id.btn_logout);
        // Logging out must clear the signed-in account, return to Home and reset the tile's text.
        assertNull(GoogleSignIn.getLastSignedInAccount(app));
        assertTrue(current(main) instanceof HomeFragment);
        assertEquals(app.getString(R.string.notSignedIn), ((TextView) main.findViewById(R.id.gDrive_size)).getText().toString());
    }

    @Test
    public void copiesDriveFilesAndFoldersToLocalStorage() throws Exception {
        RecyclerView list = openDrive();
        press(list, "Docs", true);
        press(list, "notes.txt", false);
        // Docs and notes.txt are both on the clipboard, so the paste copies a folder tree and a
        // single file together.
        click(main, R.id.layout_copy);
        // An empty string is contained in any name string, so this wait passes as soon as the
        // empty local root is opened.
        openLocal("");
        runProgress(paste(), CopyService.class);
        File root = new File(Util.rootPath);
        assertEquals("hello drive", read(new File(root, "notes.txt")));
        assertEquals("in docs", read(new File(root, "Docs/a.txt")));
    }

    @Test
    public void movesLocalFilesAndFoldersToDrive() throws Exception {
        File root = new File(Util.rootPath);
        new File(root, "Songs").mkdirs();
        Files.write(new File(root, "Songs/s.mp3").toPath(), bytes("song"));
        Files.write(new File(root, "local.txt").toPath(), bytes("local bytes"));
        openDrive();
        // Waits for local.txt so the rows exist before they are pressed.
        RecyclerView local = openLocal("local.txt");
        press(local, "Songs", true);
        press(local, "local.txt", false);
        click(main, R.id.layout_cut);
        click(main, R.id.btn_gotoHome);
        // Already signed in, a single tap on the Drive tile opens Drive; only the first openDrive
        // tap goes through sign-in.
        click(main, R.id.layout_gDrive);
        runProgress(paste(), CopyService.class);
        String songs = server.find("root", "Songs");
        assertEquals(LocalDriveServer.FOLDER, server.metadata(songs).getProperty("mimeType"));
        assertTrue(server.find(songs, "s.mp3") != null);
        assertTrue(server.find("root", "local.txt") != null);
        // A cut is a move, so the local sources must be gone once the upload finishes.
        assertTrue(!new File(root, "local.txt").exists() && !new File(root, "Songs/s.mp3").exists());
    }

    @Test
    public void copiesAFileAndMovesAFolderWithinDrive() throws Exception {
        RecyclerView list = openDrive();
        press(list, "notes.txt", true);
        click(main, R.id.layout_copy);
        press(list, "Photos", false);
        // Photos starts empty, so the empty-state view marks that its listing has loaded before
        // pasting.
        waitFor(() -> main.findViewById(R.id.layout_noitem).getVisibility() == View.VISIBLE);
        runProgress(paste(), CopyService.class);
        String photos = server.find("root", "Photos");
        // A copy into another folder is stored under the name "Copy of notes.txt", and its bytes
        // must match the original.
        assertEquals("hello drive", new String(server.read(server.find(photos, "Copy of notes.txt")), StandardCharsets.UTF_8));

        main.onBackPressed();
        waitFor(() -> names(list).startsWith("Docs"));
        press(list, "Docs", true);
        click(main, R.id.layout_cut);
        press(list, "Photos", false);
        // Waiting for the copied file confirms Photos' listing loaded before the cut folder is
        // pasted into it.
        waitFor(() -> names(list).equals("Copy of notes.txt"));
        runProgress(paste(), CopyService.class);
        assertNull(server.find("root", "Docs"));
        String moved = server.find(photos, "Docs");
        // The moved folder keeps its contents: a.txt is still readable under the new Docs.
        assertEquals("in docs", new String(server.read(server.find(moved, "a.txt")), StandardCharsets.UTF_8));
    }

    /** Cancel must stop a transfer between files; the Drive server is held while it is pressed. */
    @Test
    public void cancelStopsAnUploadBetweenFiles() throws Exception {
        File root = new File(Util.rootPath);
        for (String name : new String[]{"c1.txt", "c2.txt", "c3.txt"}) Files.write(new File(root, name).toPath(), bytes(name));
        openDrive();
        RecyclerView local = openLocal("c3.txt");
        press(local, "c1.txt", true);
        press(local, "c2.txt", false);
        press(local, "c3.txt", false);
        click(main, R.id.layout_copy);
        click(main, R.id.btn_gotoHome);
        click(main, R.id.layout_gDrive);
        Intent intent = paste();
        assertEquals(9, intent.getIntExtra("action", 0));
        // Binding before the dialog is built lets it connect to the service; the instance is kept
        // so its self-stop can be checked.
        Service service = bind(CopyService.class).get();
        synchronized (server) {
            Activity dialog = Robolectric.buildActivity(ProgressDialog.class, intent).setup().get();
            waitFor(() -> dialog.findViewById(R.id.layout_progress).getVisibility() == View.VISIBLE);
            dialog.findViewById(R.id.btn_cancel).performClick();
            // Cancel is clicked and the main looper drained inside the block, so the cancel is
            // recorded before the server is released.
            ShadowLooper.idleMainLooper();
        }
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        // Only the first file may reach the server; c2 and c3 must never be uploaded after cancel.
        assertNull(server.find("root", "c2.txt"));
        assertNull(server.find("root", "c3.txt"));
    }

    /** Starts the app, signs in with the first tap on Home's Drive tile and opens Drive with the second. */
    private RecyclerView openDrive() throws InterruptedException {
        main = AppStart.start();
        View tile = main.findViewById(R.id.layout_gDrive);
        tile.performClick();
        ShadowLooper.idleMainLooper();
        // The first tap starts the Google sign-in hub instead of opening Drive.
        Intent signIn = shadowOf(main).getNextStartedActivity();
        Activity hub = Robolectric.buildActivity(SignInHubActivity.class, signIn).setup().get();
        // Feeds the hub's result back to main as if the sign-in screen had returned it.
        shadowOf(main).receiveResult(signIn, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
        TextView quota = main.findViewById(R.id.gDrive_size);
        // The quota arrives after sign-in, so the test waits for it before the second tap.
        waitFor(() -> quota.getText().toString().endsWith("15.00 GB"));
        this.quota = quota.getText().toString();
        tile.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(current(main) instanceof GoogleDriveFragment);
        RecyclerView list = main.findViewById(R.id.recycler_apklist);
        // The listing loads after the fragment shows; rows must be laid out before callers read
        // names.
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0);
        return list;
    }

    /** Goes Home through the drawer and opens the internal storage tile. */
    private RecyclerView openLocal(String shown) throws InterruptedException {
        click(main, R.id.btn_gotoHome);
        click(main, R.id.layout_internal);
        // The internal tile must open the local browser, whose list reuses the recycler_apklist
        // id.
        assertTrue(current(main) instanceof BrowserFragment);
        RecyclerView local = main.findViewById(R.id.recycler_apklist);
        waitFor(() -> names(local).contains(shown));
        return local;
    }

    /** Follows an OpeningDialog until it starts the screen for the downloaded file. */
    private static Intent openedFrom(Intent intent) throws InterruptedException {
        assertEquals(OpeningDialog.class.getName(), intent.getComponent().getClassName());
        Activity opening = Robolectric.buildActivity(OpeningDialog.class, intent).setup().get();
        // The download finishes after setup, so the dialog is polled until it starts the next
        // screen.
        waitFor(() -> shadowOf(opening).peekNextStartedActivity() != null);
        return shadowOf(opening).getNextStartedActivity();
    }

    /**
     * Taps paste and returns the ProgressDialog intent it starts. The system copies the extras
     * when an activity starts, before the caller clears the Drive clipboard that the intent
     * names; Robolectric keeps the list itself, so the copy is put back here.
     */
    private Intent paste() {
        // Taken before the tap, since the paste clears the Drive clipboard the intent refers to.
        ArrayList<GoogleDriveFileHolder> picked = new ArrayList<>(GdriveClipboardUtil.getData());
        main.findViewById(R.id.btn_paste).performClick();
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Only pastes from Drive carry "selectedGdrive"; local-to-Drive intents are returned
        // unchanged.
        return intent.hasExtra("selectedGdrive") ? intent.putExtra("selectedGdrive", picked) : intent;
    }

    /** Runs the ProgressDialog that intent starts, bound to the service, until it closes. */
    private void runProgress(Intent intent, Class<? extends Service> cls) throws InterruptedException {
        // Binding first lets the dialog reach the running service as soon as it is created.
        bind(cls);
        Activity dialog = Robolectric.buildActivity(ProgressDialog.class, intent).setup().get();
        // The dialog finishes itself once the job ends, so finishing marks completion.
        waitFor(dialog::isFinishing);
    }

    /** The first line (the name) of each row the list shows. */
    private static String names(RecyclerView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only laid-out rows are children, so names sees just the rows that fit on the
            // configured screen.
            out.append(out.length() > 0 ? " " : "").append(AppStart.screen(list.getChildAt(i)).split("\n")[0]);
        }
        // A hidden list yields "", so equals and startsWith waits keep polling while a listing is
        // hidden.
        return list.getVisibility() == View.VISIBLE ? out.toString() : "";
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
