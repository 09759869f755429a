/*
 * Holds three read-only strings with no setters, so they stay null until set by reflection.
 * Nothing here joins a folder prefix to the bucket name or adds a separator between them.
 */
package com.dordavia.sling.model;

/**
 * The remote configuration of the media storage bucket (storageConfiguration node).
 */
public class UtterStorageConfiguration {

    private String storageBucket;
    private String mediaFolder;
    private String profilePictureFolder;

    public String getStorageBucket() {
        return storageBucket;
    }

    /** Key prefix of chat media in the bucket. */
    public String getMediaFolder() {
        return mediaFolder;
    }

    /** Key prefix of profile pictures in the bucket. */
    public String getProfilePictureFolder() {
        return profilePictureFolder;
    }
}
