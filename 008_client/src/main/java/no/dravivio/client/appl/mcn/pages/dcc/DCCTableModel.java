/*
 * Table model for the DCC table that adds a Setup column holding one Setup object per row. add
 * fills that object from the Mode, LapdRole, IpAddress and SubnetMask attributes. A Mode edit
 * changes the object's type in place, and a Setup edit sends the IP or LAPD attributes with the
 * row Id to the manager.
 */
package no.dravivio.client.appl.mcn.pages.dcc;

import java.util.Map;

import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.wfwizard.WorkflowTableModel;
import no.dravivio.client.util.Filter;
import no.dravivio.client.util.GUIMOID;
import no.dravivio.common.Logger;
import no.dravivio.common.OrderedMap;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.wfm.WFEngine;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

public class DCCTableModel extends WorkflowTableModel {
    public final static String SETUP = "Setup";
    private final static String IPADDRESS = "IpAddress";
    private final static String SUBNETMASK = "SubnetMask";
    private final static String LAPD = "LapdRole";
    public final static String MODE = "Mode";
    /**
     * Repainted after a Mode edit so the Setup column shows its changed type.
     */
    private AxxTable table;

    public DCCTableModel(AxxTable table, WFEngine mgr, Filter filter) {
        super(mgr, "DccTable", filter);
        this.table = table;
    }

    public void add(AttributeList list) {
        OrderedMap row = new OrderedMap();
        Setup setup = new Setup();
        for (int i = 0; i < list.size(); i++) {
            Attribute attr = list.getAttribute(i);
            String name = attr.getName();
            Object value = attr.getValue();
            // Attributes the filter accepts become columns; of the rest, only LapdRole, IpAddress
            // and SubnetMask are kept, inside the Setup, and others are dropped.
            if (filter.isValid(name)) {
                if (value instanceof MOID) {
                    row.put(name, GUIMOID.getInstance((MOID) value));
                } else {
                    row.put(name, value);
                }
                if (name.equals(MODE)) {
                    AxxEnum en = (AxxEnum) value;
                    String label = en.getLabel();
                    // Labels here are compared case-sensitively and the values include 2.
                    // setValueAt compares labels ignoring case, adds the IP Broadcast label and
                    // leaves out 2, so the two tests can give different types for the same enum.
                    if (label.equals("remote module")
                            || label.equals("transparency")
                            || en.value() == 1
                            || en.value() == 101
                            || en.value() == 103
                            || en.value() == 104
                            || en.value() == 102
                            || en.value() == 2) {
                        setup.type = Setup.NONE;
                    } else {
                        setup.type = label.equals("OSI Encapsulation") ? Setup.LAPD : Setup.IP;
                    }
                }
            } else {
                if (name.equals(LAPD)) {
                    setup.lapd = value;
                } else if (name.equals(IPADDRESS)) {
                    setup.ip = value;
                } else if (name.equals(SUBNETMASK)) {
                    setup.subnet = value;
                }
            }
        }
        // Every row gets a Setup; when Mode is absent or filtered out its type stays NONE.
        row.put(SETUP, setup);
        if (!row.isEmpty()) {
            add(row);
        }
    }

    public boolean setValueAt(Object value, String columnId, int row) {
        if (columnId.equals(SETUP)) {
            // As in the Active column model, mgr is null only during the superclass call. The
            // write is then built from the row's Setup: IP sends IpAddress and SubnetMask, and
            // NONE or LAPD sends LapdRole.
            WFEngine oldMgr = mgr;
            mgr = null;
            boolean result = super.setValueAt(value, columnId, row); //Update UI
            mgr = oldMgr;
            Map map = getRow(row);
            MOID id = (MOID) map.get("Id");
            Setup setup = (Setup) map.get(SETUP);
            AttributeList list = new AttributeList(3);
            list.add(new Attribute("Id", id));
            if (setup.type == Setup.IP) {
                list.add(new Attribute(IPADDRESS, setup.ip));
                list.add(new Attribute(SUBNETMASK, setup.subnet));
            } else {
                list.add(new Attribute(LAPD, setup.lapd));
            }
            try {
                mgr.set(tableId, list);
            } catch (Exception e) {
                Logger.getLogger().error("Unable to set attribute " + columnId + " with value " + value, e);
            }
            return result;
        } else if (columnId.equals(MODE)) {
            // A Mode edit changes the row's existing Setup in place and sends nothing for it; the
            // Mode value itself goes through the superclass call at the end.
            Map map = getRow(row);
            AxxEnum en = (AxxEnum) value;
            Setup setup = (Setup) map.get(SETUP);
            int val = en.value();
            String label = en.getLabel();
            if (label.equalsIgnoreCase("remote module") ||
                    label.equalsIgnoreCase("transparency") ||
                    label.equalsIgnoreCase("IP Broadcast") ||
                    val == 1 ||
                    val == 103 ||
                    val == 104 ||
                    val == 102 ||
                    val == 101) {
                setup.type = Setup.NONE;
            } else {
                setup.type = en.getLabel().equals("OSI Encapsulation") ? Setup.LAPD : Setup.IP;
            }
            table.repaint();
        }
        return super.setValueAt(value, columnId, row);
    }
}
