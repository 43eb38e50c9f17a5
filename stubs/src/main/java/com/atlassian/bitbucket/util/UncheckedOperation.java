// Stand-in for the host's API (git server): only the members this project calls.
package com.atlassian.bitbucket.util;

public interface UncheckedOperation<T> {
    T perform();
}
