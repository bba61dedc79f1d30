/*
 * Tests the FileManager tree of directory and file nodes. Directories are matched by name ignoring
 * case, files are keyed by disk index plus key, and findAllFile flattens the tree depth-first. The
 * tests also cover removal, merging two trees, and the JSON save and load round trip.
 */
package com.bratetix.sdk.media.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
    /**
     * Flattens the tree into "disk:key" strings in traversal order, so one list comparison checks
     * both contents and order.
     */
    private static List<String> keys(FileManager dir) {
        Vector<FileManager> files = new Vector<>();
        dir.findAllFile(files);
        List<String> keys = new ArrayList<>();
        for (FileManager file : files) keys.add(file.getDiskIndex() + ":" + file.getKey());
        return keys;
    }

    @Test
    public void treeOfDirectoriesAndFiles() {
        FileManager root = new FileManager(FileManager.DIRECTORY);
        FileManager mega = root.addDirectory("Mega");
        // Directory names match ignoring case, and addDirectory returns the existing node instead
        // of adding a duplicate.
        assertSame(mega, root.addDirectory("mega"));
        assertTrue(root.existDirectory("MEGA"));
        assertSame(mega, FileManager.findDirectory(root, "mEgA"));
        assertNull(FileManager.findDirectory(root, "other"));
        assertEquals(1, mega.addFile(0, "a"));
        assertEquals(2, mega.addFile(1, "A"));
        FileManager math = mega.addDirectory("Math");
        math.addFile(0, "b");
        // addFile returns the size of the node's list, directories included: root holds Mega and
        // c, giving 2.
        assertEquals(2, root.addFile(0, "c"));

        // The traversal is depth-first: Mega's a and A come first, then b inside Math (after them
        // in Mega's list), then root's c.
        assertEquals(List.of("0:a", "1:A", "0:b", "0:c"), keys(root));
        Vector<FileManager> fromVector = new Vector<>();
        root.findAllFile(mega.getFileList(), fromVector);
        assertEquals(3, fromVector.size());
        // getFileCount counts both "a" and "A", giving 2.
        assertEquals(2, root.getFileCount("a"));
        assertTrue(root.isChildDirectory(math));
        assertFalse(root.isChildDirectory(root));

        // Removal matches disk 0 and the key ignoring case, so 0:a goes while 1:A stays.
        root.removeFiles(0, "A");
        assertEquals(List.of("1:A", "0:b", "0:c"), keys(root));
        Vector<FileManager> remove = new Vector<>(math.getFileList());
        // Removing through root does not reach b inside Math; only math.removeFiles does, and the
        // empty Math directory remains.
        root.removeFiles(remove);
        assertEquals(3, keys(root).size());
        math.removeFiles(remove);
        assertEquals(List.of("1:A", "0:c"), keys(root));
        assertTrue(mega.existDirectory("math"));

        FileManager file = new FileManager(FileManager.FILE);
        file.setName("name");
        // setName on a FILE node has no effect, and its name stays null.
        assertNull(file.getName());
    }

    @Test
    public void mergeFoldsDirectoriesOfTheSameName() {
        FileManager source = new FileManager(FileManager.DIRECTORY);
        source.addDirectory("MEGA").addFile(0, "s1");
        source.addDirectory("New").addFile(0, "s2");
        source.addFile(0, "s3");
        FileManager target = new FileManager(FileManager.DIRECTORY);
        target.addDirectory("mega").addFile(0, "t1");

        // merge folds source's MEGA into target's mega, with target's files first. New and s3 are
        // added, giving target 3 entries.
        FileManager.merge(source, target);

        assertEquals(3, target.getFileList().size());
        assertEquals(List.of("0:t1", "0:s1"), keys(FileManager.findDirectory(target, "mega")));
        assertEquals(List.of("0:t1", "0:s1", "0:s2", "0:s3"), keys(target));
    }

    @Test
    public void saveAndLoadRoundTrip() throws Exception {
        FileManager root = new FileManager(FileManager.DIRECTORY);
        root.addFile(2, "top");
        FileManager dir = root.addDirectory("Dir");
        dir.addDirectory("Sub").addFile(1, "deep");

        JSONObject saved = new JSONObject();
        FileManager.save(saved, root);
        FileManager loaded = new FileManager(FileManager.DIRECTORY);
        loaded.load(saved.toString(), 0);
        // After load, directories come before files in the list, so deep precedes top.
        assertEquals(List.of("1:deep", "2:top"), keys(loaded));
        assertEquals("Sub", loaded.getFileList().get(0).getFileList().get(0).getName());

        // A second load replaces the earlier contents. A file without "disc" takes the index
        // passed in, so k gets 7 while x keeps 3.
        loaded.load("{\"dirs\":[{\"name\":\"D\",\"files\":[{\"key\":\"k\"}]}],\"files\":[{\"disc\":3,\"key\":\"x\"}]}", 7);
        assertEquals(List.of("7:k", "3:x"), keys(loaded));
    }
}
