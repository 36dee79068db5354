/*
 * Adapts a PollListener to a Quartz JobListener, which the scheduler finds by name. On a failed
 * run it deletes the job and unregisters itself; otherwise it forwards the report that
 * PollSubscription left in the execution context.
 */
package no.dravivio.mgt.poll;

import no.dravivio.common.Logger;
import no.dravivio.common.msg.ServiceException;

import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;
import org.quartz.Scheduler;

/**
 * 
 * Adapts a PollListener to a Quartz JobListener, passing the result
 * report of a poll job on to the PollListener.
 * 
 */
public class PollListenerWrapper implements JobListener {
	
	private PollListener listener;

	private String name;

	public PollListenerWrapper(PollListener listener) {
		this.listener = listener;
        // This is only a default name; addSubscription replaces it with the subscription id before
        // registering the wrapper.
        this.name = listener.toString();
	}

	public PollListener getInternalPollListener(){
		return listener;
	}

	public String getName() {
		return name;
	}

	public void SetName(String name) {
		this.name = name;
	}

	public void jobToBeExecuted(JobExecutionContext context) {}

	public void jobExecutionVetoed(JobExecutionContext context) {
		System.out.println("veto" + name);
	}

	public void jobWasExecuted(JobExecutionContext context, JobExecutionException exception) {
		// A failed run removes the job and this listener, so polling stops for this subscription
		// at this interval.
		if ( exception != null ) { 
			try{
				Scheduler sched = context.getScheduler();
				JobDetail detail = context.getJobDetail();
				sched.deleteJob(detail.getName(), detail.getGroup());
				sched.removeJobListener(name);
				String msg = "Polling job failed. Both job and listener was deleted from the Quarts scheduling system";
				Logger.getLogger().debug(msg, new ServiceException(msg, exception));
			} catch (Throwable t) {
				String msg = "The removal of the job failed";
				Logger.getLogger().debug(msg, new ServiceException(msg, t));			
			}
		} else {
			// Null when no report is stored, as after a normal run where PollSubscription clears
			// it, so each report is forwarded once.
			PollResultReport report = (PollResultReport) context.get(PollSubscription.RESULTREPORT);
			if (report!=null)
				listener.handlePollResult(report);
		}
	}


}
