/*
 * Holds one value, xApiKey, read through getxApiKey.
 */
package com.dordavia.sling.model;

/**
 * One live-chat server setting: the API key sent with chat requests.
 */
public class LiveChatServerConfiguration {

    private String xApiKey;

    public String getxApiKey() {
        return xApiKey;
    }
}
