/*
 * Binds a table referenced by an attribute of the node's managed object to a filtered table model,
 * tracks edits, and saves on commit. fetch resolves the reference, loads the model and records
 * access rights. A listener added later on the event thread keeps the edited flag in step with the
 * model's pending changes. commit stops editing, saves, and rethrows the first error the model
 * collected, with the SAVING property set to true around the save.
 */
package no.dravivio.client.gui.forms.nodes;

import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.forms.AxxFormNode;
import no.dravivio.client.gui.table.AxxMBTableModel;
import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.client.gui.table.PropertyConstraint;
import no.dravivio.client.util.Filter;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.TableRef;

public class Table extends AxxFormNode {
	public static final String SAVING = "Table.saving";
	public static final String ACCESS = "Table.access";	
	public static final String MAX_ROWS = "Table.maxRows";	
	
	public boolean fetch(AxxFormModel model) throws Exception {
		String id =  (String) getProperty("id");
		MOID moid = getMOID();
		
		// Fired on every fetch, even when id or the managed object is null and nothing is loaded.
		firePropertyChange("editingStopped", null, Boolean.TRUE);
		
		if (id != null && moid != null) {
			Object value = MgtUtil.getInstance().getAttribute(moid,id);
			// The attribute value must be a TableRef, or ClassCastException escapes fetch.
			MOID tableMoid = ((TableRef)value).getMoid();
			Map<String, PropertyConstraint> c = MgtUtil.getInstance().getConstraints(tableMoid);
			AxxMBTableModel tableModel = getTableModel(c,tableMoid);
			// The same constraint map goes both to the node's property constraint and to the
			// model.
			getPropertyConstraint().setTableConstraints(c);
			tableModel.setConstraints(c);
			setValue(tableModel);
			tableModel.load(null);
			int access = MgtUtil.getInstance().getTableAccessRights(tableMoid);
			
			setProperty(ACCESS,new Integer(access));
			
			Object selectedRow = getProperty("selected");
			
			if (selectedRow != null) {
				setProperty("selected",selectedRow);
			}
			
			// Deferred to the event thread; getValue() is read when this runs, so the listener
			// lands on the model current at that time.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					AxxTableModel model = (AxxTableModel) getValue();
					model.addTableModelListener(new TableModelListener() {	
						public void tableChanged(TableModelEvent e) {
							AxxTableModel model = (AxxTableModel) e.getSource();
							if (model != null && model.isMonitoringAdd()) {
								// The edited flag follows hasChanges(), so undoing all changes
								// clears it again.
								setEdited(model.hasChanges());
							}
						}
					});
				}
			});

			tableModel.setMonitorAdd(true);			
		}
		return true;
	}

	/**
	 * A class named in "model" is built through its no-arg constructor and must be an
	 * AxxMBTableModel; otherwise the default model is built from the MOID and filter.
	 */
	protected AxxMBTableModel getTableModel(Map constraints, MOID moid) throws Exception {
		String tmp = (String) getProperty("model");
		Filter filter = new Filter(0,constraints);
		if (tmp != null) {
			AxxMBTableModel model = (AxxMBTableModel) Class.forName(tmp).newInstance();
			model.setFilter(filter);
			model.setMOID(moid);
			return model;
		}
		return new AxxMBTableModel(moid, filter);
	}
	
	public boolean commit(AxxFormModel model) throws Exception {
		// SAVING stays true only for the save itself; the finally block resets it even when save
		// throws.
		setProperty(SAVING, Boolean.TRUE);
		AxxMBTableModel tableModel = (AxxMBTableModel) getValue();
		try {
			firePropertyChange("editingStopped", null, Boolean.TRUE);
			if (tableModel != null) {
				tableModel.save(null);
			}
		} finally {
			setProperty(SAVING, Boolean.FALSE);
		}
		// With no model, for example when fetch never loaded one, commit succeeds without saving.
		if (tableModel == null) {
			return true;
		}
		// The model collects save errors instead of throwing them; only the first is rethrown, and
		// the rest are not reported here.
		Exception[] exceptions = tableModel.getExceptions();
		if (exceptions.length != 0) {
			throw exceptions[0];
		}
		return true;
	}

	public String[] getAvailableProperties() {
		return new String[] {"id", "target", "include", "exclude", "model"};
	}
}
