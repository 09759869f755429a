/*
 * Thin wrappers over java.io.File for deleting, creating, renaming and moving files and folders,
 * plus a stream-to-file copy. The boolean results of delete, mkdirs and renameTo are ignored, so
 * only copy reports a failure, by throwing IOException.
 */
package com.dordavia.sling.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File and folder moves on local storage.
 */
public class FileUtils {

    public static void deleteFile(String path) {
        if (path != null) {
            // A null path is ignored. A missing file or a non-empty directory stays as it is,
            // without an error.
            new File(path).delete();
        }
    }

    public static void prepareDirectory(String path) {
        // Creates missing parents too, and leaves an existing folder as it is.
        new File(path).mkdirs();
    }

    /** Renames the folder in place, keeping its parent: ("/a/Old", "New") gives "/a/New". */
    public static void renameDirectory(String dir, String newName) {
        File folder = new File(dir);
        if (folder.isDirectory()) {
            // A path that is not an existing directory is skipped.
            folder.renameTo(new File(folder.getParentFile(), newName));
        }
    }

    /** Moves the file into the sibling folder folderName, creating it: ("/a/x.txt", "Logs") gives "/a/Logs/x.txt". */
    public static void moveFileToFolder(String filePath, String folderName) {
        File file = new File(filePath);
        File folder = new File(file.getParentFile(), folderName);
        // The folder is created first because renameTo does not create the target folder.
        folder.mkdirs();
        file.renameTo(new File(folder, file.getName()));
    }

    /** Writes the stream to the file, then closes it. */
    public static void copy(InputStream in, String to) throws IOException {
        // The outer finally closes the input even when opening the output file throws.
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                // Copies in 8 KB chunks. read returns -1 at the end of the stream, and only the n
                // bytes each read filled are written.
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
