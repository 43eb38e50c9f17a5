// Stand-in for the host's API (git server): only the members this project calls.
package com.atlassian.bitbucket.user;

import com.atlassian.bitbucket.util.UncheckedOperation;

/** Runs an operation with the raised permission. */
public interface EscalatedSecurityContext {
    <T> T call(UncheckedOperation<T> operation);
}
