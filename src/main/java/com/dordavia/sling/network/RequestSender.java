/*
 * Every send overload ends in enqueue, which picks the HTTP method and runs perform on a shared
 * cached thread pool. perform opens the connection, writes the body, reads the whole reply as a
 * UTF-8 string and wraps it in an ApiResponse, which is then published through Analytics.track.
 * Callers learn the outcome only by listening on channel 3 for their own request id, so a reused
 * id makes two replies indistinguishable. Requests run in parallel, with no order between them.
 */
package com.dordavia.sling.network;

import com.common.framework.logging.Logger;
import com.dordavia.sling.ui.Analytics;
import com.dordavia.sling.util.JsonUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends HTTP requests on a background thread and publishes each outcome as an ApiResponse on
 * bus channel 3, with the request id as the event id. A request with a body, or to a POST_
 * endpoint, is a POST; anything else is a GET. The boolean flags of the callers carry no
 * meaning that their use shows, so they are not read.
 */
public class RequestSender {

    private static final String TAG = "RequestSender";

    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static void send(String url, HashMap body, HashMap<String, String> headers, int reqId, boolean flag) {
        // A HashMap body is serialised to a JSON string; a null body stays null, so the method
        // then depends on the endpoint check alone.
        enqueue(url, body == null ? null : JsonUtils.toJson(body), headers, reqId);
    }

    public static void send(String url, HashMap body, HashMap<String, String> headers, int reqId, boolean flag, boolean flag2) {
        enqueue(url, body == null ? null : JsonUtils.toJson(body), headers, reqId);
    }

    public static void send(String url, String jsonBody, HashMap<String, String> headers, int reqId, boolean flag) {
        enqueue(url, jsonBody, headers, reqId);
    }

    public static void send(String url, String jsonBody, HashMap<String, String> headers, int reqId, boolean flag, boolean flag2) {
        enqueue(url, jsonBody, headers, reqId);
    }

    public static void sendInBackground(String url, String jsonBody, HashMap<String, String> headers, int reqId, boolean flag) {
        enqueue(url, jsonBody, headers, reqId);
    }

    /** Headers of a JSON request body. */
    public static HashMap<String, String> jsonHeaders() {
        // A fresh map is made on each call, so a caller may add its own headers without affecting
        // any other request.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        return headers;
    }

    private static void enqueue(final String url, final String body, final Map<String, String> headers, final int reqId) {
        // Example: a null body with a URL equal to a POST_ endpoint's URL gives POST with an empty
        // body; a null body with no such match gives GET.
        final String method = body != null || isPostEndpoint(url) ? "POST" : "GET";
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Analytics.track(3, reqId, perform(url, method, body, headers));
            }
        });
    }

    private static boolean isPostEndpoint(String url) {
        for (ApiEndpoints.ApiEndpoint endpoint : ApiEndpoints.ApiEndpoint.values()) {
            // Only an exact string match counts, so the same URL with a query string or a trailing
            // slash is treated as not POST.
            if (endpoint.name().startsWith("POST_") && endpoint.getUrl().equals(url)) {
                return true;
            }
        }
        return false;
    }

    private static ApiResponse perform(String url, String method, String body, Map<String, String> headers) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // 15 seconds to connect and 30 seconds to read; a timeout is an IOException and
            // becomes status 1.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod(method);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if ("POST".equals(method)) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body == null ? new byte[0] : body.getBytes("UTF-8"));
                out.close();
            }
            int code = connection.getResponseCode();
            // HttpURLConnection throws from getInputStream for codes 400 and up, so their body
            // comes from the error stream; that stream may be null, and it then reads as the empty
            // string.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            Logger.log(3, TAG, method + " " + url + " -> " + code);
            return new ApiResponse(0, code, read(in));
        } catch (IOException e) {
            Logger.log(5, TAG, method + " " + url + " failed: " + e);
            // Any I/O failure, including an unreachable host or a malformed URL, gives status 1,
            // code 0 and a null body.
            return new ApiResponse(1, 0, null);
        } finally {
            if (connection != null) {
                // Runs on both success and failure, after the body has been read.
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        in.close();
        // All bytes are collected before decoding, so a multibyte UTF-8 character split across two
        // 4096-byte reads still decodes correctly.
        return buffer.toString("UTF-8");
    }
}
