/*
 * Builds the direct-login body through three constructors. The number constructor sets the shared
 * fields. The Facebook and Google constructors call it with a null msisdn and then add their
 * provider fields, so each body leaves the other login kind's fields null.
 */
package com.dordavia.sling.model;

/**
 * Body of a login without a one-time code: a partner-verified number, a Facebook profile or a
 * Google account. signupMethod is the partner or provider key (telco_robi, facebook_login,
 * google_login).
 */
public class LoginDirectRequest {

    private String msisdn;
    private String carrierKey;
    private String countryISOCode;
    private int appId;
    private int loginType;
    private String signupMethod;
    private String facebookId;
    private String googleId;
    private String fullName;
    private String email;
    private String profilePicUrl;
    private InstallReferrerInfo installReferrerInfo;

    public LoginDirectRequest(String msisdn, String carrierKey, String countryISOCode, int appId, int loginType, String signupMethod, InstallReferrerInfo installReferrerInfo) {
        this.msisdn = msisdn;
        this.carrierKey = carrierKey;
        this.countryISOCode = countryISOCode;
        this.appId = appId;
        this.loginType = loginType;
        this.signupMethod = signupMethod;
        this.installReferrerInfo = installReferrerInfo;
    }

    /**
     * Facebook form: nine arguments, with facebookId before fullName and profilePicUrl; email and
     * googleId stay null.
     */
    public LoginDirectRequest(String carrierKey, String countryISOCode, int appId, int loginType, String facebookId, String fullName, String profilePicUrl, String signupMethod, InstallReferrerInfo installReferrerInfo) {
        this(null, carrierKey, countryISOCode, appId, loginType, signupMethod, installReferrerInfo);
        this.facebookId = facebookId;
        this.fullName = fullName;
        this.profilePicUrl = profilePicUrl;
    }

    /**
     * Google form: ten arguments, adding email between fullName and profilePicUrl; facebookId
     * stays null. Both provider forms begin with carrierKey, not a number.
     */
    public LoginDirectRequest(String carrierKey, String countryISOCode, int appId, int loginType, String googleId, String fullName, String email, String profilePicUrl, String signupMethod, InstallReferrerInfo installReferrerInfo) {
        this(null, carrierKey, countryISOCode, appId, loginType, signupMethod, installReferrerInfo);
        this.googleId = googleId;
        this.fullName = fullName;
        this.email = email;
        this.profilePicUrl = profilePicUrl;
    }
}
