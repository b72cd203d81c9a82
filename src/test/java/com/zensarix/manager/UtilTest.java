/*
 * Pins the Util behaviour that other code depends on: the values read back from unset preferences,
 * the file size text, the search for a free copy name, and which screen openFileFromMime starts
 * for each file type. Each test runs on a fresh Robolectric application, so the preference reads
 * meet an empty store.
 */
package com.zensarix.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import com.zensarix.manager.activity.ApkInfoActivity;
import com.zensarix.manager.activity.ArchiveExplorerActivity;
import com.zensarix.manager.activity.ImageViewerActivity;
import com.zensarix.manager.activity.TextViewerActivity;
import com.zensarix.manager.dialog.MusicDialog;
import com.zensarix.manager.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The rules in Util that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @Test
    public void preferencesHaveTheDefaultsCallersTestFor() {
        Context c = RuntimeEnvironment.getApplication();
        // An unset string reads as "", an unset boolean as null rather than false, and an unset
        // integer as -1.
        assertEquals("", Util.getStringPreferences(c, "key_language"));
        assertNull(Util.getBooleanPreferences(c, "FTP_SAVE_KEY"));
        assertEquals(-1, Util.getIntegerPreferences(c, "key_layoutoption"));
        // Once false has been stored the read gives Boolean.FALSE, so null can be told apart from
        // a stored false.
        Util.setBooleanPreferences(c, "FTP_SAVE_KEY", false);
        assertEquals(Boolean.FALSE, Util.getBooleanPreferences(c, "FTP_SAVE_KEY"));
    }

    @Test
    public void sizesAndFreeNames() throws Exception {
        assertEquals("0.00 KB", Util.getFileSize(0));
        // 1536 * 1024 bytes is 1.5 binary megabytes, printed with two decimals; 0 bytes still
        // prints in KB.
        assertEquals("1.50 MB", Util.getFileSize(1536 * 1024));
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        // With a.txt and a (1).txt both present, the search from 1 steps past 1 to a (2).txt,
        // while the free name b.txt comes back unchanged.
        new File(dir, "a.txt").createNewFile();
        new File(dir, "a (1).txt").createNewFile();
        assertEquals("a (2).txt", Util.getValidateFileName("a.txt", "a", "txt", dir, 1));
        assertEquals("b.txt", Util.getValidateFileName("b.txt", "b", "txt", dir, 1));
    }

    @Test
    public void openFileFromMimeChoosesTheScreenForTheType() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // Each pair is a file name and the class expected to start; .tar.gz and .7z both go to the
        // archive explorer, and .mp3 starts MusicDialog as an activity.
        String[][] cases = {{"x.apk", ApkInfoActivity.class.getName()}, {"x.tar.gz", ArchiveExplorerActivity.class.getName()},
                {"x.7z", ArchiveExplorerActivity.class.getName()}, {"x.txt", TextViewerActivity.class.getName()},
                {"x.png", ImageViewerActivity.class.getName()}, {"x.mp3", MusicDialog.class.getName()}};
        for (String[] c : cases) {
            // These files are never created, so the choice here rests on the name;
            // getNextStartedActivity takes each intent off the queue, so each loop step sees its
            // own.
            Util.openFileFromMime(a, new File(a.getCacheDir(), c[0]));
            assertEquals(c[0], c[1], shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
