/*
 * Adapts problems to the generic type-handler contract. query takes a root MOID from the where
 * clause, finds the problems related to it, and turns each one into its selected attributes as the
 * iterator advances. create reads named parameters and hands them to ProblemHelper.createProblem.
 * delete, setAttributes and getAttributes return null.
 */
package no.dravivio.im.common.problem;

import java.util.Iterator;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.expr.IWhere;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.MoOperationList;
import no.dravivio.im.common.fabric.AbstractTypeHandler;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;

import org.apache.commons.collections.Transformer;

/**
 * Type handler for Problem domain objects.
 */
public class ProblemHandler extends AbstractTypeHandler {

	/**
	 * @see AbstractTypeHandler#query(String[], IWhere)
	 */
	public AxxIterator query(String[] select, IWhere where) {
		// The where clause must be an AttributeList, or the cast throws ClassCastException; its
		// "Root" value is the source MOID to search from.
		MOID root = (MOID) ((AttributeList) where).getValue("Root");
		// Problem MOIDs are resolved now, while their attributes are fetched only as each element
		// is transformed.
		MOIDList problems = ProblemHelper.findProblems(root);
		// The server is looked up once and captured by the transformer for every element.
		final ManagementServer ms = (ManagementServer) ServiceLocator.getInstance().lookup("ManagementServer", true);
		return new AxxIteratorWrapper(problems.iterator(), new Transformer() {
			public Object transform(Object input) {
				MOID m = (MOID) input;
				try {
					return ms.getAttributes(m, select);
				}
				catch(MBeanException e) {
					// A failure for one problem does not stop the iteration: each requested
					// attribute name gets the exception as its value, so callers must check value
					// types.
					AttributeList rc = new AttributeList();
					for (int i = 0; i < select.length; i++) {
						rc.set(select[i], e);						
					}
					return rc;
				}
			}
		});
	}

	/**
	 * @see AbstractTypeHandler#create(AttributeList, IStatusFeedback)
	 */
	public MOID create(AttributeList parameters, IStatusFeedback fb) throws MBeanException, IllegalArgumentException {
		// The keys are the ProblemManagerMBean attribute names; note that the handler key is
		// "Validator", not the Problem's "ValidationHandler" attribute.
		MoOperationList fixOps = (MoOperationList) parameters.getValue("FixOperations");
		IValidationHandler validator = (IValidationHandler) parameters.getValue("Validator");
		AxxEnum impact = (AxxEnum) parameters.getValue("Impact");
		AxxEnum category = (AxxEnum) parameters.getValue("Category");
		String detail = (String) parameters.getValue("Details");
		String descr = (String) parameters.getValue("Description");
		MOID root = (MOID) parameters.getValue("Root");

		// Creating the MBean and linking it to the root both happen inside ProblemHelper.
		return ProblemHelper.createProblem(root, descr, detail, category, impact, validator, fixOps);
	}

	/**
	 * @see AbstractTypeHandler#delete(no.dravivio.mgt.MOID, java.lang.Boolean, no.dravivio.common.IStatusFeedback)
	 */
	public AttributeList delete(MOID victim, Boolean cascade, IStatusFeedback fb) throws MBeanException, IllegalArgumentException {
		return null;
	}

	/**
	 * @see AbstractTypeHandler#setAttributes(no.dravivio.mgt.MOID, no.dravivio.mgt.AttributeList)
	 */
	public AttributeList setAttributes(MOID moid, AttributeList atts) throws MBeanException {
		return null;
	}

	/**
	 * @see AbstractTypeHandler#getAttributes(no.dravivio.mgt.MOID, java.lang.String[])
	 */
	public AttributeList getAttributes(MOID moid, String[] attributes) {
		return null;
	}
}
