/*
 * Collects MoOperation objects like an ArrayList while keeping three indexes in step with the
 * list: the set of distinct network element MOIDs, a per-NE list of distinct operation semantics,
 * and a map from an "NE-semantics" text key to the operations sharing both. The collection
 * constructor and addAll both route every element through add, so all insertion paths update the
 * indexes.
 */
package no.dravivio.im.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import no.dravivio.mgt.MOID;

import org.apache.commons.collections.Closure;
import org.apache.commons.collections.CollectionUtils;

/**
 * List of MoOperations, indexed by network element and operation semantics.
 */
public class MoOperationList extends ArrayList {
	private static final long serialVersionUID = -973328543500606785L;
	public static final MoOperationList EMPTY_LIST = new MoOperationList();

	/**
	 * TreeSet keeps each NE MOID once, so toString reports the number of distinct elements however
	 * many operations target each one.
	 */
	private Set eqRoots = new TreeSet();

	/**
	 * Counts operations whose getNE returned null; toString shows it only when it is above zero.
	 */
	private int notEqMod = 0;

	private Map opSemMap = new HashMap();

	/**
	 * Key is String.valueOf(NE) + "-" + semantics, so an operation with no explicit semantics on
	 * an NE whose text is X is filed under "X-Applying modification".
	 */
	private Map eqSemToOp = new HashMap();

	public MoOperationList(Collection set) {
		super();
		addAll(set);
	}

	public MoOperationList() {
		super();
	}

	public String toString() {
		return "MoOperationList (" + size() + " mods on " + eqRoots.size() + " NEs "
				+ (0 < notEqMod ? "[not eq: " + notEqMod + "] " : "") + ")\n" + super.toString();
	}

	/**
	 * Returns a MoOperationList with operations r,s,c,etc on the network
	 * element in question, with the specified semantics.
	 * 
	 * @param eqroot
	 * @param semantics
	 * @return
	 */
	public MoOperationList getOperationsForSemantics(MOID eqroot, String semantics) {
		// eqroot must not be null, since toString is called on it to build the lookup key.
		MoOperationList rc = new MoOperationList();
		List l = (List) eqSemToOp.get(eqroot.toString() + "-" + semantics);
		if (null != l) {
			rc.addAll(l);
		} else {
			// An unknown key returns the shared static EMPTY_LIST instead of a fresh list, so
			// callers get one common instance for every miss.
			rc = EMPTY_LIST;
		}

		return rc;
	}

	public String[] getOperationSemantics(MOID ne) {
		List opSems = (List) opSemMap.get(ne);
		// An NE with no recorded operations yields an empty array rather than null.
		if (null == opSems) {
			opSems = new ArrayList();
		}
		String[] rc = new String[opSems.size()];
		opSems.toArray(rc);
		return rc;
	}

	public synchronized boolean add(Object o) {
		MoOperation op = (MoOperation) o;
		super.add(op);
		// getNE falls back to the NE of the target MOID, so an operation without an explicit NE is
		// still indexed under its target's element.
		if (null != op.getNE() && !eqRoots.contains(op.getNE())) {
			eqRoots.add(op.getNE());
		} else if (null == op.getNE()) {
			notEqMod++;
		}

		String sem = op.getOperationSemantics();
		List sems = (List) opSemMap.get(op.getNE());
		if (null == sems) {
			sems = new ArrayList();
			opSemMap.put(op.getNE(), sems);
		}

		if (!sems.contains(sem)) {
			sems.add(sem);
		}

		String cursem = op.getOperationSemantics();
		String k = String.valueOf(op.getNE()) + "-" + cursem;
		List eqSemOps = (List) eqSemToOp.get(k);
		if (null == eqSemOps) {
			eqSemOps = new ArrayList();
			eqSemToOp.put(k, eqSemOps);
		}
		eqSemOps.add(op);

		return true;
	}

	public boolean addAll(Collection c) {
		CollectionUtils.forAllDo(c, new Closure() {

			public void execute(Object input) {
				add(input);
			}
		});
		return true;
	}
}
