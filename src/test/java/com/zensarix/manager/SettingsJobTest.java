/*
 * Robolectric tests walk the settings screen opened from the drawer. They find preference rows by
 * their title text, tap them, and check row summaries and stored preferences. Helpers drive the
 * backup-folder picker and the system tree picker by building the started activity or feeding a
 * result back between pause and resume of the MainActivity controller. The language test confirms
 * the restart, catches the process exit with a temporary SecurityManager, and follows the alarm's
 * saved intent through SplashActivity to check the new locale.
 */
package com.zensarix.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zensarix.manager.activity.MainActivity;
import com.zensarix.manager.activity.PathSelectActivity;
import com.zensarix.manager.activity.SplashActivity;
import com.zensarix.manager.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.security.Permission;

/** The settings job from the drawer's settings button, each entry tapped as a user would (a tall
 * screen, so that every entry is laid out). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SettingsJobTest {

    @Test
    public void hiddenFilesBackupFolderSuggestionsVersionAndPolicy() {
        ActivityController<MainActivity> c = openSettings();
        MainActivity main = c.get();
        assertEquals("1.0", summary(main, "Version"));
        assertEquals("English", summary(main, "Language"));
        // Before any choice, the backup folder summary shows Util.neuronPath.
        assertEquals(Util.neuronPath, summary(main, "Backup folder"));
        tap(main, "Show hidden files");
        // The switch stores its state under key_showhide.
        assertTrue(Util.getBooleanPreferences(main, "key_showhide"));

        // The picker stores the folder itself and sets no result; settings reads it back on resume.
        Activity picker = pickBackupFolder(c, false);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        assertEquals(Util.rootPath, summary(main, "Backup folder"));
        // The backup choice also moves Util.apkPath to the chosen folder with a trailing
        // separator.
        assertEquals(Util.rootPath + File.separator, Util.apkPath);

        tap(main, "Send suggestions");
        Dialog email = ShadowDialog.getLatestDialog();
        ((EditText) email.findViewById(R.id.editText_suggestion)).setText("More themes");
        // Sending builds a mailto intent with no address and the typed text, then closes the
        // dialog.
        email.findViewById(R.id.send).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals("More themes", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(email.isShowing());

        tap(main, "Privacy policy");
        Intent policy = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        // The privacy policy opens as an https link in a VIEW intent.
        assertEquals("https", policy.getData().getScheme());
    }

    @Test
    public void sdCardAccessKeepsOnlyTheCardRootAndThenAllowsABackupFolderOnIt() {
        // The card is a removable volume in the storage folder that Util.getSdPath lists.
        File card = new File(RuntimeEnvironment.getApplication().getCacheDir(), "storage/0A1B-2C3D");
        // mkdirs must report true, so the card folder is freshly made.
        assertTrue(card.mkdirs());
        // The storage directory becomes the card's parent, and the card is marked removable, which
        // makes it the SD card.
        ShadowEnvironment.setStorageDirectory(card.getParentFile().toPath());
        ShadowEnvironment.setExternalStorageRemovable(card, true);
        ActivityController<MainActivity> c = openSettings();
        MainActivity main = c.get();
        // Without SD write access, choosing the card is refused with a toast and the backup folder
        // keeps its default.
        pickBackupFolder(c, true);
        assertEquals(main.getString(R.string.writeexternal_error_allow), ShadowToast.getTextOfLatestToast());
        assertEquals(Util.neuronPath, summary(main, "Backup folder"));

        assertEquals(main.getString(R.string.writeexternal_off), summary(main, "SD card write access"));
        // A tree granted on a folder inside the card is refused, and key_treeuri stays empty.
        grantTree(c, "0A1B-2C3D:Music");
        assertEquals(main.getString(R.string.writeexternal_error), ShadowToast.getTextOfLatestToast());
        assertEquals("", Util.getStringPreferences(main, "key_treeuri"));
        // A document id ending right after the colon is the card's root, which is accepted and
        // stored as the tree URI.
        Uri root = grantTree(c, "0A1B-2C3D:");
        assertEquals(root.toString(), Util.getStringPreferences(main, "key_treeuri"));
        assertEquals(main.getString(R.string.writeexternal_on), summary(main, "SD card write access"));

        // With the root tree stored, choosing the card now sets the backup folder to the card's
        // path.
        pickBackupFolder(c, true);
        assertEquals(card.getPath(), summary(main, "Backup folder"));
    }

    @Test
    public void languageChangeRestartsTheAppInTheNewLocale() {
        MainActivity main = openSettings().get();
        // The language at position 0 stores ko, and the summary then shows the Korean name.
        chooseLanguage(main, 0);
        assertEquals("ko", Util.getStringPreferences(main, "key_language"));
        assertEquals("한국어", summary(main, "Language"));
        MainActivity restarted = confirmRestart(main);
        assertEquals("ko", restarted.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // Home's tiles, the drawer and the dialogs show the chosen language; English brings English back.
        assertTrue(AppStart.screen(restarted.findViewById(R.id.frame_layout)).contains("\n앱\n"));
        assertEquals("설정", AppStart.text(restarted, R.id.btn_openSettings));
        AppStart.click(restarted, R.id.btn_openSettings);
        chooseLanguage(restarted, 1);
        // The restart question's first line, its title, is still Korean, because the switch to
        // English takes effect only after the restart.
        assertEquals("경고", AppStart.screen(ShadowDialog.getLatestDialog().getWindow().getDecorView()).split("\n")[0]);
        MainActivity english = confirmRestart(restarted);
        assertTrue(AppStart.screen(english.findViewById(R.id.frame_layout)).contains("\nApps\n"));
        assertEquals("Settings", AppStart.text(english, R.id.btn_openSettings));
    }

    /** Settings: taps Language and the choice at the given position; the restart question shows. */
    private static void chooseLanguage(MainActivity main, int position) {
        tap(main, "Language");
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices.getChildAt(position), position, position);
        ShadowLooper.idleMainLooper();
    }

    /** Confirms the restart question; the app exits and the alarm starts it again. */
    private static MainActivity confirmRestart(MainActivity main) {
        // The test JVM refuses the exit.
        SecurityManager keep = System.getSecurityManager();
        // The replacement manager allows every other permission check and turns System.exit into
        // an exception, so the JVM keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
            // Reaching this line means confirm did not exit, which fails the test.
            fail("no exit");
        } catch (SecurityException e) {
            // Only a normal exit with status 0 is accepted; the previous security manager is put
            // back in every case.
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(keep);
        }
        ShadowAlarmManager alarms = shadowOf(main.getSystemService(AlarmManager.class));
        // The restart is scheduled as an alarm; its pending intent must target SplashActivity.
        Intent again = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), again.getComponent().getClassName());
        // SplashActivity is built from that intent and followed to the MainActivity it opens,
        // which is then in the new locale.
        return (MainActivity) AppStart.follow(Robolectric.buildActivity(SplashActivity.class, again).setup().get());
    }

    /** Starts the app as the launcher does and opens the drawer's settings. */
    static ActivityController<MainActivity> openSettings() {
        // The launcher start goes through the splash screen, and MainActivity is built from the
        // intent it started.
        Activity splash = AppStart.launch();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
        c.get().findViewById(R.id.btn_openSettings).performClick();
        ShadowLooper.idleMainLooper();
        return c;
    }

    /** The settings row whose title is given. */
    static View row(MainActivity main, String title) {
        PreferenceFragmentCompat list = (PreferenceFragmentCompat) main.getSupportFragmentManager().findFragmentById(R.id.content);
        RecyclerView rows = list.getListView();
        // Only laid-out children are scanned; a row matches when its text starts with the title
        // and a newline, so a longer title that merely begins with the same words does not match.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (AppStart.screen(rows.getChildAt(i)).startsWith(title + "\n")) return rows.getChildAt(i);
        }
        // A title that matches no row fails the test with its name.
        throw new AssertionError("no row " + title);
    }

    /** Taps the settings row whose title is given. */
    static void tap(MainActivity main, String title) {
        row(main, title).performClick();
        ShadowLooper.idleMainLooper();
    }

    static String summary(MainActivity main, String title) {
        // The value is read from the row's standard summary view.
        return ((TextView) row(main, title).findViewById(android.R.id.summary)).getText().toString();
    }

    /** Backup folder: picks internal storage or the SD card in the picker, taps save and comes back. */
    private static Activity pickBackupFolder(ActivityController<MainActivity> c, boolean sd) {
        tap(c.get(), "Backup folder");
        ShadowActivity.IntentForResult pick = shadowOf(c.get()).getNextStartedActivityForResult();
        // The picker must be started with the GET_TREEURI action under the action extra.
        assertEquals(PathSelectActivity.GET_TREEURI, pick.intent.getIntExtra("action", 0));
        // The settings screen is paused while the picker is in front, so the resume below reruns
        // its on-resume read of the stored folder.
        c.pause();
        Activity picker = Robolectric.buildActivity(PathSelectActivity.class, pick.intent).setup().get();
        Dialog storage = ShadowDialog.getLatestDialog();
        storage.findViewById(sd ? R.id.layout_external_storage : R.id.layout_internal_storage).performClick();
        storage.findViewById(R.id.confirm).performClick();
        picker.findViewById(R.id.save_as_fab).performClick();
        // The picker's result code and data are passed back before the resume, in the order the
        // system delivers them.
        shadowOf(c.get()).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        c.resume();
        ShadowLooper.idleMainLooper();
        return picker;
    }

    /** SD write access: the system's folder picker returns the tree of the given document. */
    private static Uri grantTree(ActivityController<MainActivity> c, String documentId) {
        tap(c.get(), "SD card write access");
        Intent open = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, open.getAction());
        // The tree URI is built on the external storage documents authority, as the system picker
        // would return it for the given document id.
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", documentId);
        c.pause();
        // The screen is paused, receives an OK result carrying the tree, then resumes so its
        // summary refreshes.
        shadowOf(c.get()).receiveResult(open, Activity.RESULT_OK, new Intent().setData(tree));
        c.resume();
        ShadowLooper.idleMainLooper();
        return tree;
    }
}
