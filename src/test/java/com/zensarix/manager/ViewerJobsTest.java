/*
 * Exercises the text, image and music viewers end to end under Robolectric. The open helper walks
 * the real UI from Home's internal-storage tile to a file's row, once by a tap and once by long
 * press, More and Open with, so each test gets the intent the app itself builds. Files go into
 * Util.rootPath, the viewer is built from that intent, and the tests drive menus, dialogs, keys
 * and touches, idling the main looper after steps so posted work has run. Helpers turn views into
 * text and synthesise typing, taps and pinches.
 */
package com.zensarix.manager;

import static com.zensarix.manager.AppStart.read;
import static com.zensarix.manager.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Selection;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.github.chrisbanes.photoview.PhotoView;
import com.zensarix.manager.activity.ImageViewerActivity;
import com.zensarix.manager.activity.MainActivity;
import com.zensarix.manager.activity.TextViewerActivity;
import com.zensarix.manager.dialog.MusicDialog;
import com.zensarix.manager.dialog.OpenWithDialog;
import com.zensarix.manager.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/** The text, image and music viewers, opened by a tap in the browser and by Open with. */
@RunWith(RobolectricTestRunner.class)
public class ViewerJobsTest {
    private static final String TEXT = lines();

    @Test
    public void textViewerLoadsEditsSavesAndAsksBeforeLeavingChanges() throws Exception {
        File file = write("notes.txt", TEXT.getBytes(StandardCharsets.UTF_8));
        // textViewer returns only once the loading view is gone, so the text is in place for the
        // equality check.
        TextViewerActivity viewer = textViewer(open(file, false));
        TextView text = viewer.findViewById(R.id.textView_main);
        assertEquals(TEXT, text.getText().toString());
        Menu menu = ((Toolbar) viewer.findViewById(R.id.toolbar)).getMenu();

        // Up with changes asks; Discard puts the loaded text back and leaves edit mode.
        menu.performIdentifierAction(R.id.edit_menu, 0);
        // Save showing is the sign that edit mode is on; Edit showing again later marks that it
        // was left.
        assertTrue(menu.findItem(R.id.save_menu).isVisible());
        // Typing goes in at offset 0, and Up then finds unsaved changes, so a dialog opens instead
        // of the activity finishing.
        type(text, "draft\n");
        up(viewer);
        // In this dialog the Discard choice sits under R.id.cancel.
        click(ShadowDialog.getLatestDialog(), R.id.cancel);
        assertEquals(TEXT, text.getText().toString());
        assertTrue(menu.findItem(R.id.edit_menu).isVisible());

        menu.performIdentifierAction(R.id.edit_menu, 0);
        type(text, "title\n");
        // Save writes the edited text with the typed line first; typing right after works without
        // a second Edit tap, so edit mode stays on after saving.
        menu.performIdentifierAction(R.id.save_menu, 0);
        assertEquals("title\n" + TEXT, read(file));

        // Back with unsaved changes asks; Save writes them and closes.
        type(text, "end\n");
        viewer.onBackPressed();
        assertFalse(viewer.isFinishing());
        // In this dialog R.id.confirm is Save; both typed lines end up in front, newest first,
        // because each typing starts at offset 0.
        click(ShadowDialog.getLatestDialog(), R.id.confirm);
        assertEquals("end\ntitle\n" + TEXT, read(file));
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void textViewerBackBeforeTheReadTextShowsNeitherAsksNorSaves() throws Exception {
        File file = write("early.txt", TEXT.getBytes(StandardCharsets.UTF_8));
        Intent intent = open(file, false);
        // start is taken before setup so the read's posted task time can be compared with it.
        long start = SystemClock.uptimeMillis();
        TextViewerActivity viewer = Robolectric.buildActivity(TextViewerActivity.class, intent).setup().get();
        // The read is over once it has posted its text, 500 ms on in the paused main looper's time.
        waitFor(() -> shadowOf(viewer.getMainLooper()).getLastScheduledTaskTime().toMillis() >= start + 500);
        // Back before the read text is shown finishes at once with no dialog, and the file keeps
        // its bytes.
        viewer.onBackPressed();
        assertTrue(viewer.isFinishing());
        assertEquals(TEXT, read(file));
    }

    @Test
    public void textViewerFindsGoesToLineAndSizesTheFont() throws Exception {
        File file = write("find.txt", TEXT.getBytes(StandardCharsets.UTF_8));
        TextViewerActivity viewer = textViewer(open(file, true));
        TextView text = viewer.findViewById(R.id.textView_main);
        ScrollView scroll = viewer.findViewById(R.id.scrollview_textviewer);
        Menu menu = ((Toolbar) viewer.findViewById(R.id.toolbar)).getMenu();

        menu.performIdentifierAction(R.id.search_menu, 0);
        EditText query = viewer.findViewById(R.id.editText_search);
        // The query is upper case and the text lower case, so the match must ignore case.
        query.setText("LINE 3");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // highlight asserts exactly one background span, so each move to a match must clear the
        // previous highlight.
        assertEquals(TEXT.indexOf("line 3\n"), highlight(text));
        viewer.findViewById(R.id.btn_next).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(TEXT.indexOf("line 31"), highlight(text));
        assertEquals(top(text, 30), scroll.getScrollY());
        // Before goes back to the first hit and Next forward again, so the hits are walked both
        // ways.
        viewer.findViewById(R.id.btn_before).performClick();
        assertEquals(TEXT.indexOf("line 3\n"), highlight(text));
        viewer.findViewById(R.id.btn_next).performClick();
        assertEquals(TEXT.indexOf("line 31"), highlight(text));

        // Go to line: 0 is refused by the dialog; 40 (a blank line) scrolls to it; past the end goes to the end.
        menu.performIdentifierAction(R.id.toLine_menu, 0);
        Dialog toLine = ShadowDialog.getLatestDialog();
        ((EditText) toLine.findViewById(R.id.editText_line)).setText("0");
        click(toLine, R.id.confirm);
        assertTrue(toLine.isShowing());
        assertEquals(View.VISIBLE, toLine.findViewById(R.id.textView_alret).getVisibility());
        ((EditText) toLine.findViewById(R.id.editText_line)).setText("40");
        click(toLine, R.id.confirm);
        assertFalse(toLine.isShowing());
        // The dialog counts lines from 1 and the layout from 0, so 40 scrolls to getLineTop(39).
        assertEquals(top(text, 39), scroll.getScrollY());
        menu.performIdentifierAction(R.id.toLine_menu, 0);
        toLine = ShadowDialog.getLatestDialog();
        ((EditText) toLine.findViewById(R.id.editText_line)).setText("999");
        click(toLine, R.id.confirm);
        // 999 is past the 60 lines, so the scroll clamps to its maximum, text height minus view
        // height.
        assertEquals(text.getHeight() - scroll.getHeight(), scroll.getScrollY());

        menu.performIdentifierAction(R.id.fontSize_menu, 0);
        Dialog font = ShadowDialog.getLatestDialog();
        // The looper is idled first so the dialog shows the current size, 14, before the label is
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals("14", ((TextView) font.findViewById(R.id.textview_fontsize)).getText().toString());
        ((SeekBar) font.findViewById(R.id.seekBar_fontsize)).setProgress(20);
        click(font, R.id.confirm);
        // Progress 20 becomes the text size directly; at the default test density one sp is one
        // pixel, so it reads back as 20.
        assertEquals(20f, text.getTextSize(), 0.01f);

        // Two fingers moving apart from 100 to 256 px grow the text by 256^(1/8) = 2 sp.
        pinch(scroll, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100);
        pinch(scroll, MotionEvent.ACTION_MOVE, 256);
        assertEquals(22f, text.getTextSize(), 0.01f);
    }

    @Test
    public void imageViewerShowsRotatesGoesFullScreenSharesAndOpensWith() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The disk cache is off so the PNG is encoded wholly in memory.
        ImageIO.setUseCache(false);
        // A blank 40 by 20 image, twice as wide as high, so a rotation shows as a change in the
        // shape drawn.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        File file = write("photo.png", png.toByteArray());
        Intent intent = open(file, false);
        assertEquals(ImageViewerActivity.class.getName(), intent.getComponent().getClassName());
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
        PhotoView photo = viewer.findViewById(R.id.photo_view);
        assertEquals(40, photo.getDrawable().getIntrinsicWidth());
        assertEquals(20, photo.getDrawable().getIntrinsicHeight());
        Menu menu = ((Toolbar) viewer.findViewById(R.id.toolbar)).getMenu();

        // One rotate stands the wide image upright, taller than wide; a second, 180 degrees in
        // all, makes it wide again.
        menu.performIdentifierAction(R.id.menu_rotate, 0);
        assertTrue(shown(photo).height() > shown(photo).width());
        menu.performIdentifierAction(R.id.menu_rotate, 0);
        assertTrue(shown(photo).height() < shown(photo).width());

        View layout = viewer.findViewById(R.id.layout_main);
        // The top padding is kept before going full screen so its return can be checked after the
        // second tap.
        int statusBar = layout.getPaddingTop();
        // A tap on the photo hides the toolbar and drops the top padding to 0; a second tap brings
        // both back.
        photo.performClick();
        assertEquals(View.GONE, viewer.findViewById(R.id.toolbar).getVisibility());
        assertEquals(0, layout.getPaddingTop());
        photo.performClick();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.toolbar).getVisibility());
        assertEquals(statusBar, layout.getPaddingTop());

        menu.performIdentifierAction(R.id.menu_share, 0);
        // Share starts a chooser; its wrapped intent under EXTRA_INTENT carries the viewer's own
        // content URI as the stream and the PNG's MIME type.
        Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(intent.getData(), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("image/png", send.getType());

        // Open with hands the image to another viewer app when one is installed.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(intent.getData(), "image/*");
        ComponentName gallery = new ComponentName("org.example.gallery", "org.example.gallery.View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType("image/*");
        shadowOf(viewer.getPackageManager()).addActivityIfNotPresent(gallery);
        shadowOf(viewer.getPackageManager()).addIntentFilterForActivity(gallery, filter);
        menu.performIdentifierAction(R.id.menu_openwith, 0);
        assertTrue(view.filterEquals(shadowOf(viewer).getNextStartedActivity()));
    }

    @Test
    public void musicPlayerShowsTagsPlaysPausesAndSeeks() throws Exception {
        // A WAV of 95 s (8 kHz, 8-bit mono): the player takes its length from the file's header.
        AudioFormat format = new AudioFormat(8000, 8, 1, false, false);
        // Zero-filled 8-bit mono samples at 8000 per second: 95 * 8000 = 760000 bytes, so the
        // header states 95 s, shown as 01:35.
        byte[] samples = new byte[95 * 8000];
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), format, samples.length),
                AudioFileFormat.Type.WAVE, wav);
        File file = write("song.wav", wav.toByteArray());
        // The device's media framework, as the host gives it: the file's tags.
        Uri uri = Util.getUri(RuntimeEnvironment.getApplication(), file.getPath());
        DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Quartet");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Seasons");
        MediaPlayer[] player = new MediaPlayer[1];
        // The create listener captures the MediaPlayer the dialog builds, so its playing state and
        // position can be checked.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = mp);

        Intent intent = open(file, true);
        assertEquals(MusicDialog.class.getName(), intent.getComponent().getClassName());
        // Open with must pass the file as Util.getUri's URI, the key the tags were registered
        // under.
        assertEquals(uri, intent.getData());
        MusicDialog dialog = Robolectric.buildActivity(MusicDialog.class, intent).setup().get();
        try {
            String screen = AppStart.screen(dialog.getWindow().getDecorView());
            // The screen lists the title, artist and album, then a running time beginning 00:0,
            // and ends with the 01:35 length taken from the WAV header.
            assertTrue(screen, screen.startsWith("Music player\nMorning\nQuartet\nSeasons\n00:0") && screen.endsWith("\n01:35\n"));
            assertTrue(player[0].isPlaying());

            TextView time = dialog.findViewById(R.id.textview_musicplaytime);
            // Five seconds of looper time let the play-time label reach 00:05; comparing strings
            // works because the label is zero-padded mm:ss.
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            // the shared clock may move on while waiting (other tests' threads sleep on it)
            waitFor(() -> time.getText().toString().compareTo("00:05") >= 0 ? true : null);
            // The play button toggles: pressed while playing, it pauses.
            dialog.findViewById(R.id.imageview_musicplay).performClick();
            assertFalse(player[0].isPlaying());

            SeekBar seek = dialog.findViewById(R.id.seekbar_music);
            // A DPAD_RIGHT on the seek bar steps its progress past 5000, and the player is seeked
            // to exactly that value, so progress and position share the same millisecond scale.
            seek.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
            ShadowLooper.idleMainLooper();
            assertTrue(seek.getProgress() > 5000);
            assertEquals(seek.getProgress(), player[0].getCurrentPosition());
            dialog.findViewById(R.id.imageview_musicplay).performClick();
            assertTrue(player[0].isPlaying());
            // Open with in the player closes the dialog.
            dialog.findViewById(R.id.imageview_openwith).performClick();
            assertTrue(dialog.isFinishing());
        } finally {
            // A player left playing keeps the dialog's poll thread posting for ever.
            if (!dialog.isFinishing()) dialog.onBackPressed();
        }

        // A file with an audio name but no audio in it is refused, and the player closes.
        File notes = write("notes.mp3", "Shopping: bread, milk".getBytes(StandardCharsets.UTF_8));
        // A file with an audio name but text inside ends in a toast and a finished dialog during
        // setup itself.
        MusicDialog refused = Robolectric.buildActivity(MusicDialog.class, open(notes, false)).setup().get();
        assertEquals("This file is not supported.", ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());
    }

    private static RectF shown(ImageView view) {
        // The drawable's bounds mapped through the image matrix give where it is drawn, so a
        // rotation shows as swapped width and height.
        RectF rect = new RectF(view.getDrawable().getBounds());
        view.getImageMatrix().mapRect(rect);
        return rect;
    }

    /** Writes a file of that name in the storage root that Home's tile opens (set once per test JVM). */
    private static File write(String name, byte[] bytes) throws Exception {
        // Each test writes under the same root that the internal-storage tile lists, so the names
        // differ between tests; the parent is made in case the root does not exist yet.
        File file = new File(Util.rootPath, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static String lines() {
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= 60; i++) text.append(i % 10 == 0 ? "" : "line " + i).append('\n');
        return text.toString();
    }

    private static TextViewerActivity textViewer(Intent intent) {
        assertEquals(TextViewerActivity.class.getName(), intent.getComponent().getClassName());
        TextViewerActivity viewer = Robolectric.buildActivity(TextViewerActivity.class, intent).setup().get();
        View progress = viewer.findViewById(R.id.layout_progress);
        // The progress layout going away marks the end of the background read; the lambda gives
        // null until then.
        waitFor(() -> progress.getVisibility() == View.GONE ? true : null);
        return viewer;
    }

    /** Types s at the start of the text, key by key. */
    private static void type(TextView view, String s) {
        view.requestFocus();
        // The caret goes to 0 first, so each call inserts before the existing text, which is why
        // saved files show the newest typing first.
        Selection.setSelection(view.getEditableText(), 0);
        // The virtual keyboard's map turns each character, newline included, into down and up key
        // events sent through the view as typing would be.
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(s.toCharArray())) {
            view.dispatchKeyEvent(key);
        }
    }

    private static int highlight(TextView text) {
        Spanned s = (Spanned) text.getText();
        BackgroundColorSpan[] spans = s.getSpans(0, s.length(), BackgroundColorSpan.class);
        assertEquals(1, spans.length);
        // Returns where the single highlight starts, to compare with the expected match's offset
        // in TEXT.
        return s.getSpanStart(spans[0]);
    }

    private static int top(TextView text, int line) {
        // Pixel top of a zero-based layout line: the scroll position a jump to that line should
        // reach.
        return text.getLayout().getLineTop(line);
    }

    private static void pinch(View view, int action, float distance) {
        // Two pointers, ids 0 and 1, on the same y, the second distance px right of the first;
        // action decides whether this is the second finger landing or a move.
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        props[1].id = 1;
        coords[0].x = 10;
        coords[0].y = coords[1].y = 50;
        coords[1].x = 10 + distance;
        long now = SystemClock.uptimeMillis();
        // Both times are now and the remaining fields are zero or one, so only the action and the
        // two positions carry meaning.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Taps the toolbar's Up button. */
    private static void up(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The Up button is found by type, as the toolbar's ImageButton child, not by an id.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    private static void click(Dialog dialog, int id) {
        // Clicks a dialog's button by id and runs the posted work, so dismissals and file writes
        // are done before the next assertion.
        dialog.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * From the start: Home's internal-storage tile, then the file's row in the listing tapped, and
     * long-pressed then More > Open with > the app's own viewer. Both must start the same viewer on
     * the same file; returns the intent of the first when viaOpenWith is false, else the second.
     */
    private static Intent open(File file, boolean viaOpenWith) {
        // Storage permissions are granted first so the listing of the storage root can be read.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = AppStart.start();
        main.findViewById(R.id.layout_internal).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView list = main.findViewById(R.id.recycler_apklist);
        // waitFor polls rowOf, which scrolls half a screen per miss, until the file's row is fully
        // in view.
        View row = waitFor(() -> rowOf(list, file.getName()));
        // A zero-hold tap opens the file; its intent is taken off the queue at once so the long
        // press below starts from an empty queue.
        tap(list, row, 0);
        Intent tapped = shadowOf(main).getNextStartedActivity();

        // Holding 100 ms past the long-press timeout selects the row instead of opening it, and
        // the overflow menu then offers Open with.
        tap(list, row, ViewConfiguration.getLongPressTimeout() + 100);
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.overflow_menu, 0);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.layout_openwith).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(OpenWithDialog.class.getName(), intent.getComponent().getClassName());
        Activity dialog = Robolectric.buildActivity(OpenWithDialog.class, intent).setup().get();
        RecyclerView apps = dialog.findViewById(R.id.recyclerView_openwith);
        // The first app listed is tapped, which must be the app's own viewer; Confirm then starts
        // it and closes the dialog.
        tap(apps, waitFor(() -> apps.getChildCount() > 0 ? apps.getChildAt(0) : null), 0);
        dialog.findViewById(R.id.confirm).performClick();
        assertTrue(dialog.isFinishing());
        Intent chosen = shadowOf(dialog).getNextStartedActivity();

        // filterEquals ignores extras, so the filePath extra is compared on its own to prove both
        // routes open the same file.
        assertTrue(tapped.filterEquals(chosen));
        assertEquals(tapped.getStringExtra("filePath"), chosen.getStringExtra("filePath"));
        return viaOpenWith ? chosen : tapped;
    }

    /** The shown row of that name, else null after scrolling the list on by half a screen. */
    private static View rowOf(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The line break after the name stops a match on a longer name that starts with it,
            // and a row cut off at the bottom is not taken.
            if (AppStart.screen(row).contains(name + "\n") && row.getBottom() <= list.getHeight()) return row;
        }
        // Half a screen per miss keeps overlap between views, so a row cut off at the bottom is
        // fully shown on a later try.
        list.scrollBy(0, list.getHeight() / 2);
        return null;
    }

    /** Presses the middle of child for holdMs of the looper's clock, then lifts. */
    private static void tap(ViewGroup parent, View child, long holdMs) {
        // The child's centre in the parent's coordinates, which is what dispatchTouchEvent on the
        // parent expects.
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        parent.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The looper clock moves on by holdMs between down and up: 0 gives a plain tap, more than
        // the long-press timeout a long press.
        ShadowLooper.idleMainLooper(holdMs, TimeUnit.MILLISECONDS);
        parent.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Idling after the up lets the click or long-click work the release posts run before the
        // caller checks its result.
        ShadowLooper.idleMainLooper();
    }
}
