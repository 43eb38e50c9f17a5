// Stand-in for the host's API (identity server): only the members this project calls.
package com.atlassian.scheduler;

/** Outcome of one job run; the project's runners return null for a run that succeeded. */
public class JobRunnerResponse {
    private final Throwable cause;

    private JobRunnerResponse(Throwable cause) {
        this.cause = cause;
    }

    public static JobRunnerResponse failed(Throwable cause) {
        return new JobRunnerResponse(cause);
    }
}
