/*
 * Maps each backend call to a path and turns it into a full URL when asked. getUrl reads the
 * settings through Preferences on every call, so a changed base URL takes effect on the next
 * request.
 */
package com.dordavia.sling.network;

import com.dordavia.sling.util.Preferences;

/**
 * The backend's endpoints. Relative paths are resolved against the BASE_URL setting (which the
 * remote configuration writes); absolute ones are used as they are.
 */
public class ApiEndpoints {

    public static final String KEY_BASE_URL = "BASE_URL";
    /** Setting that points the IP country lookup somewhere else than the backend. */
    public static final String KEY_IP_LOOKUP_URL = "IP_LOOKUP_URL";
    public static final String DEFAULT_BASE_URL = "http://localhost:8089/";

    public enum ApiEndpoint {
        POST_REQUEST_OTP("api/otp/request"),
        POST_LOGIN_OTP("api/login/otp"),
        POST_LOGIN_DIRECT("api/login/direct"),
        POST_GET_ROBI_API("api/partner/msisdn"),
        GET_LOCATION_FROM_IP_API_URL("api/location"),
        POST_EDIT_PROFILE_DETAILS("api/profile/edit"),
        POST_UPDATE_PROFILE_PIC("api/profile/picture"),
        POST_VERIFY_INSTITUTION_CODE("api/institution/verify"),
        POST_APPLY_INSTITUTION_CODE("api/institution/apply"),
        POST_GET_GROUPS_FOR_TUTOR("api/tutor/groups"),
        POST_GET_TRANSLATION_CONFIG_FOR_LEARNER("api/translation/config"),
        POST_GET_SUPPORTED_COUNTRIES("api/countries"),
        POST_GET_COUNTRY_CONFIGURATION("api/country/configuration"),
        POST_CHAT_LOGIN("api/chat/login"),
        POST_CREATE_LIVE_CHAT("api/livechat/create"),
        POST_GET_CATALOGUE("api/catalogue"),
        POST_GET_CHAPTERS("api/chapters"),
        POST_GET_BOTS_LIST("api/bots"),
        POST_GET_PLANS("api/plans"),
        POST_SAVE_PURCHASE("api/purchase"),
        POST_RATE_SESSION("api/session/rate"),
        SLING_APP_PLAY_STORE_URL("https://play.google.com/store/apps/details?id=com.dordavia.sling.bd");

        private final String path;

        ApiEndpoint(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }

        public String getUrl() {
            // Any path that starts with "http", such as the store listing, is already absolute and
            // skips the settings entirely.
            if (path.startsWith("http")) {
                return path;
            }
            // Only the IP location lookup has its own override. An empty setting falls back to the
            // base URL like any other path.
            if (this == GET_LOCATION_FROM_IP_API_URL) {
                String lookup = Preferences.getInstance().getString(KEY_IP_LOOKUP_URL, "");
                if (lookup.length() > 0) {
                    return lookup;
                }
            }
            String base = Preferences.getInstance().getString(KEY_BASE_URL, DEFAULT_BASE_URL);
            // A stored empty or null value also falls back to the default, so a blank setting
            // never yields a bare relative path.
            if (base == null || base.length() == 0) {
                base = DEFAULT_BASE_URL;
            }
            // Adds a slash only when the base lacks one. For example, base "x/app" plus
            // "api/plans" gives "x/app/api/plans", and base "x/app/" gives the same.
            return base.endsWith("/") ? base + path : base + "/" + path;
        }
    }
}
