/*
 * Replaces one attribute, whose value is an AxxMOIDEnum labelled with a MOID, by two Integer
 * attributes taken from that MOID's indexes 1 and 2, under the first two names of the entry's
 * neatts list. createEntry builds an entry only when both neatts and listconstraint are present
 * and throws EnvironmentException otherwise.
 */
package no.dravivio.mgt;

import java.util.Map;

import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.common.val.AxxMOIDEnum;

public class SlotPortMappingTransformer implements MappingTransformer {
	public AttributeList transform(MappingTransformerEntry transformerEntry,
			AttributeList attributes) {
		// The input list is changed in place and returned; if the attribute is absent it comes
		// back unchanged.
		AttributeList newAttrList = attributes;
		Attribute swport = newAttrList.removeAttribute(transformerEntry
				.getAttribute());
		if (swport != null) {
			AxxMOIDEnum test = (AxxMOIDEnum) swport.getValue();
			MOID swmoid = (MOID) test.getLabel();
			int sn = MOIDUtil.parseIntIndexAt(swmoid, 1);
			int pn = MOIDUtil.parseIntIndexAt(swmoid, 2);
			// Needs at least two names; e.g. neatts "slotNo,portNo" with indexes 3 and 7 adds
			// slotNo=3 and portNo=7.
			String slotName = transformerEntry.getAttributesNE()[0];
			String portName = transformerEntry.getAttributesNE()[1];
			newAttrList.add(slotName, new Integer(sn));
			newAttrList.add(portName, new Integer(pn));
		}
		return newAttrList;
	}

	public MappingTransformerEntry createEntry(String attribute, Map fields) {
		MappingTransformerEntry entry = null;
		if (fields.get("neatts") != null
				&& fields.get("listconstraint") != null) {
			entry = new MappingTransformerEntry(attribute, (String) fields
					.get("neatts"), (String) fields.get("listconstraint"),
					this);
		} else {
			throw new EnvironmentException(
					"Missing mandatory fields neatts and/or listconstraint");
		}
		return entry;
	}
}
