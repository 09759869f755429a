/*
 * Exposes the reply's fields through getters only; LoginDirectResponse and LoginOTPResponse extend
 * it with their own fields.
 */
package com.dordavia.sling.model;

/**
 * The data of a successful login reply: the chat credentials, the role (1 tutor) and the profile
 * flags.
 */
public class LoginResponse {

    private String userName;
    /**
     * The chat password, paired with userName to form the chat credentials.
     */
    private String password;
    private boolean profileMandatory;
    private boolean otherCountry;
    private int role;
    private boolean userOld;
    private boolean firstLogin;
    private long creationDate;
    private int groupId;

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public boolean isProfileMandatory() {
        return profileMandatory;
    }

    public boolean isOtherCountry() {
        return otherCountry;
    }

    public int getRole() {
        return role;
    }

    public boolean isUserOld() {
        return userOld;
    }

    public boolean isFirstLogin() {
        return firstLogin;
    }

    public long getCreationDate() {
        return creationDate;
    }

    public int getGroupId() {
        return groupId;
    }
}
