/*
 * Runs one poll for one subscription interval as a Quartz job. It reads that interval's entries
 * from its job detail, fetches every attribute in one batch from the ManagementServer and compares
 * each result with the entry's last value. Changed or first values become PollResultReports, which
 * are put in the execution context and passed directly to the job's named listeners. interrupt
 * cancels the batch and stops further reporting, and handleAVC runs the same comparison on values
 * carried by a notification.
 */
package no.dravivio.mgt.poll;

import java.util.ArrayList;
import java.util.Iterator;

import no.dravivio.common.Logger;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.common.msg.ServiceException;
import no.dravivio.common.msg.SystemException;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.Batch;
import no.dravivio.mgt.BatchGet;
import no.dravivio.mgt.InstanceNotFoundException;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.notification.AVCNotification;

import org.quartz.InterruptableJob;
import org.quartz.JobExecutionContext;
import org.quartz.JobListener;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.UnableToInterruptJobException;

/**
 * The Job that is deployed into the quartz scheduler.
 */

public class PollSubscription implements InterruptableJob {

	/**
	 * Execution context key under which the report being delivered is stored, where
	 * PollListenerWrapper reads it.
	 */
	public static final String RESULTREPORT = "RESULTREPORT";
 
    private static Logger log = Logger.getLogger();

	private ArrayList pollEntryList = null;
	
	/**
	 * Kept from the last execute because sendResultReport, including calls from handleAVC, needs
	 * it to reach the scheduler and listeners.
	 */
	private JobExecutionContext context = null;

	private PollSubscriptionDetails details = null;
	
	/**
	 * Read and written through the synchronized accessors below, since interrupt may arrive from
	 * another thread than execute.
	 */
	private boolean isCancelled = false;
	
	private Batch batch =null;
	
	/**
	 * Fetches the data from the list,checks the server for the current values, and
	 * returns the results back to the listener.
	 * 
	 * @param context
	 */
	public void execute(JobExecutionContext	context) {
		this.context = context;
		details = (PollSubscriptionDetails)context.getJobDetail();
		// The job group is the interval string, so only the entries of this job's interval are
		// polled.
		pollEntryList = details.getEntries(details.getGroup());
		try{
			if ( log.isDebugEnabled() ) {
				StringBuffer sb = new StringBuffer();
				Iterator iter = pollEntryList.iterator();
				while ( iter.hasNext() ) {
					PollEntry pollEntry = (PollEntry)iter.next();
					sb.append(" " + pollEntry.toString() + " ");
				}
				log.debug("PollSubscription fired : " + sb.toString());
			}
			batch = createBatch();
			long start1 = System.currentTimeMillis();
			ManagementServer mgtSrv = (ManagementServer) ServiceLocator.getInstance().lookup("ManagementServer", true);
			try {
				mgtSrv.executeBatch(batch);	
			} catch( InstanceNotFoundException e ) {
				if ( log.isDebugEnabled() ) { 
					log.debug("Instance not found:" + e.getMessage());
				}
			}
		    if ( log.isDebugEnabled() ) {
		    	long diff1 = System.currentTimeMillis()-start1;
			    log.debug("Time usage for batch GET : " + diff1 + " ms");
		    }
		    long start2 = System.currentTimeMillis();
			processResult(batch);
		    if ( log.isDebugEnabled() ) {
		    	long diff2 = System.currentTimeMillis()-start2;
			    log.debug("Time usage for processing result : " + diff2 + " ms");
		    }
		}catch (Throwable t) {
			log.debug("Batch Poll failure: "+t.getMessage(), t);
			ManagementServer mgtSrv = (ManagementServer) ServiceLocator.getInstance().lookup("ManagementServer", true);
			try {
				Iterator it = pollEntryList.iterator();
				while(it.hasNext()){
					PollEntry entry = (PollEntry)it.next();			
					mgtSrv.queryMBeans(entry.getMoid());
				}
			} catch (Exception e) {
				log.debug("Query MBean failed", e);
			}			
			/* try once more */
			try{
				batch = createBatch();			
				mgtSrv.executeBatch(batch);
			}catch(Throwable t2){
				String msg = "Batch retry polling failed, this might be caused by physical changes on the Network Element:";
				log.debug(msg+t2.getMessage(), t2);
			}
			processResult(batch);	
		}
	}

	private Batch createBatch() throws MBeanException {
		Batch batch = new Batch(2);
		Iterator it = pollEntryList.iterator();
		while (it.hasNext()) {
			PollEntry entry = (PollEntry)it.next();
			String attName = entry.getAttName();
			// An empty name is only logged and the get is still added, keeping one operation per
			// entry in entry order, which processResult relies on.
			if ( attName.equals("") ) {
				log.error("No attribute specified for MO : " + entry.getMoid());
			}
			batch.getAttribute(entry.getMoid(), entry.getAttName());
		}
		return batch;		
	}

