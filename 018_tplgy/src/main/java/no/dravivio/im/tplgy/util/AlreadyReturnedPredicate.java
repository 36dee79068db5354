package no.dravivio.im.tplgy.util;

import java.util.Set;
import java.util.TreeSet;

import no.dravivio.mgt.AttributeList;

import org.apache.commons.collections.Predicate;

/**
 * Filters out objects whose Id has been submitted to this predicate before 
 */
public class AlreadyReturnedPredicate implements Predicate {
	
	/**
	  * Set of Ids - included to filter out duplicates
	  */
	 private Set returned = new TreeSet();

	/**
	 * Evaluate object
	 * @param o the (AttributeList) object to evaluate
	 * @return true if the object has not been submitted before
	 */
	public boolean evaluate(Object o) {
		boolean rc = false;
		AttributeList atts = (AttributeList)o;
		
		// Ids go into a TreeSet, so they must be non-null and comparable with each other. Only the
		// first object per Id passes, and the set never shrinks.
		if (!returned.contains(atts.getValue("Id"))) {
			rc = true;
			returned.add(atts.getValue("Id"));
		}
		
		return rc;
	}

}
