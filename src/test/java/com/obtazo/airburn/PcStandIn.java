package com.obtazo.airburn;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The PC stand-in (stubs/pc-server/PcServer.java) as a subprocess on free loopback ports, with its
 * own disc and staging folders; the SSDP search targets (cybergarage.ssdp.targets) name every
 * stand-in started since the last {@link #stopAll}.
 */
public class PcStandIn {
    private static final List<PcStandIn> running = new ArrayList<PcStandIn>();

    public final File disc, staging;
    public final String passcode;
    public final int ssdpPort;
    private final Process process;
    private final List<String> lines = new ArrayList<String>();

    /**
     * Starts a stand-in with that friendly name and extra options; returns once it is READY.
     */
    public static PcStandIn start(String name, String... options) throws Exception {
        PcStandIn pc = new PcStandIn(name, options);
        running.add(pc);
        StringBuilder targets = new StringBuilder();
        for (PcStandIn p : running) targets.append(targets.length() > 0 ? "," : "").append("127.0.0.1:").append(p.ssdpPort);
        System.setProperty("cybergarage.ssdp.targets", targets.toString());
        return pc;
    }

    public static void stopAll() {
        for (PcStandIn p : running) p.stop();
        running.clear();
    }

    private PcStandIn(String name, String... options) throws Exception {
        disc = Files.createTempDirectory("disc").toFile();
        staging = Files.createTempDirectory("staging").toFile();
        List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "stubs/pc-server/PcServer.java", "--ssdp-port", "0", "--http-port", "0", "--tcp-port", "0",
                "--name", name, "--disc", disc.getPath(), "--staging", staging.getPath()));
        cmd.addAll(Arrays.asList(options));
        process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"))) {
                for (String line; (line = in.readLine()) != null; ) {
                    synchronized (lines) {
                        lines.add(line);
                        lines.notifyAll();
                    }
                }
            } catch (IOException ignored) {
            }
        }).start();
        Matcher m = Pattern.compile("READY ssdp=(\\d+) http=\\d+ tcp=\\d+ passcode=(\\S+)").matcher(waitFor("READY", 60));
        if (!m.find()) throw new IllegalStateException("no READY line");
        ssdpPort = Integer.parseInt(m.group(1));
        passcode = m.group(2);
    }

    /** Waits for a logged line holding text and takes it with the lines before it. */
    public String waitFor(String text, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        synchronized (lines) {
            while (true) {
                for (int i = 0; i < lines.size(); i++) {
                    if (lines.get(i).contains(text)) {
                        String line = lines.get(i);
                        lines.subList(0, i + 1).clear();
                        return line;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) throw new AssertionError("stand-in logged no " + text);
                lines.wait(Math.min(left, 200));
            }
        }
    }

    /** Whether a line holding text has been logged since the last one taken. */
    public boolean logged(String text) {
        synchronized (lines) {
            for (String l : lines) if (l.contains(text)) return true;
            return false;
        }
    }

    public void stop() {
        process.destroyForcibly();
        try {
            process.waitFor();
        } catch (InterruptedException ignored) {
        }
    }

    /** The PC hangs: the process stops (SIGSTOP) with its sockets open. */
    public void hang() throws Exception {
        new ProcessBuilder("sh", "-c", "kill -STOP " + process.pid()).start().waitFor();
    }
}
