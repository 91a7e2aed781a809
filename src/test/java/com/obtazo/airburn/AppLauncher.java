package com.obtazo.airburn;

import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * Starts the app on the Robolectric host: shows the first screen, then runs one command per line
 * of standard input (tap ID [ROW TEXT], type ID TEXT, menu ID, back, wait SECONDS, shot FILE.png,
 * swipe ID left|right, wifi off|on, restart) and shows the top screen after each. The pom's
 * execution "launcher" runs it in a JVM of its own (with java.io opened for native graphics) that
 * inherits the terminal's standard input and output; the aapt step writes to a log so that Maven
 * leaves standard input alone:
 * <pre>
 * mvn -q -B test-compile exec:exec@launcher -Dexec.outputFile=target/aars-and-r.log -Dairburn.media=FOLDER
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void run() throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(FileDescriptor.in), "UTF-8"));
        // Robolectric's native runtime readies its JNI constants on the first file decoded, with a
        // JNIEnv of another thread when that is a background one (the Photos thumbnails), which
        // aborts the JVM now and then ("JniConstants: Class not found"); the first is decoded here.
        File empty = File.createTempFile("first", ".png");
        BitmapFactory.decodeFile(empty.getPath());
        empty.delete();
        Screen screen = new Screen().launch();
        out.print(screen.text());
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
            out.println("> " + line.trim());
            try {
                out.print(screen.run(line));
            } catch (Exception e) {
                out.println("! " + e);
            }
        }
    }
}
