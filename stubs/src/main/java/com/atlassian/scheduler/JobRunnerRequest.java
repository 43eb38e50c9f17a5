// Stand-in for the host's API (identity server): only the members this project calls.
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobConfig;

public interface JobRunnerRequest {
    JobConfig getJobConfig();
}
