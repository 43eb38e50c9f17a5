// Stand-in for the host's API (identity server): only the members this project calls.
package com.atlassian.crowd.model.authentication;

public class ValidationFactor {
    private final String name;
    private final String value;

    public ValidationFactor(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
