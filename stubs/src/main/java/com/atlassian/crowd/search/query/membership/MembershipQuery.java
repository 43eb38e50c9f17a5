// Stand-in for the host's API (identity server): only the members this project calls.
package com.atlassian.crowd.search.query.membership;

import com.atlassian.crowd.embedded.api.Query;
import com.atlassian.crowd.search.EntityDescriptor;

/**
 * Entities of kind entityToReturn related to the named entity of kind entityToMatch: its
 * parents (the groups a user is in) or, with findChildren, its members.
 */
public final class MembershipQuery<T> implements Query<T> {
    private final Class<T> returnType;
    private final boolean findChildren;
    private final EntityDescriptor entityToReturn;
    private final EntityDescriptor entityToMatch;
    private final String entityNameToMatch;
    private final int maxResults;

    public MembershipQuery(Class<T> returnType, boolean findChildren, EntityDescriptor entityToReturn,
                           EntityDescriptor entityToMatch, String entityNameToMatch, int maxResults) {
        this.returnType = returnType;
        this.findChildren = findChildren;
        this.entityToReturn = entityToReturn;
        this.entityToMatch = entityToMatch;
        this.entityNameToMatch = entityNameToMatch;
        this.maxResults = maxResults;
    }

    @Override
    public Class<T> getReturnType() {
        return returnType;
    }

    public boolean isFindChildren() {
        return findChildren;
    }

    public EntityDescriptor getEntityToReturn() {
        return entityToReturn;
    }

    public EntityDescriptor getEntityToMatch() {
        return entityToMatch;
    }

    public String getEntityNameToMatch() {
        return entityNameToMatch;
    }

    @Override
    public int getMaxResults() {
        return maxResults;
    }

    @Override
    public String toString() {
        return "MembershipQuery{" + entityToReturn + (findChildren ? " members of " : " parents of ") + entityToMatch
                + " " + entityNameToMatch + ", max " + maxResults + "}";
    }
}
