package com.dordavia.sling.util;

import java.io.File;

/**
 * File and folder moves on local storage.
 */
public class FileUtils {

    public static void deleteFile(String path) {
        if (path != null) {
            new File(path).delete();
        }
    }

    public static void prepareDirectory(String path) {
        new File(path).mkdirs();
    }

    /** Renames the folder in place, keeping its parent: ("/a/Old", "New") gives "/a/New". */
    public static void renameDirectory(String dir, String newName) {
        File folder = new File(dir);
        if (folder.isDirectory()) {
            folder.renameTo(new File(folder.getParentFile(), newName));
        }
    }

    /** Moves the file into the sibling folder folderName, creating it: ("/a/x.txt", "Logs") gives "/a/Logs/x.txt". */
    public static void moveFileToFolder(String filePath, String folderName) {
        File file = new File(filePath);
        File folder = new File(file.getParentFile(), folderName);
        folder.mkdirs();
        file.renameTo(new File(folder, file.getName()));
    }
}
