// Stand-in for the host's API (identity server): only the members this project calls.
package com.atlassian.crowd.embedded.impl;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.OperationType;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class ImmutableDirectory implements Directory {
    private final Long id;
    private final String name;
    private final boolean active;
    private final DirectoryType type;
    private final Set<OperationType> allowedOperations;
    private final Map<String, String> attributes;

    /**
     * Description, encryption type, implementation class and both dates are ignored here; the real
     * class keeps them and returns them through its getters, which this stub omits.
     */
    public ImmutableDirectory(Long id, String name, boolean active, String description, String encryptionType,
                              DirectoryType type, String implementationClass, Date createdDate, Date updatedDate,
                              Set<OperationType> allowedOperations, Map<String, String> attributes) {
        this.id = id;
        this.name = name;
        this.active = active;
        this.type = type;
        this.allowedOperations = Collections.unmodifiableSet(new HashSet<>(allowedOperations));
        this.attributes = Collections.unmodifiableMap(new HashMap<>(attributes));
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DirectoryType getType() {
        return type;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public Map<String, String> getAttributes() {
        return attributes;
    }

    @Override
    public Set<OperationType> getAllowedOperations() {
        return allowedOperations;
    }
}
