/*
 * Problem is a transient MBean that holds a problem's fix operations and an optional validation
 * handler. setFixOperations counts the operations per target MOID into roots and keeps copies of
 * the modification operations, in order, in modops. fix() registers one feedback entry per target,
 * runs each modification while reporting progress before and after it, and then calls the
 * validation handler. The handler arrives through the attribute-setting hooks: it is caught there
 * and kept in a field instead of going to the superclass, and set calls for any other MOID are
 * ignored.
 */
package no.dravivio.im.common.problem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import no.dravivio.im.common.MoModification;
import no.dravivio.im.common.MoOperation;
import no.dravivio.im.common.MoOperationList;
import no.dravivio.im.common.feedback.FeedbackAttributes;
import no.dravivio.im.common.feedback.IMultiStatusFeedback;
import no.dravivio.im.common.feedback.MultiStatusFeedbackDrain;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.TransientDynamicMBean;

/**
 * Representation of a problem.
 */
public class Problem extends TransientDynamicMBean implements ProblemMBean {
	private static final long serialVersionUID = 3462032457016908163L;
	/**
	 * Copies of the MoModification entries in list order; null until setFixOperations runs, which
	 * fix() handles by building it lazily.
	 */
	private LinkedList modops;
	/**
	 * Maps each target MOID to the count of operations of any kind addressing it; fix() uses this
	 * count as the progress total.
	 */
	private Map roots = new HashMap();
	private IValidationHandler validationHandler = null;

	/**
	 * Constructor
	 */
	public Problem() {
		super(null);
	}

	/**
	 * Contructor.
	 * 
	 * @param info
	 */
	public Problem(MBeanInfo info) {
		super(info);
	}

	/**
	 * Performs all fix operations 1 by 1.
	 * 
	 * @see ProblemMBean
	 */
	public Boolean fix(IMultiStatusFeedback fb) throws OperationException {
		Boolean rc = Boolean.FALSE;

		// A null feedback is replaced by a drain, so the updates below need no null checks.
		if (null == fb) fb = new MultiStatusFeedbackDrain();
		String description = (String)getAttribute("Description");

		FeedbackAttributes fat = new FeedbackAttributes();
		fat.setProgress(0);
		String op = "Fixing problem: " + description;
		fat.setOperation(op);

		Map current = new HashMap();

		// register problem feedback
		Iterator iter = roots.keySet().iterator();
		while (iter.hasNext()) {
			MOID root = (MOID) iter.next();
			fb.registerFeedback(root, new String[] {op});
			fat.setId(root);
			fb.updateFeedback(root, fat);
			current.put(root, new Integer(0));
		}

		// create mod operations if not existing
		if (null == modops) {
			// Reads the stored FixOperations attribute through super, which fills modops and roots
			// the first time fix runs on a fresh instance.
			setFixOperations((MoOperationList) super.getAttribute("FixOperations"));
		}

		// start modifying
		Iterator modIter = modops.iterator();
		while (modIter.hasNext()) {
			MoModification mod = (MoModification) modIter.next();
			Integer total = (Integer) roots.get(mod.getMoid());
			Integer thus = (Integer) current.get(mod.getMoid());
			// Fallback for a modification whose MOID was not seeded in current above.
			if (null == thus) {
				thus = new Integer(0);
				current.put(mod.getMoid(), thus);
			}

			fat.setId(mod.getMoid());
			fat.setText("Applying modification: " + mod.toElaboratedString());
			// Dividing by total+1 keeps progress below 100: for a target with 3 operations the
			// steps are 0*100/4=0, 25, 50 and 75 after the last, with integer division.
			fat.setProgress(thus.intValue() * 100 / (total.intValue() + 1));
			fb.updateFeedback(mod.getMoid(), fat);

			// An exception from execute propagates, skipping the remaining modifications and the
			// validation.
			mod.execute();
			thus = new Integer(thus.intValue() + 1);
			current.put(mod.getMoid(), thus);

			fat.setProgress(thus.intValue() * 100 / (total.intValue() + 1));
			fb.updateFeedback(mod.getMoid(), fat);
		}

		// Validation runs only after every modification succeeded; when this point is reached the
		// result is TRUE.
		if (null != validationHandler) validationHandler.validate(this);
		rc = Boolean.TRUE;
		return rc;
	}

	/**
	 * Sets the list of fix operations.
	 * 
	 * @see no.dravivio.im.common.problem.ProblemMBean#setFixOperations(no.dravivio.im.common.MoOperationList)
	 */
	public void setFixOperations(MoOperationList ops) {
		// Replaces the previous list and counts, so calling this again does not accumulate
		// operations.
		modops = new LinkedList();
		roots.clear();

		if (null == ops) {
			// A null list is treated as empty, leaving no operations to run.
			ops = new MoOperationList();
		}
		
		Iterator iter = ops.iterator();
		while (iter.hasNext()) {
			MoOperation op = (MoOperation) iter.next();
			Integer n = (Integer) roots.get(op.getMoid());
			if (null == n) n = new Integer(0);
			n = new Integer(n.intValue() + 1);
			roots.put(op.getMoid(), n);

			// Non-modification operations only raise the totals; fix() never executes them.
			if (op instanceof MoModification) {
				MoModification mod = new MoModification(op);
				modops.addLast(mod);
			}
		}
	}

	/**
	 * Overrides TransientDynamicMBean#resourceSetAttributes(MOID, AttributeList)
	 * 
	 * @see no.dravivio.mgt.TransientDynamicMBean#resourceSetAttributes(no.dravivio.mgt.MOID, no.dravivio.mgt.AttributeList)
	 */
	public void resourceSetAttributes(MOID moid, AttributeList atts) {
		// Calls for any other MOID are dropped without effect.
		if (getId().equals(moid)) {
			// Taking the handler out of the list keeps the superclass from storing it as an
			// ordinary attribute.
			Attribute att = atts.removeAttribute(ATT_VALIDATION_HANDLER);
			if (null != att) {
				validationHandler = (IValidationHandler) att.getValue();
			}
			super.resourceSetAttributes(moid, atts);
		}
	}

	/**
	 * Overrides TransientDynamicMBean#resourceSetAttribute(MOID, String, Object)
	 * 
	 * @see no.dravivio.mgt.TransientDynamicMBean#resourceSetAttribute(no.dravivio.mgt.MOID, java.lang.String, java.lang.Object)
	 */
	public void resourceSetAttribute(MOID moid, String name, Object value) {
		if (getId().equals(moid)) {
			if (ATT_VALIDATION_HANDLER.equals(name)) {
				validationHandler = (IValidationHandler) value;
			}
			else {
				super.resourceSetAttribute(moid, name, value);
			}
		}
	}

	public Boolean getCanValidate() {
		// TRUE exactly when a validation handler has been set.
		return new Boolean(null != this.validationHandler);
	}

	public void validate() {
		// Does nothing when no handler has been set.
		if (null != this.validationHandler) {
			this.validationHandler.validate(this);
		}
	}

}
