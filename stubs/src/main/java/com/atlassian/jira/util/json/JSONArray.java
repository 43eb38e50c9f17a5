// Stand-in for the host's API (issue tracker JSON utilities); written from the plug-ins' calls.
package com.atlassian.jira.util.json;

import static com.atlassian.jira.util.json.JSONObject.call;
import static com.atlassian.jira.util.json.JSONObject.unwrap;

/** Hands every call on to an {@link org.json.JSONArray}; nested objects come back as stand-in types. */
public class JSONArray {

    protected final org.json.JSONArray array;

    public JSONArray() {
        this(new org.json.JSONArray());
    }

    protected JSONArray(org.json.JSONArray array) {
        this.array = array;
    }

    public JSONArray put(Object value) {
        array.put(unwrap(value));
        return this;
    }

    public String getString(int index) throws JSONException {
        return call(() -> array.getString(index));
    }

    public JSONObject getJSONObject(int index) throws JSONException {
        return call(() -> new JSONObject(array.getJSONObject(index)));
    }

    public JSONObject optJSONObject(int index) {
        org.json.JSONObject value = array.optJSONObject(index);
        return value == null ? null : new JSONObject(value);
    }

    public int length() {
        return array.length();
    }

    @Override
    public String toString() {
        return array.toString();
    }
}
