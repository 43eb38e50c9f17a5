// Stand-in for the host's API: only the members this project calls.
package com.atlassian.sal.api.scheduling;

import java.util.Date;
import java.util.Map;

public interface PluginScheduler {
    void scheduleJob(String jobKey, Class<? extends PluginJob> jobClass, Map<String, Object> jobDataMap, Date startTime,
            long repeatInterval);

    /** Throws IllegalArgumentException when no job has this key. */
    void unscheduleJob(String jobKey);
}
