/*
 * Carries one request's result from RequestSender to bus listeners and unwraps the JSON envelope
 * on demand, through two separate gates.
 */
package com.dordavia.sling.network;

import com.dordavia.sling.util.JsonUtils;
import com.google.gson.JsonElement;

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

    /** The reply envelope of an HTTP 200 reply, else null. */
    public ApiEnvelope getEnvelope() {
        // The body is parsed again on every call, with nothing cached; a failed request, or any
        // HTTP code other than 200, gives null without parsing.
        return status == 0 && responseCode == 200 ? JsonUtils.fromJson(body, ApiEnvelope.class) : null;
    }

    /** The "data" of a reply whose envelope code is 200, else null. */
    public JsonElement getData() {
        // Example: an HTTP 200 reply whose envelope code is 401 still has an envelope, but gives
        // null data here.
        ApiEnvelope envelope = getEnvelope();
        return envelope != null && envelope.getCode() == 200 ? envelope.getData() : null;
    }
}
