/*
 * Binds the window class PM to the name "PM" in a window application context whose only registered
 * action is Close.
 */
package no.dravivio.client.appl.pm;

import no.dravivio.client.gui.template.CommonWindowApplicationContext;

public class PMApplicationContext extends CommonWindowApplicationContext {


	/**
	 * Creates this application context
	 */
	public PMApplicationContext() {
		super("PM", PM.class);
	}

	public static String[] ACTIONS =
		{
			"Close"
		};

	public void initialize() {
		addActions(ACTIONS);
	}

}
