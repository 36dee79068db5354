/*
 * Table model for drop cross-connects whose rows carry paired values: A/A2, B/B2, ANE/ANE2,
 * BNE/BNE2 and SncpStatus/SncpStatusB. On every add, each pair is folded into one CellWrapper
 * under the first key. toAttributeList unfolds the A, B and SncpStatus pairs again before saving.
 * setRows sends all changed rows in one batchSet call on the fabric.
 */
package no.dravivio.client.appl.xc.dc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import no.dravivio.client.gui.newxc.AbstractXcPanel;
import no.dravivio.client.gui.newxc.XcTableModel;
import no.dravivio.client.gui.table.CellWrapper;
import no.dravivio.client.util.ConvUtil;
import no.dravivio.client.util.Filter;
import no.dravivio.common.AxxIterator;
import no.dravivio.im.common.fabric.IEntityDomainManager;
import no.dravivio.im.common.xc.XCFabricMBean;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MoAttributeList;

public class XcDropTableModel extends XcTableModel {

	/**
	 * While false, addLast adds nothing and returns -1; addTemporaryRow clears it only around its
	 * super call.
	 */
	private boolean addRow = true;
	
	public XcDropTableModel(AbstractXcPanel panel, int type, IEntityDomainManager fabric) {
		super(panel, type, fabric);
	}
	
	public int add(Map mapData) {
		return add(mapData, null);
	}
	
	public int add(Map map, Object userData) {
		join("A", "A2", map);
		join("B", "B2", map);
		join("ANE", "ANE2", map);
		join("BNE", "BNE2", map);
		join("SncpStatus", "SncpStatusB", map);		
		
		return super.add(map, userData);
	}
	
	public int add(Map row, Object userData, int index) {
		join("A", "A2", row);
		join("B", "B2", row);
		join("ANE", "ANE2", row);
		join("BNE", "BNE2", row);
		join("SncpStatus", "SncpStatusB", row);
		return super.add(row, userData, index);
	}
	
	private void join(String key1, String key2, Map map) {
		// For example, {A: a1, A2: a2} becomes {A: [a1, a2]}, and a missing second key gives null
		// as the second element. A row joined twice would wrap its wrapper, so each row must pass
		// through add only once.
		map.put(key1, new CellWrapper(new Object[] { map.get(key1), map.get(key2) }));
		map.remove(key2);
	}
	
	public int addLast(Map row) {
		int pos = -1;
		if (addRow) {
			pos = super.addLast(row);
		}
		return pos;
	}
	
	public Map addTemporaryRow(Map constraints, Filter filter) {
		// Any addLast made during the super call is suppressed; the row is appended once below,
		// after its cells are wrapped.
		addRow = false;
		Map row = super.addTemporaryRow(constraints, filter);
		Object value = row.get("A");
		// A and B both start as a pair of the row's A value, and SncpStatus as a pair of nulls;
		// ANE and BNE are not wrapped here.
		row.put("A", new CellWrapper(new Object[] { value, value }));
		row.put("B", new CellWrapper(new Object[] { value, value }));
		row.put("SncpStatus", new CellWrapper(new Object[] { null, null }));
		addRow = true;
		addLast(row);
		return row;
	}

	protected AttributeList toAttributeList(Map row) {
		AttributeList list = ConvUtil.toAttributeList(row);		
		Iterator iter = row.keySet().iterator();
		while (iter.hasNext()) {
			String name = (String) iter.next();
			Object value = row.get(name);
			if (value instanceof CellWrapper) {
				Object[] data = ((CellWrapper) value).getData();
				// Every wrapped column is dropped from the list, but only A, B and SncpStatus are
				// re-added as two attributes each, so ANE and BNE are not in the result.
				list.removeAttribute(name);
				if (name.equals("A")) {
					list.removeAttribute("A2");
					list.add(new Attribute("A", data[0]));
					list.add(new Attribute("A2", data[1]));
				} else if (name.equals("B")) {
					list.removeAttribute("B2");
					list.add(new Attribute("B", data[0])); 
					list.add(new Attribute("B2", data[1])); 
				} else if (name.equals("SncpStatus")) {
					list.removeAttribute("SncpStatusB");
					list.add(new Attribute("SncpStatus", data[0])); 
					list.add(new Attribute("SncpStatusB", data[1])); 
				}
			}
		}
		return list;
	}
	
	/**
	 * rows and attributes are parallel lists: attribute map i is applied to the object named by
	 * the "Id" MOID of row i.
	 */
	protected AxxIterator setRows(ArrayList rows, ArrayList attributes) throws Exception {
		MoAttributeList[] list = new MoAttributeList[rows.size()];
		for (int i = 0; i < list.length; i++) {
			Map row = (Map) rows.get(i);
			MOID moid = (MOID) row.get("Id");
			list[i] = new MoAttributeList(moid);			
			list[i].addAll(ConvUtil.toAttributeList((Map) attributes.get(i)));
		}
		// The fabric must be an XCFabricMBean; its batchSet result is returned unchanged.
		return ((XCFabricMBean) fabric).batchSet(list, appContext.getDesktopWindow());
	}
}
