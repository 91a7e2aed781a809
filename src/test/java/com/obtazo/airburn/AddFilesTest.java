/*
 * Drives the add-files screen with the Screen helper under Robolectric and checks what lands in
 * the app's compilation: which folder a selection goes into, the selection count, the question on
 * discarding, the image preview's toggle, and that reused row views keep the state of the row they
 * were bound to last. Screen.media creates media files and returns their folder.
 * ABApplication.getCompilation() is filled with addFiles before a screen opens, so the list can
 * show what the compilation already holds.
 */
package com.obtazo.airburn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AddFilesTest {
    /**
     * Collects the display names of the folder's direct entries only.
     */
    private static List<String> names(Compilation.FolderNode folder) {
        List<String> names = new ArrayList<String>();
        for (Compilation.FileNode n : folder.files) names.add(n.displayName);
        return names;
    }

    @Test
    public void selectionGoesIntoTheFolderTheScreenWasOpenedFor() throws Exception {
        File album = Screen.media("album/x.txt");
        Screen.media("a.mp3", "b.mp3", "sub/a.mp3", "c.jpg");
        // Adding the album folder with its file makes it the first entry of the root folder, which
        // the screen then opens before the add-files menu.
        ABApplication.getCompilation().addFiles(new ArrayList<String>(Arrays.asList(
                album + "/album", album + "/album/x.txt")), null);
        Screen s = Screen.agreed().tap("label", "album").menu("action_addfiles");
        String list = s.text();
        // c.jpg exists in the media folder but is not among the rows listed here.
        assertTrue(list, list.contains("a.mp3") && list.contains("b.mp3") && !list.contains("c.jpg"));

        s.tap("check", "b.mp3");
        assertTrue(s.text(), s.text().contains("1 selected"));
        // Select all picks a.mp3, b.mp3 and sub/a.mp3, three in all, whatever was checked before.
        s.tap("select_all");
        assertTrue(s.text(), s.text().contains("3 selected"));
        s.tap("done");
        Compilation.FolderNode folder = (Compilation.FolderNode) ABApplication.getCompilation().getRootFolder().files.get(0);
        // Both a.mp3 files go into the album folder, so the second one is named a-1.mp3, next to
        // x.txt, which was already there.
        assertTrue(names(folder).toString(), names(folder).containsAll(Arrays.asList("x.txt", "a.mp3", "a-1.mp3", "b.mp3")));
        assertTrue(s.text(), s.text().contains("a-1.mp3"));
    }

    @Test
    public void listedRowsLeaveNoIdleThreadsBehind() throws Exception {
        Screen.media("a.mp3", "b.mp3", "c.mp3");
        Screen s = Screen.agreed();
        // Threads that exist before the list opens are left out. Any new thread still alive after
        // 0.5 s whose name starts with "pool-" (the executors' default naming) counts as left
        // behind.
        List<Thread> before = new ArrayList<Thread>(Thread.getAllStackTraces().keySet());
        s.tap("addbuttonLayout").waitSeconds(0.5);
        List<String> left = new ArrayList<String>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && t.getName().startsWith("pool-")) left.add(t.getName());
        }
        assertTrue(s.text() + left, s.text().contains("c.mp3") && left.isEmpty());
    }

    @Test
    public void cancellingASelectionAsksFirst() throws Exception {
        Screen.media("a.mp3");
        // Going back with one file checked must ask before the selection is dropped.
        Screen s = Screen.agreed().tap("addbuttonLayout").tap("check", "a.mp3").back();
        assertTrue(s.text(), s.text().contains("Discard the files you have selected?"));
        // Confirming the discard returns to the compilation screen, and nothing is added.
        s.tap("button1");
        assertTrue(s.text(), s.text().contains("[addbuttonLayout]"));
        assertTrue(ABApplication.getCompilation().isEmpty());
    }

    @Test
    public void imagePreviewTogglesTheSelectionBack() throws Exception {
        Screen.media("c.jpg");
        // The Photos root is chosen so that c.jpg is listed.
        Screen s = Screen.agreed().tap("addbuttonLayout").tap("rootspinner").tap("itemheader", "Photos");
        s.tap("label", "c.jpg");
        assertEquals(ImagePreviewActivity.class, s.top().getClass());
        assertTrue(s.text(), s.text().contains("( )"));
        // Tapping the preview image checks the file, and going back carries that state to the list
        // row and the selection count.
        s.tap("preview_image");
        assertTrue(s.text(), s.text().contains("(x)"));
        s.back();
        assertTrue(s.text(), s.text().contains("1 selected"));
        assertTrue(s.text(), s.text().contains("c.jpg | 5 B | (x)"));
    }

    @Test
    public void aReboundRowKeepsItsOwnIcon() throws Exception {
        File d = Screen.media("c.jpg", "album/a.mp3");
        ABApplication.getCompilation().addFiles(new ArrayList<String>(Arrays.asList(d + "/c.jpg", d + "/album")), null);
        Compilation.FileNode picture = null, folder = null;
        for (Compilation.FileNode n : ABApplication.getCompilation().getRootFolder().files) {
            if (n instanceof Compilation.FolderNode) folder = n;
            else picture = n;
        }
        ImageView icon = new ImageView(RuntimeEnvironment.getApplication());
        // The picture's decode is held back while the list flings, and the row is bound to the folder.
        FileUtil.imageLoader.setPauseWork(true);
        FileUtil.setIconAsync(picture, icon);
        FileUtil.setIconAsync(folder, icon);
        FileUtil.imageLoader.setPauseWork(false);
        new Screen().waitSeconds(1);
        // The row ends with the folder icon, so the picture's decode, which finishes later, does
        // not overwrite the icon of the row bound last.
        assertEquals(R.drawable.files_folder, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aReboundCheckboxKeepsItsOwnRowsEnabledState() throws Exception {
        File d = Screen.media("a.mp3", "b.mp3");
        ABApplication.getCompilation().addFiles(new ArrayList<String>(Arrays.asList(d + "/a.mp3")), null);
        FileEntry added = new FileEntry(RuntimeEnvironment.getApplication(), new File(d, "a.mp3"));
        FileEntry free = new FileEntry(RuntimeEnvironment.getApplication(), new File(d, "b.mp3"));
        ThreeStateCheckBox box = new ThreeStateCheckBox(RuntimeEnvironment.getApplication());
        ArrayList<String> picks = new ArrayList<String>();
        box.setTag(free);
        // The free row's check is allowed to finish first, so the box starts from its state.
        free.setCheckStateAsync(box, picks);
        new Screen().waitSeconds(0.5);
        // The added file's row starts its check, and the box is bound to the other row before it ends.
        box.setTag(added);
        added.setCheckStateAsync(box, picks);
        box.setTag(free);
        free.setCheckStateAsync(box, picks);
        new Screen().waitSeconds(0.5);
        // The box must end enabled, as fits b.mp3, which is not in the compilation, and not
        // disabled as fits the added a.mp3.
        assertTrue(picks.toString(), box.isEnabled());
    }
}
