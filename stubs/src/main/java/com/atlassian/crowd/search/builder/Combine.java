// Stand-in for the host's API (identity server): only the members this project calls.
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction;
import com.atlassian.crowd.search.query.entity.restriction.SearchRestriction;

public final class Combine {
    private Combine() {
    }

    public static BooleanRestriction anyOf(SearchRestriction... restrictions) {
        return new BooleanRestriction(BooleanRestriction.BooleanLogic.OR, restrictions);
    }
}
