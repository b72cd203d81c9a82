package com.zensarix.manager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.zensarix.manager.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Starts the app as the launcher does: the MAIN/LAUNCHER activity, then the activity it starts; and the
 * steps the job tests share.
 */
public final class AppStart {
    /** What this process started; HomeFragment is one instance per process, so a start ends them. */
    private static final List<ActivityController<?>> running = new ArrayList<>();

    private AppStart() {
    }

    public static MainActivity start() {
        return (MainActivity) follow(launch());
    }

    /** Creates and resumes the manifest's launcher activity. */
    public static Activity launch() {
        for (ActivityController<?> c : running) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException alreadyEnded) {
                // ended by its own test
            }
        }
        running.clear();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        main.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        return started(Robolectric.buildActivity(activityClass(main), main).setup());
    }

    /** Creates and resumes the activity that the given one started last. */
    public static Activity follow(Activity from) {
        return started(shadowOf(from).getNextStartedActivity());
    }

    /** Creates and resumes the activity started last, with the service ready for its bindService. */
    public static Activity follow(Class<? extends Service> service) {
        bind(service);
        return started(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private static Activity started(Intent next) {
        Activity a = started(Robolectric.buildActivity(activityClass(next), next).setup());
        ShadowLooper.idleMainLooper();
        return a;
    }

    /** Creates the service that the next bindService of cls gets (Robolectric binds only to one handed to it). */
    public static <T extends Service> ServiceController<T> bind(Class<T> cls) {
        ServiceController<T> service = Robolectric.buildService(cls).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), cls), service.get().onBind(null));
        return service;
    }

    /** Pauses and resumes an activity started here, as coming back to it does. */
    public static void pauseResume(Activity a) {
        for (ActivityController<?> c : running) {
            if (c.get() == a) c.pause().resume();
        }
    }

    /** Destroys the activity, so the app's single-instance fragments leave it for the next start. */
    public static void close(Activity a) {
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        in.callActivityOnPause(a);
        in.callActivityOnStop(a);
        in.callActivityOnDestroy(a);
        ShadowLooper.idleMainLooper();
    }

    private static Activity started(ActivityController<? extends Activity> c) {
        running.add(c);
        return c.get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text of each shown view under root, in order, one per line. */
    public static String screen(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** The fragment the main screen shows. */
    public static Object current(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }

    /**
     * Idles the main looper while background threads work, until get gives neither null nor false
     * (20 s at most); returns what it gave.
     */
    public static <T> T waitFor(Supplier<T> get) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            T value = get.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                ShadowLooper.idleMainLooper();
                return value;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Taps the view with the given id. */
    public static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Clicks a button of the dialog showing last. */
    public static Dialog clickDialog(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
        return d;
    }

    /** Opens the toolbar's overflow popup and taps the row with the given id. */
    public static void overflow(Activity a, int id) {
        shadowOf(a).clickMenuItem(R.id.overflow_menu);
        ShadowLooper.idleMainLooper();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The text of the TextView with the given id. */
    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps (or long-presses) the first row whose text holds label, then lets the double-tap time pass. */
    public static void press(RecyclerView list, String label, boolean longPress) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // a frame lays out changed rows
        View row = null;
        for (int i = 0; i < list.getChildCount() && row == null; i++) {
            if (screen(list.getChildAt(i)).contains(label)) row = list.getChildAt(i);
        }
        assertTrue(label + " not listed: " + screen(list), row != null);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(),
                longPress ? MotionEvent.ACTION_CANCEL : MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); // no double tap with the next one
    }

    /** Writes text to f, making its folder. */
    public static void write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** Deletes what dir holds. */
    public static void clear(File dir) {
        File[] children = dir.listFiles();
        if (children != null) for (File c : children) delete(c);
    }

    /** Deletes f with all it holds. */
    public static void delete(File f) {
        clear(f);
        f.delete();
    }
}
