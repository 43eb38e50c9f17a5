// Stand-in for the host's API (identity server): only the members this project calls.
package com.atlassian.crowd.embedded.api;

public interface CrowdService {
    /** The user whose password this is; throws when the name or password is wrong. */
    User authenticate(String name, String credential);

    User getUser(String name);

    Group getGroup(String name);

    /** Results in a List. */
    <T> Iterable<T> search(Query<T> query);

    void addUserToGroup(User user, Group group);

    void setUserAttribute(User user, String attributeName, String attributeValue);
}
