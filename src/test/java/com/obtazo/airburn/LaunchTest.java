/*
 * Checks launching through Screen: a first launch shows the agreement, agreeing opens the main
 * screen, a relaunch after restart() passes through the splash screen, and cancelling the
 * agreement leaves no activity.
 */
package com.obtazo.airburn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void agreeingOpensMainAndLaterLaunchesGoThroughSplash() throws Exception {
        Screen s = new Screen().launch();
        assertEquals(ProtocolActivity.class, s.top().getClass());
        assertTrue(s.text(), s.text().contains("End User License Agreement"));
        s.tap("bt_agree");
        assertEquals(MainActivity.class, s.top().getClass());

        // The test expects the agreement to be remembered across the restart, and the splash
        // screen to give way to the main screen within a second of waiting.
        s.restart();
        assertEquals(SplashActivity.class, s.top().getClass());
        s.waitSeconds(1);
        assertEquals(MainActivity.class, s.top().getClass());
    }

    @Test
    public void cancellingTheAgreementCloses() {
        Screen s = new Screen().launch().tap("tv_cancel");
        assertNull(s.top());
    }
}
