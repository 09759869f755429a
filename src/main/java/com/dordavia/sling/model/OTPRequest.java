/*
 * Carries the number, user id, country and device id; unlike LoginOTPRequest it has no code and no
 * referrer.
 */
package com.dordavia.sling.model;

/**
 * Body of the request for a one-time code sent by SMS.
 */
public class OTPRequest {

    private String phoneNo;
    private String userId;
    private String countryISOCode;
    private String deviceId;

    public OTPRequest(String phoneNo, String userId, String countryISOCode, String deviceId) {
        this.phoneNo = phoneNo;
        this.userId = userId;
        this.countryISOCode = countryISOCode;
        this.deviceId = deviceId;
    }
}
