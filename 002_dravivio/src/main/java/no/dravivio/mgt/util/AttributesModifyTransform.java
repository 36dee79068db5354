package no.dravivio.mgt.util;

import java.util.Iterator;

import no.dravivio.mgt.AttributeList;

import org.apache.commons.collections.Closure;
import org.apache.commons.collections.FastArrayList;
import org.apache.commons.collections.Transformer;

/**
 * Transformer modifying a source AttributeList to create a destination AttributeList, optionally including the original attributes
 * in addition to modified ones.
 */
public class AttributesModifyTransform implements Transformer {
	/** List of closures, possible optimized with a fast list. */
	private FastArrayList closures;
	/**
	 * Constructor.
	 * @param	sources	Source attribute names to convert to dest attributes.
	 * @param	dests	Destination attribute names.
	 * @param	copyFlags	Flags indicating if source attribute should be copied to dstination attribute.
	 */
	public AttributesModifyTransform(String[] sources, String[] dests, boolean[] copyFlags) throws IllegalArgumentException {
		// The arrays pair up by index: entry i of each builds one closure. A null array throws
		// NullPointerException.
		if(sources.length != dests.length || sources.length != copyFlags.length)
			throw new IllegalArgumentException("Incorrect lengths: sources=" + sources.length + ", dests=" + dests.length + ", copyFlags=" + copyFlags.length);

		closures = new FastArrayList();
		for(int i = 0; i < sources.length; i++) {
			closures.add(new AttributeModifyClosure(sources[i], dests[i], copyFlags[i]));
		}

		// Fast mode is switched on only after all closures are added. In fast mode, reads are
		// unsynchronized and any write copies the list.
		closures.setFast(true);
	}

	public Object transform(Object input) {
		AttributeList orig = (AttributeList)input;
		// Closures act on the clone rather than the input. They run in constructor order, so each
		// one sees the changes made by the earlier ones.
		AttributeList clone = (AttributeList)orig.clone();
		Iterator iter = closures.iterator();
		while(iter.hasNext()) {
			Closure cl = (Closure)iter.next();
			cl.execute(clone);
		}
		return clone;
	}
}
