/*
 * Carries the code the user entered together with the number, country, device id and install
 * referrer.
 */
package com.dordavia.sling.model;

/**
 * Body of the login with a one-time code. The arguments come in the order of LoginDirectRequest:
 * number, carrier key, country ISO code.
 */
public class LoginOTPRequest {

    private String phoneNo;
    private String carrierKey;
    private String countryISOCode;
    private String deviceId;
    private String otp;
    private InstallReferrerInfo installReferrerInfo;

    /**
     * deviceId and otp follow the country code, and installReferrerInfo comes last. All the other
     * arguments are strings, so this order must be kept.
     */
    public LoginOTPRequest(String phoneNo, String carrierKey, String countryISOCode, String deviceId, String otp, InstallReferrerInfo installReferrerInfo) {
        this.phoneNo = phoneNo;
        this.carrierKey = carrierKey;
        this.countryISOCode = countryISOCode;
        this.deviceId = deviceId;
        this.otp = otp;
        this.installReferrerInfo = installReferrerInfo;
    }
}
