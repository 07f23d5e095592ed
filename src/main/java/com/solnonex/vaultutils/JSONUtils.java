/*
 * Converts org.json objects to nested maps and lists, and maps back to JSON text, as thin wrappers
 * over JSONObject.
 */
package com.solnonex.vaultutils;

import java.util.Map;

import org.json.JSONObject;

public class JSONUtils {

    /**
     * Nested objects come back as maps and arrays as lists; the maps can be changed.
     */
    public static Map<String, Object> jsonToMap(JSONObject jsonObject) {
        return jsonObject.toMap();
    }

    public static String map2JsonString(Map<String, Object> map) {
        return new JSONObject(map).toString();
    }
}
