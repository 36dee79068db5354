/*
 * Domain manager that registers a single ProblemHandler under TYPE_PROBLEM in both constructors.
 * It answers requests for select and where metadata by passing them to the handler registered for
 * the given type.
 */
package no.dravivio.im.common.problem;

import no.dravivio.im.common.fabric.AbstractEntityDomainManager;
import no.dravivio.mgt.MBeanAttributeInfo;
import no.dravivio.mgt.MBeanInfo;

/**
 * Manager for Problem domain objects.
 */
public class ProblemManager extends AbstractEntityDomainManager implements ProblemManagerMBean {
	private static final long serialVersionUID = -2537424453425966842L;

	/**
	 * @see AbstractEntityDomainManager#AbstractEntityDomainManager(MBeanInfo)
	 */
	public ProblemManager(MBeanInfo info) {
		super(info);
		
		// register TypeHandlers
		ProblemHandler ph = new ProblemHandler();
		// Registration happens right after super(info), so the handler is in place once
		// construction ends.
		registerHandler(TYPE_PROBLEM, ph);
	}

	/**
	 * @see AbstractEntityDomainManager#AbstractEntityDomainManager(MBeanInfo, boolean)
	 */
	public ProblemManager(MBeanInfo info, boolean redirectAttsToHandlers) {
		super(info, redirectAttsToHandlers);

		// register TypeHandlers
		ProblemHandler ph = new ProblemHandler();
		registerHandler(TYPE_PROBLEM, ph);
	}

	public MBeanAttributeInfo[] getSelectInfo(int type) {
		// The select metadata comes entirely from the handler that findHandler returns for the
		// given type.
		return findHandler(type).getSelectInfo();
	}

	public MBeanAttributeInfo[] getWhereInfo(int type) {
		return findHandler(type).getWhereInfo();
	}
}
