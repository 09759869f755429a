package com.dordavia.sling.model.payment;

/**
 * The Fortumo service a plan is sold through (a row of the fortumo_config table).
 */
public class FortumoConfig {

    private String serviceId;
    private String appSecret;
    private String productName;

    public String getServiceId() {
        return serviceId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getProductName() {
        return productName;
    }
}
