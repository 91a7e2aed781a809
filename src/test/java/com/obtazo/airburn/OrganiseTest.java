/*
 * Checks the compilation screen's editing through Screen: renaming, removing and moving files, a
 * rename that clashes with a taken name, a move dialog that survives recreation, sorting by name
 * and its reversal, and a compilation that outlasts a restart until the project is deleted. Each
 * test fills the compilation directly and then launches with the agreement accepted.
 */
package com.obtazo.airburn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class OrganiseTest {
    /**
     * Creates the media files and adds them to the compilation before the first launch, so the
     * main screen opens already showing them.
     */
    private static Screen compilation(String... names) throws Exception {
        File dir = Screen.media(names);
        ArrayList<String> paths = new ArrayList<String>();
        for (String n : names) {
            // For a name like "album/z.txt", the folder dir/album is added just before the file,
            // so the folder is listed in the compilation as well as the file inside it.
            if (n.contains("/")) paths.add(new File(dir, n.substring(0, n.indexOf('/'))).getPath());
            paths.add(new File(dir, n).getPath());
        }
        ABApplication.getCompilation().addFiles(paths, null);
        return Screen.agreed();
    }

    /**
     * Returns the position of a list row in text(), where each row is written as "  - " followed
     * by its parts. A row whose first part is the name therefore contains "- name". The result is
     * -1 when the row is absent.
     */
    private static int at(Screen s, String name) {
        return s.text().indexOf("- " + name);
    }

    @Test
    public void renameRemoveAndMove() throws Exception {
        Screen s = compilation("x.mp3", "y.mp3", "album/z.txt");
        // Taps the arrow in the row showing x.mp3, then the rename button. It types the new name
        // into the dialog and confirms with android's positive button, button1.
        s.tap("arrow", "x.mp3").tap("renamebutton").type("displayname", "w.mp3").tap("button1");
        assertTrue(s.text(), s.text().contains("w.mp3") && !s.text().contains("x.mp3"));

        s.tap("arrow", "y.mp3").tap("removebutton").tap("button1");
        assertFalse(s.text(), s.text().contains("y.mp3"));

        // The first movebutton opens the move dialog. Tapping the album row picks the target, and
        // the second movebutton confirms the move.
        s.tap("arrow", "w.mp3").tap("movebutton").tap("label", "album").tap("movebutton");
        assertFalse(s.text(), s.text().contains("w.mp3"));
        s.tap("label", "album");
        assertTrue(s.text(), s.text().contains("w.mp3") && s.text().contains("z.txt"));
    }

    @Test
    public void aNameWithItsExtensionThatIsTakenIsNotGivenTwice() throws Exception {
        Screen s = compilation("x.mp3", "y.mp3");
        s.tap("arrow", "x.mp3").tap("renamebutton").type("displayname", "y.mp3").tap("button1");
        assertTrue(s.text(), s.text().contains("x.mp3"));
    }

    @Test
    public void aMoveDialogMadeAgainStillMovesItsFile() throws Exception {
        Screen s = compilation("x.mp3", "album/z.txt");
        // The dialog is rebuilt from saved state between being opened and the pick of its target.
        // The move must still reach x.mp3.
        s.tap("arrow", "x.mp3").tap("movebutton").recreate().tap("label", "album").tap("movebutton");
        assertFalse(s.text(), s.text().contains("x.mp3"));
    }

    @Test
    public void aSecondPickOfTheSameSortReversesIt() throws Exception {
        Screen s = compilation("b.mp3", "a.mp3", "c.mp3");
        // Sorting by name once must give ascending order; choosing the same sort again must
        // reverse it.
        s.menu("action_sortby").tap("text1", "Name");
        assertTrue(s.text(), at(s, "a.mp3") < at(s, "b.mp3") && at(s, "b.mp3") < at(s, "c.mp3"));
        s.menu("action_sortby").tap("text1", "Name");
        assertTrue(s.text(), at(s, "c.mp3") < at(s, "b.mp3") && at(s, "b.mp3") < at(s, "a.mp3"));
    }

    @Test
    public void compilationSurvivesARestartUntilTheProjectIsDeleted() throws Exception {
        Screen s = compilation("a.mp3", "album/z.txt");
        s.restart().waitSeconds(1);
        assertEquals(MainActivity.class, s.top().getClass());
        assertTrue(s.text(), s.text().contains("a.mp3") && s.text().contains("album"));
        s.menu("action_deleteproject").tap("button1");
        assertTrue(ABApplication.getCompilation().isEmpty());
        assertFalse(s.text(), s.text().contains("a.mp3"));
    }
}
