/*
 * Adds the default mask width and a free filter number to the attributes for a new row in the
 * global RIP filter table before the row is created.
 */
package no.dravivio.im.AXXEDGE.ip;

import no.dravivio.il.snmp.OperationMappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;

/**
 * <p>Title: IPRIPGlobalFilterRowCreateStrategy.java</p>
 * <p>Description: Create new entries in the global RIP filter table.</p>
 */
public class IPRIPGlobalFilterRowCreateStrategy extends AbstractFilterRowCreateStrategy{
  public void init(Object[] params, SnmpAdapter adapter, OperationMappingEntry opEntry) {
    AttributeList attributes = (AttributeList)params[1];

    // Sets the mask bits to 0 for every new global filter row.
    attributes.add(new Attribute("NetworkMaskBits", new Integer(0)));
    String tableName = "rsIpRipFilterGlbTable";
    String[] colOids ={"rsIpRipFilterGlbNumber","rsIpRipFilterGlbType"};
    // The column order, number first and type second, is the one findFirstFreeFilterNumber reads.
    // The result is at least 1.
    Integer filterNumber = findFirstFreeFilterNumber(adapter, attributes, tableName, colOids);
    attributes.add(new Attribute("FilterNumber", filterNumber));
  }
}
