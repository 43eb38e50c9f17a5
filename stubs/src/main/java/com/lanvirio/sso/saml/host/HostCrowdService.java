// Host runner (stand-in for the host products): the host's embedded user directory API over the runner's in-memory
// users and groups, with searches by property (name, email, display name or a user attribute) and by membership.
package com.lanvirio.sso.saml.host;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.Query;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.runtime.OperationFailedException;
import com.atlassian.crowd.exception.runtime.UserNotFoundException;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction;
import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.PropertyRestriction;
import com.atlassian.crowd.search.query.entity.restriction.SearchRestriction;
import com.atlassian.crowd.search.query.membership.MembershipQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

final class HostCrowdService implements CrowdService, CrowdDirectoryService {
    private final HostState state;
    private final HostDirectoryManager directories;

    HostCrowdService(HostState state, HostDirectoryManager directories) {
        this.state = state;
        this.directories = directories;
    }

    @Override
    public User authenticate(String name, String credential) {
        // A wrong credential gives a runtime OperationFailedException here, where CrowdService
        // throws FailedAuthenticationException.
        requireUser(name);
        if (state.authenticate(name, credential) == null) {
            throw new OperationFailedException("Authentication failed for " + name);
        }
        return getUser(name);
    }

    @Override
    public User getUser(String name) {
        return HostUser.of(state.user(name));
    }

    @Override
    public Group getGroup(String name) {
        return name != null && state.groups.contains(name) ? HostUser.group(name) : null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Iterable<T> search(Query<T> query) {
        List<Object> found = new ArrayList<>();
        boolean users;
        if (query instanceof MembershipQuery<T> membership) {
            users = membership.getEntityToReturn() == EntityDescriptor.user();
            String name = membership.getEntityNameToMatch();
            // Only two membership queries are answered: users of a group, and groups of a user.
            // Every other combination, such as nested groups, gives an empty result, unlike Crowd.
            if (membership.isFindChildren() && users) {
                state.users.values().stream().filter(user -> user.groups.contains(name)).forEach(found::add);
            } else if (!membership.isFindChildren() && !users && membership.getEntityToMatch() == EntityDescriptor.user()) {
                HostState.User user = state.user(name);
                if (user != null) {
                    found.addAll(user.groups);
                }
            }
        } else {
            EntityQuery<T> entities = (EntityQuery<T>) query;
            users = entities.getEntityDescriptor() == EntityDescriptor.user();
            for (Object entity : users ? state.users.values() : state.groups) {
                if (matches(entity, entities.getSearchRestriction())) {
                    found.add(entity);
                }
            }
        }
        boolean names = query.getReturnType() == String.class;
        return (List<T>) found.stream().limit(query.getMaxResults()).map(entity -> users
                ? (names ? ((HostState.User) entity).name : HostUser.of((HostState.User) entity))
                : (names ? entity : HostUser.group((String) entity))).collect(Collectors.toList());
    }

    @Override
    public void addUserToGroup(User user, Group group) {
        // A group that does not exist is created here, where Crowd throws GroupNotFoundException.
        state.groups.add(group.getName());
        requireUser(user.getName()).groups.add(group.getName());
    }

    @Override
    public void setUserAttribute(User user, String attributeName, String attributeValue) {
        requireUser(user.getName()).attributes.put(attributeName, attributeValue);
    }

    @Override
    public Directory findDirectoryById(long directoryId) {
        return directories.directories.stream().filter(d -> d.getId() == directoryId).findFirst().orElse(null);
    }

    private HostState.User requireUser(String name) {
        HostState.User user = state.user(name);
        if (user == null) {
            throw new UserNotFoundException("User <" + name + "> does not exist");
        }
        return user;
    }

    /** Whether a user (HostState.User) or a group (its name) meets the restriction; no restriction matches all. */
    private static boolean matches(Object entity, SearchRestriction restriction) {
        if (restriction == null) {
            return true;
        }
        if (restriction instanceof BooleanRestriction bool) {
            return bool.getBooleanLogic() == BooleanRestriction.BooleanLogic.AND
                    ? bool.getRestrictions().stream().allMatch(r -> matches(entity, r))
                    : bool.getRestrictions().stream().anyMatch(r -> matches(entity, r));
        }
        PropertyRestriction<?> property = (PropertyRestriction<?>) restriction;
        String value = property(entity, property.getProperty().getPropertyName());
        String wanted = String.valueOf(property.getValue()).toLowerCase(Locale.ROOT);
        // Every match mode other than STARTS_WITH is compared as equality ignoring case, so
        // CONTAINS and the like match differently than in Crowd.
        return value != null && (property.getMatchMode() == MatchMode.STARTS_WITH
                ? value.toLowerCase(Locale.ROOT).startsWith(wanted) : value.toLowerCase(Locale.ROOT).equals(wanted));
    }

    private static String property(Object entity, String name) {
        if (entity instanceof String group) {
            return "name".equals(name) ? group : null;
        }
        HostState.User user = (HostState.User) entity;
        return switch (name) {
            case "name" -> user.name;
            case "email" -> user.email;
            case "displayName" -> user.displayName;
            default -> user.attributes.get(name);
        };
    }
}
