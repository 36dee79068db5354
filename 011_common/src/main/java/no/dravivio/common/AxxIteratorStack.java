/*
 * Builds a chain of processing layers over a source AxxIterator. Each push wraps the current top
 * in an AxxIteratorWrapper for that Closure, Predicate or Transformer, and also records the
 * function on a Stack. Iteration calls delegate to the outermost wrapper and lock the chain
 * against further pushes. The recorded functions can also be applied to one item with processItem,
 * or replayed onto another source with createIterator.
 */
package no.dravivio.common;

import java.util.Iterator;
import java.util.Stack;

import org.apache.commons.collections.Closure;
import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.Transformer;

/**
 * AxxIteratorStack is used to build a stack of closures, filters and tranformers that are
 * chained layer after layer.
 * 
 * Calling size will return the size of the iterator. Note that transforms are not counted as
 * items and that if a Predicate is added the size will be unknown.
 * 
 * 
 */
public class AxxIteratorStack extends AbstractAxxIterator
{

	/**
	 * Outermost wrapper, replaced on each push, so items pass through functions in push order;
	 * null means functions are only recorded.
	 */
	private AxxIterator top;
	/**
	 * Every pushed function in push order; java.util.Stack iterates from the first pushed element,
	 * so replay keeps that order.
	 */
	private Stack stack = new Stack();

	/**
	 * Set by next_n, hasNext and size but not by close; once true, every push throws.
	 */
	private boolean started = false;

	public AxxIteratorStack(AxxIterator iter)
	{
		this.top = iter;
	}

	/**
	 * Runs one item through the recorded functions in push order. Closures see the current value,
	 * transformers replace it, and the first failing predicate stops processing with null, so null
	 * may also come from a transformer.
	 */
	public Object processItem(Object input)
	{
		for (Iterator iter = stack.iterator(); iter.hasNext();)
		{
			Object func = iter.next();

			if (func instanceof Closure)
			{
				((Closure) func).execute(input);
			}
			else if (func instanceof Predicate)
			{
				if (!((Predicate) func).evaluate(input))
				{
					input = null;
					break;
				}
			}
			else if (func instanceof Transformer)
			{
				input = ((Transformer) func).transform(input);
			}
		}
		return input;
	}

	public AxxIteratorStack createIterator(Iterator source)
	{
		return createIterator(new AxxIteratorWrapper(source));
	}

	/**
	 * Builds a new stack over the given source and pushes the same function instances in the same
	 * order, leaving this stack unchanged.
	 */
	public AxxIteratorStack createIterator(AxxIterator source)
	{
		AxxIteratorStack result = new AxxIteratorStack(source);
		for (Iterator iter = stack.iterator(); iter.hasNext();)
		{
			Object func = iter.next();

			if (func instanceof Closure)
			{
				result.push((Closure)func);
			}
			else if (func instanceof Predicate)
			{
				result.push((Predicate)func);
			}
			else if (func instanceof Transformer)
			{
				result.push((Transformer)func);
			}

		}
		return result;
	}
	
	public void push(Transformer trans)
	{
		assertNotStarted();
		// Without a source only the function is recorded, which still serves processItem and
		// createIterator.
		if (top != null)
		{
			top = new AxxIteratorWrapper(top, trans);
		}
		stack.push(trans);
	}

	public void push(Closure clos)
	{
		assertNotStarted();
		if (top != null)
		{
			top = new AxxIteratorWrapper(top, clos);
		}
		stack.push(clos);
	}

	public void push(Predicate pred)
	{
		assertNotStarted();
		if (top != null)
		{
			top = new AxxIteratorWrapper(top, pred);
		}
		stack.push(pred);
	}

	/**
	 * @see no.dravivio.common.AxxIterator#next_n(int)
	 */
	public Object[] next_n(int n)
	{
		// Every read goes through top, the last wrapper pushed.
		assertIterable();
		setStarted();
		return top.next_n(n);
	}

	/**
	 * @see no.dravivio.common.AxxIterator#hasNext()
	 */
	public boolean hasNext()
	{
		assertIterable();
		setStarted();
		return top.hasNext();
	}

	/**
	 * @see no.dravivio.common.AxxIterator#size()
	 */
	public int size()
	{
		assertIterable();
		setStarted();
		return top.size();
	}

	/**
	 * @see no.dravivio.common.AxxIterator#close()
	 */
	public void close()
	{
		assertIterable();
		top.close();
	}

	private void setStarted()
	{
		started = true;
	}

	private final void assertNotStarted()
	{
		if (started)
		{
			throw new IllegalStateException("Cannot modify stack after stared iterating");
		}
	}

	private final void assertIterable()
	{
		if (top == null)
		{
			throw new IllegalStateException("Cannot iterate when no source iterator");
		}
	}

}
