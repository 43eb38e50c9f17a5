// Stand-in for the host's API (issue tracker): only the members this project calls.
package com.atlassian.mail.queue;

public interface MailQueue {

    void addItem(SingleMailQueueItem item);
}
