// Stand-in for the host's API (identity server): only the members this project calls.
package com.atlassian.crowd.search.query.entity.restriction;

/** A condition on entities: PropertyRestriction or BooleanRestriction. */
public interface SearchRestriction {
}
