// Stand-in for the host's API (host JSON library, org.json flavour); written from the plug-ins' calls.
package com.atlassian.json.jsonorg;

import java.util.Collection;

import static com.atlassian.json.jsonorg.JSONObject.call;

/** The issue tracker's JSON array stand-in with unchecked errors; nested objects come back as this flavour's type. */
public class JSONArray extends com.atlassian.jira.util.json.JSONArray {

    public JSONArray() {
    }

    public JSONArray(String source) {
        this(call(() -> new org.json.JSONArray(source)));
    }

    public JSONArray(Collection<?> values) {
        this(new org.json.JSONArray(values));
    }

    JSONArray(org.json.JSONArray array) {
        super(array);
    }

    @Override
    public JSONArray put(Object value) {
        return (JSONArray) super.put(value);
    }

    @Override
    public String getString(int index) {
        return call(() -> super.getString(index));
    }

    @Override
    public JSONObject getJSONObject(int index) {
        return call(() -> new JSONObject(array.getJSONObject(index)));
    }
}
