/*
 * Adds to the login reply whether the submitted code was accepted.
 */
package com.dordavia.sling.model;

public class LoginOTPResponse extends LoginResponse {

    private boolean validOTP;

    public boolean isValidOTP() {
        return validOTP;
    }
}
