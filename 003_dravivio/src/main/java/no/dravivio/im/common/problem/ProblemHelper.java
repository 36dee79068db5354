/*
 * Static utilities that create problem MBeans on the management server and link each one to its
 * source object through a "ProblemRelation" in the relation service. They also find the problems
 * of a source and remove a problem's links. Both services are looked up from ServiceLocator on
 * every call. The constants name the relation roles and define the integer codes and ready-made
 * AxxEnum values for the Impact and Category enum types.
 */
package no.dravivio.im.common.problem;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import no.dravivio.common.Logger;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.common.msg.Msg;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.MoOperationList;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.relation.InvalidRelationIdException;
import no.dravivio.mgt.relation.Relation;
import no.dravivio.mgt.relation.RelationNotFoundException;
import no.dravivio.mgt.relation.RelationService;
import no.dravivio.mgt.relation.RoleNotFoundException;

/**
 * Problem utility methods.
 */
public class ProblemHelper {
	/**
	 * Suffix for the next problem object id; it is changed only inside the synchronized
	 * createProblem, so ids handed out from it do not repeat.
	 */
	private static long counter = 0L;

	/** ProblemRelation name */
	public static final String PROBLEM_RELATION = "ProblemRelation";

	/** Source role */
	public static final String PROBLEM_REL_SRC  = "Source";

	/** Problem role */
	public static final String PROBLEM_REL_PROB = "Problem";

	/** Impact enum type */
	public static final String ENUM_IMPACT 		= "no.dravivio.im.common.problem.Impact";

	/** Impact: Administration */
	public static final Integer IMPACT_ADMIN = new Integer(0);

	/** Impact: Operation */
	public static final Integer IMPACT_OPER = new Integer(1);

	/** Category enum type */
	public static final String ENUM_CATEGORY    = "no.dravivio.im.common.problem.Category";
	
	/** Category: Not fixable */
	public static final Integer CAT_NOT_FIXABLE  = new Integer(0);

	/** Category: Manually fixable */
	public static final Integer CAT_MAN_FIXABLE  = new Integer(1);

	/** Category: Automatically fixable */
	public static final Integer CAT_AUTO_FIXABLE = new Integer(2);


	/** Convenience AxxEnum representing impact admin */
	public static final AxxEnum EN_IMPACT_ADMIN = new AxxEnum(IMPACT_ADMIN.intValue(), ENUM_IMPACT);

	/** Convenience AxxEnum representing impact operation */
	public static final AxxEnum EN_IMPACT_OPER = new AxxEnum(IMPACT_OPER.intValue(), ENUM_IMPACT);

	/** Convenience AxxEnum representing category not fixable */
	public static final AxxEnum EN_CAT_NOFIX = new AxxEnum(CAT_NOT_FIXABLE.intValue(), ENUM_CATEGORY);
	
	/** Convenience AxxEnum representing category man fixable */
	public static final AxxEnum EN_CAT_MANFIX = new AxxEnum(CAT_MAN_FIXABLE.intValue(), ENUM_CATEGORY);
	
	/** Convenience AxxEnum representing category auto fixable */
	public static final AxxEnum EN_CAT_AUTOFIX = new AxxEnum(CAT_AUTO_FIXABLE.intValue(), ENUM_CATEGORY);

