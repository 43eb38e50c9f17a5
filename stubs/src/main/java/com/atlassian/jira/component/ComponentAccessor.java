// Stand-in for the host's API (issue tracker): only the members this project calls.
package com.atlassian.jira.component;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.mail.queue.MailQueue;
import com.atlassian.mail.server.MailServerManager;

/** Static look-ups of host components, answered from {@link HostComponents}. */
public final class ComponentAccessor {

    private ComponentAccessor() {
    }

    public static <T> T getComponent(Class<T> type) {
        return HostComponents.get(type);
    }

    /**
     * This reads the same registry as getComponent, while the real host looks here for a service
     * another plug-in exports rather than for a core component.
     */
    public static <T> T getOSGiComponentInstanceOfType(Class<T> type) {
        return HostComponents.get(type);
    }

    public static UserUtil getUserUtil() {
        return getComponent(UserUtil.class);
    }

    public static UserManager getUserManager() {
        return getComponent(UserManager.class);
    }

    public static GroupManager getGroupManager() {
        return getComponent(GroupManager.class);
    }

    public static CrowdService getCrowdService() {
        return getComponent(CrowdService.class);
    }

    public static JiraAuthenticationContext getJiraAuthenticationContext() {
        return getComponent(JiraAuthenticationContext.class);
    }

    public static UserPropertyManager getUserPropertyManager() {
        return getComponent(UserPropertyManager.class);
    }

    public static MailQueue getMailQueue() {
        return getComponent(MailQueue.class);
    }

    public static MailServerManager getMailServerManager() {
        return getComponent(MailServerManager.class);
    }

    public static ApplicationProperties getApplicationProperties() {
        return getComponent(ApplicationProperties.class);
    }
}
