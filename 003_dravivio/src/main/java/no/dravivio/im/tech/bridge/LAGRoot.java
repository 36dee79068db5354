package no.dravivio.im.tech.bridge;

import java.util.HashSet;
import java.util.Set;

import no.dravivio.common.AxxIterator;
import no.dravivio.im.common.IfIndex;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;

/**
 * The root of the link aggregation groups (LAGs) of an NE: its table attribute "LAG" holds the
 * LAGs (class no.dravivio.im.tech.bridge.LAG), each indexed by its interface index, a LAG ifIndex
 * of {@link IfIndex} (65 and up).
 */
public class LAGRoot extends DefaultDynamicMBean implements LAGRootMBean {

    private static final long serialVersionUID = 1L;

    /** Class of the LAGs. */
    public static final String LAG_CLASS = "no.dravivio.im.tech.bridge.LAG";

    /** The first interface index of a LAG. */
    private static final int FIRST_LAG = 65;

    public LAGRoot(MBeanInfo info) {
        super(info);
    }

    /**
     * Creates the LAG with the lowest free interface index on the NE.
     *
     * @throws AttributesOperationException "No entries in table" when every LAG index is taken
     */
    public MOID createLAG() {
        Set<String> taken = new HashSet<String>();
        AxxIterator rows = resource.getIterator(LAG_CLASS, null, null, new String[] {"IfIndex"});
        try {
            while (rows.hasNext()) {
                Object[] batch = rows.next_n(25);
                for (int i = 0; i < batch.length; i++) {
                    taken.add(MOIDUtil.getIndexPart((MOID) ((AttributeList) batch[i]).getValue("Id")));
                }
            }
        } finally {
            rows.close();
        }
        int index = FIRST_LAG;
        while (taken.contains(String.valueOf(index))) {
            index++;
        }
        if (!new IfIndex(index).isLinkAggregation()) {
            throw new AttributesOperationException(moid, "Unable to create a LAG: No entries in table left");
        }
        AttributeList atts = new AttributeList();
        atts.add("IfIndex", new Integer(index));
        MOID table = (MOID) resourceGetAttribute(moid, "LAG");
        MOID lag = resource.addRow(table, atts, LAG_CLASS);
        create(lag);
        return lag;
    }

    /**
     * Deletes the LAG on the NE and its MBean.
     */
    public void deleteLAG(MOID lag) {
        resource.deleteRow(lag, LAG_CLASS);
        delete(lag);
    }
}
