/*
 * Drives the DCC-over-VC12 panel, whose table model for each group name is a WANTableModel. The
 * table's default editor and renderer are wrapped by WAN versions, and free entries are placed
 * into the B column of free rows. Deleting drops rows that have no user data outright. The actions
 * offered depend on feature flags, and after a commit a WAN table kept in the object store is
 * repainted. Setting protection moves ProtectedTp from 1 to 2, which the preview then shows as
 * protected.
 */
package no.dravivio.client.appl.xc;

import java.util.ArrayList;
import java.util.Map;

import no.dravivio.client.appl.xc.wan.WANCustomEditor;
import no.dravivio.client.appl.xc.wan.WANCustomRenderer;
import no.dravivio.client.appl.xc.wan.WANTableModel;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.newxc.AbstractXcPanel;
import no.dravivio.client.gui.newxc.XcSearchPanel;
import no.dravivio.client.gui.newxc.XcTableModel;
import no.dravivio.client.gui.newxc.cmd.SetBAction;
import no.dravivio.client.gui.newxc.cmd.SetInternalTPAction;
import no.dravivio.client.gui.newxc.cmd.SetPAction;
import no.dravivio.client.gui.newxc.cmd.UnprotectAction;
import no.dravivio.client.gui.newxc.preview.AbstractPreviewModel;
import no.dravivio.client.gui.newxc.preview.ECCModel;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.fabric.IEntityDomainManager;
import no.dravivio.mgt.MOID;

public class XcECCPanel extends AbstractXcPanel {
	private static final long serialVersionUID = 2381270914042807747L;
	
	public XcECCPanel() {
		super("DCC over VC12", "$XcClient.DCC_OVER_VC12_DESCR");
		this.previewModel = new ECCModel();
	}
	
	/**
	 * The wrappers are built after super.initPlugin() so that the default editor and renderer they
	 * wrap already exist.
	 */
	public void initPlugin() {
		super.initPlugin();
		// The WAN wraps the default editor and renderer with its own.
		WANCustomEditor editor = new WANCustomEditor(table, table.getCustomEditor());
		WANCustomRenderer renderer = new WANCustomRenderer(table.getCustomRenderer());
		table.setCustomEditor(editor);
		table.setCustomRenderer(renderer);
	}
	
	/**
	 * The repaint happens only if the object store holds a "wanTable" entry.
	 */
	public void commit() {
		super.commit();
		// Repaint the wantable after the commit.
		AxxTable wanTable = (AxxTable) appContext.getObjectStore().get("wanTable");
		if (wanTable != null)
			wanTable.repaint();
	}
	
	/**
	 * Each table model receives a clone of the groups enum set to its own name, not the groups
	 * value itself. The free models are XcTableModel instances built with null and 0 arguments.
	 */
	protected void createModels(IEntityDomainManager fabric, String[] names) {
		for (int i = 0; i < names.length; i++) {
			freeModels.put(names[i], new XcTableModel(null, 0, null));
		}
		for (int i = 0; i < names.length; i++) {
			AxxEnum en = (AxxEnum) ((AxxEnum) groups.getValue()).clone();
			en.setValue(names[i]);
			// The WAN uses its own table model.
			WANTableModel model = new WANTableModel(this, getType(), fabric,
					groups.getName(), en);
			tableModels.put(names[i], model);
		}
	}
	
	/**
	 * Each free item is placed in the B column of the next free row, searching from the last
	 * position used. An item is skipped when the search returns -1. Every placed row is added to a
	 * freshly cleared selection and scrolled into view.
	 */
	public void add() {
		WANTableModel model = (WANTableModel) table.getModel();
		int pos = model.getNextFreeRow(0);
		Object items[] = freeList.getSelectedRows();
		table.clearSelection(); // Remove any old selection.
		for (int i = 0; i < items.length; i++) {
			pos = model.getNextFreeRow(pos);
			if (pos > -1) {
				model.setRow("B", (Map) items[i], pos);
				table.getSelectionModel().addSelectionInterval(pos,	pos); // Set the selection.
				table.setVisibleRow(pos);
			}
		}
		table.repaint();
	}

