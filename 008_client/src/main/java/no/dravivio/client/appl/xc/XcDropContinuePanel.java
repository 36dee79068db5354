/*
 * Drives the drop-and-continue cross-connect panel. It reuses the point-to-point panel's table id,
 * requires the filter combo and uses a drop-and-continue preview. A double-click in the free list
 * fills the first editable A, B or Protection cell of the selected rows, or adds a row when none
 * takes it. The preview shows those three ends, the layer rate and a directional flag taken from
 * the row's DcType.
 */
package no.dravivio.client.appl.xc;

import java.util.Map;

import no.dravivio.client.appl.xc.cmd.FreeListDoubleClickedAction;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.newxc.AbstractXcPanel;
import no.dravivio.client.gui.newxc.XcTableModel;
import no.dravivio.client.gui.newxc.cmd.SetAAction;
import no.dravivio.client.gui.newxc.cmd.SetBAction;
import no.dravivio.client.gui.newxc.cmd.SetPAction;
import no.dravivio.client.gui.newxc.preview.AbstractPreviewModel;
import no.dravivio.client.gui.newxc.preview.PointToPointDropAndContinueModel;
import no.dravivio.client.gui.newxc.preview.PointToPointModel;
import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.client.gui.template.cmd.AddAction;
import no.dravivio.common.val.AxxEnum;

public class XcDropContinuePanel extends AbstractXcPanel {
	private static final long serialVersionUID = 1615323536669481514L;
	private static final String ID = "Drop & Continue";

	public XcDropContinuePanel() {
		super(ID, "$XcClient.DROP_CONT_XR_DESCR");
		setRequireFilterCombo(true);
		// The table id is the XcPPPanel class name, so this panel shares that table id with the
		// point-to-point panel.
		tableId = XcPPPanel.class.getName();
		this.previewModel = new PointToPointDropAndContinueModel();
	}

	public AxxAction[] getActions() {
		return new AxxAction[] { 
				appContext.getAction(SetAAction.class),
				appContext.getAction(SetBAction.class),
				appContext.getAction(SetPAction.class)

		};
	}

	public int getType() {
		return 3;
	}

	public AxxAction getDefaultAction() {
		return appContext.getAction(FreeListDoubleClickedAction.class);
	}
	
	protected void handleSelection() {
		super.handleSelection();
		appContext.getAction(AddAction.class).setEnabled(true);
	}
	
	/**
	 * Selected rows are tried in order, and within each row the columns are tried as A, then B,
	 * then Protection. The loop stops after the first setColumn that returns true. If nothing is
	 * set, including when no row is selected, a new row is added instead. The preview is refreshed
	 * only when rows were selected before the call, and it always uses the first of them.
	 */
	public void freeListDoubleClicked() {
		Map row;
		XcTableModel model = (XcTableModel) table.getModel();
		// Find a column to input the A end or the B end. if the cell is editable.
		int[] rows = table.getSelectedRows();
		Map free = freeList.getSelectedRow();
		boolean set = false;
		for (int i = 0; i < rows.length && !set; i++) {
			row = model.getRow(rows[i]);
			if (isColumnEditable(rows[i], "A", true)) {
				set = setColumn("A", row, free);
			} else if (isColumnEditable(rows[i], "B", true)) {
				set = setColumn("B", row, free);
			} else if (isColumnEditable(rows[i], "Protection", true)) {
				set = setColumn("Protection", row, free);
			}
		}
		if(set) {
			table.repaint();
		} else {
			add();
		}
		
		if(rows.length > 0) {
			showPreview(model.getRow(rows[0]));
		}
	}
	
	protected void showPreview(Map row) {
		// previewModel is created as a PointToPointDropAndContinueModel and is read here through
		// the PointToPointModel type.
		PointToPointModel model = (PointToPointModel) previewModel;
		if (row != null) {
			Object a = null;
			Object b = null;
			
			model.setA((a = row.get("A"))!= null ? a.toString() : null);
			model.setB((b = row.get("B"))!= null ? b.toString() : null);
			
			Object value;
			model.setP((value = row.get("Protection"))!= null ? value.toString() : null);
			// Setting layer rate			
			model.setLayerRate(scrollBar.getSelectedName());

			// A DcType of 1 or 2 gives directional 0, and 3 gives 1. Any other value, or a missing
			// DcType, leaves the directional value the model already holds.
			AxxEnum dcType = (AxxEnum) row.get("DcType");
			if(dcType != null) {
				switch (dcType.value()) {
					case 1 :
					case 2 :
						model.setDirectional(0);
						break;
					case 3 :
						model.setDirectional(1);
						break;
					default :
						break;
				}
			}
			freeList.setModel(model);
		} else {
			freeList.setModel((AbstractPreviewModel) null);
		}
	}
	
	/**
	 * Left empty, so protection changes do not touch other columns of this panel.
	 */
	protected void setProtectionAffectedColumns(int rowIndex, Map row, AxxTableModel model) {
		//Overriding with an empty method how long ?.
	}
}
