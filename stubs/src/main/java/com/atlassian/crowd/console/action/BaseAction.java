// Stand-in for the host's API (identity server): only the members this project calls.
package com.atlassian.crowd.console.action;

import com.opensymphony.xwork2.ActionSupport;

/** Base of the console's Struts actions; Struts' ActionSupport does the work. */
public class BaseAction extends ActionSupport {
    /** Shows the exception's message as an action error. */
    public void addActionError(Throwable error) {
        addActionError(error.getMessage());
    }
}
