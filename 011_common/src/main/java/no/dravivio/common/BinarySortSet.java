package no.dravivio.common;

import java.lang.reflect.Array;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * This is a set that keeps its elements sorted after the elementens natural order. The set does not
 * tolerate null elements. It also relies on binary searches for insertion and the sets iterator support modification
 * while iterating over the set, as the remove(...) method on the iterator only supports removing from the exact
 * position.
 * 
 * 
 */
public class BinarySortSet extends AbstractSet
{

	private static final int INITIAL_SIZE = 5;

	/**
	 * Slots from 0 to size hold the elements in ascending compareTo order without duplicates.
	 * Later slots carry no meaning.
	 */
	private Comparable[] data;
	private int size;

	public BinarySortSet()
	{
		data = new Comparable[INITIAL_SIZE];
		size = 0;
	}

	public BinarySortSet(Collection c)
	{
		// An empty source gives a zero-length array; the first add then grows it to INITIAL_SIZE.
		data = new Comparable[c.size()];
		addAll(c);
	}

	/**
	 * @see java.util.AbstractCollection#contains(java.lang.Object)
	 */
	public boolean contains(Object o)
	{
		return binarySearch(data, size, o) >= 0;
	}

	/**
	 * @see java.util.AbstractCollection#iterator()
	 */
	public Iterator iterator()
	{

		Iterator iter = new Iterator()
		{

			// Index of the element last returned, or -1 before the first next().
			int idx = -1;

			public boolean hasNext()
			{
				return size > 0 && idx + 1 < size;
			}

			public Object next()
			{
				idx++;
				if (idx >= size)
				{
					throw new NoSuchElementException("BinarySortSet.iterator");
				}
				return data[idx];
			}

			public void remove()
			{
				if (idx == -1)
				{
					throw new IllegalStateException("next not called");
				}
				data[idx] = null;

				// Shifts the later elements one slot to the left, so the next call to next() still
				// sees them in order.
				System.arraycopy(data, idx + 1, data, idx, size - (idx + 1));
				size--;
				// the following element now sits at idx
				idx--;
			}

		};

		return iter;
	}

	/**
	 * @see java.util.AbstractSet#hashCode()
	 */
	public int hashCode()
	{
		// The sum of element hashes, as the Set contract requires for hashCode.
		int h = 0;

		for (int i = 0; i < size;)
		{
			h += data[i++].hashCode();
		}

		return h;
	}

	/**
	 * @see java.util.AbstractCollection#toArray()
	 */
	public Object[] toArray()
	{
		return toArray(new Object[size]);
	}

	/**
	 * @see java.util.AbstractCollection#toArray(java.lang.Object[])
	 */
	public Object[] toArray(Object[] a)
	{
		// An array with fewer than size slots is replaced by a new one of the same runtime type.
		if (a.length < size)
		{
			a = (Object[]) Array.newInstance(a.getClass().getComponentType(), size);
		}
		System.arraycopy(data, 0, a, 0, size);
		return a;
	}

	/**
	 * @see java.util.AbstractCollection#add(java.lang.Object)
	 */
	public boolean add(Object o)
	{
		boolean changed;
		// Returns the index if present, otherwise minus the insertion point minus one. Adding 7 to
		// [2,5,9] gives -3, so it goes in at 2 and 9 moves to 3.
		int pos = binarySearchAdd(data, size, o);

		if (pos < 0)
		{
			pos = -pos - 1;

			if (data.length == size)
			{
				increaseSize();
			}
			// Appending at the end needs no shift.
			if (pos != size)
			{
				System.arraycopy(data, pos, data, pos + 1, size - pos);
			}
			data[pos] = (Comparable) o;
			size++;
			changed = true;
		}
		else
		{	
			changed = false;
		}
		return changed;
	}

	/**
	 * @see java.util.AbstractCollection#remove(java.lang.Object)
	 */
	public boolean remove(Object o)
	{
		boolean result = false;

		int pos = binarySearch(data, size, o);

		if (pos >= 0)
		{
			size--;
			// Moves the tail one slot left and clears the slot that is now free.
			System.arraycopy(data, pos + 1, data, pos, size - pos);
			data[size] = null;
			result = true;
		}

		return result;
	}

	/**
	 * @see java.util.Collection#containsAll(java.util.Collection)
	 */
	public boolean containsAll(Collection c)
	{
		return super.containsAll(c);
	}

