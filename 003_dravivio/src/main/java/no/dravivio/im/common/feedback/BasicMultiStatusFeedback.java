/*
 * Fans feedback events out to a set of registered IFeedbackListener objects. registerFeedback()
 * announces each operation of a root object as not started. updateFeedback() reads operation,
 * progress, text, ETA and time from an attribute list and turns them into a cancelled, completed
 * or update call on each listener. All access to the listener set is synchronized on the set
 * itself. Error handling is not interactive: it never reports cancellation and always answers with
 * a rollback decision.
 */
package no.dravivio.im.common.feedback;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import no.dravivio.common.Logger;
import no.dravivio.common.msg.CommunicationException;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

public class BasicMultiStatusFeedback implements IMultiStatusFeedback {
	/**
	 * These shared maps are built once when the class is initialised.
	 */
	public static Map OPT_ROLLBACK_RETRY_CONTINUE=null;
	public static Map OPT_RETRY_CONTINUE=null;
	public static Map OPT_CONTINUE_CANCEL=null;
	private Set listeners;

	static {
		// Each map goes from a reply option label to its decision code, for use as replyOptions.
		// The rollback map copies the retry and continue entries first, then adds Rollback, so it
		// ends with three options.
		OPT_RETRY_CONTINUE=new HashMap();
		OPT_RETRY_CONTINUE.put("Retry",new Integer(DECISION_RETRY));
		OPT_RETRY_CONTINUE.put("Continue",new Integer(DECISION_SKIP_CONTINUE));
		OPT_CONTINUE_CANCEL=new HashMap();
		OPT_CONTINUE_CANCEL.put("Continue",new Integer(DECISION_SKIP_CONTINUE));
		OPT_CONTINUE_CANCEL.put("Cancel",new Integer(DECISION_FAIL_ROLLBACK));
		OPT_ROLLBACK_RETRY_CONTINUE=new HashMap();
		OPT_ROLLBACK_RETRY_CONTINUE.putAll(OPT_RETRY_CONTINUE);
		OPT_ROLLBACK_RETRY_CONTINUE.put("Rollback",new Integer(DECISION_FAIL_ROLLBACK));		
	}

	public BasicMultiStatusFeedback() {
		super();
		// A TreeSet orders listeners by their natural ordering, so every added listener must be
		// comparable with the others.
		listeners=new TreeSet();
	}
	
	protected static final Logger log = Logger.getLogger();	
	
	public void addListener(IFeedbackListener l) {
		synchronized(listeners) {
			if(!listeners.contains(l)) listeners.add(l);
		}
		
	}

	public void registerFeedback(MOID root, String[] operations) {
		synchronized(listeners) {
			Iterator iter = listeners.iterator();
			while(iter.hasNext()) {
				IFeedbackListener l = (IFeedbackListener)iter.next();
				// zero state to start with
				for(int i=0;i<operations.length;i++){
					l.registered(root,operations[i]);
					l.update(System.currentTimeMillis(),root,operations[i],PROGRESS_NOT_STARTED,null,null);
				}
				// operations must hold at least one entry, since the first one is read here; its
				// not-started state is sent a second time after the loop.
				l.update(System.currentTimeMillis(),root,operations[0],PROGRESS_NOT_STARTED,null,null);
			}			
		}
		
	}

	public void removeListener(IFeedbackListener l) {
		synchronized(listeners) {
			listeners.remove(l);
		}
		
	}

	public void updateFeedback(MOID root, AttributeList atts) {
		String op = (String)atts.getValue(ATT_OPERATION);
		Integer p = (Integer)atts.getValue(ATT_PROGRESS);
		String txt = (String)atts.getValue(ATT_TEXT);
		String eta = (String)atts.getValue(ATT_ETA);
		// When the EmsTime attribute is present it must be a Long; otherwise the current clock is
		// used.
		long time =  (null==atts.getValue(ATT_EMSTIME) ? 
				System.currentTimeMillis() : ((Long)atts.getValue(ATT_EMSTIME)).longValue() );
		synchronized(listeners) {
			Iterator iter = listeners.iterator();
			while(iter.hasNext()) {
				IFeedbackListener l = (IFeedbackListener)iter.next();
				boolean errorRemove=false;
				try {
					if(null!=p) {
						switch(p.intValue()) {
						case PROGRESS_CANCELLED:
							l.cancelled(time,root,op,txt);
							break;
						case PROGRESS_COMPLETED:
							l.completed(time,root, op);
							break;
						
						default:
							l.update(time,root,op,p.intValue(),txt,eta);
						break;
						}
					} else 	l.update(time,root,op,PROGRESS_NOT_STARTED,txt,eta);
				} catch(Throwable t) {
					log.warn("Failed to update feedback listener: "+l.toString()+"\n"+atts.toColumnString(),t);
					// Only communication and I/O failures drop the listener; other errors are
					// logged and the listener stays registered.
					errorRemove = (t instanceof CommunicationException) || (t instanceof IOException); 
				}
				if(errorRemove){
					log.info("Removing failed feedback listener: "+l.toString());
					// Removing through the iterator keeps the ongoing iteration valid.
					iter.remove();
				}
			}			
		}
		
	}

	public boolean isCancelled() {
		return false;
	}

	public int requestErrorHandling(
		MOID root,
		int cause,
		String request,
		String fixHint,
		Throwable exception,
		Map replyOptions) {
		return DECISION_FAIL_ROLLBACK;
	}

}
