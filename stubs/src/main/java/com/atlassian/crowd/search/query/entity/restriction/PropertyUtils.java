// Stand-in for the host's API (identity server): only the members this project calls.
package com.atlassian.crowd.search.query.entity.restriction;

public final class PropertyUtils {
    private PropertyUtils() {
    }

    public static Property<String> ofTypeString(String propertyName) {
        return new Property<>(propertyName, String.class);
    }
}
