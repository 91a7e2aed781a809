package com.obtazo.airburn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.obtazo.commonandroid.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void chosenDiscFormatIsKeptAndUsedByTheFullometer() {
        Screen s = Screen.agreed().menu("action_settings").tap("bluraydisc").back();
        assertTrue(s.text(), s.text().contains("MB used of (BD-R 25GB)"));
        s.menu("action_settings");
        assertTrue(s.text(), s.text().contains("(x) Blu-ray (25 GB)"));
    }

    @Test
    public void aboutShowsTheVersion() {
        String version = Utility.getAppVersion(RuntimeEnvironment.getApplication());
        Screen s = Screen.agreed().menu("action_settings").tap("about");
        assertEquals(AboutActivity.class, s.top().getClass());
        assertTrue(s.text(), !version.isEmpty() && s.text().contains("Version " + version));
    }

    @Test
    public void exploreShowsProductCardsAndOpensTheStore() {
        Screen s = Screen.agreed().menu("action_explore");
        assertTrue(s.text(), s.text().contains("[explore_card_description]"));
        s.tap("explore_card_image");
        Intent store = s.outside.get(s.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString(), store.getDataString().matches("(market|https?)://.+"));
    }
}
