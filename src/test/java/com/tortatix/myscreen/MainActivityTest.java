package com.tortatix.myscreen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.tortatix.myscreen.service.FloatingService;
import com.tortatix.myscreen.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensOnTheReadyPanelAndStartsTheFloatingWindow() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_ready).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_stop).getVisibility());
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(FloatingService.class.getName(), started.getComponent().getClassName());
    }
}
