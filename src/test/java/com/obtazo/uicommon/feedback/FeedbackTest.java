/*
 * Feedback from the app is sent end to end to a helpdesk server, which runs as a separate JVM
 * process and stores each ticket as a numbered directory under a temporary folder. The static
 * process, port and folder are created once for the class and shared by all tests, and before each
 * test the service URL property is pointed at that port. One test follows the path from Settings
 * through the form to the stored ticket and its zipped log. The others check that invalid input is
 * refused before sending and that an unreachable server is reported while the form stays open.
 */
package com.obtazo.uicommon.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.obtazo.airburn.R;
import com.obtazo.airburn.SettingsActivity;
import com.obtazo.commonandroid.Freshdesk.FreshdeskService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

/** Feedback from Settings to the helpdesk stand-in (stubs/helpdesk), run as a subprocess. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    /**
     * Shared by all tests and destroyed in stopHelpdesk.
     */
    private static Process server;
    /**
     * The server writes each ticket here, in a directory named by its number.
     */
    private static File tickets;
    private static int port;

    @BeforeClass
    public static void startHelpdesk() throws Exception {
        // The port is free when probed but not reserved, so the server binds it shortly after.
        port = freePort();
        tickets = Files.createTempDirectory("tickets").toFile();
        // The same JVM's java launcher runs the server's single source file; stderr is merged into
        // stdout so a startup error appears as the first line and shows in the assert message.
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/helpdesk/HelpdeskServer.java", String.valueOf(port), tickets.getPath())
                .redirectErrorStream(true).start();
        // Its first line is printed once it listens.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        // readLine blocks until the server prints a line, and returns null if the process exits
        // without printing one.
        assertTrue(line, line != null && line.contains("listening"));
    }

    @AfterClass
    public static void stopHelpdesk() throws Exception {
        server.destroy();
        server.waitFor();
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(tickets.toPath())) {
            // Reverse order visits children before their parent directories, so each directory is
            // empty by the time it is deleted.
            files.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    @Before
    public void pointAtHelpdesk() {
        // Set before every test, so unreachableHelpdeskIsReportedAndScreenStays can override it
        // for itself alone.
        System.setProperty(FreshdeskService.URL_PROPERTY, "http://127.0.0.1:" + port);
    }

    @After
    public void clearHelpdesk() {
        // Cleared so the URL never leaks into other test classes in the same JVM.
        System.clearProperty(FreshdeskService.URL_PROPERTY);
    }

    @Test
    public void feedbackFromSettingsReachesHelpdeskWithZippedLog() throws Exception {
        // The feedback flow is expected to zip this file and attach it as airburn_log.zip.
        File log = new File(Environment.getExternalStorageDirectory(), "Airburn/airburn_log.txt");
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), "burn log".getBytes(StandardCharsets.UTF_8));
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        settings.findViewById(R.id.feedback).performClick();
        // In the dialog that the feedback item opens, the negative button is the one that leads to
        // the feedback form.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Running pending main-looper work lets the click's startActivity be recorded before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), intent.getComponent().getClassName());

        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
        assertTrue(text(feedback, R.id.feedback_attachment).contains("airburn_log.zip"));
        fill(feedback, "Ann", "ann@example.org", "Burn failed", "It stops at 50%.");
        feedback.findViewById(R.id.feedback_send).performClick();
        // The send runs off the main thread, and the activity finishing itself marks success.
        waitFor(feedback::isFinishing);

        // Directory "1" is the server's first ticket; the other tests never store one, so this
        // holds whatever order the tests run in.
        File stored = new File(tickets, "1");
        JSONObject ticket = new JSONObject(new String(Files.readAllBytes(new File(stored, "ticket.json").toPath()),
                StandardCharsets.UTF_8));
        assertEquals("Ann", ticket.getString("name"));
        assertEquals("ann@example.org", ticket.getString("email"));
        assertEquals("Burn failed", ticket.getString("subject"));
        assertEquals("It stops at 50%.", ticket.getString("description"));
        // The tag comes from the intent that SettingsActivity built.
        assertEquals("[\"AirBurn\"]", ticket.getJSONArray("tags").toString());
        try (ZipFile zip = new ZipFile(new File(stored, "attachments/airburn_log.zip"))) {
            assertNotNull(zip.getEntry("airburn_log.txt"));
        }
        // The toast reports the ticket number that the server assigned.
        assertEquals(feedback.getString(R.string.common_feedback_sent, "1"), ShadowToast.getTextOfLatestToast());

        // A new form opened with the same intent keeps name, email and subject from the last send
        // but starts with an empty description.
        FeedbackActivity again = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
        assertEquals("Ann", text(again, R.id.feedback_name));
        assertEquals("ann@example.org", text(again, R.id.feedback_email));
        assertEquals("Burn failed", text(again, R.id.feedback_subject));
        assertEquals("", text(again, R.id.feedback_description));
    }

    @Test
    public void formRefusesEmptyDescriptionAndMalformedEmail() throws Exception {
        // The count taken before the send proves afterwards that nothing reached the server.
        int stored = tickets.list().length;
        FeedbackActivity feedback = open();
        // "ann@example" has no dot in its domain, and a description of only spaces counts as
        // empty.
        fill(feedback, "Ann", "ann@example", "Burn failed", "  ");
        feedback.findViewById(R.id.feedback_send).performClick();
        // Waiting gives any wrongly started send time to reach the server, so the unchanged count
        // below means something.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(feedback.getString(R.string.common_feedback_error_email),
                ((EditText) feedback.findViewById(R.id.feedback_email)).getError().toString());
        assertEquals(feedback.getString(R.string.common_feedback_error_empty),
                ((EditText) feedback.findViewById(R.id.feedback_description)).getError().toString());
        // The button stays enabled so the user can correct the fields and send again.
        assertTrue(feedback.findViewById(R.id.feedback_send).isEnabled());
        assertFalse(feedback.isFinishing());
        assertEquals(stored, tickets.list().length);
    }

    @Test
    public void unreachableHelpdeskIsReportedAndScreenStays() throws Exception {
        // A port just released with nothing listening on it makes the connection fail.
        System.setProperty(FreshdeskService.URL_PROPERTY, "http://127.0.0.1:" + freePort());
        FeedbackActivity feedback = open();
        fill(feedback, "Ann", "ann@example.org", "Burn failed", "It stops.");
        feedback.findViewById(R.id.feedback_send).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // Formatting with an empty argument yields the message prefix; the error detail follows it
        // in the real message.
        assertTrue(message, message.startsWith(feedback.getString(R.string.common_feedback_failed, "")));
        assertFalse(feedback.isFinishing());
        assertTrue(feedback.findViewById(R.id.feedback_send).isEnabled());
    }

    private static FeedbackActivity open() {
        // A bare host activity shows that FeedbackManager can open the form from outside Settings.
        Activity host = Robolectric.setupActivity(Activity.class);
        ArrayList<String> tags = new ArrayList<>();
        tags.add("AirBurn");
        FeedbackManager.getInstance().showFeedbackActivity(host, tags);
        Intent intent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
    }

    private static void fill(Activity activity, String name, String email, String subject, String description) {
        ((EditText) activity.findViewById(R.id.feedback_name)).setText(name);
        ((EditText) activity.findViewById(R.id.feedback_email)).setText(email);
        ((EditText) activity.findViewById(R.id.feedback_subject)).setText(subject);
        ((EditText) activity.findViewById(R.id.feedback_description)).setText(description);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Lets the background send finish and its result reach the main thread. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            // Sleeping lets the background thread progress, and idling delivers the results it
            // posts to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static int freePort() throws Exception {
        // Port 0 makes the OS pick a free ephemeral port; the socket closes on return so the port
        // can be bound again.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
