/*
 * Extends the login reply with the email, provider ids and signup method of an account that signed
 * in directly.
 */
package com.dordavia.sling.model;

public class LoginDirectResponse extends LoginResponse {

    private String email;
    private String facebookId;
    private String googleId;
    private String signupMethod;

    public String getEmail() {
        return email;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public String getGoogleId() {
        return googleId;
    }

    public String getSignupMethod() {
        return signupMethod;
    }
}
