// Stand-in for the host's API (issue tracker): only the members this project calls.
package com.atlassian.mail.server;

import com.atlassian.mail.Email;

public interface SMTPMailServer extends MailServer {

    void send(Email email);
}
