package no.dravivio.client.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Does nothing by itself. Subclasses override actionPerformed to handle commands.
 */
public class CommandListener implements ActionListener{

	/**
	 * Invoked when an action occurs.
	 * @param event the action event.
	 */
	public void actionPerformed(ActionEvent event) {
	}
}
