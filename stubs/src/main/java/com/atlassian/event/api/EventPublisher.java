// Stand-in for the hosts' shared plug-in API: only the members this project calls.
package com.atlassian.event.api;

public interface EventPublisher {

    void publish(Object event);
}
