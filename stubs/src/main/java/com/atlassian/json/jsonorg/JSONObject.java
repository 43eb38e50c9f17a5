// Stand-in for the host's API (host JSON library, org.json flavour); written from the plug-ins' calls.
package com.atlassian.json.jsonorg;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/** Hands every call on to an {@link org.json.JSONObject}; nested objects and arrays come back as stand-in types. */
public class JSONObject {

    final org.json.JSONObject json;

    public JSONObject() {
        this(new org.json.JSONObject());
    }

    public JSONObject(String source) {
        this(call(() -> new org.json.JSONObject(source)));
    }

    public JSONObject(Map<?, ?> map) {
        this(new org.json.JSONObject(map));
    }

    JSONObject(org.json.JSONObject json) {
        this.json = json;
    }

    public static String quote(String string) {
        return org.json.JSONObject.quote(string);
    }

    public JSONObject put(String key, Object value) {
        return call(() -> { json.put(key, unwrap(value)); return this; });
    }

    public JSONObject putOpt(String key, Object value) {
        return call(() -> { json.putOpt(key, unwrap(value)); return this; });
    }

    public JSONObject append(String key, Object value) {
        return call(() -> { json.append(key, unwrap(value)); return this; });
    }

    public Object get(String key) {
        return call(() -> wrap(json.get(key)));
    }

    public Object opt(String key) {
        return wrap(json.opt(key));
    }

    public String getString(String key) {
        return call(() -> json.getString(key));
    }

    public int getInt(String key) {
        return call(() -> json.getInt(key));
    }

    public JSONObject getJSONObject(String key) {
        return call(() -> new JSONObject(json.getJSONObject(key)));
    }

    public JSONArray getJSONArray(String key) {
        return call(() -> new JSONArray(json.getJSONArray(key)));
    }

    public String optString(String key) {
        return json.optString(key);
    }

    public String optString(String key, String defaultValue) {
        return json.optString(key, defaultValue);
    }

    public boolean optBoolean(String key, boolean defaultValue) {
        return json.optBoolean(key, defaultValue);
    }

    public int optInt(String key, int defaultValue) {
        return json.optInt(key, defaultValue);
    }

    public JSONObject optJSONObject(String key) {
        org.json.JSONObject value = json.optJSONObject(key);
        return value == null ? null : new JSONObject(value);
    }

    public JSONArray optJSONArray(String key) {
        org.json.JSONArray value = json.optJSONArray(key);
        return value == null ? null : new JSONArray(value);
    }

    public boolean has(String key) {
        return json.has(key);
    }

    public Iterator<String> keys() {
        return json.keys();
    }

    public Set<String> keySet() {
        return json.keySet();
    }

    public int length() {
        return json.length();
    }

    @Override
    public String toString() {
        return json.toString();
    }

    static Object wrap(Object value) {
        if (value instanceof org.json.JSONObject) {
            return new JSONObject((org.json.JSONObject) value);
        }
        return value instanceof org.json.JSONArray ? new JSONArray((org.json.JSONArray) value) : value;
    }

    static Object unwrap(Object value) {
        if (value instanceof JSONObject) {
            return ((JSONObject) value).json;
        }
        if (value instanceof JSONArray) {
            return ((JSONArray) value).array;
        }
        if (value instanceof Map) {
            return new org.json.JSONObject((Map<?, ?>) value);
        }
        return value instanceof Collection ? new org.json.JSONArray((Collection<?>) value) : value;
    }

    static <T> T call(Supplier<T> body) {
        try {
            return body.get();
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }
}