	/**
	 * Creates and registers a problem.
	 * 
	 * @param root
	 * @param description
	 * @param details
	 * @param category
	 * @param impact
	 * @param valid
	 * @param fixOps
	 * @return
	 * @throws EnvironmentException
	 */
	public synchronized static MOID createProblem(
			MOID root, 
			String description, 
			String details, 
			AxxEnum category, 
			AxxEnum impact, 
			IValidationHandler valid, 
			MoOperationList fixOps) throws EnvironmentException {
		MOID rc = null;

		AttributeList atts = new AttributeList();
		atts.set(ProblemMBean.ATT_SOURCE_ID, root);
		atts.set(ProblemMBean.ATT_DESCRIPTION, description);
		atts.set(ProblemMBean.ATT_DETAILS, details);
		atts.set(ProblemMBean.ATT_CATEGORY, category);
		atts.set(ProblemMBean.ATT_IMPACT, impact);
		atts.set(ProblemMBean.ATT_FIX_OPS, fixOps);
		atts.set(ProblemMBean.ATT_TIMESTAMP, new Date());
		atts.set(ProblemMBean.ATT_VALIDATION_HANDLER, valid);
		// Builds an object id such as "problem:7"; the counter has already advanced even if a
		// later step fails.
		rc = new MOID(Problem.class.getName(), "problem:" + (counter++), null);

		try {
			// MBeanInfo is fetched for the MOID and passed as the single constructor argument,
			// which matches Problem(MBeanInfo).
			MBeanInfo info = getManagementServer().getMBeanInfo(rc);
			rc = getManagementServer().create(rc, new Object[] {info}, new String[] {MBeanInfo.class.getName()});
			// Attributes are set only after creation; Problem.resourceSetAttributes pulls the
			// ValidationHandler out of this list.
			getManagementServer().setAttributes(rc, atts);

			RelationService rs = getRelationService();
			try {
				// The relation id joins the two object ids, for example root "r1" and problem
				// "problem:7" give "r1-problem:7"; if that id already exists it is only logged,
				// and the problem is still returned.
				rs.createRelation(root.getObjectId() + "-" + rc.getObjectId(), PROBLEM_RELATION, PROBLEM_REL_SRC, root, PROBLEM_REL_PROB, rc);
			}
			catch (InvalidRelationIdException irie) {
				Logger.getLogger().warn("Relation already exists when creating relation to problem: " + rc + "\n" + atts.toColumnString());
			}

			return rc;
		}
		catch (Exception e) {
			Msg msg = new Msg(2, -999999999, "Unable to create relation between problem and source Mo.");
			throw new EnvironmentException(msg, e);
		}
	}

	/**
	 * Finds problems using a root MOID as search root.
	 * 
	 * @param root
	 * @return
	 */
	public static MOIDList findProblems(MOID root) {
		MOIDList rc = new MOIDList();

		RelationService rs = getRelationService();
		// Finds the relations where root plays the Source role; each relation contributes its
		// Problem-role member to the result.
		Map rels = rs.findReferencingRelations(root, PROBLEM_RELATION, PROBLEM_REL_SRC);
		Iterator iter = rels.values().iterator();
		while (iter.hasNext()) {
			Relation rel = (Relation) iter.next();
			try {
				rc.add(rel.getRole(PROBLEM_REL_PROB));
			}
			catch (RoleNotFoundException e) {
				// A relation without a Problem role is turned into an unchecked OperationException
				// that keeps the original as its cause.
				OperationException oe = new OperationException("Where in a bit sticky situation here...");
				oe.initCause(e);
				throw oe;
			}
		}

		return rc;
	}

	/**
	 * Removes all ProblemRelations for the problem passed in parameter.
	 * 
	 * @param problem
	 */
	public static void removeProblemRelations(MOID problem) {
		RelationService rs = getRelationService();
		// Finds every ProblemRelation in which the given MOID plays the Problem role and removes
		// them in one call.
		Map rels = rs.findReferencingRelations(problem, PROBLEM_RELATION, PROBLEM_REL_PROB);
		try {
			rs.removeRelation(rels);
		}
		catch (RelationNotFoundException rnfe) {
			// A relation that vanished before removal is rethrown as an unchecked
			// OperationException with the original cause.
			OperationException oe = new OperationException("Peculiar exception caught...");
			oe.initCause(rnfe);
			throw oe;
		}
	}
	
	private static RelationService getRelationService() {
		return (RelationService) ServiceLocator.getInstance().lookup("RelationService", true);
	}

	private static ManagementServer getManagementServer() {
		return (ManagementServer) ServiceLocator.getInstance().lookup("ManagementServer", true);
	}

}
