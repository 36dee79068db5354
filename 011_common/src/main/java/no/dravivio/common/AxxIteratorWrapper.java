/*
 * Adapts plain Iterators and Collections to AxxIterator through the private IteratorWrapper, or
 * layers exactly one action over another AxxIterator. The action is a closure, a transform or a
 * filter. next_n pulls a batch from the inner iterator and applies the action to each element.
 * Size passes through except under a filter. The preferred batch size is fixed when the wrapper is
 * built.
 */
package no.dravivio.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.collections.Closure;
import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.Transformer;

/**
 * AxxIteratorWrapper is an adapter class that wraps standard iterators into AxxIterators.
 * It can also chain wrappers on top of each other to provide a stack of transformers.
 * 
 * 
 */
public class AxxIteratorWrapper extends AbstractAxxIterator
{

	private AxxIterator iter;
	private Closure closure = null;
	private Transformer transformer = null;
	private Predicate predicate = null;

	private static final int NONE = 0;
	private static final int CLOSURE = 1;
	private static final int TRANSFORM = 2;
	private static final int FILTER = 3;

	/**
	 * Fixed by the constructor: NONE for adapters, otherwise CLOSURE, TRANSFORM or FILTER; selects
	 * the branch taken in next_n and size.
	 */
	private final int action;

	private static final int UNKNOWN_BATCH_SIZE = -1;
	/**
	 * Read once from the inner iterator at construction, so later changes there are not seen.
	 */
	private int wrapBactchSize = UNKNOWN_BATCH_SIZE;

	public AxxIteratorWrapper(Iterator iter)
	{
		// A bare Iterator has no known count, so size reports UNKNOWN_SIZE and the batch size
		// falls back to 1.
		this.iter = new IteratorWrapper(iter, AxxIterator.UNKNOWN_SIZE);
		this.action = NONE;
	}

	public AxxIteratorWrapper(AxxIterator iter)
	{
		this.iter = iter;
		this.wrapBactchSize = iter.getPreferredBatchSize();
		this.action = NONE;
	}

	public AxxIteratorWrapper(Collection c)
	{
		this.iter = new IteratorWrapper(c.iterator(), c.size());
		// More than 10 elements prefer batches of 25, otherwise 10; for example 8 elements give 10
		// and 40 give 25.
		this.wrapBactchSize = (c.size() > 10 ? 25 : 10);
		this.action = NONE;
	}

	public AxxIteratorWrapper(AxxIterator iter, Closure closure)
	{
		this.iter = iter;
		this.wrapBactchSize = iter.getPreferredBatchSize();
		this.closure = closure;
		this.action = CLOSURE;
	}

	public AxxIteratorWrapper(AxxIterator iter, Transformer transformer)
	{
		this.iter = iter;
		this.wrapBactchSize = iter.getPreferredBatchSize();
		this.transformer = transformer;
		this.action = TRANSFORM;
	}

	public AxxIteratorWrapper(AxxIterator iter, Predicate predicate)
	{
		this.iter = iter;
		this.wrapBactchSize = iter.getPreferredBatchSize();
		this.predicate = predicate;
		this.action = FILTER;
	}
	
	public AxxIteratorWrapper(Iterator iter, Closure closure)
	{
		this(new AxxIteratorWrapper(iter), closure);
	}
	
	public AxxIteratorWrapper(Iterator iter, Transformer transformer)
	{
		this(new AxxIteratorWrapper(iter), transformer);
	}
	
	public AxxIteratorWrapper(Iterator iter, Predicate predicate)
	{
		this(new AxxIteratorWrapper(iter), predicate);
	}

	public Object[] next_n(int n)
	{
		// The inner batch may hold fewer than n items. Closure and transform keep the array
		// length, transforming in place, while the filter builds a new array of passing elements,
		// so a batch can be empty while hasNext still returns true.
		Object[] result = iter.next_n(n);
		switch (action)
		{
			case CLOSURE :
				for (int i = 0; i < result.length; i++)
				{
					closure.execute(result[i]);
				}
				break;
			case TRANSFORM :
				for (int i = 0; i < result.length; i++)
				{
					result[i] = transformer.transform(result[i]);
				}
				break;
			case FILTER :
				Collection tmp = new ArrayList();
				for (int i = 0; i < result.length; i++)
				{
					if (predicate.evaluate(result[i]))
					{
						tmp.add(result[i]);
					}
				}
				result = tmp.toArray();
				break;
		}
		return result;
	}

	public boolean hasNext()
	{
		// Reports the inner iterator only, not whether any remaining element would pass a filter.
		return iter.hasNext();
	}

	public int size()
	{
		switch (this.action)
		{
			case FILTER :
				// A filter's count cannot be known without reading every element.
				return AxxIterator.UNKNOWN_SIZE;
			default :
				return iter.size();
		}
	}

	public void close()
	{
		iter.close();
	}

	public int getPreferredBatchSize()
	{
		if (wrapBactchSize == UNKNOWN_BATCH_SIZE)
		{
			return super.getPreferredBatchSize();
		}
		else
		{
			return wrapBactchSize;
		}
	}
	
	/**
	 * Plain Iterator adapter whose size is whatever the constructor was given.
	 */
	private static class IteratorWrapper extends AbstractAxxIterator
	{

		private Iterator iter;
		private int size;

		public IteratorWrapper(Iterator iter, int size)
		{
			this.iter = iter;
			this.size = size;
		}

		public Object[] next_n(int n)
		{
			Collection tmp = new ArrayList(n);
			// Takes at most n elements and stops early when the source runs out, so an exhausted
			// source or n of zero gives an empty array rather than an exception.
			while (n > tmp.size() && iter.hasNext())
			{
				tmp.add(iter.next());
			}
			return tmp.toArray();

		}

		public boolean hasNext()
		{
			return iter.hasNext();
		}

		public int size()
		{
			return size;
		}

		public void close()
		{
			/*nothing to do*/
		}

	}

}
