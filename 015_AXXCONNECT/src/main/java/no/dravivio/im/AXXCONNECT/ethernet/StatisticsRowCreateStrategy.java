/*
 * Creates a statistics row over SNMP, choosing among the standard etherStats table and two vendor
 * police PM tables by probing the port. invoke first calls init, which reads the DataSource
 * IfIndex, sets exactly one of the ros, lanx or wanx flags, resolves and checks the final ifIndex,
 * and adds it as the Index attribute. invoke then builds varbinds keyed by column OID plus index
 * suffix. checkTable renames these keys to the chosen table, and setAttributes sends them and
 * returns the new row's MOID. The flags are instance state written by init and read by every later
 * step, so init must run first.
 */
package no.dravivio.im.AXXCONNECT.ethernet;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import no.dravivio.common.msg.RemoteException;
import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.OperationMappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpBeanMapping;
import no.dravivio.il.snmp.SnmpTable;
import no.dravivio.il.snmp.strategy.ComplexTableEntry;
import no.dravivio.il.snmp.strategy.IndexEntry;
import no.dravivio.il.snmp.strategy.RowCreateAndGoEntry;
import no.dravivio.il.snmp.strategy.RowCreateAndGoStrategy;
import no.dravivio.im.common.IfIndex;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.OperationException;

import org.apache.log4j.Category;

public class StatisticsRowCreateStrategy extends RowCreateAndGoStrategy {
    /**
     * After init exactly one of these is true: ros selects etherStats, lanx the axxPolicePmRmon
     * table, wanx the axxPolicePmRmonWan table.
     */
    boolean ros = true;
    boolean lanx = false;
    boolean wanx = false;
    private static Category cat =
            Category.getInstance("im.AXXEDGE.ethernet.StatisticsRowCreateStrategy");

    public void init(Object[] params, SnmpAdapter adapter,
                     OperationMappingEntry opEntry) {
        // params[1] must be an AttributeList whose DataSource attribute holds an IfIndex; that
        // same object is later rewritten by calculateIfIndex.
        AttributeList attributes = (AttributeList) params[1];
        Attribute ds = attributes.getAttribute("DataSource");
        IfIndex oidVal = (IfIndex) ds.getValue();
        int slot = oidVal.getSlot();
        int port = oidVal.getPort();
        // With either part missing, slot and port are derived from the ifIndex; for example, 19
        // gives slot 2, port 3, the inverse of the default numbering in calculateIfIndex.
        if (slot == 0 || port == 0) //IfIndex or slot-port is set
        {
            slot = (oidVal.getIfIndex() / 16) + 1;
            port = (oidVal.getIfIndex() % 16);
        }
        Integer layer = null;
        // Any reply from the LANX L1/L2 mode object selects the LANX table; a RemoteException
        // counts as no reply.
        try {
            layer =
            (Integer) adapter.getAttribute("axxConnectEthLanXPortL1L2Mode." +
                                           slot + "." + port, true, null);
        } catch (RemoteException re) {
        }
        if (layer != null) {
            ros = false;
            lanx = true;
            wanx = false;
        } else {
            // Only a module layer of 1 selects WANX; 0 and every other value fall back to
            // etherStats.
            int lr = getWanxLayer(adapter, slot, port);
            if (lr == 0) {
                ros = true;
                lanx = false;
                wanx = false;
            } else if (lr == 1) {
                //l2
                ros = false;
                lanx = false;
                wanx = true;
                // Ports from 5 upward are shifted down by 4 before the slot base is added, so slot
                // 2 port 6 gives 16 + 2 = 18. Slot 1 port 1 gives 0, which calculateIfIndex treats
                // as unset.
                if (port < 5) {
                    oidVal.setIfIndex((slot - 1) * 16 + (port - 1));
                } else {
                    oidVal.setIfIndex((slot - 1) * 16 + (port - 4));
                }
            } else {
                ros = true;
                lanx = false;
                wanx = false;
            }
        }
        // The index must be final before validation, because validateIfIndex checks the resolved
        // value against the table picked by the flags just set.
        oidVal = calculateIfIndex(adapter, oidVal);
        validateIfIndex(adapter, oidVal);

        // Index becomes one of the attributes that invoke turns into varbinds.
        attributes.add(new Attribute("Index", new Integer(oidVal.getIfIndex())));
    }

