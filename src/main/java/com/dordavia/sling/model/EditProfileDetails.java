/*
 * Carries the six profile fields sent in an edit. There are getters for all but userName, which
 * only goes out in the body and in toString.
 */
package com.dordavia.sling.model;

/**
 * Body of the profile edit; the fields are copied to the self user when the server accepts it.
 */
public class EditProfileDetails {

    private String userName;
    private String fullName;
    private String displayName;
    private String email;
    private String contactNo;
    private String countryISOCode;

    public EditProfileDetails(String userName, String fullName, String displayName, String email, String contactNo, String countryISOCode) {
        this.userName = userName;
        this.fullName = fullName;
        this.displayName = displayName;
        this.email = email;
        this.contactNo = contactNo;
        this.countryISOCode = countryISOCode;
    }

    public String getFullName() {
        return fullName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getContactNo() {
        return contactNo;
    }

    public String getCountryISOCode() {
        return countryISOCode;
    }

    @Override
    public String toString() {
        // Example: userName u1, contactNo 555, countryISOCode BD and the rest null print as "u1,
        // null, null, null, 555, BD".
        return userName + ", " + fullName + ", " + displayName + ", " + email + ", " + contactNo + ", " + countryISOCode;
    }
}
