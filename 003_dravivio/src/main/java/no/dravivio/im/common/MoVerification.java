/*
 * Checks that managed objects currently hold expected attribute values, running as a MoOperation
 * on whichever manager execute selects. The verification map drives both routes but with different
 * key types: AttributeList where-clauses for the entity manager, MOIDs for management operations;
 * each value is one expected AttributeList or a List of them. Each expected list is checked on its
 * own, and the first mismatch throws VerificationFailureException. Predicates registered with
 * addPredicate replace the equality test only on the entity-manager route.
 */
package no.dravivio.im.common;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.msg.ApplicationException;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.common.msg.SystemException;
import no.dravivio.im.util.IMUtil;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;

import org.apache.commons.collections.Predicate;

/**
 * Verifies a set of Mo-attributes
 */
public class MoVerification extends MoOperation {
	private static final long serialVersionUID = -3039911799846864488L;

	private Map verMap;
	
	/**
	 * Saves the verificationMap used in the construction
	 * @param verMap
	 */
	public void setVerificationMap(Map verMap) {
		this.verMap = verMap;
	}
	
	public Map getVerificationMap() {
		return this.verMap;
	}
		
	/**
	 * Keys are cast to AttributeList here, so a map keyed by MOID for the management route fails
	 * with ClassCastException on this route.
	 */
	protected void executeEntityDomainManager() throws MBeanException, VerificationFailureException {
		Iterator iter = this.verMap.keySet().iterator();
		while (iter.hasNext()) {
			AttributeList where = (AttributeList) iter.next();
			Object o = verMap.get(where);
			if (o instanceof AttributeList) {
				executeEntityDomainManager(where, (AttributeList) o);
			} else {
				// map is a list of expected states
				List l = (List) o;
				Iterator it2 = l.iterator();
				while (it2.hasNext()) {
					AttributeList verify = (AttributeList) it2.next();
					executeEntityDomainManager(where, verify);					
				}
			}
		}
	}

	/**
	 * @param where
	 * @param verify
	 * @throws VerificationFailureException
	 */
	private void executeEntityDomainManager(AttributeList where, AttributeList verify)
		throws VerificationFailureException {
		// Only the expected attribute names are selected, so each returned row carries just those
		// attributes for comparison.
		String[] select = verify.getNames();
		AxxIterator it = null;
		try {			
			it = entityManager.query(entityManagerType, select, where);
			while (it.hasNext()) {
				// Rows arrive in batches of up to ten, each row being an AttributeList.
				Object[] o = it.next_n(10);
				for (int i = 0; i < o.length; i++) {
					AttributeList comp = (AttributeList) o[i];

					for (Iterator iter = comp.iterator(); iter.hasNext();) {
						Attribute compAtt = (Attribute) iter.next();
						// Every attribute of every returned row must pass; one failure aborts the
						// whole verification, leaving later rows and map entries unchecked.
						if (!verifyAttribute(verify, compAtt)) {
							verify.setAddClassNameToColumnString(false);
							comp.setAddClassNameToColumnString(false);
							throw new VerificationFailureException(
								-999999999,
								"Verification failure on " + IMUtil.getInstance().getLabel((MOID) verify.getValue("Id"))
									+ ", " + compAtt.getName()
									+ " - expected:\n"
									+ "--------------------------------\n"
									+ verify.getValue(compAtt.getName())
									+ "\nGot:\n"
									+ "--------------------------------\n"
									+ compAtt.getValue(), 
								this);
						}
					}
				}
			}
			// Success is published once per where/verify pair, each time with the whole
			// verification map as the result.
			publishResult(getOperation(), true, verMap);
		} catch (VerificationFailureException vfe) {
			// Caught ahead of the Throwable handler, which would otherwise wrap it in an
			// ApplicationException.
			throw vfe;
		} catch (SystemException se) {
			throw new EnvironmentException(
				"Failed to execute query(" + entityManagerType + ") on "
					+ IMUtil.getInstance().getLabel(getNE())
					+ ", WHERE follows:\n"
					+ where.toColumnString(),
				se);
		} catch (Throwable t) {
			throw new ApplicationException(
				"Failed to execute query(" + entityManagerType + ") on "
					+ IMUtil.getInstance().getLabel(getNE())
					+ ", WHERE follows:\n"
					+ where.toColumnString(),
				t);
		} finally {
			// Closes the query iterator on success and on every exception path.
			if (null != it) {
				it.close();
			}
		}
	}

	/**
	 * Holds one predicate per attribute name; a second addPredicate for the same name replaces the
	 * first.
	 */
	private Map predicateMap = new HashMap();

	/**
	 * Adds a predicate for testing a certain attribute.
	 * The predicate is exececuted with the whole
	 * input attributeList.
	 * @param predicate
	 * @param attributeName
	 */
	public void addPredicate(String attributeName, Predicate predicate) {
		 predicateMap.put(attributeName, predicate);		
	}
	
	/**
	 * Without a predicate, passes only when the expected list holds an attribute of the same name
	 * equal to the fetched one, so a fetched attribute missing from the expected list fails.
	 */
	protected boolean verifyAttribute(AttributeList input, Attribute forVerification) {
		boolean rc = false;
		if (predicateMap.containsKey(forVerification.getName())) {
			rc = ((Predicate) predicateMap.get(forVerification.getName())).evaluate(input);
		} else {
			rc = (null != input.getAttribute(forVerification.getName())
						&& forVerification.equals(input.getAttribute(forVerification.getName())));			
		}
		return rc;
	}
	

	/* (non-Javadoc)
	 * @see no.dravivio.im.common.MoOperation#executeManagementOps()
	 */
	protected void executeManagementOps() throws MBeanException {
		Iterator iter = this.verMap.keySet().iterator();
		while (iter.hasNext()) {
			MOID moid = (MOID) iter.next();
			Object o = this.verMap.get(moid);		
			if (o instanceof List) {
				List l = (List) o;	
				// iterate over the list of expected attributes
				for (Iterator oIt = l.iterator(); oIt.hasNext();) {
					AttributeList verify = (AttributeList) oIt.next();

					executeManagementOps(moid, verify);
				}
			} else {
				executeManagementOps(moid, (AttributeList) o);
			}
		}
	}

	private void executeManagementOps(MOID moid, AttributeList verify) {
		try {
			AttributeList comp = managementOps.getAttributes(moid, verify.getNames());
			// Compares the lists as a whole, so predicates are not consulted here, and unlike the
			// entity-manager route no result is published on success.
			if (0 != verify.compareTo(comp)) {
				verify.setAddClassNameToColumnString(false);
				comp.setAddClassNameToColumnString(false);
				throw new VerificationFailureException(-999999999,
					"Verification failure: expected:\n" + "--------------------------------\n" + verify.toColumnString()
						+ "\nGot:\n" + "--------------------------------\n" + comp.toColumnString(), this);
			}
		} catch (MBeanException e) {
			throw new EnvironmentException("Failed to verify Mo", e);
		}
	}
	
	/**
	 * Ignores the operation character: ready once either manager is set and the map holds at least
	 * one entry.
	 */
	public boolean getInitialized() {
		return (null != entityManager || null != managementOps) && null != this.verMap && !this.verMap.isEmpty();
	}

  private String fixHint;

  public String getFixHint() {
    return this.fixHint;
  }
  public void setFixHint(String hint) {
    this.fixHint = hint;
  }
}
