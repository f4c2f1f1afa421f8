/*
 * Checks the first launch: MainActivity opens WarningActivity, then, once the warning is accepted,
 * the tutorial exactly once, then a four-page pager whose tabs switch pages and recolour the
 * chosen tab.
 */
package com.solvotix.main.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.solvotix.main.ui.supportcenter.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestCase {

    @Test
    public void firstRunShowsWarningThenTutorialOnceThenFourTabsThatSwitch() {
        // setup() runs create, start and resume, so the first-run redirect is already recorded.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent warningIntent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(WarningActivity.class.getName(), warningIntent.getComponent().getClassName());

        WarningActivity warning = Robolectric.buildActivity(WarningActivity.class, warningIntent).setup().get();
        warning.findViewById(R.id.acceptButton).performClick();
        assertTrue(warning.isFinishing());

        // Each pause and resume makes MainActivity check again what to show; the second round
        // starts nothing.
        main.pause().resume();
        assertEquals(TutorialActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        main.pause().resume();
        assertEquals(null, shadowOf(main.get()).getNextStartedActivity());

        ViewPager pager = main.get().findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertNotNull(main.get().findViewById(R.id.wifiSettingsButton));
        main.get().findViewById(R.id.settingsTab).performClick();
        // The idle lets the work posted by the tab click move the pager and set the colours.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, pager.getCurrentItem());
        TextView settingsText = main.get().findViewById(R.id.settingsTabText);
        // The chosen tab's text turns green_dark.
        assertEquals(ContextCompat.getColor(main.get(), R.color.green_dark), settingsText.getCurrentTextColor());
        main.get().findViewById(R.id.recipesTab).performClick();
        assertEquals(2, pager.getCurrentItem());
    }
}
