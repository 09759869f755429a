package com.dordavia.sling.model;

/**
 * Body of the profile picture confirmation: where the uploaded picture is.
 */
public class UpdateUserProfilePic {

    private String userName;
    private String profilePicUrl;

    public UpdateUserProfilePic(String userName, String profilePicUrl) {
        this.userName = userName;
        this.profilePicUrl = profilePicUrl;
    }
}
