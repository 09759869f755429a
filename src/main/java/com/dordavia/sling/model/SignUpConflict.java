/*
 * Holds a two-level nested reply: the outer response wraps a Response, whose own response field is
 * a Reason that carries reasonValue. Any level may be null if it is absent, so a caller must check
 * each getter in turn.
 */
package com.dordavia.sling.model;

/**
 * Sign-up refused as a duplicate; response.response.reasonValue names the field (e.g. contactNo).
 */
public class SignUpConflict {

    private Response response;

    public Response getResponse() {
        return response;
    }

    public static class Response {

        private Reason response;

        public Reason getResponse() {
            return response;
        }
    }

    public static class Reason {

        private String reasonValue;

        public String getReasonValue() {
            return reasonValue;
        }
    }
}
