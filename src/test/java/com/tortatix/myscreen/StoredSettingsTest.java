/*
 * Checks two lists the preferences helper keeps as strings joined with ##: search history and
 * saved packages.
 */
package com.tortatix.myscreen;

import static org.junit.Assert.assertEquals;

import com.tortatix.myscreen.storage.SharedPreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoredSettingsTest {
    private SharedPreferencesUtil util;

    @Before
    public void setUp() {
        TestSupport.resetApp();
        util = SharedPreferencesUtil.getInstance(TestSupport.app());
    }

    @Test
    public void searchHistoryKeepsTenNewestFirstWithoutRepeats() {
        // Eleven saves push k1 out, leaving the ten newest first; saving k5 again leaves the list
        // as it was rather than moving it to the front.
        for (int i = 1; i <= 11; i++) {
            util.saveSearchHistory("k" + i);
        }
        assertEquals("k11##k10##k9##k8##k7##k6##k5##k4##k3##k2", util.getSearchHistory());
        util.saveSearchHistory("k5");
        assertEquals("k11##k10##k9##k8##k7##k6##k5##k4##k3##k2", util.getSearchHistory());
    }

    @Test
    public void packagesJoinWithHashesOnce() {
        util.savePackage("com.a");
        util.savePackage("com.b");
        // Saving com.a a second time adds nothing and keeps it first.
        util.savePackage("com.a");
        assertEquals("com.a##com.b", util.getPackage());
    }
}
