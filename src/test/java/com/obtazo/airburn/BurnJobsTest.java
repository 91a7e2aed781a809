package com.obtazo.airburn;

import static com.obtazo.airburn.DeviceHostApplication.wifi;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obtazo.airborne.client.IABClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;

/**
 * The burn jobs from the app's screens against the PC stand-in (stubs/pc-server).
 */
@RunWith(RobolectricTestRunner.class)
public class BurnJobsTest {
    @After
    public void stopStandIns() {
        PcStandIn.stopAll();
    }

    /** A compilation of these media files (names may hold one folder level); returns the media folder. */
    private static File compilation(int bigSize, String... names) throws Exception {
        File media = Screen.media(names);
        ArrayList<String> paths = new ArrayList<String>();
        for (String n : names) {
            File f = new File(media, n);
            // A file in a subfolder adds that folder once, before the file. For "album/a.mp3",
            // "album/b.mp3", "c.mp3" the list becomes album, album/a.mp3, album/b.mp3, c.mp3.
            if (!paths.contains(f.getParent()) && !f.getParentFile().equals(media)) paths.add(f.getParent());
            paths.add(f.getPath());
        }
        if (bigSize > 0) {
            byte[] data = new byte[bigSize];
            // The fixed seed 7 gives big.mp3 the same bytes on every run. A bigSize of 0 leaves
            // the file out.
            new Random(7).nextBytes(data);
            Files.write(new File(media, "big.mp3").toPath(), data);
            paths.add(new File(media, "big.mp3").getPath());
        }
        ABApplication.getCompilation().addFiles(paths, null);
        return media;
    }

    /** From the compilation screen to the burn screen with this passcode, until the stand-in is listed. */
    private static Screen burnScreen(String passcode, String row) throws Exception {
        // Types the passcode into the dialog, confirms it with button1, then waits up to 30 s for
        // the PC's row.
        Screen s = Screen.agreed().tap("burnbutton").type("passcode", passcode).tap("button1");
        return until(s, row, 30);
    }

    private static Screen until(Screen s, String text, int seconds) throws Exception {
        return until(s, text, true, seconds);
    }

    private static Screen until(Screen s, String text, boolean shown, int seconds) throws Exception {
        // Polls every 0.1 s, up to seconds * 10 rounds, until the text is present or absent as
        // shown asks, then asserts with the whole screen text in the message.
        for (int i = 0; i < seconds * 10 && s.text().contains(text) != shown; i++) s.waitSeconds(0.1);
        assertEquals(text + " on\n" + s.text(), shown, s.text().contains(text));
        return s;
    }

    /** A new blank disc in the PC's drive. */
    private static void blank(File disc) {
        // Deletes only the files directly in the disc folder. File.delete does not remove a folder
        // that still holds files.
        for (File f : disc.listFiles()) f.delete();
    }

    /** Waits for the stand-in to log text while the app's main thread runs. */
    private static void await(Screen s, PcStandIn pc, String text, int seconds) throws Exception {
        // Screen.waitSeconds lets the main thread run while the log is polled. The final waitFor
        // with 1 fails the test if the text never appeared.
        for (int i = 0; i < seconds * 10 && !pc.logged(text); i++) s.waitSeconds(0.1);
        pc.waitFor(text, 1);
    }

    private static void assertSameTree(File expected, File actual) throws Exception {
        String[] names = expected.list();
        // Equal entry counts at each level mean an extra file on the disc, such as old.txt, fails
        // the test.
        assertEquals(actual.getPath(), names.length, actual.list().length);
        for (String n : names) {
            File e = new File(expected, n), a = new File(actual, n);
            if (e.isDirectory()) assertSameTree(e, a);
            else assertArrayEquals(n, Files.readAllBytes(e.toPath()), Files.readAllBytes(a.toPath()));
        }
    }

    @Test
    public void discoverAndConnect() throws Exception {
        PcStandIn one = PcStandIn.start("Desktop/PC one");
        PcStandIn.start("Laptop/PC two");
        compilation(0, "c.mp3");
        Screen s = burnScreen("wrong", "PC one");
        until(s, "PC two", 10).tap("server_title", "PC one");
        await(s, one, "AUTH FAIL", 20);
        // The client tries four times, 30 s in all, before it reports the error; the list is back.
        until(s, "Connecting to the PC", false, 60);
        assertTrue(s.text(), s.text().contains("PC one") && s.text().contains("PC two"));
        // A failed login never opens the control channel.
        assertFalse(one.logged("CHANNEL OPEN"));

        s.back().tap("burnbutton");
        // The passcode dialog comes back holding the last passcode typed.
        assertTrue(s.text(), s.text().contains("<wrong>"));
        s.type("passcode", one.passcode).tap("button1");
        until(s, "PC two", 20).tap("server_title", "PC one");
        // The connected screen shows the PC's address and name once the login succeeds.
        until(s, "[server_ip] 127.0.0.1", 20);
        assertTrue(s.text(), s.text().contains("[server_name] PC one"));
        await(s, one, "CHANNEL OPEN", 5);
    }

