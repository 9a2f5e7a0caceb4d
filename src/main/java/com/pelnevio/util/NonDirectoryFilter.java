package com.pelnevio.util;

import java.io.File;
import java.io.FileFilter;

/**
 * Used primarily to parse out directories in a list of files.
 */
public class NonDirectoryFilter implements FileFilter {

    @Override
    public boolean accept(final File file) {
        // Rejects null, directories, and paths that do not exist at the time of the call.
        return file != null && !file.isDirectory() && file.exists();
    }
}
