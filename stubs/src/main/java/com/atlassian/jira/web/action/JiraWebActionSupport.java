// Stand-in for the host's API (issue tracker): only the members this project calls.
package com.atlassian.jira.web.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import webwork.action.ServletActionContext;

/**
 * Base of the plug-in's actions. The host binds the request parameters, then calls execute(), which runs
 * doValidation() and, unless it added errors, doExecute(). The result names the view; null means the action
 * wrote the response itself.
 */
public class JiraWebActionSupport {

    public static final String SUCCESS = "success";
    public static final String INPUT = "input";
    public static final String ERROR = "error";

    private final List<String> errorMessages = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();

    public String execute() throws Exception {
        doValidation();
        return hasAnyErrors() ? INPUT : doExecute();
    }

    protected void doValidation() {
    }

    protected String doExecute() throws Exception {
        return SUCCESS;
    }

    public HttpServletRequest getHttpRequest() {
        return ServletActionContext.getRequest();
    }

    public HttpServletResponse getHttpResponse() {
        return ServletActionContext.getResponse();
    }

    public void addErrorMessage(String message) {
        errorMessages.add(message);
    }

    public void addErrorMessageByKeyIfAbsent(String key) {
        String message = getText(key);
        if (!errorMessages.contains(message)) {
            errorMessages.add(message);
        }
    }

    /** Keeps a message for the page; type, closeable and target only style it in the host. */
    public void addMessageToResponse(String message, String type, boolean closeable, String target) {
        messages.add(message);
    }

    public boolean hasAnyErrors() {
        return !errorMessages.isEmpty();
    }

    public List<String> getErrorMessages() {
        return errorMessages;
    }

    public List<String> getMessages() {
        return messages;
    }

    /** The text for an i18n key from the host's I18nHelper; the key itself when there is none. */
    public String getText(String key) {
        I18nHelper i18n = ComponentAccessor.getComponent(I18nHelper.class);
        return i18n == null ? key : i18n.getText(key);
    }

    public boolean isSystemAdministrator() {
        return hasGlobalPermission(GlobalPermissionKey.SYSTEM_ADMIN);
    }

    public boolean hasGlobalPermission(GlobalPermissionKey key) {
        ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        return user != null && ComponentAccessor.getComponent(GlobalPermissionManager.class).hasPermission(key, user);
    }
}
