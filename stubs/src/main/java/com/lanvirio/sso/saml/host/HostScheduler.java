// Host runner (stand-in for the host products): the host's two job schedulers (plug-in jobs by name and class, and
// job runners by key) over the runner's scheduler threads; a job runs at its start time, then every interval.
package com.lanvirio.sso.saml.host;

import com.atlassian.sal.api.scheduling.PluginJob;
import com.atlassian.sal.api.scheduling.PluginScheduler;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.Schedule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class HostScheduler implements PluginScheduler, SchedulerService {
    private static final Logger LOG = LoggerFactory.getLogger(HostScheduler.class);
    private final ScheduledExecutorService executor;
    /** Scheduled jobs by name (plug-in jobs) or JobId. */
    private final Map<Object, Job> jobs = new ConcurrentHashMap<>();
    private final Map<JobRunnerKey, JobRunner> runners = new ConcurrentHashMap<>();

    /** A scheduled job: its next runs, and its run for {@link #runNow}. */
    private record Job(ScheduledFuture<?> future, Runnable run) {
    }

    HostScheduler(ScheduledExecutorService executor) {
        this.executor = executor;
    }

    @Override
    public void scheduleJob(String jobKey, Class<? extends PluginJob> jobClass, Map<String, Object> jobDataMap,
                            Date startTime, long repeatInterval) {
        PluginJob job;
        try {
            job = jobClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create job " + jobClass.getName(), e);
        }
        schedule(jobKey, () -> job.execute(jobDataMap), startTime, repeatInterval);
    }

    @Override
    public void unscheduleJob(String jobKey) {
        Job job = jobs.remove(jobKey);
        if (job == null) {
            throw new IllegalArgumentException("No job with key " + jobKey);
        }
        job.future.cancel(false);
    }

    @Override
    public void registerJobRunner(JobRunnerKey jobRunnerKey, JobRunner jobRunner) {
        runners.put(jobRunnerKey, jobRunner);
    }

    @Override
    public void unregisterJobRunner(JobRunnerKey jobRunnerKey) {
        runners.remove(jobRunnerKey);
    }

    @Override
    public void scheduleJob(JobId jobId, JobConfig jobConfig) {
        Schedule schedule = jobConfig.getSchedule();
        schedule(jobId, () -> {
            JobRunner runner = runners.get(jobConfig.getJobRunnerKey());
            if (runner != null) {
                runner.runJob(() -> jobConfig);
            }
        }, schedule == null ? null : schedule.getFirstRunTime(), schedule == null ? 0 : schedule.getIntervalInMillis());
    }

    @Override
    public void unscheduleJob(JobId jobId) {
        Job job = jobs.remove(jobId);
        if (job != null) {
            job.future.cancel(false);
        }
    }

    /** Runs a scheduled job now on the caller's thread, as the scheduler runs it; false when no job has this key. */
    public boolean runNow(Object key) {
        Job job = jobs.get(key);
        if (job != null) {
            job.run.run();
        }
        return job != null;
    }

    /** Runs the job from start (now when null), then every interval (once when the interval is 0); replaces a job of the same key. */
    private void schedule(Object key, Runnable job, Date start, long interval) {
        Runnable run = () -> {
            try {
                job.run();
            } catch (Throwable e) {
                LOG.error("Job {} failed", key, e);
            }
        };
        long delay = start == null ? 0 : Math.max(0, start.getTime() - System.currentTimeMillis());
        ScheduledFuture<?> future = interval > 0
                ? executor.scheduleWithFixedDelay(run, delay, interval, TimeUnit.MILLISECONDS)
                : executor.schedule(run, delay, TimeUnit.MILLISECONDS);
        Job replaced = jobs.put(key, new Job(future, run));
        if (replaced != null) {
            replaced.future.cancel(false);
        }
    }
}
