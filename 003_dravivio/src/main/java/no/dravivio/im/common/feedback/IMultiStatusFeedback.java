/*
 * Defines the contract for reporting progress of operations on managed objects. It also holds the
 * attribute names that updateFeedback() reads, the progress codes, the error causes and the
 * decision codes returned by requestErrorHandling().
 */
package no.dravivio.im.common.feedback;

import java.util.Map;

import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;

public interface IMultiStatusFeedback {
	public static final String CLASS_OVERALL_STATUS="no.dravivio.im.common.feedback.OverallFeedback";
	/**
	 * A fixed MOID built from CLASS_OVERALL_STATUS, available as a root for overall status
	 * reports.
	 */
	public static final MOID MOID_OVERALL_STATUS=new MOID(
		CLASS_OVERALL_STATUS,
		"Overall status",new RID("DBResource"));
	public static final String ATT_ID="Id";
	public static final String ATT_OPERATION="Operation";
	public static final String ATT_PROGRESS="Progress";
	public static final String ATT_TEXT="Text";
	public static final String ATT_ETA="ETA";
	public static final String ATT_EMSTIME="EmsTime";
	/**
	 * Progress is a percentage, with 100 meaning completed; the negative values are markers that
	 * cannot be mistaken for a percentage.
	 */
	public static final int PROGRESS_NOT_STARTED=-66;
	public static final int PROGRESS_INDETERMINATE=-1;
	public static final int PROGRESS_CANCELLED=-1024;
	public static final int PROGRESS_ERROR=-666;
	public static final int PROGRESS_COMPLETED=100;
	public static final int CAUSE_NETWORK_ERROR=1;
	public static final int CAUSE_NETWORK_TIMEOUT=2;
	public static final int CAUSE_DATA_CORRUPTION=3;
	public static final int CAUSE_SYSTEM_ERROR=4;
	public static final int CAUSE_RUNTIME_ERROR=5;
	public static final int CAUSE_UNKNOWN=6;
	public static final int CAUSE_UNEXPECTED_ERROR=7;
	/**
	 * These are the answers from requestErrorHandling(); the option maps in
	 * BasicMultiStatusFeedback pair these codes with reply labels.
	 */
	public static final int DECISION_FAIL_ROLLBACK=1;
	public static final int DECISION_SKIP_CONTINUE=2;
	public static final int DECISION_RETRY=3;
	public static final String OPERATION_COMPLETED="Completed";
		
	public void registerFeedback(MOID root, String[] operations);
	public void updateFeedback(MOID root, AttributeList atts);
	public void addListener(IFeedbackListener l);
	public void removeListener(IFeedbackListener l);
	public boolean isCancelled();
	public int requestErrorHandling(
		MOID root,
		int cause,
		String request,
		String fixHint,
		Throwable exception,
		Map replyOptions
	);
	
	
	
}
