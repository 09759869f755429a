/*
 * Wraps one list and returns that same mutable ArrayList instance, so callers that change it
 * change this object. The list is null if never set.
 */
package com.dordavia.sling.model;

import java.util.ArrayList;

/**
 * The server's list of supported countries (stored in SUPPORTED_COUNTRIES_LIST).
 */
public class SupportedCountries {

    private ArrayList<SupportedCountry> supportedCountryList;

    public ArrayList<SupportedCountry> getSupportedCountryList() {
        return supportedCountryList;
    }
}
