// Stand-in for the host's API (identity server): only the members this project calls.
package com.atlassian.scheduler;

public class SchedulerRuntimeException extends RuntimeException {
    public SchedulerRuntimeException(String message) {
        super(message);
    }
}
