/*
 * Builds rows for a workflow table from attribute lists and keeps in each row a Setup value. Setup
 * gathers the IP address and subnet mask from attributes the filter hides, plus a type derived
 * from the Mode column. add turns one AttributeList into one row. setValueAt keeps Mode and Setup
 * in step. When the Setup cell changes, it updates the row with the engine detached and then sends
 * Id, and for type 2 also the address and mask, to the engine itself.
 */
package no.dravivio.client.appl.mcn.pages.inband;

import java.util.Map;

import no.dravivio.client.appl.mcn.pages.dcc.Setup;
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

/**
 * Workflow table model for the IP inband table that also keeps a Setup
 * column holding the IP address and subnet mask of each row.
 */
public class IPInbandTableModel extends WorkflowTableModel {
	public static final String SETUP = "Setup";
	private static final String IPADDRESS = "IpAddress";
	private static final String SUBNETMASK = "SubnetMask";
	public static final String MODE = "Mode";
	/**
	 * Read only in add, so changing it affects rows added afterwards and leaves existing rows as
	 * they are.
	 */
	private boolean includeSetup = true;
	/**
	 * Used only to repaint after a Mode change, so the Setup cell redraws with its new type.
	 */
	private AxxTable table;

	public IPInbandTableModel(AxxTable table, WFEngine mgr, Filter filter) {
		super(mgr, "IPINBANDEXTENDEDTABLE", filter);
        this.table = table;
	}

	/**
	 * Set if the Setup column shall be included.
	 */
	public void setIncludeSetup(boolean includeSetup) {
		this.includeSetup = includeSetup;
	}

	/**
	 * Attributes the filter accepts become row cells, with MOIDs wrapped as GUIMOID. Rejected
	 * attributes never become cells, but IpAddress and SubnetMask among them are copied into the
	 * row's Setup.
	 */
	public void add(AttributeList list) {
		OrderedMap row = new OrderedMap();
		Setup setup = new Setup();
		for (int i = 0; i < list.size(); i++) {
			Attribute attr = list.getAttribute(i);
			String name = attr.getName();
			Object value = attr.getValue();
			if (filter.isValid(name)) {
				if (value instanceof MOID)
					row.put(name, GUIMOID.getInstance((MOID) value));
				else
					row.put(name, value);
				// Mode must hold an AxxEnum. For example, value 1 or 999 gives type 0, and value 3
				// gives type 2.
				if (name.equals(MODE)) {
					AxxEnum en = (AxxEnum) value;
					setup.type = 2;
					if (en.value() == 1 || en.value() == 999)
						setup.type = 0;
				}
			} else {
				// The address and mask reach Setup only when the filter rejects them; if the
				// filter accepts them, they become ordinary cells and Setup keeps its defaults.
				if (name.equals(IPADDRESS))
					setup.ip = value;
				else if (name.equals(SUBNETMASK))
					setup.subnet = value;
			}
		}
		if (includeSetup)
			row.put(SETUP, setup);
		// A list with no accepted attributes, read while includeSetup is false, adds no row.
		if (!row.isEmpty())
			add(row);
	}

	@Override
	public boolean setValueAt(Object value, String columnId, int row) {
		// Set only when Mode changes to a value giving type 2, so that the Setup is pushed to the
		// engine after the Mode cell is stored.
		boolean forceSetupSet = false;
		if (columnId.equals(SETUP)) {
            // Update the row locally with the engine detached, then send the
            // IP-related attributes to the engine explicitly.
            WFEngine oldMgr = mgr;
            mgr = null;
            boolean result = super.setValueAt(value, columnId, row);
			mgr = oldMgr;

            // The row is read after the local update, so it holds the Setup just stored.
            Map map = getRow(row);
			MOID id = (MOID)map.get("Id");
            Setup setup = (Setup)map.get(SETUP);
			AttributeList list = new AttributeList(3);
			list.add(new Attribute("Id", id));
			// For type 0 only the Id is sent, with no address or mask.
			if (setup.type == 2) {
				list.add(new Attribute(IPADDRESS, setup.ip));
				list.add(new Attribute(SUBNETMASK, setup.subnet));
			}
			try {
				// A failed send is logged only; the local update still stands and its result is
				// returned.
				mgr.set(tableId, list);
			} catch (Exception e) {
				Logger.getLogger().error("Unable to set attribute " + columnId + " with value " + value, e);
			}
			return result;
		} else if (columnId.equals(MODE)) {
			Map map = getRow(row);
			AxxEnum en = (AxxEnum)value;
			Setup setup = (Setup)map.get(SETUP);
			if (setup != null) {
				setup.type = 0;
				// As in add, Mode value 1 or 999 gives type 0 here. Any other value gives type 2.
				if (en.value() != 1 && en.value() != 999) {
					setup.type = 2;
					forceSetupSet = true;
				}
			}
			table.repaint();
		}

		boolean result = super.setValueAt(value, columnId, row);

		// Re-entering with the Setup column sends the address and mask to the engine. This does
		// not loop, because the Setup branch returns before reaching this point.
		if (forceSetupSet) {
			Map map = getRow(row);
			Setup setup = (Setup)map.get(SETUP);
			setValueAt(setup, SETUP, row);
		}
		return result;
    }
}
