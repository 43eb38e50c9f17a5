// Stand-in for the host's API (identity server): only the members this project calls.
package com.atlassian.crowd.search.query.entity.restriction;

/** A named entity property, e.g. a user's "email" or a custom attribute. */
public final class Property<V> {
    private final String propertyName;
    private final Class<V> propertyType;

    public Property(String propertyName, Class<V> propertyType) {
        this.propertyName = propertyName;
        this.propertyType = propertyType;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public Class<V> getPropertyType() {
        return propertyType;
    }

    @Override
    public String toString() {
        return propertyName;
    }
}
