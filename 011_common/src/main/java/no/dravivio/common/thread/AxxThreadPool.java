/*
 * Wraps a Quartz scheduler with its own fixed pool of daemon worker threads and an in-memory job
 * store, so that Runnables can run once, at once or after a delay. The constructor builds and
 * starts the scheduler before invokeLater or cancel can be used. invokeLater wraps each task in a
 * one-shot job named by a fresh random UUID and returns that UUID. cancel takes the UUID and
 * deletes the job.
 */
package no.dravivio.common.thread;

import java.util.Date;
import java.util.UUID;

import no.dravivio.common.Logger;

import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.impl.DirectSchedulerFactory;
import org.quartz.simpl.RAMJobStore;
import org.quartz.simpl.SimpleThreadPool;
import org.quartz.spi.JobStore;

public class AxxThreadPool {

    private static Logger log = Logger.getLogger();
    DirectSchedulerFactory schedFact = DirectSchedulerFactory.getInstance();
    Scheduler scheduler;

    SimpleThreadPool tp;

    /**
     * Thread pool using quartz scheduler
     */
    public AxxThreadPool(String name, int numberOfThreads) {
        try {

            // Daemon threads keep the pool from holding the JVM open at exit. initialize runs
            // before the pool is handed to the scheduler.
            tp = new SimpleThreadPool(numberOfThreads, Thread.NORM_PRIORITY);
            tp.setThreadNamePrefix(name);
            tp.setMakeThreadsDaemons(true);
            tp.initialize();

            JobStore jobStore = new RAMJobStore();

            // The scheduler is registered under the pool name with instance id "1", and then
            // looked up again by that name.
            schedFact.createScheduler(name, "1", tp, jobStore);
            scheduler = schedFact.getScheduler(name);
            scheduler.start();

        } catch (SchedulerException e) {
            log.error("Could not create ThreadPool:" + name, e);
            throw new IllegalStateException("Could not create ThreadPool:" + name, e);
        }
    }

    public Object invokeLater(Runnable task) {
        return invokeLater(task, 0);
    }

    /**
     * Schedules the task to fire once at now plus sleep milliseconds, so sleep 0 means as soon as
     * a worker is free. Returns the job's UUID, or null if the scheduler rejects the job; that
     * error is only logged.
     */
    public Object invokeLater(Runnable task, long sleep) {
        UUID uniqueId = UUID.randomUUID();
        JobDetail jobDetail = new JobDetail(uniqueId.toString(), "Runnable", RunnableJob.class);

        jobDetail.getJobDataMap().put("task", task);
        jobDetail.getJobDataMap().put("id", uniqueId);

        long startTime = System.currentTimeMillis() + sleep;

        long waitTime = 1000;
        if (sleep < waitTime && sleep > 20) {
            waitTime = sleep;
        }

        // Repeat count 0 and repeat interval 0 make the trigger fire exactly once at startTime.
        // The null end time sets no upper bound.
        SimpleTrigger trigger = new SimpleTrigger(
                task.toString() + startTime, null,
                new Date(startTime),
                null,
                0,
                0l);

        try {
            scheduler.scheduleJob(jobDetail, trigger);

            return uniqueId;
        } catch (SchedulerException e) {
            log.error("Unhandled throwable caught in invokeLater:" + task.toString(), e);
        }
        return null;
    }

    /**
     * Deletes the job by the UUID from invokeLater in the "Runnable" group. Returns false if no
     * such job is left, for example because it already ran, or on a scheduler error logged at
     * debug level. The task is used only in that log message.
     */
    public boolean cancel(Object uniqueId, Runnable task) {
        try {
            return scheduler.deleteJob(uniqueId.toString(), "Runnable");
        } catch (SchedulerException e) {
            log.debug("Could not cancel:" + task.toString(), e);
        }
        return false;
    }
}
