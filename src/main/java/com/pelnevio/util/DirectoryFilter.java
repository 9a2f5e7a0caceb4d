/*
 * Accepts a file only when it is non-null, exists and is a directory, logging each check at debug
 * level.
 */
package com.pelnevio.util;

import java.io.File;
import java.io.FileFilter;

public class DirectoryFilter implements FileFilter {

    public boolean accept(File file) {
        if (file != null) Logger.debug(this, "Checking whether file " + file.getAbsolutePath() + " is a directory");
        else Logger.debug(this, "File was null (not a directory)");
        return file != null && file.isDirectory() && file.exists();
    }

}
