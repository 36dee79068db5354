package no.dravivio.im.AXXEDGE.xc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import no.dravivio.common.AbstractAxxIterator;
import no.dravivio.common.AxxIterator;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;

/**
 * Merges two AttributeList iterators on a join attribute
 * (the join attribute need not be present in every attributelist)
 * 
 * Assumes the AttributeList iterators are sorted (ascending)
 */
public class JoinIteratorsWrapper extends AbstractAxxIterator {
	/**
	 * buffer1 and buffer2 hold rows that have been read ahead but not yet emitted. end1 and end2 record
	 * that the matching source is exhausted.
	 */
	private AxxIterator iter1;
	private AxxIterator iter2;
	private String att; 
	private List buffer1 = new ArrayList();
	private List buffer2 = new ArrayList();
	private boolean end1 = false;
	private boolean end2 = false;
	
	
	public JoinIteratorsWrapper(AxxIterator iter1, AxxIterator iter2, String joinAtt ) {
		super();
		this.att = joinAtt;
		this.iter2 = iter2;
		this.iter1 = iter1;
	}

	/**
	 * Tops each buffer up to n rows, then emits at most n rows merged on att. A row whose other
	 * side is empty or lacks the value is emitted as it is. Equal keys give one row: atts1 plus
	 * the attributes only atts2 has, with atts1 winning on a clash. For example, keys 1,3 and 2,3
	 * give 1,2,3.
	 */
	public Object[] next_n(int n)  {
		Collection result = new ArrayList();
		if (!end1) {
			Object[] o1 = iter1.next_n(n - buffer1.size());
			buffer1.addAll(Arrays.asList(o1));
			end1 = !iter1.hasNext();
		}
		if (!end2) {
			Object[] o2 = iter2.next_n(n - buffer2.size());
			buffer2.addAll(Arrays.asList(o2));
			end2 = !iter2.hasNext();
		}
		
		
		while (n-- > 0) {
			AttributeList atts1 = null;
			AttributeList atts2 = null;
			Comparable compVal1 = null;
			Comparable compVal2 = null;
			if (!buffer1.isEmpty()) {
				atts1 = (AttributeList)buffer1.get(0);
				compVal1 = (Comparable)atts1.getValue(att);
			}
			
			if (!buffer2.isEmpty()) {
				atts2 = (AttributeList)buffer2.get(0);
				compVal2 = (Comparable)atts2.getValue(att);
			}
			
			if ((atts1 != null && (atts2 == null || compVal2 == null))) {
				buffer1.remove(0);
				result.add(atts1);
				continue;
			}
			
			if ((atts1 == null || compVal1 == null) && atts2 != null) {
				buffer2.remove(0);
				result.add(atts2);
				continue;
			}

			if (atts1 == null && atts2 == null) {
				break;
			}
			
			// Both values are non-null here, since the cases above caught every null.
			int comp = compVal1.compareTo(compVal2);
			
			if (comp == 0) {
				//merge values from atts2 not present in atts1 with atts1
				Iterator iter = atts2.iterator();
				while (iter.hasNext()) {
					Attribute att = (Attribute)iter.next();
					if (atts1.getAttribute(att.getName()) == null) {
						atts1.add(att);
					}
				}
				
				buffer1.remove(0);
				buffer2.remove(0);
				result.add(atts1);
			}
			else if (comp > 0) {  //compVal1 > compVal2
				buffer2.remove(0);
				result.add(atts2);
			}
			else { //compVal1 < compVal2
				buffer1.remove(0);
				result.add(atts1);				
			}
		}
		return (AttributeList[])result.toArray(new AttributeList[result.size()]);
	}

	/**
	 * More remains while either buffer holds rows or either source is not exhausted.
	 */
	public boolean hasNext() {
		return !buffer1.isEmpty() || !end1 || !buffer2.isEmpty() || !end2;
	}

	/**
	 * The total size is not known in advance.
	 */
	public int size() {
		return UNKNOWN_SIZE;
	}

	public void close() {
		iter1.close();
		iter2.close();
	}

}
