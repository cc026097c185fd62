/*
 * Checks the settings screen that the main screen's right button opens. Each picker is started for
 * a result, built by the test from that request, shown with the stored value's row pressed and
 * tapped on another row; its result is handed back to the settings screen, which stores the choice
 * and updates its label. The mic switch and the bitrate labels are checked on their own.
 */
package com.tortatix.myscreen;

import static com.tortatix.myscreen.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortatix.myscreen.common.BitrateUtil;
import com.tortatix.myscreen.storage.SharedPreferencesUtil;
import com.tortatix.myscreen.ui.MainActivity;
import com.tortatix.myscreen.ui.setting.BitrateActivity;
import com.tortatix.myscreen.ui.setting.DefinitionActivity;
import com.tortatix.myscreen.ui.setting.SettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private SettingActivity settings;

    @Before
    public void setUp() {
        // Clears the app's static singletons so the preferences instance and stored settings of an
        // earlier test don't carry into this one.
        TestSupport.resetApp();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The settings screen is built from the intent this tap records, as Robolectric doesn't
        // start it itself.
        main.findViewById(R.id.right_btn).performClick();
        settings = Robolectric.buildActivity(SettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private String text(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    /**
     * Opens a picker from its settings row, taps one of its rows and hands the result back.
     */
    private Activity choose(int settingRow, Class<? extends Activity> picker, int storedRow, int choice) {
        settings.findViewById(settingRow).performClick();
        ShadowActivity.IntentForResult open = shadowOf(settings).getNextStartedActivityForResult();
        Activity screen = Robolectric.buildActivity(picker, open.intent).setup().get();
        // The row for the current setting must already be pressed when the picker opens, which
        // shows the stored value reached the picker.
        assertTrue(screen.findViewById(storedRow).isPressed());
        screen.findViewById(choice).performClick();
        // Tapping a row both sets the result and closes the picker.
        assertTrue(screen.isFinishing());
        Intent result = shadowOf(screen).getResultIntent();
        // Robolectric doesn't pass results between activities the test built, so the picker's code
        // and data are delivered to the settings screen by hand.
        shadowOf(settings).receiveResult(open.intent, shadowOf(screen).getResultCode(), result);
        return screen;
    }

    @Test
    public void aChosenDefinitionIsStoredAndShown() {
        // With nothing stored the definition label shows its default; after choosing the high row,
        // level 2 is stored and its label shown.
        assertEquals("标清", text(R.id.text_definition));
        choose(R.id.layout_definition, DefinitionActivity.class, R.id.layout_standard, R.id.layout_high);
        assertEquals(2, SharedPreferencesUtil.getInstance(app()).getDefinition());
        assertEquals("高清", text(R.id.text_definition));
    }

    @Test
    public void aChosenBitrateIsStoredAndShown() {
        // The default bitrate label is the automatic one, and the 3M row stores 3000000.
        assertEquals("自动", text(R.id.text_bitrate));
        choose(R.id.layout_bitrate, BitrateActivity.class, R.id.layout_auto, R.id.layout_3m);
        assertEquals(3000000, SharedPreferencesUtil.getInstance(app()).getBitrate());
        assertEquals("3M", text(R.id.text_bitrate));
    }

    @Test
    public void theMicSwitchFlipsAndPersists() {
        ImageView mic = settings.findViewById(R.id.switch_mac);
        // The mic starts on; one tap switches the drawable to off and stores false, and a freshly
        // built settings screen reads that stored state.
        assertEquals(R.drawable.switch_on, shadowOf(mic.getDrawable()).getCreatedFromResId());
        mic.performClick();
        assertEquals(R.drawable.switch_off, shadowOf(mic.getDrawable()).getCreatedFromResId());
        assertFalse(SharedPreferencesUtil.getInstance(app()).getMacState());
        SettingActivity reopened = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ImageView stored = reopened.findViewById(R.id.switch_mac);
        assertEquals(R.drawable.switch_off, shadowOf(stored.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void bitrateLabelsMatchThePickerRows() {
        assertEquals("500K", BitrateUtil.getBitrate(500000));
        assertEquals("800K", BitrateUtil.getBitrate(800000));
        assertEquals("1M", BitrateUtil.getBitrate(1000000));
        // 2000000 maps to the automatic label rather than a megabit label.
        assertEquals("自动", BitrateUtil.getBitrate(2000000));
        assertEquals("3M", BitrateUtil.getBitrate(3000000));
        assertEquals("5M", BitrateUtil.getBitrate(5000000));
    }
}
