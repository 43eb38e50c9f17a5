// Stand-in for the host's API (git server): only the members this project calls.
package com.atlassian.bitbucket.util;

public interface Page<T> {
    Iterable<T> getValues();
    PageRequest getNextPageRequest();
    boolean getIsLastPage();
}
