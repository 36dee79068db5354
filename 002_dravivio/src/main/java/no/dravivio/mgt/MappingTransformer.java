/*
 * Contract for building mapping entries from field maps and rewriting attribute lists with them.
 */
package no.dravivio.mgt;

import java.util.Map;

public interface MappingTransformer {
 AttributeList transform(MappingTransformerEntry entry ,AttributeList attributes);
 MappingTransformerEntry createEntry(String attributeTmn,Map fields);
}
