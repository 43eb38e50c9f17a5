// Stand-in for the host's API (issue tracker): only the members this project calls.
package com.atlassian.mail;

import com.atlassian.jira.component.HostComponents;
import com.atlassian.mail.server.MailServerManager;

public final class MailFactory {

    private MailFactory() {
    }

    public static MailServerManager getServerManager() {
        return HostComponents.get(MailServerManager.class);
    }
}
