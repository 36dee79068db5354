package no.dravivio.im.common.problem;

import no.dravivio.im.common.fabric.IEntityDomainManagerMBean;

/**
 * MBean for ProblemManager.
 */
public interface ProblemManagerMBean extends IEntityDomainManagerMBean {
	/** Problem type */
	public static final int TYPE_PROBLEM = 1;

	/** FixOperations attribute */
	public static final String ATT_FIXOPS    = "FixOperations";

	/** Validator attribute */
	public static final String ATT_VALIDATOR  = "Validator";

	/** Impact attribute */
	public static final String ATT_IMPACT = "Impact";

	/** Category attribute */
	public static final String ATT_CATEGORY = "Category";

	/** Details attribute */
	public static final String ATT_DETAILS = "Details";

	/** Description attribute */
	public static final String ATT_DESCRIPTION = "Description";

	/** root arg */
	public static final String ATT_ROOT = "Root";
}
