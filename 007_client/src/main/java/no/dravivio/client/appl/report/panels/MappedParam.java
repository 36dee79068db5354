/*
 * Checkbox, selected at start, that writes its state as a Boolean under its id; its empty label
 * gives it a blank caption cell.
 */
package no.dravivio.client.appl.report.panels;

import java.util.Map;

import javax.swing.JCheckBox;

class MappedParam extends JCheckBox implements Param {

	String id;
	
	public MappedParam() {
		setOpaque(false);
		setText("Only mapped");
		setSelected(true);
	}
	
	public void getValues(Map map) {
		map.put(id, new Boolean(isSelected()));
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getLabel() {
		return ""; 
	}

}
