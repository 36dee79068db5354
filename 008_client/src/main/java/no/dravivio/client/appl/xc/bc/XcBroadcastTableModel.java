/*
 * Extends the cross-connect table model for broadcast rows, each of which owns a LegTableModel of
 * its legs. Leg models are created lazily per row map, get their leg cap from the environment, and
 * share one listener. That listener copies edited legs into the "Legs" column of the row selected
 * in the panel's table. removeAll clears the rows, detaches the listener from every leg model and
 * resets the cache. getB1BnC reads the cached leg model to summarise the legs' B values.
 */
package no.dravivio.client.appl.xc.bc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import no.dravivio.client.gui.newxc.AbstractXcPanel;
import no.dravivio.client.gui.newxc.XcTableModel;
import no.dravivio.common.Env;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.fabric.IEntityDomainManager;

public class XcBroadcastTableModel extends XcTableModel {

	/**
	 * Shared empty model stored under the null key so getLegs(null) returns it rather than
	 * building a new one.
	 */
	public final static LegTableModel NO_LEGS = new LegTableModel();
	public final static String POINT = "Point";
	
	private HashMap legs = new HashMap();
	private AbstractXcPanel panel;
	
	private TableModelListener legListener = new TableModelListener() {
		public void tableChanged(TableModelEvent e) {
			LegTableModel model = (LegTableModel) e.getSource();
			// With no selection (-1) the leg change is not copied into any row.
			int index = panel.getTable().getSelectedRow();
			if (index != -1) {
				ArrayList editedLegs = model.getEditedLegs();
				setValueAt(editedLegs, "Legs", index);
			}
		}
	};
	
	public XcBroadcastTableModel(AbstractXcPanel panel, int type, IEntityDomainManager fabric) {
		super(panel, type, fabric);
		this.panel = panel;
		// Registers NO_LEGS under the null key before first use.
		removeAll();
	}
	
	public void removeAll() {
		super.removeAll();
		Iterator iter = legs.values().iterator();
		while (iter.hasNext()) {
			((TableModel) iter.next()).removeTableModelListener(legListener);			
		}
		legs.clear();
		legs.put(null, NO_LEGS);
	}
	
	public TableModel getLegs(Map row) {
		TableModel model = (TableModel) legs.get(row);
		if (model == null) {
			model = new LegTableModel(row);
			// The cap comes from "xc.broadcast.max-legs", defaulting to 32.
			int maxLegs = Env.getInstance().getInt("xc.broadcast.max-legs", 32);
			((LegTableModel) model).setMaxLegs(maxLegs);
			legs.put(row, model);
			model.addTableModelListener(legListener);
		}
		return model;
	}
	
	/**
	 * Constructs an array with the B values of the first branch, the last other branch,
	 * the continue leg and the continue protection leg. Values can be null if they do not exist.
	 */
	public String[] getB1BnC(Map row) {
		String[] values = new String[4];
		// Uses the cache directly, so a row whose legs were never opened through getLegs yields
		// four nulls.
		LegTableModel model = (LegTableModel) legs.get(row);
		if (model != null) {
			Map[] rows = model.getRows();
			Map cont = model.getContinue();
			Map pc = model.getContinueProtection();
			
			// The continue legs must have a non-null B, or toString throws.
			values[2] = cont != null ? cont.get("B").toString() : null;
			values[3] = pc != null ? pc.get("B").toString() : null;
			
			for (int i = 0; i < rows.length; i++) {
				AxxEnum legType = (AxxEnum) rows[i].get("Type");
				// Typed legs count only with Type value 1: the first fills slot 0 and each later
				// one overwrites slot 1, so B values x, y, z give slot 0 x and slot 1 z. Untyped
				// legs other than the continue legs follow the same pattern.
				if (legType != null) {
					if (values[0] == null && legType.value() == 1) {
						values[0] = rows[i].get("B").toString();
					} else if (legType.value() == 1) {
						values[1] = rows[i].get("B").toString();
					}
				} else {
					if (values[0] == null && rows[i] != cont && rows[i] != pc) {
						values[0] = rows[i].get("B").toString();
					} else if ((rows[i] != cont && rows[i] != pc)) {
						values[1] = rows[i].get("B").toString();
					}
				}
			}
		}
		
		return values;
	}
}
