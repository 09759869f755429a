/*
 * Holds the parsed {code, data} reply; ApiResponse fills it through JsonUtils.fromJson and checks
 * code before handing out data.
 */
package com.dordavia.sling.network;

import com.google.gson.JsonElement;

/**
 * The backend's reply envelope {code, data}. data stays a JSON tree so that both toJson and
 * toString give JSON.
 */
public class ApiEnvelope {

    private int code;
    private JsonElement data;

    public int getCode() {
        return code;
    }

    public JsonElement getData() {
        return data;
    }
}
