/*
 * Holds only a country code string, which is readable through its getter and is null until it is
 * set.
 */
package com.dordavia.sling.model;

/**
 * A country the service is offered in (an item of SupportedCountries).
 */
public class SupportedCountry {

    private String countryCode;

    /** The ISO 3166 code, as in the country table. */
    public String getCountryCode() {
        return countryCode;
    }
}
