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

	/**
	 * All scheduler events except schedulerError are ignored.
	 */
	public void jobScheduled(Trigger arg0) {

	}

	public void jobUnscheduled(String arg0, String arg1) {

	}

	public void triggerFinalized(Trigger arg0) {

	}

	public void triggersPaused(String arg0, String arg1) {

	}

	public void triggersResumed(String arg0, String arg1) {

	}

	public void jobsPaused(String arg0, String arg1) {

	}

	public void jobsResumed(String arg0, String arg1) {

	}

	/**
	 * Scheduler errors are only logged at debug level and never rethrown.
	 */
	public void schedulerError(String excstr, SchedulerException e) {
		String msg = "Could not find listener for job.\nProbably caused by successive refresh calls that removes the previous listener\nbefore the actual job was completed.\n"+excstr;
		Logger.getLogger().debug(msg, new ServiceException(msg, e)); 
	}

	public void schedulerShutdown() {

	}

}
