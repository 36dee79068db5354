/*
 * Serves several AxxIterators one after another as a single iterator. The first call to hasNext,
 * next_n, size or getPreferredBatchSize freezes the list and selects the first member. hasNext
 * advances past exhausted members. Each batch from next_n comes from one member only. close closes
 * every member, and any later use throws.
 */
package no.dravivio.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * ChainedAxxIterator chains a number of AxxIterators one after each other.
 * ChainedAxxIterator does not support removing, noor intermixing of iteators,
 * as in avoiding that an iterator is started using before its previous iterator
 * has been exhausted.
 * 
 * 
 */
public class ChainedAxxIterator extends AbstractAxxIterator
{

	private Iterator iterIterator;
	private Collection iters;
	/**
	 * Member currently served; null once all members are exhausted, or when the list is empty.
	 */
	private AxxIterator currentAxxIter = null;
	private boolean init = false;
	private boolean closed = false;
	/**
	 * Cached total, filled on the first size call.
	 */
	private int size = AxxIterator.NOT_INITIALIZED;

	public ChainedAxxIterator()
	{
		this.iters = new ArrayList();
	}

	public ChainedAxxIterator(Collection iterators)
	{
		// Copied so later changes to the caller's collection do not affect the chain.
		this.iters = new ArrayList(iterators); //Make our own
	}

	public void add(AxxIterator iter)
	{
		// The list is frozen once iteration has started or the chain is closed.
		if (init || closed)
		{
			throw new IllegalStateException("Cannot add iterators after started using");
		}
		iters.add(iter);
	}

	private final void ensureInit()
	{
		if (closed)
		{
			throw new IllegalStateException("Iterator closed");
		}
		if (!init)
		{
			this.iterIterator = iters.iterator();
			// With an empty list current stays null, so hasNext returns false.
			if (iterIterator.hasNext())
			{
				currentAxxIter = (AxxIterator) iterIterator.next();
			}
			init = true;
		}
	}

	/**
	 * @see no.dravivio.common.AxxIterator#next_n(int)
	 */
	public Object[] next_n(int n)
	{
		Object[] result;
		if (hasNext())
		{

			// A batch never spans two members, so it can be shorter than n even when later members
			// still hold elements.
			result = currentAxxIter.next_n(n);

		}
		else
		{
			result = new Object[0];
		}

		return result;
	}

	/**
	 * @see no.dravivio.common.AxxIterator#hasNext()
	 */
	public boolean hasNext()
	{
		ensureInit();

		boolean result = true;

		if (currentAxxIter != null)
		{
			// Skips forward to the first remaining member that reports more elements; skipped
			// members are not closed here.
			if (!currentAxxIter.hasNext())
			{
				currentAxxIter = null;

				result = false;

				while (iterIterator.hasNext())
				{
					AxxIterator axxIter = (AxxIterator) iterIterator.next();
					if (axxIter.hasNext())
					{						
						currentAxxIter = axxIter;
						result = true;
						break;
					}
				}

			}
		}
		else
		{
			result = false;
		}

		return result;
	}

	/**
	 * @see no.dravivio.common.AxxIterator#size()
	 */
	public int size()
	{
		ensureInit();
		if (size == AxxIterator.NOT_INITIALIZED)
		{
			size = 0;
			for (Iterator iter = iters.iterator(); iter.hasNext();)
			{
				AxxIterator axxIter = (AxxIterator) iter.next();
				// Any UNKNOWN_SIZE member makes the whole size unknown; for example sizes 3 and 4
				// give 7, while 3 and UNKNOWN_SIZE give UNKNOWN_SIZE. The result counts all
				// members, consumed ones included, and is cached.
				int isize = axxIter.size();
				if (isize == AxxIterator.UNKNOWN_SIZE)
				{
					size = AxxIterator.UNKNOWN_SIZE;
					break;
				}
				size += isize;
			}
		}
		return size;
	}

	/**
	 * @see no.dravivio.common.AbstractAxxIterator#getPreferredBatchSize()
	 */
	public int getPreferredBatchSize()
	{
		ensureInit();
		if (currentAxxIter != null)
		{
			return currentAxxIter.getPreferredBatchSize();
		}
		else
		{
			return super.getPreferredBatchSize();
		}
	}

	/**
	 * @see no.dravivio.common.AxxIterator#close()
	 */
	public void close()
	{
		// Closes every member whether or not it was reached, and skips ensureInit, so a second
		// close closes them again.
		for (Iterator iter = iters.iterator(); iter.hasNext();)
		{
			AxxIterator axxIter = (AxxIterator) iter.next();
			axxIter.close();
		}
		closed = true;
	}
	
	public Collection getIterators()
	{
		// Returns the internal list that add appends to.
		return iters;
	}

}
