// Stand-in for the host's API (identity server): only the members this project calls.
package com.atlassian.crowd.search;

/** The kind of entity a search is about: compare with user() and group(). */
public final class EntityDescriptor {
    private static final EntityDescriptor USER = new EntityDescriptor("user");
    private static final EntityDescriptor GROUP = new EntityDescriptor("group");

    private final String name;

    private EntityDescriptor(String name) {
        this.name = name;
    }

    public static EntityDescriptor user() {
        return USER;
    }

    public static EntityDescriptor group() {
        return GROUP;
    }

    @Override
    public String toString() {
        return name;
    }
}
