/*
 * Gathers the files attached to a support email, all kept in the logs folder from StoragePaths.
 * prepare dumps the current logcat buffer into a new timestamped file. getFilesBetween then picks
 * the folder's files by modification time, and createAttachment writes the extra details as one
 * more file there. prepare and the instance methods share no state; only the folder ties them
 * together. prepare returns only after logcat has finished, so a later window that ends now takes
 * in the new dump.
 */
package com.dordavia.sling.livechat;

import com.common.framework.logging.Logger;
import com.dordavia.sling.util.StoragePaths;

import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The log files sent with a support email: the app's log saved into the logs folder, the files of
 * a time window, and a file of extra details.
 */
public class LogFileManager {

    private static final String TAG = "LogFileManager";

    /**
     * Created eagerly; the class holds no fields, so every caller shares one stateless object.
     */
    private static final LogFileManager INSTANCE = new LogFileManager();

    public static LogFileManager getInstance() {
        return INSTANCE;
    }

    /** Saves the app's current log (logcat) into the logs folder. */
    public static void prepare() {
        // Named log_<current millis>.txt, so each call writes a new file whose modification time
        // falls inside a window ending now.
        File file = new File(StoragePaths.getLogsDirectory(), "log_" + System.currentTimeMillis() + ".txt");
        try {
            // -d dumps the buffer and exits instead of following it, and -f writes it to the file.
            // waitFor blocks the calling thread until logcat ends, so the file is complete on
            // return. A failure is only logged, which leaves the file absent or partial.
            Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-f", file.getPath()}).waitFor();
        } catch (IOException | InterruptedException e) {
            Logger.log(5, TAG, "prepare: " + e);
        }
    }

    /** The files of dir last modified between from and to (an empty array when none). */
    public File[] getFilesBetween(File dir, final Date from, final Date to) {
        File[] files = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Both ends are inclusive: a file modified exactly at from or at to is kept.
                // Folders are skipped.
                return file.isFile() && file.lastModified() >= from.getTime() && file.lastModified() <= to.getTime();
            }
        });
        // listFiles gives null when dir is not a readable folder, so callers get an empty array
        // instead.
        return files == null ? new File[0] : files;
    }

    /** A text file in the logs folder with one "key: value" line per parameter; null if it cannot be written. */
    public File createAttachment(HashMap<String, Object> parameters) {
        File file = new File(StoragePaths.getLogsDirectory(), "details_" + System.currentTimeMillis() + ".txt");
        try {
            FileWriter writer = new FileWriter(file);
            try {
                for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                    // Built by string concatenation, so a null value writes the text null; the
                    // HashMap's iteration order decides the line order.
                    writer.write(entry.getKey() + ": " + entry.getValue() + "\n");
                }
            } finally {
                // Closing in finally releases the file even when a write fails; the IOException
                // still reaches the catch below.
                writer.close();
            }
            return file;
        } catch (IOException e) {
            Logger.log(6, TAG, "createAttachment: " + e);
            return null;
        }
    }
}