    public Object invoke(Object[] params, SnmpAdapter adapter, OperationMappingEntry opEntry) {
		//first check if we need to change the datasource
        init(params,adapter,opEntry);
        RowCreateAndGoEntry entry = (RowCreateAndGoEntry) opEntry;
        MOID tableMoid = (MOID) params[0];
        String context = tableMoid.getContext();
        AttributeList attributes = (AttributeList) params[1];
        SnmpBeanMapping beanMapping = entry.getBeanMapping();
        String[] indices = getIndices(entry);

        boolean sendIndices = entry.isSendingIndices();
        if (cat.isDebugEnabled()) {
            cat.debug("sendIndices was " + sendIndices);
        }

        String rowStatusOid = entry.getRowStatusOid();
        if (cat.isDebugEnabled()) {
            cat.debug("Row create, rowClass=" +
                      beanMapping.getBeanClassname() + ", rowStatusOid=" +
                      rowStatusOid + ", indices=" + printStrArr(indices) +
                      ", values=" + attributes);
        }

        String oidAppend = createIndexPart(attributes, indices, !sendIndices);

        Integer createVal = (Integer) entry.getRowStatusCreateValue();
        Map varbinds = new HashMap();
        // This status varbind uses the entry's create value; checkTable replaces the value with 4
        // for the vendor tables.
        varbinds.put(rowStatusOid + oidAppend, createVal);

        Iterator i = attributes.iterator();
        while (i.hasNext()) {
            Attribute att = (Attribute) i.next();
            String attname = att.getName();
            // Bean mapping entries are keyed with the table's context prefix.
            if (context != null) {
                attname = context + attname;
            }

            IndexEntry indexEntry =
                    (IndexEntry) beanMapping.getAttributeEntry(attname);

            // Attributes without an index mapping entry are left out of the request rather than
            // failing it.
            if (indexEntry == null) {
                cat.warn("Could not find index mapping entry for attribute " +
                         attname + "[" + beanMapping.getBeanClassname() + "]");
                continue;
            }
            String rootOid = indexEntry.getSnmpOid();

            Object adval = toAdapterVal(att.getValue());
            varbinds.put(rootOid + oidAppend, adval);
        }

        // Keys are still etherStats column names here; checkTable moves them to the chosen table.
        return setAttributes(adapter, tableMoid, entry, oidAppend,
                             checkTable(varbinds));
    }

    /**
     * Returns a new map with each key renamed for the selected table. For etherStats, only the
     * status value is kept as given. For example, with lanx, "etherStatsStatus"+suffix becomes
     * "axxPolicePmRmonStatus"+suffix, then "axxPolicePmRmonRowStatus"+suffix with value 4.
     */
    protected Map checkTable(Map vbs) {
        Map varbinds = new HashMap();
        Map oldVbs = vbs;
        Iterator i = oldVbs.keySet().iterator();

        //See if we have to change table as well, from ros to wanx etc.
        while (i.hasNext()) {
            String key = (String) i.next();
            Object newVB = oldVbs.get(key);
            if (wanx) {
                key = key.replaceAll("etherStats", "axxPolicePmRmonWan");
            } else if (lanx) {
                key = key.replaceAll("etherStats", "axxPolicePmRmon");
            }
            // Both vendor status names match here; etherStatsStatus does not, so etherStats keeps
            // the caller's status value.
            if ((key.indexOf("RmonStatus") > 0) ||
                (key.indexOf("RmonWanStatus") > 0)) {
                key = key.replaceAll("Status", "RowStatus");
                newVB = new Integer(4); //for right create and go (status 4)
            }

            // Only the etherStats table takes a DataSource column.
            if ((key.indexOf("DataSource") < 0) ||
                (key.indexOf("etherStatsDataSource") >= 0)) {
                varbinds.put(key, newVB);
            }
        }
        return varbinds;
    }

    /**
     * Object-name prefixes read by calculateIfIndex; the slot, ".", and port are appended to each.
     */
    protected String getWanPortIfIndexOid() {
        return "axxConnectWanPortIfIndex.";
    }

    protected String getLanPortIfIndexOid() {
        return "axxConnectEthPortIfIndex.";

    }

    protected String getWanXPortIfIndexOid() {
        return "axxConnectWanXPortIfIndex.";
    }

    protected String getLanXPortIfIndexOid() {
        return "axxConnectEthLanXPortIfIndex.";

    }

