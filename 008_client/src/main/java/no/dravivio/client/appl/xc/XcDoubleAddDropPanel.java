/*
 * Drives a cross-connect panel whose "A" and "B" cells each wrap an array with two slots, so one
 * row carries A1/A2 and B1/B2 ends. Free-list selections are turned into new rows in add(), two
 * free entries per row. The Set actions write into a single slot through setColumn(String,
 * Object[]), which maps A1/A2/B1/B2 to a column plus slot offset. showPreview copies the four
 * slots into the ComplexModel preview. The column model strips the A2, B2 and SncpStatusB names
 * from every filter it receives.
 */
package no.dravivio.client.appl.xc;

import java.awt.Dimension;
import java.util.Map;

import no.dravivio.client.appl.xc.cmd.FreeListDoubleClickedAction;
import no.dravivio.client.appl.xc.dc.DoubleRowTable;
import no.dravivio.client.appl.xc.dc.XcDropTableModel;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.newxc.AbstractXcPanel;
import no.dravivio.client.gui.newxc.SNCPStatusRenderer;
import no.dravivio.client.gui.newxc.XcTableModel;
import no.dravivio.client.gui.newxc.cmd.SetA1Action;
import no.dravivio.client.gui.newxc.cmd.SetA2Action;
import no.dravivio.client.gui.newxc.cmd.SetB1Action;
import no.dravivio.client.gui.newxc.cmd.SetB2Action;
import no.dravivio.client.gui.newxc.preview.AbstractPreviewModel;
import no.dravivio.client.gui.newxc.preview.ComplexModel;
import no.dravivio.client.gui.renderers.CellWrapperRenderer;
import no.dravivio.client.gui.table.AxxTableColumnModel;
import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.client.gui.table.CellWrapper;
import no.dravivio.client.gui.template.cmd.AddAction;
import no.dravivio.client.util.Filter;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.SPContainerId;
import no.dravivio.im.common.fabric.IEntityDomainManager;

public class XcDoubleAddDropPanel extends AbstractXcPanel {
	private static final long serialVersionUID = 3099125529152301084L;
	public static final String A1 = "A1";
	public static final String A2 = "A2";
	public static final String B1 = "B1";
	public static final String B2 = "B2";
	protected static final String ID = "Double Add & Drop";
	
	/**
	 * Builds a new Filter from the given one and removes A2, B2 and SncpStatusB from it before
	 * handing it to the base model, so those names never reach the filter that is set.
	 */
	private class TabColMod extends AxxTableColumnModel {
		public void setFilter(Filter filter) {

			Filter c = new Filter(filter.getType(), filter);
			c.remove(A2);
			c.remove(B2);
			c.remove("SncpStatusB");
			super.setFilter(c);
		}
	}

	/**
	 * The table is a DoubleRowTable. The preview model must stay a ComplexModel because
	 * showPreview casts previewModel to it.
	 */
	public XcDoubleAddDropPanel() {
		super(ID, "$XcClient.DOUBLE_ADD_DROP_XR_DESCR", new DoubleRowTable());
		this.previewModel = new ComplexModel();
	}

	public void initPlugin() {
		super.initPlugin();
		// Fix the columns of the table to dynamically change.
		table.setColumnModel(new TabColMod());
		table.setIntercellSpacing(new Dimension(0, 0));
		// AxxEnum-typed cells get the SNCP status renderer, while the "SncpStatus" column is drawn
		// by the cell-wrapper renderer.
		table.addRenderer(AxxEnum.class, new SNCPStatusRenderer());
		table.addRenderer("SncpStatus", new CellWrapperRenderer());
	}

	/**
	 * Registers one plain AxxTableModel as the free model and one XcDropTableModel as the table
	 * model under each name, so both maps share the same keys. An empty names array creates no
	 * models.
	 */
	protected void createModels(IEntityDomainManager fabric, String[] names) {
		for (int i = 0; i < names.length; i++) {
			freeModels.put(names[i], new AxxTableModel());
		}
		for (int i = 0; i < names.length; i++) {
			tableModels.put(names[i], new XcDropTableModel(this, getType(),
					fabric));
		}
	}

