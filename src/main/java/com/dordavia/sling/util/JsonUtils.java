/*
 * Converts between objects and JSON text with one shared Gson instance, builds flat JsonObjects of
 * string pairs, and reads one field out of a JSON object string. fromJson turns bad input into
 * null, while getStringField lets parse and type errors propagate.
 */
package com.dordavia.sling.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * JSON conversion through gson.
 */
public class JsonUtils {

    /**
     * Gson is thread-safe, so one instance serves every caller.
     */
    private static final Gson gson = new Gson();

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    /**
     * Returns null for null or invalid JSON.
     */
    public static <T> T fromJson(String json, Class<T> classOfT) {
        if (json == null) {
            return null;
        }
        try {
            return gson.fromJson(json, classOfT);
        } catch (JsonParseException | IllegalStateException e) {
            // Null input, malformed text and a mismatched shape all end in null, so callers cannot
            // tell them apart.
            return null;
        }
    }

    public static JsonObject toJsonObject(String key, String value) {
        JsonObject object = new JsonObject();
        object.addProperty(key, value);
        return object;
    }

    public static JsonObject toJsonObject(String[] keys, String[] values) {
        JsonObject object = new JsonObject();
        // Pairs keys and values by index, so values must be at least as long as keys. A repeated
        // key keeps its last value.
        for (int i = 0; i < keys.length; i++) {
            object.addProperty(keys[i], values[i]);
        }
        return object;
    }

    /**
     * The named top-level field of a JSON object as text, or defValue when it is absent or null.
     */
    public static String getStringField(String json, String field, String defValue) {
        // The text must parse to a JSON object. An array or a plain value makes getAsJsonObject
        // throw IllegalStateException.
        JsonElement element = JsonParser.parseString(json).getAsJsonObject().get(field);
        if (element == null || element.isJsonNull()) {
            return defValue;
        }
        // Primitives come back as their text, so 5 gives "5" and true gives "true". An object or
        // array comes back as its JSON, e.g. [1,2] as "[1,2]".
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }
}
