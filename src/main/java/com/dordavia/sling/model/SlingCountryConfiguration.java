/*
 * Holds two read-only flags. With no setters or constructor, each flag stays false unless
 * something sets the field by reflection.
 */
package com.dordavia.sling.model;

/**
 * Which social logins a country offers.
 */
public class SlingCountryConfiguration {

    private boolean facebookEnabled;
    private boolean googleEnabled;

    public boolean isFacebookEnabled() {
        return facebookEnabled;
    }

    public boolean isGoogleEnabled() {
        return googleEnabled;
    }
}
