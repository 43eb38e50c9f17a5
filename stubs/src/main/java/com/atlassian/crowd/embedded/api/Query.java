// Stand-in for the host's API (identity server): only the members this project calls.
package com.atlassian.crowd.embedded.api;

/** A search: EntityQuery or MembershipQuery. */
public interface Query<T> {
    Class<T> getReturnType();

    int getMaxResults();
}
