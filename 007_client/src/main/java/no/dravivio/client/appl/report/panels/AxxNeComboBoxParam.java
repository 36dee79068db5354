/*
 * Combo box that picks the network element for a report. The last choice is kept in a static field
 * shared by every instance, so a newly built box preselects it. Every selection, and the check
 * made once the box is built, enables the Run action only when the selection is a MOID.
 */
package no.dravivio.client.appl.report.panels;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.SwingUtilities;

import no.dravivio.client.appl.report.cmd.RunAction;
import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.ne.AxxNeComboBox;
import no.dravivio.mgt.MOID;

class AxxNeComboBoxParam extends AxxNeComboBox implements Param 
{
	/**
	 * Shared by all instances and overwritten on every action event, so the newest box's choice is
	 * the one the next box starts with.
	 */
	static MOID lastSelected;
	
	String id;
	
	public AxxNeComboBoxParam() {
		super(null);
		
		setPreferredSize(new Dimension(200, 20));
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				lastSelected = getSelectedNE();

				DesktopWindow dw = DesktopWindow.getDesktopWindow(AxxNeComboBoxParam.this);
				if (dw != null)
				{
					ApplicationContext ac = dw.getApplicationContext(); 
					ac.getAction(RunAction.class).setEnabled(lastSelected instanceof MOID);
				}
			}
			
		});
		// Queued to run after the constructor returns, so the box may already sit in its window
		// when the desktop window is looked up; with no window the Run state stays unchanged.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (lastSelected != null) {
					setSelectedNe(lastSelected);
				}
				DesktopWindow dw = DesktopWindow.getDesktopWindow(AxxNeComboBoxParam.this);
				if (dw != null)
				{
					ApplicationContext ac = dw.getApplicationContext(); 
					ac.getAction(RunAction.class).setEnabled(getSelectedNE() instanceof MOID);
				}
			}
		});
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLabel() {
		return "Network Element";
	}

	public void getValues(Map map) {
		// Stores the selected element object itself, not its text, under the id given to setId.
		map.put(id, getSelectedNE()); 
	}
}
