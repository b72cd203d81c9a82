package com.zensarix.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zensarix.manager.activity.MainActivity;
import com.zensarix.manager.activity.SplashActivity;
import com.zensarix.manager.fragment.menuFragments.HomeFragment;
import com.zensarix.manager.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void splashSeedsPreferencesAndStartsMainWithHome() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("en", Util.getStringPreferences(splash, "key_language"));
        assertEquals(2, Util.getIntegerPreferences(splash, "key_layoutoption"));
        assertTrue(splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof HomeFragment);
        assertNotNull(main.findViewById(R.id.layout_tabItem));
    }
}
