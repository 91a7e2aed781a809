/*
 * Robolectric tests that drive the app through a Screen helper, each starting from Screen.agreed()
 * and chaining menu, tap and back calls on that one object. They cover four flows: a disc format
 * picked in settings shows on the main screen and stays marked on return; the about screen shows
 * the app version; the explore card opens a view intent; and the product pager keeps its dot
 * indicator in step with whatever adapter it holds, even after it leaves the window and is added
 * back.
 */
package com.obtazo.airburn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.obtazo.commonandroid.Utility;
import com.obtazo.uicommon.customcontroller.CyclicViewPager;
import com.obtazo.uicommon.customcontroller.DotIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void chosenDiscFormatIsKeptAndUsedByTheFullometer() {
        Screen s = Screen.agreed().menu("action_settings").tap("bluraydisc").back();
        // After back, the main screen's usage label must name the chosen format as the capacity it
        // measures against.
        assertTrue(s.text(), s.text().contains("MB used of (BD-R 25GB)"));
        s.menu("action_settings");
        // Reopening settings checks that the choice was stored and not only applied, so the 25 GB
        // option must show as selected.
        assertTrue(s.text(), s.text().contains("(x) Blu-ray (25 GB)"));
    }

    @Test
    public void aboutShowsTheVersion() {
        String version = Utility.getAppVersion(RuntimeEnvironment.getApplication());
        Screen s = Screen.agreed().menu("action_settings").tap("about");
        assertEquals(AboutActivity.class, s.top().getClass());
        // The emptiness check stops a bare "Version " from passing when the app version can't be
        // read.
        assertTrue(s.text(), !version.isEmpty() && s.text().contains("Version " + version));
    }

    @Test
    public void exploreShowsProductCardsAndOpensTheStore() {
        Screen s = Screen.agreed().menu("action_explore");
        assertTrue(s.text(), s.text().contains("[explore_card_description]"));
        s.tap("explore_card_image");
        // The last intent recorded in s.outside is taken to be the one started by the card tap.
        Intent store = s.outside.get(s.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // A store scheme or an http or https link passes, and ".+" rejects a link with nothing
        // after "://".
        assertTrue(store.getDataString(), store.getDataString().matches("(market|https?)://.+"));
    }

    /** A plain adapter of n empty pages; n can change. */
    private static class Pages extends PagerAdapter {
        /**
         * getCount reads this field on each call, so raising n and then calling
         * notifyDataSetChanged changes the page count seen by the pager.
         */
        int n;
        Pages(int n) { this.n = n; }
        @Override public int getCount() { return n; }
        /**
         * instantiateItem returns the page view itself as its key, so a key matches a view only
         * when they are the same object.
         */
        @Override public boolean isViewFromObject(View view, Object object) { return view == object; }
        @Override public Object instantiateItem(ViewGroup container, int position) {
            View page = new View(container.getContext());
            container.addView(page);
            return page;
        }
        @Override public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    @Test
    public void productPagerFollowsItsAdapterAndWindow() {
        Screen s = Screen.agreed().menu("action_explore");
        CyclicViewPager pager = s.top().findViewById(R.id.explore_pager);
        // A one-element array lets the anonymous indicator record calls; -1 means setDotNumber was
        // never called.
        final int[] dots = {-1};
        pager.setDotIndicator(new DotIndicator(s.top()) {
            @Override public void setDotNumber(int dotNumber) { dots[0] = dotNumber; }
        });
        // A plain adapter after the cyclic one: dots set at once, real indexes no longer shifted.
        Pages three = new Pages(3);
        pager.setAdapter(three);
        // The dot count must update as soon as the adapter is set, with no page change needed.
        assertEquals(3, dots[0]);
        pager.setCurrentItem(1, false);
        // With a plain adapter, index 1 is read back unchanged, so no cyclic offset is applied.
        assertEquals(1, pager.getCurrentItem());
        // Taken off the window and put back, the pager still follows its adapter's data.
        ViewGroup parent = (ViewGroup) pager.getParent();
        parent.removeView(pager);
        parent.addView(pager);
        three.n = 4;
        three.notifyDataSetChanged();
        // Only the 4 shows that the reattached pager still observes the adapter; without that
        // observer, dots would stay at 3.
        assertEquals(4, dots[0]);
    }
}
