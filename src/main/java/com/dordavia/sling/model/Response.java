/*
 * Holds only errorMessage, read through getErrorMessage.
 */
package com.dordavia.sling.model;

/**
 * An error reply of the chat server: {"errorMessage": ...}.
 */
public class Response {

    private String errorMessage;

    public String getErrorMessage() {
        return errorMessage;
    }
}
