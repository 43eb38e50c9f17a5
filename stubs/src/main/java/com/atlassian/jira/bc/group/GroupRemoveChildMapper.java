// Stand-in for the host's API (issue tracker): only the members this project calls.
package com.atlassian.jira.bc.group;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Which groups each user (child) is to be removed from. */
public class GroupRemoveChildMapper {

    private final Map<String, Set<String>> groupsByChild = new LinkedHashMap<>();

    public GroupRemoveChildMapper register(String childName, String groupName) {
        groupsByChild.computeIfAbsent(childName, k -> new LinkedHashSet<>()).add(groupName);
        return this;
    }

    public Map<String, Set<String>> getGroupsByChild() {
        return groupsByChild;
    }
}
