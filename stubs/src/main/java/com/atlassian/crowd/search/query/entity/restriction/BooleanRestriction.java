// Stand-in for the host's API (identity server): only the members this project calls.
package com.atlassian.crowd.search.query.entity.restriction;

import java.util.List;

/** Joins restrictions with AND or OR. */
public final class BooleanRestriction implements SearchRestriction {
    public enum BooleanLogic {
        AND, OR
    }

    private final BooleanLogic booleanLogic;
    private final List<SearchRestriction> restrictions;

    public BooleanRestriction(BooleanLogic booleanLogic, SearchRestriction... restrictions) {
        this.booleanLogic = booleanLogic;
        this.restrictions = List.of(restrictions);
    }

    public BooleanLogic getBooleanLogic() {
        return booleanLogic;
    }

    public List<SearchRestriction> getRestrictions() {
        return restrictions;
    }

    @Override
    public String toString() {
        return booleanLogic + restrictions.toString();
    }
}
