// Stand-in for the host's API (identity server): only the members this project calls.
package com.atlassian.scheduler.config;

import java.util.Objects;

public final class JobRunnerKey {
    private final String id;

    private JobRunnerKey(String id) {
        this.id = Objects.requireNonNull(id);
    }

    public static JobRunnerKey of(String id) {
        return new JobRunnerKey(id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JobRunnerKey && id.equals(((JobRunnerKey) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
