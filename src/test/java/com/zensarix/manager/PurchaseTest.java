package com.zensarix.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;

import com.zensarix.manager.activity.MainActivity;
import com.zensarix.manager.util.AdsUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The purchase check at the start and the settings' upgrade entry, with the real billing library
 * and no Play store on this host. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class PurchaseTest {

    @After
    public void unpaid() {
        AdsUtil.isPurchased = false;
    }

    @Test
    public void startAnswersUnpaidAndTheUpgradeDoesNotComplete() {
        MainActivity main = SettingsJobTest.openSettings().get();
        assertFalse(AdsUtil.isPurchased);
        assertTrue(SettingsJobTest.row(main, "Upgrade").isEnabled());
        SettingsJobTest.tap(main, "Upgrade");
        assertFalse(AdsUtil.isPurchased);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNull(shadowOf(main.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        assertTrue(SettingsJobTest.row(main, "Upgrade").isEnabled());

        // Paid, as only this test sets it: the entry thanks and is off. The next start checks again.
        AdsUtil.isPurchased = true;
        main.findViewById(R.id.btn_openSettings).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.thanks), SettingsJobTest.summary(main, "Upgrade"));
        assertFalse(SettingsJobTest.row(main, "Upgrade").isEnabled());
        SettingsJobTest.openSettings();
        assertFalse(AdsUtil.isPurchased);
    }
}