	/**
	 * Evaluates the result of each get operation in the batch against its poll entry.
	 * 
	 * @param batch
	 */ 
	private void processResult(Batch batch) {
		if ( !isCancelled() ){
			Iterator batchIt = batch.getBatchList().iterator();
			Iterator pollEntryIt = pollEntryList.iterator();
			// Operations and entries are paired by position, so with entries [e1, e2] and
			// operations [g1, g2], g1 is evaluated for e1; the loop ends at the shorter list or on
			// cancel.
			while ( batchIt.hasNext() && pollEntryIt.hasNext() && !isCancelled() ) {
				BatchGet getOp = (BatchGet)batchIt.next();
				PollEntry pollEntry = (PollEntry)pollEntryIt.next();
				if ( !getOp.hasErrors() && getOp.getResult()!=null ) {
					AttributeList l = (AttributeList) getOp.getResult();
					Object newAttValue = null;
					// An empty result list leaves the value null, which evaluate ignores.
					if ( !l.isEmpty()) {
						newAttValue = l.getValue(pollEntry.getAttName());
					} 
					evaluate(pollEntry, newAttValue);
				} else {
					// A failed get passes its exception as the new value, so an error is reported
					// like a changed value and becomes the current value.
					SystemException exValue = getOp.getException();
					evaluate(pollEntry, exValue);
				}
			}
		}
		// With the report cleared, the listeners that Quartz calls after execute returns find
		// nothing and do not report again.
		context.put(RESULTREPORT, null);
	}
	
	/**
	 * Evaluates if this value should be notified or not.
	 * 
	 * @param pollEntry
	 * @param newAttValue
	 */
	private void evaluate(PollEntry pollEntry, Object newAttValue) {
		// A report is sent when there is no previous value, when all values are wanted, or when
		// equals finds a difference; with current 4 and new 5 the report holds 5 and previous 4,
		// and a new 4 gives none.
		if ( newAttValue!=null ) {
			Object currentAttValue = pollEntry.getCurrentAttValue();
			if ( currentAttValue!=null && pollEntry.isReportOnlyChanges() ) {
				if ( !currentAttValue.equals(newAttValue) ) {
					sendResultReport(pollEntry, newAttValue);
				}
			} else {
				sendResultReport(pollEntry, newAttValue);
			}
		}
	}
	
	/**
	 * Passes a result report to the job listeners and stores the new value as current value.
	 * 
	 * @param pollEntry
	 * @param newAttValue
	 */
	private void sendResultReport(PollEntry pollEntry, Object newAttValue) {
		
		// The report is built before setCurrentValue, so its previous value is the old current
		// value.
		PollResultReport report = new PollResultReport(pollEntry.getMoid(), pollEntry.getAttName(),
		pollEntry.getSourceId(), newAttValue, pollEntry.getCurrentAttValue());
		
		try {
			context.put(RESULTREPORT, report);
			Scheduler sch = context.getScheduler();
			String[] jobListeners = details.getJobListenerNames();
			// Once cancelled, the listeners are skipped but the current value is still updated
			// below.
			if (!isCancelled) {
				for (int i = 0; i<jobListeners.length ; i++) {
					try {
						JobListener l =sch.getJobListener(jobListeners[i]);
						if (l != null) {
							l.jobWasExecuted(context, null);
						}
					} catch (SchedulerException e) {						
						String msg = "Could not find listener for job.\nProbably caused by successive refresh calls that removes the previous listener\nbefore the actual job was completed.";
						log.debug(msg, new ServiceException(msg, e));
					}
				}
			} 

			// Reached only if nothing above threw; otherwise the entry keeps its old value, and
			// the same change is reported again on a later evaluation.
			pollEntry.setCurrentValue(newAttValue);
			
		} catch (Throwable t) {		
			String msg = "not able to get job listener";
			log.error(msg, new EnvironmentException(msg, t));
		}
	
	}
	
	/**
	 * @see org.quartz.InterruptableJob#interrupt()
	 */
	public void interrupt() throws UnableToInterruptJobException {
		if ( log.isDebugEnabled() ) {
			log.debug("JOB CANCEL");
		}
		setIsCancelled(true);
	}

	/**
	 * Sets the isCancelled flag and cancels the running batch.
	 */
	private synchronized void setIsCancelled(boolean isCancelled) {
		this.isCancelled = isCancelled;
		// A batch in progress is cancelled so that execute can stop early; before the first
		// execute there is no batch.
		if ( batch !=null ){
			batch.cancel();
		}
	}

	/**
	 * @return the isCancelled
	 */
	private synchronized boolean isCancelled() {
		return isCancelled;
	}	
	
	/**
	 * Evaluates the attribute values of an AVC notification against the matching poll entries.
	 * 
	 * @param avc
	 */
	protected void handleAVC(AVCNotification avc){
		MOID moid = (MOID)avc.getSource();
		AttributeList attList = avc.getAttributeList();	
		Iterator iterator = attList.iterator();
		while(iterator.hasNext()){
			Attribute att = (Attribute)iterator.next();
			Iterator it = pollEntryList.iterator();
			while(it.hasNext()){
				PollEntry pollEntry = (PollEntry)it.next();
				// Both MO and attribute name must match; each match is evaluated like a polled
				// value and may report through the last execution context.
				if(pollEntry.getMoid().equals(moid) && pollEntry.getAttName().equals(att.getName()) ){
					if ( log.isDebugEnabled() ) {
						log.debug("AVC : "+moid.toString()+" Attribute "+att.toString());
					}
					evaluate(pollEntry, att.getValue());
				}
			}
		}
	}
	

}