	/**
	 * @see java.util.Collection#addAll(java.util.Collection)
	 */
	public boolean addAll(Collection c)
	{
		boolean changed = false;
		if (c instanceof BinarySortSet)
		{
			BinarySortSet set = (BinarySortSet) c;

			int s1 = size;
			int s2 = set.size;

			if (s2 > 0)
			{
				Comparable[] data1 = data;
				Comparable[] data2 = set.data;
				Comparable[] dest;

				int st;

				// This set is empty, so the other set's array is copied, reusing our array when it
				// is large enough.
				if (s1 == 0)
				{
					if (data1.length < s2)
					{
						dest = new Comparable[s2];
					}
					else
					{
						dest = data1;
					}
					System.arraycopy(data2, 0, dest, 0, s2);
					st = s2;
					changed = true;
				}
				else
				{
					int i1 = 0;
					int i2 = 0;

					// Starts at the sum of both sizes and drops by one for each shared element.
					// {1,3,5} with {3,4} ends at 4: [1,3,4,5].
					st = s1 + s2;

					// Sized for the worst case; slots past st stay null.
					dest = new Comparable[st];

					merge: for (int idx = 0; idx < st; idx++)
					{
						// Each step places one element; the branches copy the remaining tail and
						// stop once either side runs out.
						int com = data1[i1].compareTo(data2[i2]);

						switch (sgn(com))
						{
							case -1 :
								dest[idx] = data1[i1];
								i1++;
								if (i1 == s1)
								{
									//the rest of set2 is new
									System.arraycopy(data2, i2, dest, idx + 1, s2 - i2);
									changed = true;
									break merge;
								}
								break;
							case 0 :
								dest[idx] = data1[i1];
								i1++;
								i2++;
								st--;
								if (i1 == s1)
								{
									if (i2 < s2) //there are elements left in set2
									{
										System.arraycopy(data2, i2, dest, idx + 1, s2 - i2);
										changed = true;
									}
									break merge;
								}
								if (i2 == s2)
								{
									if (changed && i1 < s1)
									{
										//there are elements left in set1 and we already have added an element from set2
										//otherwise no need for new array copy
										System.arraycopy(data1, i1, dest, idx + 1, s1 - i1);
									}
									break merge;
								}
								break;
							case 1 :
								dest[idx] = data2[i2];
								i2++;
								changed = true;
								if (i2 == s2)
								{
									System.arraycopy(data1, i1, dest, idx + 1, s1 - i1);
									break merge;
								}
								break;
							default :
								throw new RuntimeException("Should not execute here");
						}

					}
		
				}
				// Unchanged merges discard dest, so the old array remains in use.
				if (changed)
				{
					data = dest;
					size = st;
				}			
			}
		}
		else
		{
			changed = super.addAll(c);
		}

		return changed;
	}

	/**
	 * @see java.util.Collection#removeAll(java.util.Collection)
	 */
	public boolean removeAll(Collection c)
	{
		return super.removeAll(c);
	}

	/**
	 * @see java.util.Collection#retainAll(java.util.Collection)
	 */
	public boolean retainAll(Collection c)
	{
		boolean changed = false;
		if (c instanceof BinarySortSet)
		{
			BinarySortSet set = (BinarySortSet)c;
			
			int s1 = size;
			int s2 = set.size;
			
			// An empty argument leaves nothing to retain.
			if (s2 == 0)
			{
				changed = s1 > 0;
				clear();
			}
			else if (s1 > 0)
			{
				Comparable[] data1 = data;
				Comparable[] data2 = set.data;

				int posIn1 = 0;
				int posIn2 = 0;

				Comparable items[] = new Comparable[s1];

				int idx = 0;
				Comparable o1;
				// Keeps only the elements found in both sorted arrays. {1,3,5} with {3,4,5,6}
				// keeps [3,5].
				do
				{
					o1 = data1[posIn1];
					int comp = o1.compareTo(data2[posIn2]);
					if (comp == 0)
					{
						items[idx] = o1;
						idx++;
						posIn1++;
						posIn2++;
					}
					else if (comp > 0)
					{
						posIn2++;
					}
					else
					{
						posIn1++;
						changed = true;
					}
				}
				while (posIn1 < s1 && posIn2 < s2);

				// Elements left over in this set had no match and are dropped.
				if (posIn1 < s1) //there are elements left in first set
				{
					changed = true;
				}

				if (changed)
				{
					data = items;
					size = idx;
				}
				
				return changed;
			}
		}
		else
		{			
			changed = super.retainAll(c);
		}
		return changed;
	}

	/**
	 * @see java.util.AbstractCollection#size()
	 */
	public int size()
	{
		return size;
	}

	/**
	 * @see java.util.AbstractCollection#clear()
	 */
	public void clear()
	{
		// Keeps the capacity and releases the references.
		size = 0;
		Arrays.fill(data, null);
	}

	/**
	 * compareTo may return any magnitude, so it is reduced to -1, 0 or 1 for the switch.
	 */
	private final static int sgn(int i)
	{
		return (i > 0) ? 1 : ((i < 0) ? -1 : 0);
	}

	private final void increaseSize()
	{
		// Doubling a zero-length array would stay at zero, so at least INITIAL_SIZE is used: 0
		// becomes 5, and 5 becomes 10.
		increaseSize(Math.max(data.length * 2, INITIAL_SIZE));
	}

	private final void increaseSize(int newSize)
	{
		Comparable[] newArray = new Comparable[newSize];
		System.arraycopy(data, 0, newArray, 0, size);
		data = newArray;
	}

	private final static int binarySearchAdd(Comparable[] a, int size, Object key)
	{
		if (size == 0)
		{
			return -1;
		}

		int high = size - 1;

		// Checking the last element first makes adding in ascending order cost one comparison.
		int cmp = (a[high]).compareTo(key);

		if (cmp < 0)
		{
			return -(high + 2);
		}
		else if (cmp == 0)
		{
			return high;
		}

		// The last element is already known to be greater, so only the first size-1 slots are
		// searched.
		return binarySearch(a, high, key);
	}

	private final static int binarySearch(Comparable[] a, int size, Object key)
	{
		int low = 0;
		int high = size - 1;

		while (low <= high)
		{
			int mid = (low + high) / 2;
			Comparable midVal = a[mid];

			int cmp = midVal.compareTo(key);

			if (cmp < 0)
			{
				low = mid + 1;
			}
			else if (cmp > 0)
			{
				high = mid - 1;
			}
			else
			{
				return mid; // key found
			}
		}
		return -(low + 1); // key not found.
	}

}
