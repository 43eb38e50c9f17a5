package com.lanvirio.sso.saml;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The values read from a validated SAML response: the NameID, the session index, the relay state
 * URL and the user attributes (one name can carry several values).
 */
public class MoSAMLResponse {

    private final String nameId;
    private final String sessionIndex;
    private String relayStateURL;
    private final Map<String, String[]> attributes;

    public MoSAMLResponse(String nameId, String sessionIndex, String relayStateURL, Map<String, String[]> attributes) {
        this.nameId = nameId;
        this.sessionIndex = sessionIndex;
        this.relayStateURL = relayStateURL;
        this.attributes = attributes;
    }

    public String getNameId() {
        return nameId;
    }

    public String getSessionIndex() {
        return sessionIndex;
    }

    public String getRelayStateURL() {
        return relayStateURL;
    }

    public void setRelayStateURL(String relayStateURL) {
        this.relayStateURL = relayStateURL;
    }

    public Map<String, String[]> getAttributes() {
        return attributes;
    }

    @Override
    public String toString() {
        String attrs = attributes == null ? "null" : attributes.entrySet().stream()
                .map(e -> e.getKey() + "=" + Arrays.toString(e.getValue())).collect(Collectors.joining(", ", "{", "}"));
        return getClass().getSimpleName() + "[nameId=" + nameId + ", sessionIndex=" + sessionIndex
                + ", relayStateURL=" + relayStateURL + ", attributes=" + attrs + "]";
    }
}
