/*
 * Table model that loads a list of License objects from the workflow engine under the table id.
 * Each License becomes one row with four columns: the License itself under Install, the feature
 * name, whether the feature can be removed, and the location of the feature's add entry. fetch
 * clears all rows before reloading, so calling it again replaces the rows rather than appending to
 * them. When a cell changes, the row is updated locally first and then the row's License is
 * written back to the engine.
 */
package no.dravivio.client.appl.commissioning.pages.license;

import java.util.ArrayList;

import no.dravivio.bs.com.License;
import no.dravivio.bs.swdl.LicensedFeature;
import no.dravivio.bs.swdl.SoftwareEntry;
import no.dravivio.client.gui.wfwizard.WorkflowTableModel;
import no.dravivio.client.util.Filter;
import no.dravivio.common.Logger;
import no.dravivio.common.OrderedMap;
import no.dravivio.im.common.wfm.WFEngine;

public class LicenseTableModel extends WorkflowTableModel {
	
	private static final long serialVersionUID = -4905366884287321103L;
	public static final String INSTALL = "Install";
	public static final String FEATURE = "Feature";
	public static final String REMOVABLE = "Removable";
	public static final String LOCATION = "Location";

	// =========================================================================
	// Public Methods
	// =========================================================================

	public LicenseTableModel(WFEngine mgr, String id, Filter filter) {
		super(mgr, id, filter);
	}

	// =========================================================================
	// Overriding Public Methods
	// =========================================================================

	public void fetch() {
		try {
			removeAll();
			ArrayList list = (ArrayList)mgr.get(tableId);
			int num = list.size();
			for (int i = 0; i < num; i++) {
				License l = (License)list.get(i);
				LicensedFeature f = l.getLicenseFeature();
				OrderedMap map = new OrderedMap();
				// The whole License is stored rather than a boolean, so the cell value still
				// carries the feature rules needed when it is edited.
				map.put(INSTALL, l);
				map.put(FEATURE, f.getName());
				map.put(REMOVABLE, f.canRemove() ? "yes" : "no");
				map.put(LOCATION, getLocation(l));
				add(map);
			}
		} catch (Exception t) {
			// Any failure, such as the engine returning something that is not a list, is only
			// logged, and the rows added before it stay in the table.
			Logger.getLogger().error("Unable to load data for table " + tableId, t);
		}
	}
	
	/**
	 * Returns the location of the feature's add entry, or an empty string if any step of the
	 * lookup throws, for example when there is no add entry.
	 */
	private String getLocation(License license) {
		String location = "";
		try {
			LicensedFeature f = license.getLicenseFeature();
			SoftwareEntry add = f.getAddEntry();
			location = add.getLocation();
		} catch (Throwable t) {
			// Ignore
		}
		return location;
	}

	/**
	 * The engine reference is cleared while the superclass stores the value and is then put back,
	 * so the superclass update does not talk to the engine. Only afterwards is the row's License
	 * sent with a single set call.
	 */
	public boolean setValueAt(Object value, String columnId, int row) {
		// Inhibit interaction with the workflow manager until
		// a new Attribute has been generated.
		WFEngine oldMgr = mgr; mgr = null; boolean result = super.setValueAt(value, columnId, row); mgr = oldMgr;
		// Read after the update, so the License sent is the one now held in the Install column.
		License license = (License)(getRow(row).get(INSTALL));
		try {
			mgr.set(tableId, license);
		} catch (Exception e) {
			Logger.getLogger().error("Unable to set attribute " + columnId + " with value " + value, e);
		}
		return result;
	}
}
