/*
 * Holds the legs of one broadcast row, loaded from the row's "Legs" list of AttributeList objects.
 * Each leg's "Operation" integer is kept up to date: addTemporaryRow sets 1, markRowAsDeleted sets
 * 2 on rows that were not added, and markRowAsEdited sets 3 unless the row already holds 1.
 * getEditedLegs turns these codes back into attribute lists. getContinue and getContinueProtection
 * pick legs by the value of their "Type" enum.
 */
package no.dravivio.client.appl.xc.bc;

import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.client.util.ConvUtil;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;

public class LegTableModel extends AxxTableModel {
	
	/**
	 * Upper bound on rows checked by addTemporaryRow; 32 unless setMaxLegs changes it.
	 */
	private int maxLegs = 32;
	
	public LegTableModel() {
		this(null);
	}

	public LegTableModel(Map row) {
		if (row != null) { 
			ArrayList legs = (ArrayList) row.get("Legs");
			if (legs != null) {
				// Monitoring is off while the existing legs are loaded and is turned back on
				// afterwards.
				setMonitorAdd(false);				
				for (int i = 0; i < legs.size(); i++) {
					AttributeList list = (AttributeList) legs.get(i);
					add(ConvUtil.toMap(list));
				}
				setMonitorAdd(true);
			} else {
				// A row without legs gets an empty list stored into the caller's map.
				row.put("Legs", new ArrayList());
			}
		}
		// Also reached for a null row, so monitoring is on after every constructor path.
		setMonitorAdd(true);
	}
	
	public int getMaxLegs() {
		return maxLegs;
	}
	
	public void setMaxLegs(int maxLegs) {
		this.maxLegs = maxLegs;
	}
	
	public Map addTemporaryRow() {
		// With the default cap, a 33rd leg is refused: the model beeps and returns null instead of
		// a row.
		if (getRowCount() < getMaxLegs()) {		
			Map row = super.addTemporaryRow();
			int index = indexOf(row);
			setValueAt(new Integer(1), "Operation", index);
			return row;
		} else {
			Toolkit.getDefaultToolkit().beep();
		}
		return null;
	}
	
	public void markRowAsDeleted(int row, boolean deleted) {
		// Added rows keep their Operation code instead of getting 2.
		if (isRowAdded(row)) {
			super.markRowAsDeleted(row, deleted);
			return;
		}
		getRow(row).put("Operation", new Integer(2));
		super.markRowAsDeleted(row, deleted);	
	}
	
	/**
	 * True when at least one row is not marked 2; every row must hold an Integer "Operation" or
	 * unboxing fails.
	 */
	private boolean hasOneLeg() {
		Map[] rows = getRows();
		for (int i = 0; i < rows.length; i++) {
			if (((Integer) rows[i].get("Operation")).intValue() != 2) {
				return true;
			}
		}
		return false;
	}
		
	public void markRowAsEdited(int row, String columnId, Object value) {
		super.markRowAsEdited(row, columnId, value);
		Map map = getRow(row);
		Object op = map.get("Operation");
		if (op instanceof Integer) {
			// A leg still marked 1 stays 1 so it is sent in full; any other code, including 2,
			// becomes 3.
			if (((Integer) op).intValue() != 1) {
				map.put("Operation", new Integer(3));
			}
		}
	}
	
	public ArrayList getEditedLegs() {
		ArrayList list = new ArrayList();
		Map[] rows = getRows();
		Map editedRows = getEditedRows();
		
		for (int i = 0; i < rows.length; i++) {
			Map row = rows[i]; 
			// Rows marked 1 or 2 are sent with all attributes, rows marked 3 with Id, Operation
			// and only the changed columns, and rows with any other code are left out.
			int type = ((Integer) row.get("Operation")).intValue();
			if (type == 1 ||
			    type == 2) {
				list.add(ConvUtil.toAttributeList(rows[i]));
			} else if (type == 3) {
				// The edited-rows map is looked up by the row map itself and maps column ids to
				// new values.
				Map edited = (Map) editedRows.get(row);
			
				AttributeList attributes = createList(rows[i]);
				Iterator iter = edited.keySet().iterator();
				while (iter.hasNext()) {
					String key = (String) iter.next();
					Object value = edited.get(key);
					attributes.add(new Attribute(key, value));
				}
				list.add(attributes);
			}
		}
		return list;
	}
		
	private AttributeList createList(Map row) {
		AttributeList list = new AttributeList();
		list.add(new Attribute("Id", row.get("Id")));
		list.add(new Attribute("Operation", row.get("Operation")));
		return list;
	}
	
	/**
	 * Returns the first leg whose Type enum has value 2, or null; legs without a Type are skipped.
	 */
	public Map getContinue() {
		Map[] rows = getRows();
		for (int i = 0; i < rows.length; i++) {
			AxxEnum en = (AxxEnum) rows[i].get("Type");
			if (en != null && en.value() == 2) {
				return rows[i];
			}
		}
		return null;
	}

	/**
	 * Like getContinue, but matches Type value 3.
	 */
	public Map getContinueProtection() {
		Map[] rows = getRows();
		for (int i = 0; i < rows.length; i++) {
			AxxEnum en = (AxxEnum) rows[i].get("Type");
			if (en != null && en.value() == 3) {
				return rows[i];
			}
		}
		return null;
	}
	
}
