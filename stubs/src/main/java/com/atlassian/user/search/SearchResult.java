// Stand-in for the host's API (wiki): only the members this project calls.
package com.atlassian.user.search;

import com.atlassian.user.User;
import com.atlassian.user.search.page.Pager;

public interface SearchResult {
    Pager<User> pager();
}
