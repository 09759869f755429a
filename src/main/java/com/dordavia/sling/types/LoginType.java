/*
 * Reordering or inserting constants changes the ordinals the server receives.
 */
package com.dordavia.sling.types;

/**
 * How a user logs in; the ordinal is sent to the server.
 */
public enum LoginType {
    phoneNumber, facebook, google
}
