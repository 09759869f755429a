/*
 * Setters fill the three utm fields sent with a login; the static helpers split the referrer text
 * and pick one value from the parts.
 */
package com.dordavia.sling.model;

/**
 * Install attribution sent with a login, and the parsing of the Play referrer text
 * ("key=value&key=value").
 */
public class InstallReferrerInfo {

    private String utmCampaign;
    private String utmSource;
    private String utmMedium;

    public void setUtmCampaign(String utmCampaign) {
        this.utmCampaign = utmCampaign;
    }

    public void setUtmSource(String utmSource) {
        this.utmSource = utmSource;
    }

    public void setUtmMedium(String utmMedium) {
        this.utmMedium = utmMedium;
    }

    public static String[] getPartsFromGPReferrerResponse(String referrer, String separatorRegex) {
        // separatorRegex is a regular expression, so "&" works as is but "|" needs escaping; a
        // null referrer gives no parts.
        return referrer == null ? new String[0] : referrer.split(separatorRegex);
    }

    /**
     * The value of the first "key=value" part, or null when no part has that key.
     */
    public static String getValueDataFromGPReferrerResponse(String key, String[] parts) {
        for (String part : parts) {
            // Example: parts utm_source=ads and utm_medium=cpc with key utm_medium give cpc, while
            // a part utm_medium= gives an empty string. The match includes the =, so key utm does
            // not match utm_source.
            if (part.startsWith(key + "=")) {
                return part.substring(key.length() + 1);
            }
        }
        return null;
    }
}
