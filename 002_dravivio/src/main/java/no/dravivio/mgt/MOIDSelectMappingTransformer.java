package no.dravivio.mgt;

import java.util.Map;

import no.dravivio.common.val.AxxMOIDEnum;

public class MOIDSelectMappingTransformer
  implements MappingTransformer {

  /**
   * Replaces the entry's attribute value, an <tt>AxxMOIDEnum</tt>, with
   * the <tt>MOID</tt> held as its label.
   */
  public AttributeList
    transform(
      MappingTransformerEntry transformerEntry,
      AttributeList attributes) {

    // The given list is changed in place and returned, not copied.
    AttributeList newAttrList = attributes;
    Attribute test = newAttrList.removeAttribute(transformerEntry.getAttribute());
    if (test != null) {
      // The value must be an AxxMOIDEnum whose label is a MOID, otherwise the casts throw
      // ClassCastException. A missing attribute leaves the list unchanged.
      MOID uniMoid =
        (MOID)
          ((AxxMOIDEnum) test.getValue()).getLabel();
      newAttrList.add(transformerEntry.getAttribute(), uniMoid);
    }

    return newAttrList;
  }

  /**
   * Creates a transformer entry for the given attribute.
   */
  public MappingTransformerEntry createEntry(String attribute, Map fields) {
    return new MappingTransformerEntry(attribute, null,
      null,
      this);
  }
}
