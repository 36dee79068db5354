/*
 * Holds one mapping: an attribute name, a comma-separated list of other attribute names, a
 * constraint string and the transformer that applies it. The copy constructor copies the four
 * references, so both entries share one transformer object.
 */
package no.dravivio.mgt;

import java.util.StringTokenizer;

public class MappingTransformerEntry {
	private String attribute;
	private String attributesNE;
	private String constraint;
	private MappingTransformer mappingTransformer;

	public MappingTransformerEntry(String attributeTmn, String attributesNE,
			String constraint, MappingTransformer transformer) {
		this.constraint = constraint;
		this.attribute = attributeTmn;
		mappingTransformer = transformer;
		this.attributesNE = attributesNE;
	}

	public MappingTransformerEntry(MappingTransformerEntry entry) {
		this.attribute = entry.attribute;
		mappingTransformer = entry.mappingTransformer;
		constraint = entry.constraint;
		attributesNE = entry.attributesNE;

	}

	public String getAttribute() {
		return attribute;
	}

	/**
	 * The list is split again on every call, e.g. "slot,port" gives ["slot","port"];
	 * StringTokenizer drops empty pieces, so "a,,b" gives two names, and null gives an empty
	 * array.
	 */
	public String[] getAttributesNE() {
		if (attributesNE != null) {
			StringTokenizer st = new StringTokenizer(attributesNE, ",");
			int numAtts = st.countTokens();
			String[] atts = new String[numAtts];
			for (int i = 0; i < numAtts; i++) {
				atts[i] = st.nextToken();
			}
			return atts;
		}
		return new String[0];
	}

	public String getConstraint() {
		return constraint;
	}

	public MappingTransformer getTransformer() {
		return mappingTransformer;
	}
}
