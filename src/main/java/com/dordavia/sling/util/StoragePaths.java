/*
 * Builds the paths the app stores files under, creating each folder when its path is asked for, so
 * callers can write to a returned path at once. Media paths nest the type, then the direction,
 * under a Media folder in the app folder. New media names combine the type, the current time in
 * milliseconds and an extension.
 */
package com.dordavia.sling.util;

import com.dordavia.sling.UtterApp;

import java.io.File;

/**
 * Where the app keeps its files: bot content in the app's private files folder; media, logs and
 * the profile picture in the app folder (the app's external files folder, else its data folder).
 */
public class StoragePaths {

    public enum Direction { SENT, RECEIVED }

    /**
     * The constant names of this enum and Direction become folder names in getFilePath, so
     * renaming a constant changes where files are found.
     */
    public enum MediaType { AUDIO, IMAGE, VIDEO }

    public static String getBaseDirectory() {
        return UtterApp.appContext.getFilesDir().getPath();
    }

    public static String getAppFolderPath() {
        File external = UtterApp.appContext.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, and the app's data
        // path is used then.
        return external != null ? external.getPath() : UtterApp.appDataPath;
    }

    public static String getLogsDirectory() {
        return folder(getAppFolderPath() + File.separator + "Logs");
    }

    public static String getCrashLogsDirectory() {
        return folder(getAppFolderPath() + File.separator + "CrashLogs");
    }

    public static String getProfilePictureDirectory() {
        return folder(getAppFolderPath() + File.separator + "ProfilePicture");
    }

    /** The local path of a chat media file, e.g. <app folder>/Media/IMAGE/SENT/<name>. */
    public static String getFilePath(Direction direction, MediaType type, String name) {
        // Only the folder part is created, not the file. For example, (SENT, AUDIO, "a.m4a") gives
        // <app folder>/Media/AUDIO/SENT/a.m4a.
        return folder(getAppFolderPath() + File.separator + "Media" + File.separator + type + File.separator + direction)
                + File.separator + name;
    }

    /** A new, unused local path for media the user is about to record or capture. */
    public static String getMediaFilePath(Direction direction, MediaType type) {
        String extension = type == MediaType.AUDIO ? ".m4a" : type == MediaType.VIDEO ? ".mp4" : ".jpg";
        // For example, an IMAGE at time t becomes image_<t>.jpg.
        return getFilePath(direction, type, type.name().toLowerCase() + "_" + System.currentTimeMillis() + extension);
    }

    /** The bare file name of a path, with or without its extension. */
    public static String getFileName(String path, boolean withExtension) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        // Only the last dot counts, so "a.b.jpg" gives "a.b". A name without a dot is returned
        // whole either way.
        return withExtension || dot < 0 ? name : name.substring(0, dot);
    }

    /** The object name in the storage bucket for a media path: its bare file name. */
    public static String getRemoteName(String mediaPath) {
        return getFileName(mediaPath, true);
    }

    /**
     * mkdirs creates missing parents and leaves an existing folder as it is. A failure is not
     * reported, and the path is returned regardless.
     */
    private static String folder(String path) {
        new File(path).mkdirs();
        return path;
    }
}
