// Stand-in for the host's API (host JSON library, org.json flavour); written from the plug-ins' calls.
package com.atlassian.json.jsonorg;

/** Unchecked: callers use JSON methods without handling it. */
public class JSONException extends RuntimeException {

    public JSONException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
