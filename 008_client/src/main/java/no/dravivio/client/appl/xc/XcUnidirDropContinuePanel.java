/*
 * Provides the cross-connect panel for unidirectional drop-and-continue connections. It shows a
 * point-to-point drop-and-continue preview and offers the set-A, set-B and set-P actions.
 * Double-clicks in the free list reach freeListDoubleClicked through FreeListDoubleClickedAction.
 * That method places the free entry into the first editable endpoint column of the selected rows,
 * or adds a row when nothing could be set.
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
import no.dravivio.client.gui.newxc.preview.PointToPointUnidirDropAndContinueModel;
import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.client.gui.template.cmd.AddAction;

public class XcUnidirDropContinuePanel extends AbstractXcPanel {
	private static final long serialVersionUID = 6098611868321570521L;

	private final static String ID = "Unidir Drop & Continue";

	public XcUnidirDropContinuePanel() {
		super(ID, "$XcClient.UNIDIR_DROP_CONT_XR_DESCR");
		tableId = XcPPPanel.class.getName();
		previewModel = new PointToPointUnidirDropAndContinueModel();
	}


	public AxxAction[] getActions() {
		return new AxxAction[] {
		    appContext.getAction(SetAAction.class),			
		    appContext.getAction(SetBAction.class),
		    appContext.getAction(SetPAction.class)
		    };
	}
	
	public int getType() {
		return 108;
	}

	public AxxAction getDefaultAction() {
		return appContext.getAction(FreeListDoubleClickedAction.class);
	}

	protected void handleSelection() {
		super.handleSelection();
		// After the base handling, the add action is enabled whatever was selected.
		appContext.getAction(AddAction.class).setEnabled(true);
	}

	/**
	 * This is called if the user double clicks an entry in the free list.
	 */
	public void freeListDoubleClicked() {
		XcTableModel model = (XcTableModel) table.getModel();
		int[] rows = table.getSelectedRows();
		Map free = freeList.getSelectedRow();
		boolean set = false;
		
		// Each row tries A, then B, then Protection, and only the first editable column is used.
		// The loop stops at the first successful set, so with rows 3 and 5 selected and only A of
		// row 5 editable, row 5 gets the value.
		for (int i = 0; i < rows.length && !set; i++) {
			Map row = model.getRow(rows[i]);
			if (isColumnEditable(rows[i], "A", true)) {
				set = setColumn("A", row, free);
			} else if (isColumnEditable(rows[i], "B", true)) {
				set = setColumn("B", row, free);
			} else if (isColumnEditable(rows[i], "Protection", true)) {				
				set = setColumn("Protection", row, free);
			} 
		}
		if (set) {
			table.repaint();
		} else {
			// Reached when no rows are selected, no column was editable or setColumn returned
			// false.
			add();
		}
		if (rows.length > 0) {
			// The preview always shows the first selected row, even if a later row received the
			// value.
			showPreview(model.getRow(rows[0]));
		}
	}

	/**
	 * Empty, so no protection-dependent columns are updated in this panel.
	 */
	protected void setProtectionAffectedColumns(int rowIndex, Map row, AxxTableModel model) {
	}
}
