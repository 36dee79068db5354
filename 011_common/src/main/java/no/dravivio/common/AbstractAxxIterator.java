/*
 * Lets AxxIterator implementations serve single items through next_n. next asks next_n for one
 * element, and while batches come back empty it keeps retrying as long as hasNext holds.
 */
package no.dravivio.common;

import java.util.NoSuchElementException;

/**
 * Base implementation of AxxIterator.
 * 
 * 
 */
public abstract class AbstractAxxIterator implements AxxIterator
{

	public int getPreferredBatchSize()
	{
		return 1;
	}

	public Object next()
	{
		Object[] objects = next_n(1);
		if (objects != null && objects.length > 0)
		{
			return objects[0];
		}
		else
		{
			while (hasNext())
			{
				try
				{
					// A NoSuchElementException from next_n is swallowed so the loop rechecks
					// hasNext; next only throws once hasNext turns false.
					objects = next_n(1);
					if (objects != null && objects.length > 0)
					{
						return objects[0];
					}
				}
				catch (NoSuchElementException nsee)
				{
					//Ignore this exception try again if hasNext.
				}
			}
		}
		throw new NoSuchElementException();
	}

	public void remove()
	{
		throw new UnsupportedOperationException();
	}

}
