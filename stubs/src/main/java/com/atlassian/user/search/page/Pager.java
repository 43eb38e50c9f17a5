// Stand-in for the host's API (wiki): only the members this project calls.
package com.atlassian.user.search.page;

public interface Pager<T> extends Iterable<T> {
}
