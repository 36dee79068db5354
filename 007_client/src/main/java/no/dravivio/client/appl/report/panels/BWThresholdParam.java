/*
 * Percentage text field with a "%" suffix. Its id sets the mode: "UtilizationThreshold" makes it a
 * highlight threshold that defaults to MAX, and any other id makes it a filter that defaults to 0.
 */
package no.dravivio.client.appl.report.panels;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

class BWThresholdParam extends JPanel implements Param 
{
	public int MAX = 101;
	
	String id;
	boolean hilight = false;
	
	JTextField field = new JTextField(3);
	
	public BWThresholdParam() {
		setLayout(new GridBagLayout());
		setOpaque(false);
		add(field,		 new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		add(new JLabel(" %"), new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	}
	
	public void getValues(Map map) {
		// Highlight mode: empty or non-numeric text yields MAX (101). Filter mode prefixes "0", so
		// empty text parses as 0 and "50" becomes "050", which is 50; unparsable text also gives
		// 0.
		if (hilight) {
			String s = field.getText();
			if (s.length() == 0)
				s = ""+MAX;
			
			try {
				map.put(id, Integer.valueOf(s));
			} catch (NumberFormatException e) {
				map.put(id, Integer.valueOf(MAX));
			}
		}
		else {
			try {
				map.put(id, Integer.valueOf("0"+field.getText()));
			} catch (NumberFormatException e) {
				map.put(id, Integer.valueOf(0));
			}
		}
	}
	/**
	 * Must be called before getValues and getLabel, since both read the hilight flag set here.
	 */
	public void setId(String id) {
		if(id.equals("UtilizationThreshold"))
			hilight = true;
		this.id = id;
	}

	public String getLabel() {
			return "Threshold " + (hilight ? "highlight" : "filter"); 
	}

}
