/*
 * Holds three private strings with no accessors, so only reflection can set or read them.
 */
package com.dordavia.sling.model.payment;

/**
 * The Fortumo service a plan is sold through (a row of the fortumo_config table).
 */
public class FortumoConfig {

    private String serviceId;
    private String appSecret;
    private String productName;
}
