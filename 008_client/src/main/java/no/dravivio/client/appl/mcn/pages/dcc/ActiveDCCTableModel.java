/*
 * Table model that shows each DCC row's Mode attribute in an extra Active column and writes
 * changes to that column back to the manager as an Id and Mode pair.
 */
package no.dravivio.client.appl.mcn.pages.dcc;

import java.util.Map;

import no.dravivio.client.gui.wfwizard.WorkflowTableModel;
import no.dravivio.client.util.Filter;
import no.dravivio.client.util.GUIMOID;
import no.dravivio.common.Logger;
import no.dravivio.common.OrderedMap;
import no.dravivio.im.common.wfm.WFEngine;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

public class ActiveDCCTableModel extends WorkflowTableModel {
    public static final String ACTIVE = "Active";

    public ActiveDCCTableModel(WFEngine mgr, String tableId, Filter filter) {
        super(mgr, tableId, filter);
    }

    public void add(AttributeList list) {
        OrderedMap row = new OrderedMap();
        for (int i = 0; i < list.size(); i++) {
            Attribute attr = list.getAttribute(i);
            String name = attr.getName();
            Object value = attr.getValue();
            if (filter.isValid(name)) {
                if (value instanceof MOID) {
                    row.put(name, GUIMOID.getInstance((MOID) value));
                } else {
                    row.put(name, value);
                }
            } else if (name.equals("Mode")) {
                row.put(ACTIVE, value);
            }
        }
        if (!row.isEmpty()) {
            add(row);
        }
    }

    public boolean setValueAt(Object value, String columnId, int row) {
        if (columnId.equals(ACTIVE)) {
            // mgr is null only for the superclass call and is restored right after. The write to
            // tableId is then made here with just Id and Mode, and a failed set is logged while
            // the shown value stays.
            WFEngine oldMgr = mgr;
            mgr = null;
            boolean result = super.setValueAt(value, columnId, row); //Update UI
            mgr = oldMgr;
            Map map = getRow(row);
            MOID id = (MOID) map.get("Id");
            AttributeList list = new AttributeList(2);
            list.add(new Attribute("Id", id));
            list.add(new Attribute("Mode", value));
            try {
                mgr.set(tableId, list);
            } catch (Exception e) {
                Logger.getLogger().error("Unable to set attribute " + columnId + " with value " + value, e);
            }
            return result;
        }
        return super.setValueAt(value, columnId, row);
    }
}
