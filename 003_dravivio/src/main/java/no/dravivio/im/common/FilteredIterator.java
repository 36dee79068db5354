/*
 * Walks a list of MOIDs lazily and yields, as AttributeList objects, only those a subclass accepts
 * through isMatch, filled in by collectAttributes. hasNext and next_n share a one-item lookahead
 * in currentNext: hasNext fetches a match early and parks it there, and next_n hands it out before
 * pulling more. Backend MBeanExceptions surface as OperationException.
 */
package no.dravivio.im.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.Logger;
import no.dravivio.im.common.fabric.IObjectTypeHandler;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.OperationException;

public abstract class FilteredIterator implements AxxIterator {
	
	protected IObjectTypeHandler handler;
	protected MOIDList list = null;
	protected Iterator listIt = null;
	protected String[] select;
	protected AttributeList currentNext = null;
	protected AttributeList where;
	private Logger logger;

	public FilteredIterator(MOIDList list, String[] select, AttributeList where, IObjectTypeHandler handler) {
		this.handler = handler;
		this.list = list;
		this.listIt = list.iterator();
		this.where = where;
		// Keeps its own copy of the selected names; a null select becomes an empty array, so
		// subclasses never see null.
		this.select = new String[null == select ? 0 : select.length];
		if (null != select && 0 < select.length) System.arraycopy(select, 0, this.select, 0, this.select.length);
		this.logger = Logger.getLogger();
	}

	public int getPreferredBatchSize() {
		return 10;
	}

	/**
	 * Returns up to n matches, with a parked lookahead counting as the first; for n=3 with one
	 * parked, two more are pulled from getNext. It stops early when the list runs out, and it
	 * returns a zero-length array, never null, when nothing matched.
	 */
	public Object[] next_n(int n) {
		AttributeList[] rc = new AttributeList[0];
		ArrayList temp = new ArrayList();
		// populate with a next() retrieved earlier? (i.e. in hasNext()...)
		int collected = 0;
		if (null != this.currentNext) {
			collected++;
			temp.add(this.currentNext);
			this.currentNext = null;
		}
		try {
			boolean theresMore = true;
			while (collected < n && theresMore) {
				AttributeList nextTemp = getNext();
				if (null != nextTemp) {
					temp.add(nextTemp);
					collected++;
				} else {
					theresMore = false;
				}
			}
		} catch (MBeanException mbe) {
			this.logger.warn("Exception during query.", mbe);
			throw new OperationException("Unable to collect next: " + mbe.getMessage());
		}
		// convert to and return list...
		if (0 < temp.size()) {
			rc = new AttributeList[temp.size()];
			temp.toArray(rc);
		}
		return rc;
	}

	public boolean hasNext() {
		// A parked match answers true without touching the iterator; otherwise one match is
		// fetched and parked, so the next call to next_n returns it.
		boolean rc = null != this.currentNext;
		if (!rc) try {
			this.currentNext = getNext();
			if (null != this.currentNext) rc = true;
		} catch (MBeanException e) {
			throw new OperationException("Unable to assert next: " + e.getMessage());
		}
		return rc;
	}

	public int size() {
		// Returns -1 because the number of matches is only known after walking the whole list.
		return -1;
	}

	public void close() {
		// Empties the list object given to the constructor and drops both references to it.
		if (null != list) {
			list.clear();
			list = null;
			listIt = null;
		}
	}

	/**
	 * Select objects until we get a match. Note that this method itself has side effects - every time it's invoked the main list iterator is
	 * increased 1 time. This method searches for the next match and returns it populated (if there is a match).
	 */
	private AttributeList getNext() throws MBeanException {
		AttributeList rc = null;
		// Each pass consumes one MOID, so non-matching ones are skipped for good; null comes back
		// once the list is exhausted.
		while (null == rc && listIt.hasNext()) {
			MOID m = (MOID)listIt.next();
			boolean match = isMatch(m);
			if (match) rc = collectAttributes(m);
		}
		return rc;
	}

	public Object next() {
		Object[] objects = next_n(1);
		if (objects != null && objects.length > 0) {
			return objects[0];
		} else {
			throw new NoSuchElementException();
		}
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}
	
	protected abstract AttributeList collectAttributes(MOID moid) throws MBeanException;
	
	protected abstract boolean isMatch(MOID moid);
}
