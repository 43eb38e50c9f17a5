// Stand-in for the host's API (issue tracker): only the members this project calls.
package com.atlassian.mail.server;

public interface MailServer {

    String getHostname();

    String getPort();
}
