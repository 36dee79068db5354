/*
 * Before a tunnel row is created, init adds a TunnelIndex attribute to the attribute list passed
 * as params[1]. The value is the lowest free index from 1 to 10, found by reading the existing
 * indices from the adapter's index table for the tunnel entry.
 */
package no.dravivio.im.AXXEDGE.rosi;

import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;

import no.dravivio.il.snmp.OperationMappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpTable;
import no.dravivio.il.snmp.strategy.RowCreateAndGoStrategy;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributesOperationException;

public class OSITunnelRowCreateStrategy extends RowCreateAndGoStrategy {
    /**
     * Overridden to set tunnel index to next available.
     */
    public void init(Object[] params, SnmpAdapter adapter, OperationMappingEntry opEntry) {
        AttributeList attributes = (AttributeList) params[1];
        attributes.add(new Attribute("TunnelIndex", findNextTunnelIndex(adapter)));
    }

    private Integer findNextTunnelIndex(SnmpAdapter adapter) {
        final int minIndex = 1;
        final int maxIndex = 10;
        SnmpTable indexTable = adapter.getIndexTable("omsOsiTunnelEntry", null);
        if (indexTable.getRowCount() > 0) {
            // The TreeSet sorts the indices in ascending order and drops duplicates, which the gap
            // search below relies on; String values are parsed as integers.
            Collection indices = new TreeSet();
            for (int i = 0; i < indexTable.getRowCount(); i++) {
                Object indexVal = indexTable.getValueAt(i, 0);
                if (indexVal instanceof String) {
                    indices.add(new Integer((String) indexVal));
                
                } else if (indexVal instanceof Integer) {
                    indices.add(indexVal);
                }
            }
            int candidate = minIndex;
            Iterator iter = indices.iterator();
            while (iter.hasNext()) {
                Integer idx = (Integer) iter.next();
                // The first existing index that differs from the running candidate marks a gap:
                // existing 1,2,4 returns 3. If every index fits, the candidate ends one past the
                // last: existing 1,2,3 gives 4, while existing 1 to 10 pushes the candidate to 11
                // and throws.
                if (candidate != idx.intValue()) {
                    return new Integer(candidate);
                }
                candidate++;
                if (candidate > maxIndex) {
                    throw new AttributesOperationException(
                            "Could not find any free tunnel index.\n"
                            + "Maximum limit of " + maxIndex + " tunnels reached.");
                }
            }
            return new Integer(candidate);
        } else {
            return new Integer(minIndex);
        }
    }
}
