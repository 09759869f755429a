package com.dordavia.sling.network;

/**
 * The outcome of one RequestSender request, published on bus channel 3 under the request id.
 */
public class ApiResponse {

    private final int status;
    private final int responseCode;
    private final String body;

    public ApiResponse(int status, int responseCode, String body) {
        this.status = status;
        this.responseCode = responseCode;
        this.body = body;
    }

    /** 0 when an HTTP reply arrived (any code), 1 when the request failed before a reply. */
    public int getStatus() {
        return status;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getBody() {
        return body;
    }
}
