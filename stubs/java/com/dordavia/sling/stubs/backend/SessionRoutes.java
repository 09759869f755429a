// Part of the backend stand-in: the server side of live-session ratings (POST_RATE_SESSION). It
// keeps each session's rating from a known, unblocked user; a rating must be 1 to 5 stars.
package com.dordavia.sling.stubs.backend;

import com.dordavia.sling.network.ApiEndpoints.ApiEndpoint;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class SessionRoutes {

    /** The rating given to each session id. */
    static final Map<Long, JsonObject> ratings = new HashMap<>();

    public static void install() {
        Backend.route(ApiEndpoint.POST_RATE_SESSION, new Backend.UserRoute() {
            @Override
            protected Backend.Reply handle(JsonObject request, Users.User user) {
                if (user.blocked) {
                    return Backend.Reply.http(401, null);
                }
                int rating = request.has("rating") ? request.get("rating").getAsInt() : 0;
                if (rating < 1 || rating > 5 || !request.has("sessionId")) {
                    return Backend.Reply.http(400, null);
                }
                synchronized (ratings) {
                    ratings.put(request.get("sessionId").getAsLong(), request);
                }
                return Backend.Reply.envelope(200, request);
            }
        });
    }
}
