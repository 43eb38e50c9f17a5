// Stand-in for the host's API (issue tracker JSON utilities); written from the plug-ins' calls.
package com.atlassian.jira.util.json;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Hands every call on to an {@link org.json.JSONObject}; nested objects and arrays come back as stand-in types (of the
 * subclass's kind: the wiki's stand-in extends this one).
 */
public class JSONObject {

    protected final org.json.JSONObject json;

    public JSONObject() {
        this(new org.json.JSONObject());
    }

    public JSONObject(String source) throws JSONException {
        this(call(() -> new org.json.JSONObject(source)));
    }

    protected JSONObject(org.json.JSONObject json) {
        this.json = json;
    }

    public static String quote(String string) {
        return org.json.JSONObject.quote(string);
    }

    public JSONObject put(String key, Object value) throws JSONException {
        return call(() -> { json.put(key, unwrap(value)); return this; });
    }

    public JSONObject putOpt(String key, Object value) throws JSONException {
        return call(() -> { json.putOpt(key, unwrap(value)); return this; });
    }

    public JSONObject append(String key, Object value) throws JSONException {
        return call(() -> { json.append(key, unwrap(value)); return this; });
    }

    public Object get(String key) throws JSONException {
        return call(() -> wrap(json.get(key)));
    }

    public Object opt(String key) {
        return wrap(json.opt(key));
    }

    public String getString(String key) throws JSONException {
        return call(() -> json.getString(key));
    }

    public boolean getBoolean(String key) throws JSONException {
        return call(() -> json.getBoolean(key));
    }

    public int getInt(String key) throws JSONException {
        return call(() -> json.getInt(key));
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
        return (JSONObject) wrap(json.optJSONObject(key));
    }

    public JSONArray optJSONArray(String key) {
        return (JSONArray) wrap(json.optJSONArray(key));
    }

    public boolean has(String key) {
        return json.has(key);
    }

    public Iterator<String> keys() {
        return json.keys();
    }

    @Override
    public String toString() {
        return json.toString();
    }

    /**
     * Each read wraps afresh, so two reads of one nested value give distinct wrappers over one
     * shared org.json value, and neither == nor equals holds between them. The host library hands
     * back the stored object itself.
     */
    protected Object wrap(Object value) {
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

    static <T> T call(Supplier<T> body) throws JSONException {
        try {
            return body.get();
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }
}