	public AxxAction[] getActions() {
		return new AxxAction[] {
				appContext.getAction(SetA1Action.class),
				appContext.getAction(SetA2Action.class),
				appContext.getAction(SetB1Action.class),
				appContext.getAction(SetB2Action.class) };
	}
	
	/**
	 * Maps A1 to column A slot 0, A2 to A slot 1, B1 to B slot 0 and B2 to B slot 1. Any other
	 * name is used as given with slot 0. Only min(selected rows, data) rows are written, and each
	 * value is read from key "A" of the data map whatever the target. For example, B2 with three
	 * selected rows and two data maps writes data[0] and data[1] into slot 1 of the B cell of the
	 * first two selected rows.
	 */
	@SuppressWarnings("unchecked")
	public void setColumn(String column, Object[] data) {
		int index = table.getSelectedRow();
		if (index != -1) {
			int rows[] = table.getSelectedRows();
			int len = Math.min(rows.length, data.length);
			XcTableModel model = (XcTableModel) table.getModel();
			int offset = 0;
			table.editingStopped(null); // Stop editing if editing is going one.
			if (column.equals(A1)) {
				column = "A";
			} else if (column.equals(A2)) {
				column = "A";
				offset = 1;
			} else if (column.equals(B1)) {
				column = "B";
			} else if (column.equals(B2)) {
				column = "B";
				offset = 1;
			}
			// Set the data on the table model, possible error here if 
			// data[i] only contains A data. What then ?.
			for (int i = 0; i < len; i++) {
				// Rows whose target cell is not editable are skipped without touching their data.
				if (model.isCellEditable(rows[i], model.getColumnIndex(column))) {
					Map row = model.getRow(rows[i]);
					CellWrapper wrapper = (CellWrapper) row.get(column);
					Object[] cellData = wrapper.getData();
					cellData[offset] = ((Map) data[i]).get("A");
					// The slot array is changed in place and then wrapped in a fresh CellWrapper
					// before being set on the model.
					wrapper = new CellWrapper(cellData);
					model.setValueAt(wrapper, column, rows[i]);
				}
			}
			// The selection is cleared and then rebuilt row by row from the saved indexes, so the
			// same rows stay selected after the updates.
			table.clearSelection();
			for (int i = 0; i < rows.length; i++) {
				table.getSelectionModel().addSelectionInterval(rows[i], rows[i]);
			}
		}
	}

	public int getType() {
		return 5;
	}

	public String[] getSNCPNames() {
		return new String[] { "SncpA", "SncpB" };
	}

	public AxxAction getDefaultAction() {
		return appContext.getAction(FreeListDoubleClickedAction.class);
	}
	
	/**
	 * The Add action is always enabled. The four Set actions are enabled only when a row is
	 * selected and the model holds no user data for it.
	 */
	protected void handleSelection() {
		super.handleSelection();
		appContext.getAction(AddAction.class).setEnabled(true);
		int index = table.getSelectedRow();
		if(index != -1) {
			Object moid = ((XcTableModel) table.getModel()).getUserData(index);
			appContext.setActionEnabled(new String[] { 
				"SetA1", 
				"SetA2", 
				"SetB1", 
				"SetB2" 
			}, moid == null);
		} else {
			appContext.setActionEnabled(new String[] { 
				"SetA1", 
				"SetA2", 
				"SetB1", 
				"SetB2" 
			}, false);
		}
	}

