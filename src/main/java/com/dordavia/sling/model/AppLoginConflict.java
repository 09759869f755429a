/*
 * Carries the two texts of a login refusal; with no constructor or setters, its fields are only
 * read through the getters.
 */
package com.dordavia.sling.model;

/**
 * Login refused because the account belongs to another app: its message and download link.
 */
public class AppLoginConflict {

    private String appDownloadURL;
    private String errorMessage;

    public String getAppDownloadURL() {
        return appDownloadURL;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
