// Stand-in for the host's API (identity server): only the members this project calls.
package com.atlassian.crowd.search.query.entity.restriction.constants;

import com.atlassian.crowd.search.query.entity.restriction.Property;

public final class GroupTermKeys {
    public static final Property<String> NAME = new Property<>("name", String.class);

    private GroupTermKeys() {
    }
}
