// Stand-in for the host's API (issue tracker): only the members this project calls.
package com.atlassian.mail.queue;

import com.atlassian.mail.Email;

/** One queued mail. */
public class SingleMailQueueItem {

    private final Email email;

    public SingleMailQueueItem(Email email) {
        this.email = email;
    }

    public Email getEmail() {
        return email;
    }
}
