/*
 * Checks the compilation's rules without the UI, plus the message helpers and the disc-size text.
 * Folders listed alongside their files must nest, and repeated names must get a numeric suffix. A
 * folder must not move into its own subfolder. JSON commands must be built and file lists parsed
 * with bad entries dropped. The fullness text must switch units at 1024 MB.
 */
package com.obtazo.airburn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Renders a folder as its children's display names in order, each followed by a space. Each
     * subfolder's contents follow it in braces: album holding sub holding b.mp3 gives "album { sub
     * { b.mp3 } } ".
     */
    private static String tree(Compilation.FolderNode folder) {
        StringBuilder sb = new StringBuilder();
        for (Compilation.FileNode n : folder.files) {
            sb.append(n.displayName).append(' ');
            if (n instanceof Compilation.FolderNode) sb.append("{ ").append(tree((Compilation.FolderNode) n)).append("} ");
        }
        return sb.toString();
    }

    @Test
    public void listedFoldersNestTheirChildrenAndRepeatedNamesAreNumbered() throws Exception {
        File d = Screen.media("album/sub/b.mp3", "album/a.mp3", "a.mp3", "x/a.mp3", "y/a.mp3", "z/a", "w/a");
        Compilation c = ABApplication.getCompilation();
        List<String> paths = new ArrayList<String>();
        // Files come before their parent folders here, so nesting must not depend on the order the
        // paths are given in.
        for (String p : Arrays.asList("album/sub/b.mp3", "album/sub", "album", "album/a.mp3", "a.mp3", "x/a.mp3", "y/a.mp3", "z/a", "w/a")) {
            paths.add(new File(d, p).getPath());
        }
        c.addFiles(new ArrayList<String>(paths), null);
        // Repeated names get -1, -2 before the extension (a.mp3, a-1.mp3, a-2.mp3). Names without
        // an extension get the suffix at the end (a, a-1). The album's own a.mp3 keeps its name,
        // since it is in another folder.
        assertEquals("album { sub { b.mp3 } a.mp3 } a.mp3 a-1.mp3 a-2.mp3 a a-1 ", tree(c.getRootFolder()));
        assertEquals(7, c.getRootFolder().number);
    }

    @Test
    public void aFolderIsNotMovedIntoItsOwnSubfolder() throws Exception {
        File d = Screen.media("album/sub/b.mp3");
        Compilation c = ABApplication.getCompilation();
        c.addFiles(new ArrayList<String>(Arrays.asList(d + "/album", d + "/album/sub", d + "/album/sub/b.mp3")), null);
        Compilation.FolderNode album = (Compilation.FolderNode) c.getRootFolder().files.get(0);
        // Asks to move album into sub, its own child; the expected tree is unchanged.
        c.moveFile(album, (Compilation.FolderNode) album.files.get(0));
        assertEquals("album { sub { b.mp3 } } ", tree(c.getRootFolder()));
    }

    @Test
    public void messagesAreBuiltAndFileListsParsed() throws Exception {
        assertEquals("{\"cmd\":\"burn\",\"id\":\"7\",\"size\":\"4700000000\"}", Messages.getJsonBurn(7, 4700000000L));
        assertEquals(3, new JSONObject(Messages.getJsonErase(7, 3)).getInt("control"));
        assertEquals("/a b", new JSONObject(Messages.getJsonList(8, "/a b")).getString("path"));

        // An entry with size -1 becomes a folder. The object without a path and the bare number 2
        // are dropped, which leaves 2 entries.
        List<Compilation.FileNode> files = Messages.getListFromJson(
                "{\"files\":[{\"path\":\"/d\",\"size\":-1},{\"path\":\"/f\",\"size\":5,\"checksum\":\"ab\"},{\"size\":1},2]}");
        assertEquals(2, files.size());
        assertTrue(files.get(0) instanceof Compilation.FolderNode);
        assertEquals("/f", files.get(1).displayName);
        assertEquals(5, files.get(1).fileSize);
        assertEquals("ab", files.get(1).checksum);
        // A top-level JSON array rather than an object yields an empty list.
        assertEquals(0, Messages.getListFromJson("[1]").size());
    }

    @Test
    public void fullometerSwitchesToGigabytesAt1024Megabytes() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        String cd = main.getDiscTypeString(DiscFormatType.CD);
        // 1023.9 MB is still shown in MB. 1536 MB crosses 1024 MB and becomes 1536 / 1024 = 1.5
        // GB.
        assertEquals("2 files, 1023.9 MB used of (CD 701MB)", Util.getFullometerString(cd, 2, 1023.9));
        assertEquals("3 files, 1.5 GB used of (CD 701MB)", Util.getFullometerString(cd, 3, 1536));
        // The Blu-ray DL type, sent through value() and valueOf(), must still map to
        // Util.bddl_size.
        assertEquals(Util.bddl_size, DiscFormatType.maxSizeOf(DiscFormatType.valueOf(DiscFormatType.BLURAYDL.value())));
    }
}
