// Stand-in for the host's API (identity server): only the members this project calls.
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.SearchRestriction;
import com.atlassian.crowd.search.query.membership.MembershipQuery;

/** queryFor(type, entity) then with(restriction) or parentsOf(entity).withName(name), then returningAtMost(n). */
public final class QueryBuilder {
    private QueryBuilder() {
    }

    public static <T> PartialEntityQuery<T> queryFor(Class<T> returnType, EntityDescriptor entity) {
        return new PartialEntityQuery<>(returnType, entity);
    }

    public static final class PartialEntityQuery<T> {
        private final Class<T> returnType;
        private final EntityDescriptor entity;

        private PartialEntityQuery(Class<T> returnType, EntityDescriptor entity) {
            this.returnType = returnType;
            this.entity = entity;
        }

        public PartialEntityQueryWithRestriction<T> with(SearchRestriction restriction) {
            return new PartialEntityQueryWithRestriction<>(this, restriction);
        }

        public PartialMembershipQuery<T> parentsOf(EntityDescriptor entityToMatch) {
            return new PartialMembershipQuery<>(this, entityToMatch);
        }
    }

    public static final class PartialEntityQueryWithRestriction<T> {
        private final PartialEntityQuery<T> query;
        private final SearchRestriction restriction;

        private PartialEntityQueryWithRestriction(PartialEntityQuery<T> query, SearchRestriction restriction) {
            this.query = query;
            this.restriction = restriction;
        }

        public EntityQuery<T> returningAtMost(int maxResults) {
            return new EntityQuery<>(query.returnType, query.entity, restriction, maxResults);
        }
    }

    public static final class PartialMembershipQuery<T> {
        private final PartialEntityQuery<T> query;
        private final EntityDescriptor entityToMatch;
        private String name;

        private PartialMembershipQuery(PartialEntityQuery<T> query, EntityDescriptor entityToMatch) {
            this.query = query;
            this.entityToMatch = entityToMatch;
        }

        public PartialMembershipQuery<T> withName(String name) {
            this.name = name;
            return this;
        }

        public MembershipQuery<T> returningAtMost(int maxResults) {
            return new MembershipQuery<>(query.returnType, false, query.entity, entityToMatch, name, maxResults);
        }
    }
}
