// Stand-in for the host's API (wiki): only the members this project calls.
package com.atlassian.confluence.core;

import com.atlassian.core.filters.ServletContextThreadLocal;
import com.opensymphony.xwork2.ActionSupport;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/** Base of the wiki's actions; messages, errors and texts come from Struts' ActionSupport. */
public class ConfluenceActionSupport extends ActionSupport {
    public HttpServletRequest getCurrentRequest() {
        return ServletContextThreadLocal.getRequest();
    }

    public HttpSession getCurrentSession() {
        return getCurrentRequest().getSession();
    }

    /** The arguments only tell the host how to show the message; the text is added as given. */
    public void addActionError(String message, Object... args) {
        addActionError(message);
    }

    public void addActionMessage(String message, Object... args) {
        addActionMessage(message);
    }

    /** Permissions the user needs to run the action; subclasses add to this list. */
    @SuppressWarnings("rawtypes")
    protected List getPermissionTypes() {
        return new ArrayList<String>();
    }
}
