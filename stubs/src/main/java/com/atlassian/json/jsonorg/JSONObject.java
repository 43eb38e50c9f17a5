// Stand-in for the host's API (host JSON library, org.json flavour); written from the plug-ins' calls.
package com.atlassian.json.jsonorg;

import java.util.Map;
import java.util.Set;

/**
 * The issue tracker's JSON stand-in, which hands every call on to an {@link org.json.JSONObject}, with unchecked
 * errors; nested objects and arrays come back as this flavour's types.
 */
public class JSONObject extends com.atlassian.jira.util.json.JSONObject {

    /** A call of the issue tracker's flavour, whose error is checked. */
    interface Call<T> {
        T run() throws com.atlassian.jira.util.json.JSONException;
    }

    public JSONObject() {
    }

    public JSONObject(String source) {
        this(call(() -> new org.json.JSONObject(source)));
    }

    public JSONObject(Map<?, ?> map) {
        this(new org.json.JSONObject(map));
    }

    JSONObject(org.json.JSONObject json) {
        super(json);
    }

    @Override
    public JSONObject put(String key, Object value) {
        return call(() -> (JSONObject) super.put(key, value));
    }

    @Override
    public JSONObject putOpt(String key, Object value) {
        return call(() -> (JSONObject) super.putOpt(key, value));
    }

    @Override
    public JSONObject append(String key, Object value) {
        return call(() -> (JSONObject) super.append(key, value));
    }

    @Override
    public Object get(String key) {
        return call(() -> super.get(key));
    }

    @Override
    public String getString(String key) {
        return call(() -> super.getString(key));
    }

    @Override
    public int getInt(String key) {
        return call(() -> super.getInt(key));
    }

    public JSONObject getJSONObject(String key) {
        return call(() -> new JSONObject(json.getJSONObject(key)));
    }

    public JSONArray getJSONArray(String key) {
        return call(() -> new JSONArray(json.getJSONArray(key)));
    }

    @Override
    public JSONObject optJSONObject(String key) {
        return (JSONObject) super.optJSONObject(key);
    }

    @Override
    public JSONArray optJSONArray(String key) {
        return (JSONArray) super.optJSONArray(key);
    }

    public Set<String> keySet() {
        return json.keySet();
    }

    public int length() {
        return json.length();
    }

    @Override
    protected Object wrap(Object value) {
        if (value instanceof org.json.JSONObject) {
            return new JSONObject((org.json.JSONObject) value);
        }
        return value instanceof org.json.JSONArray ? new JSONArray((org.json.JSONArray) value) : value;
    }

    static <T> T call(Call<T> body) {
        try {
            return body.run();
        } catch (com.atlassian.jira.util.json.JSONException e) {
            throw new JSONException(e.getCause());
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }
}
