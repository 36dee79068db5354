/*
 * Two grouped radio buttons choose the interval, with 15 min selected at start. getValues writes a
 * code under the id and a display text under id + "Text".
 */
package no.dravivio.client.appl.report.panels;

import java.awt.FlowLayout;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

class IntervalParam extends JPanel implements Param {

	String id;
	String[] vals = { "pm_q", "pm_d"};
	String[] txts = { "15 MIN", "24 HR"};
	
	JRadioButton rb15min;
	
	public IntervalParam() {
		setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		setOpaque(false);
		this.rb15min = new JRadioButton("15 min", true);
		rb15min.setOpaque(false);
		add(rb15min);
		JRadioButton rb24hr = new JRadioButton("24 hr", false);
		rb24hr.setOpaque(false);
		add(rb24hr);
		ButtonGroup bg = new ButtonGroup();
		bg.add(rb15min);
		bg.add(rb24hr);
	}
	
	public void setId(String id) {
		this.id = id;
	}

	public void getValues(Map map) {
		// Index 0 means 15 min and 1 means 24 hr, picking matching entries from vals and txts; for
		// example, 24 hr gives "pm_d" and "24 HR".
		int i = rb15min.isSelected() ? 0 : 1;
		map.put(id, vals[i]);
		map.put(id+"Text", txts[i]);
	}

	public String getLabel() {
			return "Interval"; 
	}

}