    /**
     * A positive ifIndex is kept. Otherwise the index is read from the device by slot and port,
     * trying WAN, then WANX, then LAN, then LANX, with each RemoteException counting as no value.
     */
    protected IfIndex calculateIfIndex(SnmpAdapter adapter, IfIndex ifIdx) {

        int ifIndex = ifIdx.getIfIndex();
        if (ifIndex <= 0 && ifIdx != null) {
            int slotI = ifIdx.getSlot();
            int portI = ifIdx.getPort();
            // Lookup needs both slot and port, so a DataSource with neither an ifIndex nor a full
            // slot/port is rejected.
            if (slotI == 0 || portI == 0) {
                throw new AttributesOperationException(
                        "Unable to add interface. Slot or port missing");
            }
            if (ifIndex > 64) {
                throw new AttributesOperationException("Illegal IfIndex!");
            }
            Integer wanInd = null;
            try {
                wanInd =
                (Integer) adapter.getAttribute(getWanPortIfIndexOid() + slotI + "." +
                                               portI, true, null);
            } catch (RemoteException re) {
            }
            // WANX is tried only when WAN gives no reply; a WAN reply of 0 still stops the
            // fallback.
            if (wanInd == null) {
                try {
                    wanInd =
                    (Integer) adapter.getAttribute(getWanXPortIfIndexOid() + slotI +
                                                   "." + portI, true, null);
                } catch (RemoteException re) {
                }
            }
            Integer lanInd = null;
            try {
                lanInd =
                (Integer) adapter.getAttribute(getLanPortIfIndexOid() + slotI + "." +
                                               portI, true, null);
            } catch (RemoteException re) {
            }

            if (lanInd == null) {
                try {
                    lanInd =
                    (Integer) adapter.getAttribute(getLanXPortIfIndexOid() + slotI +
                                                   "." + portI, true, null);
                } catch (RemoteException re) {
                }

            }
            // A zero counts as no value; a nonzero WAN value wins over the LAN value.
            // Default example: slot 2, port 3 gives 19.
            if ((wanInd == null || wanInd.intValue() == 0) &&
                (lanInd == null || lanInd.intValue() == 0)) {

                // No usable ifIndex from the device; use the default slot/port numbering.
                ifIndex = (slotI - 1) * 16 + portI;
            } else if (wanInd != null && wanInd.intValue() != 0) {
                ifIndex = wanInd.intValue();
            } else if (lanInd != null) {
                ifIndex = lanInd.intValue();

            }
        }
        // The passed IfIndex is changed in place and returned.
        ifIdx.setIfIndex(ifIndex);
        return ifIdx;
    }


    /**
     * Returns the table name, index column and second column to read for the selected table. The
     * else branch covers lanx, the only flag left.
     */
    protected String[] getIfIndexValidationParams()
    {
        if (ros) {
            String[] params =
            { "etherStatsTable", "etherStatsIndex", "etherStatsDataSource" };
            return params;
        } else if (wanx) {
            String[] params =
            { "axxPolicePmRmonWanTable.", "axxPolicePmRmonWanIndex",
                    "axxPolicePmRmonWanIndex" };
            return params;
        } else //lanx
        {
            String[] params =
            { "axxPolicePmRmonTable.", "axxPolicePmIndex", "axxPolicePmIndex" };
            return params;
        }
    }

    /**
     * Checks that the ifIndex is not already used in the table.
     *
     * @param adapter SnmpAdapter
     * @param ifIdx   IfIndex
     */
    protected void validateIfIndex(SnmpAdapter adapter, IfIndex ifIdx) {
        Integer newIndex = new Integer(ifIdx.getIfIndex());
        String[] params = getIfIndexValidationParams();
        String[] colOids =
        { params[1], params[2] };

        SnmpTable dsTable = adapter.getTable(params[0], colOids, -1, null);

        // Only the first column (the index) is compared; any row holding the new ifIndex rejects
        // the request, and an empty table passes.
        for (int i = 0; i < dsTable.getRowCount(); i++) {
            Integer idx = (Integer) dsTable.getValueAt(i, 0);
            if (idx.intValue() == newIndex.intValue()) {
                throw new OperationException("The entry " + idx + " is used!");
            }
        }
    }

