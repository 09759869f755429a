// Stand-in for the Firebase Realtime Database SDK: the value at a location when a listener is called.
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private static final Gson gson = new Gson();

    private final JsonElement value;

    DataSnapshot(JsonElement value) {
        this.value = value;
    }

    /** The value mapped onto a class through gson; null when the location is empty. */
    public <T> T getValue(Class<T> valueType) {
        // Maps through gson by field name, so getters, setters and Firebase annotations are
        // ignored, unlike the SDK's own class mapper.
        return value == null ? null : gson.fromJson(value, valueType);
    }

    /** The value as Firebase gives it: Map, List, String, Boolean, Long or Double, or null. */
    public Object getValue() {
        return toPlain(value);
    }

    private static Object toPlain(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject()) {
            Map<String, Object> map = new HashMap<String, Object>();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                map.put(entry.getKey(), toPlain(entry.getValue()));
            }
            return map;
        }
        if (element.isJsonArray()) {
            List<Object> list = new ArrayList<Object>();
            for (JsonElement item : element.getAsJsonArray()) {
                list.add(toPlain(item));
            }
            return list;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isString()) {
            return primitive.getAsString();
        }
        BigDecimal number = primitive.getAsBigDecimal();
        try {
            return number.longValueExact();
        } catch (ArithmeticException e) {
            return number.doubleValue();
        }
    }
}
