/*
 * The outer class holds no data of its own. Only the nested Payload carries data, a key and value
 * pair, and both are null when missing from the JSON.
 */
package com.dordavia.sling.model;

/**
 * A push message; its "message" extra holds a Payload as JSON.
 */
public class SlingGCMNotification {

    public static class Payload {
        private String key;
        private String value;

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }
}
