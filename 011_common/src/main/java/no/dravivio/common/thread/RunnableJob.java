package no.dravivio.common.thread;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Quartz job that runs the Runnable held as "task" in its job data.
 */
public class RunnableJob implements Job {

    public void execute(JobExecutionContext context) throws JobExecutionException {
        Runnable task = (Runnable) context.getJobDetail().getJobDataMap().get("task");
        if (task != null) {
            try {
                task.run();
            } catch (RuntimeException e) {
                throw new JobExecutionException(e);
            }
        }
    }
}
