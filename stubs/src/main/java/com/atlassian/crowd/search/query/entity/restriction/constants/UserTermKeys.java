// Stand-in for the host's API (identity server): only the members this project calls.
package com.atlassian.crowd.search.query.entity.restriction.constants;

import com.atlassian.crowd.search.query.entity.restriction.Property;

public final class UserTermKeys {
    public static final Property<String> EMAIL = new Property<>("email", String.class);

    private UserTermKeys() {
    }
}
