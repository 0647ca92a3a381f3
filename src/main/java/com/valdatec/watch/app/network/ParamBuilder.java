package com.valdatec.watch.app.network;

import java.util.HashMap;
import java.util.Map;

/**
 * The form parameters of a FromHttp request; a null value is sent as "".
 */
public class ParamBuilder {

    private final Map<String, String> params = new HashMap<>();

    public ParamBuilder addParam(String key, String value) {
        // Null becomes "" so every added key is still sent.
        params.put(key, value == null ? "" : value);
        return this;
    }

    public Map<String, String> build() {
        // Returns the live map, so later addParam calls still change it.
        return params;
    }
}