    @Test
    public void transferAndBurn() throws Exception {
        PcStandIn pc = PcStandIn.start("Desktop/PC stand-in", "--delay", "300");
        File media = compilation(300000, "album/a.mp3", "album/b.mp3", "c.mp3");
        Screen s = burnScreen(pc.passcode, "PC stand-in").tap("server_title", "PC stand-in");
        until(s, "[server_ip] 127.0.0.1", 20);
        // The fullometer's size with the bytes sent so far, below the burn image.
        String total = String.format("MB/%1$.2fMB", (double) ABApplication.getCompilation().getRootFolder().fileSize / 1024 / 1024);
        TextView sent = (TextView) s.top().findViewById(R.id.transferFile);
        // Polls up to 20 s until the field ends with the total. The match then requires the sent
        // part to have two decimals, as in "0.15" followed by the total.
        for (int i = 0; i < 200 && !sent.getText().toString().endsWith(total); i++) s.waitSeconds(0.1);
        assertTrue(sent.getText() + " for " + total, sent.getText().toString().matches("\\d+\\.\\d\\d" + total));
        until(s, "The disc is ready.", 60);
        assertSameTree(media, pc.disc);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // A finished job leaves exactly one notification.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        await(s, pc, "REPLY {\"ret\":\"remove\"", 10);
        // After the PC replies to remove, its staging folder is empty.
        assertEquals(0, pc.staging.list().length);
    }