	/**
	 * Each new temporary row takes two free entries in order: the first goes into A slot 0 and the
	 * second into A slot 1. For example, three selected free rows give two table rows, one from
	 * entries 0 and 1 and one from entry 2 alone. The selection then spans pos to pos+num-1, which
	 * assumes the rows added here are adjacent in the model. With nothing selected in the free
	 * list, one empty row is added and selected.
	 */
	public void add() {
		Object freeRows[] = freeList.getSelectedRows();
		XcTableModel model = (XcTableModel) table.getModel();
		int pos;
		int num = 0;
		table.editingStopped(null); // Stop editing if editing is going one.
		if (freeRows.length > 0) {
			pos = -1;
			for (int i = 0; i < freeRows.length; i = i + 2) {
				Map row = model.addTemporaryRow();
				// The group column of every new row is set from the current value of the groups
				// selector.
				row.put(groups.getName(), ((AxxEnum) groups.getValue())
						.getValue());
				
				CellWrapper w = (CellWrapper) row.get("A");
				Object[] a = w.getData();
				// Set the first free to A1.
				a[0] = ((Map) freeRows[i]).get("A");
				// Check if there are more than one free MOID then put that in A2.
				if (i + 1 < freeRows.length) {
					a[1] = ((Map) freeRows[i + 1]).get("A");
				}
				// Init at the first row. This row is also selected.
				if (pos == -1)
					pos = model.indexOf(row);
				num++;
			}
			int last = pos + num - 1;
			table.setRowSelectionInterval(pos, last);
			table.setVisibleRow(last);
		} else {
			Map row = model.addTemporaryRow();
			pos = model.indexOf(row);
			row.put(groups.getName(), ((AxxEnum) groups.getValue()).getValue());
			table.setRowSelectionInterval(pos, pos);
			table.setVisibleRow(pos);
		}
		showInfo();
	}

	/**
	 * Returns true as soon as any slot of the cell in the given column holds an empty
	 * SPContainerId. It returns false when all slots are filled.
	 */
	protected boolean isColumnEditable(int row, String col, boolean empty) {
		Map r;
		CellWrapper w;
		XcDropTableModel model = (XcDropTableModel) table.getModel();
		r = model.getRow(row);
		w = (CellWrapper) r.get(col);
		Object data[] = w.getData();
		for (int i = 0; i < data.length; i++) {
			SPContainerId value = (SPContainerId) data[i];
			if (value.isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Puts the free entry's "A" value into the first empty slot only, then writes a new wrapper
	 * back at the row's current index. The result is true even when no slot was empty and nothing
	 * changed.
	 */
	protected boolean setColumn(String col, Map row, Map free) {
		XcDropTableModel model = (XcDropTableModel) table.getModel();
		CellWrapper w = (CellWrapper) row.get(col);
		Object data[] = w.getData();
		table.editingStopped(null); // Stop editing if editing is going one.
		for (int i = 0; i < data.length; i++) {
			SPContainerId value = (SPContainerId) data[i];
			if (value.isEmpty()) {
				data[i] = free.get("A");
				model.setValueAt(new CellWrapper(data), col, model.indexOf(row));
				break;
			}
		}
		return true;
	}

	/**
	 * Reads slots 0 and 1 of both the A and B cells through toString and sets preview type 1. A
	 * null row clears the preview.
	 */
	protected void showPreview(Map row) {
		ComplexModel model = (ComplexModel) previewModel;
		if (row != null) {
			// Setting A1 A2 and B1 B2
			CellWrapper cell = (CellWrapper) row.get("A");
			Object[] thedata = cell.getData();
			model.setA1(thedata[0].toString());
			model.setA2(thedata[1].toString());
			cell = (CellWrapper) row.get("B");
			thedata = cell.getData();
			model.setB1(thedata[0].toString());
			model.setB2(thedata[1].toString());

			// Setting layer rate			
			model.setLayerRate(scrollBar.getSelectedName());
			model.setType(1);
			freeList.setModel(model);
		} else {
			freeList.setModel((AbstractPreviewModel) null);
		}
	}
	
	/**
	 * Left empty, so no columns are changed here when protection is set.
	 */
	protected void setProtectionAffectedColumns(int rowIndex, Map row, AxxTableModel model) {
		//Overriding with an empty method how long ?.
	}

}
