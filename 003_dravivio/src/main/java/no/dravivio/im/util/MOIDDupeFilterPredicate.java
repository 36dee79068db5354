/*
 * Filters out repeated MOIDs: evaluate returns true only the first time an equal MOID is passed
 * in, taking it from the object through the optional Transformer or by a direct cast. The record
 * of MOIDs seen lasts as long as the instance.
 */
package no.dravivio.im.util;

import java.util.Set;
import java.util.TreeSet;

import no.dravivio.mgt.MOID;

import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.Transformer;

public class MOIDDupeFilterPredicate implements Predicate
{
	private Transformer extractor;
	private Set encounteredMoids;
	
	public MOIDDupeFilterPredicate()
	{
		super();
		// A TreeSet with no comparator orders by natural ordering, so candidates must be mutually
		// Comparable.
		encounteredMoids = new TreeSet();
	}
	
	public MOIDDupeFilterPredicate(Transformer extractor)
	{
		this();
		this.extractor = extractor;
	}
	
	/* (non-Javadoc)
	 * @see org.apache.commons.collections.Predicate#evaluate(java.lang.Object)
	 */
	public boolean evaluate(Object object)
	{
		MOID candidate = null;
		if(null != extractor) 
		{
			candidate = (MOID)extractor.transform(object);
		} else 
		{
			candidate = (MOID)object;
		}
		
		boolean rc = !encounteredMoids.contains(candidate);
		if(rc)
		{
			encounteredMoids.add(candidate);
		}
		return rc;
	}
	
}
