// Stand-in for the host's API (identity server): only the members this project calls.
package com.atlassian.crowd.search.query.entity;

import com.atlassian.crowd.embedded.api.Query;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.query.entity.restriction.SearchRestriction;

/** Entities of one kind that meet a restriction, at most maxResults of them. */
public final class EntityQuery<T> implements Query<T> {
    private final Class<T> returnType;
    private final EntityDescriptor entityDescriptor;
    private final SearchRestriction searchRestriction;
    private final int maxResults;

    /**
     * Stores its arguments unchecked; the real EntityQuery also takes a start index and rejects
     * null arguments and invalid result limits.
     */
    public EntityQuery(Class<T> returnType, EntityDescriptor entityDescriptor, SearchRestriction searchRestriction, int maxResults) {
        this.returnType = returnType;
        this.entityDescriptor = entityDescriptor;
        this.searchRestriction = searchRestriction;
        this.maxResults = maxResults;
    }

    @Override
    public Class<T> getReturnType() {
        return returnType;
    }

    public EntityDescriptor getEntityDescriptor() {
        return entityDescriptor;
    }

    public SearchRestriction getSearchRestriction() {
        return searchRestriction;
    }

    @Override
    public int getMaxResults() {
        return maxResults;
    }

    @Override
    public String toString() {
        return "EntityQuery{" + entityDescriptor + " where " + searchRestriction + ", max " + maxResults + "}";
    }
}
