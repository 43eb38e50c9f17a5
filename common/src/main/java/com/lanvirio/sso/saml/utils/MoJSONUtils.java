package com.lanvirio.sso.saml.utils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Flat JSON objects of string values, read and written in key order. */
public class MoJSONUtils {

    /** Puts the entries of the JSON object into {@code map} in document order and returns it. */
    public static Map<String, String> convertJsonToMap(String json, Map<String, String> map) {
        JSONTokener tokener = new JSONTokener(json);
        if (tokener.nextClean() != '{') {
            throw tokener.syntaxError("A JSON object must begin with '{'");
        }
        if (tokener.nextClean() == '}') {
            return map;
        }
        tokener.back();
        while (true) {
            String key = tokener.nextValue().toString();
            if (tokener.nextClean() != ':') {
                throw tokener.syntaxError("Expected ':' after a key");
            }
            map.put(key, String.valueOf(tokener.nextValue()));
            char next = tokener.nextClean();
            if (next == '}') {
                return map;
            }
            if (next != ',') {
                throw tokener.syntaxError("Expected ',' or '}'");
            }
        }
    }

    public static String convertMapToJSON(Map<String, String> map) {
        return map.entrySet().stream().map(e -> JSONObject.quote(e.getKey()) + ":" + JSONObject.quote(e.getValue()))
                .collect(Collectors.joining(",", "{", "}"));
    }

    /** Adds or replaces one key; a blank {@code json} counts as an empty object. */
    public static String addKeyValue(String json, String key, String value) {
        Map<String, String> map = new LinkedHashMap<>();
        if (StringUtils.isNotBlank(json)) {
            convertJsonToMap(json, map);
        }
        map.put(key, value);
        return convertMapToJSON(map);
    }
}
