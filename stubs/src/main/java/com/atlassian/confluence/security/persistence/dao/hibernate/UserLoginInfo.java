// Stand-in for the host's API (wiki): only the members this project calls.
package com.atlassian.confluence.security.persistence.dao.hibernate;

import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Date;

/** Login record of one user. */
public class UserLoginInfo {
    private final ConfluenceUser user;
    private Date lastSuccessfulLogin;
    private Date lastFailedLogin;

    public UserLoginInfo(ConfluenceUser user) {
        this.user = user;
    }

    public void successfulLogin(Date date) {
        lastSuccessfulLogin = date;
    }

    public void failedLogin(Date date) {
        lastFailedLogin = date;
    }
}
