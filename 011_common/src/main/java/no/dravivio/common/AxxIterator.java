package no.dravivio.common;

import java.util.Iterator;

/**
 * Iterator that is more suitable for loading large lists. It uses the notion of preferred iteration
 * batch size to signal to the implementer how many records it would like to read in for the next batch.
 * 
 * 
 */
public interface AxxIterator extends Iterator
{

	/**
	 * Returned by size() when the count cannot be known, for example behind a filter.
	 */
	public final int UNKNOWN_SIZE = -1;
	/**
	 * Marks a cached size that has not been computed yet.
	 */
	public final int NOT_INITIALIZED = -2;

	public Object[] next_n(int n);

	public int getPreferredBatchSize();

	public boolean hasNext();

	public int size();

	public void close();

}
