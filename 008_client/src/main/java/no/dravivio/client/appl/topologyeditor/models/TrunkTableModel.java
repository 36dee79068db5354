/*
 * Holds the links that belong to one trunk, taking its rows from the shared "LinkModel" table kept
 * in the application context. A row listener on that shared model keeps this table in step with
 * it: a replaced row is swapped here only if the old row is present, and a deleted row is dropped.
 * createRow and rowDeleted turn local additions and removals into associate and disassociate calls
 * on the link manager, each keyed by the trunk's MOID.
 */
package no.dravivio.client.appl.topologyeditor.models;

import java.util.Map;

import no.dravivio.client.appl.topologyeditor.nodes.TrunkTreeNode;
import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.table.AxxTableRowAdapter;
import no.dravivio.im.tplgy.link.LinkManagerMBean;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;

public class TrunkTableModel
	extends LinkTableModel
{
	private TrunkTreeNode trunk;
	
	
	public TrunkTableModel(ApplicationContext context, TrunkTreeNode trunk)
	{
		super(context);
		this.trunk = trunk;
		LinkTableModel model = (LinkTableModel) appContext.get("LinkModel");
		model.addRowListener(
		new AxxTableRowAdapter() {
			public void rowReplaced(Map oldRow, Map newRow) throws Exception {
				if (indexOf(oldRow) != -1) {
					LinkTableModel model = (LinkTableModel) appContext.get("LinkModel");
					removeRow(oldRow);
					add(newRow, model.getUserData(newRow));
				}
			}
			public boolean rowDeleted(Map row) throws Exception {
				if (indexOf(row) != -1) {
					removeRow(row);
				}
				return true;
			}
		});
	}
	
	/**
	 * The row's user data is the link MOID; when it is missing, nothing is associated, and null is
	 * returned in every case.
	 */
	protected Map createRow(Map row) throws MBeanException, IllegalArgumentException {
		MOID moid = (MOID) getUserData(row);
		LinkManagerMBean mgr = (LinkManagerMBean) fabric;
		if (getUserData(row) != null) {
			MOIDList list = new MOIDList(1);
			list.add(moid);
			mgr.associate(trunk.getMOID(), list);
		}
		return null;
	}
	
	protected boolean rowDeleted(Map row) throws MBeanException, IllegalArgumentException {
		LinkTableModel model = (LinkTableModel) appContext.get("LinkModel");
		LinkManagerMBean mgr = (LinkManagerMBean) fabric;
		MOID moid = (MOID) getUserData(row);
		// A link is disassociated only while its row is still in the shared link model; true is
		// returned either way.
		if (model.indexOf(row) != -1) {
			MOIDList list = new MOIDList(1);
			list.add(moid);
			mgr.disassociate(trunk.getMOID(), list);
		}
		return true;
	}
	
	public Map add(AttributeList list) {
		// The "Id" attribute is looked up in the shared model, so a link that is not already there
		// is not added and null is returned.
		MOID moid = (MOID)list.getAttribute("Id").getValue();
		LinkTableModel repository = (LinkTableModel) appContext.get("LinkModel");
		Map repRow = repository.getRow(moid);
		if (repRow != null) {
			add(repRow,moid);
			return repRow;
		}
		return null;
	}
	
	public Map addTemporaryRow() {
		LinkTableModel repository = (LinkTableModel) appContext.get("LinkModel");
		// The temporary row is created in the shared model first, so both tables hold the same
		// Map.
		Map row = repository.addTemporaryRow();
		add(row);
		return row;
	}
}
