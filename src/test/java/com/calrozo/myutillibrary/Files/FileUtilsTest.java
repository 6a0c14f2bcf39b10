/*
 * Tests two FileUtils helpers in a JUnit temporary folder: getPartitionFreeSpace must give a
 * positive value for an empty directory, a file, the folder root and a path that does not exist,
 * without changing any of them, and deleteDirectoryRecursive must remove a nested tree that holds
 * a file.
 */
package com.calrozo.myutillibrary.Files;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    @Test
    public void freeSpaceOfAnExistingPathLeavesItInPlace() throws Exception {
        File emptyDir = mTemp.newFolder("empty");
        File file = mTemp.newFile("records.txt");
        assertTrue(FileUtils.getPartitionFreeSpace(emptyDir) > 0);
        assertTrue(FileUtils.getPartitionFreeSpace(file) > 0);
        assertTrue(emptyDir.isDirectory() && file.isFile());
        assertTrue(FileUtils.getPartitionFreeSpace(mTemp.getRoot()) > 0);

        // This path is never created; the call must still report space and must not create it.
        File missing = new File(mTemp.getRoot(), "missing");
        assertTrue(FileUtils.getPartitionFreeSpace(missing) > 0);
        assertFalse(missing.exists());
    }

    @Test
    public void recursiveDeleteRemovesADeepTree() throws Exception {
        // newFolder with several names builds preset/a/b/c, so the delete starts three levels
        // above the file.
        File deep = mTemp.newFolder("preset", "a", "b", "c");
        assertTrue(new File(deep, "kick.wav").createNewFile());
        assertTrue(FileUtils.deleteDirectoryRecursive(new File(mTemp.getRoot(), "preset")));
        assertFalse(new File(mTemp.getRoot(), "preset").exists());
    }
}
