/*
 * Loads a table referenced by an attribute of the node's managed object into a filtered table
 * model and makes that model the node's value. fetch resolves the table reference, reads its
 * constraints, builds the model through getTableModel, loads it and records the access rights. A
 * listener attached later on the Swing event thread marks the node edited on any table event while
 * add monitoring is on.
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

public class MacTableSearch extends AxxFormNode {
	public static final String ACCESS = "Table.access";
	
	public String[] getAvailableProperties() {
		return new String[] { "icon", "title", "command", "tooltip" };
	}

	public boolean fetch(AxxFormModel model) throws Exception {
		String id =  (String) getProperty("id");
		MOID moid = getMOID();
		
		// Fired on every call, even when id or the managed object is null and nothing gets loaded.
		firePropertyChange("editingStopped", null, Boolean.TRUE);
		
		if (id != null && moid != null) {
			Object value = MgtUtil.getInstance().getAttribute(moid,id);
			// The attribute value must be a TableRef; any other type throws ClassCastException out
			// of fetch.
			MOID tableMoid = ((TableRef)value).getMoid();
			Map<String, PropertyConstraint> c = MgtUtil.getInstance().getConstraints(tableMoid);
			AxxMBTableModel tableModel = getTableModel(c,tableMoid);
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
			
			// Runs later on the event thread and reads getValue() at that time, so it listens to
			// whichever model is the node's value then.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					AxxTableModel model = (AxxTableModel) getValue();
					model.addTableModelListener(new TableModelListener() {	
						public void tableChanged(TableModelEvent e) {
							AxxTableModel model = (AxxTableModel) e.getSource();
							if (model != null && model.isMonitoringAdd()) {
								// Any event while monitoring is on marks the node edited, whether
								// or not the model still holds changes.
								setEdited(true);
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
	 * If the "model" property holds a class name, that class is built through its no-arg
	 * constructor and must be an AxxMBTableModel, or the cast fails; otherwise the default model
	 * is used.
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
}
