/*
 * Checks that DirectoryFilter and NonDirectoryFilter split a folder listing: with one subfolder
 * and one file present, each filter keeps exactly one of them.
 */
package com.pelnevio.util;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileFilterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void sortsListingIntoFoldersAndFiles() throws Exception {
        final File dir = folder.newFolder("dir");
        final File file = folder.newFile("file.txt");
        assertArrayEquals(new File[] {dir}, folder.getRoot().listFiles(new DirectoryFilter()));
        assertArrayEquals(new File[] {file}, folder.getRoot().listFiles(new NonDirectoryFilter()));
    }
}