	/**
	 * Selected rows are first marked as deleted. Rows without user data are then taken out of the
	 * edited and deleted lists and cleared, so they vanish rather than wait for a commit. Add
	 * monitoring is off during the clearing and is switched back on even when the clearing throws,
	 * because the exception is caught and ignored.
	 */
	public void delete() {
		Map row;
		WANTableModel model = (WANTableModel) table.getModel();
		int rows[] = table.getSelectedRows(); // Get the selected rows.

		// The selected rows will be marked as deleted.
		table.markSelectedRowsAsDeleted();
		model.setMonitorAdd(false);
		try {
			ArrayList list = new ArrayList();
			for (int i = 0; i < rows.length; i++) {
				row = model.getRow(rows[i]);
				Object moid = model.getUserData(rows[i]);
				if (moid == null) {
					list.add(row);
					model.getEditedRows().remove(row);
					model.getDeletedRows().remove(row);
				}
			}
			model.clearRows(list);
		} catch (Exception e) {
			// Errors while clearing the rows are ignored.
		}
		model.setMonitorAdd(true);
	}
	
	/**
	 * When the axx155e feature is on for the search panel's NE, only Set B is offered. Otherwise,
	 * the eos_v2 feature adds Set Internal TP to Set B, Set P and Unprotect.
	 */
	public AxxAction[] getActions() {
		XcSearchPanel searchPanel = (XcSearchPanel) appContext.get(XcSearchPanel.class);
		MOID ne = searchPanel.getNe();
		if(MgtUtil.getInstance().isFeatureEnabled(ne, "axx155e")) {
			return new AxxAction[] { 
					appContext.getAction(SetBAction.class)
			};
		} else if(MgtUtil.getInstance().isFeatureEnabled("eos_v2")) {
			return new AxxAction[] { 
					appContext.getAction(SetBAction.class),
					appContext.getAction(SetPAction.class),
					appContext.getAction(UnprotectAction.class),
					appContext.getAction(SetInternalTPAction.class)
			};
		} else {
			return new AxxAction[] { 
					appContext.getAction(SetBAction.class),
					appContext.getAction(SetPAction.class),
					appContext.getAction(UnprotectAction.class)
			};
		}
	}
	
	public int getType() {
		return 7;
	}
	
	/**
	 * The preview takes Channel, B and Protection through toString, using null for missing values.
	 * It is marked protected only when ProtectedTp is an AxxEnum with value 2. Any other enum
	 * value clears the flag, and a missing or non-enum value leaves it as it was.
	 */
	protected void showPreview(Map row) {
		ECCModel model = (ECCModel) previewModel;
		if (row != null) {
			Object a = null;
			Object b = null;
			a = row.get("Channel");
			model.setChannel((a = row.get("Channel"))!= null ? a.toString() : null);
			model.setB((b = row.get("B"))!= null ? b.toString() : null);
			
			Object value;
			model.setP((value = row.get("Protection"))!= null ? value.toString() : null);
			String lRate = scrollBar.getSelectedName();
			
			// A ProtectedTp value of 2 marks the preview as protected.
			if((value = row.get("ProtectedTp")) instanceof AxxEnum) {
				int v = ((AxxEnum) value).value();
				if(v == 2) {
					model.setProtected(true);
				} else {
					model.setProtected(false);
				}
			}
			// Setting layer rate.			
			model.setLayerRate(lRate);
			freeList.setModel(model);
		} else {
			freeList.setModel((AbstractPreviewModel) null);
		}
	}
	
	/**
	 * B and InternalTp are always editable on rows that have no user data. Rows with user data,
	 * and every other column, use the base rule.
	 */
	protected boolean isColumnEditable(AxxTableModel model, int row, String col, boolean empty) {
		if(col.equals("B") || col.equals("InternalTp")) {
			if(((WANTableModel) model).getUserData(row) != null) {
				return super.isColumnEditable(model, row, col, empty);
			} else {
				return true;
			}
		} else {
			return super.isColumnEditable(model, row, col, empty);
		}
	}
	
	protected int getComboType() {
		return 50000;
	}
	
	/**
	 * Only a ProtectedTp of 1 is changed. A clone set to 2 is written back at rowIndex, and any
	 * other value is left alone.
	 */
	protected void setProtectionAffectedColumns(int rowIndex, Map row, AxxTableModel model) {
		AxxEnum enumeration = (AxxEnum) row.get("ProtectedTp");
		if(enumeration != null && enumeration.value() == 1) {
			AxxEnum newEnum = (AxxEnum) enumeration.clone();
			newEnum.setValue(2);
			model.setValueAt(newEnum, "ProtectedTp", rowIndex);
		}
	}

}
