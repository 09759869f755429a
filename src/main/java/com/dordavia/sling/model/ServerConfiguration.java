/*
 * Wraps a single SlingCountryConfiguration, which its getter returns as is.
 */
package com.dordavia.sling.model;

/**
 * The server's configuration for the selected country.
 */
public class ServerConfiguration {

    private SlingCountryConfiguration slingCountryConfiguration;

    public SlingCountryConfiguration getSlingCountryConfiguration() {
        return slingCountryConfiguration;
    }
}
