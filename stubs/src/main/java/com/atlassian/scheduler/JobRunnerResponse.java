// Stand-in for the host's API (identity server): only the members this project calls.
package com.atlassian.scheduler;

/** Outcome of one job run; the project's runners return null. */
public class JobRunnerResponse {
}
