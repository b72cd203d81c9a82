package com.zensarix.manager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.zensarix.manager.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Starts the app as the launcher does: the MAIN/LAUNCHER activity, then the activity it starts. */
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
        Intent next = shadowOf(from).getNextStartedActivity();
        Activity a = started(Robolectric.buildActivity(activityClass(next), next).setup());
        ShadowLooper.idleMainLooper();
        return a;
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
}
