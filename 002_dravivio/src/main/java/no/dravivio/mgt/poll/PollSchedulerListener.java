/*
 * Scheduler listener that ignores every event except scheduler errors, which it logs at debug
 * level wrapped in a ServiceException. AttributePollServiceImpl installs it as the only scheduler
 * listener.
 */
package no.dravivio.mgt.poll;

import no.dravivio.common.Logger;
import no.dravivio.common.msg.ServiceException;

import org.quartz.SchedulerException;
import org.quartz.SchedulerListener;
import org.quartz.Trigger;

/**
 * An instance of this class will log errors thrown
 * when jobs tries to call the listener which
 * is not scheduled anymore
 * 
 * 
 * 
 */
public class PollSchedulerListener implements SchedulerListener {

	public void jobScheduled(Trigger trigger) {

	}

	public void jobUnscheduled(String triggerName, String triggerGroup) {

	}

	public void triggerFinalized(Trigger trigger) {

	}

	public void triggersPaused(String triggerName, String triggerGroup) {

	}

	public void triggersResumed(String triggerName, String triggerGroup) {

	}

	public void jobsPaused(String jobName, String jobGroup) {

	}

	public void jobsResumed(String jobName, String jobGroup) {

	}

	/**
	 * The message text is fixed and always blames a missing job listener; the scheduler's own
	 * error text is appended to it.
	 */
	public void schedulerError(String excstr, SchedulerException e) {
		String msg = "Could not find listener for job.\nProbably caused by successive refresh calls that removes the previous listener\nbefore the actual job was completed.\n"+excstr;
		Logger.getLogger().debug(msg, new ServiceException(msg, e)); 
	}

	public void schedulerShutdown() {

	}

}
