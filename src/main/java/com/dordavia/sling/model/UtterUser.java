/*
 * Holds one user's profile in memory, built either from an id alone or from all twelve values at
 * once. The id is set only by the constructors and never changes. Name, email, contact number,
 * country code and display name have setters, so a profile can be edited in place. Presence, role,
 * status, rating, picture path and the fetched flag are fixed after construction.
 */
package com.dordavia.sling.model;

/**
 * A user (the signed-in one or a chat partner), as stored in the user table.
 */
public class UtterUser {

    private String id;
    private String fullName;
    /**
     * Presence is a plain int with no range check, so it is kept exactly as passed to the full
     * constructor.
     */
    private int presence;
    private String email;
    private String role;
    private String statusMessage;
    private String contactNo;
    private float rating;
    private boolean isProfileFetched;
    private String profilePicPath;
    private String countryISOCode;
    private String displayName;

    /**
     * Only the id is set here. Every other field keeps its default of null, 0 or false, so such a
     * user reports isProfileFetched as false.
     */
    public UtterUser(String id) {
        this.id = id;
    }

    /**
     * Parameters follow the field order. Several String parameters sit side by side, so swapping
     * two of them compiles without error.
     */
    public UtterUser(String id, String fullName, int presence, String email, String role, String statusMessage,
                     String contactNo, float rating, boolean isProfileFetched, String profilePicPath,
                     String countryISOCode, String displayName) {
        this.id = id;
        this.fullName = fullName;
        this.presence = presence;
        this.email = email;
        this.role = role;
        this.statusMessage = statusMessage;
        this.contactNo = contactNo;
        this.rating = rating;
        this.isProfileFetched = isProfileFetched;
        this.profilePicPath = profilePicPath;
        this.countryISOCode = countryISOCode;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public int getPresence() {
        return presence;
    }

    /**
     * Accessor names differ from the field names (email, role, profilePicPath), so search by the
     * accessor when tracing where a value is read.
     */
    public String getUserEmail() {
        return email;
    }

    public void setUserEmail(String email) {
        this.email = email;
    }

    public String getUserRole() {
        return role;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public String getContactNo() {
        return contactNo;
    }

    public void setContactNo(String contactNo) {
        this.contactNo = contactNo;
    }

    public float getRating() {
        return rating;
    }

    public boolean isProfileFetched() {
        return isProfileFetched;
    }

    public String getProfilePhotoPath() {
        return profilePicPath;
    }

    public String getCountryISOCode() {
        return countryISOCode;
    }

    public void setCountryISOCode(String countryISOCode) {
        this.countryISOCode = countryISOCode;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
