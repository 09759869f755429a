// Stands in for the app's backend server: an HTTP server (JDK com.sun.net.httpserver) started in
// the app's process on the port of the system property "sling.backend.port" (default 8089, 0 for
// any free port), whose base URL it writes into the remote configuration. Each area registers its
// endpoints with route(); replies use the app's {code, data} envelope or a plain HTTP status; data
// comes from stubs/data/ (class path /stubs/).
package com.dordavia.sling.stubs.backend;

import com.common.framework.logging.Logger;
import com.dordavia.sling.network.ApiEndpoints;
import com.dordavia.sling.util.StoreLinks;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class Backend {

    public interface Route {
        Reply handle(String body) throws Exception;
    }

    /** A route for a known account: HTTP 401 unless the JSON body's userName names one. */
    public abstract static class UserRoute implements Route {
        @Override
        public Reply handle(String body) throws Exception {
            JsonObject request = json(body);
            Users.User user = Users.get(str(request, "userName"));
            return user == null ? Reply.http(401, null) : handle(request, user);
        }

        protected abstract Reply handle(JsonObject request, Users.User user) throws Exception;
    }

    public static class Reply {
        public final int status;
        public final String body;

        public Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }

        /** HTTP 200 with the envelope {"code": code, "data": data}. */
        public static Reply envelope(int code, Object data) {
            JsonObject envelope = new JsonObject();
            envelope.addProperty("code", code);
            envelope.add("data", GSON.toJsonTree(data));
            return new Reply(200, envelope.toString());
        }

        /** The given status with body as it is (a String) or as JSON (anything else); null is empty. */
        public static Reply http(int status, Object body) {
            return new Reply(status, body == null ? "" : body instanceof String ? (String) body : GSON.toJson(body));
        }
    }

    static final Gson GSON = new Gson();
    private static final String TAG = "Backend";
    private static final Map<String, Route> routes = new ConcurrentHashMap<>();
    private static final ThreadLocal<com.sun.net.httpserver.Headers> requestHeaders = new ThreadLocal<>();
    private static HttpServer server;

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        int port = Integer.parseInt(System.getProperty("sling.backend.port", "8089"));
        try {
            server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("Backend cannot listen on port " + port, e);
        }
        LoginRoutes.install();
        CatalogueRoutes.install();
        PlanRoutes.install();
        LiveChatRoutes.install();
        SessionRoutes.install();
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // The app learns where its backend is from the remote configuration.
        FirebaseDatabase.getInstance().getReference().child(StoreLinks.getAppId() + "/production/baseUrl").setValue(getBaseUrl());
        Logger.log(4, TAG, "Listening on " + getBaseUrl());
    }

    /** http://localhost:<port>/ of the running server. */
    public static synchronized String getBaseUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    /** A header of the request that the calling route is serving (null when absent). */
    public static String requestHeader(String name) {
        return requestHeaders.get().getFirst(name);
    }

    public static void route(ApiEndpoints.ApiEndpoint endpoint, Route route) {
        routes.put("/" + endpoint.getPath(), route);
    }

    /** The JSON file stubs/data/<name> (class path /stubs/<name>). */
    public static JsonElement loadJson(String name) {
        try (InputStream in = Backend.class.getResourceAsStream("/stubs/" + name)) {
            if (in == null) {
                throw new IllegalArgumentException("No data file /stubs/" + name);
            }
            return JsonParser.parseReader(new InputStreamReader(in, "UTF-8"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A request body as a JSON object (empty for an empty body). */
    static JsonObject json(String body) {
        return body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
    }

    /** A field as a string; null when absent or null. */
    static String str(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** The first row whose field equals value, ignoring case; null if none. */
    static JsonObject find(JsonArray rows, String field, String value) {
        for (JsonElement row : rows) {
            if (row.getAsJsonObject().get(field).getAsString().equalsIgnoreCase(value)) {
                return row.getAsJsonObject();
            }
        }
        return null;
    }

    static boolean contains(JsonArray values, String value) {
        for (JsonElement element : values) {
            if (element.getAsString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Route route = routes.get(path);
        Reply reply;
        if (route == null) {
            reply = Reply.http(404, "No route " + path);
        } else {
            try {
                requestHeaders.set(exchange.getRequestHeaders());
                reply = route.handle(readBody(exchange.getRequestBody()));
            } catch (Exception e) {
                Logger.log(5, TAG, "Route " + path + " failed: " + e);
                reply = Reply.http(500, String.valueOf(e));
            }
        }
        Logger.log(3, TAG, exchange.getRequestMethod() + " " + path + " -> " + reply.status);
        byte[] bytes = reply.body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toString("UTF-8");
    }
}