    @Test
    public void pcRepliesToInfoBeforeTheMainThreadGoesOn() throws Exception {
        final PcStandIn pc = PcStandIn.start("Desktop/PC stand-in");
        File media = compilation(0, "album/a.mp3", "c.mp3");
        Screen s = burnScreen(pc.passcode, "PC stand-in");
        // Registered after the app's own receiver, so the main thread stands still from the moment
        // the connected status has sent info until the PC has replied.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unregistering itself at once means only the first connect broadcast blocks.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                try {
                    pc.waitFor("REPLY {\"ret\":\"info\"", 10);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }, new IntentFilter(IABClient.NOTIFY_ON_CONNECT));
        s.tap("server_title", "PC stand-in");
        until(s, "The disc is ready.", 60);
        assertSameTree(media, pc.disc);
    }

    @Test
    public void cancelTransferAndCancelBurn() throws Exception {
        PcStandIn pc = PcStandIn.start("Desktop/PC stand-in", "--delay", "100");
        // 3,000,000 bytes at a delay of 100 keep the transfer running when back is pressed.
        compilation(3000000, "c.mp3");
        Screen s = burnScreen(pc.passcode, "PC stand-in").tap("server_title", "PC stand-in");
        await(s, pc, "name=big.mp3", 30);
        s.waitSeconds(0.5).back();
        await(s, pc, "DROPPED", 30);
        // The dropped transfer leaves no partial big.mp3 in staging.
        assertFalse(new File(pc.staging, "big.mp3").exists());

        until(s, "PC stand-in", 20).tap("server_title", "PC stand-in");
        until(s, "Burning the disc", 60).tap("img_cancelburning");
        until(s, "Burning was canceled.", 20);
        await(s, pc, "BURN canceled", 5);
        // The canceled burn leaves big.mp3 on the disc shorter than the full 3,000,000 bytes.
        assertTrue(new File(pc.disc, "big.mp3").length() < 3000000);
    }

    @Test
    public void notEmptyDiscAsksToErase() throws Exception {
        PcStandIn pc = PcStandIn.start("Desktop/PC stand-in");
        // A one-byte old.txt makes the disc not empty.
        Files.write(new File(pc.disc, "old.txt").toPath(), new byte[] {1});
        File media = compilation(0, "c.mp3");
        Screen s = burnScreen(pc.passcode, "PC stand-in").tap("server_title", "PC stand-in");
        // button1 erases, so the disc ends with exactly the media tree.
        until(s, "The disc is not empty", 30).tap("button1");
        until(s, "The disc is ready.", 30);
        assertSameTree(media, pc.disc);

        s.back().tap("burnbutton");
        // button2 declines, and the disc keeps the previous burn unchanged.
        until(s, "The disc is not empty", 30).tap("button2");
        until(s, "The disc was not erased.", 30);
        assertSameTree(media, pc.disc);
    }

    @Test
    public void eraseQuestionOnceWhileAnotherPcAppears() throws Exception {
        PcStandIn pc = PcStandIn.start("Desktop/PC one", "--max-age", "4");
        Files.write(new File(pc.disc, "old.txt").toPath(), new byte[] {1});
        File media = compilation(0, "c.mp3");
        Screen s = burnScreen(pc.passcode, "PC one").tap("server_title", "PC one");
        until(s, "The disc is not empty", 30);
        // Another PC found while the question is up redraws the screen beneath it.
        PcStandIn two = PcStandIn.start("Laptop/PC two");
        await(s, two, "SOAP GetConfiguration", 20);
        s.waitSeconds(1).tap("button1");
        until(s, "The disc is ready.", 30);
        // After the answer, the question is not shown again, though the screen was redrawn while
        // it was up.
        assertFalse(s.text(), s.text().contains("The disc is not empty"));
        assertSameTree(media, pc.disc);
    }

    @Test
    public void resetWifiAndStandInGone() throws Exception {
        PcStandIn pc = PcStandIn.start("Desktop/PC stand-in", "--max-age", "4");
        compilation(0, "c.mp3");
        Screen s = burnScreen(pc.passcode, "PC stand-in").tap("server_title", "PC stand-in");
        // Resetting the connection in settings closes the channel and clears the stored server id
        // to -1.
        until(s, "The disc is ready.", 30).back().menu("action_settings").tap("resetconnecttion");
        await(s, pc, "CHANNEL CLOSED", 10);
        assertEquals(-1, Setting.getServerId());

        // Blanking the disc lets the next burn go on without the erase question.
        blank(pc.disc);
        s.back().tap("burnbutton").tap("button1");
        until(s, "PC stand-in", 20).tap("server_title", "PC stand-in");
        until(s, "The disc is ready.", 30);
        blank(pc.disc);
        // Switching Wi-Fi off closes the channel, and the PC leaves the list within 10 s.
        wifi(false);
        await(s, pc, "CHANNEL CLOSED", 10);
        until(s, "PC stand-in", false, 10);
        // Wi-Fi back: the PC is found again and, as the last one used, connected again.
        wifi(true);
        await(s, pc, "CHANNEL OPEN", 30);
        until(s, "The disc is ready.", 30);

        pc.stop();
        // Once the PC stops, its address goes first while its row still shows, and then the row
        // goes too.
        until(s, "[server_ip]", false, 20);
        assertTrue(s.text(), s.text().contains("PC stand-in"));
        until(s, "PC stand-in", false, 20);
    }

    @Test
    public void noPasscodeEndsAtTheList() throws Exception {
        PcStandIn pc = PcStandIn.start("Desktop/PC stand-in");
        compilation(0, "c.mp3");
        Screen s = until(Screen.agreed().tap("burnbutton").tap("button2"), "PC stand-in", 30).tap("server_title", "PC stand-in");
        await(s, pc, "AUTH START", 20);
        until(s, "Connecting to the PC", false, 60);
        assertTrue(s.text(), s.text().contains("PC stand-in"));
        assertFalse(pc.logged("CHANNEL OPEN"));
    }

    @Test
    public void hungPcIsLeftAndAnotherBurns() throws Exception {
        hungPcIsLeftAndAnotherBurns(false);
    }

    @Test
    public void pcHungBeforeTheTransferRequestIsLeftAndAnotherBurns() throws Exception {
        hungPcIsLeftAndAnotherBurns(true);
    }

    /** The first PC hangs after its first data blocks, or before it answers the transfer request. */
    private static void hungPcIsLeftAndAnotherBurns(boolean beforeRequest) throws Exception {
        // Both PCs share passcode 1234, so the one passcode typed serves the second PC as well.
        PcStandIn hung = PcStandIn.start("Desktop/PC one", "--passcode", "1234", "--delay", "20");
        PcStandIn two = PcStandIn.start("Laptop/PC two", "--passcode", "1234");
        File media = compilation(40000000, "c.mp3");
        Screen s = until(burnScreen("1234", "PC one"), "PC two", 20).tap("server_title", "PC one");
        if (beforeRequest) {
            // The main thread stands still from "Connected" on, so the app reads the PC's info
            // reply, and sends the transfer request, only once the PC hangs.
            until(s, "Connected", 30);
            hung.waitFor("REPLY {\"ret\":\"info\"", 10);
        } else {
            await(s, hung, "name=big.mp3", 30);
        }
        hung.hang();
        // Going back leaves the hung PC. The second PC then gets the whole compilation.
        s.waitSeconds(2).back();
        until(s, "[server_ip]", false, 20).tap("server_title", "PC two");
        until(s, "The disc is ready.", 60);
        assertSameTree(media, two.disc);
    }

    @Test
    public void restartedPcConnects() throws Exception {
        PcStandIn pc = PcStandIn.start("Desktop/PC stand-in", "--passcode", "1234", "--max-age", "20");
        File media = compilation(0, "c.mp3");
        Screen s = burnScreen("1234", "PC stand-in");
        // Stopped after the PC is listed, so the app still holds the old entry when the same PC
        // comes back.
        pc.stop();
        // The same PC (same UDN) again on new ports: its next search answer gives a new LOCATION.
        PcStandIn again = PcStandIn.start("Desktop/PC stand-in", "--passcode", "1234", "--max-age", "20");
        // The app fetches the service description from the new instance, so it uses the new
        // location before the tap.
        await(s, again, "HTTP GET /ABControl/scpd.xml", 30);
        s.waitSeconds(0.5).tap("server_title", "PC stand-in");
        until(s, "The disc is ready.", 30);
        assertSameTree(media, again.disc);
    }
}
