package no.dravivio.im.common.problem;

import no.dravivio.im.common.MoOperationList;
import no.dravivio.im.common.feedback.IMultiStatusFeedback;
import no.dravivio.mgt.Mo;
import no.dravivio.mgt.OperationException;

/**
 * Common interface for problems.
 */
public interface ProblemMBean extends Mo {
	/** SourceId attribute name */
	public static final String ATT_SOURCE_ID  ="SourceId";

	/** TimeStamp attribute name */
	public static final String ATT_TIMESTAMP  ="TimeStamp";

	/** Description attribute name */
	public static final String ATT_DESCRIPTION="Description";

	/** Details attribute name */
	public static final String ATT_DETAILS    ="Details";

	/** Impact attribute name */
	public static final String ATT_IMPACT     ="Impact";

	/** Category attribute name */
	public static final String ATT_CATEGORY   ="Category";

	/** FixOperations attribute name */
	public static final String ATT_FIX_OPS    ="FixOperations";

	/** ValidationHandler attribute name */
	public static final String ATT_VALIDATION_HANDLER	= "ValidationHandler";

	/** fix operation */
	public static final String OP_FIX           ="fix";

	/**
	 * Fixes the problem.
	 * 
	 * @param fb
	 * @return
	 * @throws OperationException
	 */
	Boolean fix(IMultiStatusFeedback fb) throws OperationException;

	/**
	 * Sets the fix operations.
	 * 
	 * @param ops
	 */
	void setFixOperations(MoOperationList ops);
}
