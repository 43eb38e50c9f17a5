// Stand-in for the host's API (host JSON library, org.json flavour); written from the plug-ins' calls.
package com.atlassian.json.jsonorg;

import java.util.Collection;

import static com.atlassian.json.jsonorg.JSONObject.call;
import static com.atlassian.json.jsonorg.JSONObject.unwrap;

/** Hands every call on to an {@link org.json.JSONArray}; nested objects and arrays come back as stand-in types. */
public class JSONArray {

    final org.json.JSONArray array;

    public JSONArray() {
        this(new org.json.JSONArray());
    }

    public JSONArray(String source) {
        this(call(() -> new org.json.JSONArray(source)));
    }

    public JSONArray(Collection<?> values) {
        this(new org.json.JSONArray(values));
    }

    JSONArray(org.json.JSONArray array) {
        this.array = array;
    }

    public JSONArray put(Object value) {
        array.put(unwrap(value));
        return this;
    }

    public String getString(int index) {
        return call(() -> array.getString(index));
    }

    public JSONObject getJSONObject(int index) {
        return call(() -> new JSONObject(array.getJSONObject(index)));
    }

    public int length() {
        return array.length();
    }

    @Override
    public String toString() {
        return array.toString();
    }
}
