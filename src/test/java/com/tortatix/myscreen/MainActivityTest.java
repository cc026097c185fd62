/*
 * Robolectric tests of MainActivity: the panel shown on a fresh start and the floating service it
 * starts, plus the back-press exit that needs two presses within two seconds.
 */
package com.tortatix.myscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.tortatix.myscreen.service.FloatingService;
import com.tortatix.myscreen.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        TestSupport.resetApp();
    }

    @Test
    public void opensOnTheReadyPanelAndStartsTheFloatingWindow() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On a fresh start the ready panel is shown and the stop panel hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_ready).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_stop).getVisibility());
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(FloatingService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onBackPressed();
        assertEquals("再次点击以关闭APP", ShadowToast.getTextOfLatestToast());
        // After two full seconds the first press no longer counts, so the next press only warns
        // again, and a third press right after it exits.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
