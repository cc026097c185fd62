/*
 * Robolectric tests of the floating window. They cover the setting that turns it on and picks
 * apps, the dot and the panel it opens, and the dot's sleep and edge snapping. They also check
 * that the service stops itself when the setting is off. The window views are read through
 * RecorderWindowManager's static getters, so each test starts from resetApp and then starts
 * FloatingService with the saved open flag. Touches are sent as MotionEvents at view coordinates;
 * the dot's drag reads raw coordinates, which for these events are the same x and y.
 */
package com.tortatix.myscreen;

import static com.tortatix.myscreen.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.tortatix.myscreen.eventbus.RecordTimeEvent;
import com.tortatix.myscreen.service.FloatingService;
import com.tortatix.myscreen.service.RecorderService;
import com.tortatix.myscreen.storage.SharedPreferencesUtil;
import com.tortatix.myscreen.ui.record.StartRecordActivity;
import com.tortatix.myscreen.ui.setting.SettingActivity;
import com.tortatix.myscreen.ui.setting.WindowSettingActivity;
import com.tortatix.myscreen.window.RecorderHudDetailView;
import com.tortatix.myscreen.window.RecorderHudView;
import com.tortatix.myscreen.window.RecorderWindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class FloatingWindowTest {

    @Before
    public void setUp() {
        TestSupport.resetApp();
    }

    /**
     * Adds a package to the shadow package manager so queries of installed packages return it.
     */
    private static void installApp(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /**
     * Saves the window setting first, then creates FloatingService and delivers a start command
     * with start id 1.
     */
    private static ServiceController<FloatingService> floating(boolean open) {
        SharedPreferencesUtil.getInstance(app()).saveIsWindowOpen(open);
        return Robolectric.buildService(FloatingService.class).create().startCommand(0, 1);
    }

    /**
     * Down time and event time are the same instant, and meta state is 0.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void theSwitchStartsTheWindowAndOkSavesTheCheckedApps() {
        installApp("com.example.game");
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        // Before the switch is used, the setting row shows its off text.
        assertEquals("未开启", ((TextView) settings.get().findViewById(R.id.tv_window_open)).getText().toString());
        settings.get().findViewById(R.id.layout_window).performClick();
        Intent open = shadowOf(settings.get()).getNextStartedActivityForResult().intent;
        WindowSettingActivity window = Robolectric.buildActivity(WindowSettingActivity.class, open).setup().get();

        ((CheckBox) window.findViewById(R.id.switch_window_open)).setChecked(true);
        assertEquals(FloatingService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertTrue(SharedPreferencesUtil.getInstance(app()).IsWindowOpen());

        ListView list = window.findViewById(R.id.mListView);
        // The list holds other installed packages too, so the row is found by package name.
        int game = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if (((PackageInfo) list.getItemAtPosition(i)).packageName.equals("com.example.game")) {
                game = i;
            }
        }
        shadowOf(list).performItemClick(game);
        window.findViewById(R.id.tv_ok).performClick();
        assertTrue(window.isFinishing());
        // The chosen apps are stored as a JSON array of package names.
        assertEquals("[\"com.example.game\"]", SharedPreferencesUtil.getInstance(app()).getSelectedPackageInfo());

        // Returning from the window screen refreshes the row to its on text.
        shadowOf(settings.get()).receiveResult(open, 0, null);
        assertEquals("已开启", ((TextView) settings.get().findViewById(R.id.tv_window_open)).getText().toString());
        WindowSettingActivity again = Robolectric.buildActivity(WindowSettingActivity.class).setup().get();
        ListView reopened = again.findViewById(R.id.mListView);
        // populateItems lays out the rows so getChildAt can reach the checkbox at the index found
        // on the first screen.
        shadowOf(reopened).populateItems();
        assertTrue(((CheckBox) reopened.getChildAt(game).findViewById(R.id.checkbox)).isChecked());
    }

    @Test
    public void theDotOpensThePanelThatShowsTheRecordingAndStopsIt() {
        ServiceController<FloatingService> service = floating(true);
        RecorderHudView dot = RecorderWindowManager.getRecorderHudView();
        assertNotNull(dot);

        // A down and up at the same point never pass the slop, so the dot takes it as a tap and
        // the panel opens.
        touch(dot, MotionEvent.ACTION_DOWN, 10, 10);
        touch(dot, MotionEvent.ACTION_UP, 10, 10);
        RecorderHudDetailView panel = RecorderWindowManager.getRecorderHudDetailView();
        assertNotNull(panel);
        // A second start command while the panel is open must not bring the dot back.
        service.startCommand(0, 2);
        assertNull(RecorderWindowManager.getRecorderHudView());

        panel.findViewById(R.id.tv_record).performClick();
        Intent record = shadowOf(app()).getNextStartedActivity();
        assertEquals(StartRecordActivity.class.getName(), record.getComponent().getClassName());
        // The record request carries a portrait orientation extra.
        assertEquals("port", record.getStringExtra("orientation"));

        // A time event posted on the default bus flips the panel to its second page and shows the
        // time.
        EventBus.getDefault().post(new RecordTimeEvent("00:07"));
        assertEquals(1, ((ViewFlipper) panel.findViewById(R.id.mViewFlipper)).getDisplayedChild());
        assertEquals("00:07", ((TextView) panel.findViewById(R.id.tv_time)).getText().toString());
        panel.findViewById(R.id.tv_stop).performClick();
        // Stop sends the stopRecord action to RecorderService.
        assertEquals("stopRecord", TestSupport.lastStartedService(RecorderService.class).getAction());

        // Tapping the panel's own dot closes the panel and puts the floating dot back.
        panel.findViewById(R.id.hud).performClick();
        assertNull(RecorderWindowManager.getRecorderHudDetailView());
        assertNotNull(RecorderWindowManager.getRecorderHudView());
    }

    @Test
    public void theDotDozesAtItsEdgeAndWakesOnATap() {
        floating(true);
        // Five seconds passes the dot's three-second sleep delay, so the sleeping view has
        // replaced it.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertNull(RecorderWindowManager.getRecorderHudView());
        View sleeping = RecorderWindowManager.getRecorderHudSleepView();
        // The sleeping view is shifted left of its position, toward the left edge where the dot
        // rested.
        assertTrue(sleeping.getTranslationX() < 0);

        // A tap on the sleeping view swaps the awake dot back in.
        sleeping.performClick();
        assertNull(RecorderWindowManager.getRecorderHudSleepView());
        assertNotNull(RecorderWindowManager.getRecorderHudView());
    }

    @Test
    public void withTheSettingOffNothingShowsAndTheServiceStops() {
        ServiceController<FloatingService> service = floating(false);
        assertNull(RecorderWindowManager.getRecorderHudView());
        // With the flag off the service stops itself and shows nothing.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void aDragEndingOnTheRightRestsAtTheRightEdgeAndThePanelOpensLeftwards() {
        floating(true);
        RecorderHudView dot = RecorderWindowManager.getRecorderHudView();
        WindowManager windows = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        int screenWidth = windows.getDefaultDisplay().getWidth();

        // Press at x=10, then move to 70% of the width; the dot's centre ends past the middle, so
        // on release it snaps to the screen width minus its own width.
        touch(dot, MotionEvent.ACTION_DOWN, 10, 200);
        touch(dot, MotionEvent.ACTION_MOVE, screenWidth * 0.7f, 260);
        touch(dot, MotionEvent.ACTION_UP, screenWidth * 0.7f, 260);
        assertEquals(screenWidth - RecorderHudView.viewWidth, dot.getParams().x);
        // The drag did not count as a tap, so no panel opened.
        assertNull(RecorderWindowManager.getRecorderHudDetailView());

        // After the snap a plain tap opens the panel.
        touch(dot, MotionEvent.ACTION_DOWN, 10, 10);
        touch(dot, MotionEvent.ACTION_UP, 10, 10);
        RecorderHudDetailView panel = RecorderWindowManager.getRecorderHudDetailView();
        WindowManager.LayoutParams panelParams = (WindowManager.LayoutParams) panel.getLayoutParams();
        // At the right edge the panel sits flush right and its dot is aligned to the panel's right
        // side, so the panel opens leftwards.
        assertEquals(screenWidth - RecorderHudDetailView.viewWidth, panelParams.x);
        RelativeLayout.LayoutParams hud = (RelativeLayout.LayoutParams) panel.findViewById(R.id.hud).getLayoutParams();
        assertEquals(RelativeLayout.TRUE, hud.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT]);
    }
}
