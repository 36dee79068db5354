package no.dravivio.im.AXXEDGE.bridge;

import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;

import no.dravivio.common.Logger;
import no.dravivio.il.snmp.OperationMappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpTable;
import no.dravivio.il.snmp.strategy.RowCreateAndGoStrategy;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.OperationException;

/**
 * Creates a VLAN row, assigning the lowest free VLAN ifIndex starting at 100000.
 */
public class VLANRowCreateStrategy extends RowCreateAndGoStrategy {
   private static final Logger cat = Logger.getLogger();


    //vlanIfIndex is autoindex
    public void init(Object[] params, SnmpAdapter adapter, OperationMappingEntry opEntry) {
        Integer ifIndex = new Integer(-1);
        try {
            AttributeList al = (AttributeList)params[1];
            //find lowest free ifIndex starting at 100000
            //ifIndex is a part of the moID
            ifIndex = findNextVlanIfIndex(adapter);
            // The index goes into the caller's attribute list (params[1]), in place of any
            // VlanIfIndex the row carries (0 in a new row of a table), where createIndexPart
            // later reads it.
            al.set("VlanIfIndex",ifIndex);

        } catch (Exception x) {
            cat.error("init caught " + x.getClass().getName() + ":" + x.getMessage(), x);
        }
        if (ifIndex.intValue() >= 104000) {
            throw new OperationException("Could not find free ifIndex below 103999");
        }

    }

    /**
     * Returns the lowest free VLAN ifIndex, starting at 100000. Existing indices {100000, 100001,
     * 100003} give 100002. With no gap it returns one past the highest, and with an empty table it
     * returns 100000.
     */
    private Integer findNextVlanIfIndex(SnmpAdapter adapter) {
        int min = 100000;
        int c = min;
        try {
            SnmpTable table = adapter.getIndexTable("vlanEntry", null);

            if (table.getRowCount() > 0) {
                // A TreeSet iterates in ascending order and drops duplicate indices, which the gap
                // search below depends on.
                Collection<Integer> ifs = new TreeSet<Integer>();
                for (int i = 0; i < table.getRowCount(); i++) {
                    Object indexVal = table.getValueAt(i, 0);
                    if (indexVal instanceof String) {
                        ifs.add(new Integer((String) indexVal));
                    } else if (indexVal instanceof Integer) {
                        ifs.add((Integer) indexVal);
                    } else {
                        cat.error("IndexValue was :" + indexVal.getClass().getName());
                        // An index of unknown type is counted as taken at the base value 100000.
                        ifs.add(new Integer(min));
                    }
                }

                Iterator<Integer> iter = ifs.iterator();
                while (iter.hasNext()) {
                    Integer idx = iter.next();

                    // The first sorted index that differs from the counter marks a gap, and the
                    // counter is that free value.
                    if (c != idx.intValue()) {
                        return new Integer(c);
                    }

                    c++;

                    // The search is capped at 104000. The exception is caught and logged below,
                    // and the current counter is returned, which init refuses.
                    if (c >= 104000) {
                        throw new OperationException("Could not find free ifIndex below 103999");
                    }

                }
            }
        } catch (Exception x) {
            cat.error("init caught " + x.getClass().getName() + ":" + x.getMessage(), x);
        }
        return new Integer(c);

    }

    /**
     * Creates an indexpart to be added in the snmp query.
     *
     * @param alist        AttributeList
     * @param indexAtts    String[]
     * @param removeIndeces boolean
     * @return String
     */
    protected String createIndexPart(AttributeList alist, String[] indexAtts,
            boolean removeIndeces) {

        StringBuffer sb = new StringBuffer();
        // Only VlanIfIndex forms the index part; indexAtts is not consulted.
        Attribute att = alist.getAttribute("VlanIfIndex");
        if (att != null) {
            //ifIndex is ubiquitous	perhaps better to just compose moid for nonAxx-bridge attr
            sb.append(this.toOid(att.getValue()));

            // The attribute is taken out of the caller's list only when removeIndeces is set.
            if (removeIndeces) {
                alist.remove(alist.indexOf(att));
            }
            return sb.toString();
        } else {
            throw new IllegalArgumentException(
                    "Attribute vlanIfIndex not found in addRow; is index and mandatory");
        }

    }

}