    /**
     * Sends the create varbinds and, on a non-null reply, builds the MOID of the new row from the
     * table entry's mapping string. A null reply at either send raises OperationException.
     */
    protected Object setAttributes(SnmpAdapter adapter, MOID tableMoid,
                                   RowCreateAndGoEntry entry, String oidAppend,
                                   Map varbinds) {
        MOID result = null;
        if (cat.isDebugEnabled()) {
            cat.debug("values to adapter: " + varbinds);
        }
        Map adapterResult =
                adapter.setAttributes((HashMap) varbinds, this);
        if (cat.isDebugEnabled()) {
            cat.debug("adapter result: " + adapterResult);
        }
        if (adapterResult != null) {
            //Try to set to active
            varbinds.clear();
            // Status 1 makes the row active. This map still goes through checkTable even when it
            // is not sent, because its renamed key is used below to find the table entry.
            varbinds.put(entry.getRowStatusOid() + oidAppend, toAdapterVal(new Integer(1)));
            varbinds = checkTable(varbinds);
            // Only etherStats needs the separate activation. The vendor tables already got status
            // 4, SNMP createAndGo; for them the first reply carries on.
            if (ros) {
                adapterResult =
                        adapter.setAttributes((HashMap) varbinds, this);
            }
            if (adapterResult != null) {
                MappingEntry containingAtt =
                        entry.getBeanMapping().getContainingAttribute();
                String tableOid = "";
                if (containingAtt instanceof ComplexTableEntry) {
                    tableOid = ((ComplexTableEntry) containingAtt).getSnmpOid();
                } else {
                    cat.error(
                            "Could not find table entry oid after row added! Use getRows() on table mbean");
                    cat.error("Entry was of type " + containingAtt.getClass().getName() + "!!!!");
                }
                // For a comma-separated mapping string, the status key is turned into its entry
                // name, e.g. etherStatsStatus to etherStatsEntry, taken up to its first dot. The
                // part from that name up to the next comma is kept.
                if (tableOid.indexOf(",") >= 0) {
                    String statusEntry = (String) varbinds.keySet().toArray()[0];
                    if (statusEntry.indexOf("RowStatus") >= 0) {
                        statusEntry = statusEntry.replaceAll("RowStatus", "Entry");
                    } else {
                        statusEntry = statusEntry.replaceAll("Status", "Entry");
                    }
                    statusEntry = statusEntry.substring(0, statusEntry.indexOf("."));
                    int entryIndex = tableOid.indexOf(statusEntry);
                    tableOid = tableOid.substring(entryIndex);
                    if (tableOid.indexOf(",") >= 0) {
                        tableOid = tableOid.substring(0, tableOid.indexOf(","));
                    }

                }

                String rowClassName =
                        entry.getBeanMapping().getBeanClassname();
                String context = null;
                // In a string of the form A:B;C, B is the table OID and C the context, wrapped
                // below as <C>.
                if (tableOid.indexOf(":") > 0) {
                    int contextStart = tableOid.indexOf(";");
                    if (contextStart >= 0) {
                        context = tableOid.substring(contextStart + 1);
                    }
                    tableOid = tableOid.substring(tableOid.indexOf(":") + 1,
                            contextStart >= 0 ? contextStart : tableOid.length());
                }
                if (context != null && context.length() > 0) {
                    context = "<" + context + ">";
                } else {
                    context = "";
                }
                // Row id is context, table OID, ":", then the index suffix without its first
                // character; with no table entry found the OID part is empty.
                String rowid = context + tableOid + ":" +
                        oidAppend.substring(1);
                result = new MOID(rowClassName, rowid,
                        tableMoid.getResourceId());
            } else {
                //error in row creation
                throw new OperationException("Row creation failed. Check parameters and config");
            }

        } else {
            //error in row creation
            throw new OperationException("Row creation failed. Check parameters and config");
        }

        return result;
    }

    /**
     * Reads the slot's expected module code and maps it to a layer. Codes 26 and 29 give 1, and
     * code 27 reads the LANX port mode. Every other listed code, an unlisted code or no reply
     * gives 0.
     */
    protected int getWanxLayer(SnmpAdapter adapter, int slot, int port) {
        String modModeOid = "axxConnectModuleExpectedModule." + slot;
        Integer expModule = null;

        try {
            expModule = (Integer) adapter.getAttribute(modModeOid, true, null);
        } catch (RemoteException re) {
        }
        int rc = 0;
        if (expModule != null) {
            switch (expModule.intValue()) {
                case 23: {
                    rc = 0;
                }
                    break;
                case 24: {
                    rc = 0;
                }
                    break;
                case 25: {
                    rc = 0;
                }
                    break;
                case 26: {
                    rc = 1;
                }
                    break;
                // The extra ports are numbered from 5, so port 6 reads LANX port 2.
                case 27: {
                    //Check if extra ports are l1 or l2 mode.
                    String oid =
                            "axxConnectEthLanXPortL1L2Mode." +
                            slot + "." +
                            (port - 4);
                    Integer layer = null;
                    try {
                        layer = (Integer) adapter.getAttribute(oid, true, null);
                    } catch (RemoteException re) {
                    }
                    rc = (layer == null) ? 0 : layer.intValue();

                }
                    break;
                case 28: {
                    rc = 0;
                }
                    break;
                case 29: {
                    rc = 1;
                }
                    break;
                case 30: {
                    rc = 0;
                }
                    break;
                case 34: {
                    rc = 0;
                }
                    break;
                // Unlisted codes leave rc at 0 after the warning.
                default: {
                    cat.warn("Module mode not handled (" + expModule + ")");
                }
            }

        }
        return rc;

    }
}
